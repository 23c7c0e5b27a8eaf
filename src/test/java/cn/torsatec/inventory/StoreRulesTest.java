/*
 * Calls the server endpoints directly with session tokens to pin the account rules. Each sign-in
 * gets its own token, and a password change ends every session of that account. A new sub-account
 * must change its password first. Stores registered through invites see only their own accounts
 * and invites. Invite creation is idempotent per request id, lasts seven days, and sits beside a
 * sub-account quota.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.junit.Test;

/** The server rules that sign-in, accounts and invites rest on, through the app's transport. */
public class StoreRulesTest extends Phone {
    @Test public void sessionsEndWithPasswordChangeAndNewSubAccountsMustChange() throws Exception {
        var admin = signIn(ADMIN, PASSWORD);
        assertTrue(admin.matches("[a-f0-9]{64}"));
        var other = signIn(ADMIN, PASSWORD);
        assertNotEquals(admin, other);
        call("accounts", MainActivity.obj("account", "clerk", "password", "initial-password"), admin);
        var clerk = signIn("BOSS/clerk", "initial-password");
        // A new sub-account is flagged mustChange, and other endpoints refuse it with 403 and code
        // must_change.
        assertTrue(json(call("session", null, clerk)).getBoolean("mustChange"));
        var refused = call("invites", null, clerk);
        assertEquals(403, refused.status);
        assertEquals("must_change", json(refused).getString("code"));
        call("password", MainActivity.obj("currentPassword", PASSWORD, "newPassword", "renewed-password"), admin);
        // Both the session that changed the password and the earlier one from a separate sign-in
        // now get 401.
        assertEquals(401, call("session", null, admin).status);
        assertEquals("every session of the account ends", 401, call("session", null, other).status);
    }

    @Test public void storesSeeNothingOfEachOther() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var code = json(call("invites", MainActivity.obj("action", "create", "requestId", "a"), boss)).getString("code");
        var register = MainActivity.obj("inviteCode", code, "account", "north", "password", "north-password");
        assertEquals(200, call("register", register, null).status);
        register.put("account", "south");
        // Reusing the code under another account name gets 400, so each invite registers only one
        // account.
        assertEquals("an invite serves once", 400, call("register", register, null).status);
        var north = signIn("north", "north-password");
        call("accounts", MainActivity.obj("account", "clerk", "password", "initial-password"), north);
        // The boss lists one account and north two, its own and its clerk, so neither store's
        // listing holds the other's.
        assertEquals(1, new JSONArray(call("accounts", null, boss).body).length());
        assertEquals(2, new JSONArray(call("accounts", null, north).body).length());
        var invites = json(call("invites", null, north));
        assertEquals(0, invites.getJSONArray("invites").length());
        assertEquals(1, invites.getInt("childCount"));
        assertEquals(400, call("login", MainActivity.obj("account", "boss/clerk", "password", "initial-password"), null).status);
        // Revoking id 1 as north, which has created no invites, answers 404.
        assertEquals(404, call("invites", MainActivity.obj("action", "revoke", "id", 1), north).status);
    }

    @Test public void invitesAreIdempotentLastSevenDaysAndQuotaHolds() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var create = MainActivity.obj("action", "create", "requestId", "same");
        var first = json(call("invites", create, boss));
        // A second create with the same requestId returns the same code, and only one invite is
        // then listed.
        assertEquals(first.getString("code"), json(call("invites", create, boss)).getString("code"));
        assertTrue(first.getString("code").matches("[A-HJ-NP-Z2-9]{20}"));
        var listed = json(call("invites", null, boss)).getJSONArray("invites");
        assertEquals(1, listed.length());
        assertEquals(Duration.ofDays(7), Duration.between(Instant.parse(listed.getJSONObject(0).getString("createdAt")),
                Instant.parse(listed.getJSONObject(0).getString("expiresAt"))));
        for (var name : new String[] {"one", "two"})
            assertEquals(200, call("accounts", MainActivity.obj("account", name, "password", "initial-password"), boss).status);
        // Two sub-accounts are accepted, and a third is refused with 409.
        assertEquals(409, call("accounts", MainActivity.obj("account", "three", "password", "initial-password"), boss).status);
    }
}
