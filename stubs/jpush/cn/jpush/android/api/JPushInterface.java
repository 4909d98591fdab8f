// Stand-in for the JPush Android SDK (not served by any registry reached here): init keeps the
// application context and, once collection consent is set, gives this install a random
// registration id; stopPush and resumePush keep the stopped state. Nothing is sent anywhere.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.commons.util.AppContext;
import cn.jpush.android.data.JPushCollectControl;

import java.security.SecureRandom;

public final class JPushInterface {
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setStatisticsEnable(boolean enable) {
    }

    public static void setCollectControl(Context context, JPushCollectControl control) {
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
    }

    public static void init(Context context) {
        AppContext.setContext(context);
        if (!JCollectionAuth.getAuth(context) || !store(context).getString("rid", "").isEmpty()) return;
        byte[] random = new byte[10];
        new SecureRandom().nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (byte b : random) id.append(String.format("%02x", b));
        store(context).edit().putString("rid", id.toString()).apply();
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString("rid", "");
    }

    public static void stopPush(Context context) {
        store(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        store(context).edit().putBoolean("stopped", false).apply();
    }
}
