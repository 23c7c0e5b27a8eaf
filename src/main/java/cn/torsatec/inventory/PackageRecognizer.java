/*
 * Looks up package names for a bitmap. find downscales the bitmap and reads its ARGB pixels. It
 * passes them to a PackageModel that is read once from the asset recognizer.bin and shared by all
 * callers through get.
 */
package cn.torsatec.inventory;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads the shared package model once and looks up package names for a bitmap. */
final class PackageRecognizer {
    private static volatile PackageModel shared;

    /**
     * Double-checked locking: the volatile field is read outside the lock and again inside, so
     * only one thread loads the asset and others see a fully built model. A failed load leaves
     * shared null, so the next call retries.
     */
    private static PackageModel get(Context context) throws IOException {
        PackageModel loaded = shared;
        if (loaded == null) synchronized (PackageRecognizer.class) {
            loaded = shared;
            if (loaded == null) {
                try (InputStream file = context.getAssets().open("recognizer.bin")) {
                    shared = loaded = new PackageModel(file); }
            }
        }
        return loaded;
    }

    /** Returns up to six package names for the bitmap, or none when the best match is too weak. */
    static List<String> find(Context context, Bitmap source, int limit) throws IOException {
        // Images under 32 by 40 pixels, a limit below 1 or a recycled bitmap give an empty list
        // without loading the model.
        if (source == null || source.isRecycled() || limit < 1 || source.getWidth() < 32 || source.getHeight() < 40)
            return Collections.emptyList();
        Bitmap bitmap = source;
        int width = bitmap.getWidth(), height = bitmap.getHeight(), maximum = 960;
        // Shrinks the longest side to 960 keeping proportions: 1920 by 1080 gives ratio 0.5 and
        // 960 by 540.
        if (Math.max(width, height) > maximum) {
            float ratio = maximum / (float) Math.max(width, height);
            width = Math.max(1, Math.round(width * ratio));
            height = Math.max(1, Math.round(height * ratio));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true); }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<PackageModel.Hit> hits = get(context).search(pixels, width, height, Math.min(6, limit));
        List<String> result = new ArrayList<>();
        // Only the first hit's similarity is checked; once it reaches 0.48, every returned name is
        // kept.
        if (hits.isEmpty() || hits.get(0).similarity < PackageModel.MIN_SIMILARITY) return result;
        for (PackageModel.Hit hit : hits) result.add(hit.name);
        return result;
    }
}
