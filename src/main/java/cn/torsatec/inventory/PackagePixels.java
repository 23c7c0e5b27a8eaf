/*
 * Turns an ARGB image into fixed-size float grids for matching. views flattens transparency onto
 * white and asks trim for the box around the dark content near the middle. It then calls sample on
 * that box, on narrower shifted copies of it and on centered boxes of fixed aspect, each giving 40
 * by 64 cells of three channels. enoughDetail vets only the first grid. detail, with smooth, turns
 * such a grid into contrast-normalized luma and two colour-difference channels.
 */
package cn.torsatec.inventory;

import java.util.ArrayList;
import java.util.List;

final class PackagePixels {
    private static final int gridWidth = 40, gridHeight = 64;
    /**
     * 40 by 64 cells times 3 channels gives 7680, the length of every grid.
     */
    private static final int GRID_LENGTH = 7680;

    private static final class Box {
        /**
         * right and bottom are exclusive, so width() and height() are plain differences.
         */
        int left, top, right, bottom;
        Box(int left, int top, int width, int height) {
            this.left = left; this.top = top; right = left + width; bottom = top + height; }
        int width() { return right - left; }
        int height() { return bottom - top; }
    }

    private static boolean dark(int pixel) {
        // Any channel below 230 counts as dark, so only near-white pixels count as background.
        return (pixel & 255) < 230 || (pixel >>> 8 & 255) < 230 || (pixel >>> 16 & 255) < 230; }

    /**
     * Keeps columns whose dark count within the band from 14% to 74% of the height exceeds 14% of
     * that band. These columns are grouped into runs, and the run with the best score is kept.
     * Returns null when the kept columns span under 12% of the width or the rows under 45% of the
     * height.
     */
    private static Box trim(int[] pixels, int width, int height) {
        int bandTop = (int) (height * 0.14), bandBottom = (int) (height * 0.74);
        int left = width, right = 0; double best = 0; int start = -1, dark = 0, last = -1;
        // x runs one past the image so the last open run is also scored.
        for (int x = 0; x <= width; x++) {
            int count = 0;
            if (x < width) {
                for (int y = bandTop; y < bandBottom; y++) if (dark(pixels[y * width + x])) count++; }
            if (x >= width || count > (bandBottom - bandTop) * 0.14) {
                // A gap wider than 5% of the width closes the current run of dark columns.
                if (start < 0 || x == width || x - last > width * 0.05) {
                    // (start + last) / width runs from 0 to 2, so subtracting 1 gives the run
                    // centre's offset from the middle; a centred run divides its dark column count
                    // by 1, a run at an edge by 3.
                    double score = dark / (1 + 2 * Math.abs((start + last) / (double) width - 1));
                    // A losing or too narrow run restores the previous winner's left edge through
                    // start, so left and right always describe the same best run; the first pass,
                    // with start at -1 and dark at 0, always loses.
                    if (score <= best || dark <= width * 0.12) { start = left; }
                    else { right = last + 1; best = score; }
                    left = start; start = x; dark = 0; }
                dark++; last = x; }
        }
        if (right - left < width * 0.12) return null;
        int up = height, down = 0;
        for (int y = 0; y < height; y++) {
            int count = 0;
            for (int x = left; x < right; x++) if (dark(pixels[y * width + x])) count++;
            // The box spans from the first to the last row whose dark count within the chosen
            // columns exceeds 14% of their width; lighter rows in between stay inside.
            if (count > (right - left) * 0.14) { up = Math.min(up, y); down = y + 1; }
        }
        if (down - up < 0.45 * height) return null;
        return new Box(left, up, right - left, down - up);
    }

    /**
     * Cell edges are fractional, so each pixel is weighted by how much of it the cell covers;
     * results go row by row as R, G, B per cell.
     */
    private static float[] sample(int[] pixels, int width, Box box) {
        float[] grid = new float[GRID_LENGTH]; int at = 0;
        double cellWidth = box.width() / (double) gridWidth, cellHeight = box.height() / (double) gridHeight;
        for (int j = 0; j < gridHeight; j++) for (int i = 0; i < gridWidth; i++) {
            double x0 = box.left + i * cellWidth, y0 = box.top + j * cellHeight;
            double x1 = Math.min(box.right, x0 + cellWidth), y1 = Math.min(box.bottom, y0 + cellHeight);
            double r = 0, g = 0, b = 0;
            for (int y = (int) y0; y < y1; y++) {
                double dy = Math.min(y + 1, y1) - Math.max(y, y0);
                for (int x = (int) x0; x < x1; x++) {
                    int pixel = pixels[y * width + x];
                    double w = dy * (Math.min(x + 1, x1) - Math.max(x, x0));
                    r += (pixel >>> 16 & 255) * w; g += (pixel >>> 8 & 255) * w; b += (pixel & 255) * w; }
            }
            // Maps the mean channel from 0..255 to -1..1: an all-white cell sums 255 times
            // cellWidth times cellHeight, the scale turns that into 2, minus 1 gives 1.
            double scale = 2 / (255 * cellWidth * cellHeight);
            grid[at++] = (float) (r * scale - 1); grid[at++] = (float) (g * scale - 1); grid[at++] = (float) (b * scale - 1);
        }
        return grid;
    }

    private static boolean enoughDetail(float[] grid) {
        float mean = 0, sq = 0, diff = 0; int n = 0;
        // Skips 5 cells at top and bottom and 4 at each side; the three entries after a cell are
        // the cell to its right, always in range because i stops 4 before the edge.
        for (int j = 5; j < gridHeight - 5; j++) for (int i = 4; i < gridWidth - 4; i++) {
            int at = (j * gridWidth + i) * 3;
            float v = grid[at] + grid[at + 1] + grid[at + 2];
            mean += v; sq += v * v; n++;
            diff += Math.abs(v - grid[at + 3] - grid[at + 4] - grid[at + 5]); }
        // Needs both a spread of channel sums above 0.014 and a mean horizontal change above
        // 0.026.
        return sq / n - (mean / n) * (mean / n) > 0.014f && diff / n > 0.026f;
    }

    /**
     * Separable 7 by 7 box blur, horizontal pass first, then vertical; windows are clipped at the
     * edges and divided by the taps actually used.
     */
    private static float[] smooth(float[] values) {
        float[] horizontal = new float[values.length], out = new float[values.length];
        for (int j = 0; j < gridHeight; j++) for (int i = 0; i < gridWidth; i++) {
            int left = Math.max(0, i - 3), right = Math.min(gridWidth, i + 4); float sum = 0;
            for (int k = left; k < right; k++) sum += values[j * gridWidth + k];
            horizontal[j * gridWidth + i] = sum / (right - left);
        }
        for (int j = 0; j < gridHeight; j++) for (int i = 0; i < gridWidth; i++) {
            int up = Math.max(0, j - 3), down = Math.min(gridHeight, j + 4); float sum = 0;
            for (int k = up; k < down; k++) sum += horizontal[k * gridWidth + i];
            out[j * gridWidth + i] = sum / (down - up);
        }
        return out;
    }

    /**
     * Channel 0 becomes luma minus its local mean over the local standard deviation, with 0.0004
     * keeping flat areas from dividing by zero; channels 1 and 2 hold R minus G and G minus B.
     * Dividing the channel sum by 6 puts luma in -0.5..0.5.
     */
    static float[] detail(float[] grid) {
        float[] luma = new float[gridWidth * gridHeight], square = new float[luma.length], view = new float[GRID_LENGTH];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (grid[i * 3] + grid[i * 3 + 1] + grid[i * 3 + 2]) / 6;
            view[i * 3 + 1] = grid[i * 3] - grid[i * 3 + 1];
            view[i * 3 + 2] = grid[i * 3 + 1] - grid[i * 3 + 2]; }
        float[] soft = smooth(luma);
        for (int i = 0; i < luma.length; i++) { luma[i] -= soft[i]; square[i] = luma[i] * luma[i]; }
        soft = smooth(square);
        for (int i = 0; i < luma.length; i++) view[i * 3] = luma[i] / (float) Math.sqrt(soft[i] + 0.0004f);
        return view;
    }

    static float[][] views(int[] pixels, int width, int height) {
        // Rewrites the caller's array in place; each channel becomes 255 - (255 - c) * alpha /
        // 255, so alpha 0 gives white.
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i], alpha = pixel >>> 24;
            if (alpha != 255) // Flatten transparent pixels onto white.
                pixels[i] = 255 << 24
                    | (255 - (255 - (pixel >>> 16 & 255)) * alpha / 255) << 16
                    | (255 - (255 - (pixel >>> 8 & 255)) * alpha / 255) << 8
                    | 255 - (255 - (pixel & 255)) * alpha / 255; }
        Box box = trim(pixels, width, height);
        if (box == null) return new float[0][];
        // A box that nearly fills the image is not treated as a crop, and the whole image is used
        // instead.
        boolean cropped = box.width() < width * 0.92 || box.height() < height * 0.93;
        // A bag box is between 0.29 and 0.92 times as wide as it is tall.
        boolean bag = box.width() <= box.height() * 0.92 && box.width() >= box.height() * 0.29;
        if (!cropped) box = new Box(0, 0, width, height);
        ArrayList<float[]> out = new ArrayList<>();
        if (bag || width < height) {
            out.add(sample(pixels, width, box));
            // Two further views drop 17.5% of the width, once from the left and once from the
            // right.
            if (bag && box.width() >= box.height() * 0.49) {
                int move = Math.round(box.width() * 0.175f);
                out.add(sample(pixels, width, new Box(box.left + move, box.top, box.width() - move, box.height())));
                out.add(sample(pixels, width, new Box(box.left, box.top, box.width() - move, box.height()))); }
        }
        // limit is the tallest height whose 0.61-wide box still fits; for 600 by 960 it is 960,
        // and fill 0.91 gives h 873, w 532, placed at 34, 43.
        double limit = Math.min(height, width / 0.61);
        for (double fill : new double[]{0.91, 0.76, 0.60}) {
            int h = (int) (limit * fill), w = (int) (h * 0.61);
            // Fills only shrink, so once one box is too small the rest are too.
            if (h < 32 || w < 18) break;
            // For a cropped bag, only the 0.91 and 0.76 boxes can be added, and only when their
            // height differs from the box height by at least 6% of the image height.
            if (!cropped || !bag || fill >= 0.76 && Math.abs(h - box.height()) >= 0.06 * height)
                out.add(sample(pixels, width, new Box((width - w) / 2, (height - h) / 2, w, h))); }
        // Only the first grid decides whether any views are returned.
        if (out.isEmpty() || !enoughDetail(out.get(0))) return new float[0][];
        return out.toArray(new float[out.size()][]);
    }
}
