/*
 * Reads the status from the install session's result broadcast and treats a missing status extra
 * as failure. A pending user action starts the system's confirmation intent, success does nothing,
 * and any other status is logged and shown in a long Toast.
 */
package org.obvelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/// Receives the result of the update install session. A pending confirmation
/// is shown to the user, and a failure is reported.
public class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent)
    {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no task of its own, so starting the activity needs
                // NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the confirmation cannot be started, it is dropped with no further report.
                try { context.startActivity(confirm); }
                catch (RuntimeException refused) { }
            }
        }
        else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            System.err.println("ObveLia update: install status " + status + ": " + message);
            Toast.makeText(context, "ObveLia could not be updated"
                + (message != null ? ": " + message : ""), Toast.LENGTH_LONG).show();
        }
    }
}
