/*
 * Tests blank label codes. Spooler shadows PrintManager so that `print` only stores the adapter
 * and attributes, letting the test run the layout and write steps itself. The profile flow
 * generates three labels, pages through them, saves one as PNG and all as PDF, prints and reprints
 * a recent batch. The other tests cover stocking a label in the scan desk, which takes one piece
 * and only for its owner, and the endpoint rules on label batches.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Job 19: blank label codes from the profile, recent batches, preview, PNG and PDF, printing; labels in stock-in. */
public class LabelsTest extends Phone {
    /** The print spooler's side of PrintManager.print: it keeps the adapter that the test then drives. */
    @Implements(PrintManager.class)
    public static final class Spooler {
        /**
         * These fields are static so the test can read what the activity's print call handed over;
         * they keep the last call's values.
         */
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            Spooler.adapter = adapter;
            Spooler.attributes = attributes;
            // A null job is enough, as the test drives the adapter directly.
            return null;
        }
    }

    @Config(shadows = Spooler.class)
    @Test public void generatePageSaveAndPrintLabels() throws Exception {
        start();
        login(ADMIN, PASSWORD);
        tap("我的");
        tap("打印标签");
        type("输入张数", "3");
        tap("生成空白码");
        assertTrue(shows("1 / 3"));
        tap("下一张");
        assertTrue(shows("2 / 3"));
        tap("保存本张 PNG");
        var png = saveAs(LabelDesk.CREATE, "png");
        assertEquals("已保存，可导入标签机应用。", ShadowToast.getTextOfLatestToast());
        var image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Each label page is 480 by 320 pixels.
        assertEquals(List.of(480, 320), List.of(image.getWidth(), image.getHeight()));
        var codes = json(call("labels", null, activity.sessionToken())).getJSONArray("batches").getJSONObject(0).getJSONArray("codes");
        var pixels = new int[480 * 320];
        image.getPixels(pixels, 0, 480, 0, 0, 480, 320);
        var gray = new byte[pixels.length];
        // Casting an ARGB pixel to byte keeps its blue byte, which for black and white gives 0 and
        // 255 as luminance.
        for (int i = 0; i < pixels.length; i++) gray[i] = (byte) pixels[i];
        // The saved page decodes to the second code of the newest batch, matching the "2 / 3" page
        // shown.
        assertEquals(List.of(codes.getString(1)), MultiQr.decode(new PlanarYUVLuminanceSource(gray, 480, 320, 0, 0, 480, 320, false), 0));
        tap("保存整组 PDF");
        var pdf = saveAs(LabelDesk.CREATE, "pdf");
        assertEquals("已保存，可导入标签机应用。", ShadowToast.getTextOfLatestToast());
        // A PDF page object is "/Type /Page " with a trailing space, which leaves out the "/Type
        // /Pages" tree node.
        assertEquals(3, pages(new String(pdf, StandardCharsets.ISO_8859_1)));
        tap("系统打印");
        var layout = new PrintDocumentInfo[1];
        // Layout is requested with no previous attributes; the callback captures the page count.
        Spooler.adapter.onLayout(null, Spooler.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout[0] = info; }
        }, new Bundle());
        assertEquals(3, layout[0].getPageCount());
        var file = File.createTempFile("labels", ".pdf");
        var written = new boolean[1];
        // Closing a descriptor the Android way needs java.io opened to Robolectric, which Java 17 refuses
        // here; the adapter's stream closes the file itself, so the spooler's descriptor skips that step.
        var destination = new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            @Override public void close() {}
        };
        // PageRange is zero-based and inclusive, so 1 to 2 asks for two pages, as the count after
        // writing confirms.
        Spooler.adapter.onWrite(new PageRange[] {new PageRange(1, 2)}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = true; }
                });
        until("the spooler gets the pages", () -> written[0]);
        assertEquals(2, pages(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1)));
        tap("完成");
        tap("打印标签");
        tap("最近生成 · 补打");
        assertTrue(shows("最近 10 组  ·  北京时间"));
        // The recent entry for this batch ends with its count of three labels.
        var batch = views().stream().filter(v -> v instanceof android.widget.TextView t && t.getText().toString().endsWith("·   3 张")).findFirst().orElseThrow();
        batch.performClick();
        assertTrue(shows("补打原标签"));
        assertTrue(shows("1 / 3"));
    }

    static int pages(String pdf) {
        // The -1 limit keeps trailing empty pieces, so a marker at the very end still counts.
        return pdf.split("/Type /Page ", -1).length - 1;
    }

    @Test public void newLabelTakesOnePieceOfItsChosenProductForItsOwnerOnly() throws Exception {
        var foreign = labels(signIn(subAccount("clerk", "clerk-password"), "clerk-password"), 1).getString(0);
        scanDesk("入库");
        var own = labels(activity.sessionToken(), 1).getString(0);
        openReceipt("东街供货");
        gun(own + "\n");
        assertTrue(shows("空白标签，选定品规后入库 1 件。"));
        tap("从品种库中选择");
        tap("青川（软黄）");
        // The quantity field is disabled at 1 because a label holds exactly one piece.
        assertFalse(field("1").isEnabled());
        tap("确认入库");
        assertTrue(feedback(), feedback().contains("已入库  1 件"));
        gun(foreign + "\n");
        assertTrue(feedback(), feedback().contains("标签无效或不属于本账号"));
        // The foreign label was refused, so only the first scan succeeded.
        assertEquals(1, activity.desk.success);
    }

    @Test public void labelBatchesAreTheAccountsOwnAndIdempotent() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var first = labels(boss, 2);
        // Repeating the same request returns the same codes rather than a new batch.
        assertEquals(first.toString(), labels(boss, 2).toString());
        var second = labels(boss, 3);
        // A label code is "YMC1" followed by 24 upper-case hex digits.
        assertTrue(second.getString(0).matches("YMC1[0-9A-F]{24}"));
        for (var count : new int[] {0, 101})
            assertEquals(400, call("labels", MainActivity.obj("requestId", "x", "name", "", "count", count), boss).status);
        var batches = json(call("labels", null, boss)).getJSONArray("batches");
        // Only two batches are listed, newest first, with request ids r3 and r2: neither the
        // repeat nor the refused counts added one.
        assertEquals(List.of("r3", "r2"), List.of(batches.getJSONObject(0).getString("requestId"), batches.getJSONObject(1).getString("requestId")));
        assertEquals(0, json(call("labels", null, clerk)).getJSONArray("batches").length());
        var unknown = "YMC1" + "0".repeat(24);
        for (var code : new String[] {first.getString(0), unknown}) {
            // For the clerk, the boss's real label and a well-formed code that was never issued
            // are refused alike with 403 and invalidlabel.
            var refused = call("lookup", MainActivity.obj("raw", code), clerk);
            assertEquals(403, refused.status);
            assertEquals("invalidlabel", json(refused).getString("code"));
        }
        var customer = customer(boss, "东街");
        call("receipts", MainActivity.obj("customerId", customer, "receiptId", "r"), boss);
        var in = MainActivity.obj("raw", first.getString(0), "name", "青川（软黄） · 小包", "direction", "in", "quantity", 2,
                "order", "", "requestId", "a", "scanId", "a", "remember", false, "customerId", customer, "receiptId", "r");
        assertEquals("a label takes 1 piece", 400, call("record", in, boss).status);
        in.put("quantity", 1);
        var previous = json(call("record", in, boss)).getLong("id");
        // A second record with a new request id but the same label comes back as duplicate, and
        // stock stays at 1.
        in.put("requestId", "b").put("confirmAfterId", previous);
        assertEquals("a label holds 1 piece", "duplicate", json(call("record", in, boss)).getString("code"));
        assertEquals(1, new JSONArray(call("inventory", null, boss).body).getJSONObject(0).getLong("stock"));
    }
}
