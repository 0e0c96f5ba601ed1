/*
 * Handles the wake-up alarm by starting the foreground service only while stored state has work
 * and location access is allowed.
 */
package app.whereabouts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Target of the service's wake-up alarm: starts the service again while there is work and
 *  location access is allowed. */
public class WakeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        JSONObject st = Store.read(c);
        if (!Engine.hasWork(st, System.currentTimeMillis())) return;
        if (!Locator.allowed(c)) return;
        // The lock is taken before the start. If the start fails, the lock lapses after its 90
        // second timeout.
        WatchService.hold(c, true);
        try {
            // The extra tells an already running service that an alarm started it, so it only
            // wakes or unsticks its worker.
            c.startForegroundService(new Intent(c, WatchService.class).putExtra("alarm", true));
        } catch (RuntimeException e) {
            // The start was refused - try again on the next alarm.
            WatchService.alarm(c);
        }
    }
}
