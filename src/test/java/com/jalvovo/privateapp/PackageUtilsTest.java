/*
 * Exercises the push SDK's PackageUtils checks against packages registered in Robolectric's shadow
 * package manager. The checks covered are main-process detection, launch-activity detection,
 * resolving a "package|intent URI" string that needs a browsable component, and package
 * availability through the INTERNET permission or an INFO or LAUNCHER activity. Each test first
 * stores consent and starts push, so the SDK holds the application context that PackageUtils
 * reads.
 */
package com.jalvovo.privateapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.jiguang.commons.util.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** PackageUtils' checks, against packages installed through Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ShadowPackageManager packages;

    @Before public void start() {
        // As the app starts push: the SDK keeps the context that PackageUtils reads from AppContext.
        app.getSharedPreferences(JPushBridge.CONSENT, 0).edit().putBoolean("accepted", true).commit();
        JPushBridge.start(app);
        packages = shadowOf(app.getPackageManager());
    }

    /**
     * Registers a package requesting the given permissions, all granted, with one activity named
     * pkg.activity, and returns that component so filters can be added.
     */
    private ComponentName install(String pkg, String activity, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        // One flag per permission, so the two arrays stay the same length.
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        packages.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + "." + activity);
        packages.addActivityIfNotPresent(component);
        return component;
    }

    private IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) filter.addCategory(category);
        return filter;
    }

    @Test public void findsTheMainProcessAndLaunchActivities() {
        assertTrue(PackageUtils.isMainProcess(app));
        ComponentName launcher = install("com.example.launchable", "Main");
        // Only this package gets a MAIN plus LAUNCHER filter; the plain one has no filter at all,
        // and an empty name finds nothing.
        packages.addIntentFilterForActivity(launcher, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT));
        install("com.example.plain", "Main");
        assertTrue(PackageUtils.hasLaunchActivity("com.example.launchable"));
        assertFalse(PackageUtils.hasLaunchActivity("com.example.plain"));
        assertFalse(PackageUtils.hasLaunchActivity(""));
    }

    @Test public void resolvesOnlyBrowsableComponents() {
        ComponentName web = install("com.example.browser", "Web");
        // Both activities view https links, but only the browser's filter has CATEGORY_BROWSABLE,
        // which is what decides the result.
        IntentFilter browsable = filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, Intent.CATEGORY_DEFAULT);
        browsable.addDataScheme("https");
        packages.addIntentFilterForActivity(web, browsable);
        ComponentName viewer = install("com.example.viewer", "View");
        IntentFilter plain = filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT);
        plain.addDataScheme("https");
        packages.addIntentFilterForActivity(viewer, plain);
        // The argument is the package name, a '|', and the intent written as an intent: URI.
        String view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/")).toUri(Intent.URI_INTENT_SCHEME);
        assertTrue(PackageUtils.canResolveComponent("com.example.browser|" + view));
        assertFalse(PackageUtils.canResolveComponent("com.example.viewer|" + view));
        // An explicit intent for the non-browsable viewer fails too, and a missing intent part
        // after '|' fails.
        assertFalse(PackageUtils.canResolveComponent("com.example.viewer|" + new Intent().setComponent(viewer).toUri(Intent.URI_INTENT_SCHEME)));
        assertFalse(PackageUtils.canResolveComponent("com.example.browser|"));
    }

    @Test public void packagesWithInternetOrAnInfoOrLauncherActivityAreAvailable() {
        // Four packages, each showing one case: INTERNET permission, an INFO activity, a LAUNCHER
        // activity, and none of these.
        install("com.example.online", "Main", "android.permission.INTERNET");
        packages.addIntentFilterForActivity(install("com.example.info", "Info"), filter(Intent.ACTION_MAIN, Intent.CATEGORY_INFO));
        packages.addIntentFilterForActivity(install("com.example.launcher", "Main"), filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        install("com.example.hidden", "Main");
        assertTrue(PackageUtils.isPackageAvailable("com.example.online"));
        assertTrue(PackageUtils.isPackageAvailable("com.example.info"));
        assertTrue(PackageUtils.isPackageAvailable("com.example.launcher"));
        assertFalse(PackageUtils.isPackageAvailable("com.example.hidden"));
        // A package never installed is not available.
        assertFalse(PackageUtils.isPackageAvailable(app.getPackageName() + ".missing"));
    }
}
