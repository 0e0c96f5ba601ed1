/*
 * Keeps all local state as one JSON object under the "state" key of the private "wa" preferences.
 * read parses it and adds an empty array for any of passes, closes, people and log that is
 * missing. update reads the object, lets the callback change it, and writes it back with commit,
 * all inside the class lock, so read-modify-write steps from different threads do not interleave.
 * byId and remove work on arrays taken from that object, and log is built on update.
 */
package app.whereabouts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The one piece of local state - a single JSON object kept in SharedPreferences, read and
 *  written behind a lock so concurrent callers do not lose each other's changes. */
final class Store {
    interface Edit { void edit(JSONObject state) throws JSONException; }

    private Store() {}

    static final int LOG_MAX = 200;

    /**
     * A parse failure is rethrown unchecked, so a corrupted stored string makes every read fail
     * instead of yielding an empty state.
     */
    static synchronized JSONObject read(Context c) {
        String s = c.getSharedPreferences("wa", Context.MODE_PRIVATE).getString("state", "{}");
        try {
            JSONObject o = new JSONObject(s);
            for (String k : new String[]{"passes", "closes", "people", "log"})
                if (!o.has(k)) o.put(k, new JSONArray());
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * read is synchronized on the same class and reenters the lock, so read, edit and write form
     * one step. If the callback throws, nothing is written.
     */
    static synchronized void update(Context c, Edit e) {
        JSONObject o = read(c);
        try { e.edit(o); } catch (JSONException ex) { throw new IllegalStateException(ex); }
        c.getSharedPreferences("wa", Context.MODE_PRIVATE).edit()
                .putString("state", o.toString()).commit();
    }

    static JSONObject byId(JSONArray a, String key, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString(key))) return o;
        }
        return null;
    }

    static void remove(JSONArray a, String key, String val) {
        // Walking backwards means removing index i never shifts entries still to be checked, and
        // every match is removed, not only the first.
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && val.equals(o.optString(key))) a.remove(i);
        }
    }

    /** Puts one line at the front of the local log and keeps at most LOG_MAX entries. */
    static void log(Context c, long now, String text) {
        update(c, s -> {
            JSONArray old = s.getJSONArray("log"), log = new JSONArray();
            log.put(new JSONObject().put("t", now).put("text", text));
            // The loop copies at most LOG_MAX - 1 old entries: a full log of 200 keeps entries 0
            // to 198 behind the new line, so the oldest is dropped and the size stays 200.
            for (int i = 0; i < old.length() && i < LOG_MAX - 1; i++) log.put(old.get(i));
            s.put("log", log);
        });
    }
}
