// Stand-in for the JPush Android SDK (not served by any registry reached here): keeps the
// collection consent that the app sets; the other switches are accepted and have no effect.
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    static final String STORE = "jpush-stand-in";

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }

    public static boolean getAuth(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean("auth", false);
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
    }

    public static void enableDynamicLoad(Context context, boolean enable) {
    }
}
