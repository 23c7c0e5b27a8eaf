/*
 * Drives the stock-in desk with the gun. A scan made before any receipt opens the customer
 * chooser. Once a receipt is open, known codes go in one unit each, and an unknown code waits for
 * a product and a quantity. In auto mode a repeated code is skipped; with auto toggled off it
 * stops at a check that can be acknowledged and confirmed.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: stock in by single scan into a receipt, with the scanner gun. */
public class ScanInTest extends Phone {
    static final String BRAND = "https://y2wm.cn/99.1000.1/AC1017933" + "a1B2c3D4e5F6g7H8i9J0k1L2";

    @Test public void stockInKnownUnknownAndRepeatedCodes() {
        scanDesk("入库");
        gun("6901000000011\n");
        assertTrue("a scan without a receipt opens the customer chooser", shows("选择入库客户"));
        type("搜索或输入新客户名称", "东街供货");
        tap("新增客户并选用");
        until("the receipt opens", () -> activity.receipt != null);
        gun("6901000000011\n" + BRAND + "\n");
        assertEquals(2, activity.desk.success);
        assertTrue(feedback(), feedback().contains("已入库  1 件"));
        gun("SHOP-0001\n");
        assertTrue(shows("选择商品规格"));
        tap("从品种库中选择");
        tap("青川（软黄）");
        type("1", "3");
        tap("确认入库");
        assertEquals(3, activity.desk.success);
        assertTrue(feedback().contains("库存  3 件"));
        gun(BRAND + "\n");
        assertEquals(1, activity.desk.skips);
        assertTrue(feedback(), feedback().contains("重复扫码，已跳过"));
        tap("自动入库  ");
        gun(BRAND + "\n");
        assertTrue(shows("重复扫码，请核对"));
        tap("确认入库");
        // Confirming before ticking the repeat acknowledgement records nothing and leaves the desk
        // busy.
        assertTrue(activity.desk.busy());
        tap("已核对，仍要重复入库");
        tap("确认入库");
        assertEquals(4, activity.desk.success);
        assertTrue(feedback().contains("库存  2 件"));
        // The receipt sums 1 + 1 + 3 for the first three codes, plus 1 for the forced repeat of
        // BRAND, giving 6.
        assertEquals(6, activity.receipt.quantity);
    }
}
