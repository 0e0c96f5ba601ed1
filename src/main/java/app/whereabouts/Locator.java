/*
 * Takes a one-off position reading and blocks the caller while doing so. It checks permission and
 * the location switch, then asks each chosen provider in turn for a current location with a
 * per-provider timeout, keeping the most accurate and stopping once one is within 60 m. Without a
 * fresh reading it falls back to the newest last-known location across all providers. The result
 * is JSON with latitude, longitude, rounded accuracy and age in seconds, or a single err field
 * giving the reason.
 */
package app.whereabouts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class Locator {
  private Locator() {}

  /**
   * Either fine or coarse permission is enough.
   */
  static boolean allowed(Context c) {
    return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /** Whether location is switched on for the phone. */
  static boolean switchedOn(Context c) {
    LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return false;
    // Before API 28, location counts as on if either the GPS or the network provider is enabled.
    if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /** Measures where the phone is right now, or says, in a field, why not.
   * Blocking: never call it on the main thread. */
  static JSONObject get(Context c) {
    try {
      if (!allowed(c)) return new JSONObject().put("err", "the app may not use the location");
      if (!switchedOn(c)) return new JSONObject().put("err", "location is switched off on the phone");
      LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
      Location best = null;
      for (String p : providers(lm)) {
        // GPS waits up to 25 s and the other provider 12 s, so up to about 37 s can pass before
        // the fallback.
        Location l = one(c, lm, p, LocationManager.GPS_PROVIDER.equals(p) ? 25000 : 12000);
        if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) best = l;
        // Example: fused gives 80 m, so GPS is tried too; if GPS gives 15 m it wins, and if it
        // times out the 80 m reading stays.
        if (best != null && best.getAccuracy() <= 60) break;  // good enough: stop early
      }
      if (best == null) best = last(lm);
      if (best == null) return new JSONObject().put("err", "no position could be measured");
      // Age is measured on the elapsed-realtime clock, which wall-clock changes do not affect;
      // whole seconds, clamped at 0.
      long old = Math.max(0, (SystemClock.elapsedRealtimeNanos()
          - best.getElapsedRealtimeNanos()) / 1_000_000_000L);
      return new JSONObject()
          .put("la", best.getLatitude())
          .put("lo", best.getLongitude())
          .put("acc", Math.round(best.getAccuracy()))
          .put("old", old);
    } catch (JSONException e) {
      throw new IllegalStateException(e);  // unreachable
    }
  }

  /**
   * At most two providers: fused on API 31 and later when present, otherwise network, then GPS, so
   * GPS with its longer timeout comes last.
   */
  private static java.util.List<String> providers(LocationManager lm) {
    java.util.List<String> all = lm.getAllProviders();
    java.util.List<String> out = new java.util.ArrayList<>();
    if (Build.VERSION.SDK_INT >= 31 && all.contains(LocationManager.FUSED_PROVIDER))
      out.add(LocationManager.FUSED_PROVIDER);
    else if (all.contains(LocationManager.NETWORK_PROVIDER)) out.add(LocationManager.NETWORK_PROVIDER);
    if (all.contains(LocationManager.GPS_PROVIDER)) out.add(LocationManager.GPS_PROVIDER);
    return out;
  }

  private static Location one(Context c, LocationManager lm, String provider, long timeoutMs) {
    final Location[] got = new Location[1];
    final CountDownLatch latch = new CountDownLatch(1);
    try {
      if (!lm.isProviderEnabled(provider)) return null;
      if (Build.VERSION.SDK_INT >= 30) {
        CancellationSignal cancel = new CancellationSignal();
        // Runnable::run runs the callback on the thread that delivers it; a null result also
        // counts the latch down.
        lm.getCurrentLocation(provider, cancel, Runnable::run, l -> { got[0] = l; latch.countDown(); });
        // On timeout the request is cancelled and got stays null.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) cancel.cancel();
      } else {
        // Before API 30 updates need a looper, so a private HandlerThread supplies one and is quit
        // in the finally block.
        HandlerThread t = new HandlerThread("locate");
        t.start();
        LocationListener li = new LocationListener() {
          public void onLocationChanged(Location l) {
            got[0] = l;
            latch.countDown();
          }

          public void onStatusChanged(String p, int s, Bundle e) {}

          public void onProviderEnabled(String p) {}

          public void onProviderDisabled(String p) {}
        };
        try {
          lm.requestLocationUpdates(provider, 0, 0, li, t.getLooper());
          latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
          // Only the first update is used, so the listener is removed after the wait whether or
          // not one arrived, and also when the wait is interrupted.
          lm.removeUpdates(li);
          t.quitSafely();
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns whatever arrived, possibly null.
      Thread.currentThread().interrupt();
    } catch (SecurityException | IllegalArgumentException e) {
      // A provider that is unknown or denied counts as giving no location.
      return null;
    }
    return got[0];
  }

  /**
   * Picks the most recent last-known location by elapsed realtime, whatever its accuracy;
   * providers that deny access are skipped.
   */
  private static Location last(LocationManager lm) {
    Location best = null;
    for (String p : lm.getAllProviders()) {
      try {
        Location l = lm.getLastKnownLocation(p);
        if (l != null
            && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = l;
      } catch (SecurityException e) {}
    }
    return best;
  }
}
