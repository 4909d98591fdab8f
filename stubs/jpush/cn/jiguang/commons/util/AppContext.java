// Stand-in for the JPush Android SDK: the application context that JPushInterface.init keeps.
package cn.jiguang.commons.util;

import android.content.Context;

public final class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context app) {
        context = app.getApplicationContext();
    }
}
