/*
 * Drives a dialog in which an admin or manager edits one scan record. open builds the dialog; load
 * fetches the record's revision and validates it; render builds the form and the edit history from
 * that revision; commit sends the correction. The revision's posted flag and its mode (in, out or
 * check) decide the labels, whether a catch-up posting checkbox appears, whether a customer must
 * be picked, and whether a confirmation dialog comes before saving. Every asynchronous callback
 * first checks visible(), so a result that arrives after the dialog has closed is dropped.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanEdit {
    private final MainActivity activity;
    private final String account;
    private final String scanId;
    private final Runnable saved;
    /**
     * Created once in the constructor and reused. load and render clear it, so the same dialog
     * first shows the status text and then the form.
     */
    private final LinearLayout content;

    private AlertDialog sheet;
    /**
     * Set only when the revision has assignedLabel. enableActions skips this view, so re-enabling
     * after a failed save never unlocks it.
     */
    private EditText lockedQuantity;
    private TextView error;
    private TextView save;
    private TextView cancel;
    /**
     * Kept, with confirmation, so close can dismiss the child dialogs and the click handlers can
     * refuse to open a second one while one is showing.
     */
    private AlertDialog customerPicker;
    private AlertDialog confirmation;
    /**
     * True from the start of commit's request until its callback runs. It blocks a second save and
     * the customer picker in the meantime.
     */
    private boolean saving;

    ScanEdit(MainActivity activity, String account, String scanId, Runnable saved) {
        this.activity = activity;
        this.account = account;
        this.scanId = scanId;
        this.saved = saved;
        content = activity.column();
    }

    boolean visible() {
        return sheet != null && sheet.isShowing();
    }

    /**
     * Each dialog is null-checked because it exists only after its button has been used.
     */
    void close() {
        if (customerPicker != null) customerPicker.dismiss();
        if (confirmation != null) confirmation.dismiss();
        if (sheet != null) sheet.dismiss();
    }

    void open() {
        // Only admins or managers get in. A call while the sheet is already showing is ignored, so
        // the current sheet is never replaced.
        if ((!activity.admin && !activity.manager) || visible()) return;
        content.setFocusableInTouchMode(true);
        sheet = activity.dialog(content);
        // The content is still empty when the dialog is created. Clearing this flag lets the text
        // fields added later by render work with the soft keyboard.
        sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        load();
    }

    // 进入编辑时先确认这条扫码仍能对应到出入库或核验记录。
    private void load() {
        // Also reached from the retry buttons, so it first clears whatever failed state or form is
        // shown.
        content.removeAllViews();
        activity.title(content, "编辑扫码记录");
        TextView status = activity.note(content, "正在核对库存和修改历史…", 10);
        JSONObject body = MainActivity.obj("account", account, "scanId", scanId);
        activity.request("revision", body, result -> {
            if (!visible()) return;
            String mode = result.json.optString("mode");
            // The reply counts as usable only if the call succeeded, version is non-empty, posted
            // is present and mode is in, out or check. Otherwise the server error is shown if the
            // call failed, or a generic message if it succeeded, with retry and close buttons.
            if (!result.ok() || result.json.optString("version").isEmpty() || !result.json.has("posted")
                    || !("in".equals(mode) || "out".equals(mode) || "check".equals(mode))) {
                status.setText(result.ok() ? "无法确认这条记录，请刷新后再试。" : result.error());
                status.setTextColor(Screen.RED);
                activity.add(content, activity.button("重新读取", false, this::load), 12);
                activity.add(content, activity.button("关闭", true, this::close), 8);
                return;
            }
            render(result.json);
        });
    }

    private EditText field(String label, String hint, String value) {
        EditText field = activity.field(content, label, hint, false);
        field.setText(value);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return field;
    }

    // 编辑表单同时展示当前内容和修改历史。
    private void render(JSONObject revision) {
        content.removeAllViews();
        boolean posted = revision.optBoolean("posted");
        String mode = revision.optString("mode");
        boolean check = "check".equals(mode);
        // Check maps to return check and in maps to stock in. Anything else shows as stock out,
        // which load has already narrowed to mode out.
        String action = check ? "退货核验" : "in".equals(mode) ? "入库" : "出库";
        TextView heading = activity.title(content, "编辑扫码记录");
        activity.symbol(heading, R.drawable.ic_log);

        LinearLayout summary = activity.add(content, activity.column(), 10);
        summary.setBackground(activity.shape(Screen.BLUEWASH, 11, 0));
        activity.pad(summary, 12, 10);
        // Check records never show a posted or unposted marker.
        activity.add(summary, activity.label(account + "  ·  " + action
                + (check ? "" : posted ? "  ·  已记账" : "  ·  未记账"), 15, Screen.INK, true), 0);
        activity.note(summary, Codes.time(revision.optString("time"))
                + "   ·   库存 " + revision.optLong("stock") + " 件", 4);
        activity.note(summary, "地点  " + ScanLocation.placeName(revision), 4);
        // The text is shown only when Receipt.describe returns something non-empty, and it is
        // trimmed first.
        if (!Receipt.describe(revision).isEmpty()) {
            activity.note(summary, Receipt.describe(revision).trim(), 6);
        }
        JSONArray edits = revision.optJSONArray("edits");
        // A missing edits array counts as zero edits, and the button label shows that count.
        int count = edits == null ? 0 : edits.length();
        LinearLayout history = activity.column();
        // Created with a no-op action because the real listener, set below, needs history and
        // count.
        TextView toggle = activity.add(content, activity.button("修改历史（" + count + "）", false, () -> { }), 9);
        history.setVisibility(View.GONE);
        activity.add(content, history, 0);
        toggle.setOnClickListener(view -> {
            // Cards are built only on the first click; later clicks just toggle visibility.
            // Entries are added from the last array index to the first, and null entries are
            // skipped.
            if (history.getChildCount() == 0) {
                if (count == 0) {
                    activity.note(history, "尚无修改记录。", 9);
                } else {
                    for (int index = count - 1; index >= 0; index--) {
                        JSONObject edit = edits.optJSONObject(index);
                        if (edit == null) continue;
                        LinearLayout card = activity.add(history, activity.column(), 8);
                        card.setBackground(activity.shape(Screen.FIELD, 10, 0));
                        activity.pad(card, 10, 10);
                        activity.add(card, activity.label(edit.optString("actor") + "  ·  "
                                + Codes.time(edit.optString("time")), 13, Screen.INK, true), 0);
                        if (edit.optBoolean("related")) {
                            activity.note(card, "同一库存周期的关联更正", 5).setTextColor(Screen.AMBER);
                        }
                        activity.note(card, "修改前  " + describe(edit.optJSONObject("before")), 6);
                        activity.note(card, "修改后  " + describe(edit.optJSONObject("after")), 6);
                        if (!edit.optString("reason").isEmpty()) {
                            activity.note(card, "说明  " + edit.optString("reason"), 6);
                        }
                    }
                }
            }
            // Each click flips visibility and the label. Closing restores the label with the
            // count.
            boolean opening = history.getVisibility() != View.VISIBLE;
            history.setVisibility(opening ? View.VISIBLE : View.GONE);
            toggle.setText(opening ? "收起修改历史" : "修改历史（" + count + "）");
        });

        EditText product = field("品种与规格", "品种 · 规格", revision.optString("name"));
        // Falls back to 1 when the revision has no quantity.
        EditText quantity = field("数量（件）", "正整数", String.valueOf(revision.optLong("quantity", 1L)));
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        boolean assigned = revision.optBoolean("assignedLabel");
        // A labelled record is forced to 1 and disabled. For example, a stored quantity of 3 shows
        // as 1, and saving would send 1.
        lockedQuantity = assigned ? quantity : null;
        if (assigned) {
            quantity.setText("1");
            quantity.setEnabled(false);
            activity.note(content, "自制标签每张限 1 件。", 5);
        }
        EditText order = field("订单号", "可选", revision.optString("order"));
        EditText note = field("备注", "可选", revision.optString("note"));
        EditText reason = field("更正说明", "可选，供日后核对", "");

        // Always created, but added to the form only for unposted, non-check records. When it is
        // not shown, isChecked stays false and catch-up posting cannot happen.
        CheckBox catchUp = new CheckBox(activity);
        if (!posted && !check) {
            catchUp.setText("同时补记" + action + "，更新库存");
            catchUp.setTextSize(14);
            catchUp.setTextColor(Screen.INK);
            catchUp.setChecked(false);
            activity.add(content, catchUp, 10);
        }

        // A customer is needed only when catching up an in record whose revision has no
        // customerId.
        boolean customerMissing = "in".equals(mode) && Receipt.field(revision, "customerId").isEmpty();
        // Wrapped in a one-element array so the picker lambda can assign it.
        Receipt[] customer = { null };
        TextView chooseCustomer = activity.add(content, activity.button("选择入库客户", false, () -> { }), 8);
        chooseCustomer.setVisibility(View.GONE);
        chooseCustomer.setOnClickListener(view -> {
            if (saving || !visible() || customerPicker != null && customerPicker.isShowing()) return;
            customerPicker = Customers.choose(activity, true, (id, name) -> {
                if (!visible()) return;
                customer[0] = new Receipt(id, name);
                chooseCustomer.setText("入库客户  " + name + " · 更换");
                error.setVisibility(View.GONE);
            });
        });

        // The stock-adjustment sentence is left out when the quantity is locked, since it cannot
        // change.
        String postedNote = (assigned ? "" : "更改数量会调整库存。")
                + "更改品规会同步修正同一库存周期的关联流水，保留修改历史。";
        TextView saveNote = activity.note(content, check
                ? "核验记录仅保存修改，不能补记出入库。"
                : posted ? postedNote
                : "不勾选仅保存扫码记录，不改变库存。", 8);
        saveNote.setTextColor(posted ? Screen.AMBER : Screen.MUTED);

        error = activity.add(content, activity.label("", 13, Screen.RED, false), 8);
        error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        LinearLayout actions = activity.add(content, activity.row(), 14);
        cancel = activity.across(actions, activity.button("取消", false, this::close), 0, 1f);
        save = activity.across(actions, activity.button(posted ? "保存更正" : "保存修改", true, () -> { }), 8, 1.6f);
        // Swaps the save label, the note and the customer button between plain saving and catch-up
        // posting.
        catchUp.setOnCheckedChangeListener((view, checked) -> {
            chooseCustomer.setVisibility(checked && customerMissing ? View.VISIBLE : View.GONE);
            save.setText(checked ? "补记" + action : "保存修改");
            saveNote.setText(checked ? "将生成一笔" + action + "流水并更新库存，请先核对实物。"
                    : "不勾选仅保存扫码记录，不改变库存。");
            saveNote.setTextColor(checked ? Screen.AMBER : Screen.MUTED);
        });
        save.setOnClickListener(view -> {
            if (saving || !visible() || confirmation != null && confirmation.isShowing()) return;
            // Read at click time, so unchecking the box before saving turns catch-up off.
            boolean catchUpPost = !posted && !check && catchUp.isChecked();
            String name = product.getText().toString().trim();
            long amount = 0;
            try {
                // Empty, non-numeric or out-of-range text throws and leaves amount at 0, which the
                // range check below rejects.
                amount = Long.parseLong(quantity.getText().toString());
            } catch (Exception ignored) { }
            // The upper bound is 2^53−1. For example, 0 or -5 is rejected here, while 12 passes.
            if (amount <= 0 || amount > 9007199254740991L) {
                error.setText("请输入有效的正整数数量。");
                error.setVisibility(View.VISIBLE);
                quantity.requestFocus();
                return;
            }
            // A name is required only when the record is already posted or is being posted now. A
            // plain unposted edit may leave it empty.
            if ((posted || catchUpPost) && name.isEmpty()) {
                error.setText("记账需要填写品种与规格。");
                error.setVisibility(View.VISIBLE);
                product.requestFocus();
                return;
            }
            // Hides the keyboard before either the confirmation dialog or the request.
            activity.getSystemService(android.view.inputmethod.InputMethodManager.class)
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
            // The revision's version is sent back with the edited, trimmed values.
            JSONObject correction = MainActivity.obj("account", account, "scanId", scanId,
                    "version", revision.optString("version"), "name", name, "quantity", amount,
                    "order", order.getText().toString().trim(), "note", note.getText().toString().trim(),
                    "post", catchUpPost, "reason", reason.getText().toString().trim());
            // The picked customer is checked only after the correction is built, and attach adds
            // its fields to that same object.
            if (catchUpPost && customerMissing) {
                if (customer[0] == null) {
                    error.setText("补记入库前请先选择客户。");
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                customer[0].attach(correction);
            }
            // Limits are checked on trimmed text, so surrounding spaces don't count.
            if (name.length() > 256 || correction.optString("order").length() > 256
                    || correction.optString("note").length() > 2000
                    || correction.optString("reason").length() > 500) {
                error.setText("品规和单号各限 256 个字符，备注限 2000 个字符，更正说明限 500 个字符。");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The reason is not compared, so changing only the reason is rejected as no change.
            // Catch-up posting always counts as a change.
            if (!catchUpPost && amount == revision.optLong("quantity")
                    && name.equals(revision.optString("name"))
                    && correction.optString("order").equals(revision.optString("order"))
                    && correction.optString("note").equals(revision.optString("note"))) {
                error.setText("记录没有变化，请修改后再保存。");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // Anything that posts or corrects a posted record needs explicit confirmation.
            if (catchUpPost || posted) {
                // Only in-mode catch-ups show a customer line: the picked name when one was
                // missing, otherwise the revision's customerName.
                String customerLine = catchUpPost && "in".equals(mode)
                        ? "\n入库客户  " + (customerMissing ? customer[0].name : Receipt.field(revision, "customerName")) : "";
                confirmation = new AlertDialog.Builder(activity)
                        .setTitle(catchUpPost ? "确认补记" + action + "？" : "确认更正已记账记录？")
                        .setMessage(account + "  ·  " + action + " " + amount + " 件\n" + name + customerLine
                                + "\n\n" + (catchUpPost ? "将补记一笔" + action + "流水并更新库存。请核实没有重复记账。"
                                : postedNote))
                        .setNegativeButton("取消", null)
                        .setPositiveButton(catchUpPost ? "确认补记" : "确认更正", (confirm, button) -> commit(correction))
                        .show();
            } else {
                // Unposted edits without catch-up save straight away.
                commit(correction);
            }
        });
        // Puts focus on the container, which open made focusable in touch mode, so no field takes
        // focus first.
        content.requestFocus();
    }

    private void commit(JSONObject correction) {
        // Checked again because the confirmation's positive button can fire after the role or the
        // sheet has changed.
        if (saving || !visible() || !activity.admin && !activity.manager) return;
        saving = true;
        // While the request is in flight the sheet can't be cancelled and the inputs are disabled.
        sheet.setCancelable(false);
        error.setVisibility(View.GONE);
        enableActions(false);
        activity.request("correct", correction, result -> {
            if (!visible()) return;
            saving = false;
            sheet.setCancelable(true);
            if (result.ok()) {
                close();
                activity.toast(correction.optBoolean("post") ? "已补记并更新库存" : "已保存修改");
                saved.run();
                return;
            }
            // When offline, the outcome is unknown; a 409 is shown with the server's error. Only
            // cancel is re-enabled, save stays disabled, and a reload button fetches a fresh
            // revision and version. Other failures re-enable everything so the user can retry.
            if (result.offline() || result.status == 409) {
                error.setText(result.offline() ? "保存结果待核对，请重新读取后检查修改历史。" : result.error());
                error.setVisibility(View.VISIBLE);
                activity.enable(cancel, true);
                activity.add(content, activity.button("重新读取", false, this::load), 10);
            } else {
                error.setText(result.error());
                error.setVisibility(View.VISIBLE);
                enableActions(true);
            }
        });
    }

    // 切换输入框、勾选框和操作按钮的可用状态，锁定的数量框保持不变。
    private void enableActions(boolean enabled) {
        // Only direct children of content are checked.
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (child != lockedQuantity && (child instanceof EditText || child instanceof CheckBox)) {
                child.setEnabled(enabled);
            }
        }
        activity.enable(save, enabled);
        activity.enable(cancel, enabled);
    }

    /**
     * A null snapshot reads as none. The posted and stockAfter parts appear only when those keys
     * exist, and empty order and note get placeholder text.
     */
    private static String describe(JSONObject snapshot) {
        if (snapshot == null) return "无";
        String name = snapshot.optString("name");
        String order = snapshot.optString("order");
        String note = snapshot.optString("note");
        return (name.isEmpty() ? "未填品规" : name)
                + "  ·  " + snapshot.optLong("quantity") + " 件"
                + (snapshot.has("posted")
                        ? snapshot.optBoolean("posted") ? "  ·  已记账" : "  ·  未记账" : "")
                + (snapshot.has("stockAfter") ? "  ·  结存 " + snapshot.optLong("stockAfter") + " 件" : "")
                + "\n订单  " + (order.isEmpty() ? "未填写" : order)
                + "\n备注  " + (note.isEmpty() ? "无" : note);
    }
}
