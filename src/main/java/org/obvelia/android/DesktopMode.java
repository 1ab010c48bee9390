package org.obvelia.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;

/// In desktop-style presentations (multi-window, a secondary display, a desk
/// dock or Samsung DeX) ask for `UNSPECIFIED` so Android chooses the geometry;
/// otherwise request sensor landscape. Only touch the setting when it changes.
final class DesktopMode {
    private DesktopMode() {}

    /**
     * Safe to call repeatedly from lifecycle callbacks, because it only writes when the requested
     * orientation differs.
     */
    static void apply(Activity activity)
    {
        Configuration cfg = activity.getResources().getConfiguration();
        boolean desktop = false;

        // Multi-window, a non-default display and the desk UI-mode type each
        // count as desktop. Samsung's DeX state is read by reflection below.
        Display display = activity.getWindow().getDecorView().getDisplay();
        desktop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && activity.isInMultiWindowMode())
            || (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY)
            || (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_DESK;

        // If the fields are missing or unreadable, the result from the checks above stands
        // unchanged.
        try {
            Class<?> c = cfg.getClass();
            desktop |= c.getField("SEM_DESKTOP_MODE_ENABLED").getInt(null) ==
                    c.getField("semDesktopModeEnabled").getInt(cfg);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }

        int orientation = desktop
            ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
