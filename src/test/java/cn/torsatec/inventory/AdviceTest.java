/*
 * Checks the AI review advice, switched on per store by the `inventory.ai` system property set to
 * the admin's name. The UI test walks through three stages: the not-configured message, a consent
 * prompt naming what is sent, then the advice. The endpoint test checks each gate (configuration,
 * admin role, consent) and the exact figures the advice derives from the request.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

/** Job 20: AI review advice for a return check (BatchTest asks it for a batch); the rules through the transport. */
public class AdviceTest extends Phone {
    static final String NAME = "松岭（硬红） · 小包";

    /**
     * System properties are shared by the whole JVM, so each test's configuration is cleared to
     * keep it from leaking into the next.
     */
    @After public void unconfigure() { System.clearProperty("inventory.ai"); }

    @Test public void returnCheckAsksConsentAndShowsAdviceOnceConfigured() throws Exception {
        stock(signIn(ADMIN, PASSWORD), ScanInTest.BRAND, NAME, "SO-1");
        scanDesk("退货核验");
        type("填写原单号，核对出库记录", "SO-1");
        gun(ScanInTest.BRAND + "\n");
        assertTrue(shows("商品与订单记录吻合"));
        tap("AI 复核");
        // The first tap comes before the property is set and gets the not-configured message; only
        // the second tap reaches the consent prompt.
        assertTrue(shows("本店尚未配置。请在电脑版左栏「AI 复核」中设置。"));
        System.setProperty("inventory.ai", ADMIN);
        tap("AI 复核");
        assertTrue(showsPart("发送风险类别、次数、数量和订单匹配情况"));
        tap("同意复核");
        assertTrue(shows("AI 建议 · 仅供参考"));
        assertTrue(shows("入库 1 次，出库 1 次，与订单相符 1 笔；未见风险。"));
        assertTrue(shows("•  一进一出且订单相符，再核对包装与封签。"));
        assertTrue(shows("已复核"));
    }

    /** Advice needs a configured store, an admin and consent; its figures are the request's own. */
    @Test public void adviceCountsTheRequestsFiguresForConfiguredAdminsOnly() throws Exception {
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var boss = signIn(ADMIN, PASSWORD);
        // Positions 2 and 4 share a code and 3 is a generic barcode, so 1 of 4 is normal.
        // `repeats` lists position 1 once per extra sighting: [1, 1] gives "2 extra places" but
        // one repeated code.
        var batch = MainActivity.obj("kind", "batch", "mode", "out", "statuses", new JSONArray(List.of("ready", "shared", "barcode", "shared")),
                "repeats", new JSONArray(List.of(1, 1)), "consent", true);
        assertFalse(json(call("aistatus", null, boss)).getBoolean("configured"));
        // With no configuration the review is refused with 409, before any role check.
        assertEquals(409, call("aireview", batch, boss).status);
        System.setProperty("inventory.ai", ADMIN);
        // Once configured, a sub-account is still refused with 403.
        assertEquals(403, call("aistatus", null, clerk).status);
        var advice = json(call("aireview", batch, boss));
        assertEquals("本批出库 4 码：正常 1，异常 3，重码 1 个。", advice.getString("summary"));
        assertEquals(new JSONArray(List.of("同码多件：第 2、4 号，逐件核对。", "通用条码：第 3 号，逐件核对。",
                "第 1 号码在图中多出 2 处，只计一次，核对是否同码多件。")).toString(), advice.getJSONArray("checks").toString());
        stock(boss, ScanInTest.BRAND, NAME, "SO-1");
        var other = MainActivity.obj("kind", "return", "raw", ScanInTest.BRAND, "order", "SO-2", "consent", false);
        // The order SO-2 differs from the stocked SO-1; without consent the request is 400, and
        // with consent the outbound counts as the one risk.
        assertEquals(400, call("aireview", other, boss).status);
        other.put("consent", true);
        advice = json(call("aireview", other, boss));
        assertEquals("入库 1 次，出库 1 次，与订单相符 0 笔；有 1 项风险。", advice.getString("summary"));
        assertEquals("[\"出库 1 笔都不属于此订单，核对原单号和包装。\"]", advice.getJSONArray("checks").toString());
    }
}
