/*
 * Answers questions about the running process and about other installed packages through
 * PackageManager. Whether this is the main process is worked out once, by comparing the package
 * name with the process name. That name comes from Application.getProcessName or, failing that,
 * from /proc/self/cmdline, and both results are cached in static fields. The package checks each
 * get the PackageManager from AppContext, catch any Throwable and return false instead of
 * throwing.
 */
package cn.jiguang.commons.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

public final class PackageUtils {

    /**
     * Null until isMainProcess first runs; after that the first answer is returned for the life of
     * the process, whatever context later calls pass.
     */
    private static Boolean mainProcessCache;
    private static String processName;

    /**
     * Returns null for an empty action, which canResolveComponent's catch turns into false. The
     * copy gets the browsable category, and its component and selector are cleared, so resolution
     * goes by action, data and categories rather than an explicit target.
     */
    private static Intent parseBrowsableIntent(String action, int flags) throws URISyntaxException {
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        Intent intent = Intent.parseUri(action, flags);
        Intent browsableIntent = new Intent(intent);
        browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browsableIntent.setComponent(null);
        browsableIntent.setSelector(null);
        return browsableIntent;
    }

    private static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        try {
            // Application.getProcessName exists only from API 28; on older platforms the call
            // throws, and the cmdline fallback below supplies the name.
            processName = Application.getProcessName();
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(processName)) {
            processName = readProcessCmdline();
        }

        return processName;
    }

    public static boolean isMainProcess(Context context) {
        if (mainProcessCache == null) {
            // If no process name could be read, equals(null) gives false, and that false is cached
            // too.
            mainProcessCache = context.getPackageName().equals(getProcessName());
        }

        return mainProcessCache;
    }

    public static boolean hasLaunchActivity(String targetPackage) {
        if (!TextUtils.isEmpty(targetPackage)) {
            try {
                PackageManager pm = AppContext.getContext().getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(targetPackage);
                if (intent != null) {
                    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, so a
                    // launch intent alone is not enough.
                    return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static String readProcessCmdline() {
        StringBuilder cmdline = new StringBuilder();
        try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
            int byteRead;
            byte[] buffer = new byte[256];
            // The file holds NUL-separated arguments; each chunk of up to 256 bytes is appended
            // byte by byte as a char until its first NUL.
            while ((byteRead = fis.read(buffer)) > 0) {
                for (int i = 0; i < byteRead; i++) {
                    if (buffer[i] == 0) {
                        break;
                    }
                    cmdline.append((char) buffer[i]);
                }
            }

            return cmdline.toString();
        } catch (IOException ignored) {
        }

        return "";
    }

    // component has the form "package|intentUri"
    public static boolean canResolveComponent(String component) {
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            // Example: "pkg.a|intent:#Intent;action=VIEW;end" gives the package "pkg.a" and the
            // URI, while a string without "|" gives one element and false.
            String[] comps = component.split("\\|");
            if (comps.length <= 1) {
                return false;
            }

            Intent intent = parseBrowsableIntent(comps[1], Intent.URI_ALLOW_UNSAFE);
            intent.setPackage(comps[0]);
            // Flags 0 here, unlike hasLaunchActivity, so activities without CATEGORY_DEFAULT also
            // count.
            return pm.resolveActivity(intent, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isPackageAvailable(String packageName) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            // A granted INTERNET permission is taken as enough; otherwise the check falls through
            // to the activity lookups.
            if (pm.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_INFO);
            intent.setPackage(packageName);
            // An ACTION_MAIN activity in CATEGORY_INFO is tried first, then one in
            // CATEGORY_LAUNCHER.
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo == null) {
                intent.removeCategory(Intent.CATEGORY_INFO);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(packageName);
                resolveInfo = pm.resolveActivity(intent, 0);
            }

            // The result is true exactly when one of the two lookups resolved an activity.
            intent = resolveInfo == null ? null : new Intent(intent);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }

            if (intent != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }
}
