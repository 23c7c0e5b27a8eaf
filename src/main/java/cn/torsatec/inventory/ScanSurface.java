/*
 * Builds the on-screen scanning controls for one of three input sources: handheld scanner, single
 * camera scan, or batch camera scan. The source is fixed per instance. draw() picks the layout and
 * creates the widgets. Along the way it stores the progress label, status label, scanner field,
 * camera button and torch button on ScanDesk, so the desk can update them directly. ScanDesk then
 * drives the screen through cameraState, counters, result, lastGroup and showCount. In camera
 * modes, a result sheet slides over the preview and folds itself away after a delay.
 */
package cn.torsatec.inventory;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Builds the scanning controls while ScanDesk keeps the scanners and results. */
final class ScanSurface {
    private final ScanDesk desk;
    private final MainActivity activity;
    /**
     * Source 1 is the scanner-gun layout and source 2 is batch camera scanning; any other source
     * gets the single-scan camera layout, and all three flags are fixed for this instance's
     * lifetime.
     */
    private final boolean gun;
    private final boolean batch;
    /**
     * Screens shorter than 645 dp get smaller artwork, spacing, button widths and result sheet.
     */
    private final boolean small;
    /**
     * Only created in batch mode; showCount checks for null so the other layouts can share the
     * call.
     */
    private TextView frameCount;
    private TextView placeholder;
    /**
     * The queue pill, notice and result sheet exist only in the camera layouts, so they stay null
     * for the scanner-gun layout.
     */
    private TextView queue;
    private TextView notice;
    /**
     * Kept so counters can refresh the receipt's time text on every count update; stays null when
     * no receipt row is drawn.
     */
    private TextView receiptTime;
    private ScrollView resultSheet;
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the exact fold that result
     * previously posted.
     */
    private final Runnable fold = this::collapse;

    ScanSurface(ScanDesk desk) {
        this.desk = desk;
        activity = desk.activity;
        gun = activity.source == 1;
        batch = activity.source == 2;
        small = activity.getResources().getConfiguration().screenHeightDp < 645;
    }

    void draw() {
        // The first child of the main container is shown only in scanner-gun mode and hidden for
        // both camera layouts.
        activity.main.getChildAt(0).setVisibility(gun ? View.VISIBLE : View.GONE);
        // The feedback column must exist before either layout runs, because both place it in their
        // scroll container and drawGun fills it immediately.
        desk.feedback = activity.column();
        if (gun) drawGun();
        else drawLens();
    }

    /**
     * Builds the header shared by both layouts: mode tabs, a status row with the progress text,
     * and optional order and receipt rows.
     */
    private LinearLayout top() {
        LinearLayout l = activity.column();
        activity.pad(l, activity.margin(), gun ? 3 : 9);
        activity.add(l,
                activity.segments(ScanDesk.MODES, desk.mode, i -> desk.reset(i, activity.source), !gun), 0);
        LinearLayout status = activity.add(l, activity.row(), 6);
        desk.progress = activity.across(status,
                activity.label("", 13, gun ? Screen.INK : Color.WHITE, true), 0, 1);
        desk.progress.setMinHeight(activity.dp(37));
        desk.progress.setGravity(Gravity.CENTER_VERTICAL);
        desk.progress.setSingleLine(true);
        // Auto-sizing between 10 and 13 sp in 1 sp steps keeps long counter strings on the single
        // line.
        desk.progress.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2);
        if (desk.automatic != null) activity.across(status, desk.automatic, 6, 0);
        if (batch) {
            frameCount = activity.across(status, activity.label(
                    "0 个码位", 14, Color.WHITE, true), 6, 0);
            frameCount.setBackground(activity.shape(0xEE1265E5, 19, 0));
            activity.pad(frameCount, 12, 7);
        }
        // Mode 2 is the return check; outside batch mode a tag states that stock is not changed.
        if (desk.mode == 2 && !batch)
            activity.across(status, activity.label("不改库存", 13, gun ? Screen.ACCENT : Color.WHITE, true), 6, 0);
        if (desk.order != null) activity.add(l, desk.order, 4);
        if (desk.mode == 0) customer(l);
        // In camera layouts the header floats over the preview, so its pills get dark backgrounds
        // and the column fades from opaque to fully transparent at its bottom edge.
        if (!gun) {
            desk.progress.setBackground(activity.shape(0xED152D46, 20, 0));
            activity.pad(desk.progress, 12, 5);
            if (desk.automatic != null) {
                desk.automatic.setTextColor(Color.WHITE);
                desk.automatic.setBackground(activity.shape(0xED152D46, 20, 0));
                activity.pad(desk.automatic, 10, 0);
            }
            l.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Screen.LENS, 0xEB091A2B, 0x90091A2B, 0x00091A2B}));
        }
        return l;
    }

    /**
     * Only called for mode 0. With no receipt open it offers just "new receipt" and "view
     * receipts" and returns early. Otherwise it shows the open receipt with buttons to change
     * customer or end it.
     */
    private void customer(LinearLayout l) {
        if (desk.needsCustomer()) {
            LinearLayout row = activity.add(l, activity.row(), 4);
            TextView start = activity.across(row, activity.button(
                    "新建入库单", true, desk::chooseCustomer), 0, 1.15f);
            TextView list = activity.across(row, activity.button(
                    "查看入库单", false, desk::listReceipts), 6, 1);
            for (TextView b : new TextView[]{start, list}) {
                b.setMinHeight(activity.dp(44));
                activity.pad(b, 6, 7);
            }
            return;
        }
        LinearLayout row = activity.add(l, activity.row(), 4);
        row.setBackground(activity.shape(gun ? Screen.SOFT : 0xF01A344F, 12, 0));
        activity.pad(row, 6, 2);
        LinearLayout info = activity.across(row, activity.column(), 3, 1);
        // Reaching this branch assumes activity.receipt is set whenever needsCustomer() is false,
        // since its name and time are read without a null check.
        TextView name = activity.add(info, activity.label(activity.receipt.name, 15,
                gun ? Screen.INK : Color.WHITE, true), 0);
        name.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long customer name visible.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name.setContentDescription("入库客户 " + activity.receipt.name);
        receiptTime = activity.add(info, activity.label(activity.receipt.when(),
                12, gun ? Screen.MUTED : Screen.ICE, false), 2);
        receiptTime.setSingleLine(true);
        receiptTime.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
        info.setOnClickListener(v -> desk.listReceipts());
        // Once a receipt is open, the progress text becomes a second entry point to the receipt
        // list.
        desk.progress.setOnClickListener(v -> desk.listReceipts());
        desk.progress.setContentDescription("查看入库单");
        TextView change = activity.across(row, activity.button(
                "换客户", true, desk::chooseCustomer), 4, 0);
        TextView done = activity.across(row, activity.button(
                "结束本单", false, desk::endReceipt), 4, 0);
        for (TextView b : new TextView[]{change, done}) {
            b.setTextSize(13);
            b.setMinHeight(activity.dp(42));
            activity.pad(b, 7, 6);
        }
    }

    /**
     * Builds the three source tabs; each index matches activity.source (0 camera, 1 scanner gun, 2
     * batch).
     */
    private LinearLayout sources() {
        LinearLayout tabs = activity.row();
        String[] labels = {"相机", "扫码枪", "批量扫码"};
        for (int id = 0; id < labels.length; id++) {
            boolean selected = activity.source == id;
            TextView tab = activity.label(labels[id], 14, selected
                    ? (gun ? Screen.ACCENT : Color.WHITE) : (gun ? Screen.MUTED : Screen.ICE), selected);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(activity.dp(43));
            activity.tappable(tab, selected ? (gun ? Screen.BLUEWASH : 0xFF234972) : 0x00000000, 11, 0);
            tab.setSelected(selected);
            // Copied into a fresh local so the click lambda captures this iteration's index.
            int nextSource = id;
            tab.setOnClickListener(v -> {
                // Tapping the already-selected tab does nothing; another tab rebuilds the desk
                // with the current mode and the chosen source.
                if (activity.source != nextSource) desk.reset(desk.mode, nextSource);
            });
            activity.across(tabs, tab, id == 0 ? 0 : 4, 1);
        }
        return tabs;
    }

    /**
     * Stacks the header, a weighted scroll area holding the feedback column, and a bottom panel
     * with the scan field, a read button and the source tabs.
     */
    private void drawGun() {
        activity.add(activity.main, top(), 0);
        ScrollView log = new ScrollView(activity);
        log.setFillViewport(true);
        log.setVerticalScrollBarEnabled(false);
        int side = activity.dp(activity.margin());
        log.setPadding(side, activity.dp(4), side, activity.dp(4));
        log.addView(desk.feedback, new ScrollView.LayoutParams(Screen.FILL, Screen.WRAP));
        // Height 0 with weight 1 lets the log take all space left between header and bottom panel.
        activity.main.addView(log, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
        desk.feedback.setGravity(Gravity.CENTER);
        String title = desk.mode == 2 ? "退货核验"
                : desk.mode == 1 ? "扫码出库" : "扫码入库";
        String sub = desk.mode == 2 ? "扫实物核对原单"
                : desk.mode == 1 ? "关联销售订单" : "逐件建立电子记号";
        activity.photograph(desk.feedback, small ? 100 : 137, title, sub, false);
        desk.status = activity.add(desk.feedback, activity.label(desk.needsCustomer()
                ? "请先新建或继续入库单" : "等待扫码",
                18, Screen.INK, true), small ? 12 : 18);
        desk.status.setGravity(Gravity.CENTER);
        activity.note(desk.feedback, desk.needsCustomer() ? "送货人或供货商选一次，本单可连续扫码"
                : desk.mode == 2 ? "填写原单号，再扫描退回商品的唯一码" : "按机身扫码键或使用扫码枪", 6)
                .setGravity(Gravity.CENTER);
        LinearLayout panel = activity.column();
        activity.pad(panel, activity.margin(), 6);
        LinearLayout row = activity.add(panel, activity.row(), 0);
        desk.gun = new GunField(activity);
        desk.gun.setHint("扫描商品唯一码");
        desk.gun.setTextSize(15);
        desk.gun.setTextColor(Screen.INK);
        desk.gun.setHintTextColor(Screen.MUTED);
        desk.gun.setBackground(activity.shape(Color.WHITE, 11, Screen.LINE));
        activity.pad(desk.gun, 13, 9);
        desk.gun.setMinHeight(activity.dp(48));
        // The field is captured so callbacks from an older field are ignored after desk.gun has
        // been replaced by a later redraw.
        GunField field = desk.gun;
        desk.gun.setOnScanListener(code -> {
            if (desk.gun == field) desk.submit(code, "gun");
        });
        activity.across(row, desk.gun, 0, 1);
        // The manual read path takes the typed text, clears the field before submitting so the
        // next scan starts empty, then calls desk.arm().
        TextView capture = activity.button("读取", true, () -> {
            if (desk.gun != field) return;
            String code = field.getText().toString();
            field.getText().clear();
            desk.submit(code, "gun");
            desk.arm();
        });
        capture.setMinWidth(activity.dp(74));
        capture.setMinHeight(activity.dp(48));
        activity.across(row, capture, 8, 0);
        activity.add(panel, sources(), 6);
        activity.add(activity.main, panel, 0);
    }

    /**
     * Camera-toolbar button with its icon above the label and a transparent tappable background.
     */
    private TextView tool(String text, int icon, Runnable action) {
        TextView b = activity.label(text, 13, Color.WHITE, true);
        b.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        b.setCompoundDrawablePadding(activity.dp(5));
        b.setMinHeight(activity.dp(55)); b.setGravity(Gravity.CENTER);
        activity.tappable(b, 0, 24, 0);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Layers the camera preview in a FrameLayout; later children draw above earlier ones, so the
     * result sheet ends up on top of the notice, controls, header and placeholder.
     */
    private void drawLens() {
        FrameLayout page = new FrameLayout(activity);
        activity.main.addView(page, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
        page.addView(desk.camera, new FrameLayout.LayoutParams(Screen.FILL, Screen.FILL));
        // The batch layout passes a smaller control reservation (156 dp versus 163 dp) to the
        // camera view.
        desk.camera.reserveControls(activity.dp(batch ? 156 : 163));
        placeholder = activity.label(desk.needsCustomer() ? "请先新建或继续入库单"
                : batch ? "将整组二维码放进取景框" : desk.mode == 2
                        ? "扫描退货商品的唯一码" : "对准商品唯一二维码", 15, Color.WHITE, true);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackground(activity.shape(0xE41A344F, 24, 0));
        activity.pad(placeholder, 16, 10);
        page.addView(placeholder, new FrameLayout.LayoutParams(Screen.WRAP, Screen.WRAP, Gravity.CENTER));
        page.addView(top(), new FrameLayout.LayoutParams(Screen.FILL, Screen.WRAP, Gravity.TOP));
        LinearLayout controls = activity.column();
        activity.pad(controls, 14, 7);
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00091A2B, 0xDB091A2B, Screen.LENS, Screen.LENS}));
        LinearLayout secondary = activity.add(controls, activity.row(), 0);
        desk.torch = activity.across(secondary, tool("补光", R.drawable.ic_torch, () -> {
            // The torch only works while the camera is running; the toggle's return value decides
            // whether the label reads "lights off" or "fill light".
            if (!desk.enabledCamera) activity.toast("请先开启相机。");
            else {
                desk.torch.setText(desk.camera.toggleTorch() ? "关灯" : "补光");
            }
        }), 0, 1);
        desk.go = activity.button(batch ? "开始批扫" : "开启相机", true, desk::toggleCamera);
        desk.go.setMinWidth(activity.dp(small ? 114 : 128));
        desk.go.setMinHeight(activity.dp(52));
        activity.tappable(desk.go, Screen.ACCENT, 30, 0);
        desk.go.setCompoundDrawablePadding(activity.dp(6));
        desk.go.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scan, 0, 0, 0);
        activity.across(secondary, desk.go, 0, 0);
        TextView album = tool(batch ? "相册" : "记录",
                batch ? R.drawable.ic_album : R.drawable.ic_history,
                () -> {
                    // The third button imports from the album in batch mode; otherwise it reopens
                    // the last results, or shows a toast when the feedback column is empty.
                    if (batch) desk.openAlbum();
                    else if (desk.feedback.getChildCount() > 0) expand();
                    else activity.toast("当前还没有扫码结果。");
                });
        album.setContentDescription(batch ? "从相册识别多个二维码" : "查看上次扫码结果");
        activity.across(secondary, album, 0, 1);
        activity.add(controls, sources(), 8);
        page.addView(controls, new FrameLayout.LayoutParams(Screen.FILL, Screen.WRAP, Gravity.BOTTOM));
        queue = activity.label("", 13, Color.WHITE, true);
        queue.setGravity(Gravity.CENTER);
        queue.setBackground(activity.shape(0xED152D46, 18, 0));
        activity.pad(queue, 12, 6);
        queue.setVisibility(View.GONE);
        FrameLayout.LayoutParams queueParams = new FrameLayout.LayoutParams(Screen.WRAP, Screen.WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Placed 151 dp from the top so the queue pill sits just below the header.
        queueParams.topMargin = activity.dp(151);
        page.addView(queue, queueParams);

        notice = activity.label("", 14, Screen.INK, true);
        notice.setMaxLines(2);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        notice.setGravity(Gravity.CENTER);
        notice.setVisibility(View.GONE);
        notice.setOnClickListener(v -> expand());
        FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(Screen.FILL, Screen.WRAP, Gravity.BOTTOM);
        noticeParams.leftMargin = noticeParams.rightMargin = activity.dp(16);
        // The 125 dp bottom margin keeps the notice just above the bottom controls; the sheet
        // below uses 124 dp.
        noticeParams.bottomMargin = activity.dp(125);
        page.addView(notice, noticeParams);

        resultSheet = new ScrollView(activity);
        resultSheet.setVisibility(View.GONE);
        resultSheet.setVerticalScrollBarEnabled(true);
        resultSheet.addView(desk.feedback, new ScrollView.LayoutParams(Screen.FILL, Screen.WRAP));
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(Screen.FILL,
                activity.dp(small ? 218 : 250), Gravity.BOTTOM);
        sheetParams.leftMargin = sheetParams.rightMargin = activity.dp(10);
        sheetParams.bottomMargin = activity.dp(124);
        page.addView(resultSheet, sheetParams);
        // Tapping anywhere on the results closes the sheet straight away instead of waiting for
        // the timed fold.
        desk.feedback.setOnClickListener(v -> collapse());
        desk.feedback.setBackground(activity.shape(Color.WHITE, 16, 0));
        activity.pad(desk.feedback, 14, 10);
        // In camera layouts, status text set by the desk goes to the centred placeholder, which is
        // hidden while the camera runs.
        desk.status = placeholder;
        // Starts in the stopped state, which also sets the button colours and makes the
        // placeholder visible.
        cameraState(false);
    }

    /**
     * Syncs the camera button, placeholder and overlays with the camera running state; it has
     * nothing to do in scanner-gun mode.
     */
    void cameraState(boolean on) {
        if (gun) return;
        desk.go.setText(on ? "暂停相机" : (batch ? "开始批扫" : "开启相机"));
        desk.go.setCompoundDrawablesWithIntrinsicBounds(on ? R.drawable.ic_pause : R.drawable.ic_scan, 0, 0, 0);
        desk.go.setTextColor(Color.WHITE);
        // mutate() gives this drawable its own state, so tinting it does not recolour other uses
        // of the same icon resource.
        desk.go.getCompoundDrawables()[0].mutate().setTint(Color.WHITE);
        activity.tappable(desk.go, on ? 0xFF213E5D : Screen.ACCENT, 28, on ? 0xFF4F6F90 : 0);
        placeholder.setVisibility(on ? View.GONE : View.VISIBLE);
        if (!on) {
            // Stopping resets the frame count to 0 and the torch label to "fill light".
            showCount(0);
            desk.torch.setText("补光");
        }
        if (on) {
            // Starting closes any open result sheet. Batch mode also hides the last-group notice.
            collapse();
            if (batch) notice.setVisibility(View.GONE);
        }
    }

    void showCount(int n) {
        if (frameCount != null) frameCount.setText(n + " 个码位");
    }

    /**
     * Builds the progress line from the desk's counts. Mode 0 then replaces it with the receipt
     * total: quantity 12, duplicate 2, queued 0 gives "入库单 ›  12 件  ·  跳过 2". The queued count is
     * added to the text only for the scanner gun; camera layouts show it in the separate queue
     * pill instead.
     */
    void counters(int success, int duplicate, int queued) {
        if (receiptTime != null && activity.receipt != null)
            receiptTime.setText(activity.receipt.when());
        // For mode 1 with success 5, duplicate 2, queued 0 this produces "成功  5     跳过  2"; mode 2
        // labels the same numbers as matched and re-check.
        desk.progress.setText((desk.mode == 2 ? "吻合  " : "成功  ") + success
                + (desk.mode == 2 ? "     复核  " : "     跳过  ")
                + duplicate + (gun && queued > 0 ? "    待处理  " + queued : ""));
        if (desk.mode == 0) {
            desk.progress.setText(activity.receipt == null ? "每批来货建一单"
                    : "入库单 ›  " + activity.receipt.quantity
                    + " 件  ·  跳过 " + duplicate
                    + (gun && queued > 0 ? "  待处理 " + queued : ""));
        }
        if (queue != null) {
            queue.setText("待处理  " + queued);
            queue.setVisibility(queued > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a scan outcome in camera layouts by opening the result sheet over the covered preview.
     * It then posts an automatic fold after 1150 ms on success or 2800 ms on failure.
     */
    void result(boolean good, String receipt, String message) {
        if (gun) return;
        // Split limit 2 takes only the first line: "已入库\nSKU A1" becomes "已入库".
        String head = message.split("\\n", 2)[0];
        // The notice is filled and styled now but kept hidden; collapse shows it once the sheet
        // folds away.
        notice.setText(head + (receipt.isEmpty() ? "" : "   ·   " + receipt));
        notice.setTextColor(good ? Screen.GREEN : Screen.RED);
        activity.tappable(notice, good ? Screen.SOFT : Screen.DANGER, 13, 0);
        activity.pad(notice, 11, 9);
        desk.camera.setCovered(true);
        // Cancelling the pending fold first means rapid results restart the timer instead of
        // stacking several folds.
        resultSheet.removeCallbacks(fold);
        resultSheet.setVisibility(View.VISIBLE);
        notice.setVisibility(View.GONE);
        resultSheet.scrollTo(0, 0);
        resultSheet.postDelayed(fold, good ? 1150 : 2800);
    }

    /**
     * Only batch mode uses the notice for a summary of the last recognised group, with a trailing
     * arrow showing it opens the results.
     */
    void lastGroup(String kind, String detail) {
        if (!batch) return;
        notice.setText(kind + "     " + detail + "   ›");
        notice.setTextColor(Screen.INK);
        activity.tappable(notice, Color.WHITE, 13, 0);
        activity.pad(notice, 11, 9);
        notice.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the sheet on demand. A running camera is paused first and no fold is posted, so the
     * sheet stays until the user taps the results.
     */
    private void expand() {
        if (resultSheet == null || desk.feedback.getChildCount() == 0) return;
        if (desk.enabledCamera) desk.toggleCamera();
        desk.camera.setCovered(true);
        notice.setVisibility(View.GONE);
        resultSheet.removeCallbacks(fold);
        resultSheet.setVisibility(View.VISIBLE);
        resultSheet.scrollTo(0, 0);
    }

    private void collapse() {
        // The delayed fold can fire after the desk is dead or has switched to a new surface; these
        // guards make a stale fold do nothing.
        if (resultSheet == null || desk.dead || desk.surface != this || desk.camera == null) return;
        desk.camera.setCovered(false);
        resultSheet.removeCallbacks(fold);
        resultSheet.setVisibility(View.GONE);
        // The notice reappears only when there are results. In batch mode it also waits for the
        // camera to be stopped.
        if (desk.feedback.getChildCount() > 0 && (!batch || !desk.enabledCamera))
            notice.setVisibility(View.VISIBLE);
    }
}
