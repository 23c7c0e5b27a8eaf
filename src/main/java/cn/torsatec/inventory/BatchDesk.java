/*
 * Runs a multi-code scan, where one photo or one camera frame yields up to 100 distinct codes that
 * are checked and registered as a group. album opens the document picker and receive takes the
 * chosen image; it decodes the image on the background executor and, back on the UI thread, hands
 * the codes to begin. Camera results enter through preview. begin validates the codes, request
 * sends a preview (confirm false) and later a confirming request under the same id, and result
 * builds the full-screen review. Every asynchronous callback re-checks live(), so a reply that
 * arrives after the desk changes is dropped, and close() clears the group state and resumes the
 * desk.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

final class BatchDesk {
  /**
   * Request code used by album; receive only acts while picking is set, so a stray or repeated
   * delivery is ignored.
   */
  static final int PHOTO = 77;
  /**
   * A single worker thread, so image decodes never run concurrently and a second pick queues
   * behind the first.
   */
  static final ExecutorService images = Executors.newSingleThreadExecutor();
  /**
   * Statuses that advice forwards unchanged; any other server status is reported to ReturnAdvice
   * as "review".
   */
  private static final Set<String> REVIEW_STATUSES = new HashSet<>(Arrays.asList(
    "ready", "done", "matched", "repeat", "barcode", "restocked", "shared", "noorder",
    "changed", "corrected", "review", "unknown", "duplicate", "empty", "notfound"));

  final MainActivity activity;
  final ScanDesk desk;

  /**
   * Set only in mode 0, from activity.receipt. It is attached to every request and compared with
   * each reply.
   */
  private Receipt receipt;
  /**
   * picking spans the time from launching the picker to receive. waiting is true while a batch
   * request is in flight and blocks new requests, exports and label choices.
   */
  boolean picking, waiting;
  /**
   * id is a new UUID for each group and each label change. Retries and the confirming request
   * reuse it, which the retry note relies on to avoid double counting.
   */
  String id, source, place, order;
  /**
   * Product name chosen for blank labels; it is sent only when non-empty and is reset by begin.
   */
  private String labelName = "";
  /**
   * Distinct codes in first-seen order. Reply item i is read as the result for values.get(i), so
   * the reply must keep this order and length.
   */
  List<String> values;
  Bitmap photo;
  /**
   * Code positions found in the picture. The same text at several anchors counts as extra
   * positions of one code.
   */
  List<MultiQr.Anchor> anchors = Collections.emptyList();

  BatchDesk(ScanDesk desk) { this.desk = desk; activity = desk.activity; }

  /**
   * Holds only while this object is still the desk's active group and the desk is still the
   * activity's live desk. Every callback checks it before touching UI or state.
   */
  private boolean live() {
    return !desk.dead && activity.desk == desk && this == desk.group && !activity.isDestroyed() && !activity.isFinishing();
  }

  void album() {
    // Returns silently while another operation is busy or the desk is not ready, so a tap never
    // starts a second review.
    if (!live() || desk.busy() || !desk.ready()) return;
    activity.hideKeyboard();
    // Set before launching the picker so receive accepts the result. On launch failure it is
    // cleared and close undoes beginReview.
    picking = true;
    desk.beginReview();
    var pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    try { activity.startActivityForResult(pick, PHOTO); }
    catch (RuntimeException ignored) {
      picking = false; close(); activity.toast("无法打开相册，请用相机批扫。");
    }
  }

  void receive(Uri uri) {
    if (!picking || !live()) return;
    picking = false;
    // A cancelled pick (null) or a non-content URI ends the review and resumes scanning without
    // decoding.
    if (uri == null || !"content".equals(uri.getScheme())) { close(); return; }
    progress("正在从图片读取二维码…");
    // Location is captured on the UI thread now, not when decoding finishes.
    var place = activity.location.capture();
    images.execute(() -> {
      var batch = new MultiQr.Batch();
      Bitmap preview = null;
      // Failures, including OutOfMemoryError, are swallowed. Codes already added to the batch are
      // still used: if only the thumbnail rotation fails, the group proceeds without a photo.
      try { preview = decode(uri, batch); } catch (Exception | OutOfMemoryError ignored) { }
      var decoded = batch.results();
      var thumbnail = preview;
      activity.runOnUiThread(() -> {
        if (!live()) return;
        // close must run before anchors and photo are assigned, because it clears both. begin then
        // opens the review again.
        close();
        if (decoded.isEmpty()) {
          activity.toast("没有读到二维码，请换一张清晰的近照。");
        } else {
          anchors = batch.anchors();
          photo = thumbnail;
          begin(decoded, "image", place);
        }
      });
    });
  }

  /**
   * Opens the URI three times: once for bounds, once for pixels and once for EXIF. It fills batch
   * with a luminance image and returns an upright thumbnail of at most 720 px, or null.
   */
  private Bitmap decode(Uri uri, MultiQr.Batch batch) throws IOException {
    var options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (var stream = activity.getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(stream, null, options);
    }
    // Images under 20 px or over 32768 px on either edge are rejected before any pixels are
    // decoded.
    if (options.outWidth < 20 || options.outHeight < 20
        || options.outWidth > 32_768 || options.outHeight > 32_768) throw new IOException();
    // Halve the sample size until the decoded image fits the pixel and edge limits.
    options.inSampleSize = 1;
    // Example: for 4000×3000, sample 1 gives 12,000,000 pixels, over 4,500,000. Sample 2 gives
    // 2000×1500 = 3,000,000, and 2000 ≤ 3072, so the loop stops at 2.
    while ((long) options.outWidth * options.outHeight / options.inSampleSize / options.inSampleSize > 4_500_000L
           || Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 3_072) {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    // RGB_565 halves memory per pixel; getPixels still returns ARGB ints, so the luminance math
    // below is unchanged.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap source;
    try (var stream = activity.getContentResolver().openInputStream(uri)) {
      source = BitmapFactory.decodeStream(stream, null, options);
    }
    if (source == null) throw new IOException();
    var width = source.getWidth();
    var height = source.getHeight();
    // One byte per pixel in row-major order, the layout PlanarYUVLuminanceSource expects with a
    // full-frame crop.
    var luminance = new byte[width * height];
    // Reading a single row at a time avoids holding a second full-size int copy of the image.
    var row = new int[width];
    Bitmap thumbnail = null;
    try {
      for (int y = 0; y < height; y++) {
        source.getPixels(row, 0, width, 0, y, width, 1);
        for (int x = 0; x < width; x++) {
          var pixel = row[x];
          // Approximate luminance as (R + 2G + B) / 4.
          luminance[y * width + x] = (byte)(((pixel >> 16 & 255) + (pixel >> 8 & 255) * 2 + (pixel & 255)) >> 2);
        }
      }
      // The scale is capped at 1, so small images are never enlarged. Example: 2000×1500 gives
      // 0.36, which makes a 720×540 thumbnail. Math.max(1, …) keeps each side at least 1 px.
      var scale = Math.min(1f, 720f / Math.max(width, height));
      try {
        thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)),
          Math.max(1, Math.round(height * scale)), true);
      } catch (OutOfMemoryError ignored) { }
    } catch (Throwable e) { if (source != null) source.recycle(); throw e; }
    // createScaledBitmap can return the source itself when the size is unchanged, so the source is
    // recycled only when it is a different bitmap.
    if (source != thumbnail) source.recycle();
    var orientation = ExifInterface.ORIENTATION_NORMAL;
    // Any EXIF read failure leaves the orientation as normal (0°).
    try (var stream = activity.getContentResolver().openInputStream(uri)) {
      orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL);
    } catch (Exception ignored) { }
    // Mirrored orientations map to their rotation only and the flip is ignored; a plain horizontal
    // flip falls to 0.
    int rotation = switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90;
      case ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180;
      case ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270;
      default -> 0;
    };
    // The luminance stays in the file's stored orientation, and the EXIF rotation is passed
    // alongside it.
    batch.add(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false), rotation);
    // Only the thumbnail is physically rotated. The unrotated copy is recycled in finally, even if
    // the rotation throws.
    if (thumbnail != null && rotation != 0) {
      var matrix = new Matrix();
      matrix.setRotate(rotation);
      try { return Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, false); }
      finally { thumbnail.recycle(); }
    }
    return thumbnail;
  }

  void preview(List<String> decoded, String source, List<MultiQr.Anchor> found) {
    preview(decoded, source, found, null);
  }

  /**
   * Entry for codes decoded elsewhere, with their anchors and an optional image. It has the same
   * guards as album, and location is captured at call time.
   */
  void preview(List<String> decoded, String source, List<MultiQr.Anchor> found, Bitmap image) {
    if (!live() || desk.busy() || !desk.ready()) return;
    photo = image;
    anchors = found;
    begin(decoded, source, activity.location.capture());
  }

  private void begin(List<String> decoded, String source, String place) {
    // If a customer must be chosen first, the group is abandoned and scanning resumes.
    if (desk.needsCustomer()) { close(); return; }
    receipt = desk.mode == 0 ? activity.receipt : null;
    var distinct = new LinkedHashSet<String>();
    for (var value : decoded) {
      // Null and blank values are skipped rather than rejected, and exact duplicates collapse in
      // the LinkedHashSet.
      if (value == null || value.trim().isEmpty()) continue;
      // One overlong value rejects the whole group, and nothing is sent.
      if (value.length() > 1_024) {
        photo = null;
        activity.toast("存在过长的码，本组未登记，请分开扫描。");
        return;
      }
      distinct.add(value);
    }
    // Example: three positions holding one code give one distinct value, which passes. 101
    // distinct codes fail.
    if (distinct.isEmpty() || distinct.size() > 100) {
      photo = null;
      activity.toast("每组请放入 1 至 100 个不同的码。");
      return;
    }
    id = UUID.randomUUID().toString();
    values = new ArrayList<>(distinct);
    this.source = source;
    this.place = place;
    labelName = "";
    // The order number is read once here, so later edits to the field do not affect this group's
    // requests.
    order = desk.order != null ? desk.order.getText().toString().trim() : "";
    desk.beginReview();
    request(false);
  }

  /**
   * Setting values to null makes pending export and label-chooser callbacks return without acting.
   */
  private void close() {
    photo = null;
    anchors = Collections.emptyList();
    values = null;
    desk.closeReview();
    desk.resume();
  }

  /**
   * Replaces whatever overlay is showing. It is not cancelable, so Back cannot dismiss a request
   * in progress.
   */
  private void display(LinearLayout body) {
    if (activity.overlay != null) activity.overlay.dismiss();
    activity.overlay = activity.dialog(body);
    activity.overlay.setCancelable(false);
  }

  private void progress(String title) {
    var body = activity.column();
    activity.title(body, title);
    activity.note(body, "请稍候", 10);
    display(body);
  }

  /**
   * register=false asks for a preview; true registers the group under the same id. The waiting
   * guard drops repeated taps on Retry or Confirm.
   */
  private void request(boolean register) {
    if (waiting || !live()) return;
    waiting = true;
    progress(register ? "正在登记本组…" : "正在核对 " + values.size() + " 个不同码…");
    var data = MainActivity.obj("id", id, "mode", ScanDesk.DIRECTIONS[desk.mode],
      "source", source, "confirm", register, "place", place, "order", order,
      "codes", new JSONArray(values));
    if (!labelName.isEmpty()) {
      try { data.put("labelName", labelName); }
      catch (JSONException e) { waiting = false; close(); return; }
    }
    if (receipt != null) receipt.attach(data);
    activity.request("batch", data, result -> {
      // When no longer live, waiting is left set, which keeps this stale group from sending again.
      if (!live()) return;
      waiting = false;
      var items = result.json.optJSONArray("items");
      var customerMismatch = result.ok() && receipt != null && !receipt.matches(result.json);
      // Items must match values one-to-one, because result and export index values by item
      // position. A count mismatch is treated as a failure.
      if (!result.ok() || customerMismatch || items == null || items.length() != values.size()) {
        var body = activity.column();
        activity.title(body, register ? "本组结果待核对" : "未取得预览");
        activity.note(body, customerMismatch ? "入库客户或单据不一致，请先核对流水。"
            : result.status == 404 ? "请先更新库存服务器。" : result.error(), 10);
        if (register) activity.note(body, "重试使用同一批次，不重复扣加。若退出，请先查流水。", 8);
        // Retry repeats the same kind of request with the same id.
        activity.add(body, activity.button("重试本组", true, () -> request(register)), 14);
        activity.add(body, activity.button(register ? "关闭并稍后查流水" : "取消", false, this::close), 8);
        display(body);
        return;
      }
      desk.update();
      result(items, register);
    });
  }

  /**
   * Statuses counted as success in totals, grouping colours and export.
   */
  static boolean positive(String status) {
    return Arrays.asList("ready", "done", "matched").contains(status);
  }

  private void advice(LinearLayout body, JSONArray items, Map<String, Integer> duplicates) {
    // Shown only to admins and managers. numbers holds a 1-based ordinal repeated once per extra
    // position; for example, code 3 seen at three spots adds 3 twice.
    if (!activity.admin && !activity.manager) return;
    var statuses = new JSONArray();
    var numbers = new JSONArray();
    var needed = false;
    for (int i = 0; i < items.length(); i++) {
      var status = items.optJSONObject(i).optString("status");
      statuses.put(REVIEW_STATUSES.contains(status) ? status : "review");
      if (!positive(status)) needed = true;
      var count = duplicates.getOrDefault(values.get(i), 0);
      for (int n = 0; n < count; n++) numbers.put(i + 1);
    }
    // Advice is needed when any item is not positive or any code repeats in the picture.
    needed = needed || numbers.length() > 0;
    ReturnAdvice.batch(activity, body, ScanDesk.DIRECTIONS[desk.mode], statuses, numbers, needed);
  }

  /**
   * Writes one row per item, or only non-positive items when excludePositive is set. A code with
   * extra picture positions gets an extra abnormal row carrying that count, even when filtering.
   */
  private void export(JSONArray items, Map<String, Integer> duplicates, boolean saved, boolean excludePositive) {
    if (!live() || waiting || values == null) return;
    var table = new CsvExport.Table(excludePositive ? "批扫异常" : "批扫清单",
      "操作", "阶段", "清单序号", "分类", "商品品规", "结果", "数量（件）",
      "关联时间（北京时间）", "入库客户", "开单时间（北京时间）").numbers(3, 7).dates(8, 10);
    var operation = ScanDesk.MODES[desk.mode];
    // Mode 2 rows are marked verification-only. Otherwise the stage reflects whether the group was
    // registered.
    var stage = desk.mode == 2 ? "仅核验" : saved ? "登记结果" : "预览";
    for (int i = 0; i < items.length(); i++) {
      var item = items.optJSONObject(i);
      var code = values.get(i);
      var status = item.optString("status");
      var name = CsvExport.safe(item.optString("name"), code);
      var ordinal = Integer.toString(i + 1);
      // An empty name after CsvExport.safe is shown as an unidentified product.
      if (name.isEmpty()) name = "未识别品种";
      var positive = positive(status);
      var customerName = receipt == null ? "" : CsvExport.safe(receipt.name, code);
      var openedTime = receipt == null ? "" : Codes.time(receipt.time);
      if (!excludePositive || !positive) {
        table.row(operation, stage, ordinal, positive ? "正常" : "异常",
          name, label(status, desk.mode), "1", CsvExport.safe(Codes.time(item.optString("time")), code),
          customerName, openedTime);
      }
      int duplicate = duplicates.getOrDefault(code, 0);
      if (duplicate > 0) {
        table.row(operation, stage, ordinal, "异常", name,
          "同码额外位置，未重复登记", Integer.toString(duplicate), "",
          customerName, openedTime);
      }
    }
    activity.exports.save(table);
  }

  /**
   * The mode supplies the operation word for ready and done. Statuses not listed, including those
   * missing from REVIEW_STATUSES, fall back to the pending text.
   */
  static String label(String status, int mode) {
    var operation = ScanDesk.MODES[mode];
    return switch (status) {
      case "ready" -> "可" + operation;
      case "done" -> "已" + operation;
      case "matched" -> "商品与订单记录吻合";
      case "repeat" -> "同画面重码，逐件复核";
      case "barcode" -> ReturnCheck.reason(status);
      case "unassigned" -> mode == 0 ? "空白标签待选品" : "标签尚未入库";
      case "invalidlabel" -> "标签无效或不属于本账号";
      case "duplicate" -> "重复码";
      case "empty" -> "库存不足";
      case "notfound" -> "未匹配出库";
      case "changed" -> mode == 2 ? ReturnCheck.reason(status) : "库存已变化";
      case "restocked", "shared", "noorder", "corrected", "review" -> ReturnCheck.reason(status);
      case "unknown" -> "品种待确认";
      default -> "待核对";
    };
  }

  /**
   * Shows the anchors over the photo when one exists and only the numbered marks when it does not.
   */
  private void diagram(LinearLayout body, JSONArray items) {
    if (anchors.isEmpty()) return;
    var label = activity.label(photo == null ? "点编号看品种和结果" : "点标记看详情  ·  双击放大",
      13, Screen.MUTED, false);
    label.setGravity(Gravity.CENTER);
    activity.pad(label, 6, 2);
    var view = new ArReview(activity, photo, anchors, values, items, desk.mode, label);
    var configuration = activity.getResources().getConfiguration();
    var width = configuration.screenWidthDp - activity.margin() * 2;
    // Height follows the photo's aspect ratio, or 0.72 of the width without one, and is clamped to
    // between 168 dp and 56% of the screen height. Example: 360 dp wide with a 720×540 photo gives
    // 270 dp.
    var height = photo == null ? Math.round(width * 0.72f)
      : Math.round((float) width * photo.getHeight() / photo.getWidth());
    height = Math.max(168, Math.min(height, Math.round(configuration.screenHeightDp * 0.56f)));
    body.addView(view, new LinearLayout.LayoutParams(Screen.FILL, activity.dp(height)));
    activity.add(body, label, 6);
  }

  /**
   * Builds a fixed header, a scrolling body and a fixed footer, so the confirm buttons stay
   * visible however long the body grows.
   */
  private LinearLayout reviewPage(String action, int positions, int codes, int identified,
                                 LinearLayout body, LinearLayout footer) {
    var page = activity.column();
    page.setBackgroundColor(Screen.BG);
    page.setFocusableInTouchMode(true);
    var header = activity.add(page, activity.column(), 0);
    activity.pad(header, activity.margin(), 10);
    var title = activity.add(header, activity.row(), 0);
    activity.across(title, activity.label(action, 18, Screen.INK, true), 0, 1f);
    var positionText = Integer.toString(positions);
    var number = new SpannableString(positionText + " 个码位");
    // Only the digits of the position count are enlarged and coloured, not the " 个码位" suffix.
    number.setSpan(new RelativeSizeSpan(2f), 0, positionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    number.setSpan(new ForegroundColorSpan(Screen.ACCENT), 0, positionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    activity.across(title, activity.label("", 14, Screen.INK, true), 8, 0f).setText(number);
    activity.note(header, codes + " 个不同码  ·  已识别 " + identified + " 个品种", 2);
    if (receipt != null) {
      var customer = activity.add(header, activity.label("入库客户  " + receipt.name, 14, Screen.INK, true), 4);
      customer.setSingleLine(true);
      customer.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
    var scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    // Zero height with weight 1 lets the scroll view take exactly the space between header and
    // footer.
    page.addView(scroll, new LinearLayout.LayoutParams(Screen.FILL, 0, 1f));
    body.setPadding(activity.dp(activity.margin()), 0, activity.dp(activity.margin()), activity.dp(18f));
    scroll.addView(body, new FrameLayout.LayoutParams(Screen.FILL, Screen.WRAP));
    var divider = new View(activity);
    divider.setBackgroundColor(Screen.LINE);
    page.addView(divider, new LinearLayout.LayoutParams(Screen.FILL, Math.max(1, activity.dp(0.5f))));
    footer.setBackgroundColor(Screen.SURFACE);
    activity.pad(footer, activity.margin(), 10);
    activity.add(page, footer, 0);
    return page;
  }

  /**
   * Shows page in a full-screen dialog that replaces the current overlay.
   */
  private void showReview(LinearLayout page) {
    if (activity.overlay != null) activity.overlay.dismiss();
    var dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_NoActionBar).create();
    activity.overlay = dialog;
    dialog.setCancelable(false);
    var window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Screen.BG));
    window.setStatusBarColor(Screen.PINE);
    window.setNavigationBarColor(Screen.PINE);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
      | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // From API 30 the window draws edge to edge, and the page pads itself by system bars, cutout
    // and keyboard insets, so the footer stays above the keyboard.
    if (Build.VERSION.SDK_INT >= 30) {
      window.setDecorFitsSystemWindows(false);
      page.setOnApplyWindowInsetsListener((view, insets) -> {
        var bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    dialog.show();
    // Content is set after show() so it replaces the dialog's default layout.
    dialog.setContentView(page, new ViewGroup.LayoutParams(Screen.FILL, Screen.FILL));
    // AlertDialog may set this flag, which would stop the quantity field from raising the
    // keyboard.
    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    window.setLayout(-1, -1);
    // Focus goes to the page rather than the quantity field, so the keyboard stays hidden on open.
    page.requestFocus();
    page.requestApplyInsets();
  }

  private void metric(LinearLayout row, String text, int color, int background, int gap) {
    var view = activity.across(row, activity.label(text, 15, color, true), gap, 1f);
    view.setGravity(Gravity.CENTER);
    view.setBackground(activity.shape(background, 11, 0));
    activity.pad(view, 5, 10);
  }

  private void warning(LinearLayout body, String text) {
    var view = activity.add(body, activity.label(text, 14, Screen.RED, true), 8);
    view.setBackground(activity.shape(Screen.DANGER, 10, 0));
    activity.pad(view, 11, 9);
  }

  /**
   * recorded is true for a register reply and false for a preview. In mode 2, the item statuses
   * are rewritten in place before anything is counted.
   */
  private void result(JSONArray items, boolean recorded) {
    var total = items.length();
    var verify = desk.mode == 2;
    var visible = new HashSet<String>();
    // Codes seen at more than one position in the picture, with their extra counts.
    var duplicates = new LinkedHashMap<String, Integer>();
    // Example: anchors A, B, A, A give visible {A, B} and duplicates {A: 2}.
    for (var anchor : anchors)
      if (!visible.add(anchor.text)) duplicates.merge(anchor.text, 1, Integer::sum);
    if (verify) for (int i = 0; i < total; i++) {
      var item = items.optJSONObject(i);
      if (item != null && "matched".equals(item.optString("status"))) {
        // A matched item's risk decides its shown status. A null risk becomes review, and a code
        // repeated in the picture becomes repeat. An empty risk without an order becomes noorder,
        // and an empty risk with an order stays matched.
        var status = item.isNull("risk") ? "review" : item.optString("risk");
        if (duplicates.containsKey(values.get(i))) status = "repeat";
        else if (order.isEmpty() && status.isEmpty()) status = "noorder";
        if (!status.isEmpty()) {
          // Any risk outside the known set is shown as review.
          if (!Arrays.asList("repeat", "barcode", "restocked", "shared", "noorder", "changed",
              "corrected").contains(status)) status = "review";
          try { item.put("status", status); } catch (JSONException e) { close(); activity.toast("请重新核验本组。"); return; }
        }
      }
    }
    // Items sharing both status and name form one card, in first-seen order.
    var groups = new LinkedHashMap<String, List<Integer>>();
    var products = new LinkedHashSet<String>();
    var positive = 0;
    var ready = 0;
    var unassigned = 0;
    for (int i = 0; i < total; i++) {
      var item = items.optJSONObject(i);
      // A missing item aborts the review, since the counts below would be wrong.
      if (item == null) { close(); activity.toast("请查流水核对本组。"); return; }
      var status = item.optString("status");
      var name = item.optString("name");
      if (!name.isEmpty()) products.add(ProductView.title(name));
      if (positive(status)) positive++;
      if ("ready".equals(status)) ready++;
      if ("unassigned".equals(status)) unassigned++;
      groups.computeIfAbsent(status + "\n" + name, key -> new ArrayList<>()).add(i);
    }
    // Example: 5 anchors holding 3 distinct texts give 2 extra positions.
    var extraPositions = anchors.size() - visible.size();
    // Without anchors, each distinct code counts as one position.
    var positions = anchors.isEmpty() ? total : anchors.size();
    var summary = positions + " 个码位  ·  " + total + " 个不同码";
    var operation = ScanDesk.MODES[desk.mode];
    // True when the codes sent outnumber the distinct codes marked in the picture. Recording is
    // then blocked and a rescan is asked for.
    var changed = !anchors.isEmpty() && visible.size() < total;
    var primary = verify ? "吻合"
      : recorded ? "已" + operation : changed ? "已找到" : "可" + operation;
    var successLabel = primary + " " + positive + " 件";
    // Example: 10 codes with 8 positive and 2 extra positions give 4 pending.
    var pendingCount = total - positive + extraPositions;
    var pendingLabel = (verify || !recorded ? "需核对 " : "未登记 ")
      + pendingCount + " 件";
    var review = verify ? "批量核验"
      : recorded ? "批量" + operation + "结果" : "批量" + operation + "预览";
    var body = activity.column();
    var footer = activity.column();
    var page = reviewPage(review, positions, total, products.size(), body, footer);
    diagram(body, items);
    var totals = activity.add(body, activity.row(), anchors.isEmpty() ? 0 : 10);
    metric(totals, successLabel, Screen.GREEN, Screen.SOFT, 0);
    metric(totals, pendingLabel, pendingCount > 0 ? Screen.RED : Screen.MUTED,
      pendingCount > 0 ? Screen.DANGER : Screen.FIELD, 8);
    if (changed) warning(body, "画面有变化，部分商品未标记。本组未登记，请保持静止并重扫。");
    if (extraPositions > 0) activity.add(body, activity.label("含 " + extraPositions + " 个同码位置"
      + (verify ? "，请分开核对" : "，不重复登记"), 13, Screen.RED, false), 7);
    if (!order.isEmpty()) activity.add(body, activity.label("订单  " + order, 14, Screen.INK, true), 10);
    if (receipt != null) activity.note(body, receipt.name + "  ·  " + receipt.when(), 8);
    // receipt is non-null only in mode 0. The chooser is offered for previews with blank labels,
    // or to change an already chosen label.
    if (!recorded && !changed && receipt != null && (unassigned > 0 || !labelName.isEmpty())) {
      if (!labelName.isEmpty()) activity.add(body, activity.label("空白标签  " + labelName, 15, Screen.INK, true), 9);
      activity.note(body, "只为本组空白标签设置同一品规。不同品规请分开扫。", 7);
      var confirmedId = id;
      activity.add(body, activity.button(unassigned > 0
          ? "为 " + unassigned + " 张空白标签选品" : "更换空白标签品规", unassigned > 0, () ->
        desk.choose("", name -> {
          // The captured id makes a chooser result for an older group, or one arriving after a new
          // preview started, do nothing.
          if (!live() || waiting || values == null || !confirmedId.equals(id)) return;
          labelName = name;
          // A new id is used because a different label choice changes what the group would
          // register.
          id = UUID.randomUUID().toString();
          request(false);
        })), 9);
    }
    // Confirming is possible only for a non-verify preview of an unchanged picture with at least
    // one ready item.
    var record = !verify && !recorded && !changed && ready > 0;
    var closeRow = activity.row();
    activity.across(closeRow, activity.button(verify || recorded ? "完成" : "取消并重扫",
      !record, this::close), 0, 1f).setMinHeight(activity.dp(50f));
    if (record) {
      var quantity = activity.add(body, activity.input("实物件数（可不填）", false), 10);
      quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
      quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
      quantity.setOnEditorActionListener((view, action, event) -> {
        if (action != EditorInfo.IME_ACTION_DONE) return false;
        activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
        page.requestFocus();
        return true;
      });
      var hint = activity.note(footer, "", 0);
      hint.setVisibility(View.GONE);
      hint.setGravity(Gravity.CENTER);
      hint.setPadding(0, 0, 0, activity.dp(8f));
      hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      var confirm = activity.across(closeRow, activity.button("确认" + operation + " " + ready + " 件", true, () ->
        request(true)), 9, 1.45f);
      confirm.setMinHeight(activity.dp(50f));
      // Confirm stays enabled for an empty field or a count equal to positions. With 12 positions,
      // 14 shows 2 missing and 10 shows 2 extra. Text that does not parse leaves 0, which asks for
      // a positive integer.
      activity.watch(quantity, () -> {
        var text = quantity.getText().toString().trim();
        int counted = 0;
        try { counted = Integer.parseInt(text); } catch (Exception ignored) { }
        var valid = text.isEmpty() || counted == positions;
        activity.enable(confirm, valid);
        hint.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        hint.setTextColor(valid ? Screen.GREEN : Screen.RED);
        hint.setText(valid ? "实物件数与码位数一致"
          : counted < 1 ? "请填写正整数"
            : counted > positions ? "还差 " + (counted - positions) + " 个码位，请重扫"
              : "多出 " + (positions - counted) + " 个码位，请核对");
      });
    }
    activity.add(footer, closeRow, 0);
    var footerRow = activity.add(body, activity.row(), 8);
    var footnote = verify ? "仅核对本账号的出库记录，库存不变。请复核同码实物和包装封签。"
      : recorded ? "可导出本批登记结果。"
        : "请核对实物，未读到的码不会显示。";
    activity.across(footerRow, activity.label(footnote, 13, Screen.MUTED, false), 0, 1f);
    // The scope choice appears only when something is pending; otherwise the full list is exported
    // directly.
    boolean pending = pendingCount > 0;
    activity.across(footerRow, activity.exports.button(() -> {
      if (!live() || waiting || values == null) return;
      if (!pending) { export(items, duplicates, recorded, false); return; }
      // The choice is applied only if the same review is still showing, so a late tap after
      // closing exports nothing.
      var owner = activity.overlay;
      new AlertDialog.Builder(activity).setTitle("选择导出范围")
        .setItems(new String[] { "全部清单", "仅异常和重码" }, (dialog, choice) -> {
          if (activity.overlay == owner && owner.isShowing())
            export(items, duplicates, recorded, choice == 1);
        }).setNegativeButton("取消", null).show();
    }), 8, 0f);
    advice(body, items, duplicates);
    var grouped = activity.add(body, activity.row(), 17);
    activity.across(grouped, activity.label("品种与包装", 16, Screen.INK, true), 0, 1f);
    // Two passes put all positive groups before the others.
    for (var positivePass : new boolean[] { true, false })
      for (var indexes : groups.values()) {
        var first = items.optJSONObject(indexes.get(0));
        var status = first.optString("status");
        var name = first.optString("name");
        if (positive(status) != positivePass) continue;
        var card = activity.add(body, activity.column(), 8);
        activity.tappable(card, Screen.SURFACE, 14, 0);
        activity.pad(card, 14, 13);
        var resultColor = positivePass ? Screen.GREEN : Screen.RED;
        var heading = activity.add(card, activity.row(), 0);
        activity.across(heading, activity.label(name.isEmpty() ? "未识别品种" : name, 15, Screen.INK, true), 0, 1f);
        var hint = activity.across(heading, activity.label("展开", 13, Screen.ACCENT, false), 8, 0f);
        activity.add(card, activity.label(label(status, desk.mode) + "   × " + indexes.size() + " 件",
          14, resultColor, true), 5);
        var extras = 0;
        for (var index : indexes) extras += duplicates.getOrDefault(values.get(index), 0);
        var details = activity.add(card, activity.column(), 4);
        details.setVisibility(View.GONE);
        final var skipped = extras;
        card.setOnClickListener(clicked -> {
          // Details are built on the first tap only; later taps just toggle visibility.
          if (details.getChildCount() == 0) {
            if (skipped > 0) activity.add(details, activity.label("同码跳过 " + skipped + " 件",
              13, Screen.RED, true), 5);
            if (!name.isEmpty()) ProductView.add(activity, details, name);
            for (var index : indexes) {
              var item = items.optJSONObject(index);
              activity.add(details, activity.label("第 " + (index + 1) + " 件", 13, Screen.INK,
                true), 10);
              if (item.optJSONObject("previousScan") != null) ScanLocation.previous(activity, details, item, false);
              else activity.note(details, "尚无上次扫码", 4);
              if (!item.optString("time").isEmpty()) activity.note(details,
                (verify ? "出库时间  " : "登记时间  ") + Codes.time(item.optString("time")), 4);
            }
          }
          var opening = details.getVisibility() == View.GONE;
          details.setVisibility(opening ? View.VISIBLE : View.GONE);
          hint.setText(opening ? "收起" : "展开");
        });
      }
    if (!verify && groups.keySet().stream().anyMatch(key -> key.startsWith("unknown\n")))
      activity.note(body, "品种待确认的商品，请切回单扫选择品规。", 9);
    // Desk counters change only for registered or verified groups, never for previews. The receipt
    // quantity grows only when something was registered.
    if (recorded || verify) {
      if (recorded && receipt != null) receipt.quantity += positive;
      desk.success += positive;
      desk.skips += pendingCount;
      desk.update();
      desk.feedback.removeAllViews();
      activity.title(desk.feedback, summary);
      activity.add(desk.feedback, activity.label(successLabel, 16, Screen.GREEN, true), 8);
      activity.add(desk.feedback, activity.label(pendingLabel, 16, Screen.RED, true), 5);
      for (var group : groups.values()) {
        var first = items.optJSONObject(group.get(0));
        var status = first.optString("status");
        var name = first.optString("name");
        activity.add(desk.feedback, activity.label((name.isEmpty() ? "未识别品种" : name)
          + "   " + label(status, desk.mode) + " " + group.size() + " 件", 14,
          positive(status) ? Screen.GREEN : Screen.RED, true), 8);
      }
    }
    if (recorded || verify) desk.surface.lastGroup(successLabel, pendingLabel);
    // The page is shown only after every view is built.
    showReview(page);
  }
}
