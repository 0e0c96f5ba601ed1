/*
 * Loads the terms of use from a bundled asset, fills in the contact address from a string
 * resource, and shows the text in a dark, scrollable, selectable dialog.
 */
package app.whereabouts;

/** The terms of use. */
final class License {
  private License() {}

  /** The agreement text. */
  static String text(android.content.Context c) {
    try (java.io.InputStream in = c.getAssets().open("LICENSE.txt")) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      // Read until the stream reports its end, then decoded as UTF-8 before the placeholder is
      // replaced.
      return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)
          .replace("{CONTACT}", c.getString(R.string.contact_email));
    } catch (Exception e) {
      // Any failure, including a missing asset, leaves the dialog empty instead of crashing it.
      return "";  // no terms to show
    }
  }

  /** Shows the whole agreement, dark and selectable. */
  static void show(android.app.Activity a) {
    android.widget.TextView t = new android.widget.TextView(a);
    t.setText(text(a));
    t.setTextSize(15f);
    t.setTextColor(android.graphics.Color.parseColor("#E0E0E0"));
    t.setLineSpacing(0f, 1.15f);
    t.setTextIsSelectable(true);
    // 20 dp at the sides and 10 dp above and below: at density 2 that is 40 px and 20 px.
    int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
    t.setPadding(pad, pad / 2, pad, pad / 2);
    android.widget.ScrollView sv = new android.widget.ScrollView(a);
    sv.addView(t);
    new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Terms of use")
        .setView(sv)
        .setPositiveButton(a.getString(android.R.string.ok), null)
        .show();
  }
}
