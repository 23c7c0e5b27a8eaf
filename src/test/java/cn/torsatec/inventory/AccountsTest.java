/*
 * Drives account work through Phone's helpers: the UI is started, tapped and typed into by visible
 * text, while `call` and `signIn` reach the server endpoints directly with a session token. A test
 * sets up accounts by one route and checks the result through the other, reading activity fields
 * such as `tab`, `account` and `admin` and the messages shown. In these tests `tab` is -1 whenever
 * no session is signed in and 0 after a good sign-in.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 to 5, 17 and 18: start, sign-in, registration, passwords, sign-out, sub-accounts, invites. */
public class AccountsTest extends Phone {
    /**
     * The first restart must reopen on tab 0 as the same account, so the saved token was accepted.
     * Logging that token out at the endpoint before the second restart leaves the app holding a
     * dead session, which it reports with the expired-session message.
     */
    @Test public void startRestoresSavedSessionOrShowsItsEnd() {
        start();
        login(ADMIN, PASSWORD);
        assertEquals(0, activity.tab);
        restart();
        assertEquals("the saved session is confirmed", 0, activity.tab);
        assertEquals(ADMIN, activity.account);
        call("logout", new JSONObject(), activity.sessionToken());
        restart();
        assertEquals(-1, activity.tab);
        assertTrue(shows("会话已过期，请重新登录后核对流水。"));
    }

    @Test public void loginAsAdminAndSubAccountAndItsRefusals() {
        // The created account exists before the app starts; the value returned is the name the
        // later sign-in uses.
        var clerk = subAccount("clerk", "clerk-password");
        start();
        // Refusals are checked in this order: empty fields, a wrong password for a real account,
        // then an unknown account.
        tap("登录");
        assertTrue(shows("请输入账号和密码。"));
        login(ADMIN, "wrong-password");
        assertTrue(shows("密码不正确。"));
        login("nobody", PASSWORD);
        assertTrue(shows("账号不存在。"));
        login(ADMIN, PASSWORD);
        assertTrue(activity.admin);
        // Signing out takes three taps: the profile tab, the sign-out entry, then the confirming
        // button.
        tap("我的");
        tap("退出登录");
        tap("退出");
        login(clerk, "clerk-password");
        assertEquals(0, activity.tab);
        // A sub-account signs into its owner's store, so `storeName` is the admin's name while
        // `admin` is false.
        assertEquals(ADMIN, activity.storeName);
        assertFalse(activity.admin);
    }

    @Test public void registerIndependentAdminWithInvite() throws Exception {
        var invite = new JSONObject(call("invites", MainActivity.obj("action", "create", "requestId", "r1"), signIn(ADMIN, PASSWORD)).body).getString("code");
        start();
        tap("邀请码注册");
        // The invite is typed in lower case, so registration must accept the upper-case code in
        // either case.
        type("请输入或粘贴邀请码", invite.toLowerCase());
        type("请输入账号", "north");
        type("10 至 128 个字符", "north-password");
        type("再输入一次", "north-password");
        tap("注册账号");
        assertTrue(shows("注册成功"));
        tap("知道了");
        login("north", "north-password");
        assertTrue(activity.admin);
        // The new admin's account list has exactly one entry and none mentions ADMIN, so an invite
        // makes an independent store, not a sub-account.
        var accounts = call("accounts", null, signIn("north", "north-password")).body;
        assertEquals(1, new org.json.JSONArray(accounts).length());
        assertFalse(accounts.contains(ADMIN));
    }

    @Test public void forcedAndProfilePasswordChanges() {
        call("accounts", MainActivity.obj("account", "clerk", "password", "initial-password"), signIn(ADMIN, PASSWORD));
        start();
        // A sub-account made through the `accounts` endpoint has an initial password, so its first
        // sign-in is forced to change it.
        login("boss/clerk", "initial-password");
        assertTrue(shows("请先更换初始密码"));
        type("当前密码", "initial-password");
        type("10 至 128 个字符", "changed-password");
        type("再输入一次", "changed-password");
        tap("确认修改");
        assertTrue(shows("密码已修改，请重新登录。"));
        // Once changed, the old password is refused and only the new one signs in.
        login("boss/clerk", "initial-password");
        assertTrue(shows("密码不正确。"));
        login("boss/clerk", "changed-password");
        assertEquals(0, activity.tab);
        tap("我的");
        // The voluntary change from the profile also returns to sign-in, which the new password
        // then passes.
        tap("修改登录密码");
        type("当前密码", "changed-password");
        type("10 至 128 个字符", "another-password");
        type("再输入一次", "another-password");
        tap("确认修改");
        login("boss/clerk", "another-password");
        assertEquals(0, activity.tab);
    }

    @Test public void signOutEndsTheSession() {
        start();
        login(ADMIN, PASSWORD);
        var token = activity.sessionToken();
        // A second session for the same admin stands for another phone; only the activity's own
        // token is signed out.
        var otherPhone = signIn(ADMIN, PASSWORD);
        tap("我的");
        tap("退出登录");
        tap("退出");
        assertEquals(-1, activity.tab);
        assertEquals(401, call("session", null, token).status);
        assertEquals("the other phone stays signed in", 200, call("session", null, otherPhone).status);
        restart();
        assertEquals(-1, activity.tab);
        assertTrue(shows("登录账本"));
    }

    @Test public void createSubAccountsUpToTheQuota() {
        start();
        login(ADMIN, PASSWORD);
        tap("我的");
        // The quota is two sub-accounts; each created name is shown as "boss/" followed by the
        // chosen name.
        assertTrue(shows("子账号 0 / 2"));
        for (var name : new String[] {"clerk", "cashier"}) {
            tap("创建子账号");
            type("请输入账号", name);
            type("10 至 128 个字符", "initial-password");
            type("再输入一次", "initial-password");
            tap("创建账号");
            assertTrue(showsPart("boss/" + name));
            tap("知道了");
        }
        assertTrue(shows("子账号 2 / 2  ·  名额已满"));
        // At the quota the create button is disabled rather than left to fail.
        assertFalse(find("创建子账号").isEnabled());
    }

    @Test public void inviteCodesCreateListCopyRevoke() throws Exception {
        start();
        login(ADMIN, PASSWORD);
        tap("我的");
        tap("邀请码管理");
        assertTrue(shows("暂无邀请码"));
        tap("生成邀请码");
        assertTrue(showsPart("可使用"));
        tap("复制邀请码");
        var copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Five groups of four characters joined by hyphens, from an alphabet without I, O, 0 and
        // 1.
        assertTrue(copied.matches("([A-HJ-NP-Z2-9]{4}-){4}[A-HJ-NP-Z2-9]{4}"));
        tap("撤销");
        tap("确认撤销");
        assertTrue(showsPart("已撤销"));
        var register = MainActivity.obj("inviteCode", copied, "account", "north", "password", "north-password");
        // Revoking a code also stops registration at the endpoint with 400, not just in the list.
        assertEquals("a revoked code registers nobody", 400, call("register", register, null).status);
    }
}
