/*
 * Adds a child-account link, a quota note and an invite-code dialog for admins or managers, all
 * fed by the "invites" request. load reads the child count, limit, permission and invite list,
 * then updates the quota line and the create link. If the dialog is showing, load also fills its
 * list in pages of ten. mutate posts create or revoke actions and reloads after success. One busy
 * flag allows a single request at a time, and active() makes callbacks touch the dialog's views
 * only while it is still the activity's overlay.
 */
package cn.torsatec.inventory;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Invites {
    private final MainActivity activity;
    private AlertDialog dialog;
    private TextView child, quota, manageLink, message, issue;
    private LinearLayout list;
    private boolean busy;
    private String requestId;
    Invites(MainActivity activity) { this.activity = activity; }
    /**
     * Strips hyphens and whitespace, then needs exactly 20 characters from the shown alphabet,
     * which has no I, O, 0 or 1, in any case. It uppercases them and inserts a hyphen after each
     * block of four except the last, so "abcd efgh-jkmn pqrs tuvw" becomes
     * "ABCD-EFGH-JKMN-PQRS-TUVW". Any other input gives an empty string, which callers treat as no
     * code.
     */
    static String normalize(String value) {
        String code = value.replaceAll("[-\\s]", "");
        return code.matches("(?i)[A-HJ-NP-Z2-9]{20}")
                ? code.toUpperCase(Locale.ROOT).replaceAll("(.{4})(?!$)", "$1-") : "";
    }
    void addTo(LinearLayout parent) {
        // Other users get no views, and load never runs for them.
        if (!activity.admin && !activity.manager) return;
        child = activity.link(parent, "创建子账号", R.drawable.ic_person_add,
                () -> { if (child.isEnabled()) activity.accountForm("accounts", this::load); });
        quota = activity.note(parent, "正在读取子账号名额…", 2);
        manageLink = activity.link(parent, "邀请码管理", R.drawable.ic_shield, this::show);
        manageLink.setVisibility(View.GONE);
        load();
    }
    /**
     * Once another overlay replaces the dialog, results only update the quota line.
     */
    private boolean active() { return dialog != null && dialog.isShowing() && activity.overlay == dialog; }
    private void load() {
        // A second load while one is running is dropped, not queued.
        if (busy) return;
        busy = true; activity.enable(child, false);
        if (active()) { list.removeAllViews(); activity.enable(issue, false); message.setText("正在同步…"); }
        activity.request("invites", null, result -> {
            busy = false;
            // The response counts only with a boolean canInvite, a numeric childCount, and a
            // childLimit that is present and either null or a number.
            if (!(result.ok() && result.json.opt("canInvite") instanceof Boolean
                    && result.json.opt("childCount") instanceof Number
                    && result.json.has("childLimit")
                    && (result.json.isNull("childLimit") || result.json.opt("childLimit") instanceof Number))) {
                // Inside the dialog a failure only shows a message; otherwise the quota line turns
                // into a retry link.
                if (active()) { message.setText("读取失败，请刷新。"); return; }
                quota.setText("暂时无法读取名额，点此重试");
                quota.setOnClickListener(v -> load());
                return;
            }
            int count = result.json.optInt("childCount", 0);
            // A null childLimit falls back to -1, meaning no limit. With count 3 and limit 3 the
            // note reads "子账号 3 / 3  ·  名额已满" and the create link is disabled.
            int limit = result.json.optInt("childLimit", -1);
            quota.setOnClickListener(null); quota.setClickable(false);
            quota.setText(limit < 0 ? "已有 " + count + " 个子账号"
                    : "子账号 " + count + " / " + limit
                        + (count >= limit ? "  ·  名额已满" : ""));
            activity.enable(child, limit < 0 || count < limit);
            boolean manage = Boolean.TRUE.equals(result.json.opt("canInvite"));
            manageLink.setVisibility(manage ? View.VISIBLE : View.GONE);
            if (!active()) return;
            // If the permission disappears while the dialog is open, the dialog closes.
            if (!manage) { dialog.dismiss(); return; }
            activity.enable(issue, true);
            JSONArray invites = result.json.optJSONArray("invites");
            message.setText(invites == null ? "读取失败，请刷新。"
                    : invites.length() == 0 ? "暂无邀请码" : "最近生成  ·  北京时间");
            if (invites != null) append(invites, 0);
        });
    }
    private void append(JSONArray invites, int start) {
        // Shows up to ten rows per call. With 23 invites, rows 0–9 show with a more button, then
        // 10–19, then 20–22 with no button.
        int end = Math.min(start + 10, invites.length());
        for (int index = start; index < end; index++) addRow(invites.optJSONObject(index));
        if (end < invites.length()) {
            View more = activity.add(list, activity.button("查看更多", false, () -> {}), 8);
            // The button removes itself before the next page is added, so only one more button
            // ever exists.
            more.setOnClickListener(v -> { list.removeView(v); append(invites, end); });
        }
    }
    private void show() {
        // Opens only when the management link is visible, nothing is loading, and the dialog is
        // not already showing.
        if (busy || manageLink.getVisibility() != View.VISIBLE || active()) return;
        LinearLayout page = activity.column();
        activity.title(page, "邀请码管理");
        activity.note(page, "一码一人，7 天有效。受邀人注册为独立管理员，双方账本互不可见。", 7);
        issue = activity.add(page, activity.button("生成邀请码", true, () -> {
            if (!issue.isEnabled() || busy) return;
            // The id is kept across failed or unconfirmed attempts, so a retry sends the same
            // requestId until a create succeeds.
            if (requestId == null) requestId = UUID.randomUUID().toString();
            mutate(MainActivity.obj("action", "create", "requestId", requestId));
        }), 12);
        LinearLayout state = activity.add(page, activity.row(), 8);
        message = activity.across(state, activity.label("", 13, Screen.MUTED, false), 0, 1f);
        activity.across(state, activity.button("刷新", false, this::load), 6, 0f);
        list = activity.add(page, activity.column(), 5);
        activity.add(page, activity.button("关闭", false, () -> { if (!busy) dialog.dismiss(); }), 12);
        // Recording the dialog as the overlay is what makes active() true for later callbacks.
        dialog = activity.overlay = activity.dialog(page);
        load();
    }
    private void mutate(JSONObject body) {
        if (!active() || busy || manageLink.getVisibility() != View.VISIBLE) return;
        boolean create = body.has("requestId");
        // While a mutation runs, the dialog can't be cancelled and the create button is disabled.
        busy = true; dialog.setCancelable(false); activity.enable(issue, false);
        message.setText(create ? "正在生成…" : "正在撤销…");
        activity.request("invites", body, result -> {
            busy = false; if (!active()) return;
            dialog.setCancelable(true); activity.enable(issue, true);
            if (!result.ok()) { message.setText(result.offline()
                    ? "结果未确认，请刷新或重试。" : result.error()); return; }
            // The id is cleared only after a confirmed create, so the next tap starts a new
            // request.
            if (create) requestId = null;
            load();
        });
    }
    /**
     * Takes an ISO-8601 instant; any parse or format failure shows a placeholder instead.
     */
    private String when(String text) { try { return Codes.time(Instant.parse(text).toString()); } catch (Exception ignored) { return "时间未获取"; } }
    private void addRow(JSONObject invite) {
        if (invite == null) return;
        String status = invite.optString("status"), code = normalize(invite.optString("code")), label;
        switch (status) { case "active": label = "可使用"; break; case "used": label = "已使用";
            // Rows with an unknown status are skipped entirely, divider included.
            break; case "revoked": label = "已撤销"; break; case "expired": label = "已过期"; break; default: return; }
        boolean usable = status.equals("active") && !code.isEmpty() && !invite.isNull("id");
        activity.divider(list);
        // Rows that can't be used show only the last four characters, e.g. "…TUVW"; with no valid
        // code, nothing is masked or shown.
        String mask = usable || code.isEmpty() ? "" : "  ·  …" + code.substring(code.length() - 4);
        activity.add(list, activity.label(label + mask + "  ·  "
                        + when(invite.optString(usable ? "expiresAt" : "createdAt"))
                        + (usable ? " 到期" : " 生成"), 13,
                usable ? Screen.GREEN : Screen.MUTED, false), 9);
        if (!usable) return;
        activity.add(list, activity.label(code, 15, Screen.INK, true), 8);
        LinearLayout row = activity.add(list, activity.row(), 9);
        activity.across(row, activity.button("复制邀请码", false, () -> {
            if (!active() || busy) return;
            try {
                ClipData data = ClipData.newPlainText("邀请码", code);
                // From API 33 the clip is flagged as sensitive through its description extras.
                if (Build.VERSION.SDK_INT >= 33) {
                    PersistableBundle flags = new PersistableBundle();
                    flags.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    data.getDescription().setExtras(flags);
                }
                activity.getSystemService(ClipboardManager.class).setPrimaryClip(data);
                activity.toast("邀请码已复制");
            } catch (RuntimeException ignored) { activity.toast("复制失败，请手动记录邀请码。"); }
        }), 0, 1.5f);
        activity.across(row, activity.button("撤销", false, () -> {
            if (!active() || busy) return;
            new AlertDialog.Builder(activity).setTitle("撤销邀请码？")
                    .setMessage("撤销后，此码不能再用于注册。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认撤销", (value, which) ->
                            mutate(MainActivity.obj("action", "revoke", "id", invite.opt("id")))).show();
        }), 8, 1f).setTextColor(Screen.RED);
        activity.pad(row, 0, 6);
    }
}
