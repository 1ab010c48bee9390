package org.obvelia.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/// Bound by game processes so they notice when this process ends.
public class LauncherKeeperService extends Service {
    @Override public IBinder onBind(Intent intent)
    {
        // A plain Binder is enough, since clients only watch for the connection dropping.
        return new Binder();
    }
}
