/*
 * Lets the user choose a product either from barcode-scan candidates or from on-device photo
 * recognition, and reports each choice through the picked callback. draw builds the buttons and
 * the candidate list. start asks for camera permission if needed, then launches the camera or
 * document picker. The host activity routes permission and activity results back into permission
 * and result, which hand the photo to the shared single-thread executor. complete is posted back
 * to the UI thread and fills matches. The pending request code and the generation counter make
 * stale, duplicate or unexpected callbacks do nothing.
 */
package cn.torsatec.inventory;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.json.JSONArray;

final class PackageChoices {
    /**
     * Request codes given to startActivityForResult and requestPermissions; the host must pass
     * them back unchanged, because result and permission compare them with pending.
     */
    static final int ALBUM = 73, CAMERA = 74;
    /**
     * Indexed by unit (0, 1, 2); the selected label is appended to every photo candidate and
     * offered in the segment control.
     */
    private static final String[] UNITS = {"小包", "整条", "整件"};
    // A single worker runs photo loading and recognition one after another.
    private static final ExecutorService recognition = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final BiConsumer<String, Boolean> picked;
    /**
     * Insertion-ordered and duplicate-free, holding at most six non-empty scan candidates in the
     * order they arrived.
     */
    private final Set<String> scanned = new LinkedHashSet<>();
    /**
     * Titles from the latest recognition, at most six, in the recognizer's order with duplicates
     * merged.
     */
    private final Set<String> matches = new LinkedHashSet<>();
    /**
     * Caption views of the photo candidates now on screen, kept so setUnit can relabel them
     * without rebuilding the list.
     */
    private final List<TextView> captions = new ArrayList<>();
    private TextView camera, album, hint, stop, again;
    private LinearLayout list, units;
    private Future<?> task;
    /**
     * pending holds the request code awaiting a permission or activity result, or 0 when none;
     * generation advances on every cancel and every new recognition, so only the newest task's
     * completion is accepted.
     */
    private int pending, generation, unit;
    /**
     * requesting is true only between the permission request and its answer; result ignores
     * activity results while it is set.
     */
    private boolean closed, requesting;

    PackageChoices(MainActivity owner, String entered, String firstScan,
                   JSONArray scanCandidates, BiConsumer<String, Boolean> pick) {
        activity = owner; picked = pick;
        if (scanCandidates != null)
            for (int i = 0; i < scanCandidates.length() && scanned.size() < 6; i++) {
                String value = scanCandidates.optString(i, "");
                if (!value.isEmpty()) scanned.add(value);
            }
        // The first kept scan candidate replaces the firstScan argument, so the unit guess follows
        // the list that is actually shown.
        if (!scanned.isEmpty()) firstScan = scanned.iterator().next();
        // A code in entered whose last path segment starts with AC3, AC2 or AC1, in any case,
        // wins: "box/ac2x" gives 1. Otherwise the unit suffix of the first scan candidate decides,
        // defaulting to 0.
        unit = entered.matches("(?i)(?:.*/)?AC3[^/]*") ? 2
                : entered.matches("(?i)(?:.*/)?AC2[^/]*") ? 1
                : entered.matches("(?i)(?:.*/)?AC1[^/]*") ? 0
                : firstScan.endsWith(" · 整件") ? 2
                : firstScan.endsWith(" · 整条") ? 1 : 0;
    }

    void draw(LinearLayout box) {
        LinearLayout row = activity.add(box, activity.row(), 8);
        camera = activity.across(row, activity.button("拍照识别",
                false, () -> start(CAMERA)), 0, 1);
        album = activity.across(row, activity.button("相册选图",
                false, () -> start(ALBUM)), 8, 1);
        activity.note(box, "竖拍单个烟盒，正面居中并尽量占满画面，避开反光。AI 在本机识别，照片不上传。", 7);
        hint = activity.note(box, "", 7); hint.setVisibility(View.GONE);
        stop = activity.add(box, activity.button("取消识别", false, this::cancel), 7);
        stop.setVisibility(View.GONE);
        // Reopens the photo list when matches exist, otherwise the scan list.
        again = activity.add(box, activity.button("查看其他候选",
                false, () -> show(!matches.isEmpty())), 7);
        list = activity.add(box, activity.column(), 0);
        show(false);
    }

    /**
     * True only while this chooser is still the activity's current one inside a showing overlay;
     * every callback checks it first, so work that finishes after the dialog closes changes
     * nothing.
     */
    private boolean live() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed()
            && activity.desk != null && activity.desk.choices == this
            && activity.overlay != null && activity.overlay.isShowing();
    }
    /**
     * closed is set before cancel so cancel leaves the views untouched.
     */
    void close() { closed = true; cancel(); }
    /**
     * Busy from the moment a camera or album request starts until its result arrives, and for as
     * long as a recognition task runs.
     */
    boolean working() { return task != null || pending != 0; }

    void cancel() {
        // Any running task's token stops matching, so its later complete call is dropped.
        generation++;
        // cancel(true) interrupts the worker, which checks the interrupt flag before starting
        // recognition.
        if (task != null) { task.cancel(true); task = null; }
        pending = 0; requesting = false;
        if (!closed) { busy(false); hint.setVisibility(View.GONE); }
    }

    void pick(String name, boolean photo) {
        if (!live()) return;
        // Results of a recognition still in flight are ignored after this.
        cancel();
        picked.accept(name, photo); list.setVisibility(View.GONE);
        // Leaves a way back to the other candidates after a choice hides the list.
        if (!matches.isEmpty() || !scanned.isEmpty()) again.setVisibility(View.VISIBLE);
        if (photo) message("已选 " + name + "。请核对包装和数量。", Screen.GREEN);
    }

    private void message(String text, int color) {
        hint.setText(text); hint.setTextColor(color); hint.setVisibility(View.VISIBLE);
    }

    private void show(boolean photo) {
        again.setVisibility(View.GONE); list.setVisibility(View.VISIBLE);
        // The list is rebuilt from scratch; clearing captions keeps setUnit working only on rows
        // created here.
        list.removeAllViews(); captions.clear();
        if (photo) {
            activity.add(list, activity.label("按相似度排序，请点选相符的包装。", 14, Screen.INK, true), 10);
            units = activity.add(list, activity.column(), 7);
            for (String match : matches) {
                captions.add(ProductView.candidate(activity, list, match + " · " + UNITS[unit],
                        value -> pick(value, true)));
            }
            // Draws the segment control and appends the current unit label to the new captions.
            setUnit(unit);
        } else {
            if (!scanned.isEmpty())
                activity.add(list, activity.label("扫码候选", 14, Screen.INK, true), 10);
            for (String value : scanned)
                ProductView.candidate(activity, list, value, chosen -> pick(chosen, false));
        }
        // The toggle appears only when both kinds of candidates exist.
        if (!scanned.isEmpty() && !matches.isEmpty()) {
            activity.add(list, activity.button(photo ? "查看扫码候选" : "查看拍照候选",
                    false, () -> show(!photo)), 8);
        }
    }

    private void setUnit(int value) {
        unit = value; units.removeAllViews();
        activity.add(units, activity.segments(UNITS, unit, this::setUnit), 0);
        for (TextView view : captions) {
            // The caption is rebuilt from ProductView.title of its current text plus the new unit
            // label, and the row's accessibility description is updated to match.
            String text = ProductView.title(view.getText().toString()) + " · " + UNITS[unit];
            view.setText(text);
            ((View) view.getParent()).setContentDescription("选择 " + text);
        }
    }

    private void busy(boolean active) {
        activity.enable(camera, !active); activity.enable(album, !active);
        stop.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void start(int action) {
        // Only one camera or album flow runs at a time; pending records which one, so later
        // callbacks can be matched to it.
        if (!live() || working()) return; pending = action;
        if (action == CAMERA && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requesting = true;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        } else launch();
    }

    void permission(boolean granted) {
        // Stray permission answers, or answers arriving after a cancel, are ignored.
        if (!live() || !requesting || pending != CAMERA) return;
        requesting = false;
        if (granted) launch(); else { pending = 0; message("未开启相机权限，可从相册选图。", Screen.AMBER); }
    }

    private void launch() {
        Intent intent = pending == CAMERA
            ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            : new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // pending doubles as the request code. ActivityNotFoundException, a RuntimeException,
        // lands in the catch when no app handles the intent, and clearing pending there frees the
        // buttons again.
        try { activity.startActivityForResult(intent, pending); }
        catch (RuntimeException error) {
            message(pending == CAMERA ? "无法打开相机，可从相册选图。" : "无法打开相册，可拍照或手动选择。",
                    Screen.AMBER); pending = 0;
        }
    }

    void result(int requestCode, int resultCode, Intent data) {
        // Accepts only the result of the request this chooser started, and not while a permission
        // prompt is open. pending is cleared before the result code is checked, so a cancelled
        // picker still unblocks start.
        if (!live() || pending != requestCode || requesting) return; pending = 0;
        if (resultCode != Activity.RESULT_OK) return;
        Bitmap photo = null; Uri uri = null;
        try {
            // A camera result may carry a bitmap in the "data" extra, and an album result carries
            // a URI; either one is enough to continue.
            if (requestCode == CAMERA && data != null) photo = data.getParcelableExtra("data");
            uri = data == null ? null : data.getData();
        } catch (RuntimeException error) {
            message("未能识别照片，请重新选图。", Screen.AMBER); return;
        }
        if (photo == null && uri == null) {
            message("未能识别照片，请重新选图。", Screen.AMBER); return;
        }
        // The token captured here identifies this run; a cancel or newer run makes complete
        // discard the result.
        int token = ++generation; busy(true);
        message("正在本机识别…", Screen.GREEN);
        Bitmap local = photo; Uri source = uri;
        task = recognition.submit(() -> {
            // A bitmap loaded here from the URI is owned by this task and recycled after use.
            List<String> found = null; Bitmap input = local, owned = null;
            try {
                // Only the URI case decodes a bitmap, and only that bitmap is recycled in the
                // finally block.
                if (input == null) {
                    owned = input = ProductView.forRecognition(activity, source);
                }
                if (!Thread.currentThread().isInterrupted())
                    found = PackageRecognizer.find(activity.getApplicationContext(), input, 6);
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            } finally { if (owned != null) owned.recycle(); }
            // Any failure leaves found null, which complete reports as an unreadable photo rather
            // than as having no match.
            final List<String> results = found;
            // Posted even after cancellation; complete filters it out by token.
            activity.runOnUiThread(() -> complete(token, results));
        });
    }

    private void complete(int token, List<String> found) {
        // A stale or closed completion leaves task in place so it cannot clear a newer run's
        // state.
        if (!live() || token != generation) return;
        task = null; busy(false); matches.clear();
        if (found != null) for (String item : found) {
            if (item == null || item.trim().isEmpty()) continue;
            // Blank items are skipped, and titles that collide after ProductView.title collapse
            // into one entry.
            matches.add(ProductView.title(item));
            if (matches.size() == 6) break;
        }
        if (matches.isEmpty()) {
            // A null list means recognition failed, while an empty one means nothing matched; both
            // fall back to the scan list.
            message((found == null ? "未能识别照片" : "未找到可靠候选") + "，请拍烟盒正面，避开二维码，或从品种库中选择。", Screen.AMBER);
            show(false); return;
        }
        hint.setVisibility(View.GONE); show(true);
    }
}
