/*
 * Covers batch scanning. `photo` draws a PNG grid of QR codes that the app decodes from an album
 * pick. The UI test runs a photo batch through review, choosing a product for blank labels, a
 * count check, confirmation, CSV export, check mode and batch advice. The endpoint test sends the
 * `batch` endpoint code lists directly and reads each item's status through `statuses`, covering
 * preview versus confirm, retries, outbound, check and receipt rules.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Job 10: batch scan from an album photo, its review, confirm, blank labels, export and check mode (with job 20's batch advice). */
public class BatchTest extends Phone {
    static final String PACK = "6902000000216";

    /** A PNG photo holding the codes' QR codes in a grid, two a row. */
    static byte[] photo(String... codes) throws Exception {
        // Each code gets a 220-pixel square cell, two to a row; `rows` rounds up, so 3 or 4 codes
        // both give 2 rows and a 440 by 440 image.
        int side = 220, rows = (codes.length + 1) / 2;
        var pixels = new int[2 * side * rows * side];
        java.util.Arrays.fill(pixels, Color.WHITE);
        for (int i = 0; i < codes.length; i++) {
            // Drawing the code at 200 pixels leaves a 10-pixel white margin inside its cell, so
            // neighbouring codes don't touch.
            var matrix = new QRCodeWriter().encode(codes[i], BarcodeFormat.QR_CODE, side - 20, side - 20);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    if (matrix.get(x, y)) pixels[(i / 2 * side + 10 + y) * 2 * side + i % 2 * side + 10 + x] = Color.BLACK;
        }
        return png(Bitmap.createBitmap(pixels, 2 * side, rows * side, Bitmap.Config.ARGB_8888));
    }

    @Test public void batchFromAlbumPhotoConfirmsExportsAndChecks() throws Exception {
        start();
        login(ADMIN, PASSWORD);
        tap("批量扫码");
        openReceipt("东街供货");
        var blank = labels(activity.sessionToken(), 2);
        // Four positions but three distinct codes, with PACK seen twice.
        var png = photo(PACK, blank.getString(0), blank.getString(1), PACK);
        tap("相册");
        // The album pick must have been asked for with BatchDesk.PHOTO for its result to reach the
        // batch desk.
        assertEquals(BatchDesk.PHOTO, pick("photo.png", png).requestCode);
        until("the preview shows", () -> shows("批量入库预览"));
        assertTrue(shows("3 个不同码  ·  已识别 1 个品种"));
        assertNotNull(views().stream().filter(v -> v instanceof ArReview review && review.photo != null).findFirst().orElse(null));
        assertTrue(shows("空白标签待选品   × 2 件"));
        tap("为 2 张空白标签选品");
        tap("白沙湾（硬绿）");
        until("the labels are ready", () -> shows("空白标签  白沙湾（硬绿） · 小包"));
        // A count of 3 is below the photo's 4 code positions, so the warning shows and confirming
        // stays disabled. A count of 4 enables it, yet only 3 pieces are stocked because the
        // repeated PACK counts once.
        type("实物件数（可不填）", "3");
        assertTrue(shows("多出 1 个码位，请核对"));
        assertFalse(find("确认入库 3 件").isEnabled());
        type("实物件数（可不填）", "4");
        assertTrue(find("确认入库 3 件").isEnabled());
        tap("确认入库 3 件");
        until("the group is recorded", () -> shows("批量入库结果"));
        assertTrue(shows("已入库 3 件"));
        assertEquals(3, activity.receipt.quantity);
        tap("导出表格");
        tap("全部清单");
        tap("CSV 文件（.csv）");
        // `saveAs` answers the file-creation request made with CsvExport.CREATE and returns the
        // bytes the app wrote.
        var text = new String(saveAs(CsvExport.CREATE, "csv"), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("白沙湾（硬绿） · 小包") && text.contains("同码额外位置，未重复登记"));

        // Selling PACK and the first blank label under order A1 gives the later check one match,
        // one in-frame repeat and one code with no outbound.
        call("batch", MainActivity.obj("id", "sale", "mode", "out", "source", "camera", "confirm", true, "place", "",
                "order", "A1", "codes", new JSONArray().put(PACK).put(blank.getString(0))), activity.sessionToken());
        tap("完成");
        tap("退货核验");
        type("填写原单号，核对出库记录", "A1");
        tap("相册");
        assertEquals(BatchDesk.PHOTO, pick("photo.png", png).requestCode);
        until("the check shows", () -> shows("批量核验"));
        assertTrue(shows("商品与订单记录吻合   × 1 件"));
        assertTrue(shows("同画面重码，逐件复核   × 1 件"));
        assertTrue(shows("未匹配出库   × 1 件"));
        // The property is set inside try/finally so it is cleared even if an assertion fails.
        System.setProperty("inventory.ai", ADMIN);
        try {
            tap("复核本批");
            tap("同意复核");
            until("the advice shows", () -> shows("AI 建议 · 编号对应下方展开清单"));
            assertTrue(shows("本批退货核验 3 码：正常 1，异常 2，重码 1 个。"));
            assertTrue(shows("•  未查到记录：第 3 号，逐件核对。"));
        } finally { System.clearProperty("inventory.ai"); }
    }

    /** The items' statuses, with the risk after a colon where there is one. */
    static List<String> statuses(Wire.Reply reply) throws Exception {
        var items = json(reply).getJSONArray("items");
        var statuses = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++)
            statuses.add(items.getJSONObject(i).getString("status") + (items.getJSONObject(i).has("risk") ? ":" + items.getJSONObject(i).getString("risk") : ""));
        return statuses;
    }

    @Test public void batchStatusesFollowTheLedgerAndConfirmCountsOnce() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var own = labels(boss, 2);
        // A label from a sub-account's batch is foreign to the boss.
        var foreign = labels(signIn(subAccount("clerk", "clerk-password"), "clerk-password"), 1).getString(0);
        var customer = customer(boss, "东街");
        call("receipts", MainActivity.obj("customerId", customer, "receiptId", "r"), boss);
        var in = MainActivity.obj("id", "g1", "mode", "in", "source", "image", "confirm", false, "place", "", "order", "",
                "codes", new JSONArray(List.of(PACK, "SHOP-0001", own.getString(0), foreign)), "customerId", customer, "receiptId", "r");
        // In the preview, PACK is ready, the shop code is unknown, the boss's own label lacks a
        // product and the clerk's label is invalid.
        assertEquals(List.of("ready", "unknown", "unassigned", "invalidlabel"), statuses(call("batch", in, boss)));
        assertEquals("a preview changes nothing", "[]", call("inventory", null, boss).body);
        // Adding a product name and confirming stocks PACK and the label. Sending the same `id`
        // twice returns the same statuses but records only two moves.
        in.put("labelName", "白沙湾（硬绿） · 小包").put("confirm", true);
        for (int retry = 0; retry < 2; retry++)
            assertEquals(List.of("done", "unknown", "done", "invalidlabel"), statuses(call("batch", in, boss)));
        assertEquals("a retried confirm records once", 2, new JSONArray(call("history", null, boss).body).length());
        // A new batch id previewing the same codes now finds PACK already in stock.
        in.put("id", "g2").put("confirm", false);
        assertEquals("duplicate", statuses(call("batch", in, boss)).get(0));
        var out = MainActivity.obj("id", "o1", "mode", "out", "source", "camera", "confirm", true, "place", "", "order", "A1",
                "codes", new JSONArray(List.of(PACK, own.getString(0), own.getString(1), "SHOP-0001")));
        // The second own label was never stocked, so it stays unassigned, and the shop code has no
        // stock to take.
        assertEquals(List.of("done", "done", "unassigned", "empty"), statuses(call("batch", out, boss)));
        out.put("id", "o2").put("confirm", false);
        // Selling the same codes again under a new id marks the sold ones as duplicates.
        assertEquals(List.of("duplicate", "duplicate", "unassigned", "empty"), statuses(call("batch", out, boss)));
        var check = MainActivity.obj("id", "c1", "mode", "check", "source", "image", "confirm", false, "place", "", "order", "A1",
                "codes", new JSONArray(List.of(PACK, own.getString(0), "SHOP-0001")));
        // PACK matches order A1 with a barcode risk, the label matches with an empty risk, and the
        // shop code was never sold under A1.
        assertEquals(List.of("matched:barcode", "matched:", "notfound"), statuses(call("batch", check, boss)));
        in.put("id", "g3").put("confirm", true).put("codes", new JSONArray(List.of(own.getString(0))));
        assertEquals(List.of("done"), statuses(call("batch", in, boss)));
        check.put("id", "c2");
        // Restocking the sold label and checking again flags it as restocked.
        assertEquals("matched:restocked", statuses(call("batch", check, boss)).get(1));
        in.put("id", "g4").put("codes", new JSONArray(List.of(PACK, PACK)));
        // The codes in one batch must be distinct: a repeated code is a 400, not a merge.
        assertEquals("codes are distinct", 400, call("batch", in, boss).status);
        call("finishreceipt", MainActivity.obj("customerId", customer, "receiptId", "r"), boss);
        in.put("codes", new JSONArray(List.of(PACK)));
        assertEquals("a closed receipt takes nothing", 409, call("batch", in, boss).status);
    }
}
