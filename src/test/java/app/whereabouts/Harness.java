package app.whereabouts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the stub relay from stubs/, waiting for background threads, finding views. */
final class Harness {
    private static String url;

    private Harness() {}

    /** Starts stubs/relay.py once on a free port and points the relay setting at it. */
    static synchronized String relay() throws Exception {
        if (url == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            Process p = new ProcessBuilder("python3", "stubs/relay.py", "" + port).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) { break; }
                catch (IOException e) { Thread.sleep(100); }
            }
            url = "http://127.0.0.1:" + port;
        }
        Cfg.setRelayForTest(url);
        return url;
    }

    interface Check { boolean ok() throws Exception; }

    /** Lets the main looper run until the check holds; fails after 30 s. */
    static void until(Check c) throws Exception {
        for (int i = 0; i < 600 && !c.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!c.ok()) throw new AssertionError("timed out");
    }

    /** Location allowed, and the phone at a known place. */
    static void located() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(59.32938);
        l.setLongitude(18.06871);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String p : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(p, l);
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** All the text a view shows, one view a line. */
    static String shown(View v) {
        StringBuilder s = new StringBuilder();
        for (TextView t : texts(v))
            if (!(t instanceof EditText) && t.getText().length() > 0) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** The first view showing exactly this text, or the field with this hint. */
    static TextView find(View root, String text) {
        for (TextView t : texts(root))
            if (text.contentEquals(t.getText()) || text.contentEquals(String.valueOf(t.getHint()))) return t;
        throw new AssertionError("no view shows " + text);
    }
}
