package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the account's product photo in the item details, replaced from the album or by a camera thumbnail. */
public class PhotosTest extends Phone {
    static final String PRODUCT = "松岭（硬红） · 整条";

    static Bitmap solid(int color) {
        var bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Taps the stock row, as the user does, to open its details. */
    void details() {
        until("the stock row", () -> shows(PRODUCT));
        tap(PRODUCT);
    }

    /** Waits until the details show a photo whose middle has the colour, give or take JPEG's shifts. */
    void showsPhoto(int color) {
        until("the photo shows", () -> views().stream().anyMatch(v -> v instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable drawable
                && Math.abs(Color.red(drawable.getBitmap().getPixel(80, 60)) - Color.red(color)) < 24
                && Math.abs(Color.blue(drawable.getBitmap().getPixel(80, 60)) - Color.blue(color)) < 24));
    }

    /** Confirms the chosen photo, waits for the upload, and closes the details. */
    void save() {
        ShadowToast.reset();
        tap("保存");
        until("the upload ends", () -> "商品图已更新。重新打开详情即可查看。".equals(ShadowToast.getTextOfLatestToast()));
        tap("关闭");
    }

    @Test public void detailsShowThePhotoThatTheAlbumOrCameraGave() throws Exception {
        stock(signIn(ADMIN, PASSWORD), "6901000000028", PRODUCT, null);
        start();
        login(ADMIN, PASSWORD);
        tap("库存");
        details();
        until("no photo yet", () -> shows("暂无图片"));
        tap("选择本账号的商品图片");
        tap("从相册选择");
        pick("red.png", png(solid(Color.RED)));
        save();
        details();
        showsPhoto(Color.RED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap("选择本账号的商品图片");
        tap("拍一张包装图");
        answer(MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", solid(Color.BLUE)));
        save();
        details();
        showsPhoto(Color.BLUE);
    }

    static int picture(String token, String name, byte[] upload) throws Exception {
        var connection = (HttpsURLConnection) new URL(Wire.API.get(0) + "/api/picture?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
        connection.setRequestProperty("Cookie", "ledger_session=" + token);
        if (upload != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            try (var output = connection.getOutputStream()) { output.write(upload); }
        }
        return connection.getResponseCode();
    }

    /** A photo belongs to one account and title: a sub-account has none of its admin's; only JPEG is kept. */
    @Test public void photosArePerAccountAndTitleAndJpegOnly() throws Exception {
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var boss = signIn(ADMIN, PASSWORD);
        var jpeg = new java.io.ByteArrayOutputStream();
        solid(Color.RED).compress(Bitmap.CompressFormat.JPEG, 84, jpeg);
        assertEquals(200, picture(boss, "松岭（硬红）", jpeg.toByteArray()));
        assertEquals(200, picture(boss, "松岭（硬红）", null));
        assertEquals(404, picture(boss, "松岭（细支蓝）", null));
        assertEquals(404, picture(clerk, "松岭（硬红）", null));
        assertEquals(400, picture(boss, "松岭（硬红）", png(solid(Color.RED))));
    }
}
