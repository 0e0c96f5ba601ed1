/*
 * Runs one worker thread inside a foreground service that repeats Engine cycles while stored state
 * has work. A repeating alarm brings the service back if the process is killed. The worker and
 * outside callers meet through gate: poke sets poked and notifies, sleep waits unless already
 * poked, and a cancelling poke also aborts the relay request in flight. Battery-low broadcasts,
 * network changes, repeated starts and onDestroy all reach the worker through poke. A static wake
 * lock is taken for work and released when the worker goes to wait, and the Engine reaches it
 * through the Host that host returns.
 */
package app.whereabouts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** The background side: a foreground service that runs the Engine's cycles while there is
 *  work. All decisions live in the Engine; this class supplies the device facts (battery,
 *  location, wake lock) and shows the ongoing notification. */
public class WatchService extends Service {
    /**
     * Passed to engine.cycle as its wait. Saver mode passes 0 and sleeps 660 s between cycles
     * instead.
     */
    static final int SECONDS_WAIT = 240; // how long one cycle waits when not in saver mode
    static final long ALARM_MS = 600000; // interval of the wake-up alarm
    private static final int ID_ON = 1;
    private static final String CHANNEL_ON = "sharing";
    private static final String CHANNEL_LOOK = "looks";
    /**
     * Shared by the service, WakeReceiver and the Engine host through hold. It is created once,
     * from the application context, on first use.
     */
    private static PowerManager.WakeLock lock;

    /** Keeps the CPU awake while work is done; the lock times out after 90 seconds. */
    static synchronized void hold(Context base, boolean on) {
        if (lock == null) {
            lock = ((PowerManager) base.getApplicationContext().getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "whereabouts:answer");
            // Without reference counting, one release ends the hold however many acquires came
            // before it.
            lock.setReferenceCounted(false);
        }
        if (on) lock.acquire(90_000);
        else if (lock.isHeld()) lock.release();
    }

    /** The device facts the Engine needs, bound to the application context. */
    static Engine.Host host(Context c) {
        Context a = c.getApplicationContext();
        return new Engine.Host() {
            public long now() { return System.currentTimeMillis(); }
            public JSONObject locate() { return Locator.get(a); }
            public int battery() {
                BatteryManager bm = (BatteryManager) a.getSystemService(BATTERY_SERVICE);
                // If the service is missing, the battery reads as 0 percent.
                return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
            public boolean charging() {
                BatteryManager bm = (BatteryManager) a.getSystemService(BATTERY_SERVICE);
                return bm != null && bm.isCharging();
            }
            public void busy(boolean on) { hold(a, on); }
            public void looked(String who, String detail) { notice(a, who, detail); }
        };
    }

    /** Runs one Engine sync on its own thread, then starts or stops the service. */
    static void sync(Context base) {
        final Context a = base.getApplicationContext();
        new Thread(() -> {
            // Sync failures are dropped. start runs either way and decides from whatever state is
            // stored.
            try { new Engine(a, new Relay(), host(a)).sync(); } catch (IOException | JSONException e) {}
            start(a);
        }).start();
    }

    static void start(Context base) {
        Intent i = new Intent(base, WatchService.class);
        JSONObject st = Store.read(base);
        // Both work and location access are needed. Otherwise the service is stopped, which also
        // handles access revoked while it runs.
        if (Engine.hasWork(st, System.currentTimeMillis()) && Locator.allowed(base)) {
            try {
                base.startForegroundService(i);
            } catch (RuntimeException e) {
                // A background start can be refused - the alarm retries it.
                alarm(base);
            }
        }
        else base.stopService(i);
    }

    /** Arms the wake-up alarm, so a killed service comes back through WakeReceiver. */
    static void alarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        // The alarm fires once per arming, even in idle mode. Each onStartCommand arms it again,
        // so the chain alarm, WakeReceiver, start keeps going while there is work.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ALARM_MS, alarmIntent(c));
    }

    private static PendingIntent alarmIntent(Context c) {
        // The same request code and target give the same PendingIntent, so each arming replaces
        // the pending alarm and onDestroy can cancel it.
        return PendingIntent.getBroadcast(c, 2, new Intent(c, WakeReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent openApp(Context c) {
        Intent go = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        return PendingIntent.getActivity(c, 1, go, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Notification channels are idempotent - safe to (re)create on every start. */
    static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ON,
                "Sharing is on", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_LOOK,
                "Somebody looked where you are", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Tells the user that somebody looked. Ids start at 10, away from the ongoing
     *  notification, and vary with the time so entries rarely overwrite one another. */
    static void notice(Context c, String who, String detail) {
        channels(c);
        Notification n = new Notification.Builder(c, CHANNEL_LOOK)
                .setSmallIcon(R.drawable.ic_pin)
                .setContentTitle(who)
                .setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(openApp(c))
                .setAutoCancel(true)
                .setShowWhen(true)
                .build();
        c.getSystemService(NotificationManager.class)
                .notify(10 + (int) (System.currentTimeMillis() % 100_000), n);
    }

    private Notification ongoing() {
        JSONObject st = Store.read(this);
        // The count is read from fresh state each time the worker reposts this after a cycle, so
        // the text follows codes that expire.
        int left = Engine.active(st, System.currentTimeMillis()).size();
        String text = left == 1 ? "1 code can ask where you are." : left + " codes can ask where you are.";
        return new Notification.Builder(this, CHANNEL_ON)
                .setSmallIcon(R.drawable.ic_pin)
                .setContentTitle("Sharing is on")
                .setContentText(text)
                .setContentIntent(openApp(this))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private final Object gate = new Object();
    private final Relay relay = new Relay();
    private Engine engine;
    private Thread worker;
    private BroadcastReceiver battery;
    private ConnectivityManager.NetworkCallback network;
    private Network lastNetwork;
    /**
     * Set by onLost, so that the next onAvailable wakes the worker even when the same network
     * returns.
     */
    private boolean lost;
    private volatile boolean running;
    // Set to cut the worker's current sleep short.
    private volatile boolean poked;

    // Set by the battery receiver, taken by the worker.
    private volatile boolean lowBattery;

    /** When the current attempt began (0 = not currently attempting). An alarm reads it to
     *  tell a sleeping worker from one stuck in an attempt. */
    private volatile long requestSince;

    @Override public void onCreate() {
        super.onCreate();
        channels(this);
        engine = new Engine(getApplicationContext(), relay, host(this));
        // Low battery and a changed network both wake the worker early.
        battery = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A missing lowbatt setting counts as on. The lock is taken here so the device
                // stays awake until the worker has run lastPosition.
                if (Store.read(c).optBoolean("lowbatt", true)) {
                    hold(c, true);
                    lowBattery = true;
                    poke(true);
                }
            }
        };
        registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        network = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                // A repeated onAvailable for the network already in use is not news.
                Network last = lastNetwork;
                lastNetwork = n;
                // The first network seen is only recorded. After that, a different network, or any
                // network after a loss, wakes the worker and cancels its request.
                if (last != null && (lost || !last.equals(n))) poke(true);
                lost = false;
            }
            @Override public void onLost(Network n) { lost = true; }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        try {
            // From API 29 the location type must be declared for the worker to get fixes while in
            // the foreground.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID_ON, ongoing(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(ID_ON, ongoing());
        } catch (RuntimeException e) {
            // Not allowed to run in the foreground now - give up until the next start.
            stopSelf();
            // NOT_STICKY keeps the system from recreating a service that just failed to enter the
            // foreground.
            return START_NOT_STICKY;
        }
        alarm(this); // rearm while we work, so a killed process comes back
        // In this code only WakeReceiver sets this extra.
        boolean alarm = intent != null && intent.getBooleanExtra("alarm", false);
        if (worker == null) {
            running = true;
            worker = new Thread(this::work, "watch");
            worker.start();
        } else if (alarm) {
            // A sleeping worker is only woken; one stuck in an attempt for too long also
            // has its request cancelled.
            long since = requestSince;
            // 280 s leaves 40 s over the 240 s a normal cycle waits. An attempt begun 300 s ago is
            // cancelled, while one begun 100 s ago is left alone.
            if (since == 0) poke(false);
            else if (SystemClock.elapsedRealtime() - since > 280_000) poke(true);
        } else {
            // Any other start, such as one from sync, wakes the worker and drops its request, so
            // the next cycle reads the changed state.
            poke(true);
        }
        return START_STICKY;
    }

    /** Wakes a sleeping worker; cancel also drops the request in flight. */
    private void poke(boolean cancel) {
        // Because poked is set under gate, a poke that arrives while the worker is busy is not
        // lost: the next sleep sees it and returns at once.
        synchronized (gate) { poked = true; gate.notifyAll(); }
        if (cancel) relay.cancel();
    }

    private void sleep(long ms) {
        synchronized (gate) {
            if (!poked) {
                // The lock is released only when the worker really waits, so a pending poke keeps
                // the CPU held into the next cycle.
                hold(this, false); // no need for the CPU while waiting
                try { gate.wait(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // poked is cleared after every sleep, timed out or woken, so one poke ends only one
            // wait.
            poked = false;
        }
    }

    private void work() {
        // The wait after failures goes 15 s, 30 s, 60 s and so on, capped at 600 s, and a
        // successful cycle resets it.
        long budget = 15000; // doubling backoff after a failed cycle
        while (running) {
            JSONObject st = Store.read(this);
            // stopSelf leads to onDestroy, which cancels the alarm because no work is left.
            if (!Engine.hasWork(st, System.currentTimeMillis())) { stopSelf(); return; }
            boolean saver = st.optBoolean("saver");
            try {
                if (lowBattery) {
                    lowBattery = false;
                    // Runs before the cycle, while the lock taken by the battery receiver is still
                    // held.
                    engine.lastPosition();
                }
                // Pokes that came before this attempt are cleared, since the cycle about to run
                // reads the current state anyway.
                synchronized (gate) { poked = false; }
                // Note when the attempt begins; the alarm reads this to find a stuck worker.
                requestSince = SystemClock.elapsedRealtime();
                engine.cycle(saver ? 0 : SECONDS_WAIT);
                budget = 15000;
                requestSince = 0;
                getSystemService(NotificationManager.class).notify(ID_ON, ongoing());
                // Outside saver mode the next cycle starts at once, and the wait inside
                // engine.cycle sets the pace.
                if (saver) sleep(660_000);
                continue;
            } catch (IOException | JSONException e) {
                requestSince = 0;
            } catch (RuntimeException e) {
                requestSince = 0;
                // Unexpected runtime errors get a fixed 60 s pause and leave the backoff
                // unchanged.
                sleep(60_000);
                continue;
            }
            // A failure caused by a cancelling poke leaves poked set, so the backoff is skipped
            // and the next cycle starts at once. Otherwise, with budget at 30 s, the worker sleeps
            // 30 s and the next failure waits 60 s.
            if (!poked) { sleep(budget); budget = Math.min(budget * 2, 600_000); }
        }
    }

    @Override public void onDestroy() {
        // Clearing running and poking lets the worker leave its loop after its current step.
        running = false;
        poke(true); // wakes the worker and cancels its request
        if (battery != null) unregisterReceiver(battery);
        if (network != null)
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
        // With work left the alarm stays armed, so the service comes back.
        if (!Engine.hasWork(Store.read(this), System.currentTimeMillis()))
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent(this));
        hold(this, false);
        super.onDestroy();
    }
    /**
     * Only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
