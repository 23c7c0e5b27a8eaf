/*
 * Tests the ledger tab. `books` seeds two customers, three receipts and six moves through the
 * app's transport, `rows` reads the names a list shows, and `sheet` parses an exported workbook.
 * The tests check the stock summary and its exports, one product's history, search and the
 * customer and receipt filters, and the export guards for empty results and overlapping exports.
 * Expected figures follow from the seed: stock is 5 + (3 − 1) + (1 − 1) + 2 = 9 across three
 * codes.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** Job 13: the ledger book (tab 库存): stock, in/out flow, search, filters, item details, export. */
public class BookTest extends Phone {
    static final String HARD = "松岭（硬红） · 小包", BLUE = "松岭（细支蓝） · 小包", SOFT = "青川（软黄） · 小包", GREEN = "白沙湾（硬绿） · 小包";
    /**
     * `books` sets `token` before any `move` uses it; `requests` makes each request id unique (q1,
     * q2, ...), so no move is taken for a retry.
     */
    String token;
    int requests;

    /** Fixture through the app's transport: two customers, three receipts, four codes stocked in, two sold (one to zero). */
    void books() {
        token = signIn(ADMIN, PASSWORD);
        var west = customer(token, "西街便利");
        move("6903000000312", GREEN, "in", 5, "", west, "R-west");
        var east = customer(token, "东街供货");
        move("6901000000011", HARD, "in", 3, "", east, "R-east-1");
        move("SHOP-0001", BLUE, "in", 1, "", east, "R-east-1");
        move("6902000000216", SOFT, "in", 2, "", east, "R-east-2");
        move("6901000000011", "", "out", 1, "SO-7", null, null);
        move("SHOP-0001", "", "out", 1, "SO-9", null, null);
    }

    void move(String raw, String name, String direction, long quantity, String order, String customer, String receipt) {
        var body = MainActivity.obj("raw", raw, "name", name, "direction", direction, "quantity", quantity, "order", order, "requestId", "q" + ++requests);
        // Only inbound moves name a customer; the receipt is opened before each one, including the
        // second move into R-east-1.
        if (customer != null) {
            call("receipts", MainActivity.obj("customerId", customer, "receiptId", receipt), token);
            new Receipt(customer, "", receipt).attach(body);
        }
        assertEquals(200, call("record", body, token).status);
    }

    /** The listed rows' names, in list order. */
    String rows() {
        // The first ListView in the view tree is taken as the one listing rows.
        var list = (ListView) views().stream().filter(v -> v instanceof ListView).findFirst().orElseThrow();
        var names = new StringBuilder();
        // Each name is followed by ";", and a row without a name adds just ";".
        for (int i = 0; i < list.getCount(); i++) names.append(((JSONObject) list.getItemAtPosition(i)).optString("name")).append(';');
        return names.toString();
    }

    /** The workbook's first sheet as rows of comma-joined cells, read through the zip's central directory as a spreadsheet program would. */
    static List<String> sheet(byte[] workbook) throws Exception {
        // ZipFile reads from a file, so the bytes go to a temporary file first.
        var file = File.createTempFile("export", ".xlsx");
        file.deleteOnExit();
        Files.write(file.toPath(), workbook);
        try (var zip = new ZipFile(file)) {
            var xml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            var strings = xml.parse(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml"))).getElementsByTagName("si");
            var rows = xml.parse(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml"))).getElementsByTagName("row");
            var lines = new ArrayList<String>();
            for (int r = 0; r < rows.getLength(); r++) {
                var cells = ((Element) rows.item(r)).getElementsByTagName("c");
                var line = new ArrayList<String>();
                for (int c = 0; c < cells.getLength(); c++) {
                    var cell = (Element) cells.item(c);
                    var value = cell.getTextContent();
                    // A cell with t="s" holds an index into the shared strings; any other cell
                    // holds its own text, so a stock of 5 reads back as "5".
                    line.add(cell.getAttribute("t").equals("s") ? strings.item(Integer.parseInt(value)).getTextContent() : value);
                }
                lines.add(String.join(",", line));
            }
            return lines;
        }
    }

    @Test public void stockFlowSearchCustomerDetailsAndExport() throws Exception {
        books();
        start();
        login(ADMIN, PASSWORD);
        tap("库存");
        assertTrue(shows("3 个品规   ·   3 个码   ·   9 件"));
        // BLUE was sold down to zero and is left out of the list.
        assertEquals("the sold-out code is hidden", GREEN + ";" + HARD + ";" + SOFT + ";", rows());
        assertTrue(shows(GREEN) && shows("5 件"));
        // The CSV starts with a byte-order mark, quotes every field and ends each line with CRLF.
        assertEquals("\ufeff\"序号\",\"商品品规\",\"库存数量（件）\"\r\n\"1\",\"" + GREEN + "\",\"5\"\r\n\"2\",\"" + HARD + "\",\"2\"\r\n\"3\",\"" + SOFT + "\",\"2\"\r\n",
                new String(export("csv"), StandardCharsets.UTF_8));
        assertEquals("已导出当前库存 CSV，共 3 条。", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("序号,商品品规,库存数量（件）", "1," + GREEN + ",5", "2," + HARD + ",2", "3," + SOFT + ",2"), sheet(export("xlsx")));

        tap(HARD);
        // Details list moves newest first, each with the balance after it: −1 leaves 2, and +3
        // left 3.
        assertTrue(showsPart("库存 2 件\n首次入库  "));
        var cards = views().stream().filter(v -> v instanceof TextView t && t.getText().toString().contains("件  ·  结存")).toList();
        assertEquals("newest first", "出库  −1 件  ·  结存 2 件", ((TextView) cards.get(0)).getText().toString());
        assertEquals("入库  +3 件  ·  结存 3 件", ((TextView) cards.get(1)).getText().toString());
        assertTrue(showsPart("入库客户  东街供货"));
        tap("关闭");

        tap("出入库流水");
        assertTrue(shows("共 6 笔流水   ·   北京时间"));
        // The lower-case "so-7" finds order SO-7, so search ignores case.
        type("搜索客户、品规、订单或日期", "so-7");
        assertEquals(HARD + ";", rows());
        assertTrue(shows("出库 −1"));
        var csv = new String(export("csv"), StandardCharsets.UTF_8).split("\r\n");
        // A header plus the single matching row: exports follow the current search.
        assertEquals(2, csv.length);
        assertTrue(csv[1], csv[1].endsWith("\"出库\",\"" + HARD + "\",\"1\",\"2\",\"SO-7\",\"否\",\"\",\"\""));
        var sheet = sheet(export("xlsx"));
        assertEquals(2, sheet.size());
        assertTrue(sheet.get(1), sheet.get(1).contains(",出库," + HARD + ",1,2,SO-7,否"));

        tap("按客户查入库");
        tap("东街供货");
        assertTrue(shows("东街供货  ·  换客户"));
        // East has two receipts with 3 + 1 + 2 = 6 pieces inbound.
        assertTrue(shows("2 单  ·  入库 6 件"));
        // Only inbound rows are listed, newest first, so the outbound moves are left out.
        assertEquals("inbound rows only, newest first", SOFT + ";" + BLUE + ";" + HARD + ";", rows());
        tap("全部流水");
        assertTrue(shows("共 6 笔流水   ·   北京时间"));
    }

    @Test public void oneReceiptsFlowFromTheReceiptList() {
        books();
        start();
        login(ADMIN, PASSWORD);
        tap("查看入库单");
        tap("查看流水");
        assertEquals(1, activity.tab);
        // The receipt opened here is R-east-2, seen by its single SOFT row of 2 pieces.
        assertTrue(shows("东街供货  ·  本单明细"));
        assertTrue(shows("1 单  ·  入库 2 件"));
        assertEquals(SOFT + ";", rows());
        tap("当前库存");
        assertTrue("the receipt filter applies to the flow only", shows("3 个品规   ·   3 个码   ·   9 件"));
        tap("出入库流水");
        assertTrue(shows("1 单  ·  入库 2 件"));
        // Tapping the filter header and then the customer widens the view to all of that
        // customer's receipts.
        tap("东街供货  ·  本单明细");
        tap("东街供货");
        assertTrue(shows("2 单  ·  入库 6 件"));
    }

    @Test public void noRowsNoExportAndOneExportAtATime() {
        books();
        start();
        login(ADMIN, PASSWORD);
        tap("库存");
        type("搜索品规或订单", "金叶");
        assertTrue(shows("没有找到匹配的记录。"));
        tap("导出表格");
        // With nothing listed, export stops at a message instead of opening the format menu.
        assertEquals("当前没有可导出的记录。", ShadowToast.getTextOfLatestToast());
        type("搜索品规或订单", "");
        tap("导出表格");
        tap("CSV 文件（.csv）");
        // While the file picker from the first export is still open, a second export is refused.
        tap("导出表格");
        assertEquals("请等待上一次导出完成。", ShadowToast.getTextOfLatestToast());
        // Answering the creation request with no result stands for a cancelled picker, which must
        // clear the busy flag.
        answer(Intent.ACTION_CREATE_DOCUMENT, null);
        assertFalse("a cancelled picker ends the export", activity.exports.busy());
    }
}
