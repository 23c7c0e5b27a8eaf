/*
 * Shows a dialog that loads the shop's customer list from the server, filters it as the user
 * types, and passes the chosen customer's id and name to a callback before closing. In selecting
 * mode the user can also add a customer by typing a name that has no exact match. That name is
 * checked locally, posted to the server, and the saved record is then selected. Server callbacks
 * go through live(), which checks the epoch captured at construction and whether the dialog is
 * still showing. The saving flag blocks every other action while a create request is in flight.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Customer chooser for a new inbound, or for looking up inbound records by customer.
final class Customers {
    /**
     * Builds the chooser and returns its dialog; selected receives the customer id and name.
     */
    static AlertDialog choose(MainActivity activity, boolean selecting,
                              BiConsumer<String, String> selected) {
        return new Customers(activity, selecting, selected).dialog;
    }

    private final MainActivity activity;
    private final boolean selecting;
    private final BiConsumer<String, String> picked;
    /**
     * Activity epoch at construction; live() treats any change as a sign that the dialog is stale.
     */
    private final int epoch;
    private final AlertDialog dialog;
    private final EditText search;
    private final LinearLayout list;
    private final TextView status;
    private final TextView create;
    private final TextView retry;
    /**
     * Last loaded list; it is null until a load succeeds and becomes null again after a failed
     * load.
     */
    private JSONArray rows;
    /**
     * True while a create request is out; cancel, filter, select and create all refuse to act
     * while it is set.
     */
    private boolean saving;

    private Customers(MainActivity activity, boolean selecting,
                      BiConsumer<String, String> selected) {
        this.activity = activity;
        this.selecting = selecting;
        picked = selected;
        epoch = activity.epoch;
        LinearLayout view = activity.column();
        // Making the container focusable and focusing it at the end keeps initial focus off the
        // search box.
        view.setFocusableInTouchMode(true);
        LinearLayout header = activity.add(view, activity.row(), 0);
        activity.across(header, activity.label(selecting ? "选择入库客户" : "按客户查入库", 19,
                -15718853, true), 0, 1);
        TextView close = activity.across(header, activity.button("取消", false, this::cancel), 5, 0);
        close.setTextSize(14);
        activity.pad(close, 12, 6);
        close.setMinHeight(activity.dp(40));
        activity.note(view, selecting ? "选择送货人或供货商，即可为本次来货开新单。"
                + "同店共用客户名单。" : "名单由本店共用，只显示当前账号的入库流水。", 7);
        search = activity.add(view, activity.input(selecting ? "搜索或输入新客户名称"
                : "搜索客户名称", false), 10);
        // Autofill and saved state are turned off, so the query is neither suggested nor restored.
        search.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        search.setSaveEnabled(false);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // The Done action only hides the keyboard and consumes the event; it never selects a
        // customer.
        search.setOnEditorActionListener((input, action, event) -> {
            hide();
            return true;
        });
        create = activity.add(view, activity.button("新增客户并选用", true, this::create), 8);
        // Hidden until filter() finds a non-empty query with no exact match in selecting mode.
        create.setVisibility(View.GONE);
        status = activity.note(view, "", 10);
        retry = activity.add(view, activity.button("重新加载", false, this::load), 8);
        list = activity.add(view, activity.column(), 0);
        // filter() returns early until rows is loaded, so typing before the first load only
        // changes the query.
        activity.watch(search, this::filter);
        dialog = activity.dialog(view);
        view.requestFocus();
        load();
    }

    private void cancel() {
        // Cancel does nothing during a save, when the dialog is also made non-cancelable.
        if (!saving) dialog.dismiss();
    }

    private void hide() {
        activity.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * A result is dropped if the activity has moved to a new epoch, the dialog has closed, or the
     * activity is being destroyed or finishing.
     */
    private boolean live() {
        return activity.epoch == epoch && dialog.isShowing() && !activity.isDestroyed()
                && !activity.isFinishing();
    }

    private void message(String text, boolean error) {
        status.setText(text);
        status.setTextColor(error ? Screen.RED : Screen.MUTED);
    }

    private static String normalized(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).replaceAll("\\p{Zs}+", " ").trim();
    }

    private void load() {
        retry.setVisibility(View.GONE);
        message("正在读取客户名单…", false);
        activity.request("customers", null, result -> {
            if (!live()) return;
            // A failed request and a reply without a customers array both leave rows null.
            JSONArray data = result.ok() ? result.json.optJSONArray("customers") : null;
            rows = data;
            if (data == null) {
                // A 404, or a successful reply that lacks the array, points to an outdated server;
                // any other failure shows the request error.
                message(result.status == 404 || result.ok() ? "请先更新库存服务器。"
                        : result.error(), true);
                retry.setVisibility(View.VISIBLE);
                return;
            }
            filter();
        });
    }

    private void filter() {
        if (rows == null || saving) return;
        // The lowercased query is matched against each normalized name, so an empty query matches
        // every named customer.
        String query = normalized(search.getText().toString()).toLowerCase(Locale.ROOT);
        // The list is rebuilt from scratch on every call.
        list.removeAllViews();
        int visible = 0;
        boolean exact = false;
        for (int position = 0; position < rows.length(); position++) {
            JSONObject row = rows.optJSONObject(position);
            if (row == null) continue;
            String id = Receipt.field(row, "id");
            String name = Receipt.field(row, "name");
            String key = normalized(name).toLowerCase(Locale.ROOT);
            // Entries without an id or name are never listed.
            if (id.isEmpty() || name.isEmpty() || !key.contains(query)) continue;
            boolean same = key.equals(query);
            exact |= same;
            // visible counts every match, including matches past the display limit.
            visible++;
            // At most 40 matches are listed; an exact match is always shown first.
            if (visible <= 40 || same) {
                TextView choice = activity.button(name, false, () -> select(id, name));
                if (same) {
                    choice.setTextColor(Screen.ACCENT);
                    // Inserting at index 0 puts an exact match on top; with several exact matches,
                    // the last one processed ends up first.
                    list.addView(choice, 0);
                } else {
                    activity.add(list, choice, 6);
                }
            }
        }
        // Creating is offered only when no existing name matches the normalized query exactly,
        // which keeps exact duplicates out of the list.
        create.setVisibility(selecting && !query.isEmpty() && !exact
                ? View.VISIBLE : View.GONE);
        // For example, 55 matches with no exact one list 40 buttons and ask for a narrower query.
        // An empty list in selecting mode invites the user to add a customer.
        message(visible == 0
                ? rows.length() == 0 && selecting ? "还没有客户，输入名称即可新增。" : "没有匹配的客户。"
                : exact ? "已有同名客户，点名称选用。" : visible > 40
                        ? "客户较多，请输入更多文字缩小范围。" : "共 " + visible + " 位客户", false);
    }

    private void select(String id, String name) {
        // Ignored once stale or while saving. The keyboard is hidden before the callback runs, and
        // the dialog closes after it.
        if (!live() || saving) return;
        hide();
        picked.accept(id, name);
        dialog.dismiss();
    }

    private void create() {
        if (!live() || saving || rows == null || !selecting) return;
        String raw = search.getText().toString();
        String name = normalized(raw);
        // The raw text is checked so that tabs, line breaks and invisible format characters are
        // refused rather than silently normalized away. The 80 limit counts code points of the
        // normalized name.
        if (raw.matches("(?s).*[\\p{Cc}\\p{Cf}].*") || name.isEmpty()
                || name.codePointCount(0, name.length()) > 80) {
            message("请输入 1 至 80 个字符的客户名称，不能含控制符或隐形字符。", true);
            return;
        }
        // With an empty secret only the SENSITIVE patterns apply, so links, tokens and coordinate
        // pairs are refused as names.
        if (CsvExport.safe(name, "").equals("已隐藏")) {
            message("请填写客户名称，勿填二维码、网址或定位。", true);
            return;
        }
        // Locks the dialog until the reply arrives: it cannot be cancelled or edited, and no
        // second create can start.
        saving = true;
        hide();
        dialog.setCancelable(false);
        activity.enable(create, false);
        search.setEnabled(false);
        message("正在保存客户…", false);
        activity.request("customers", MainActivity.obj("name", name), result -> {
            if (!live()) return;
            // saving must be cleared before select(), which refuses to run while it is set.
            saving = false;
            dialog.setCancelable(true);
            activity.enable(create, true);
            search.setEnabled(true);
            String id = Receipt.field(result.json, "id");
            String savedName = Receipt.field(result.json, "name");
            // The server's id and name are used, so the selected name is the saved one, which can
            // differ from what was typed.
            if (!result.ok() || id.isEmpty() || savedName.isEmpty()) {
                message(result.ok() ? "未取得客户信息，请重新选择。" : result.error(), true);
                return;
            }
            select(id, savedName);
        });
    }
}
