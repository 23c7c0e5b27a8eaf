/*
 * Exercises the receipt flow end to end on the scan desk. It opens two receipts, finishes one,
 * then lists, exports, filters and searches them. It continues the open receipt, finishes it, and
 * opens its ledger. Every step is a tap, a typed search or a gun scan, followed by a check of what
 * is shown, the exported CSV or the toast.
 */
package cn.torsatec.inventory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 9: my receipts (search, filter, export), continue, finish and a receipt's ledger. */
public class ReceiptsTest extends Phone {
    @Test public void listSearchFilterExportContinueFinishAndViewLedger() throws Exception {
        scanDesk("入库");
        openReceipt("东街供货");
        gun("6901000000011\n");
        // Changing customer starts a second receipt while the first stays open.
        tap("换客户");
        type("搜索或输入新客户名称", "西街供货");
        tap("新增客户并选用");
        until("the second receipt opens", () -> activity.receipt != null && activity.receipt.name.equals("西街供货"));
        gun("6901000000110\n6902000000216\n");
        tap("结束本单");
        tap("确认结束");
        assertEquals("西街供货 · 本单已结束，共 2 件。", ShadowToast.getTextOfLatestToast());
        // Once finished there is no current receipt, so the next scan asks for a customer.
        assertNull(activity.receipt);
        gun("6901000000028\n");
        assertTrue("a scan after finishing asks for a new receipt", shows("选择入库客户"));
        tap("取消");
        tap("查看入库单");
        assertTrue(shows("2 单 · 3 件"));
        // Rows end with CRLF: a header plus one row for each receipt, the later receipt first. A
        // receipt that is still open has an empty last column.
        var lines = new String(export("csv"), UTF_8).split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].matches("\"西街供货\",\"[^\"]+\",\"已结束\",\"2\",\"2\",\"[^\"]+\""));
        assertTrue(lines[2], lines[2].matches("\"东街供货\",\"[^\"]+\",\"未结束\",\"1\",\"1\",\"\""));
        tap("已结束");
        // The status filters split the two receipts. The search then narrows the list to the open
        // one.
        assertTrue(shows("1 单 · 2 件") && shows("西街供货") && !shows("东街供货"));
        tap("未结束");
        assertTrue(shows("1 单 · 1 件") && shows("东街供货"));
        tap("全部");
        type("搜索客户或开单日期", "东街");
        assertTrue(shows("1 单 · 1 件"));
        tap("继续入库");
        until("the receipt continues", () -> activity.receipt != null && activity.receipt.name.equals("东街供货"));
        // Continuing loads that receipt, and the desk's success count reads 1, the receipt's one
        // earlier scan. One more scan brings its quantity to 2.
        assertEquals(1, activity.desk.success);
        gun("6901000000127\n");
        assertEquals(2, activity.receipt.quantity);
        tap("结束本单");
        tap("确认结束");
        assertEquals("东街供货 · 本单已结束，共 2 件。", ShadowToast.getTextOfLatestToast());
        tap("查看入库单");
        type("搜索客户或开单日期", "东街");
        assertFalse("a closed receipt cannot be continued", shows("继续入库"));
        tap("查看流水");
        assertTrue(shows("东街供货  ·  本单明细"));
        until("the receipt's ledger loads", () -> shows("1 单  ·  入库 2 件"));
    }
}
