/*
 * Turns a JSON list of item codes into square QR labels, each with a fixed word and an "n / total"
 * counter beside it, at one of three label sizes in millimetres. The constructor checks and
 * freezes the code list. image() draws one label bitmap, and both png() and pdf() build on it.
 * pdf() writes a hand-built PDF with one page per selected code, each showing a 1-bit image.
 * print() hands that PDF to the Android print framework, which calls onLayout, then onWrite, which
 * builds the PDF on BatchDesk.images.
 */
package cn.torsatec.inventory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LabelSheet {
    /**
     * Label sizes in millimetres, width then height; image() draws 16 pixels per millimetre, so
     * SMALL gives 480×320 pixels.
     */
    enum Size {
        SMALL(30, 20), LARGE(40, 30), SQUARE(20, 20);

        final int w, h;

        Size(int width, int height) {
            w = width;
            h = height;
        }

        String title() {
            return w + "×" + h;
        }
    }

    final List<String> codes;
    final Size size;

    /**
     * Accepts 1 to 100 codes; rejects the whole payload if any entry fails valid() or repeats an
     * earlier one. The LinkedHashSet keeps the input order, which sets both the page order and the
     * "n / total" numbering.
     */
    LabelSheet(JSONObject payload, Size size) {
        JSONArray array = payload.optJSONArray("codes");
        if (array == null || array.length() < 1 || array.length() > 100)
            throw new IllegalArgumentException();
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (!valid(value) || !values.add(value))
                throw new IllegalArgumentException();
        }
        codes = Collections.unmodifiableList(new ArrayList<>(values));
        this.size = size;
    }

    /**
     * Requires the literal prefix followed by exactly 24 uppercase hexadecimal digits, 28
     * characters in all; lowercase digits fail.
     */
    static boolean valid(String value) {
        return value != null && value.matches("YMC1[0-9A-F]{24}");
    }

    /**
     * Encodes the code as a QR square whose side equals the label height, pinned to the left edge,
     * and leaves the strip to its right for text. SQUARE labels have no strip, so they get no
     * text.
     */
    Bitmap image(int index) {
        int width = size.w * 16;
        int height = size.h * 16;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 4);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(codes.get(index),
                    BarcodeFormat.QR_CODE, height, height, hints);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.WHITE);
        // Only the left height×height region is read because the matrix is that size; the rest
        // stays white from the fill above.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < height; x++)
                if (matrix.get(x, y))
                    pixels[y * width + x] = Color.BLACK;
        Bitmap label = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        label.setPixels(pixels, 0, width, 0, 0, width, height);
        // For SMALL, the text strip is 160 px wide (480−320), and the text is centred at x = 320 +
        // 160·0.45 = 392.
        if (width > height) {
            Canvas canvas = new Canvas(label);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float textX = height + (width - height) * 0.45f;
            // The first text size is 20% of the strip width. If the text measures wider than 84%
            // of the strip, the size is scaled by the ratio so the text just fits.
            paint.setTextSize((width - height) * 0.20f);
            if (paint.measureText("ICHNAIA") > (width - height) * 0.84f)
                paint.setTextSize(paint.getTextSize() * (width - height) * 0.84f
                        / paint.measureText("ICHNAIA"));
            canvas.drawText("ICHNAIA", textX, height * 0.46f, paint);
            String count = (index + 1) + " / " + codes.size();
            paint.setTextSize((width - height) * 0.21f);
            if (paint.measureText(count) > (width - height) * 0.84f)
                paint.setTextSize(paint.getTextSize() * (width - height) * 0.84f
                        / paint.measureText(count));
            // The counter baseline sits 30% of the strip width below the word; for SMALL that is
            // 147.2 + 48 = 195.2 px.
            canvas.drawText(count, textX, height * 0.46f + (width - height) * 0.30f, paint);
        }
        return label;
    }

    /**
     * Writes the label as PNG without closing the caller's stream. The bitmap is recycled even
     * when compress fails, which is reported as an IOException.
     */
    void png(int index, OutputStream output) throws IOException {
        Bitmap label = image(index);
        try {
            if (!label.compress(Bitmap.CompressFormat.PNG, 100, output))
                throw new IOException();
        } finally {
            label.recycle();
        }
    }

    /**
     * Packs each row into 1-bit pixels, most significant bit first, deflated for a /FlateDecode
     * image. A set bit means white in DeviceGray; x = 10 sets 0x20 in row[1]. The width/8 row
     * length drops no pixels because label widths are multiples of 16.
     */
    private static byte[] monochrome(Bitmap label) throws IOException {
        int width = label.getWidth(), height = label.getHeight();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream flate = new DeflaterOutputStream(compressed)) {
            byte[] row = new byte[width / 8];
            int[] color = new int[width];
            for (int y = 0; y < height; y++) {
                label.getPixels(color, 0, width, 0, y, width, 1);
                Arrays.fill(row, (byte) 0);
                for (int x = 0; x < width; x++)
                    if ((color[x] & 0xff) >= 128)
                        row[x / 8] |= 0x80 >> x % 8;
                flate.write(row);
            }
        }
        return compressed.toByteArray();
    }

    /**
     * Byte offsets in the xref table count bytes, so all PDF syntax is written as single-byte
     * ASCII.
     */
    private static void ascii(ByteArrayOutputStream output, String value) {
        byte[] data = value.getBytes(StandardCharsets.US_ASCII);
        output.write(data, 0, data.length);
    }

    /**
     * Builds the whole PDF in memory and copies it to destination only after a final cancellation
     * check, so a cancelled job writes nothing.
     */
    void pdf(OutputStream destination, PageRange[] ranges, CancellationSignal cancel,
             PrintAttributes printAttributes) throws IOException {
        // Without print attributes the page is the label itself in points: 30 mm × 72 / 25.4 ≈
        // 85.04 pt.
        double pageWidth = size.w * 72 / 25.4, pageHeight = size.h * 72 / 25.4;
        boolean rotated = false;
        double x = 0, y = 0, width = pageWidth, height = pageHeight;
        if (printAttributes != null && printAttributes.getMediaSize() != null) {
            PrintAttributes.MediaSize media = printAttributes.getMediaSize();
            PrintAttributes.Margins margins = printAttributes.getMinMargins();
            // One mil is 1/1000 inch, so multiplying by 0.072 gives points. The left and bottom
            // margins form the origin because PDF space starts at the lower left.
            pageWidth = media.getWidthMils() * 0.072;
            pageHeight = media.getHeightMils() * 0.072;
            x = margins == null ? 0 : margins.getLeftMils() * 0.072;
            y = margins == null ? 0 : margins.getBottomMils() * 0.072;
            double usableWidth = pageWidth - x -
                    (margins == null ? 0 : margins.getRightMils() * 0.072);
            double usableHeight = pageHeight - y -
                    (margins == null ? 0 : margins.getTopMils() * 0.072);
            if (usableWidth < 1 || usableHeight < 1) throw new IOException();

            // Turn a wide label a quarter turn when it does not fit across a portrait printable area,
            // then scale it down (never up) and center it within the margins.
            rotated = usableWidth < usableHeight && width > height && width > usableWidth;
            double scale = Math.min(1, Math.min(usableWidth / (rotated ? height : width),
                    usableHeight / (rotated ? width : height)));
            width *= scale; height *= scale;
            y += (usableHeight - (rotated ? width : height)) / 2;
            x += (usableWidth - (rotated ? height : width)) / 2;
        }
        String mediaBox = String.format(Locale.ROOT, "[0 0 %.4f %.4f]", pageWidth, pageHeight);
        // The cm matrix maps the image's unit square onto the placed rectangle. When rotated, [0 w
        // −h 0 x+h y] sends the label width up the page and its height leftward from x+h, so it
        // fills x to x+h.
        String pageContent = "q ";
        if (rotated)
            pageContent += String.format(Locale.ROOT, "0 %.4f -%.4f 0 %.4f %.4f",
                    width, height, x + height, y);
        else
            pageContent += String.format(Locale.ROOT, "%.4f 0 0 %.4f %.4f %.4f",
                    width, height, x, y);
        pageContent += " cm /Label Do Q\n";

        // Keeps each code index that any range covers, once each and in code order, whatever the
        // order or overlap of the ranges; an all-pages range includes every label.
        List<Integer> rendered = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++)
            for (PageRange range : ranges)
                if (range.getStart() <= i && range.getEnd() >= i) {
                    rendered.add(i);
                    break;
                }
        if (rendered.isEmpty()) throw new IOException();
        // Object 1 is the catalog, object 2 the page tree, then three objects per page: page,
        // content stream, image. With two pages these are 3–5 and 6–8, and objectCount is 9 with
        // slot 0 unused.
        int firstPage = 3, count = rendered.size(), objectCount = 3 + count * 3;
        int[] offsets = new int[objectCount];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ascii(output, "%PDF-1.4\n");
        offsets[1] = output.size();
        ascii(output, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = output.size();
        ascii(output, "2 0 obj\n<< /Type /Pages /Count " + count + " /Kids [ ");
        for (int i = 0; i < count; i++) ascii(output, (firstPage + i * 3) + " 0 R ");
        ascii(output, "] >>\nendobj\n");
        for (int page = 0; page < count; page++) {
            cancel.throwIfCanceled();
            int pageObject = firstPage + page * 3;
            offsets[pageObject] = output.size();
            ascii(output, pageObject + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox " +
                    mediaBox + " /Resources << /XObject << /Label " + (pageObject + 2) +
                    " 0 R >> >> /Contents " + (pageObject + 1) + " 0 R >>\nendobj\n");
            offsets[pageObject + 1] = output.size();
            // The content is ASCII, so its character count equals the /Length in bytes.
            ascii(output, (pageObject + 1) + " 0 obj\n<< /Length " + pageContent.length() +
                    " >>\nstream\n" + pageContent + "endstream\nendobj\n");
            offsets[pageObject + 2] = output.size();
            Bitmap label = image(rendered.get(page));
            try {
                byte[] image = monochrome(label);
                ascii(output, (pageObject + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image " +
                        "/Width " + label.getWidth() + " /Height " + label.getHeight() +
                        " /BitsPerComponent 1 /ColorSpace /DeviceGray /Interpolate false " +
                        "/Filter /FlateDecode /Length " + image.length + " >>\nstream\n");
                output.write(image);
                ascii(output, "\nendstream\nendobj\n");
            } finally {
                label.recycle();
            }
        }
        int xref = output.size();
        // Object 0 is the standard free entry. Every other entry is padded to exactly 20 bytes, as
        // the xref format requires.
        ascii(output, "xref\n0 " + objectCount + "\n0000000000 65535 f \n");
        for (int i = 1; i < objectCount; i++)
            ascii(output, String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
        ascii(output, "trailer\n<< /Root 1 0 R /Size " + objectCount + " >>\nstartxref\n" +
                xref + "\n%%EOF\n");
        cancel.throwIfCanceled();
        output.writeTo(destination);
    }

    /**
     * Requests a custom media size in mils matching the label, since 30 mm rounds to 1181, at 203
     * dpi, with no margins and in monochrome.
     */
    void print(PrintManager printer) {
        PrintAttributes.MediaSize media = new PrintAttributes.MediaSize(
                "label-" + size.name(), size.title() + " mm",
                Math.round(size.w * 1000 / 25.4f), Math.round(size.h * 1000 / 25.4f));
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(media)
                .setResolution(new PrintAttributes.Resolution("label", "203 dpi", 203, 203))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        printer.print("ICHNAIA · " + codes.size() + " 张标签", new PrintDocumentAdapter() {
            PrintAttributes layout;

            // Records the negotiated attributes for the next write. The content is reported as
            // changed whenever they differ from the previous ones, including the first layout when
            // old is null.
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes updated,
                                 CancellationSignal cancel, LayoutResultCallback result,
                                 Bundle metadata) {
                if (cancel.isCanceled()) {
                    result.onLayoutCancelled();
                    return;
                }
                layout = updated;
                // The page count is always the full number of codes; the ranges passed to onWrite
                // pick the subset that is written.
                result.onLayoutFinished(new PrintDocumentInfo.Builder("标签.pdf")
                        .setPageCount(codes.size())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                        !updated.equals(old));
            }

            @Override
            public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                CancellationSignal cancel, WriteResultCallback result) {
                // Copies the layout into a local before the work is handed off, so a later
                // onLayout cannot change attributes for a write already queued.
                PrintAttributes attributes = layout;
                BatchDesk.images.execute(() -> {
                    // The auto-close stream closes the descriptor when the write ends, on success
                    // or on failure.
                    try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                        pdf(output, ranges, cancel, attributes);
                    } catch (Exception | OutOfMemoryError e) {
                        if (cancel.isCanceled()) result.onWriteCancelled();
                        else result.onWriteFailed("无法打印，请保存 PDF 后导入标签机应用。");
                        return;
                    }
                    if (cancel.isCanceled()) result.onWriteCancelled();
                    else result.onWriteFinished(ranges);
                });
            }
        }, attributes);
    }
}
