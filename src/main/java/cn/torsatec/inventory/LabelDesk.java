/*
 * Runs the label workflow as a chain of dialogs that replace one another through the activity's
 * single overlay. The entry form asks the server for a batch of blank codes, the recent list
 * fetches earlier batches, and the preview pages through a LabelSheet and prints or saves it. The
 * chosen label size is shared by all three dialogs, and changing it rebuilds the sheet. Saving
 * takes two steps: save records the sheet and page and launches a create-document picker, then
 * receive takes the returned Uri and writes the file on the images executor.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LabelDesk {
    /**
     * Request code for the create-document picker launched by save.
     */
    static final int CREATE = 79;
    private final MainActivity activity;
    /**
     * pending and page carry the sheet and page index from save to receive, and a non-null pending
     * blocks a second save.
     */
    private LabelSheet pending;
    private int page;
    private LabelSheet.Size size = LabelSheet.Size.SMALL;
    /**
     * retry is the request id of the last unconfirmed generation and requested is its count. While
     * retry is set, open prefills the count from requested.
     */
    private String retry;
    private int requested;

    LabelDesk(MainActivity activity) { this.activity = activity; }

    /**
     * Drops any pending save and the retry id, so the next open starts from 10 with a fresh id.
     */
    void clear() { pending = null; retry = null; }

    /**
     * Dismisses the current overlay first, so only one of these dialogs is ever shown. Callbacks
     * later check the returned dialog to ignore results that arrive after it closed.
     */
    private AlertDialog display(LinearLayout layout) {
        if (activity.overlay != null) activity.overlay.dismiss();
        activity.overlay = activity.dialog(layout);
        return activity.overlay;
    }

    /**
     * Rebuilds the segment control on every pick so the highlight follows size. Picking index 1
     * sets size to values[1], redraws with ordinal 1 selected, then runs changed.
     */
    private void sizePicker(LinearLayout host, Runnable changed) {
        host.removeAllViews();
        LabelSheet.Size[] values = LabelSheet.Size.values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = values[i].title();
        activity.add(host, activity.segments(labels, size.ordinal(), index -> {
            size = values[index]; sizePicker(host, changed); changed.run();
        }), 0);
    }

    void open() {
        LinearLayout p = activity.column();
        activity.symbol(activity.title(p, "打印标签"), R.drawable.ic_print);
        activity.note(p, "先贴空白码，再建入库单扫码选品。同一品规可批量扫。", 8);
        EditText count = activity.field(p, "张数（1 至 100）", "输入张数", false);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setText(retry == null ? "10" : String.valueOf(requested));
        count.setSelectAllOnFocus(true);
        activity.note(p, "标签尺寸（毫米）", 12);
        LinearLayout sizeHost = activity.add(p, activity.column(), 5);
        sizePicker(sizeHost, () -> {});
        TextView error = activity.add(p, activity.label("", 13, Screen.RED, false), 8);
        error.setVisibility(View.GONE);
        // Created with a no-op action because the real listener needs the dialog reference, which
        // only exists after display.
        TextView build = activity.add(p, activity.button("生成空白码", true, () -> {}), 8);
        TextView recent = activity.add(p, activity.button("最近生成 · 补打", false, this::recent), 8);
        activity.note(p, "生成和打印不记库存。标签仅限当前账号使用，一件贴一张，出库和退货核验扫同一张。", 11);
        AlertDialog dialog = display(p);
        build.setOnClickListener(v -> {
            // Ignores a tap while a request is in flight or after the dialog has closed.
            if (!build.isEnabled() || !dialog.isShowing()) return;
            int value = 0;
            // A parse failure leaves value at 0, so empty, non-numeric or overflowing text falls
            // into the range error below.
            try { value = Integer.parseInt(count.getText().toString()); } catch (Exception ignored) {}
            if (value < 1 || value > 100) {
                error.setVisibility(View.VISIBLE);
                error.setText("请输入 1 至 100 的整数。");
                return;
            }
            // A new request id only when the count changed; otherwise the same id is retried.
            if (retry == null || requested != value) retry = UUID.randomUUID().toString();
            requested = value;
            error.setVisibility(View.GONE);
            // While the request runs, the dialog can't be cancelled and the inputs are locked, so
            // the count and id can't change mid-request.
            dialog.setCancelable(false);
            count.setEnabled(false);
            activity.enable(build, false);
            activity.enable(recent, false);
            build.setText("正在生成…");
            activity.request("labels", MainActivity.obj("requestId", retry, "name", "", "count", requested), result -> {
                // A late reply is dropped, and retry stays set so the next open reuses the same
                // count and id.
                if (!dialog.isShowing()) return;
                dialog.setCancelable(true);
                count.setEnabled(true);
                activity.enable(build, true);
                activity.enable(recent, true);
                if (result.ok()) try {
                    // Success requires exactly the requested number of codes and an echoed
                    // matching requestId. For example, asking for 10 and getting 9 counts as
                    // unconfirmed, and malformed data that makes LabelSheet throw also falls
                    // through.
                    if (new LabelSheet(result.json, size).codes.size() == requested
                            && retry.equals(result.json.optString("requestId"))) {
                        // Clearing retry makes the next generation use a fresh id.
                        retry = null;
                        preview(result.json, false);
                        return;
                    }
                } catch (IllegalArgumentException ignored) {}
                build.setText("重新生成");
                error.setVisibility(View.VISIBLE);
                // An ok reply that failed the checks, or an offline result, gets the generic
                // unconfirmed message; any other failure shows the server's error text.
                error.setText(result.ok() || result.offline()
                        ? "未能确认结果。保持张数重试，或在最近生成中核对。"
                        : result.error());
            });
        });
    }

    /**
     * Formats createdAt as an ISO-8601 instant; a missing or malformed value yields the
     * placeholder text.
     */
    private String when(JSONObject batch) {
        try { return Codes.time(Instant.parse(batch.optString("createdAt")).toString()); }
        catch (Exception ignored) { return "时间未获取"; }
    }

    private void recent() {
        LinearLayout p = activity.column();
        activity.title(p, "最近生成");
        activity.note(p, "只补打未贴出的标签。已使用的码不要再贴到其他商品。", 7).setTextColor(Screen.RED);
        TextView status = activity.note(p, "正在查询…", 12);
        LinearLayout list = activity.add(p, activity.column(), 6);
        activity.add(p, activity.button("返回", false, this::open), 14);
        AlertDialog dialog = display(p);
        // A null body lists the existing batches instead of generating new ones.
        activity.request("labels", null, result -> {
            if (!dialog.isShowing()) return;
            JSONArray batches = result.json.optJSONArray("batches");
            // A reply without a batches array is treated as a failure even when ok.
            if (!result.ok() || batches == null) {
                status.setText(result.ok() ? "暂时无法读取，请稍后重试。" : result.error());
                return;
            }
            status.setText(batches.length() == 0 ? "还没有生成过标签" : "最近 10 组  ·  北京时间");
            // Shows at most 10 batches, however many the server returns.
            for (int i = 0; i < Math.min(batches.length(), 10); i++) {
                JSONObject item = batches.optJSONObject(i);
                if (item == null) continue;
                try {
                    LabelSheet sheet = new LabelSheet(item, size);
                    activity.add(list, activity.button(when(item) + "   ·   " + sheet.codes.size() + " 张", false, () -> {
                        // Opening the batch whose id matches the unconfirmed retry confirms it, so
                        // the next open generates with a fresh id.
                        if (item.optString("requestId").equals(retry)) retry = null;
                        preview(item, true);
                    }), 6);
                } catch (IllegalArgumentException ignored) {
                    activity.note(list, "这组标签数据异常，已停止补打。", 8);
                }
            }
        });
    }

    private void preview(JSONObject batch, boolean reprint) {
        LinearLayout p = activity.column();
        activity.title(p, reprint ? "补打原标签" : "标签预览");
        activity.note(p, when(batch) + "  ·  北京时间", 5);
        activity.note(p, reprint ? "补打沿用原码。请只选漏打的页，避免一张码贴多件。" : "每张码都不同。打印份数选 1，切勿重复贴。", 7)
                .setTextColor(reprint ? Screen.RED : Screen.AMBER);
        ImageView image = new ImageView(activity);
        image.setContentDescription("标签预览");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.WHITE);
        p.addView(image, Screen.FILL, activity.dp(137));
        LinearLayout row = activity.add(p, activity.row(), 6);
        TextView prev = activity.across(row, activity.button("上一张", false, () -> {}), 0, 1);
        TextView counter = activity.across(row, activity.label("", 14, Screen.INK, true), 4, 1);
        counter.setGravity(Gravity.CENTER);
        TextView next = activity.across(row, activity.button("下一张", false, () -> {}), 4, 1);
        // One-element arrays let the lambdas below change the current page and the sheet.
        final int[] at = {0};
        final LabelSheet[] sheet = {new LabelSheet(batch, size)};
        Runnable render = () -> {
            // Shows the current page's bitmap and a counter such as "3 / 10", and disables prev on
            // the first page and next on the last.
            int current = at[0], total = sheet[0].codes.size();
            image.setImageBitmap(sheet[0].image(current));
            counter.setText((current + 1) + " / " + total);
            activity.enable(prev, current > 0);
            activity.enable(next, current < total - 1);
        };
        prev.setOnClickListener(v -> { if (at[0] > 0) { at[0]--; render.run(); } });
        // The bounds checks repeat the button enable state, so a stale click can't step past
        // either end.
        next.setOnClickListener(v -> { if (at[0] + 1 < sheet[0].codes.size()) { at[0]++; render.run(); } });
        activity.note(p, "标签尺寸（毫米）", 10);
        LinearLayout sizeHost = activity.add(p, activity.column(), 4);
        // A size change rebuilds the sheet from the same batch and redraws it at the current page.
        sizePicker(sizeHost, () -> { sheet[0] = new LabelSheet(batch, size); render.run(); });
        render.run();
        activity.add(p, activity.button("系统打印", true, () -> {
            // A RuntimeException from the print service becomes a toast pointing to saving the
            // file instead.
            try { sheet[0].print(activity.getSystemService(PrintManager.class)); }
            catch (RuntimeException ignored) { activity.toast("系统打印不可用，请保存后导入标签机应用。"); }
        }), 10);
        LinearLayout actions = activity.add(p, activity.row(), 7);
        activity.across(actions, activity.button("保存本张 PNG", false, () -> save(sheet[0], at[0])), 0, 1);
        activity.across(actions, activity.button("保存整组 PDF", false, () -> save(sheet[0], -1)), 7, 1);
        activity.note(p, "请选对应纸张，按原尺寸打印。系统找不到打印机时，可将文件导入标签机应用。", 8);
        activity.add(p, activity.button("完成", false, () -> activity.overlay.dismiss()), 8);
        display(p);
    }

    /** A negative page index saves the whole sheet as PDF, otherwise that single page as PNG. */
    private void save(LabelSheet sheet, int pageIndex) {
        // Only one save at a time; a press while the picker is open is ignored.
        if (pending != null) return;
        boolean pdf = pageIndex < 0;
        // Builds a file name such as "第3张.png" for page index 2, or "10张.pdf" for a 10-code sheet,
        // after the size title.
        String name = "标签-" + sheet.size.title() + "mm-" + (pdf ? sheet.codes.size() + "张.pdf"
                : "第" + (pageIndex + 1) + "张.png");
        pending = sheet;
        page = pageIndex;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(pdf ? "application/pdf" : "image/png").putExtra(Intent.EXTRA_TITLE, name);
        try { activity.startActivityForResult(intent, CREATE); }
        catch (RuntimeException ignored) {
            // With no picker available, pending is reset so saving isn't blocked for good.
            pending = null;
            activity.toast("无法打开文件选择器，请使用系统打印。");
        }
    }

    void receive(Uri uri) {
        // Takes a snapshot and clears pending before any check, so a cancelled pick with a null
        // uri still unblocks save.
        LabelSheet sheet = pending;
        int target = page;
        // The captured epoch suppresses the final toast if the activity's epoch changed before the
        // background write finished.
        int epoch = activity.epoch;
        pending = null;
        // Only content-scheme Uris are written.
        if (sheet == null || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return;
        activity.toast("正在保存标签…");
        BatchDesk.images.execute(() -> {
            String message = "保存失败，请换个位置重试。";
            try {
                // Mode "wt" truncates, so overwriting an existing document leaves none of its old
                // trailing bytes.
                try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (stream == null) throw new IOException();
                    // A negative target writes every page as a PDF; otherwise only that page is
                    // written as a PNG.
                    if (target < 0) sheet.pdf(stream, new PageRange[]{PageRange.ALL_PAGES},
                            new CancellationSignal(), null);
                    else sheet.png(target, stream);
                }
                message = "已保存，可导入标签机应用。";
            } catch (Exception | OutOfMemoryError ignored) {}
            String done = message;
            // The toast is posted back on the UI thread.
            activity.runOnUiThread(() -> { if (activity.epoch == epoch) activity.toast(done); });
        });
    }
}
