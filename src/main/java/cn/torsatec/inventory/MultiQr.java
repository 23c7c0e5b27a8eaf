/*
 * Finds every QR code in grayscale camera frames using ZXing and reports their texts in reading
 * order, top to bottom and then left to right. Batch is the entry point: each add call builds a
 * Frame, which runs several decode passes (full frame, downscaled copies, overlapping tiles, and
 * crops around finder patterns that no decode explained). Every decoded code becomes a Hit in
 * upright, rotation-corrected pixel coordinates. Batch keeps one Hit per text across all frames
 * and, for the latest frame, a list of normalized Anchors. The static sorted helper gives both
 * lists their reading order.
 */
package cn.torsatec.inventory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class MultiQr {
    private MultiQr() {}

    /**
     * One-frame convenience: the texts come from a fresh Batch, so nothing carries over between
     * calls.
     */
    public static List<String> decode(LuminanceSource source, int rotation) {
        Batch batch = new Batch();
        batch.add(source, rotation);
        return batch.results();
    }

    /**
     * Collects results over successive frames; add must be called before results or anchors say
     * anything, and instances are not synchronized.
     */
    public static final class Batch {
        /**
         * Keyed by decoded text, so a code seen in many frames or passes keeps a single Hit;
         * insertion order does not matter because results re-sorts.
         */
        private final Map<String, Hit> hits = new LinkedHashMap<>();
        /**
         * The richest anchor list seen so far; it is replaced only by a strictly longer one, so on
         * ties the earlier frame wins.
         */
        private List<Anchor> anchors = Collections.emptyList();
        /**
         * Anchors of the most recent frame only, even if it found fewer codes than earlier frames.
         */
        private List<Anchor> currentAnchors = Collections.emptyList();

        public void add(LuminanceSource source, int rotation) {
            add(source, rotation, () -> false);
        }

        public void add(LuminanceSource source, int rotation, BooleanSupplier cancelled) {
            // Only quarter turns are accepted because Frame maps coordinates by swapping and
            // mirroring axes, which only works for these four angles.
            if (rotation < 0 || rotation >= 360 || rotation % 90 != 0)
                throw new IllegalArgumentException("Rotation must be 0, 90, 180 or 270");
            Frame frame = new Frame(source, rotation, cancelled);
            frame.scan();
            List<Hit> next = new ArrayList<>();
            // Frame hits contain the same code several times, once per pass that decoded it, so
            // they are merged by position before becoming anchors.
            for (Hit hit : frame.hits) {
                boolean duplicate = false;
                for (Hit old : next) {
                    // Two hits count as the same code when their centres are within 36% of the
                    // smaller finder spacing, with a 2 px floor; for spans 100 and 120 the limit
                    // is 36 px. Text is not compared here.
                    float limit = Math.max(2f, Math.min(hit.span, old.span) * 0.36f);
                    if (Math.hypot(hit.x - old.x, hit.y - old.y) <= limit) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    next.add(hit);
                }
                // Every hit, duplicate or not, may replace the stored one for its text
                Hit old = hits.get(hit.text);
                // The stored hit for a text is replaced only by one clearly higher, or on the same
                // row and clearly further left, so each text keeps its first position in reading
                // order. For spans 100 and 80, eps is 36 px.
                float eps = old == null ? 0f : Math.min(old.span, hit.span) * 0.45f;
                if (old == null || hit.y < old.y - eps ||
                        (Math.abs(hit.y - old.y) <= eps && hit.x < old.x - eps)) {
                    hits.put(hit.text, hit);
                }
            }
            List<Anchor> frameAnchors = new ArrayList<>(next.size());
            // Hits are already rotated, so for 90 and 270 the upright frame is h wide and w tall,
            // and normalization must swap the source dimensions.
            int frameWidth = rotation % 180 == 0 ? frame.w : frame.h;
            int frameHeight = rotation % 180 == 0 ? frame.h : frame.w;
            // Anchors are normalized to 0..1 of the upright frame and stored in reading order.
            for (Hit hit : sorted(next)) {
                frameAnchors.add(new Anchor(hit.text, hit.x / frameWidth, hit.y / frameHeight,
                        hit.width / frameWidth, hit.height / frameHeight));
            }
            currentAnchors = Collections.unmodifiableList(frameAnchors);
            if (currentAnchors.size() > anchors.size()) {
                anchors = currentAnchors;
            }
        }

        public List<Anchor> currentAnchors() {
            return currentAnchors;
        }

        public List<Anchor> anchors() {
            return anchors;
        }

        public boolean isEmpty() {
            return hits.isEmpty();
        }

        /**
         * Reorders copies of the stored hits, so the map itself is never mutated; the returned
         * list is unmodifiable.
         */
        public List<String> results() {
            List<String> out = new ArrayList<>(hits.size());
            for (Hit hit : sorted(new ArrayList<>(hits.values()))) {
                out.add(hit.text);
            }
            return Collections.unmodifiableList(out);
        }
    }

    /**
     * A code's position as fractions of the upright frame: x and y are the centre, and width and
     * height the estimated extent.
     */
    public static final class Anchor {
        public final String text;
        public final float x;
        public final float y;
        public final float width;
        public final float height;

        public Anchor(String text, float x, float y) {
            this(text, x, y, 0f, 0f);
        }

        /**
         * Each value is clamped to 0..1, so a code whose box runs past the edge, or a rounding
         * overshoot, never leaves the frame.
         */
        public Anchor(String text, float x, float y, float width, float height) {
            this.text = text;
            this.x = Math.max(0f, Math.min(1f, x));
            this.y = Math.max(0f, Math.min(1f, y));
            this.width = Math.max(0f, Math.min(1f, width));
            this.height = Math.max(0f, Math.min(1f, height));
        }
    }

    /**
     * One frame's decode work; it must be used for a single scan call, since the hits, finders and
     * flags persist across passes.
     */
    private static final class Frame {
        final LuminanceSource source;
        final int w;
        final int h;
        final int rotation;
        final BooleanSupplier cancelled;
        final List<Hit> hits = new ArrayList<>();
        final QRCodeMultiReader multi = new QRCodeMultiReader();
        final QRCodeReader single = new QRCodeReader();
        /**
         * The hints map holds the point callback, which is how finder patterns are counted and
         * recorded during decoding.
         */
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        final List<FinderPattern> finders = new ArrayList<>();
        /**
         * Multiplier from the scanned image's pixels back to source pixels: 2 or 3 for shrunken
         * copies, 0.5 for doubled crops.
         */
        float unit = 1f;
        boolean dense;
        /**
         * True only during the first full-frame pass, so finders holds source-coordinate points
         * from that pass alone.
         */
        boolean recordPoints;
        /**
         * Finder patterns reported in the current decode attempt; scanRegion resets it before each
         * attempt.
         */
        int count;

        Frame(LuminanceSource source, int rotation, BooleanSupplier cancelled) {
            this.source = source;
            this.rotation = rotation;
            this.cancelled = cancelled;
            w = source.getWidth();
            h = source.getHeight();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) point -> {
                if (point instanceof FinderPattern) {
                    // More than 60 finder candidates in one attempt aborts the decode by throwing
                    // through the ZXing reader; scanRegion catches this and either marks the frame
                    // dense or splits the region.
                    if (++count > 60) {
                        throw new DenseRegion();
                    }
                    if (recordPoints) {
                        finders.add((FinderPattern) point);
                    }
                }
            });
        }

        void scan() {
            // Frames under 21 px on either side, or a cancelled scan, produce no hits.
            if (w < 21 || h < 21 || cancelled.getAsBoolean())
                return;
            recordPoints = true;
            scanRegion(source, 0, 0, false);
            recordPoints = false;
            if (cancelled.getAsBoolean())
                return;
            // A dense first pass skips the whole-frame GlobalHistogram pass and the downscaled
            // passes, leaving the work to tiles and splitting.
            if (!dense) {
                scanRegion(source, 0, 0, true);
            }
            // Halved and thirded copies are tried only when the short side keeps at least 100 px
            // after shrinking; a 1920x1080 frame gets both scales.
            for (int scale = 2; !dense && scale <= 3 && Math.min(w, h) >= scale * 100
                    && !cancelled.getAsBoolean(); scale++) {
                LuminanceSource small = shrink(scale);
                unit = scale;
                scanRegion(small, 0, 0, false);
                scanRegion(small, 0, 0, true);
                unit = 1f;
            }
            // Tiling runs for dense frames or frames at least 256 px on a side, and only when the
            // source can crop.
            if (source.isCropSupported() && (dense || Math.max(w, h) >= 256)) {
                // Ceiling division into tiles of about 640 px: a 1280x720 frame gives 2x2 tiles,
                // each widened by px=128 and py=72, so tile (0,0) spans 0..768 by 0..432.
                int cols = Math.max(1, (w + 639) / 640);
                int rows = Math.max(1, (h + 639) / 640);
                // Overlapping tiles; a single-tile frame is split in two along each side of at least 256 px
                if (cols == 1 && rows == 1) {
                    if (w >= 256) cols = 2;
                    if (h >= 256) rows = 2;
                }
                int px = w / (cols * 5);
                int py = h / (rows * 5);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (cancelled.getAsBoolean()) return;
                        int x0 = Math.max(0, w * col / cols - px);
                        int y0 = Math.max(0, h * row / rows - py);
                        int x1 = Math.min(w, w * (col + 1) / cols + px);
                        int y1 = Math.min(h, h * (row + 1) / rows + py);
                        scanRegion(source.crop(x0, y0, x1 - x0, y1 - y0), x0, y0, false);
                    }
                }
                // Runs after tiling so that covered can see every hit the tiles found.
                recover();
            }
        }

        /**
         * Retries finders from the first pass that no hit explains, with at most six crops per
         * frame, and stops on cancellation.
         */
        private void recover() {
            int cropped = 0;
            for (FinderPattern point : finders) {
                if (cropped >= 6 || cancelled.getAsBoolean()) break;
                float module = point.getEstimatedModuleSize();
                if (covered(point)) continue;
                cropped++;
                int x = (int) point.getX();
                int y = (int) point.getY();
                // A crop of 44 modules on each side of the finder, capped at 310 px; a 5 px module
                // gives a 440x440 square, clipped at the frame edges.
                int radius = Math.min(310, (int) Math.ceil(module * 44));
                int x0 = Math.max(0, x - radius);
                int y0 = Math.max(0, y - radius);
                int x1 = Math.min(w, x + radius);
                int y1 = Math.min(h, y + radius);
                LuminanceSource crop = this.source.crop(x0, y0, x1 - x0, y1 - y0);
                // Modules above 3.1 px are first tried at native size with both binarizers;
                // smaller ones go straight to the doubled image.
                if (module > 3.1f) {
                    scanRegion(crop, x0, y0, false);
                    if (!covered(point)) {
                        scanRegion(crop, x0, y0, true);
                    }
                    if (covered(point)) continue;
                }
                LuminanceSource expanded = expand(crop);
                // The doubled image's coordinates are halved by unit 0.5 and then offset by the
                // native x0 and y0, so hits land in source pixels.
                unit = .5f;
                scanRegion(expanded, x0, y0, false);
                if (!covered(point)) {
                    scanRegion(expanded, x0, y0, true);
                }
                unit = 1f;
            }
        }

        /**
         * Finder points are in source coordinates while hits are rotated, so the point is turned
         * with the same mapping add uses before comparing.
         */
        private boolean covered(FinderPattern point) {
            float px = point.getX();
            float py = point.getY();
            if (rotation == 90) {
                float old = px;
                px = h - py;
                py = old;
            }
            if (rotation == 180) {
                px = w - px;
                py = h - py;
            }
            if (rotation == 270) {
                float old = px;
                px = py;
                py = w - old;
            }
            for (Hit hit : hits) {
                // Covered means within 0.86 of a hit's finder spacing from its centre.
                if (Math.hypot(px - hit.x, py - hit.y) < hit.span * .86f) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Upsamples to twice the width and height. Each pixel yields a 2x2 block: itself, the
         * rounded mean with its right and lower neighbours, and the mean of all four. Edge pixels
         * reuse themselves, so 10 beside 13 gives (23+1)>>1 = 12.
         */
        private static LuminanceSource expand(LuminanceSource source) {
            int sw = source.getWidth();
            int sh = source.getHeight();
            byte[] input = source.getMatrix();
            byte[] output = new byte[sw * 2 * sh * 2];
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    int i = y * sw + x;
                    int right = x + 1 < sw ? i + 1 : i;
                    int down = y + 1 < sh ? i + sw : i;
                    int diagonal = y + 1 < sh ? right + sw : right;
                    int o = y * 2 * sw * 2 + x * 2;
                    output[o] = input[i];
                    output[o + 1] = (byte) (((input[i] & 255) + (input[right] & 255) + 1) >> 1);
                    output[o + sw * 2] = (byte) (((input[i] & 255) + (input[down] & 255) + 1) >> 1);
                    output[o + sw * 2 + 1] = (byte) (((input[i] & 255) + (input[right] & 255)
                            + (input[down] & 255) + (input[diagonal] & 255) + 2) >> 2);
                }
            }
            return new PlanarYUVLuminanceSource(output, sw * 2, sh * 2, 0, 0, sw * 2, sh * 2, false);
        }

        /**
         * Box-averages scale x scale blocks into one pixel, dropping leftover columns and rows;
         * row buffers are reused across output rows.
         */
        private LuminanceSource shrink(int scale) {
            int sw = w / scale;
            int sh = h / scale;
            byte[][] rows = new byte[scale][w];
            byte[] out = new byte[sw * sh];
            int pos = 0;
            for (int y = 0; y < sh; y++) {
                for (int r = 0; r < scale; r++) {
                    rows[r] = source.getRow(y * scale + r, rows[r]);
                }
                for (int x = 0; x < sw * scale; x += scale) {
                    // Starting at half the block size rounds to nearest: at scale 2, pixels 10,
                    // 11, 12 and 13 give (2+46)/4 = 12.
                    int sum = scale * scale / 2;
                    for (byte[] row : rows) {
                        for (int c = 0; c < scale; c++) {
                            sum += row[x + c] & 255;
                        }
                    }
                    out[pos++] = (byte) (sum / (scale * scale));
                }
            }
            return new PlanarYUVLuminanceSource(out, sw, sh, 0, 0, sw, sh, false);
        }

        /**
         * A region too dense to decode whole is scanned as two overlapping two-thirds pieces along
         * its longer side. A 300x200 region gives 200x200 crops at x 0 and 100. Pieces under 144
         * px stop the recursion.
         */
        private void split(LuminanceSource region, int offX, int offY) {
            int sw = region.getWidth();
            int sh = region.getHeight();
            if (!region.isCropSupported() || Math.max(sw, sh) < 144) return;
            boolean horizontal = sw >= sh;
            int dx = horizontal ? sw / 3 : 0;
            int dy = horizontal ? 0 : sh / 3;
            scanRegion(region.crop(0, 0, sw - dx, sh - dy), offX, offY, false);
            scanRegion(region.crop(dx, dy, sw - dx, sh - dy), offX + dx, offY + dy, false);
        }

        /**
         * Tries the multi-code reader and, only if it finds nothing without error, the single-code
         * reader. globalHistogram picks GlobalHistogramBinarizer instead of HybridBinarizer.
         */
        private void scanRegion(LuminanceSource region, int offX, int offY, boolean globalHistogram) {
            if (cancelled.getAsBoolean())
                return;
            BinaryBitmap image = new BinaryBitmap(globalHistogram ?
                    new GlobalHistogramBinarizer(region) : new HybridBinarizer(region));
            count = 0;
            try {
                Result[] many = multi.decodeMultiple(image, hints);
                for (Result result : many) {
                    add(result, offX, offY);
                }
                // Any multi-reader result ends this region; the single reader is a fallback only
                // for regions that yielded nothing.
                if (many.length != 0)
                    return;
            } catch (DenseRegion tooDense) {
                // Density is decided by the first whole-frame pass; other dense regions are split
                // only when they are native-resolution HybridBinarizer scans, which keeps
                // splitting off scaled and repeated images.
                if (recordPoints) {
                    dense = true;
                } else if (!globalHistogram && unit == 1f) {
                    split(region, offX, offY);
                }
                return;
            } catch (ReaderException ignored) {
            }
            if (cancelled.getAsBoolean())
                return;
            count = 0;
            try {
                add(single.decode(image, hints), offX, offY);
            } catch (ReaderException ignored) {
            } catch (DenseRegion tooDense) {
            }
        }

        /**
         * Turns ZXing's three finder points into a centre, finder spacing and box size in upright
         * source pixels, then stores the Hit.
         */
        private void add(Result result, int offX, int offY) {
            String text = result.getText();
            ResultPoint[] p = result.getResultPoints();
            if (text == null || text.isEmpty() || p == null || p.length < 3)
                return;
            // The midpoint of the two outer finder centres is taken as the code's centre.
            float x = offX + unit * (p[0].getX() + p[2].getX()) / 2f;
            float y = offY + unit * (p[0].getY() + p[2].getY()) / 2f;
            // Span is the mean distance from the middle point to the other two, i.e. the
            // finder-centre spacing.
            float span = unit * (ResultPoint.distance(p[0], p[1]) +
                    ResultPoint.distance(p[1], p[2])) / 2f;
            // Without a FinderPattern estimate, the module is taken as span / 24.
            float module = p[1] instanceof FinderPattern ?
                    unit * ((FinderPattern) p[1]).getEstimatedModuleSize() : span / 24f;
            // Finder centres sit 3.5 modules inside each edge, so the full side is about span + 7
            // modules. With span 170 and module 5, scale is about 1.206, and an upright code gives
            // width 170 * 1.206 = 205.
            float scale = unit * (1f + 7f * module / Math.max(1f, span));
            float width = scale * (Math.abs(p[0].getX() - p[1].getX()) +
                    Math.abs(p[2].getX() - p[1].getX()));
            float height = scale * (Math.abs(p[0].getY() - p[1].getY()) +
                    Math.abs(p[2].getY() - p[1].getY()));
            // Quarter turns map (x, y) into the upright frame and swap width and height for 90 and
            // 270; for example, 90 gives (h - y, x).
            switch (rotation) {
                case 90 -> hits.add(new Hit(text, h - y, x, span, height, width));
                case 180 -> hits.add(new Hit(text, w - x, h - y, span, width, height));
                case 270 -> hits.add(new Hit(text, y, w - x, span, height, width));
                default -> hits.add(new Hit(text, x, y, span, width, height));
            }
        }

        /**
         * Thrown from the point callback to cut a decode short; it is unchecked, so it passes
         * through the reader to scanRegion.
         */
        private static final class DenseRegion extends RuntimeException {
        }
    }

    /**
     * A decoded code in upright source pixels: centre, finder spacing (span), and estimated box
     * size.
     */
    private static final class Hit {
        final String text;
        final float x;
        final float y;
        final float span;
        final float width;
        final float height;

        Hit(String text, float x, float y, float span, float width, float height) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.span = span;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Sorts in place and returns the same list. Rows are grouped against the row's first hit, so a
     * row whose items drift upward gradually can still break apart.
     */
    private static List<Hit> sorted(List<Hit> hits) {
        hits.sort(Comparator.comparingDouble(hit -> hit.y));
        int row = 0;
        while (row < hits.size()) {
            Hit first = hits.get(row);
            int end = row + 1;
            while (end < hits.size()) {
                Hit next = hits.get(end);
                // A hit starts a new row once it is more than 0.45 of the smaller span below the
                // row's first hit: with spans of 100, y values 10, 40 and 60 give rows {10, 40}
                // and {60}.
                if (next.y - first.y > Math.min(first.span, next.span) * .45f) {
                    break;
                }
                end++;
            }
            hits.subList(row, end).sort(Comparator.comparingDouble(hit -> hit.x));
            row = end;
        }
        return hits;
    }
}
