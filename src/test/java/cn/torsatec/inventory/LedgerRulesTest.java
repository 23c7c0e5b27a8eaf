/*
 * Checks the server's ledger rules directly through the app's own transport, with no screen
 * involved. One test walks a single code through stock in, stock out, repeat detection with its
 * confirm step, and an out that finds no stock. The other checks who may see, reopen and finish a
 * receipt, and which accounts share customers. Every request runs under tokens from signIn, with
 * fixtures built by the shared helpers.
 */
package cn.torsatec.inventory;

import static cn.torsatec.inventory.MainActivity.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Test;

/** The server rules that stock out, return checks and receipts rest on, through the app's transport. */
public class LedgerRulesTest extends Phone {
    @Test public void recordCountsOnceNeverGoesBelowZeroAndAsksBeforeRepeats() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var receipt = receipt(boss, "东街供货");
        // The first in of 3 on the receipt under request r1. Replaying r1 must return exactly the
        // same reply, so a resent request is not counted twice.
        var first = json(record(boss, receipt, "QR-1", 3, "", "r1"));
        assertEquals(first.toString(), json(record(boss, receipt, "QR-1", 3, "", "r1")).toString());
        // A new request, r2, for the same code on the same receipt is held as a repeat. It is not
        // booked, so the stock stays at 3, and the previous entry's id comes back for the confirm
        // step.
        var repeat = record(boss, receipt, "QR-1", 1, "", "r2");
        assertEquals(409, repeat.status);
        assertEquals("duplicate", json(repeat).getString("code"));
        assertEquals(3, json(repeat).getLong("stock"));
        assertEquals(first.getLong("id"), json(repeat).getJSONObject("previous").getLong("id"));
        // Resending r2 with confirmAfterId set to the earlier entry's id books the repeat, so
        // stock goes 3 + 1 = 4.
        var confirmed = obj("raw", "QR-1", "name", "", "direction", "in", "quantity", 1, "order", "", "requestId", "r2",
                "scanId", "r2", "customerId", receipt.getString("customerId"), "receiptId", receipt.getString("receiptId"),
                "confirmAfterId", first.getLong("id"));
        assertEquals(4, json(call("record", confirmed, boss)).getLong("stockAfter"));
        // Out of 5 with only 4 in stock is refused. An out of 3 then leaves 4 − 3 = 1.
        assertEquals(409, record(boss, null, "QR-1", 5, "SO-1", "r3").status);
        assertEquals(1, json(record(boss, null, "QR-1", 3, "SO-1", "r4")).getLong("stockAfter"));
        // An out under an order that already has an out is a repeat too, and it is confirmed the
        // same way through the latest entry's id.
        var again = record(boss, null, "QR-1", 1, "SO-1", "r5");
        assertEquals("the same order again is a repeat", "duplicate", json(again).getString("code"));
        var latest = json(again).getJSONObject("previous").getLong("id");
        assertEquals(0, json(call("record", obj("raw", "QR-1", "name", "", "direction", "out", "quantity", 1, "order", "SO-1",
                "requestId", "r5", "scanId", "r5", "confirmAfterId", latest), boss)).getLong("stockAfter"));
        // At stock 0 the refusal carries no code field, which sets an empty-stock refusal apart
        // from a repeat.
        var empty = record(boss, null, "QR-1", 1, "SO-2", "r6");
        assertEquals(409, empty.status);
        assertFalse(json(empty).has("code"));
        assertEquals(0, new JSONArray(call("inventory", null, boss).body).getJSONObject(0).getLong("stock"));
        // Only the four booked moves remain in history: in 3, in 1, out 3 and out 1. Replays and
        // refusals add no entry.
        assertEquals(4, new JSONArray(call("history", null, boss).body).length());
    }

    @Test public void receiptsBelongToTheirAccountAndCustomersToTheStore() throws Exception {
        var boss = signIn(ADMIN, PASSWORD);
        var receipt = receipt(boss, "东街供货");
        // Customers belong to the store, so the clerk sees the customer the boss made. Receipts
        // belong to the account that opened them, so the clerk has none.
        var clerk = signIn(subAccount("clerk", "clerk-password"), "clerk-password");
        var shared = json(call("customers", null, clerk)).getJSONArray("customers");
        assertEquals("东街供货", shared.getJSONObject(0).getString("name"));
        assertEquals(0, json(call("receipts", null, clerk)).getJSONArray("receipts").length());
        var ids = obj("customerId", receipt.getString("customerId"), "receiptId", receipt.getString("receiptId"));
        // The clerk cannot reopen the boss's receipt (409) or finish it (404).
        assertEquals(409, call("receipts", ids, clerk).status);
        assertEquals(404, call("finishreceipt", ids, clerk).status);
        record(boss, receipt, "QR-1", 2, "", "r1");
        record(boss, receipt, "QR-2", 1, "", "r2");
        // Reopening keeps the first open time and sums the lines: 2 lines and 2 + 1 = 3 items.
        var reopened = json(call("receipts", ids, boss));
        assertEquals(receipt.getString("receiptTime"), reopened.getString("receiptTime"));
        assertEquals(2, reopened.getInt("lines"));
        assertEquals(3, reopened.getLong("quantity"));
        var closedAt = json(call("finishreceipt", ids, boss)).getString("closedAt");
        // Finishing twice returns the same closedAt. After that, the closed receipt refuses new
        // records.
        assertEquals(closedAt, json(call("finishreceipt", ids, boss)).getString("closedAt"));
        assertEquals(409, record(boss, receipt, "QR-3", 1, "", "r3").status);
        // An account registered by invite gets its own store, so it sees none of this store's
        // customers.
        var code = json(call("invites", obj("action", "create", "requestId", "a"), boss)).getString("code");
        call("register", obj("inviteCode", code, "account", "north", "password", "north-password"), null);
        assertEquals(0, json(call("customers", null, signIn("north", "north-password"))).getJSONArray("customers").length());
    }
}
