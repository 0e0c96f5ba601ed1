/*
 * Checks the update feed at Cfg.feed(), a small JSON object with the newest versionCode, its
 * versionName and the url to fetch it from, and shows the outcome in a dialog. A link is offered
 * only when its host is one of Cfg.ownHosts(). afterReplaced tells the user, once an update has
 * been installed, which version now runs.
 */
package app.whereabouts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** "Check for updates" and the notice after an update. */
final class UpdateCheck {
    /** The notification icon; the app sets its own before afterReplaced. */
    static int SMALL_ICON = android.R.drawable.stat_sys_download_done;

    private UpdateCheck() {}

    /** Reads the feed off the main thread and answers in a dialog; failures are said there too. */
    static void status(Activity a) {
        new Thread(() -> {
            String text, link = null;
            try {
                JSONObject f = new JSONObject(feed());
                if (f.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    text = "You have the newest version, " + BuildConfig.VERSION_NAME + ".";
                } else {
                    text = "Version " + f.optString("versionName") + " is out; you have "
                            + BuildConfig.VERSION_NAME + ".";
                    String url = f.optString("url"), host = Uri.parse(url).getHost();
                    if (host != null && Cfg.ownHosts().contains(host.toLowerCase(Locale.ROOT))) link = url;
                }
            } catch (IOException | JSONException e) {
                text = "Could not check for updates: " + e.getMessage();
            }
            final String message = text, url = link;
            a.runOnUiThread(() -> {
                AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Updates")
                        .setMessage(message)
                        .setNegativeButton(a.getString(android.R.string.ok), null);
                if (url != null) b.setPositiveButton("Download", (d, w) ->
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                b.show();
            });
        }).start();
    }

    private static String feed() throws IOException {
        String url = Cfg.feed();
        if (url.isEmpty()) throw new IOException("no update feed is set");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) throw new IOException("the feed answered " + c.getResponseCode());
            return Relay.read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** Tells the user which version runs now that the app was updated. */
    static void afterReplaced(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("updates", "Updates",
                NotificationManager.IMPORTANCE_LOW));
        nm.notify(3, new Notification.Builder(c, "updates")
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getApplicationInfo().loadLabel(c.getPackageManager()) + " was updated")
                .setContentText("Version " + BuildConfig.VERSION_NAME + " now runs.")
                .setAutoCancel(true)
                .build());
    }
}
