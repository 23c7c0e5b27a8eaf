/*
 * Shows product rows with photos and exchanges product photos with the server. `add` and
 * `candidate` build rows whose image frame is filled by `image`: a hit in the shared in-memory
 * cache is shown at once, and a miss is fetched on the two-thread pool through
 * `exchange`/`picture`, downsampled, and delivered on the UI thread only if the activity's epoch
 * is unchanged. `forRecognition` decodes and EXIF-orients a picked content URI. `upload`
 * JPEG-encodes a bitmap, posts it through the same `exchange` path, and evicts the cached photo so
 * the next `image` call fetches again.
 */
package cn.torsatec.inventory;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class ProductView {
    /**
     * One pool serves both downloads and uploads, so at most two photo requests run at a time and
     * the rest wait in the queue.
     */
    private static final ExecutorService photos = Executors.newFixedThreadPool(2);
    /**
     * Entries are weighed in bitmap allocation bytes via sizeOf, so the limit of 5 * 1024 * 1024
     * means about 5 MiB of pixels rather than a count of photos.
     */
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(5 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    static void clear() { memory.evictAll(); }

    /**
     * Only a trailing " · " followed by one of the three pack words is removed, e.g. "X · 整条"
     * becomes "X" while "X · 其他" is unchanged. Titles name the photo on the server and in the
     * cache key, so the pack variants of one product share one photo.
     */
    static String title(String product) {
        return product.replaceFirst(" · (小包|整条|整件)$", "");
    }

    static String spec(String product) {
        // lastIndexOf takes only the final segment, so "A · B · 整件" yields "整件"; the + 3 skips the
        // separator itself.
        int separator = product.lastIndexOf(" · ");
        if (separator < 0) return "";
        String spec = product.substring(separator + 3);
        // Only this one product prefix gets expanded pack labels; any other spec text is returned
        // as found.
        if (product.startsWith("黄鹤楼（软红） · ")) {
            if (spec.equals("小包")) return "小包  ·  20 支";
            if (spec.equals("整条")) return "整条  ·  10 包 / 200 支";
        }
        return spec;
    }

    static void add(MainActivity activity, LinearLayout parent, String product) {
        LinearLayout row = activity.add(parent, activity.row(), 6);
        FrameLayout image = new FrameLayout(activity);
        image.setBackground(activity.shape(Screen.FIELD, 11, 0));
        image.setClipToOutline(true);
        // Narrow screens under 360dp get a 64dp square, all others 76dp.
        int side = activity.dp(
                activity.getResources().getConfiguration().screenWidthDp < 360 ? 64 : 76);
        row.addView(image, side, side);
        image(activity, image, product);

        LinearLayout text = activity.across(row, activity.column(), 12, 1);
        TextView name = activity.label(title(product), 17, Screen.INK, true);
        activity.add(text, name, 0);
        String specification = spec(product);
        if (!specification.isEmpty()) {
            activity.add(text, activity.label(specification, 14, Screen.MUTED, false), 5);
        }
    }

    /**
     * Builds a tappable candidate row and returns its name label. The whole row is exposed to
     * accessibility as one item, with the image and label hidden from it.
     */
    static TextView candidate(
            MainActivity activity, LinearLayout parent, String product,
            Consumer<String> select) {
        LinearLayout row = activity.add(parent, activity.row(), 6);
        activity.tappable(row, Screen.FIELD, 11, 0);
        activity.pad(row, 7, 6);
        FrameLayout image = new FrameLayout(activity);
        image.setBackground(activity.shape(Screen.BG, 8, 0));
        row.addView(image, activity.dp(58), activity.dp(66));
        TextView name = activity.across(
                row, activity.label(product, 15, Screen.INK, true), 10, 1);
        row.setContentDescription("选择 " + product);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The label's text is read at tap time, so if a caller changes the returned TextView,
        // select receives the new text rather than the original product.
        row.setOnClickListener(view -> select.accept(name.getText().toString()));
        image.setOnClickListener(view -> row.performClick());
        name.setOnClickListener(view -> row.performClick());
        // This runs after the frame's click listener is set, which makes the frame clickable, so
        // show() can forward taps from the ImageView that covers it.
        image(activity, image, product);
        return name;
    }

    private static void image(MainActivity activity, FrameLayout image, String product) {
        TextView placeholder = activity.label("正在载图", 12, Screen.MUTED, false);
        placeholder.setGravity(Gravity.CENTER);
        image.addView(placeholder, Screen.FILL, Screen.FILL);
        // Store, account and title are joined by newlines, so the same title under another store
        // or account is cached separately.
        String fingerprint = activity.storeName + "\n" + activity.account + "\n" + title(product);
        // A cache hit replaces the placeholder synchronously, with no background work.
        Bitmap cached = memory.get(fingerprint);
        if (cached != null) {
            show(activity, image, cached);
            return;
        }
        // Epoch and session are read on the UI thread before the task is queued; the task checks
        // the epoch later to detect changes made in the meantime.
        int generation = activity.epoch;
        String session = activity.sessionToken();
        photos.execute(() -> {
            Bitmap decoded = null;
            try {
                byte[] bytes = exchange(product, session, null);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                bounds.inSampleSize = 1;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The sample size doubles until the longer side is at most 640, e.g. 2000x1500
                // gives 2000, 1000, then 500 at inSampleSize 4. Undecodable bytes leave both sizes
                // at their defaults, so the loop ends at once.
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 640) {
                    bounds.inSampleSize *= 2;
                }
                bounds.inJustDecodeBounds = false;
                decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            } catch (Exception ignored) {
                // A missing or unreadable remote photo leaves the "no image" placeholder.
            }
            // The final copy lets the UI lambda capture the result.
            Bitmap result = decoded;
            activity.runOnUiThread(() -> {
                // If the epoch changed or the activity is going away, the result is dropped and is
                // not cached either.
                if (generation != activity.epoch || activity.isDestroyed()
                        || activity.isFinishing()) {
                    return;
                }
                if (result != null) {
                    memory.put(fingerprint, result);
                    show(activity, image, result);
                } else {
                    placeholder.setText("暂无图片");
                    placeholder.setCompoundDrawablePadding(activity.dp(4));
                    placeholder.setCompoundDrawablesWithIntrinsicBounds(
                            0, R.drawable.ic_parcel, 0, 0);
                }
            });
        });
    }

    /**
     * Replaces the placeholder with the bitmap. Clicks on the new view are forwarded only when the
     * frame is clickable, which is true for candidate rows and not for rows made by add.
     */
    private static void show(MainActivity activity, FrameLayout image, Bitmap bitmap) {
        image.removeAllViews();
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        if (image.isClickable()) view.setOnClickListener(item -> image.performClick());
        image.addView(view, Screen.FILL, Screen.FILL);
    }

    private static byte[] exchange(String product, String session, byte[] upload)
            throws IOException {
        // Any session that is not exactly 64 lowercase hex characters fails before a request is
        // made.
        if (session == null || !session.matches("[0-9a-f]{64}")) throw new IOException();
        byte[] bytes = Wire.request(
                upload != null, false, server -> picture(server, product, session, upload));
        // A download returning null means picture saw 404 or 401; that becomes a failure so the
        // caller shows the no-image placeholder.
        if (upload == null && bytes == null) {
            throw new IOException("No photo");
        }
        return bytes;
    }

    private static byte[] picture(
            String server, String product, String session, byte[] upload)
            throws IOException {
        // The plain title is URL-encoded into the query, so pack variants request the same photo.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                server + "/api/picture?name=" + URLEncoder.encode(title(product), "UTF-8"))
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx status falls outside 200–299 and is rejected
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Cookie", "ledger_session=" + session);
            if (upload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(upload.length);
                connection.setRequestProperty("Content-Type", "image/jpeg");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(upload);
                }
            }
            int status = connection.getResponseCode();
            // For downloads, 404 and 401 mean no photo rather than an error; uploads get no such
            // exception.
            if (upload == null && (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                return null;
            }
            if (status < 200 || status > 299) throw new IOException("image unavailable");
            String type = connection.getContentType();
            // Parameters after ";" are dropped before matching, so "image/png; q=1" passes as
            // "image/png". Downloads must be jpeg, png or webp, and uploads must answer with JSON.
            if (type == null || !type.split(";", 2)[0].trim().matches(
                    upload == null ? "image/(jpeg|png|webp)" : "application/json")) {
                throw new IOException("Unexpected photo response");
            }
            // A successful upload's response body is not read; only its type was checked.
            if (upload != null) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each write, so a body over 1 MiB fails before the
                    // buffer grows past that.
                    if (bytes.size() + count > 1024 * 1024) throw new IOException();
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens the URI twice, once for bounds only and once to decode, because the first stream is
     * used up.
     */
    private static Bitmap decode(MainActivity activity, Uri photo) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream inspect = activity.getContentResolver().openInputStream(photo)) {
            BitmapFactory.decodeStream(inspect, null, bounds);
        }
        // Zero or negative sizes mean the first pass could not read the image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        bounds.inSampleSize = 1;
        // Here the longer side is cut to at most 960, e.g. 4000x3000 needs inSampleSize 8 (4000/4
        // is still 1000), giving a 500x375 decode.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 960) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        try (InputStream read = activity.getContentResolver().openInputStream(photo)) {
            return BitmapFactory.decodeStream(read, null, bounds);
        }
    }

    static Bitmap forRecognition(MainActivity activity, Uri photo) throws IOException {
        // Only content-scheme URIs are accepted; null or any other scheme fails at once.
        if (photo == null || !ContentResolver.SCHEME_CONTENT.equals(photo.getScheme())) {
            throw new IOException();
        }
        Bitmap decoded = decode(activity, photo);
        if (decoded == null) throw new IOException();
        // A third stream reads EXIF orientation; if it is absent or unreadable, normal orientation
        // is kept.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream metadata = activity.getContentResolver().openInputStream(photo)) {
            if (metadata != null) {
                orientation = new ExifInterface(metadata).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException ignored) {
            // Unreadable orientation metadata must not prevent text recognition.
        }
        Matrix rotation = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> rotation.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> rotation.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> rotation.setRotate(-90);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotation.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotation.setScale(1, -1);
            // Transpose and transverse are a ±90° rotation followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                rotation.setRotate(90);
                rotation.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                rotation.setRotate(-90);
                rotation.postScale(-1, 1);
            }
            // Normal, undefined and unknown values return the decode untouched, with no copy.
            default -> { return decoded; }
        }
        Bitmap oriented = Bitmap.createBitmap(
                decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotation, true);
        // createBitmap can return its input, so the source is recycled only when a new bitmap was
        // made.
        if (oriented != decoded) decoded.recycle();
        return oriented;
    }

    static void upload(
            MainActivity activity, String product, Uri source, Bitmap selected) {
        // The session and cache key are taken on the calling thread, before the task runs.
        String session = activity.sessionToken();
        String fingerprint = activity.storeName + "\n" + activity.account + "\n" + title(product);
        activity.toast("正在更新本账号的商品图…");
        photos.execute(() -> {
            Bitmap bitmap = selected;
            try {
                // A bitmap already prepared by the caller is used as is; otherwise the source URI
                // is decoded with the 960 limit.
                if (bitmap == null) bitmap = decode(activity, source);
                if (bitmap == null) throw new IOException();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The JPEG at quality 84 must fit in 1 MiB, the same cap the download path
                // applies.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 84, bytes)
                        || bytes.size() > 1024 * 1024) {
                    throw new IOException();
                }
                exchange(product, session, bytes.toByteArray());
                // Eviction follows a successful post, so the next image() call for this product
                // fetches the new photo.
                memory.remove(fingerprint);
                activity.runOnUiThread(() -> {
                    // A toast is shown only while the activity is alive and the same session is
                    // still current.
                    if (activity.isDestroyed() || session == null
                            || !session.equals(activity.sessionToken())) return;
                    activity.toast("商品图已更新。重新打开详情即可查看。");
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || session == null
                            || !session.equals(activity.sessionToken())) return;
                    activity.toast("上传失败，请检查网络或选择较小的图片。");
                });
            }
        });
    }
}
