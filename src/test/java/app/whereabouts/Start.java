package app.whereabouts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the real MainActivity in Robolectric, the app's host here, with the relay and
 * the update feed at the address given as -Dserver, prints what the screen shows and saves it as
 * target/screen.png. Run: mvn -q test -Dtest=Start -Dserver=http://127.0.0.1:8765
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
    @Test public void run() throws Exception {
        String server = System.getProperty("server", "");
        Cfg.setRelayForTest(server);
        Cfg.setForTest(server + "/feed.json", null, null, null, null);
        Harness.located();
        View v = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        System.out.println(Harness.shown(v));
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 360, 640);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is saved in target/screen.png");
    }
}
