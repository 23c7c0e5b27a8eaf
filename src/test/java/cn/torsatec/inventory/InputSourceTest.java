/*
 * Checks that the chosen input source survives a restart and how scanner-gun text is split into
 * codes.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 22: the input source is remembered; a scanner gun's typed text is split into codes. */
public class InputSourceTest extends Phone {
    @Test public void sourceSurvivesRestartAndGunTextSplitsIntoCodes() {
        scanDesk("出库");
        restart();
        assertTrue("the gun source is back", views().stream().anyMatch(v -> v instanceof GunField));
        tap("出库");
        // Codes are split at CR, LF and tab, and blank lines are skipped. Three complete codes are
        // skipped for lack of stock, while the trailing "SHOP-" is held.
        gun("6901000000011\r\nSHOP-0001\n\nSHOP-0002\tSHOP-");
        assertEquals(3, activity.desk.skips);
        assertTrue(feedback(), feedback().contains("无库存，未出库"));
        gun("0003\n");
        assertEquals("the held part is completed by the next keys", 4, activity.desk.skips);
        tap("批量扫码");
        restart();
        // After choosing batch scanning, the remembered source is 2.
        assertEquals(2, activity.source);
        assertTrue(shows("开始批扫"));
        tap("相机");
        restart();
        assertTrue(shows("开启相机"));
    }
}
