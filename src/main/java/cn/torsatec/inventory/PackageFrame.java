/*
 * Reports whether an RGB frame contains a QR finder pattern, using ZXing's detector without
 * decoding anything. The hybrid binarizer is tried first and the global-histogram one only if it
 * fails. Any ZXing or runtime exception counts as no code.
 */
package cn.torsatec.inventory;

import com.google.zxing.Binarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.Detector;

import java.util.Collections;

final class PackageFrame {
    static boolean hasQr(int[] rgb, int width, int height) {
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, rgb);
        return detected(new HybridBinarizer(source))
            || detected(new GlobalHistogramBinarizer(source));
    }

    private static boolean detected(Binarizer binarizer) {
        try {
            new Detector(binarizer.getBlackMatrix()).detect(Collections.singletonMap(
                    DecodeHintType.TRY_HARDER, Boolean.TRUE));
            return true;
        } catch (ReaderException | RuntimeException ignored) { return false; }
    }
}
