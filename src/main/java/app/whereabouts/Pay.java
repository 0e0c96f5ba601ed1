package app.whereabouts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Opens Swish or Vipps with the configured donation number.
 */
final class Pay {
  private Pay() {}

  static final String SWISH_PKG = "se.bankgirot.swish";
  /**
   * Order matters: openVipps launches the first one that is installed.
   */
  static final String[] VIPPS_PKGS = {
      "no.dnb.vipps",       // Vipps
      "dk.danskebank.mobilepay",  // MobilePay
  };

  /** The Swish payee normalized to digits with the 46 country code; anything
   * else gives an empty string. */
  static String swishNumber(String raw) {
    if (raw == null) return "";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      if (Character.isDigit(raw.charAt(i))) b.append(raw.charAt(i));
    }
    String n = b.toString();
    // A leading 0046 loses its 00 and a single leading 0 becomes 46; e.g. "012-345 67 89" gives
    // 0123456789, then 46123456789, which has nine digits after 46 and passes, while fewer than
    // eight or more than ten give empty.
    if (n.startsWith("0046")) n = n.substring(2);
    else if (n.startsWith("0")) n = "46" + n.substring(1);
    // 46 + 8-10 digits: typical phone lengths, the app will do the final word.
    return n.matches("46\\d{8,10}") ? n : "";
  }

  /** The payee in international form (+ and digits). */
  static String vippsNumber(String raw) {
    String n = swishNumber(raw);  // same digit handling, same country
    // Example: 0123456789 becomes +46123456789.
    return n.isEmpty() ? "" : "+" + n;
  }

  /** Keeps at most 50 letters, digits and plain punctuation. */
  static String cleanMessage(String m) {
    if (m == null) return "";
    StringBuilder b = new StringBuilder();
    // The limit counts kept characters and is checked before trimming, so the result can be
    // shorter than 50.
    for (int i = 0; i < m.length() && b.length() < 50; i++) {
      char c = m.charAt(i);
      // isLetterOrDigit works on Unicode, so accented letters such as å or ö are kept.
      if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
    }
    return b.toString().trim();
  }

  /** The Swish web link with payee and message; empty if the number is not valid. */
  static String swishUrl(String number, String message) {
    String n = swishNumber(number);
    if (n.isEmpty()) return "";
    String msg = cleanMessage(message);
    // The message is URI-encoded, and with an empty message the parameter is left out.
    return "https://app.swish.nu/1/p/sw/?sw=" + n
        + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
  }

  /**
   * The swish:// payment address with the data as JSON; empty if the number is
   * not valid.
   */
  static String swishDataUrl(String number, String message) {
    String n = swishNumber(number);
    if (n.isEmpty()) return "";
    String msg = cleanMessage(message);
    // The JSON is built by hand, so backslashes and quotes are stripped from the message.
    String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
        + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
        + "}";
    // The whole JSON is URI-encoded into a single query parameter.
    return "swish://payment?data=" + Uri.encode(json);
  }

  static boolean installed(Context c, String pkg) {
    try {
      c.getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      // RuntimeException also counts as not installed, so a package manager failure does not reach
      // the caller.
      return false;  // not installed or not visible
    }
  }

  static boolean swishAvailable() {
    return !swishNumber(Cfg.swishRaw()).isEmpty();
  }

  static boolean vippsAvailable() {
    return !vippsNumber(Cfg.vippsRaw()).isEmpty();
  }

  /**
   * 0=opened; 1=Swish is not installed; 2=failed.
   */
  static int openSwish(Activity a, String message) {
    String url = swishUrl(Cfg.swishRaw(), message);
    // An invalid configured number fails with 2 before the install check.
    if (url.isEmpty()) return 2;
    if (!installed(a, SWISH_PKG)) return 1;
    String fallback = swishDataUrl(Cfg.swishRaw(), message);
    // Try the web link first, then the swish:// address.
    for (String u : new String[]{url, fallback}) {
      try {
        // setPackage keeps the address from being opened by a browser or another app.
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
        return 0;
      } catch (ActivityNotFoundException | SecurityException e) {
        // try the next address
      }
    }
    return 2;
  }

  /**
   * Copies the number as a sensitive clip and opens Vipps or MobilePay.
   * 0=opened; 1=neither is installed; 2=failed.
   */
  static int openVipps(Activity a) {
    String number = vippsNumber(Cfg.vippsRaw());
    if (number.isEmpty()) return 2;
    String pkg = null;
    for (String p : VIPPS_PKGS) {
      if (installed(a, p)) {
        pkg = p;
        break;
      }
    }
    if (pkg == null) return 1;
    Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
    // Nothing is copied when the app has no launcher entry.
    if (launch == null) return 2;
    // The launch intent carries no payee, so the number is put on the clipboard for the user to
    // paste.
    copySensitive(a, number);
    try {
      a.startActivity(launch);
      return 0;
    } catch (ActivityNotFoundException | SecurityException e) {
      return 2;
    }
  }

  private static void copySensitive(Context c, String text) {
    ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm == null) return;
    ClipData clip = ClipData.newPlainText("", text);
    // From API 33 the sensitive flag tells the system to hide the clip's content in its clipboard
    // preview.
    if (Build.VERSION.SDK_INT >= 33) {
      PersistableBundle pb = new PersistableBundle();
      pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(pb);
    }
    cm.setPrimaryClip(clip);
  }
}
