/*
 * Tracks the device location while the activity is active on the first tab and keeps the best
 * recent fix, which capture() turns into a coordinate string for a scan. start() registers with
 * the GPS and network providers and seeds from their last known locations. onLocationChanged
 * filters incoming fixes and replaces the kept one. stop() unregisters and drops the fix. The
 * static helpers read a stored scan's place from JSON, show a placeholder instead of a raw
 * coordinate, and let a coordinate place open in a map app after confirmation.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Best-effort location stamping. Every failure — denial, disabled provider,
 * stale fix — yields "".
 */
final class ScanLocation implements LocationListener {

    private final MainActivity activity;
    private final LocationManager manager;
    /**
     * True once at least one provider is registered; it guards removeUpdates() and makes late
     * callbacks after stop() do nothing.
     */
    private boolean listening;
    /**
     * A copy of the best accepted location; null after stop() or once its own provider is
     * disabled.
     */
    private Location fix;

    ScanLocation(MainActivity activity) {
        this.activity = activity;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    boolean allowed() {
        return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    void prompt() {
        if (allowed()) {
            start();
            return;
        }
        // The flag goes into the activity's private preferences before the system dialog is shown,
        // so it is set whatever the user answers.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("askedLocation", true).apply();
        activity.requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                46);
    }

    void start() {
        // Returns early if already listening, if there is no manager, if the activity is inactive
        // or not on tab 0, or if permission is missing. Because of this, capture() can call
        // start() every time without registering twice.
        if (listening || manager == null || !activity.active
                || activity.tab != 0 || !allowed()) {
            return;
        }
        // Each provider gets its own try, so if one is off or throws, the other can still register
        // and set listening.
        for (String provider : new String[]{
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                // Updates are requested at most every 3000 ms with no minimum distance, and
                // callbacks are delivered on the main looper.
                manager.requestLocationUpdates(provider, 3000L, 0f, this,
                        Looper.getMainLooper());
                listening = true;
                // Seeding happens after listening is set, so the cached fix passes the same filter
                // as live ones; one older than 90 s is dropped.
                Location cached = manager.getLastKnownLocation(provider);
                if (cached != null) {
                    onLocationChanged(cached);
                }
            } catch (SecurityException | IllegalArgumentException
                     | IllegalStateException ignored) {
                // Provider unavailable; location is best-effort.
            }
        }
    }

    void stop() {
        if (listening) {
            try {
                manager.removeUpdates(this);
            } catch (RuntimeException ignored) {
                // Best-effort.
            }
        }
        // The fix is cleared even when not listening, so capture() returns "" until a new fix
        // arrives.
        fix = null;
        listening = false;
    }

    private static boolean fresh(Location location) {
        if (location == null || location.isFromMockProvider() || !location.hasAccuracy()
                || location.getAccuracy() <= 0f) {
            return false;
        }
        // Age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it. A
        // negative age means a future timestamp and is rejected; a fix 100 s old fails the 90 s
        // limit.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0L && age < TimeUnit.SECONDS.toNanos(90);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A late callback after stop() must not set a fix.
        if (!listening || !fresh(location)) {
            return;
        }
        // The new fix replaces the kept one if the kept one is stale, if the new one is at least
        // as accurate, or if it is more than 15 s newer. Example: kept 10 m at t, new 30 m at t+10
        // s keeps the old one; at t+20 s it replaces it.
        if (!fresh(fix) || location.getAccuracy() <= fix.getAccuracy()
                || location.getElapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()
                > TimeUnit.SECONDS.toNanos(15)) {
            fix = new Location(location);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (fix != null && provider.equals(fix.getProvider())) {
            fix = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** The current fresh fix as "lat, lon  (±accuracy 米)", or "" if there is none. */
    String capture() {
        start();
        if (!allowed() || !fresh(fix)) {
            return "";
        }
        try {
            // The provider is checked again because a fix can outlive a disable that never reached
            // onProviderDisabled.
            if (!manager.isProviderEnabled(fix.getProvider())) {
                return "";
            }
        } catch (RuntimeException ignored) {
            return "";
        }
        // Accuracy is rounded with a floor of 1, so 0.4 m shows as 1. Locale.ROOT keeps a dot as
        // the decimal separator.
        int accuracy = Math.max(1, Math.round(fix.getAccuracy()));
        return String.format(Locale.ROOT, "%.5f, %.5f  (±%d 米)",
                fix.getLatitude(), fix.getLongitude(), accuracy);
    }

    private static String field(JSONObject body, String key) {
        // An explicit JSON null yields "" just as a missing key does.
        if (body == null || body.isNull(key)) {
            return "";
        }
        return body.optString(key).trim();
    }

    private static final String DEGREE = "([+-]?[0-9]{1,3}(?:\\.[0-9]+)?)";
    // A decimal-degree point (lat, lon): comma or ，separated.
    private static final Pattern POINT =
            Pattern.compile("(?<![0-9])" + DEGREE
                    + "\\s*[,，]\\s*" + DEGREE + "(?=\\s|$|[（(±）)])");

    /** A raw coordinate is never shown as the place name; a placeholder is shown instead. */
    static String placeName(JSONObject entry) {
        String place = field(entry, "placeName");
        if (place.isEmpty()) {
            place = field(entry, "place");
        }
        if (place.isEmpty()) {
            return "未获取";
        }
        // find() hides any text that contains a coordinate anywhere, not only one that starts with
        // it.
        return POINT.matcher(place).find() ? "已定位（暂无地名）" : place;
    }

    /** Adds the previous scan's time and place; a coordinate place can be opened in a map app. */
    static void previous(MainActivity a, LinearLayout panel, JSONObject product, boolean recognized) {
        if (product == null) {
            return;
        }
        JSONObject previous = product.optJSONObject("previousScan");
        if (previous == null) {
            return;
        }
        a.note(panel, (recognized ? "最近扫码  " : "上次扫码  ") + Codes.time(previous.optString("time")),
                8);
        TextView place = a.note(panel, "地点  " + placeName(previous), 4);
        // This reads the raw "place" field, not placeName, and lookingAt() requires the coordinate
        // at the start. The later range checks reject latitudes beyond ±90 and longitudes beyond
        // ±180.
        Matcher point = POINT.matcher(field(previous, "place"));
        if (point.lookingAt() && Math.abs(Double.parseDouble(point.group(1))) <= 90
                && Math.abs(Double.parseDouble(point.group(2))) <= 180) {
            // The coordinate is rebuilt without spaces and used in the geo: URI as both the
            // position and the query.
            final String coordinate = point.group(1) + "," + point.group(2);
            place.setTextColor(Screen.GREEN);
            place.append("  ›");
            place.setOnClickListener(v -> new AlertDialog.Builder(a)
                    .setTitle("在地图中查看扫码位置？")
                    .setMessage("会将这次的经纬度发送给你选用的地图应用。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开地图", (dialog, which) -> {
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("geo:" + coordinate + "?q=" + coordinate)));
                        } catch (ActivityNotFoundException missing) {
                            a.toast("设备未安装地图应用。");
                        }
                    })
                    .show());
        }
    }
}
