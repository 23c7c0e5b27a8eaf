/*
 * Checks choosing a product from an album photo and loading the recognition model file. One test
 * feeds the photo picker a synthetic package image, then a QR image: the first must rank the right
 * package first and book it, while the second must offer no candidates. The other test loads the
 * model asset and checks that any change to its length or first byte makes loading fail with
 * IOException.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 15: choosing a product by a photo of its package, and the model file's layout. */
public class RecognizerTest extends Phone {
    /** A photo of the catalogue's second package, scaled and off-centre on a plain background. */
    static Bitmap packagePhoto() {
        // The package image is 250×400. The target rectangle is 330×528, 1.32 times larger, placed
        // off-centre in a 720×960 frame.
        Bitmap pack = Bitmap.createBitmap(RecognizerFile.pack(1, 4, 250, 400), 250, 400, Bitmap.Config.ARGB_8888);
        Bitmap photo = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(240, 237, 232));
        // Bitmap filtering smooths the scaling, as a camera image would be.
        new Canvas(photo).drawBitmap(pack, null, new Rect(150, 230, 480, 758), new Paint(Paint.FILTER_BITMAP_FLAG));
        return photo;
    }

    static Bitmap qrPhoto() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("https://example.com/item/6901000000011", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.WHITE);
        // Each dark module is copied with an offset, so the code fills x 40–439 and y 120–519 of
        // the 480×640 white image.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (code.get(x, y)) qr.setPixel(x + 40, y + 120, Color.BLACK);
        return qr;
    }

    @Test public void albumPhotoOffersThePackageAndAQrCodeNone() throws Exception {
        scanDesk("入库");
        openReceipt("东街供货");
        // The gun scans an unknown code, and the package is then chosen from an album photo.
        gun("SHOP-0002\n");
        tap("相册选图");
        pick("pack.png", png(packagePhoto()));
        until("recognition ends", () -> shows("按相似度排序，请点选相符的包装。"));
        // Candidates are listed by similarity, so the first label ending in this size suffix is
        // the top match.
        var first = views().stream().filter(v -> v instanceof TextView t && t.getText().toString().endsWith(" · 小包")).findFirst();
        assertEquals("the photographed package comes first", "松岭（细支蓝） · 小包", ((TextView) first.orElseThrow()).getText().toString());
        tap("松岭（细支蓝） · 小包");
        assertTrue(shows("已选 松岭（细支蓝） · 小包。请核对包装和数量。"));
        tap("确认入库");
        assertTrue(feedback(), feedback().contains("已入库  1 件"));
        // The booked line must appear in the server history under the app's own session.
        assertTrue(call("history", null, activity.sessionToken()).body.contains("松岭（细支蓝） · 小包"));
        gun("SHOP-0003\n");
        tap("相册选图");
        pick("qr.png", png(qrPhoto()));
        // A QR code alone gives no reliable candidate, so no ranked list is shown.
        until("recognition ends", () -> showsPart("未找到可靠候选"));
        assertFalse(showsPart("按相似度排序"));
    }

    /** The asset loads, and a wrong magic, a cut-short copy and a trailing byte are each refused. */
    @Test public void modelFileMustMatchTheLayoutExactly() throws Exception {
        byte[] file;
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("recognizer.bin")) { file = asset.readAllBytes(); }
        // The asset parses to a model with 4 entries.
        assertEquals(4, new PackageModel(new ByteArrayInputStream(file)).size());
        byte[] magic = file.clone();
        // Flipping the lowest bit of the first byte breaks the magic. The model must also refuse a
        // copy one byte short and one with an extra zero byte.
        magic[0] ^= 1;
        for (byte[] wrong : List.of(magic, Arrays.copyOf(file, file.length - 1), Arrays.copyOf(file, file.length + 1)))
            assertThrows(IOException.class, () -> new PackageModel(new ByteArrayInputStream(wrong)));
    }
}
