package cn.torsatec.inventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: camera single scan with the torch; the host (Robolectric's camera) delivers NV21 preview frames. */
public class CameraTest extends Phone {
    /** A width x height NV21 frame, white, with the text's QR code of the given side at its centre. */
    static byte[] frame(String text, int width, int height, int side) throws Exception {
        var frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 235);
        var matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (matrix.get(x, y)) frame[(y + (height - side) / 2) * width + x + (width - side) / 2] = 16;
        return frame;
    }

    /** A phone-sized screen: the decoded square is 82% of what the header and controls leave visible. */
    @Config(qualifiers = "w400dp-h860dp")
    @Test public void cameraScanRecordsAndTorchToggles() throws Exception {
        var back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The host's rear camera, with a torch among its flash modes.
        var probe = Camera.open(0);
        shadowOf(probe.getParameters()).setSupportedFlashModes("off", "torch");
        probe.release();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        login(ADMIN, PASSWORD);
        openReceipt("东街供货");
        // The host hands the preview its surface, then delivers a frame to the registered callback.
        var texture = (TextureView) activity.desk.camera.getChildAt(0);
        var surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        until("the camera previews", () -> lens() != null && shadowOf(lens()).isPreviewing());
        shadowOf(lens()).invokePreviewCallback(frame("6902000000216", 640, 480, 150));
        until("the code is recorded", () -> activity.desk.success == 1);
        assertTrue(feedback(), feedback().contains("已入库  1 件"));
        tap("补光");
        assertTrue(shows("关灯"));
        until("the torch is on", () -> "torch".equals(lens().getParameters().getFlashMode()));
        tap("关灯");
        until("the torch is off", () -> "off".equals(lens().getParameters().getFlashMode()));
    }

    /** The camera that the scanner's session opened, as the host holds it. */
    Camera lens() {
        Object session = ReflectionHelpers.getField(activity.desk.camera, "active");
        return session == null ? null : ReflectionHelpers.getField(session, "camera");
    }
}
