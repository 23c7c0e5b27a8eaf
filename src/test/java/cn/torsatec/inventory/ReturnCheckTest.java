package cn.torsatec.inventory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: return check against this account's outbound records, and its export. */
public class ReturnCheckTest extends Phone {
    /**
     * Taps 导出表格, picks CSV in the format chooser, plays the document picker (a content Uri
     * backed by a file) and returns the written lines once the app reports the export.
     */
    static List<String> exportCsv(Phone phone) throws IOException {
        phone.tap("导出表格");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        phone.settle();
        var host = Shadows.shadowOf(phone.activity);
        var request = host.getNextStartedActivityForResult();
        assertEquals(CsvExport.CREATE, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("text/csv", request.intent.getType());
        var file = File.createTempFile("export", ".csv");
        file.deleteOnExit();
        var uri = Uri.parse("content://com.android.externalstorage.documents/document/export.csv");
        Shadows.shadowOf(phone.activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        host.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        phone.until("the export is written", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已导出"));
        return Files.readAllLines(file.toPath(), UTF_8);
    }

    @Test public void returnCheckShowsEachVerdictAndExportsItsRow() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var receipt = LedgerRulesTest.receipt(boss, "东街供货");
        for (var raw : new String[] {"QR-9", "QR-10", "6902000000216"}) LedgerRulesTest.record(boss, receipt, raw, 1, "", "in-" + raw);
        LedgerRulesTest.record(boss, null, "QR-9", 1, "SO-1", "out-1");
        LedgerRulesTest.record(boss, null, "6902000000216", 1, "SO-1", "out-2");
        scanDesk("退货核验");
        type("填写原单号，核对出库记录", "SO-1");
        gun("QR-9\n");
        assertTrue(shows("商品与订单记录吻合"));
        var lines = exportCsv(this);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("\"青川（软黄） · 小包\",\"SO-1\",\"商品与订单记录吻合\",\"已匹配 1 笔出库记录。请再核对包装与封签。\",\"1\","));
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
        assertEquals(1, activity.desk.success);
        assertEquals(3, activity.desk.skips);
    }
}
