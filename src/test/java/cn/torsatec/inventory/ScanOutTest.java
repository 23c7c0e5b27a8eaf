/*
 * Seeds three units of QR-7 and drives the stock-out desk against a sales order. An automatic scan
 * sends one unit out, and a repeat of the same code is skipped. A code with no stock is refused.
 * With auto off, a quantity of 3 is refused as more than the stock, and the remaining 2 then go
 * out.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 7: stock out with a sales order, with the scanner gun. */
public class ScanOutTest extends Phone {
    @Test public void stockOutRefusesNoStockAndTooMuchAndSkipsRepeats() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        record(boss, receipt(boss, "东街供货"), "QR-7", 3, "", "in-1");
        scanDesk("出库");
        type("销售订单号（可选）", "SO-1");
        gun("QR-7\n");
        assertTrue(feedback(), feedback().contains("已出库  1 件"));
        assertTrue(feedback().contains("库存  2 件") && feedback().contains("销售订单  SO-1"));
        gun("QR-7\n");
        assertTrue(feedback(), feedback().contains("重复扫码，已跳过\n上次出库"));
        gun("QR-8\n");
        assertTrue(feedback(), feedback().contains("无库存，未出库"));
        tap("自动出库  ");
        type("销售订单号（可选）", "SO-2");
        gun("QR-7\n");
        assertTrue(shows("核对出库"));
        type("1", "3");
        tap("确认出库");
        assertEquals("当前库存不足。", ShadowToast.getTextOfLatestToast());
        type("1", "2");
        tap("确认出库");
        assertTrue(feedback(), feedback().contains("已出库  2 件") && feedback().contains("库存  0 件"));
        // The two successes are the two outbound records, and the repeat and the no-stock scan are
        // the two skips.
        assertEquals(2, activity.desk.success);
        assertEquals(2, activity.desk.skips);
    }
}
