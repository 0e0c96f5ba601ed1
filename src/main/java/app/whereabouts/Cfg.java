package app.whereabouts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Build-time settings, stored in BuildConfig as XOR-masked hex. The key is in
 * this class, so the mask only keeps the values from showing as plain text;
 * it is not encryption.
 */
final class Cfg {

    /** test overrides; null means the BuildConfig value is used */
    private static String feedT, swishT, vippsT, hostsT, starterT, relayT;

    private Cfg() {}

    /** tests only: set values without BuildConfig */
    static void setForTest(String feed, String swish, String vipps,
                                  String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || (hex.length() % 2 != 0)) return "";
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ((Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16)
                        ^ KEY[i % KEY.length]) & 0xFF);
        } catch (NumberFormatException e) { return ""; }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** inverse of unmask: text → hex mask */
    static String mask(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++)
            s.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xFF));
        return s.toString();
    }

    /** relay URL */
    static String relay() {
        if (relayT != null) return relayT;
        return unmask(BuildConfig.CFG_RELAY).trim();
    }

    /** test override: set the value without BuildConfig */
    static void setRelayForTest(String url) { relayT = url; }

    /** feed URL */
    static String feed() {
        if (feedT != null) return feedT;
        return unmask(BuildConfig.CFG_FEED).trim();
    }

    /** raw Swish setting */
    static String swishRaw() { return swishT != null ? swishT : unmask(BuildConfig.CFG_SWISH).trim(); }

    /** raw Vipps setting */
    static String vippsRaw() { return vippsT != null ? vippsT : unmask(BuildConfig.CFG_VIPPS).trim(); }

    /** own host names, comma-separated, trimmed and lower-cased */
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        for (String h : raw.split(",")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /** starter entries, one a line with comma-separated fields: two non-empty fields and an
     *  optional third */
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String[] f = line.split(",", -1);
            if (f.length >= 2 && !f[0].trim().isEmpty() && !f[1].trim().isEmpty())
                out.add(new String[]{ f[0].trim(), f[1].trim(),
                        f.length > 2 ? f[2].trim() : "" });
        }
        return out.toArray(new String[0][]);
    }
}
