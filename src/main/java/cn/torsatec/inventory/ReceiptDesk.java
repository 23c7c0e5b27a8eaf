/*
 * Runs the receipt dialogs for a ScanDesk: picking a customer to open a receipt, confirming a
 * close, and listing receipts with search, an open/closed filter, paging and CSV export. Every
 * dialog goes through show, which makes it both current and the activity's overlay, so each button
 * and network callback first checks alive() and that its own dialog is still current. When the
 * current dialog is dismissed while still alive, the overlay is cleared, reviewing ends and the
 * desk resumes. The list is fetched once per list() call into documents; refresh filters it into
 * visible, draw renders a page of it, and export writes all of it.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Receipt search, export, and lifecycle. */
final class ReceiptDesk
{
	private final MainActivity activity;
	private final ScanDesk desk;
	private final List<JSONObject> visible = new ArrayList<>();
	private JSONArray documents;
	private AlertDialog current;
	private LinearLayout filters, results;
	private TextView summary, export;
	private EditText query;
	private int filter, limit;

	ReceiptDesk(ScanDesk desk) {
		this.desk = desk;
		activity = desk.activity;
	}
	/**
	 * False as soon as the desk is dead, the activity uses another desk, another overlay replaced
	 * ours, or review mode ended; stale callbacks then do nothing.
	 */
	private boolean alive() {
		return !desk.dead && activity.desk == desk && activity.overlay == current && desk.reviewing;
	}
	/**
	 * Current is swapped before the old dialog is dismissed, so the old dialog's listener sees
	 * current != next and returns; only dismissing the newest dialog resumes the desk.
	 */
	private void show(AlertDialog next, boolean cancelable) {
		AlertDialog old = current;
		current = next;
		activity.overlay = next;
		if (old != null) old.dismiss();
		next.setCancelable(cancelable);
		next.setOnDismissListener(ended -> {
			if (!alive() || current != next) return;
			activity.overlay = null;
			desk.reviewing = false;
			desk.resume();
		});
	}
	void choose() {
		show(Customers.choose(activity, true, (customerId, name) -> {
			// The picked customer id and name open a new receipt through post in opening mode.
			if (alive()) post(new Receipt(customerId, name), false);
		}), true);
	}
	void finish(Receipt receipt) {
		// A one-element array lets the button lambda reach the dialog built in the same
		// expression, so a press after another dialog replaced it is ignored.
		AlertDialog owner[] = new AlertDialog[1];
		owner[0] = new AlertDialog.Builder(activity).setTitle("结束本单？").setMessage(
			receipt.name + "\n" + receipt.when() + "\n已登记的库存会保留，结束后不能再向本单添加商品。")
			.setNegativeButton("取消", null).setPositiveButton("确认结束", (ignored, which) -> {
				if (alive() && current == owner[0]) post(receipt, true);
			}).show();
		show(owner[0], true);
	}
	/**
	 * Shows a non-cancelable progress dialog and sends finishreceipt or receipts. The reply counts
	 * only if it is ok, parses, matches the sent receipt, and its closedAt agrees with the mode.
	 * Opening needs an empty closedAt (false != true), and closing needs a set one (true !=
	 * false).
	 */
	private void post(Receipt receipt, boolean closing) {
		LinearLayout panel = activity.column();
		activity.title(panel, closing ? "正在结束本单…" : "正在核对入库单…");
		activity.note(panel, receipt.name, 10);
		show(activity.dialog(panel), false);
		// Captures this progress dialog so replies arriving after it was replaced are dropped.
		AlertDialog progress = current;
		activity.request(closing ? "finishreceipt" : "receipts", receipt.attach(new JSONObject()), reply -> {
			if (!alive() || current != progress) return;
			Receipt confirmed = Receipt.read(reply.json);
			boolean done = reply.ok() && confirmed != null && receipt.matches(reply.json)
				&& closing != Receipt.field(reply.json, "closedAt").isEmpty();
			if (done) {
				desk.useReceipt(closing ? null : confirmed);
				if (closing) activity.toast(confirmed.name + " · 本单已结束，共 " + confirmed.quantity + " 件。");
				return;
			}
			// Retrying sends the same receipt again instead of creating another one.
			panel.removeAllViews();
			activity.title(panel, closing ? "未确认结束" : "未确认开单");
			activity.note(panel, reply.ok() ? "单据状态不一致，请先查看入库单。" : reply.error(), 9);
			activity.note(panel, "重试会核对原单，不会重复建单。", 6);
			activity.add(panel, activity.button("重试本单", true, () -> {
				if (alive() && progress == current) post(receipt, closing);
			}), 10);
			activity.add(panel, activity.button("查看入库单", false, ReceiptDesk.this::list), 7);
			activity.add(panel, activity.button("取消", false, progress::dismiss), 7);
		});
	}
	void list() {
		LinearLayout root = activity.column();
		root.setFocusableInTouchMode(true);
		LinearLayout top = activity.add(root, activity.row(), 0);
		activity.across(top, activity.label("我的入库单", 19, Screen.INK, true), 0, 1);
		// Dismissing here goes through show's listener, which ends the review and resumes the
		// desk.
		activity.across(top, activity.button("关闭", false, () -> current.dismiss()), 6, 0);
		query = activity.add(root, activity.input("搜索客户或开单日期", false), 8);
		filters = activity.add(root, activity.column(), 8);
		LinearLayout totals = activity.add(root, activity.row(), 6);
		summary = activity.across(totals, activity.label("正在读取…", 13, Screen.MUTED, false), 0, 1);
		export = activity.across(totals, activity.exports.button(this::export), 4, 0);
		activity.enable(export, false);
		results = activity.add(root, activity.column(), 6);
		// Typing in the search box re-runs refresh, which returns early while documents is null.
		activity.watch(query, this::refresh);
		show(activity.dialog(root), true);
		root.requestFocus();
		AlertDialog listDialog = current;
		activity.request("receipts", null, reply -> {
			if (!alive() || current != listDialog) return;
			documents = reply.json.optJSONArray("receipts");
			if (!reply.ok() || documents == null) {
				summary.setText(reply.ok() ? "未能读取入库单。" : reply.error());
				// Reload rebuilds the whole dialog and requests the list again.
				activity.add(results, activity.button("重新加载", true, ReceiptDesk.this::list), 8);
				return;
			}
			// Starts with the "all" filter and draws the first page.
			select(0);
		});
	}
	private void select(int next) {
		filter = next;
		filters.removeAllViews();
		activity.add(filters, activity.segments(new String[]{"全部", "未结束", "已结束"}, filter, ReceiptDesk.this::select), 0);
		refresh();
	}
	private void refresh() {
		if (documents == null) return;
		// The keyword is matched as a substring of "name when", both lowercased with Locale.ROOT,
		// so a customer name or a date fragment both match.
		String keyword = query.getText().toString().trim().toLowerCase(Locale.ROOT);
		visible.clear();
		long units = 0;
		for (int i = 0; i < documents.length(); i++) {
			JSONObject row = documents.optJSONObject(i);
			Receipt receipt = Receipt.read(row);
			if (receipt == null) continue;
			boolean closed = !Receipt.field(row, "closedAt").isEmpty();
			// Filter 0 shows all, 2 only closed receipts, any other only open ones.
			if (filter != 0 && closed != (filter == 2)) continue;
			if (!keyword.isEmpty() && !(receipt.name + " " + receipt.when()).toLowerCase(Locale.ROOT).contains(keyword)) continue;
			visible.add(row);
			// Rows that Receipt.read rejects are skipped, so they count neither toward the receipt
			// total nor the unit sum.
			units += receipt.quantity;
		}
		summary.setText(visible.isEmpty() ? "暂无入库单" : visible.size() + " 单 · " + units + " 件");
		activity.enable(export, !visible.isEmpty());
		// Every new filter or search resets paging to the first 20 cards.
		limit = 20;
		draw();
	}
	private void draw() {
		results.removeAllViews();
		// With 45 visible rows, the first draw shows 20, then 40 after one "more" tap, then 45;
		// the button disappears once limit >= size.
		for (int i = 0; i < Math.min(visible.size(), limit); i++) {
			JSONObject row = visible.get(i);
			Receipt receipt = Receipt.read(row);
			String closedAt = Receipt.field(row, "closedAt");
			boolean open = closedAt.isEmpty();
			LinearLayout card = activity.add(results, activity.column(), 8);
			card.setBackground(activity.shape(open ? Screen.SOFT : Screen.FIELD, 12, 0));
			activity.pad(card, 10, 10);
			// Marks the card whose id equals the activity's active receipt.
			boolean active = activity.receipt != null && activity.receipt.id.equals(receipt.id);
			activity.add(card, activity.label(receipt.name, 16, Screen.INK, true), 0);
			activity.add(card, activity.label((open ? active ? "当前单" : "未结束" : "已结束") + "  ·  "
				+ receipt.success + " 笔  ·  " + receipt.quantity + " 件", 14, open ? Screen.INK : Screen.MUTED, true), 5);
			activity.note(card, "开单  " + receipt.when() + (open ? "" : "\n结束  " + Codes.time(closedAt)), 5);
			LinearLayout actions = activity.add(card, activity.row(), 8);
			activity.across(actions, activity.button("查看流水", false, () -> {
				if (!alive()) return;
				desk.closeReview();
				activity.navigate(1, receipt);
			}), 0, 1);
			// Only open receipts offer continuing, which re-posts the existing receipt in opening
			// mode.
			if (open) activity.across(actions, activity.button("继续入库", true, () -> {
				if (alive()) post(receipt, false);
			}), 5, 1);
		}
		if (limit < visible.size()) activity.add(results, activity.button("显示更多", false, () -> {
			limit += 20;
			draw();
		}), 10);
	}
	/**
	 * Exports every visible row, not only the drawn page. numbers(4, 5) marks the count and
	 * quantity columns and dates(2, 6) the open and close times, all by zero-based header index.
	 */
	private void export() {
		if (!alive() || visible.isEmpty()) return;
		CsvExport.Table table = new CsvExport.Table("入库单", "入库客户", "开单时间（北京时间）", "状态", "入库笔数", "入库数量（件）", "结束时间（北京时间）")
			.numbers(4, 5).dates(2, 6);
		for (JSONObject row : visible) {
			Receipt receipt = Receipt.read(row);
			String closedAt = Receipt.field(row, "closedAt");
			table.row(CsvExport.safe(receipt.name, ""), receipt.when(), closedAt.isEmpty() ? "未结束" : "已结束",
				Integer.toString(receipt.success), Long.toString(receipt.quantity), Codes.time(closedAt));
		}
		activity.exports.save(table);
	}
}
