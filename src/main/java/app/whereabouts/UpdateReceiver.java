/*
 * Acts only on the package-replaced broadcast. It sets the icon UpdateCheck will use, lets
 * UpdateCheck run its step, then calls start, which starts the watch service only while there is
 * work and location access.
 */
package app.whereabouts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs after this package's files were replaced by an update. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // UpdateCheck takes its notification icon from here.
        UpdateCheck.SMALL_ICON = R.drawable.ic_pin;
        UpdateCheck.afterReplaced(context);
        // Brings the service back up if there is work, which also re-arms its alarm.
        WatchService.start(context);
    }
}
