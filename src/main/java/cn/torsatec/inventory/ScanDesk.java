/*
 * Runs the scanning screen: it builds the camera, scanner-gun and order-reference controls, turns
 * each scanned value into a Job, and works through a queue of jobs one at a time. pump hands the
 * head of the pending queue to lookup, which asks the server about it. Depending on mode and
 * reply, the job then goes to save and send, to an edit, verify or retry dialog, or straight to
 * finish. finish counts the outcome, shows feedback, dequeues the job and pumps the next one. The
 * dead, running and reviewing flags gate every entry point, and mode 0 needs a receipt on the
 * activity before anything can be scanned.
 */
package cn.torsatec.inventory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScanDesk {
    /**
     * Both arrays are indexed by mode (0, 1, 2); DIRECTIONS supplies the value sent to the server
     * as "mode" in lookups and as "direction" in records.
     */
    static final String[] MODES = {"入库", "出库", "退货核验"};
    static final String[] DIRECTIONS = {"in", "out", "check"};
    final MainActivity activity;
    ScanSurface surface;
    CameraScanner camera;
    BatchDesk group;
    Switch automatic;
    GunField gun;
    EditText order;
    TextView torch;
    TextView go;
    TextView status;
    TextView progress;
    LinearLayout feedback;
    PackageChoices choices;
    /**
     * Index into MODES and DIRECTIONS; changed only by reset, which also reloads the counters when
     * it changes.
     */
    int mode;
    /**
     * Finished-job counters for the current screen; in mode 0 update copies them into the receipt
     * and restoreCounts reads them back, so they follow the receipt across redraws.
     */
    int success;
    int skips;
    /**
     * True from pump until finish, while the head job is looked up, edited or saved; it keeps pump
     * from starting a second job.
     */
    boolean running;
    /**
     * True while a job or document dialog is open; ready, pump, resume and arm all refuse to act
     * while it is set.
     */
    boolean reviewing;
    /**
     * Set only by permission when the camera is granted and allowed; listeners ignore camera
     * events unless it is true.
     */
    boolean enabledCamera;
    /**
     * Set once by destroy and never cleared; request callbacks and posted runnables check it so
     * late results do nothing.
     */
    boolean dead;
    /**
     * FIFO of scans; the head is the job in flight and stays queued until finish removes it, so
     * the counter shown includes the active job.
     */
    private final ArrayDeque<Job> pending = new ArrayDeque<>();
    /**
     * Order-field text kept across redraws of the same mode; reset clears it when the mode
     * changes.
     */
    String reference = "";
    /**
     * Only modes 0 and 1 have an entry, so a mode 2 job always has quick false (mode <
     * quickByMode.length fails).
     */
    private final boolean[] quickByMode = {true, true};
    /**
     * Non-null while the catalog dialog from choose is open; choose and the change-product button
     * refuse to open a second one.
     */
    private AlertDialog catalogDialog;

    ScanDesk(MainActivity activity) {
        this.activity = activity;
        restoreCounts();
    }

    /**
     * Counters start at zero; only in mode 0 with a chosen receipt are they replaced by that
     * receipt's saved counts.
     */
    private void restoreCounts() {
        success = 0;
        skips = 0;
        if (mode == 0 && activity.receipt != null) {
            success = activity.receipt.success;
            skips = activity.receipt.skips;
        }
    }

    boolean needsCustomer() { return mode == 0 && activity.receipt == null; }

    /**
     * Gate for scan actions; when a mode 0 receipt is missing it opens the customer chooser as a
     * side effect and still returns false.
     */
    boolean ready() {
        if (dead || reviewing) return false;
        if (needsCustomer()) { chooseCustomer(); return false; }
        return true;
    }

    void chooseCustomer() {
        if (startDocument()) new ReceiptDesk(this).choose();
    }

    void listReceipts() {
        if (startDocument()) new ReceiptDesk(this).list();
    }

    void endReceipt() {
        if (activity.receipt != null && startDocument()) new ReceiptDesk(this).finish(activity.receipt);
    }

    /**
     * Shared precondition for the receipt dialogs: mode 0 only, and activity.leave() must agree.
     * It then enters review so scanning stops, and clears the gun text so a half-typed code is not
     * submitted later.
     */
    private boolean startDocument() {
        if (dead || mode != 0 || !activity.leave()) return false;
        if (enabledCamera) disableCamera();
        beginReview();
        if (gun != null) gun.getText().clear();
        return true;
    }

    /**
     * Ignored if this desk is no longer the activity's current desk. The review is closed before
     * reset so the redraw is not blocked, and restoreCounts loads the new receipt's counters.
     */
    void useReceipt(Receipt value) {
        if (dead || activity.desk != this) return;
        activity.receipt = value;
        closeReview();
        restoreCounts();
        reset(0, activity.source);
    }

    /**
     * Counts as busy while a job is queued or in flight, or while any dialog is open.
     */
    boolean busy() { return running || !pending.isEmpty() || reviewing; }

    void destroy() {
        // Set before pausing so callbacks that arrive during or after teardown return early.
        dead = true;
        pause();
        clearChoices();
        pending.clear();
    }

    private void clearChoices() {
        if (choices != null) { choices.close(); choices = null; }
        if (catalogDialog != null) { catalogDialog.dismiss(); catalogDialog = null; }
    }

    /**
     * Stops location and camera; the torch label goes back to its off text because stopping the
     * camera also drops the light.
     */
    void pause() {
        activity.location.stop();
        if (camera != null) {
            camera.stop();
            if (torch != null) torch.setText("补光");
        }
    }

    private void disableCamera() {
        enabledCamera = false;
        pause();
        surface.cameraState(false);
    }

    /**
     * The camera is not restarted while the order field has focus, so typing a reference does not
     * compete with camera scans; arm is then posted either way.
     */
    void resume() {
        if (dead || reviewing || !activity.active) return;
        activity.location.start();
        if (enabledCamera && camera != null && !orderFocused()) {
            camera.start();
        }
        arm();
    }

    /**
     * Posted so it runs after pending focus and layout changes; the conditions are checked again
     * inside because they can change before the runnable runs.
     */
    void arm() {
        if (gun == null || dead || reviewing || !activity.active) return;
        gun.post(() -> {
            if (gun != null && !dead && !reviewing && !orderFocused()) gun.arm();
        });
    }

    private boolean orderFocused() {
        return order != null && order.hasFocus();
    }

    /**
     * Rebuilds the screen for mode newMode and input source source, and saves the source to
     * preferences under "source". The order text is saved before the views are dropped, so it
     * survives a redraw of the same mode. Nulling camera makes listeners bound to the old camera
     * fail their current == camera check.
     */
    void reset(int newMode, int source) {
        if (!activity.leave()) return;
        if (order != null) reference = order.getText().toString();
        activity.source = source;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("source", source).apply();
        pause();
        camera = null;
        gun = null;
        order = null;
        enabledCamera = false;
        group = null;
        if (mode != newMode) {
            reference = "";
            mode = newMode;
            restoreCounts();
        }
        // Keeps only child 0 of the main layout; with four children, views 1 to 3 are removed
        // before draw adds the new ones.
        activity.main.removeViews(1, activity.main.getChildCount() - 1);
        draw();
        activity.tabs(0, activity::navigate);
        activity.location.start();
    }

    /**
     * Source 1 is gun-only with no camera, source 2 is grouped (a BatchDesk with multi-code
     * camera), and any other source uses a single-code camera. The view fields are nulled first
     * because only some sources recreate them.
     */
    void draw() {
        automatic = null;
        torch = null;
        go = null;
        status = null;
        progress = null;
        boolean grouped = activity.source == 2;
        if (grouped) group = new BatchDesk(this);
        if (activity.source != 1) {
            camera = new CameraScanner(activity);
            camera.setMulti(grouped);
            // Captures this camera instance; every callback compares it with the field, so events
            // from a camera replaced by reset are dropped.
            CameraScanner current = camera;
            camera.setListener(new CameraScanner.Listener() {
                @Override
                public void onCode(String value) {
                    // In grouped mode single codes are ignored; groups arrive through onGroup.
                    if (!grouped && current == camera && !dead && !reviewing && activity.active && enabledCamera && !orderFocused()) submit(value, "camera");
                }
                @Override
                public void onGroup(java.util.List<String> values, java.util.List<MultiQr.Anchor> anchors) {
                    onGroup(values, anchors, null);
                }
                @Override
                public void onGroup(java.util.List<String> values, java.util.List<MultiQr.Anchor> anchors, Bitmap preview) {
                    // A rejected group's preview bitmap is recycled here because nothing else
                    // takes ownership of it.
                    if (!grouped || current != camera || dead || reviewing || !activity.active || !enabledCamera || orderFocused()) {
                        if (preview != null) preview.recycle();
                        return;
                    }
                    // After one group is accepted the camera flag is cleared and the button
                    // relabelled, so the next group needs a new press while BatchDesk previews
                    // this one.
                    enabledCamera = false;
                    surface.cameraState(false);
                    go.setText("扫下一组");
                    group.preview(values, "camera", anchors, preview);
                }
                @Override
                public void onCount(int count) {
                    if (current == camera && enabledCamera && !dead && !reviewing) surface.showCount(count);
                }
                @Override
                public void onError(String message) {
                    // A camera error disables the camera and reports the message; the user can
                    // still scan with the gun.
                    if (!dead && current == camera) {
                        disableCamera();
                        activity.toast(message);
                    }
                }
                @Override
                public void onTorchError(String message) {
                    if (!dead && current == camera) {
                        torch.setText("补光");
                        activity.toast(message);
                    }
                }
            });
        }
        // The switch keeps the mode it was drawn for.
        int screen = mode;
        // The auto switch exists only for modes 0 and 1 and only when not grouped.
        if (screen < quickByMode.length && !grouped) {
            automatic = new Switch(activity);
            automatic.setChecked(quickByMode[screen]);
            automatic.setText("自动" + MODES[mode] + "  ");
            automatic.setTextSize(13);
            automatic.setTextColor(Screen.INK);
            automatic.setMinHeight(activity.dp(40));
            automatic.setTrackTintList(new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, new int[0]},
                    new int[]{0xff7eafff, 0xffa9bccb}));
            automatic.setThumbTintList(new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, new int[0]},
                    new int[]{Screen.ACCENT, Screen.WHITE}));
            automatic.setOnCheckedChangeListener((view, checked) -> {
                // Writing to quickByMode affects only jobs submitted later, since submit copies
                // the flag into each Job; arm returns input focus to the gun.
                quickByMode[screen] = checked;
                arm();
            });
        }
        // Only modes 1 and 2 take an order reference; mode 1 treats it as optional and mode 2 uses
        // it to match the outgoing record.
        if (mode > 0) {
            order = activity.input(mode == 1 ? "销售订单号（可选）" : "填写原单号，核对出库记录", false);
            order.setTextSize(14);
            order.setMinHeight(activity.dp(42));
            activity.pad(order, 13, 8);
            order.setText(reference);
            order.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            // Focusing the order field turns the camera off so codes are not recorded while a
            // reference is being typed.
            if (activity.source != 1) order.setOnFocusChangeListener((view, focused) -> { if (focused && enabledCamera) disableCamera(); });
            order.setOnEditorActionListener((view, actionId, event) -> {
                // Accepts either the IME done action or a hardware Enter; anything else returns
                // false so the default handling runs.
                if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != android.view.KeyEvent.KEYCODE_ENTER)) return false;
                view.clearFocus();
                activity.hideKeyboard();
                arm();
                return true;
            });
        }
        surface = new ScanSurface(this);
        surface.draw();
        update();
        // Gun-only source: arm the gun field and skip all camera setup.
        if (activity.source == 1) {
            arm();
            return;
        }
        // The camera starts by itself only when permission is already granted, a receipt is
        // present if needed, and the screen is neither grouped nor mode 1; otherwise the user
        // starts it with toggleCamera.
        if (!needsCustomer() && !grouped && mode != 1 &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) permission(true);
    }

    void toggleCamera() {
        // With the grouped source, the camera cannot be toggled while a job is running.
        if (!ready() || activity.source == 2 && running) return;
        if (enabledCamera) { disableCamera(); return; }
        if (orderFocused()) { activity.hideKeyboard(); activity.main.requestFocus(); }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) permission(true);
        else activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 45);
    }

    void openAlbum() {
        // The album is only available for the grouped source, where group is set, and never while
        // a job runs.
        if (!ready() || running || group == null) return;
        if (enabledCamera) disableCamera();
        group.album();
    }

    void permission(boolean granted) {
        // A denied permission only turns the camera off with a hint to use the gun; a grant is
        // ignored while the order field has focus.
        if (camera == null || dead || reviewing || needsCustomer()) return;
        if (!granted) { disableCamera(); activity.toast("未开启相机权限，可使用扫码枪。"); return; }
        if (orderFocused()) return;
        enabledCamera = true;
        surface.cameraState(true);
        resume();
    }

    /**
     * Rejects blank values, values over 16000 characters, and new scans once 100 jobs are queued.
     * The order text, quick flag and receipt are copied into the Job now, so later edits to the
     * field or switch do not change queued jobs.
     */
    void submit(String value, String input) {
        if (!ready()) return;
        if (value == null || value.trim().isEmpty()) { activity.toast("请先扫码。"); return; }
        if (value.length() > 16_000) { activity.toast("码值过长，未登记。"); return; }
        if (pending.size() >= 100) {
            activity.toast("队列已满，这一件未接收，请稍后再扫。");
            return;
        }
        Job job = new Job(value, order == null ? "" : order.getText().toString().trim(),
                input, mode, mode < quickByMode.length && quickByMode[mode], activity.receipt);
        job.place = activity.location.capture();
        pending.add(job);
        update();
        pump();
    }

    /**
     * Mirrors the counters into the receipt before redrawing them, so restoreCounts can recover
     * them after a redraw.
     */
    void update() {
        if (mode == 0 && activity.receipt != null) {
            activity.receipt.success = success;
            activity.receipt.skips = skips;
        }
        surface.counters(success, skips, pending.size());
    }

    void pump() {
        // Only one job runs at a time; the next is started by finish calling pump again.
        if (dead || running || reviewing || pending.isEmpty()) return;
        running = true;
        lookup(pending.peek());
    }

    private void lookup(Job job) {
        // Drops the call if the desk died, the run ended or this job is no longer the head; the
        // callback repeats the check for results that arrive late.
        if (dead || !running || pending.peek() != job) return;
        JSONObject extra = MainActivity.obj(
                "raw", job.raw, "source", job.source, "mode", DIRECTIONS[job.mode],
                "scanId", job.id, "batch", job.quick, "place", job.place,
                "order", job.ref);
        if (job.receipt != null) job.receipt.attach(extra);
        activity.request("lookup", extra, result -> {
            if (dead || !running || pending.peek() != job) return;
            if (!result.ok()) {
                // An invalidlabel code ends the job as skipped; any other failure opens a retry
                // dialog that runs this lookup again for the same job.
                if ("invalidlabel".equals(result.json.optString("code"))) {
                    finish(job, false, BatchDesk.label("invalidlabel", job.mode), "", -1);
                } else {
                    retry(job, result.error(), () -> lookup(job), false);
                }
                return;
            }
            job.data = result.json;
            // A mode 0 job whose reply does not match its receipt is skipped rather than recorded.
            if (job.receipt != null && !job.receipt.matches(result.json)) {
                finish(job, false, "未确认入库客户，未登记，请核对服务器版本。", "", -1);
                return;
            }
            // Mode 2 never records; it only shows the verification dialog.
            if (job.mode == 2) { verify(job); return; }
            long stock = job.data.optLong("stock");
            JSONArray history = job.data.optJSONArray("history");
            JSONObject previous = history == null ? null : history.optJSONObject(0);
            // Mode 0 treats any stock above zero as a duplicate. Other modes treat it as a
            // duplicate when the latest history entry is an "out" with the same order text.
            // Example: ref "A1" and history[0] {direction: out, order: A1} is a duplicate; an
            // empty ref also matches a previous empty order.
            boolean duplicate = job.mode == 0
                    ? stock > 0 : previous != null && "out".equals(previous.optString("direction"))
                    && job.ref.equals(previous.optString("order"));
            // Duplicates are skipped automatically only in quick mode or for label-sheet codes;
            // otherwise the edit dialog shows the previous entry for explicit confirmation.
            if (duplicate && (job.quick || LabelSheet.valid(job.raw))) {
                skippedDuplicate(job, previous, stock);
                return;
            }
            // Mode 1 with no stock ends as skipped and shows stock 0.
            if (job.mode == 1 && stock < 1) {
                finish(job, false, "无库存，未出库", job.name(), 0);
            } else if (job.quick && (job.mode == 1 || !job.name().isEmpty())) {
                save(job, job.name(), 1, null, false);
            } else {
                edit(job, duplicate ? previous : null, stock);
            }
        });
    }

    /**
     * Ends the job as skipped; the message adds the previous direction and time when the server
     * supplied a previous record.
     */
    void skippedDuplicate(Job job, JSONObject previous, long stock) {
        finish(job, false, "重复扫码，已跳过" + (previous == null ? "" : "\n上次"
                        + ("in".equals(previous.optString("direction")) ? "入库" : "出库") + "  "
                        + Codes.time(previous.optString("time"))),
                job.name(), stock);
    }

    /**
     * Entering review pauses camera and location; finish or useReceipt end it through closeReview.
     */
    void beginReview() {
        reviewing = true;
        pause();
        activity.hideKeyboard();
    }

    void closeReview() {
        // Also closes any product chooser and catalog dialog, and dismisses the activity overlay.
        clearChoices();
        if (activity.overlay != null) { activity.overlay.dismiss(); activity.overlay = null; }
        reviewing = false;
    }

    void finish(Job job, boolean complete, String message, String title, long stock) {
        // Only the head job can finish, so a second button tap or a late callback cannot count or
        // dequeue twice.
        if (dead || pending.peek() != job) return;
        boolean wasReviewing = reviewing;
        closeReview();
        if (complete) success++; else skips++;
        feedback.removeAllViews();
        feedback.setBackground(activity.shape(Screen.SURFACE, 16, 0));
        // Compact spacing is used only for the gun-only source on screens under 645dp high.
        boolean compact = activity.source == 1 && activity.getResources().getConfiguration().screenHeightDp < 645;
        feedback.setGravity(Gravity.START);
        activity.pad(feedback, 14, compact ? 4 : 10);
        if (!title.isEmpty()) ProductView.add(activity, feedback, title);
        TextView outcome = activity.label(message, 15, complete ? Screen.GREEN : Screen.RED, true);
        outcome.setBackground(activity.shape(complete ? Screen.SOFT : Screen.DANGER, 9, 0));
        activity.pad(outcome, 10, compact ? 4 : 7);
        activity.add(feedback, outcome, compact ? 4 : 8);
        // A negative stock means unknown, and the stock line is left out; callers pass -1 for
        // that.
        if (stock >= 0) activity.note(feedback, "库存  " + stock + " 件", compact ? 4 : 6);
        // Extra notes apply only to successful in and out records: a generic barcode warning comes
        // first, then a missing-order warning for mode 1, else the order number.
        if (complete && job.mode != 2) {
            if (ReturnCheck.barcode(job.raw)) activity.note(feedback,
                    "通用条码不能区分单件，请逐件扫唯一二维码。", 6)
                    .setTextColor(Screen.AMBER);
            else if (job.mode == 1 && job.ref.isEmpty()) activity.note(feedback,
                    "本次未填订单号，退货时需要人工复核。", 6)
                    .setTextColor(Screen.AMBER);
            else if (!job.ref.isEmpty()) activity.note(feedback, "销售订单  " + job.ref, 6);
        }
        ScanLocation.previous(activity, feedback, job.data, false);
        surface.result(complete, title, message);
        // Scrolls the feedback into view after layout; the post is skipped if the panel was
        // detached in the meantime.
        feedback.post(() -> {
            if (dead || feedback == null || !feedback.isAttachedToWindow()) return;
            feedback.requestRectangleOnScreen(new Rect(0, 0,
                    feedback.getWidth(), feedback.getHeight()), true);
        });
        // The job is removed and running cleared only after the feedback is built, so pump below
        // can start the next job. resume is used when a dialog had paused the camera, otherwise
        // only the gun is re-armed.
        pending.remove();
        running = false;
        update();
        if (wasReviewing) resume(); else arm();
        pump();
    }

    /**
     * requestId and scanId are both the job's own id, so a resend after an unconfirmed save
     * carries the same id. confirmAfterId names the previous record the user confirmed repeating.
     */
    void save(Job job, String title, int quantity, JSONObject previous, boolean remember) {
        JSONObject extra = MainActivity.obj("raw", job.raw, "name", title,
                "direction", DIRECTIONS[job.mode], "quantity", quantity,
                "order", job.ref, "requestId", job.id, "scanId", job.id,
                "remember", remember);
        if (job.receipt != null) job.receipt.attach(extra);
        if (previous != null) {
            try { extra.put("confirmAfterId", previous.optLong("id")); } catch (JSONException ignored) { }
        }
        send(job, extra);
    }

    /**
     * Handles four outcomes. Success checks the receipt, adds the recorded quantity to it and
     * finishes with stockAfter. Offline resends the identical payload through retry. A duplicate
     * code is skipped or sent to the edit dialog. Any other error finishes as skipped.
     */
    void send(Job job, JSONObject extra) {
        activity.request("record", extra, result -> {
            if (dead || !running || pending.peek() != job) return;
            if (result.ok()) {
                JSONObject data = result.json;
                if (job.receipt != null && !job.receipt.matches(data)) {
                    finish(job, false, "未确认入库单，请先查流水再操作。", job.name(), -1);
                    return;
                }
                if (job.receipt != null) job.receipt.quantity += data.optLong("quantity");
                finish(job, true, "已" + MODES[job.mode] + "  " + data.optLong("quantity")
                                + " 件\n" + Codes.time(data.optString("time")),
                        data.optString("name"), data.optLong("stockAfter"));
                return;
            }
            if (result.offline()) {
                retry(job, "服务器还未确认本笔登记。重试将核对同一笔流水。",
                        () -> send(job, extra), true);
                return;
            }
            if ("duplicate".equals(result.json.optString("code"))) {
                JSONObject previous = result.json.optJSONObject("previous");
                if (job.quick || LabelSheet.valid(job.raw)) skippedDuplicate(job, previous,
                        result.json.optLong("stock"));
                else edit(job, previous, result.json.optLong("stock"));
                return;
            }
            finish(job, false, result.error(), extra.optString("name"), -1);
        });
    }

    /**
     * Opens a non-cancelable dialog and enters review. pendingCommit marks a save whose outcome is
     * unknown, which changes the title and the button texts.
     */
    void retry(Job job, String message, Runnable action, boolean pendingCommit) {
        beginReview();
        LinearLayout panel = activity.column();
        activity.title(panel, pendingCommit ? "登记结果待核对" : "暂时无法查询");
        activity.note(panel, message, 10);
        activity.add(panel, activity.button("重试本笔", true, () -> {
            // The retry runs only if the job is still the head and this overlay is still showing,
            // so a stale dialog cannot restart a finished job.
            if (!dead && pending.peek() == job && activity.overlay != null
                    && activity.overlay.isShowing()) {
                activity.overlay.dismiss();
                activity.overlay = null;
                action.run();
            }
        }), 18);
        // The second button ends the job as skipped. The name is read only when data is set,
        // because name() reads data and it is still null when the first lookup failed.
        activity.add(panel, activity.button(pendingCommit ? "停止重试，稍后查流水" : "跳过这一件", false,
                () -> finish(job, false, pendingCommit
                        ? "结果待核对，请查流水" : "本次未登记",
                        job.data == null ? "" : job.name(), -1)), 8);
        activity.overlay = activity.dialog(panel);
        activity.overlay.setCancelable(false);
    }

    /**
     * Dialog for reviewing a job before saving it. current is a one-element array so the chooser
     * callbacks can replace the selected name. choose is true when mode 0 has no resolved name and
     * a product must be picked.
     */
    void edit(Job job, JSONObject previous, long stock) {
        beginReview();
        LinearLayout panel = activity.column();
        String[] current = {job.name()};
        boolean choose = current[0].isEmpty() && job.mode == 0;
        activity.title(panel, previous == null ? choose ? "选择商品规格"
                : "核对" + MODES[job.mode] : "重复扫码，请核对");
        if (job.receipt != null) activity.note(panel, "入库客户  " + job.receipt.name
                 + "  ·  " + job.receipt.when(), 8);
        ScanLocation.previous(activity, panel, job.data, false);
        if (previous != null) {
            TextView history = activity.note(panel, "上次" + ("in".equals(previous.optString("direction")) ? "入库" : "出库")
                    + "  " + Codes.time(previous.optString("time"))
                    + "   " + previous.optInt("quantity") + " 件\n"
                    + "当前库存  " + stock + " 件", 11);
            history.setTextColor(Screen.AMBER);
            history.setBackground(activity.shape(Screen.SAND, 10, 0));
            activity.pad(history, 10, 10);
        }
        JSONObject matched = job.data.optJSONObject("match");
        // Label-sheet codes are limited to one unit; the quantity field is disabled and the
        // confirm check enforces it again.
        boolean sheet = LabelSheet.valid(job.raw);
        if (sheet) activity.note(panel, choose ?
                "空白标签，选定品规后入库 1 件。" : "自制标签，每张限 1 件。", 9);
        else if (choose) activity.note(panel, matched != null && "ambiguous".equals(
                matched.optString("level")) ? "此码对应多个品种，请选择实物。"
                : "未能唯一匹配，选定品种后再入库。", 9);
        LinearLayout productZone = activity.add(panel, activity.column(), 11);
        Runnable fitProduct = () -> {
            productZone.removeAllViews();
            if (!current[0].isEmpty()) ProductView.add(activity, productZone, current[0]);
        };
        fitProduct.run();
        CheckBox remember = new CheckBox(activity);
        // Product choice is offered only in mode 0, and for label sheets only when no name is
        // known yet.
        if (job.mode == 0 && (!sheet || choose)) {
            JSONArray candidates = choose && matched != null ? matched.optJSONArray("names") : null;
            PackageChoices local = choices = new PackageChoices(activity, job.raw, current[0], candidates,
                    (selected, fromLibrary) -> {
                // A product picked from the library clears the remember checkbox, so the library
                // choice is not saved for the account by default.
                if (fromLibrary) remember.setChecked(false);
                current[0] = selected;
                fitProduct.run();
            });
            activity.add(panel, activity.button(choose ? "从品种库中选择" : "更换品种", false, () -> {
                // Acts only if this chooser is still the current one and no catalog is open; it
                // cancels the chooser's own work before opening the catalog.
                if (local == choices && catalogDialog == null) { local.cancel();
                    choose(job.raw, selected -> local.pick(selected, false)); }
            }), 8);
            choices.draw(panel);
        }
        EditText qty = activity.field(panel, "数量", "1", false);
        qty.setInputType(InputType.TYPE_CLASS_NUMBER);
        qty.setText("1");
        if (sheet) qty.setEnabled(false);
        TextView countWarning = activity.note(panel, "一码多件将无法逐件核验退货。", 6);
        countWarning.setVisibility(View.GONE);
        countWarning.setTextColor(Screen.AMBER);
        // Shows the one-code-many-units warning when the quantity is above 1; text that does not
        // parse counts as 0 and hides it.
        activity.watch(qty, () -> {
            int count = 0;
            try { count = Integer.parseInt(qty.getText().toString()); } catch (Exception ignored) { }
            countWarning.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        });
        CheckBox confirmRepeat = new CheckBox(activity);
        confirmRepeat.setTextSize(14);
        if (previous != null) {
            confirmRepeat.setText("已核对，仍要重复" + MODES[job.mode]);
            activity.add(panel, confirmRepeat, 8);
        }
        // The remember option is offered only for mode 0 codes matching this pattern. It starts
        // checked only when a product must be chosen and the match listed at most one name.
        boolean offerRemember = job.mode == 0 && job.raw.matches(
                "(?i:https://y2wm\\.cn)/99\\.1000\\.1/AC[123][0-4][0-9]{5}[0-9a-zA-Z]{24,70}");
        JSONArray choiceNames = matched == null ? null : matched.optJSONArray("names");
        boolean specAmbiguous = choiceNames != null && choiceNames.length() > 1;
        if (offerRemember) {
            remember.setText("本账号记住这个规格");
            remember.setChecked(choose && !specAmbiguous);
            remember.setTextSize(14);
            activity.add(panel, remember, 6);
            if (specAmbiguous) activity.note(panel, "同前缀有多个品种，建议每次核对", 4)
                    .setTextColor(Screen.AMBER);
        }
        if (!job.ref.isEmpty()) activity.note(panel, "订单  " + job.ref, 10);
        LinearLayout actions = activity.add(panel, activity.row(), 15);
        activity.across(actions, activity.button("跳过", false,
                () -> finish(job, false, "本件已跳过", current[0], stock)), 0, 1);
        // The confirm button is created with an empty action and wired below, once the dialog
        // exists, because its listener checks that the overlay is still this dialog.
        TextView record = activity.across(actions, activity.button("确认" + MODES[job.mode],
                true, () -> {}), 9, 1.5f);
        AlertDialog dialog = activity.dialog(panel);
        activity.overlay = dialog;
        dialog.setCancelable(false);
        // Checks in order: stale dialog, recognition still working, no name, unconfirmed repeat,
        // quantity not positive, label sheet not 1, then mode 1 above stock. Example: stock 3 in
        // mode 1 and quantity 4 is refused.
        record.setOnClickListener(view -> {
            if (dead || pending.peek() != job || activity.overlay != dialog
                    || !dialog.isShowing()) return;
            PackageChoices active = choices;
            if (active != null && active.working()) { activity.toast("请等待识别完成或取消识别。"); return; }
            if (current[0].isEmpty()) { activity.toast("请选择商品品种。"); return; }
            if (previous != null && !confirmRepeat.isChecked()) {
                activity.toast("请先确认是否重复登记。"); return;
            }
            int quantity = 0;
            try { quantity = Integer.parseInt(qty.getText().toString()); } catch (Exception ignored) { }
            if (quantity <= 0) { activity.toast("请输入正整数数量。"); return; }
            if (sheet && quantity != 1) { activity.toast("自制标签每张限 1 件。"); return; }
            if (job.mode == 1 && quantity > stock) { activity.toast("当前库存不足。"); return; }
            // Review stays on after the dialog closes; it ends only when finish calls closeReview
            // after the save reply.
            clearChoices();
            dialog.dismiss();
            save(job, current[0], quantity, previous, offerRemember && remember.isChecked());
        });
    }

    /**
     * Catalog picker; done receives "name · unit" from a library item or from typed text.
     */
    void choose(String raw, Consumer<String> done) {
        if (dead || catalogDialog != null) return;
        LinearLayout panel = activity.column();
        activity.title(panel, "品种库");
        EditText filter = activity.add(panel, activity.input("搜索名称、品牌或条码", false), 12);
        TextView message = activity.note(panel, "正在加载品种…", 8);
        String[] units = {"小包", "整条", "整件"};
        // The starting unit comes from the scanned code: "/AC2" gives index 1, "/AC3" gives 2,
        // anything else 0, ignoring case.
        int[] selected = {raw.matches("(?i).*/AC2.*") ? 1 : raw.matches("(?i).*/AC3.*") ? 2 : 0};
        LinearLayout unitRow = activity.add(panel, activity.column(), 7);
        // Anonymous class so run can call itself; each pick redraws the segments with the new
        // selection.
        Runnable fitUnits = new Runnable() {
            @Override public void run() {
                unitRow.removeAllViews();
                activity.add(unitRow, activity.segments(units, selected[0], index -> {
                    selected[0] = index;
                    run();
                }), 0);
            }
        };
        fitUnits.run();
        LinearLayout results = activity.add(panel, activity.column(), 4);
        AlertDialog dialog = activity.dialog(panel);
        catalogDialog = dialog;
        // Clears the field only if it still points at this dialog, so dismissing an old dialog
        // cannot forget a newer one.
        dialog.setOnDismissListener(ignored -> { if (catalogDialog == dialog) catalogDialog = null; });
        activity.request("catalog", null, result -> {
            // A catalog reply that arrives after the dialog closed is ignored.
            if (!dialog.isShowing()) return;
            JSONArray items = result.json.optJSONArray("items");
            if (!result.ok() || items == null) { message.setText(result.error()); return; }
            // Normalised caseBarcode values; when the search text, or the scanned code if the
            // search is empty, equals one of them, the unit is forced to index 2.
            Set<String> caseBarcodes = new java.util.HashSet<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null || item.isNull("caseBarcode")) continue;
                String barcode = item.optString("caseBarcode").trim().toLowerCase(java.util.Locale.ROOT);
                if (!barcode.isEmpty()) caseBarcodes.add(barcode);
            }
            Runnable render = () -> {
                results.removeAllViews();
                String query = filter.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                String scan = query.isEmpty() ? raw.toLowerCase(java.util.Locale.ROOT) : query;
                if (caseBarcodes.contains(scan) && selected[0] != 2) { selected[0] = 2; fitUnits.run(); }
                Set<String> shown = new LinkedHashSet<>();
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    String product = item.optString("name");
                    String search = (product + " " + item.optString("brand") + " "
                            + item.optString("packBarcode") + " "
                            + item.optString("cartonBarcode") + " "
                            + item.optString("caseBarcode")).toLowerCase(java.util.Locale.ROOT);
                    // An empty query matches every item, because contains("") is true. Names are
                    // shown once each, with at most 18 buttons.
                    if (!search.contains(query) || !shown.add(product)) continue;
                    activity.add(results, activity.button(product, false, () -> {
                        dialog.dismiss();
                        done.accept(product + " · " + units[selected[0]]);
                    }), 6);
                    if (shown.size() == 18) break;
                }
                message.setText(shown.isEmpty() ? "未找到匹配。可以换关键词，或补录库外品种。"
                        : "选择实物的包装和品种。输入关键词可缩小范围。");
                // Manual entry is offered only when a non-empty search found nothing, and is
                // limited to 80 characters.
                if (shown.isEmpty() && !query.isEmpty()) activity.add(results, activity.button(
                        "补录库外品种", false, () -> {
                            String manual = filter.getText().toString().trim();
                            if (manual.length() > 80) { activity.toast("名称太长。"); return; }
                            dialog.dismiss();
                            done.accept(manual + " · " + units[selected[0]]);
                        }), 8);
            };
            activity.watch(filter, render);
            render.run();
        });
    }

    /**
     * Read-only check of a returned item against sales history. The dialog is non-cancelable, and
     * its continue button finishes the job with the check result as complete, so a mismatch counts
     * as a skip.
     */
    void verify(Job job) {
        beginReview();
        LinearLayout panel = activity.column();
        ReturnCheck result = new ReturnCheck(job.raw, job.ref, job.data);
        boolean ok = result.consistent();
        TextView heading = activity.title(panel, "退货核验");
        activity.symbol(heading, R.drawable.ic_shield);
        LinearLayout banner = activity.add(panel, activity.column(), 14);
        banner.setBackground(activity.shape(ok ? Screen.SOFT : Screen.DANGER, 12, 0));
        activity.pad(banner, 13, 12);
        TextView state = activity.add(banner, activity.label(result.title, 20,
                ok ? Screen.GREEN : Screen.RED, true), 0);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        activity.add(banner, activity.label(result.detail, 14, ok ? Screen.GREEN
                : Screen.RED, false), 5);
        String title = result.sale == null ? job.name()
                : result.sale.optString("name", job.name());
        if (!title.isEmpty()) ProductView.add(activity, panel, title);
        if (!job.ref.isEmpty()) activity.note(panel, "核验订单   " + job.ref, 6);
        if (result.sale != null) {
            String order = result.sale.optString("order");
            if (job.ref.isEmpty()) activity.note(panel, "最近出库单   "
                    + (order.isEmpty() ? "未填写" : order), 6);
            activity.note(panel, "出库时间   " + Codes.time(result.sale.optString("time")), 6);
            if (result.matches > 1) activity.note(panel,
                    "共查到 " + result.matches + " 笔匹配出库，以上为最近一笔。", 6);
        }
        ScanLocation.previous(activity, panel, job.data, false);
        activity.note(panel, "仅核对本账号记录，不变更库存。复制的二维码无法区分实物。", 12);
        LinearLayout actions = activity.add(panel, activity.row(), 16);
        // ReturnAdvice is added only for admins and managers and may add buttons to actions, which
        // is why the continue button's margin depends on the child count.
        if (activity.admin || activity.manager) new ReturnAdvice(activity, job, panel, actions);
        activity.across(actions, activity.button("继续核验", true, () -> finish(job, ok,
                ok ? "已匹配 1 笔出库记录" : result.detail, title,
                job.data.optLong("stock"))), actions.getChildCount() == 0 ? 0 : 8, 1);
        activity.add(panel, activity.exports.button(() -> {
            // Export works only while this job is still the head and its dialog is open.
            if (dead || pending.peek() != job || !reviewing) return;
            CsvExport.Table table = new CsvExport.Table("退货核验", "商品品规",
                    "核验订单", "核验结果", "复核说明", "匹配出库笔数", "出库时间（北京时间）",
                    "上次扫码时间（北京时间）", "上次扫码地点").numbers(5).dates(6, 7);
            JSONObject previous = job.data.optJSONObject("previousScan");
            table.row(CsvExport.safe(title, job.raw), CsvExport.safe(job.ref, job.raw),
                    result.title, result.detail, Integer.toString(result.matches),
                    result.sale == null ? "" : CsvExport.safe(Codes.time(result.sale.optString("time")), job.raw),
                    previous == null ? "" : CsvExport.safe(Codes.time(previous.optString("time")), job.raw),
                    CsvExport.safe(ScanLocation.placeName(previous), job.raw));
            activity.exports.save(table);
        }), 8);
        activity.overlay = activity.dialog(panel);
        activity.overlay.setCancelable(false);
    }

/**
 * Snapshot of one scan. id is a random UUID used as scanId and requestId; place is set by submit
 * and data by a successful lookup.
 */
static final class Job {
        final String raw;
        final String ref;
        final String source;
        final int mode;
        final boolean quick;
        final Receipt receipt;
        final String id = UUID.randomUUID().toString();
        String place = "";
        JSONObject data;

        Job(String raw, String ref, String source, int mode, boolean quick, Receipt receipt) {
            this.raw = raw;
            this.ref = ref;
            this.source = source;
            this.mode = mode;
            this.quick = quick;
            // Mode 0 requires a receipt and throws if it is null; other modes drop it. submit
            // reaches this only after ready() has ensured a mode 0 receipt.
            this.receipt = mode == 0 ? Objects.requireNonNull(receipt) : null;
        }

        /**
         * Prefers the server's name. Without one it uses the match name only when the match is
         * automatic, otherwise "". When there is no match object at all it falls back to
         * Codes.name(raw). Callers must ensure data is set.
         */
        String name() {
            String server = data.optString("name", "");
            if (!server.isEmpty()) return server;
            JSONObject match = data.optJSONObject("match");
            return match == null ? Codes.name(raw)
                    : match.optBoolean("automatic") ? match.optString("name", "") : "";
        }
    }
}
