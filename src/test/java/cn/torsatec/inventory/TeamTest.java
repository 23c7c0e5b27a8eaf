package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 16: member ledgers, my own scans, scan edits with history, catch-up posting, export; and the rules they rest on. */
public class TeamTest extends Phone {
    static final String PACK = "青川（软黄） · 小包";

    /** One scan by the account's scanner gun: the lookup logs it, a quantity records it (0 leaves it unposted). */
    static String scan(String token, String mode, String raw, long quantity, String name, JSONObject receipt) {
        var id = UUID.randomUUID().toString();
        var lookup = MainActivity.obj("raw", raw, "source", "gun", "mode", mode, "scanId", id, "batch", false, "place", "", "order", "");
        var record = MainActivity.obj("raw", raw, "name", name, "direction", mode, "quantity", quantity, "order", "", "requestId", id, "scanId", id, "remember", false);
        if (receipt != null) for (var body : new JSONObject[] {lookup, record})
            new Receipt(receipt.optString("customerId"), "", receipt.optString("receiptId")).attach(body);
        call("lookup", lookup, token);
        if (quantity > 0) assertEquals(200, call("record", record, token).status);
        return id;
    }

    @Test public void adminBrowsesEditsAndPostsAMembersScansWhoSeesThemToo() throws Exception {
        var clerk = subAccount("clerk", "clerk-password");
        var token = signIn(clerk, "clerk-password");
        var east = receipt(token, "东街供货");
        scan(token, "in", "6902000000216", 3, PACK, east);
        scan(token, "in", "SHOP-0001", 2, "白沙湾（硬绿） · 整条", east);
        scan(token, "in", "SHOP-0002", 0, "", null);
        start();
        login(ADMIN, PASSWORD);
        tap("我的");
        tap("查看本店成员账本");
        until("the members are listed", () -> shows("boss/clerk"));
        tap("boss/clerk");
        assertTrue(shows("2 个码   ·   5 件   ·   只读"));
        tap("出入库");
        assertTrue(shows("2 条   ·   北京时间   ·   点选看详情"));
        tap("扫码记录");
        assertTrue(shows("3 条   ·   北京时间   ·   点选看详情"));
        type("客户、日期、品规、订单或地点", "青川");
        assertTrue(shows("1 条   ·   北京时间   ·   点选看详情"));
        var csv = new String(export("csv"), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains(PACK + "\",\"3\",\"已登记\"") && !csv.contains("白沙湾"));

        tap(PACK);
        tap("编辑扫码记录");
        type("正整数", "5");
        tap("保存更正");
        tap("确认更正");
        assertEquals("已保存修改", ShadowToast.getTextOfLatestToast());
        assertTrue(showsPart("入库 5 件") && showsPart("已更正"));
        tap(PACK);
        tap("编辑扫码记录");
        tap("修改历史（1）");
        assertTrue(showsPart("修改前  " + PACK + "  ·  3 件  ·  已记账  ·  结存 3 件"));
        assertTrue(showsPart("修改后  " + PACK + "  ·  5 件  ·  已记账  ·  结存 5 件"));
        var scanId = json(call("overview", MainActivity.obj("account", clerk), token)).getJSONArray("scans").getJSONObject(2).getString("scanId");
        var revision = json(call("revision", MainActivity.obj("account", clerk, "scanId", scanId), signIn(ADMIN, PASSWORD)));
        type("正整数", "6");
        revision.put("account", clerk).put("scanId", scanId).put("quantity", 4).put("post", false).put("reason", "另一位管理员");
        assertEquals(200, call("correct", revision, signIn(ADMIN, PASSWORD)).status);
        tap("保存更正");
        tap("确认更正");
        assertTrue("a stale edit is refused", shows("这条记录已被他人更改，请重新读取后再改。"));
        tap("重新读取");
        assertEquals("4", field("正整数").getText().toString());
        tap("取消");
        tap("返回");

        type("客户、日期、品规、订单或地点", "");
        settle();
        tap("未确认品规");
        tap("编辑扫码记录");
        tap("同时补记入库，更新库存");
        type("品种 · 规格", "松岭（硬红） · 小包");
        tap("选择入库客户");
        until("the customers are listed", () -> shows("东街供货"));
        tap("东街供货");
        tap("补记入库");
        assertTrue(showsPart("入库客户  东街供货"));
        tap("确认补记");
        assertEquals("已补记并更新库存", ShadowToast.getTextOfLatestToast());
        tap("库存");
        assertTrue(shows("3 个码   ·   7 件   ·   只读"));

        tap("返回");
        tap("关闭");
        tap("退出登录");
        tap("退出");
        login(clerk, "clerk-password");
        tap("我的");
        tap("我的扫码记录");
        assertTrue(shows("我的扫码记录") && shows("3 条   ·   北京时间   ·   点选看详情") && !shows("出入库"));
        tap("松岭（硬红） · 小包");
        assertFalse("members do not edit", shows("编辑扫码记录"));
    }

    @Test public void ledgersAreReadByTheirAccountOrTheirStoresAdminOnly() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var cashier = signIn(subAccount("cashier", "cashier-password"), "cashier-password");
        var id = scan(clerk, "out", "SHOP-0001", 0, "", null);
        var code = json(call("invites", MainActivity.obj("action", "create", "requestId", "a"), boss)).getString("code");
        call("register", MainActivity.obj("inviteCode", code, "account", "north", "password", "north-password"), null);
        var north = signIn("north", "north-password");
        var own = MainActivity.obj("account", "boss/clerk");
        assertEquals(1, json(call("overview", own, clerk)).getJSONArray("scans").length());
        assertEquals("boss/clerk", json(call("overview", own, boss)).getString("account"));
        for (var other : new String[] {cashier, north}) assertEquals(403, call("overview", own, other).status);
        assertEquals(403, call("overview", MainActivity.obj("account", ADMIN), clerk).status);
        var revise = MainActivity.obj("account", "boss/clerk", "scanId", id);
        assertEquals("members edit no scans", 403, call("revision", revise, clerk).status);
        assertEquals(403, call("revision", revise, north).status);
        assertEquals(200, call("revision", revise, boss).status);
    }

    @Test public void correctionsMoveStockRenameTheCycleAndKeepEdits() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var east = receipt(clerk, "东街供货");
        var first = scan(clerk, "in", "SHOP-0001", 2, "旧品规 · 整条", east);
        var out = scan(clerk, "out", "SHOP-0001", 2, "", null);
        var again = scan(clerk, "in", "SHOP-0001", 1, "旧品规 · 整条", east);
        var check = scan(clerk, "check", "SHOP-0001", 0, "", null);
        var late = scan(clerk, "out", "SHOP-0001", 0, "", null);
        var target = MainActivity.obj("account", "boss/clerk");

        var revision = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", first), boss));
        var correct = MainActivity.obj("account", "boss/clerk", "scanId", first, "version", revision.getString("version"),
                "name", "新品规 · 整条", "quantity", 1, "order", "", "note", "", "post", false, "reason", "品规录错");
        assertEquals("the later out would leave negative stock", 409, call("correct", correct, boss).status);
        correct.put("quantity", 2);
        assertEquals(200, call("correct", correct, boss).status);
        assertEquals("a used version is stale", 409, call("correct", correct, boss).status);
        var edits = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", out), boss)).getJSONArray("edits");
        var related = edits.getJSONObject(0);
        assertTrue(related.getBoolean("related"));
        assertEquals(ADMIN, related.getString("actor"));
        assertEquals("品规录错", related.getString("reason"));
        assertEquals("新品规 · 整条", related.getJSONObject("after").getString("name"));
        var scans = json(call("overview", target, boss)).getJSONArray("scans");
        assertEquals("the next stock cycle keeps its product", "旧品规 · 整条", scans.getJSONObject(2).getString("name"));
        assertEquals("旧品规 · 整条", json(call("overview", target, boss)).getJSONArray("inventory").getJSONObject(0).getString("name"));

        revision = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", check), boss));
        correct.put("scanId", check).put("version", revision.getString("version")).put("post", true);
        assertEquals("check records are never posted", 409, call("correct", correct, boss).status);
        revision = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", late), boss));
        correct.put("scanId", late).put("version", revision.getString("version")).put("quantity", 1).put("name", "旧品规 · 整条");
        assertEquals(200, call("correct", correct, boss).status);
        var overview = json(call("overview", target, boss));
        assertEquals(0, overview.getJSONArray("inventory").getJSONObject(0).getLong("stock"));
        var posted = overview.getJSONArray("history").getJSONObject(0);
        assertEquals("out", posted.getString("direction"));
        assertEquals(0, posted.getLong("stockAfter"));
        assertEquals(posted.getLong("id"), overview.getJSONArray("scans").getJSONObject(0).getLong("moveId"));
        revision = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", again), boss));
        correct.put("scanId", again).put("version", revision.getString("version")).put("quantity", 3).put("post", false);
        assertEquals(200, call("correct", correct, boss).status);
        overview = json(call("overview", target, boss));
        assertEquals("a posted quantity moves stock by the difference", 2, overview.getJSONArray("inventory").getJSONObject(0).getLong("stock"));
        assertEquals(2, overview.getJSONArray("history").getJSONObject(0).getLong("stockAfter"));
        JSONArray history = json(call("revision", MainActivity.obj("account", "boss/clerk", "scanId", again), boss)).getJSONArray("edits");
        assertEquals(3, history.getJSONObject(0).getJSONObject("after").getLong("quantity"));
    }
}
