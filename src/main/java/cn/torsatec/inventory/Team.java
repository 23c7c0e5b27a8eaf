/*
 * Adds a store-account card for admins and managers and opens a dialog that browses one account's
 * ledger or the list of store accounts. Sheet owns that dialog: load() asks the activity for
 * "accounts" or "overview", bind() copies the returned rows into entries, and filter() narrows
 * them into visible, which the Rows adapter draws. Tapping an account row switches page to STOCK
 * for that account and reloads. Tapping any other row opens details(), which hides the list behind
 * a scroll view that back() later removes. The version token discards late responses, and loading
 * blocks clicks, exports and search refilters while a request is pending.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Team {
    /**
     * ACCOUNTS is negative so that "page < STOCK" means the account list, while STOCK, HISTORY and
     * SCANS double as indexes into KEYS and must keep their 0 to 2 order.
     */
    private static final int ACCOUNTS = -1;
    private static final int STOCK = 0;
    private static final int HISTORY = 1;
    private static final int SCANS = 2;
    /**
     * Names of the arrays in an overview response, indexed by page, so KEYS[HISTORY] is "history".
     */
    private static final String[] KEYS =
            {"inventory", "history", "scans"};

    private final MainActivity activity;

    Team(MainActivity activity) {
        this.activity = activity;
    }

    void addTo(LinearLayout content) {
        // Any other user gets no card at all.
        if (!activity.admin && !activity.manager) return;
        LinearLayout card = activity.add(content, activity.card(), 14);
        activity.title(card, "本店账号管理");
        activity.note(card,"各账号独立记账。可在本店成员的扫码记录中更正登记、查看修改历史。", 6);
        // The Sheet constructor shows its own dialog, so the new object needs no reference here.
        activity.link(card, "查看本店成员账本", R.drawable.ic_log, () -> new Sheet(ACCOUNTS));
        activity.divider(card);
        new Invites(activity).addTo(card);
    }

    /**
     * Starting on SCANS hides the tabs and titles the dialog as the user's own scans of
     * activity.account.
     */
    void ownScans() {
        new Sheet(SCANS);
    }

    /**
     * Missing keys, JSON null and empty strings all yield the fallback; the isNull check keeps
     * optString from returning a JSON null as its text form.
     */
    private static String text(JSONObject object, String key, String fallback) {
        String value = object.isNull(key) ? "" : object.optString(key);
        return value.isEmpty() ? fallback : value;
    }

    // Maps scan source codes to display labels.
    private static String source(String value) {
        // Unknown codes are shown unchanged.
        switch (value) {
            case "image": return "图片";
            case "camera": return "相机";
            case "gun": return "扫码枪";
            case "manual": return "手动输入";
            case "record": return "登记";
            case "migration": return "历史导入";
            default: return value;
        }
    }

    // Formats one row for stock, movement ledgers, or account selection.
    private static String describe(JSONObject row, int page) {
        // A row flagged admin or manager gets the administrator label; all others get the
        // sub-account label.
        if (page == ACCOUNTS) {
            return (row.optBoolean("admin") || row.optBoolean("manager") ? "管理员" : "子账号")
                    + "   ·   查看账本  ›";
        }
        if (page == STOCK) return "库存  " + row.optLong("stock") + " 件";
        if (page == HISTORY) {
            return Book.describe(row) + "   ·   结存 " + row.optLong("stockAfter") + " 件";
        }
        // Scan rows: "check" is a return check, "out" is outbound and every other mode counts as
        // inbound; only non-check rows show whether a moveId was registered, and quantity is
        // omitted when null.
        String movement = row.optString("mode");
        String kind = "check".equals(movement) ? "退货核验" : "out".equals(movement) ? "出库" : "入库";
        String moved = "check".equals(movement) ? ""
                : row.isNull("moveId") ? "   ·   未登记" : "   ·   已登记";
        String quantity = row.isNull("quantity") ? "" : " " + row.optLong("quantity") + " 件";
        String order = text(row, "order", "");
        return Codes.time(row.optString("time")) + "\n" + kind + quantity + "   ·   "
                + source(row.optString("source")) + moved
                + (order.isEmpty() ? "" : "\n订单  " + order) + "\n地点  "
                + ScanLocation.placeName(row) + Receipt.describe(row);
    }

    /**
     * One dialog instance; its fields are shared state between load, bind, filter, details and
     * back.
     */
    private final class Sheet {
        final LinearLayout root = activity.column();
        final LinearLayout browser = activity.column();
        final LinearLayout selector = activity.column();
        final EditText query = activity.input("搜索账号", false);
        final TextView title = activity.label("", 17, Screen.INK, true);
        final TextView summary = activity.label("", 13, Screen.ACCENT, true);
        final TextView export = activity.exports.button(this::exportRows);
        final TextView refresh = activity.button("刷新", false, this::load);
        final TextView backButton = activity.button("关闭", false, this::back);
        final ListView list = new ListView(activity);
        final ArrayList<JSONObject> entries = new ArrayList<>();
        final ArrayList<JSONObject> visible = new ArrayList<>();
        final Rows adapter = new Rows();
        final AlertDialog dialog;
        /**
         * Fixed at construction; decides whether back() returns to the account list and whether
         * tabs are shown.
         */
        final int start;
        int page;
        /**
         * Incremented on each load so a response for an earlier request is ignored.
         */
        int version;
        boolean loading;
        /**
         * Full overview response for target; tab switches rebind from it without another request.
         */
        JSONObject snapshot;
        String target;
        /**
         * Search text saved when an account is opened and restored when back() returns to the
         * list.
         */
        String accountSearch = "";
        private ScanEdit editor;

        Sheet(int initialPage) {
            start = initialPage;
            page = initialPage;
            target = activity.account;
            root.setBackgroundColor(Screen.BG);
            activity.pad(root, activity.margin(), 10);
            root.setFocusableInTouchMode(true);

            LinearLayout top = activity.add(root, activity.row(), 0);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            activity.across(top, title, 0, 1);
            activity.across(top, backButton, 6, 0);

            root.addView(browser, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
            activity.add(browser, selector, 0);
            LinearLayout search = activity.add(browser, activity.row(), 8);
            activity.across(search, query, 0, 1);
            activity.across(search, refresh, 8, 0);
            LinearLayout details = activity.add(browser, activity.row(), 8);
            activity.across(details, summary, 0, 1);
            activity.across(details, export, 8, 0);
            list.setDivider(null);
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                // Clicks are ignored while a request is pending, because visible may be about to
                // change.
                if (position >= visible.size() || loading) return;
                JSONObject row = visible.get(position);
                if (page == ACCOUNTS) {
                    accountSearch = query.getText().toString();
                    target = row.optString("account");
                    page = STOCK;
                    // loading is set before clearing the query so the text watcher does not
                    // refilter the old account rows.
                    loading = true;
                    query.setText("");
                    load();
                } else details(row);
            });
            browser.addView(list, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
            // Refilters on every edit unless a load is in flight; bind() runs filter() itself when
            // data arrives.
            activity.watch(query, () -> { if (!loading) filter(); });

            // Shown as a dialog window above the main screen.
            dialog = new AlertDialog.Builder(activity).setView(root).create();
            // Closing the dialog also closes an open scan editor, and clears overlay only if no
            // other overlay has replaced it.
            dialog.setOnDismissListener(ignored -> {
                if (editor != null) editor.close();
                if (activity.overlay == dialog) activity.overlay = null;
            });
            // Back is consumed on both down and up so the dialog never cancels itself; back() runs
            // once, on ACTION_UP.
            dialog.setOnKeyListener((ignored, code, event) -> {
                if (code != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) back();
                return true;
            });
            activity.overlay = dialog;
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(activity.shape(Screen.BG, 16, 0));
            // Width is the smaller of 560dp and screen width minus 16dp, and FILL fills the height;
            // on a 360dp-wide screen the dialog is 344dp wide.
            window.setLayout(Math.min(activity.dp(560), activity.getResources()
                    .getDisplayMetrics().widthPixels - activity.dp(16)), Screen.FILL);
            // The window shrinks when the keyboard opens, and the keyboard stays closed at first
            // because root, not the query, takes focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            root.requestFocus();
            load();
        }

        /**
         * Callbacks check this so they do nothing once the dialog is dismissed or another overlay
         * has taken over.
         */
        boolean active() {
            return dialog.isShowing() && activity.overlay == dialog;
        }

        void exportRows() {
            // Only exports a loaded ledger for the account being shown.
            if (!active() || loading || page < 0 || snapshot == null
                    || !target.equals(snapshot.optString("account"))
                    || (!target.equals(activity.account) && !activity.admin && !activity.manager)) return;
            // visible is exported, so the CSV holds only rows matching the current search.
            activity.exports.save(CsvExport.ledger(page, visible));
        }

        void back() {
            // A hidden browser means details() is showing; its scroll view is the last child of
            // root, so removing it restores the list.
            if (browser.getVisibility() != View.VISIBLE) {
                root.removeViewAt(root.getChildCount() - 1);
                browser.setVisibility(View.VISIBLE);
                backButton.setText(start == ACCOUNTS && page >= STOCK ? "返回" : "关闭");
                return;
            }
            // A sheet opened on the account list returns to it and reloads it with the saved
            // search; otherwise back closes the dialog.
            if (start == ACCOUNTS && page >= STOCK) {
                page = ACCOUNTS;
                loading = true;
                query.setText(accountSearch);
                load();
            } else dialog.dismiss();
        }

        void tabs() {
            selector.removeAllViews();
            // No tabs on the account list or on a sheet started on one's own scans.
            if (page < STOCK || start == SCANS) return;
            activity.add(selector, activity.segments(new String[]{"库存", "出入库", "扫码记录"},
                    page, value -> {
                        // Taps before the overview arrives are ignored; afterwards each tab
                        // rebinds from the cached snapshot.
                        if (snapshot == null) return;
                        page = value;
                        tabs();
                        bind(snapshot.optJSONArray(KEYS[value]));
                    }), 8);
        }

        void load() {
            // requestVersion, captured here, is compared with version in the callback.
            int requestVersion = ++version;
            loading = true;
            // Clearing snapshot keeps tabs and export inert until the new response is bound.
            snapshot = null;
            export.setVisibility(page < STOCK ? View.GONE : View.VISIBLE);
            activity.enable(export, false);
            entries.clear();
            visible.clear();
            adapter.notifyDataSetChanged();
            title.setText(page == ACCOUNTS ? "本店成员账本"
                    : start == SCANS ? "我的扫码记录" : target);
            tabs();
            query.setHint(page < STOCK ? "搜索账号" : "客户、日期、品规、订单或地点");
            backButton.setText(start == ACCOUNTS && page >= STOCK ? "返回" : "关闭");
            summary.setText("正在同步…");
            activity.enable(refresh, false);
            String action = page == ACCOUNTS ? "accounts" : "overview";
            // The account list is requested without parameters; an overview is requested for
            // target.
            activity.request(action, page < STOCK ? null : MainActivity.obj("account", target), result -> {
                // A response for a closed sheet or an earlier load is dropped.
                if (!active() || requestVersion != version) return;
                activity.enable(refresh, true);
                if (!result.ok()) {
                    summary.setText(result.error());
                    return;
                }
                if (page == ACCOUNTS) bind(result.rows);
                else if (!target.equals(result.json.optString("account"))) {
                    summary.setText("账号不匹配，请刷新。");
                } else {
                    snapshot = result.json;
                    bind(snapshot.optJSONArray(KEYS[page]));
                }
            });
        }

        void bind(JSONArray rows) {
            entries.clear();
            // A null array yields an empty list; non-object entries are skipped, and the stock
            // page drops rows whose stock is exactly zero.
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && (page != STOCK || row.optLong("stock") != 0)) entries.add(row);
            }
            // Movement and scan rows are sorted by their time strings compared as text,
            // descending; stock and account rows keep response order.
            if (page != STOCK && page != ACCOUNTS) entries.sort((a, b) ->
                    b.optString("time").compareTo(a.optString("time")));
            // Cleared before filter() so filter can enable export.
            loading = false;
            filter();
        }

        void filter() {
            // An empty needle matches every row; matching is case-insensitive via Locale.ROOT.
            String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
            visible.clear();
            long units = 0;
            for (JSONObject row : entries) {
                // Place names are searchable only on the scans page; receipt text and formatted
                // time are searchable on HISTORY and SCANS.
                String haystack = (row.optString("account") + " " + row.optString("name") + " "
                        + row.optString("order") + " " + (page == SCANS
                        ? ScanLocation.placeName(row) : "") + " "
                        + row.optString("note") + (page >= HISTORY
                        ? " " + Receipt.describe(row) + " " + Codes.time(row.optString("time")) : ""))
                        .toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && !haystack.contains(needle)) continue;
                visible.add(row);
                // Units are summed only on the stock page; rows with stock 3 and 5 give "2 个码 · 8
                // 件".
                if (page == STOCK) units += row.optLong("stock");
            }
            activity.enable(export, !loading && !visible.isEmpty());
            summary.setText(visible.isEmpty()
                    ? (needle.isEmpty() ? "暂无记录" : "没有匹配的记录")
                    : page == ACCOUNTS
                    ? visible.size() + " 个账号   ·   点选查看独立账本"
                    : page == STOCK
                    ? visible.size() + " 个码   ·   " + units + " 件   ·   只读"
                    : visible.size() + " 条   ·   北京时间   ·   点选看详情");
            adapter.notifyDataSetChanged();
            // Each refilter scrolls back to the top.
            list.setSelection(0);
        }

        /**
         * The keyboard is hidden and the browser swapped for a scroll view added as root's last
         * child, which back() relies on.
         */
        void details(JSONObject row) {
            ((InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(query.getWindowToken(), 0);
            browser.setVisibility(View.GONE);
            backButton.setText("返回");
            ScrollView scroll = new ScrollView(activity);
            root.addView(scroll, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
            LinearLayout content = activity.column();
            scroll.addView(content, new FrameLayout.LayoutParams(Screen.FILL, Screen.WRAP));
            LinearLayout card = activity.add(content, activity.card(), 12);
            activity.title(card, text(row, "name", "未确认品规"));
            activity.note(card, describe(row, page), 12);
            if (!text(row, "note", "").isEmpty()) {
                activity.note(card, "备注  " + row.optString("note"), 8);
            }
            // Only admins and managers can edit, only on the scans page, and only rows carrying a
            // scanId.
            if (page == SCANS && (activity.admin || activity.manager)) {
                if (!text(row, "scanId", "").isEmpty()) {
                    activity.add(card, activity.button("编辑扫码记录", true, () -> {
                        // A second editor is not opened while one is visible.
                        if (!active() || (editor != null && editor.visible())) return;
                        // After a saved edit, a still-open sheet closes the detail view and
                        // reloads the ledger.
                        editor = new ScanEdit(activity, target, row.optString("scanId"), () -> {
                            if (active()) { back(); load(); }
                        });
                        editor.open();
                    }), 14);
                    activity.note(card, "可查看修改历史，补记需要单独确认。", 7);
                } else {
                    activity.note(card, "该记录暂不支持编辑，请升级服务器。", 10);
                }
            }
            activity.add(content, activity.button("返回列表", false, this::back), 12);
        }

        /**
         * Reads visible directly, so any change to visible must be followed by
         * notifyDataSetChanged.
         */
        final class Rows extends BaseAdapter {
            @Override public int getCount() { return visible.size(); }
            @Override public JSONObject getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                // Recycled items must have the card at child 0 holding the title at 0 and the note
                // at 1, which the creation branch builds.
                LinearLayout item = (LinearLayout)convert;
                if (item == null) {
                    item = activity.column();
                    activity.pad(item, 0, 4);
                    LinearLayout card = activity.add(item, activity.card(), 0);
                    activity.add(card, activity.label("", 16, Screen.INK, true), 0);
                    activity.note(card, "", 6);
                }
                LinearLayout card = (LinearLayout)item.getChildAt(0);
                JSONObject row = getItem(position);
                ((TextView)card.getChildAt(0)).setText(page == ACCOUNTS
                        ? row.optString("account") : text(row, "name", "未确认品规"));
                String rendered = describe(row, page);
                // Rows flagged edited get a corrected marker.
                if (row.optBoolean("edited")) rendered += "   ·   已更正";
                ((TextView)card.getChildAt(1)).setText(rendered);
                return item;
            }
        }
    }
}
