/*
 * Checks self-contained helpers and the About dialog: Crypto's derivation, hex and sealing round
 * trips, Cfg's parsing of its host and starter strings, and About in three languages and with
 * configured gift numbers. The default Locale is shared by the whole process, so it is captured
 * when the test object is made and restored after each test.
 */
package app.whereabouts;

import static app.whereabouts.Harness.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The values the first commit left empty: key derivation, hex, Cfg's lists and About. */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
    private final Locale before = Locale.getDefault();

    @After public void tearDown() { Locale.setDefault(before); }

    /**
     * Derivation is repeatable: the same code gives the same box and key; the box is 32 characters
     * and the key's hex is 64, so the key is 32 bytes.
     */
    @Test public void aCodeDerivesTheSameBoxAndKey() throws Exception {
        Crypto.Keys a = Crypto.derive("ABCD-EFGH-JKMN"), b = Crypto.derive("ABCD-EFGH-JKMN");
        assertEquals(a.box, b.box);
        assertEquals(32, a.box.length());
        assertEquals(64, Crypto.hex(a.key).length());
        assertArrayEquals(a.key, Crypto.unhex(Crypto.hex(b.key)));
        String sealed = Crypto.seal(a.key, "ask:" + a.box, "{\"n\":\"Bo\"}");
        assertEquals("{\"n\":\"Bo\"}", Crypto.open(a.key, "ask:" + a.box, sealed));
        // The seal is bound to its label: opening with "ans:" in place of "ask:" over the same box
        // gives null.
        assertNull(Crypto.open(a.key, "ans:" + a.box, sealed));
    }

    @Test public void cfgSplitsHostsAndStarterEntries() {
        Cfg.setForTest(null, null, null, " Example.com,,127.0.0.1 ", "Ann,2345-6789-ABCD\nBo , 3456-789A-BCDE , mum\nnobody");
        assertEquals(Arrays.asList("example.com", "127.0.0.1"), Cfg.ownHosts());
        String[][] s = Cfg.starter();
        assertEquals(2, s.length);
        assertArrayEquals(new String[]{"Ann", "2345-6789-ABCD", ""}, s[0]);
        assertArrayEquals(new String[]{"Bo", "3456-789A-BCDE", "mum"}, s[1]);
    }

    @Test public void aboutOpensInEachLanguage() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is a language and the text its close button must show.
        String[][] cases = {{"en", "Close"}, {"sv", "Stäng"}, {"ru", "Закрыть"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            // About is shown after the default Locale is switched, so each language is picked up
            // at show time.
            About.show(a, "*", "Whereabouts", "1.1", "tagline");
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c[1]);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PayPal");
        }
    }

    @Test public void aboutShowsConfiguredGiftsAndTheTerms() {
        // With the second argument set and the third empty, About lists Swish but not Vipps.
        Cfg.setForTest(null, "012-345 67 89", "", null, null);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        About.show(a, "*", "Whereabouts", "1.1", "tagline");
        String about = Harness.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(about.contains("Swish\n") && !about.contains("Vipps\n"));
        // The full terms open in their own dialog, read as the latest one.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Terms of use (full text)").performClick();
        String terms = Harness.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(terms.contains("write to contact@example.com."));
    }
}
