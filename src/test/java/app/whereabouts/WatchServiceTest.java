/*
 * Tests the background work against the relay stub with a fixed location. setUp stores one pass
 * for "Ann", syncs it with Engine, and keeps its box and key in holder, so a test can play the
 * asking side through Watch.ask and Watch.fetch. run starts WatchService with one start command
 * and tearDown destroys it. The tests read the newest entry of the stored log, the answer's note,
 * how saver mode and WakeReceiver behave, and what Locator leaves behind when interrupted.
 */
package app.whereabouts;

import static app.whereabouts.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The background jobs: the worker answering, the battery-low drop, saver mode and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
    private Application ctx;
    private JSONObject pass, holder;
    private ServiceController<WatchService> service;

    @Before public void setUp() throws Exception {
        Harness.relay();
        Harness.located();
        ctx = RuntimeEnvironment.getApplication();
        pass = Engine.newPass("Ann", 0);
        Engine.addPass(ctx, pass);
        // Only box and key are copied, which is what Watch.ask and Watch.fetch take from the
        // asking side.
        holder = new JSONObject().put("box", pass.getString("box")).put("key", pass.getString("key"));
        // Engine syncs once, with the service's host, before any test body runs.
        new Engine(ctx, new Relay(), WatchService.host(ctx)).sync();
    }

    /**
     * The null check covers tests that never call run.
     */
    @After public void tearDown() { if (service != null) service.destroy(); }

    /**
     * Create, then startCommand with flags 0 and start id 1, as the system would deliver a start.
     */
    private void run() { service = Robolectric.buildService(WatchService.class).create().startCommand(0, 1); }

    private String lastLog() throws Exception {
        // Index 0 is taken as the newest entry; an empty log gives "", so the polling conditions
        // below can run before anything is logged.
        JSONObject newest = Store.read(ctx).getJSONArray("log").optJSONObject(0);
        return newest == null ? "" : newest.getString("text");
    }

    @Test public void theWorkerAnswersAnAsk() throws Exception {
        run();
        String id = Watch.ask(new Relay(), holder, "Bo").askId;
        // Polls until the worker has answered Bo's ask.
        until(() -> Watch.fetch(new Relay(), holder, id).done);
        assertEquals("Bo looked where you are (code for Ann).", lastLog());
    }

    @Test public void aLowBatteryLeavesTheLastPosition() throws Exception {
        run();
        Thread.sleep(500);                                   // the worker is waiting now
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // "1 code" because setUp stored exactly one pass.
        until(() -> lastLog().startsWith("Battery low: your last position was left for 1 code."));
        String id = Watch.ask(new Relay(), holder, "Bo").askId;
        // After the battery drop, a fresh ask is answered with note "low".
        assertEquals("low", Watch.fetch(new Relay(), holder, id).answer.getString("note"));
    }

    @Test public void saverModeDoesNotWaitForAsks() throws Exception {
        Store.update(ctx, s -> s.put("saver", true));
        run();
        Thread.sleep(1000);                                  // one cycle, then a long sleep
        String id = Watch.ask(new Relay(), holder, "Bo").askId;
        Thread.sleep(2000);
        // In saver mode the worker sleeps long after one cycle, so an ask sent after a second is
        // still unanswered two seconds later.
        assertFalse(Watch.fetch(new Relay(), holder, id).done);
    }

    @Test public void theAlarmStartsTheServiceOnlyWhileThereIsWork() {
        new WakeReceiver().onReceive(ctx, new Intent());
        Intent started = shadowOf(ctx).getNextStartedService();
        // With a pass stored, the alarm starts the service with the extra alarm set to true.
        assertTrue(started.getBooleanExtra("alarm", false));
        Engine.removePass(ctx, pass.optString("id"));
        // With the pass removed and "closes" emptied there is no work left, so the second alarm
        // starts nothing.
        Store.update(ctx, s -> s.put("closes", new org.json.JSONArray()));
        new WakeReceiver().onReceive(ctx, new Intent());
        assertNull(shadowOf(ctx).getNextStartedService());
    }

    @Test public void anInterruptedFixLeavesNoListenerBeforeApi30() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test in the JVM, so the finally block puts the
        // real value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // The interrupt flag is set before Locator.get, so its wait for a fix is cut short and
            // the last-known position is returned.
            Thread.currentThread().interrupt();
            assertTrue(Locator.get(ctx).has("la"));          // the last-known position stands in
            // Thread.interrupted shows the flag was kept and also clears it for later tests.
            assertTrue(Thread.interrupted());
            assertTrue(shadowOf(ctx.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
