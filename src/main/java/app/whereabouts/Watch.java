/*
 * Talks to the relay about one person's box. ask seals the caller's name with the key held in
 * person and posts it, and the reply carries an ask id. fetch posts that id and opens any answer
 * with the same key. Both turn HTTP statuses into a Result, so a 404 or a 403 comes back as fields
 * instead of an exception. ago and describe turn a fetched answer into readable text.
 */
package app.whereabouts;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Asking and reading answers against a person's box. Keys and box ids are passed in;
 *  nothing here reads the store. Throws IOException or JSONException on trouble - callers
 *  decide what a failure means. */
final class Watch {
    /**
     * Only the fields a call sets carry meaning. ask never fills done, age or answer.
     */
    static final class Result {
        boolean gone;   // 404 - the box is not there
        boolean paused;
        boolean done;
        long age;
        long seen = -1; // seen_ago, -1 when unknown
        JSONObject answer;
        String askId = ""; // empty after a 403
    }

    private Watch() {}

    static Result ask(Relay relay, JSONObject person, String myName)
            throws IOException, JSONException {
        String box = person.getString("box");
        Result r = new Result();
        try {
            // The ask: prefix here and the ans: prefix used in fetch give the two directions
            // different additional data for the same box.
            String aad = "ask:" + box;
            String blob = Crypto.seal(Crypto.unhex(person.getString("key")), aad,
                    new JSONObject().put("n", myName).toString());
            Relay.Reply a = relay.post("ask", new JSONObject().put("box", box).put("blob", blob),
                    30000);
            if (a.status == 404) { r.gone = true; return r; }
            if (a.status == 429) throw new IOException("asked too often - wait a while");
            if (a.status != 200) throw new IOException("the server answered " + a.status);
            r.paused = a.json.optBoolean("paused");
            r.askId = a.json.optString("id");
            r.seen = a.json.optLong("seen_ago", -1);
            return r;
        } catch (GeneralSecurityException e) {
            // Crypto failures leave as IOException, so callers only ever see I/O or JSON errors.
            throw new IOException(e);
        }
    }

    /** One fetch attempt for the given ask id. A 404 marks the box gone, a 403 clears the
     *  ask id; an answer, if present, is decrypted with the person's key. */
    static Result fetch(Relay relay, JSONObject person, String askId)
            throws IOException, JSONException {
        String box = person.getString("box");
        Result r = new Result();
        r.askId = askId;
        Relay.Reply g = relay.post("fetch", new JSONObject().put("box", box).put("id", askId),
                30000);
        if (g.status == 404) { r.gone = true; return r; }
        // The id is cleared but the box still exists; the caller must ask again to get a fresh id.
        if (g.status == 403) { r.askId = ""; return r; } // stale id
        if (g.status != 200) throw new IOException("the server answered " + g.status);
        r.paused = g.json.optBoolean("paused");
        r.done = g.json.optBoolean("done");
        r.age = g.json.optLong("age");
        r.seen = g.json.optLong("seen_ago", -1);
        String blob = g.json.optString("answer");
        if (!blob.isEmpty()) {
            String clear = Crypto.open(Crypto.unhex(person.getString("key")),
                    "ans:" + box, blob);
            // A blob that does not open leaves answer null, while paused, done, age and seen still
            // describe the box.
            if (clear != null) r.answer = new JSONObject(clear);
        }
        return r;
    }

    /** Humanised age of a recorded fix. */
    static String ago(long secs) {
        if (secs < 90) return "just now";
        // Adding half a unit rounds to the nearest unit: 150 s gives 180 / 60 = 3 min, and 5399 s
        // gives 5429 / 60 = 90 min.
        if (secs < 90 * 60) return (secs + 30) / 60 + " min ago";
        if (secs < 36 * 3600) return (secs + 1800) / 3600 + " h ago";
        // From 36 hours on, days round to the nearest day: 129600 s gives 172800 / 86400 = 2 days.
        return (secs + 43200) / 86400 + " days ago";
    }

    /** Renders one answer for a human, with the age of the position in seconds. */
    static String describe(JSONObject a, long ageSec) {
        StringBuilder m = new StringBuilder();
        if (a.has("err")) {
            m.append("The phone could not find its position: ").append(a.optString("err")).append('.');
        } else {
            m.append(String.format(Locale.ROOT, "%.5f, %.5f", a.optDouble("la"), a.optDouble("lo")));
            // A missing accuracy is NaN, which Math.round turns into 0, and max lifts it to 1, so
            // it reads as 1 m.
            m.append("\nWithin about ").append(Math.max(1, Math.round(a.optDouble("acc"))))
                    .append(" m, measured ").append(ago(ageSec)).append('.');
        }
        // The charging suffix is written only when a battery level b is present.
        if (a.has("b")) m.append("\nBattery ").append(a.optInt("b")).append(" %")
                .append(a.optBoolean("ch") ? ", charging" : "").append('.');
        if ("low".equals(a.optString("note")))
            m.append("\nSent because the battery was nearly empty.");
        return m.toString();
    }
}
