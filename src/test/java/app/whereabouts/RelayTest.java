package app.whereabouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The relay client against the stub relay in stubs/, through Engine and Watch. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private Context ctx;
    private Engine engine;

    @Before public void setUp() throws Exception {
        Harness.relay();
        Harness.located();
        ctx = RuntimeEnvironment.getApplication();
        engine = new Engine(ctx, new Relay(), WatchService.host(ctx));
    }

    /** A person holding the pass's code, as MainActivity stores one. */
    private static JSONObject holder(JSONObject pass) throws Exception {
        return new JSONObject().put("box", pass.getString("box")).put("key", pass.getString("key"));
    }

    private JSONObject shared() throws Exception {
        JSONObject pass = Engine.newPass("Ann", 0);
        Engine.addPass(ctx, pass);
        engine.sync();
        return pass;
    }

    @Test public void askReachesThePhoneAndItsAnswerComesBack() throws Exception {
        JSONObject pass = shared(), ann = holder(pass);
        Watch.Result asked = Watch.ask(new Relay(), ann, "Bo");
        assertFalse(asked.gone);
        assertEquals(1, engine.cycle(5));
        assertTrue(Store.read(ctx).getJSONArray("log").getJSONObject(0).getString("text")
                .startsWith("Bo looked where you are"));
        Watch.Result got = Watch.fetch(new Relay(), ann, asked.askId);
        assertTrue(got.done);
        assertEquals(59.32938, got.answer.getDouble("la"), 1e-6);
    }

    @Test public void aBoxTheServerForgotIsOpenedAgain() throws Exception {
        JSONObject pass = shared();
        new Relay().post("close", new JSONObject().put("box", pass.getString("box"))
                .put("owner", pass.getString("owner")), 5000);
        assertEquals(0, engine.cycle(1));                       // the wait lists it as gone
        assertFalse(Store.read(ctx).getJSONArray("passes").getJSONObject(0).getBoolean("opened"));
        engine.sync();
        assertFalse(Watch.ask(new Relay(), holder(pass), "Bo").gone);
    }

    @Test public void asksTooSoonAndStaleIdsAreTold() throws Exception {
        JSONObject ann = holder(shared());
        Watch.ask(new Relay(), ann, "Bo");
        try {
            Watch.ask(new Relay(), ann, "Bo");
            throw new AssertionError("a second ask at once went through");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("too often"));
        }
        assertEquals("", Watch.fetch(new Relay(), ann, "no-such-id").askId);
        assertTrue(Watch.fetch(new Relay(), new JSONObject().put("box", "00").put("key", "00"), "x").gone);
    }

    @Test public void cancelCutsAWaitShortAndTheNextPostWorks() throws Exception {
        Relay relay = new Relay();
        new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            relay.cancel();
        }).start();
        long t = System.currentTimeMillis();
        try {
            relay.post("wait", new JSONObject().put("boxes", new org.json.JSONArray()).put("timeout", 20), 30000);
            throw new AssertionError("the wait was not cut short");
        } catch (IOException e) {
            assertTrue(System.currentTimeMillis() - t < 10000);
        }
        assertEquals(404, relay.post("fetch", new JSONObject().put("box", "00").put("id", "x"), 5000).status);
    }
}
