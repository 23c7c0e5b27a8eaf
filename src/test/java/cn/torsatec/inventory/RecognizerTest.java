package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** A photo of the catalogue's second package, scaled and off-centre on a plain background. */
    @Test public void findsThePhotographedPackageButNotAQrCode() throws Exception {
        Bitmap pack = Bitmap.createBitmap(RecognizerFile.pack(1, 4, 250, 400), 250, 400, Bitmap.Config.ARGB_8888);
        Bitmap photo = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(240, 237, 232));
        new Canvas(photo).drawBitmap(pack, null, new Rect(150, 230, 480, 758), new Paint(Paint.FILTER_BITMAP_FLAG));
        assertEquals("松岭（细支蓝）", PackageRecognizer.find(context, photo, 6).get(0));

        BitMatrix code = new QRCodeWriter().encode("https://example.com/item/6901000000011", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap qr = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.WHITE);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (code.get(x, y)) qr.setPixel(x + 40, y + 120, Color.BLACK);
        assertEquals(List.of(), PackageRecognizer.find(context, qr, 6));
    }

    /** The asset loads, and a wrong magic, a cut-short copy and a trailing byte are each refused. */
    @Test public void modelFileMustMatchTheLayoutExactly() throws Exception {
        byte[] file;
        try (InputStream asset = context.getAssets().open("recognizer.bin")) { file = asset.readAllBytes(); }
        assertEquals(4, new PackageModel(new ByteArrayInputStream(file)).size());
        byte[] magic = file.clone();
        magic[0] ^= 1;
        for (byte[] wrong : List.of(magic, Arrays.copyOf(file, file.length - 1), Arrays.copyOf(file, file.length + 1)))
            assertThrows(IOException.class, () -> new PackageModel(new ByteArrayInputStream(wrong)));
    }
}
