/*
 * Drives the About dialog of the real MainActivity in Robolectric and checks for updates against
 * feed files served by the relay stub from Harness. check sets the feed address and own-host list
 * through Cfg before the activity is built, opens About, clicks "Check for updates" and waits for
 * the answer dialog. The tests then read that dialog's message and whether its positive button is
 * visible. The last test calls UpdateReceiver directly and reads the notification it posts.
 */
package app.whereabouts;

import static app.whereabouts.Harness.find;
import static app.whereabouts.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** "Check for updates" from the About dialog against the stub's feed files, and the notice. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /** Opens About, checks for updates with the given feed and own hosts, returns the answer. */
    private AlertDialog check(String feed, String hosts) throws Exception {
        // Cfg is set before the activity is built so the activity sees this feed and host list;
        // the second, third and fifth arguments stay null.
        Cfg.setForTest(feed, null, null, hosts, null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "About").performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        find(about.getWindow().getDecorView(), "Check for updates").performClick();
        // The answer arrives after the click, so this polls until the latest dialog is no longer
        // About; without it the cast below could get About itself.
        until(() -> ShadowDialog.getLatestDialog() != about);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    /**
     * The positive button is the link offer: it is present but hidden when no link is offered, so
     * visibility is the test.
     */
    private static boolean offersLink(AlertDialog d) {
        return d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
    }

    @Test public void aNewerVersionIsOfferedFromAnOwnHost() throws Exception {
        AlertDialog d = check(Harness.relay() + "/feed.json", "example.com, 127.0.0.1");
        assertTrue(message(d).startsWith("Version 1.2 is out; you have 1.1"));
        assertTrue(offersLink(d));
    }

    @Test public void aLinkToAForeignHostIsNotOffered() throws Exception {
        AlertDialog d = check(Harness.relay() + "/feed.json", "example.com");
        assertTrue(message(d).startsWith("Version 1.2 is out"));
        assertTrue(!offersLink(d));
    }

    @Test public void theSameVersionIsUpToDate() throws Exception {
        AlertDialog d = check(Harness.relay() + "/feed-same.json", "127.0.0.1");
        assertEquals("You have the newest version, 1.1.", message(d));
        assertTrue(!offersLink(d));
    }

    @Test public void anUnreachableOrMissingFeedIsSaid() throws Exception {
        // Three failure paths: nothing listens on port 1, the relay answers 404 for a missing
        // file, and an empty feed address.
        assertTrue(message(check("http://127.0.0.1:1/feed.json", "")).startsWith("Could not check for updates"));
        assertTrue(message(check(Harness.relay() + "/none.json", "")).contains("answered 404"));
        assertTrue(message(check("", "")).contains("no update feed is set"));
    }

    @Test public void anUpdateIsNoticed() {
        Context c = RuntimeEnvironment.getApplication();
        // The receiver is called directly rather than through a broadcast; get(0) needs at least
        // one posted notification.
        new UpdateReceiver().onReceive(c, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Version 1.1 now runs.", shadowOf(n).getContentText());
        assertEquals(R.drawable.ic_pin, n.getSmallIcon().getResId());
    }
}
