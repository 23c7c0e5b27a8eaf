/*
 * Builds and drives an inventory screen with two tabs: current stock (tab 0) and in/out history
 * (tab 1). show() builds the toolbar, summary and list once, then calls load(), which fetches rows
 * for the active tab. filter() narrows those rows into shown and writes the summary, and the Rows
 * adapter draws shown for the current tab. Tapping a row calls details(), which opens a dialog and
 * fills it from a separate lookup request. The tab, search box and customer/receipt filter all
 * feed filter(), and show() must run before load() or filter() because both use the views it
 * creates.
 */
package cn.torsatec.inventory;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Book {
    final MainActivity activity;
    final Rows adapter = new Rows();
    /**
     * Rows that passed the last filter(), in server order. It backs the adapter, tap positions and
     * the CSV export, so all three always see the same list.
     */
    private final ArrayList<JSONObject> shown = new ArrayList<>();
    EditText query;
    TextView summary;
    TextView refresh;
    TextView chooseCustomer;
    LinearLayout tools;
    LinearLayout filters;
    LinearLayout customerFilter;
    /**
     * Last successful response for the current tab. It is replaced by an empty array whenever a
     * load starts, so filtering during a pending request shows nothing.
     */
    JSONArray rows = new JSONArray();
    int tab;
    /**
     * Incremented on each load; a response is applied only if its captured token still equals this
     * value.
     */
    int version;
    /**
     * An empty customerId means no customer filter, and receiptId only narrows results while
     * customerId is set; both apply only on the history tab.
     */
    String customerId = "";
    String customerName = "";
    String receiptId = "";

    /**
     * A non-null receipt opens the history tab already limited to that receipt's customer and
     * receipt id.
     */
    Book(MainActivity activity, Receipt receipt) {
        this.activity = activity;
        if (receipt != null) {
            tab = 1;
            customerId = receipt.customerId;
            customerName = receipt.name;
            receiptId = receipt.id;
        }
    }

    void show() {
        tools = activity.column();
        activity.pad(tools, activity.margin(), 5);
        activity.add(activity.main, tools, 0);
        filters = activity.add(tools, activity.column(), 0);
        segments();
        var row = activity.add(tools, activity.row(), 10);
        query = activity.across(row, activity.input("搜索品规或订单", false), 0, 1);
        activity.symbol(query, R.drawable.ic_search);
        refresh = activity.across(row, activity.button("刷新", false, this::load), 8, 0);

        customerFilter = activity.add(tools, activity.row(), 7);
        chooseCustomer = activity.across(customerFilter, activity.button("按客户查入库", false, () -> {
            activity.hideKeyboard();
            // Picking a customer clears receiptId, so the list widens from a single receipt to all
            // of that customer's inbound rows.
            activity.overlay = Customers.choose(activity, false, (id, name) -> {
                customerId = id;
                customerName = name;
                receiptId = "";
                query.setText("");
                filter();
            });
        }), 0, 1);
        chooseCustomer.setSingleLine(true);
        chooseCustomer.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Styles the customer button and a second button, created inline, that clears every
        // customer and receipt filter and the search text.
        for (TextView button : new TextView[]{chooseCustomer, activity.across(customerFilter, activity.button("全部流水", false, () -> {
            receiptId = "";
            customerId = customerName = "";
            query.setText("");
            filter();
        }), 8, 0)}) {
            button.setTextSize(14);
            button.setMinHeight(activity.dp(40));
            activity.pad(button, 10, 5);
        }

        row = activity.add(tools, activity.row(), 10);
        summary = activity.across(row, activity.label("", 14, Screen.WHITE, true), 0, 1);
        // Export gets the current tab and the shown list, so the file holds exactly the filtered
        // rows on screen.
        activity.across(row, activity.exports.button(() -> activity.exports.save(CsvExport.ledger(tab, shown))), 8, 0);
        summary.setBackground(activity.shape(Screen.PINE, 12, 0));
        activity.pad(summary, 13, 12);

        var list = new ListView(activity);
        list.setDivider(null);
        list.setAdapter(adapter);
        activity.pad(list, activity.margin(), 0);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a tap landing after shown has shrunk, for example while a reload has
            // just cleared it.
            if (position < shown.size()) {
                details(shown.get(position));
            }
        });
        activity.main.addView(list, new LinearLayout.LayoutParams(Screen.FILL, 0, 1));
        activity.watch(query, this::filter);
        load();
    }

    /**
     * Rebuilds the segment control so the highlight matches tab; choosing a segment switches tab
     * and reloads.
     */
    void segments() {
        filters.removeAllViews();
        activity.add(filters, activity.segments(new String[]{"当前库存", "出入库流水"}, tab, value -> {
            tab = value;
            segments();
            load();
        }), 0);
    }

    void load() {
        // Example: load A takes token 1, then a tab switch starts load B with token 2; when A's
        // reply arrives, 1 != 2, so A neither fills rows nor re-enables refresh.
        int token = ++version;
        customerFilter.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        query.setHint(tab == 1 ? "搜索客户、品规、订单或日期" : "搜索品规或订单");
        rows = new JSONArray();
        shown.clear();
        // Clearing the list before the request keeps the previous tab's rows from showing under
        // the new tab's layout.
        adapter.notifyDataSetChanged();
        summary.setText("正在同步…");
        activity.enable(refresh, false);
        activity.request(tab == 0 ? "inventory" : "history", null, result -> {
            // A newer load was started meanwhile; drop this stale response.
            if (token != version) return;
            activity.enable(refresh, true);
            if (!result.ok()) {
                summary.setText(result.error());
                return;
            }
            rows = result.rows;
            filter();
        });
    }

    /**
     * Rebuilds shown from rows. Null rows are skipped, and the stock tab hides rows whose stock is
     * 0. Customer mode keeps only that customer's inbound rows, limited to one receipt when
     * receiptId is set. A non-empty term must appear in the lowercased name, order, and, on the
     * history tab, the receipt description and formatted time.
     */
    void filter() {
        String term = query.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        var names = new HashSet<String>();
        var receipts = new HashSet<String>();
        // customerId survives a switch to the stock tab but is ignored there, and takes effect
        // again on returning to history.
        boolean customer = tab == 1 && !customerId.isEmpty();
        chooseCustomer.setText(customer ? customerName + (receiptId.isEmpty() ? "  ·  换客户" : "  ·  本单明细") : "按客户查入库");
        long quantity = 0;
        for (int index = 0; index < rows.length(); index++) {
            var row = rows.optJSONObject(index);
            if (row == null || tab == 0 && row.optLong("stock") == 0) continue;
            var name = row.optString("name");
            // Example: with customer "c1" selected, an outbound row for c1 and an inbound row for
            // "c2" are both dropped; only inbound c1 rows remain.
            if (customer && (!customerId.equals(Receipt.field(row, "customerId")) || !"in".equals(row.optString("direction")))) continue;
            if (customer && !receiptId.isEmpty() && !receiptId.equals(Receipt.field(row, "receiptId"))) continue;
            if (!term.isEmpty()) {
                // Adding the formatted Beijing time lets the search match the date as displayed
                // rather than the raw timestamp.
                String date = tab == 1 ? " " + Receipt.describe(row) + " " + Codes.time(row.optString("time")) : "";
                String text = (name + " " + row.optString("order") + date).toLowerCase(Locale.ROOT);
                if (!text.contains(term)) continue;
            }
            names.add(name);
            shown.add(row);
            // Sums stock on tab 0 and movement quantity on tab 1; for instance, two kept rows with
            // stock 3 and 5 give 8.
            quantity += row.optLong(tab == 0 ? "stock" : "quantity");
            if (customer && !Receipt.field(row, "receiptId").isEmpty()) receipts.add(row.optString("receiptId"));
        }
        // When nothing is kept, an empty search gets the tab's no-data message, and any search
        // text gets the no-match message.
        if (shown.isEmpty()) {
            summary.setText(term.isEmpty() ? tab == 0 ? "库存为空，扫码入库后在此查看。" : "暂无出入库流水。" : "没有找到匹配的记录。");
        } else {
            // Stock summary shows distinct names, row count (one per code) and total pieces.
            // Customer mode shows distinct receipts and inbound pieces, and plain history shows
            // only the row count.
            summary.setText(tab == 0 ? names.size() + " 个品规   ·   " + shown.size() + " 个码   ·   " + quantity + " 件" :
                    customer ? receipts.size() + " 单  ·  入库 " + quantity + " 件" : "共 " + shown.size() + " 笔流水   ·   北京时间");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the dialog at once with a pending status, then fills in the stock, the scan location
     * and history cards when the lookup for the row's raw code returns.
     */
    void details(JSONObject item) {
        var content = activity.column();
        var name = item.optString("name");
        ProductView.add(activity, content, name);
        if (!Receipt.describe(item).isEmpty()) {
            activity.note(content, Receipt.describe(item).trim(), 7).setTextIsSelectable(true);
        }
        if (!name.isEmpty()) {
            activity.add(content, activity.button("选择本账号的商品图片", false, () -> activity.pickPhoto(name)), 11);
        }
        var status = activity.add(content, activity.label("正在查询…", 16, Screen.GREEN, true), 14);
        var cards = activity.add(content, activity.column(), 6);
        activity.add(content, activity.button("关闭", true, () -> activity.overlay.dismiss()), 14);
        // Kept in activity.overlay so the close button created above can dismiss this dialog.
        activity.overlay = activity.dialog(content);
        activity.request("lookup", MainActivity.obj("raw", item.optString("raw")), result -> {
            if (!result.ok()) {
                status.setText(result.error());
                return;
            }
            status.setText("库存 " + result.json.optLong("stock") + " 件");
            ScanLocation.previous(activity, cards, result.json, true);
            var history = result.json.optJSONArray("history");
            if (history == null) return;
            // Ends up as the last inbound entry in array order; the check runs before the 50-card
            // cutoff, so it covers the whole history.
            JSONObject inbound = null;
            for (int index = 0; index < history.length(); index++) {
                var row = history.optJSONObject(index);
                if (row == null) continue;
                if ("in".equals(row.optString("direction"))) inbound = row;
                // Only the first 50 entries get a card; the rest are still scanned for the inbound entry.
                if (index >= 50) continue;
                var card = activity.add(cards, activity.column(), 10);
                card.setBackground(activity.shape(Screen.FIELD, 10, 0));
                activity.pad(card, 12, 10);
                boolean in = "in".equals(row.optString("direction"));
                var text = activity.add(card, activity.label((in ? "入库  +" : "出库  −") + row.optLong("quantity") + " 件  ·  结存 " + row.optLong("stockAfter") + " 件", 14, in ? Screen.GREEN : Screen.ACCENT, true), 0);
                activity.symbol(text, in ? R.drawable.ic_in : R.drawable.ic_out);
                activity.note(card, Codes.time(row.optString("time")), 4);
                if (!Receipt.describe(row).isEmpty()) activity.note(card, Receipt.describe(row).trim(), 4);
                if (!row.optString("order").isEmpty()) activity.note(card, "订单  " + row.optString("order"), 4);
                if (row.optBoolean("edited")) activity.note(card, "已更正", 4).setTextColor(Screen.AMBER);
            }
            if (inbound != null) status.append("\n首次入库  " + Codes.time(inbound.optString("time")));
        });
    }

    /**
     * Joins time, direction, quantity, an optional order line and the receipt description into one
     * multi-line text for a single movement.
     */
    static String describe(JSONObject row) {
        var order = row.optString("order");
        return Codes.time(row.optString("time")) + "  " + ("in".equals(row.optString("direction")) ? "入库" : "出库") + " "
                + row.optLong("quantity") + " 件" + (order.isEmpty() ? "" : "\n订单  " + order) + Receipt.describe(row);
    }

    /**
     * Reads shown and tab when each row is bound, so notifyDataSetChanged() after load() or
     * filter() is enough to redraw.
     */
    final class Rows extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            // A new row is built as column → card → (line with name and badge, then a note). The
            // lookups below rely on these child indices, so building order matters.
            var row = (LinearLayout) old;
            if (row == null) {
                row = activity.column();
                activity.pad(row, 0, 4);
                var card = activity.add(row, activity.card(), 0);
                var line = activity.add(card, activity.row(), 0);
                activity.across(line, activity.label("", 16, Screen.INK, true), 0, 1);
                var badge = activity.across(line, activity.label("", 15, Screen.GREEN, true), 8, 0);
                activity.pad(badge, 9, 5);
                activity.note(card, "", 8);
            }
            var item = getItem(position);
            var card = (LinearLayout) row.getChildAt(0);
            var line = (LinearLayout) card.getChildAt(0);
            var name = (TextView) line.getChildAt(0);
            var badge = (TextView) line.getChildAt(1);
            var in = "in".equals(item.optString("direction"));
            name.setText(item.optString("name"));
            badge.setText(tab == 0 ? item.optLong("stock") + " 件" : (in ? "入库 +" : "出库 −") + item.optLong("quantity"));
            badge.setTextColor(tab == 0 ? Screen.INK : in ? Screen.GREEN : Screen.ACCENT);
            badge.setBackground(activity.shape(tab == 0 ? Screen.FIELD : in ? Screen.SOFT : Screen.BLUEWASH, 9, 0));
            var order = item.optString("order");
            var detail = (TextView) card.getChildAt(1);
            // The detail note is hidden on the stock tab and refilled on history, because recycled
            // views carry the other tab's state.
            detail.setVisibility(tab == 0 ? View.GONE : View.VISIBLE);
            detail.setText(tab == 0 ? "" : Codes.time(item.optString("time")) + "  ·  结存 " + item.optLong("stockAfter") + " 件"
                    + (order.isEmpty() ? "" : "\n订单  " + order) + (item.optBoolean("edited") ? "   ·  已更正" : ""));
            if (tab == 1) detail.append(Receipt.describe(item));
            // The arrow is set on the stock tab and cleared otherwise, again because views are
            // recycled.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, tab == 0 ? R.drawable.ic_arrow : 0, 0);
            return row;
        }
    }
}
