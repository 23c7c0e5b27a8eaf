/*
 * Seeds stock as the admin through the server, then drives the return-check desk with the scanner
 * gun. It checks the verdict for four scans and the CSV row exported for the first one. Last, it
 * reads the desk's success and skip counters.
 */
package cn.torsatec.inventory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: return check against this account's outbound records, and its export. */
public class ReturnCheckTest extends Phone {
    @Test public void returnCheckShowsEachVerdictAndExportsItsRow() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var receipt = receipt(boss, "东街供货");
        // All three codes go in once, but only QR-9 and the 13-digit code go out on order SO-1, so
        // QR-10 is stocked without any outbound record.
        for (var raw : new String[] {"QR-9", "QR-10", "6902000000216"}) record(boss, receipt, raw, 1, "", "in-" + raw);
        record(boss, null, "QR-9", 1, "SO-1", "out-1");
        record(boss, null, "6902000000216", 1, "SO-1", "out-2");
        scanDesk("退货核验");
        type("填写原单号，核对出库记录", "SO-1");
        gun("QR-9\n");
        assertTrue(shows("商品与订单记录吻合"));
        var lines = new String(export("csv"), UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].startsWith("\"青川（软黄） · 小包\",\"SO-1\",\"商品与订单记录吻合\",\"已匹配 1 笔出库记录。请再核对包装与封签。\",\"1\","));
        tap("继续核验");
        gun("6902000000216\n");
        assertTrue(shows("需人工复核") && shows("疑似通用条码，请改扫每件商品独有的二维码。"));
        tap("继续核验");
        gun("QR-10\n");
        assertTrue(shows("未查到本店出库"));
        tap("继续核验");
        type("填写原单号，核对出库记录", "SO-2");
        gun("QR-9\n");
        assertTrue(shows("商品与订单不符"));
        tap("继续核验");
        // Only the QR-9 match on SO-1 counts as a success; the manual-review, no-outbound and
        // wrong-order verdicts count as the three skips.
        assertEquals(1, activity.desk.success);
        assertEquals(3, activity.desk.skips);
    }
}
