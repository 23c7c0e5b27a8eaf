/*
 * Checks that a scan stores the phone's location and shows it as the previous scan's place, which
 * can then open in a map. It also checks that scanning still works without location permission or
 * with a fix that is too old. The locate helper feeds a fix to the emulated location service. Each
 * test then drives the scanner-gun desk and reads the feedback area.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 12: the scan location, captured with a scan, shown as the previous scan's place and opened in a map. */
public class LocationTest extends Phone {
    /**
     * The place row's text when a position is known but no place name has been resolved.
     */
    static final String PLACE = "地点  已定位（暂无地名）  ›";

    /** The host's GPS reports a fresh fix of 8 m. */
    void locate(double latitude, double longitude) {
        var fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Stamping the fix with the current elapsed-realtime makes it count as fresh at the moment
        // it is fed in.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    @Test public void placeTravelsWithScanAndOpensInMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scanDesk("入库");
        openReceipt("东街供货");
        locate(31.2304081, 121.4737010);
        gun("6901000000011\n");
        assertEquals(1, activity.desk.success);
        // On the first scan there is no earlier scan, so no previous-scan line appears.
        assertFalse(showsPart("上次扫码"));
        locate(39.9042, 116.4074);
        // The same code scanned again is skipped as a repeat. The feedback then shows the earlier
        // scan's place, not the new fix.
        gun("6901000000011\n");
        assertTrue(feedback(), feedback().contains("重复扫码，已跳过") && feedback().contains("上次扫码  "));
        tap(PLACE);
        tap("打开地图");
        // The map link rounds to five decimals, so 31.2304081 becomes 31.23041 and 121.4737010
        // becomes 121.47370.
        assertEquals("the previous scan's place, not this one's", "geo:31.23041,121.47370?q=31.23041,121.47370",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test public void scanningWorksWithoutPermissionOrFreshFix() {
        scanDesk("出库");
        // In out mode with no stock, both scans are skipped. Without permission, the place reads
        // as not obtained.
        gun("6901000000011\n6901000000011\n");
        assertEquals(2, activity.desk.skips);
        assertTrue(feedback(), feedback().contains("无库存，未出库") && feedback().contains("地点  未获取"));
        // Granted later: a fix counts only while it is under 90 s old.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PERMISSION_GRANTED, passed to the app's handler for request code
        // 46.
        activity.onRequestPermissionsResult(46, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        locate(31.2304, 121.4737);
        // Moving the clock forward 91 s ages the fix past the limit, so the next scans still show
        // no place.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        gun("6901000000011\n6901000000011\n");
        assertTrue(feedback(), feedback().contains("地点  未获取"));
        locate(31.2304, 121.4737);
        gun("6901000000011\n6901000000011\n");
        assertTrue(feedback(), feedback().contains(PLACE));
    }
}
