/*
 * Adds an AI review button and a hidden advice panel to a dialog, either for one return job or for
 * a whole scan batch. A tap walks the phases: CHECKING asks aistatus whether the service is
 * configured, CONSENT explains what will be sent and offers cancel or agree, WAITING sends
 * aireview with the payload, and DONE shows the advice. Cancel, an unconfigured store and errors
 * all go back to READY with the button re-enabled. Every callback rechecks current() and the
 * expected phase, so replies arriving after the dialog changed are dropped.
 */
package cn.torsatec.inventory;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** AI review advice for a single return or a whole scan batch. */
final class ReturnAdvice
{
	/**
	 * check runs only from READY and submit only from CONSENT. DONE is final and leaves the button
	 * disabled.
	 */
	private enum Phase { READY, CHECKING, CONSENT, WAITING, DONE }

	private final MainActivity activity;
	private final boolean batch;
	private final LinearLayout panel;
	private final Supplier<JSONObject> payload;
	private final TextView review;
	private Phase phase = Phase.READY;

	/**
	 * The payload supplier is evaluated only in submit, from the job's raw code and order
	 * reference.
	 */
	ReturnAdvice(MainActivity activity, ScanDesk.Job job, LinearLayout root, LinearLayout row) {
		this(activity, root, row, false, () -> MainActivity.obj("kind", "return", "raw", job.raw,
			"order", job.ref, "consent", true));
	}
	/** Adds the batch review row; only admins and managers see it. */
	static void batch(MainActivity activity, LinearLayout root, String mode, JSONArray statuses,
		JSONArray repeats, boolean returnRows) {
		// Users who are neither admin nor manager get nothing added.
		if (!activity.admin && !activity.manager) return;
		LinearLayout row = activity.add(root, activity.row(), 12);
		if (returnRows) {
			new ReturnAdvice(activity, root, row, true, () -> MainActivity.obj("kind", "batch",
				"mode", mode, "statuses", statuses, "repeats", repeats, "consent", true));
		} else activity.enable(activity.across(row, activity.button("复核本批", false, () -> {}), 0, 0), false);
		activity.across(row, activity.label(returnRows ? "AI 建议按清单编号核对异常" : "本批无异常或重码，无需调用 AI。",
			13, Screen.MUTED, false), 10, 1);
	}
	private ReturnAdvice(MainActivity activity, LinearLayout root, LinearLayout row, boolean batch,
		Supplier<JSONObject> payload) {
		this.activity = activity;
		this.batch = batch;
		this.payload = payload;
		// A batch button keeps its width at weight 0, while the single-return button takes one
		// share of the row.
		review = activity.across(row, activity.button(batch ? "复核本批" : "AI 复核", false, this::check), 0, batch ? 0 : 1);
		if (batch) activity.tappable(review, Screen.SURFACE, 11, Screen.LINE);
		review.setTextColor(Screen.ACCENT);
		panel = activity.add(root, activity.column(), 10);
		panel.setBackground(activity.shape(Screen.BLUEWASH, 12, 0));
		activity.pad(panel, 12, 12);
		panel.setVisibility(View.GONE);
	}
	private boolean current() {
		// True only for admins or managers while the panel sits in the window of the activity's
		// showing overlay. A panel from a closed or replaced dialog stops reacting.
		return (activity.admin || activity.manager) && activity.overlay != null
			&& activity.overlay.isShowing() && panel.getRootView() == activity.overlay.getWindow().getDecorView();
	}
	private void show(String text, int color) {
		panel.removeAllViews();
		panel.setVisibility(View.VISIBLE);
		TextView message = activity.add(panel, activity.label(text, 14, color, false), 0);
		message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		// Scroll the panel into view; for a batch only while consent is asked and the button is visible.
		panel.post(() -> {
			if (!current()) return;
			if (batch && (phase != Phase.CONSENT || !review.getGlobalVisibleRect(new Rect()))) return;
			panel.requestRectangleOnScreen(new Rect(0, 0, panel.getWidth(), panel.getHeight()), true);
		});
	}
	private void check() {
		if (phase != Phase.READY || !current()) return;
		phase = Phase.CHECKING;
		activity.enable(review, false);
		show("正在检查 AI 复核设置…", Screen.MUTED);
		activity.request("aistatus", null, reply -> {
			if (!current() || phase != Phase.CHECKING) return;
			// The reply needs status 200 and a Boolean "configured" field; anything else is
			// handled as an error.
			if (reply.status != 200 || !(reply.json.opt("configured") instanceof Boolean)) {
				error(reply);
				return;
			}
			if (!reply.json.optBoolean("configured")) {
				show("本店尚未配置。请在电脑版左栏「AI 复核」中设置。", Screen.INK);
				// Returns to READY so the user can try again once the store is configured.
				phase = Phase.READY;
				activity.enable(review, true);
				return;
			}
			phase = Phase.CONSENT;
			show(batch ? "仅向 DeepSeek 发送业务类别、异常类型及数量，可能产生费用。原码、图片、订单、定位、品名和账号不外发。只给建议，不自动登记，不改状态。"
				: "发送风险类别、次数、数量和订单匹配情况给 DeepSeek，可能产生费用，原码、单号、账号和位置不外发。只给建议，不改账。", Screen.INK);
			LinearLayout controls = activity.add(panel, activity.row(), 10);
			activity.across(controls, activity.button("取消", false, () -> {
				if (phase != Phase.CONSENT || !current()) return;
				panel.setVisibility(View.GONE);
				panel.removeAllViews();
				phase = Phase.READY;
				activity.enable(review, true);
			}), 0, 1);
			activity.across(controls, activity.button("同意复核", true, ReturnAdvice.this::submit), 8, 1);
		});
	}
	private void submit() {
		if (phase != Phase.CONSENT || !current()) return;
		phase = Phase.WAITING;
		show(batch ? "正在复核，本批操作仍可使用。" : "正在复核，可继续核验下一件。", Screen.MUTED);
		activity.request("aireview", payload.get(), reply -> {
			if (!current() || phase != Phase.WAITING) return;
			JSONArray items = reply.json.optJSONArray("checks");
			String result = Wire.notice(reply.json.opt("summary"), "");
			// The reply needs status 200, a non-empty summary and a checks array. An empty array
			// is accepted, and items that Wire.notice turns into empty text are skipped.
			if (reply.status != 200 || result.isEmpty() || items == null) { error(reply); return; }
			phase = Phase.DONE;
			// The button is relabelled but stays disabled, so the same job or batch is not sent
			// twice.
			review.setText("已复核");
			show(batch ? "AI 建议 · 编号对应下方展开清单" : "AI 建议 · 仅供参考", Screen.ACCENT);
			activity.add(panel, activity.label(result, 14, Screen.INK, true), 6);
			for (int i = 0; i < items.length(); i++) {
				String item = Wire.notice(items.opt(i), "");
				if (!item.isEmpty()) activity.note(panel, "•  " + item, 6);
			}
		});
	}
	private void error(MainActivity.Result reply) {
		// reply.error() is used only when the JSON "error" field is a string; otherwise a generic
		// message is shown.
		String message = reply.json.opt("error") instanceof String ? reply.error().trim() : "";
		if (message.isEmpty()) message = "AI 复核暂不可用。";
		show(message + (batch ? " 可继续核对本批清单。" : " 可继续按上方账本记录核验。"), Screen.AMBER);
		phase = Phase.READY;
		activity.enable(review, true);
	}
}
