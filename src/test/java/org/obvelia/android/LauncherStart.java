/*
 * Resolves the manifest's launcher activity, builds it with that same intent without the
 * NativeSide shadow, runs it to resumed and prints its class, state, theme, icon, orientation and
 * first two levels of views; nothing is asserted.
 */
package org.obvelia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's home screen does: resolves the MAIN/LAUNCHER activity from the
 * manifest, starts it up to resumed and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() throws Exception
    {
        // setPackage limits resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(main, 0);
        // The intent is aimed at the resolved class so the activity receives it as its start
        // intent.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by name, so the test follows whatever the manifest declares rather
        // than a fixed class.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // First child of the content frame; it and the child printed below are cast to ViewGroup.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + activity.getClass().getName()
            + (activity.isFinishing() ? " (finishing)" : " (resumed)")
            + "\n  theme: " + activity.getResources().getResourceName(launcher.activityInfo.getThemeResource())
            + "\n  icon: " + activity.getResources().getResourceName(launcher.activityInfo.getIconResource())
            + "\n  requested orientation: " + activity.getRequestedOrientation()
            + "\n  content: " + content + " holding " + ((ViewGroup) content).getChildAt(0));
    }
}
