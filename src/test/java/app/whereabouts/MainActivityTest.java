package app.whereabouts;

import static app.whereabouts.Harness.find;
import static app.whereabouts.Harness.shown;
import static app.whereabouts.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the screen, through the real activity and the stub relay. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity app;

    @Before public void setUp() throws Exception {
        Harness.relay();
        Harness.located();
        Cfg.setForTest(null, null, null, null, null);
    }

    private View start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        return app.getWindow().getDecorView();
    }

    private JSONObject state() { return Store.read(app); }

    private JSONObject pass() throws Exception { return state().getJSONArray("passes").getJSONObject(0); }

    @Test public void startsAndShowsItsScreen() {
        String s = shown(start());
        for (String part : new String[]{"About", "Share where you are", "No end", "Settings", "People", "Log"})
            assertTrue(part, s.contains(part));
    }

    @Test public void makesACodeOpensItAndDeletesIt() throws Exception {
        View v = start();
        find(v, "Who gets the code").setText("Ann");
        find(v, "No end").performClick();
        find(v, "Make a code").performClick();
        until(() -> state().getJSONArray("passes").length() == 1 && pass().optBoolean("opened"));
        assertEquals(0, pass().getLong("until"));
        assertTrue(shown(v).contains("Give Ann this code: " + pass().getString("code")));
        find(v, "Delete").performClick();
        until(() -> state().getJSONArray("passes").length() == 0 && state().getJSONArray("closes").length() == 0);
    }

    @Test public void pauseIsPushedAndSettingsAreStored() throws Exception {
        View v = start();
        Engine.addPass(app, Engine.newPass("Ann", 0));
        find(v, "Pause all sharing").performClick();
        until(() -> pass().optBoolean("pausedSent"));
        assertTrue(state().getBoolean("paused"));
        find(v, "Saver mode: answer at most every 11 minutes").performClick();
        find(v, "Leave the last position when the battery runs low").performClick();
        assertTrue(state().getBoolean("saver"));
        assertFalse(state().getBoolean("lowbatt"));
    }

    @Test public void addsPeopleAndRefusesBadCodes() throws Exception {
        Cfg.setForTest(null, null, null, null, "Cy,2345-6789-abcd,mum\nonly one field");
        View v = start();
        until(() -> state().getJSONArray("people").length() == 1);
        find(v, "Name").setText("Di");
        find(v, "Their code, XXXX-XXXX-XXXX").setText("1234-5678-9ABC");
        find(v, "Add").performClick();
        until(() -> shown(v).contains("That is not a code"));
        String code = Crypto.newCode();
        find(v, "Their code, XXXX-XXXX-XXXX").setText(code.replace("-", " ").toLowerCase());
        find(v, "Add").performClick();
        until(() -> state().getJSONArray("people").length() == 2);
        JSONArray people = state().getJSONArray("people");
        assertEquals("2345-6789-ABCD", people.getJSONObject(0).getString("code"));
        assertEquals("mum", people.getJSONObject(0).getString("note"));
        assertEquals(Crypto.derive(code).box, people.getJSONObject(1).getString("box"));
        start();                                              // the starter is added only once
        assertEquals(2, state().getJSONArray("people").length());
    }

    @Test public void asksWhereAPersonIsAndShowsTheAnswer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject pass = Engine.newPass("Ann", 0);
        Engine.addPass(ctx, pass);
        Engine phone = new Engine(ctx, new Relay(), WatchService.host(ctx));
        phone.sync();
        Store.update(ctx, s -> s.getJSONArray("people").put(new JSONObject().put("name", "Eva")
                .put("box", pass.getString("box")).put("key", pass.getString("key"))));
        View v = start();
        find(v, "Your name, shown when you ask").setText("Bo");
        find(v, "Where?").performClick();
        assertEquals(1, phone.cycle(10));
        View screen = v;
        until(() -> shown(screen).contains("Within about 12 m"));
        assertTrue(shown(v).contains("Bo looked where you are (code for Ann)."));
    }

    @Test public void aGoneCodeAndAnUnreachableRelayAreShortLines() throws Exception {
        Store.update(RuntimeEnvironment.getApplication(), s -> s.getJSONArray("people")
                .put(new JSONObject().put("name", "Eva").put("box", "00").put("key", "00".repeat(32))));
        View v = start();
        find(v, "Where?").performClick();
        until(() -> shown(v).contains("Eva\nThis code is no longer shared."));
        Cfg.setRelayForTest("http://127.0.0.1:1");
        find(v, "Where?").performClick();
        until(() -> shown(v).contains("Eva\nCould not ask: "));
    }

    @Test public void showsTheLogNewestFirst() {
        Context ctx = RuntimeEnvironment.getApplication();
        Store.log(ctx, 1000, "older line");
        Store.log(ctx, 2000, "newer line");
        String s = shown(start());
        assertTrue(s.indexOf("newer line") < s.indexOf("older line"));
        assertTrue(s.indexOf("older line") > 0);
    }

    @Test public void theCaretBarSitsOnTheTextInATallField() {
        start();
        FixedCursorEditText f = new FixedCursorEditText(app);
        app.setContentView(f, new android.view.ViewGroup.LayoutParams(400, 300));
        f.setText("Ann");
        f.requestFocus();
        f.setSelection(3);
        f.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        f.layout(0, 0, 400, 300);
        float[] top = new float[1];
        f.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { top[0] = t; }
        });
        assertTrue(f.getTotalPaddingTop() > f.getExtendedPaddingTop());
        assertEquals(f.getLayout().getLineTop(0) + f.getTotalPaddingTop(), top[0], 0.5f);
    }
}
