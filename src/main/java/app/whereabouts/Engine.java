/*
 * Runs the app's work over the persisted JSON state: creating, deleting and pausing passes, and
 * the background loop. Each cycle first calls sync, which expires lapsed passes, sends queued
 * closes, opens passes the server does not yet know and pushes the pause flag. It then long-polls
 * the relay for asks on every active pass's box. Asks are decrypted per box, logged and shown
 * through the host, and live ones are answered with one located position sealed with that pass's
 * key. Changes go through Store.update one at a time, so each step re-reads the state instead of
 * holding on to it.
 */
package app.whereabouts;

import android.content.Context;

/**
 * The logic of the app, as plain functions over the persistent state. It talks
 * to the server through the relay and to the clock and location through a
 * small host interface.
 */
class Engine {

  /** The device services the engine needs: the clock, the location, the alert,
   * the battery state, and whether the worker is busy. */
  interface Host {
    long now();
    /**
     * A position as JSON, or an object with an err field when none could be had; send forwards it
     * unchanged.
     */
    org.json.JSONObject locate();
    /**
     * Takes a short line and a longer line about one look; answer calls it once per box for late
     * asks and once for live ones.
     */
    void looked(String who, String detail);
    int battery();
    boolean charging();
    void busy(boolean on);
  }

  private final Context ctx;
  private final Relay relay;
  private final Host host;

  Engine(Context ctx, Relay relay, Host host) {
    this.ctx = ctx;
    this.relay = relay;
    this.host = host;
  }

  // --- pure rules over a pass -------------------------------------------

  /** A pass without an end time (0) never expires. */
  static boolean expired(org.json.JSONObject pass, long now) {
    // optLong gives 0 when until is absent, so such a pass never expires; with until 5000, a now
    // of 5000 already counts as expired.
    long until = pass.optLong("until");
    return until > 0 && now >= until;
  }

  /**
   * Lists the passes usable right now: none while the app is paused, otherwise every non-null pass
   * not yet expired, in stored order.
   */
  static java.util.List<org.json.JSONObject> active(org.json.JSONObject state, long now) {
    java.util.List<org.json.JSONObject> out = new java.util.ArrayList<>();
    if (state.optBoolean("paused")) return out;        // a whole app at rest is one gate
    org.json.JSONArray a = state.optJSONArray("passes");
    for (int i = 0; a != null && i < a.length(); i++) {
      org.json.JSONObject p = a.optJSONObject(i);
      if (p != null && !expired(p, now)) out.add(p);
    }
    return out;
  }

  /** True while there is anything the background worker still has to do: a live
   * code to keep the long-poll running, or a code that is gone but whose close
   * has not reached the server. */
  static boolean hasWork(org.json.JSONObject state, long now) {
    // While paused, active is empty, so only pending closes count as work then.
    return !active(state, now).isEmpty()
        || state.optJSONArray("closes").length() > 0;
  }

  // --- registration: creating, editing and deleting a pass ----------------

  static org.json.JSONObject newPass(String name, long until)
      throws java.security.GeneralSecurityException, org.json.JSONException {
    // The box and key come from the code through Crypto.derive and are stored with it; id and
    // owner are separate tokens, and owner goes with box in every server call through ownerBody.
    String code = Crypto.newCode();
    Crypto.Keys keys = Crypto.derive(code);
    // Until is stored as given; sync divides it by 1000 when opening, so it is in milliseconds,
    // and 0 means no end.
    return new org.json.JSONObject()
        .put("id", Crypto.newToken())       // this device's key to the entry
        .put("name", name)
        .put("code", code)
        .put("box", keys.box)
        .put("key", Crypto.hex(keys.key))
        .put("owner", Crypto.newToken())
        .put("until", until)                // absolute wall-clock
        .put("opened", false)               // the server knows this box
        .put("pausedSent", false);          // pause is pushed to the server
  }

  static void addPass(Context c, org.json.JSONObject pass) {
    Store.update(c, s -> s.getJSONArray("passes").put(pass));
  }

  /** Deleting a pass queues its close for whatever the server remembers. */
  static void removePass(Context c, String id) {
    // An unknown id changes nothing and queues no close.
    Store.update(c, s -> {
      org.json.JSONObject p = Store.byId(s.getJSONArray("passes"), "id", id);
      if (p == null) return;
      // Box and owner are copied before the pass is removed, because sync sends the close later,
      // after the pass is gone.
      s.getJSONArray("closes").put(new org.json.JSONObject()
          .put("box", p.getString("box")).put("owner", p.getString("owner")));
      Store.remove(s.getJSONArray("passes"), "id", id);
    });
  }

  static void setPaused(Context c, boolean paused) {
    // While paused, active returns nothing, so cycle stops polling; sync still pushes the flag for
    // each pass.
    Store.update(c, s -> s.put("paused", paused));
  }

  private static org.json.JSONObject ownerBody(org.json.JSONObject p)
      throws org.json.JSONException {
    // The handle every server call carries; callers add their own fields to the new object it
    // returns.
    return new org.json.JSONObject().put("box", p.getString("box"))
        .put("owner", p.getString("owner"));
  }

  private void mark(String id, String field, boolean value) {
    // Looks the pass up again inside the update so the change lands on the latest stored copy; a
    // pass removed meanwhile is ignored.
    Store.update(ctx, s -> {
      org.json.JSONObject p = Store.byId(s.getJSONArray("passes"), "id", id);
      if (p != null) p.put(field, value);
    });
  }

  // --- synchronise: the idempotent reconciliation ------------------------

  /** Brings the server's view in line with what this device knows: expires
   * lapsed codes (visibly), empties queued boxes, (re)opens unopened codes, and
   * pushes the pause flag. Safe to run any number of times. */
  synchronized void sync() throws java.io.IOException, org.json.JSONException {
    // One timestamp for the whole sync, so every expiry check agrees.
    final long now = host.now();
    // Expiry first: a lapsed code is removed and its close queued.
    org.json.JSONArray passes = Store.read(ctx).getJSONArray("passes");
    // The array is a snapshot; removePass writes through Store separately, so removals do not
    // shift these indices.
    for (int i = 0; i < passes.length(); i++) {
      org.json.JSONObject p = passes.getJSONObject(i);
      if (expired(p, now)) {
        // The close queued here is sent by the next step of this same call.
        removePass(ctx, p.getString("id"));
        Store.log(ctx, now, "The code for " + p.optString("name") + " has run out.");
      }
    }
    // Closes are judged by their answer and nothing else.
    org.json.JSONArray closes = Store.read(ctx).getJSONArray("closes");
    // A close answered with any other status stays queued and is retried on the next sync.
    for (int i = 0; i < closes.length(); i++) {
      org.json.JSONObject entry = closes.getJSONObject(i);
      Relay.Reply r = relay.post("close", ownerBody(entry), 30000);
      if (r.status == 200 || r.status == 403) {  // it is gone, or it was never ours
        String box = entry.getString("box");
        // Removed by box from the latest stored queue, not by index, since the queue is rewritten
        // between iterations.
        Store.update(ctx, s -> Store.remove(s.getJSONArray("closes"), "box", box));
      }
    }
    // Open, and push the pause flag onto whichever passes still live.
    org.json.JSONObject state = Store.read(ctx);
    boolean paused = state.optBoolean("paused");
    // State is read again, so passes removed by expiry above are no longer in this list.
    org.json.JSONArray live = state.getJSONArray("passes");
    for (int i = 0; i < live.length(); i++) {
      org.json.JSONObject p = live.getJSONObject(i);
      String id = p.getString("id");
      boolean opened = p.optBoolean("opened");

      if (!opened) {
        // The server takes seconds: 90500 ms becomes 90, and 0 stays 0 for no end.
        long untilSec = p.optLong("until") / 1000L;
        Relay.Reply r = relay.post("open", ownerBody(p).put("until", untilSec), 30000);
        // A refused open stops the whole sync, so later passes wait for the next call.
        if (r.status != 200) throw new java.io.IOException("the server refused a code (" + r.status + ")");
        mark(id, "opened", true);  // a freshly opened box is not paused, so send the pause too
        // The local p still holds the old pausedSent, so the test below cannot see this change;
        // the paused && !opened case forces the push instead.
        if (paused) mark(id, "pausedSent", false);
      }
      // Pushes only when the flag differs from the last confirmed one, e.g. paused true with
      // pausedSent false; unpaused with pausedSent false sends nothing.
      if (paused != p.optBoolean("pausedSent") || (paused && !opened)) {
        Relay.Reply r = relay.post("pause", ownerBody(p).put("paused", paused), 30000);
        // Other statuses leave the flags untouched, so the next sync tries again.
        if (r.status == 200) mark(id, "pausedSent", paused);
        else if (r.status == 404) mark(id, "opened", false); // the server forgot the box; open it again
      }
    }
  }

  // --- one long-poll cycle ------------------------------------------------

  /** synchronise, then wait up to serverBudgetSec for a question about any live
   * box, and answer each asked box with this phone's position if its code is
   * active. Returns how many asks came in. */
  int cycle(int serverBudgetSec) throws java.io.IOException, org.json.JSONException {
    // If sync throws, no wait is made.
    sync();                                    // close / open / pause first
    java.util.List<org.json.JSONObject> live = active(Store.read(ctx), host.now());
    if (live.isEmpty()) return 0;              // nothing to wait for
    org.json.JSONArray handles = new org.json.JSONArray();
    for (org.json.JSONObject p : live) handles.put(ownerBody(p));
    // The client timeout is the server budget plus 30 s, e.g. 60 s gives 90000 ms, so the server's
    // own timeout answers first.
    Relay.Reply r = relay.post("wait", new org.json.JSONObject()
        .put("boxes", handles).put("timeout", serverBudgetSec),
        (serverBudgetSec + 30) * 1000);
    if (r.status != 200) throw new java.io.IOException("the server answered " + r.status);
    org.json.JSONObject reply = r.json;
    // Boxes the server no longer knows must be opened again.
    org.json.JSONArray gone = reply.optJSONArray("gone");
    // Gone boxes are only marked unopened here; the next cycle's sync opens them again.
    for (int i = 0; gone != null && i < gone.length(); i++) {
      org.json.JSONObject p = Store.byId(Store.read(ctx).getJSONArray("passes"),
          "box", gone.getString(i));
      // Matched by box against freshly read passes; a box with no pass left is ignored.
      if (p != null) mark(p.getString("id"), "opened", false);
    }
    org.json.JSONArray asks = reply.optJSONArray("asks");
    if (asks == null || asks.length() == 0) return 0;
    host.busy(true);                           // busy for the whole exchange
    try {
      answer(asks);
    } finally {
      // Runs even when answer throws, so busy never stays on.
      host.busy(false);
    }
    // Counts every ask, including late ones and those for passes that were no longer active.
    return asks.length();
  }

  /** Answers asks per code: late asks are only noted, live asks get this
   * phone's position. */
  private void answer(org.json.JSONArray asks) throws java.io.IOException, org.json.JSONException {
    // Group asks by the code they name.
    java.util.Map<String, java.util.List<org.json.JSONObject>> byBox = new java.util.LinkedHashMap<>();
    // The LinkedHashMap keeps boxes in the order they first appear in the reply.
    for (int i = 0; i < asks.length(); i++) {
      org.json.JSONObject ask = asks.getJSONObject(i);
      byBox.computeIfAbsent(ask.getString("box"), k -> new java.util.ArrayList<>()).add(ask);
    }
    org.json.JSONObject position = null;       // locate at most once per call
    for (java.util.Map.Entry<String, java.util.List<org.json.JSONObject>> e : byBox.entrySet()) {
      org.json.JSONObject pass = null;
      // State is re-read for each box, so a pass paused, expired or removed while earlier boxes
      // were answered is skipped; with several matches the last one wins.
      for (org.json.JSONObject p : active(Store.read(ctx), host.now())) {
        if (e.getKey().equals(p.optString("box"))) pass = p;
      }
      if (pass == null) continue;             // expired or removed: not answered
      String name = pass.getString("name");
      org.json.JSONArray live = new org.json.JSONArray();
      String liveName = "", lateName = "";
      long lateAgo = -1L;
      for (org.json.JSONObject ask : e.getValue()) {
        // Opened with the pass's key and a label bound to the box; a blob that fails to open or
        // has no name gives an empty name but still counts as an ask.
        String clear = Crypto.open(Crypto.unhex(pass.getString("key")),
            "ask:" + e.getKey(), ask.getString("blob"));
        String n = "";
        if (clear != null) {
          try { n = clean(new org.json.JSONObject(clear).optString("n")); }
          catch (org.json.JSONException ex) { n = ""; }
        }
        // All late asks for a box collapse into one notice carrying the last one's name and age.
        if (ask.optBoolean("late")) {
          lateName = n; lateAgo = ask.optLong("ago");     // one note, latest name
        } else {
          live.put(ask.getString("id"));
          // All live asks for a box are answered by one send with all their ids; the notice names
          // the last asker.
          liveName = n;
        }
      }
      if (lateAgo >= 0) {                     // missed looks: noted now
        String who = lateName.isEmpty() ? "Somebody" : lateName;
        String line = who + " looked while your phone was away";
        // Ago is in seconds: with ago 120 the entry is timed two minutes before now.
        Store.log(ctx, host.now() - lateAgo * 1000, line + " (code for " + name + ").");
        host.looked(line, "With the code for " + name + ", " + Watch.ago(lateAgo) + ".");
      }
      if (live.length() == 0) continue;
      // Located at most once and reused for every box in this call, so a slow reading is paid for
      // only once.
      if (position == null) position = host.locate();  // may carry an err field; sent as is
      String who = liveName.isEmpty() ? "Somebody" : liveName;
      String line = who + " looked where you are";
      Store.log(ctx, host.now(), line + " (code for " + name + ").");
      host.looked(line, "With the code for " + name + ". Open the app to stop it.");
      // Answers to asks carry an empty note; lastPosition sends low instead.
      send(pass, position, live, "");
    }
  }

  /**
   * Drops control characters and keeps at most 40 of the rest before trimming, so a 50-letter name
   * becomes 40 letters, and a name of only spaces becomes empty, which callers show as Somebody.
   */
  static String clean(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length() && b.length() < 40; i++) {
      if (!Character.isISOControl(s.charAt(i))) b.append(s.charAt(i));
    }
    return b.toString().trim();
  }

  private void send(org.json.JSONObject pass, org.json.JSONObject position,
      org.json.JSONArray ids, String note) throws java.io.IOException, org.json.JSONException {
    // Builds a new object from the position's text, so the added fields do not change the position
    // object that answer reuses for later boxes.
    org.json.JSONObject body = new org.json.JSONObject(position.toString())
        .put("b", host.battery())
        .put("ch", host.charging())
        .put("note", note);
    String box = pass.getString("box");
    try {
      // The ans label binds the sealed answer to this box, as the ask label does for incoming
      // blobs.
      String blob = Crypto.seal(Crypto.unhex(pass.getString("key")), "ans:" + box, body.toString());
      Relay.Reply r = relay.post("answer", ownerBody(pass).put("blob", blob).put("ids", ids), 30000);
      if (r.status != 200) throw new java.io.IOException("the server answered " + r.status);
    } catch (java.security.GeneralSecurityException ex) {
      // Wrapped so callers deal with one failure type.
      throw new java.io.IOException(ex);
    }
  }

  /** When the battery runs low, leaves the last position for every active
   * code. */
  void lastPosition() throws java.io.IOException, org.json.JSONException {
    // Nothing is located while paused or when no pass is active.
    java.util.List<org.json.JSONObject> live = active(Store.read(ctx), host.now());
    if (live.isEmpty()) return;
    org.json.JSONObject position = host.locate();
    // When no position could be had, nothing is sent and nothing is logged.
    if (position.has("err")) return;
    // Each pass gets the same position; the empty id list answers no ask, and the note marks a
    // low-battery drop.
    for (org.json.JSONObject p : live) send(p, position, new org.json.JSONArray(), "low");
    // One pass gives "1 code.", any other count the plural.
    Store.log(ctx, host.now(),
        "Battery low: your last position was left for " + live.size()
            + (live.size() == 1 ? " code." : " codes."));
  }
}
