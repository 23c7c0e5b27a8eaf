/*
 * Part of the inventory server's stand-in (see InventoryServer): a member's ledger for the team
 * card (overview), and the revision and correction of one scan record, as
 * ../shared/server-contract.md sections 9-11 describe them. It works on Ledger's per-account books:
 * lookup logs a scan row under its scanId and record links it to its movement (moveId). Every
 * correction keeps an edit entry; a record's version is a digest of its current state and edits,
 * so any change since it was read makes a correction stale.
 */
package stubs;

import static stubs.InventoryServer.json;
import static stubs.Ledger.put;

import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.InventoryServer.Account;
import stubs.InventoryServer.Refusal;
import stubs.InventoryServer.Reply;
import stubs.Ledger.Books;

final class TeamLedger {
    private final InventoryServer server;
    /** Edit entries, oldest first, by scan row (by movement for a related movement without one). */
    private final Map<JSONObject, List<JSONObject>> edits = new IdentityHashMap<>();

    TeamLedger(InventoryServer server) { this.server = server; }

    /** Answers the endpoint, or null when it is not one of this part's. */
    Reply handle(String endpoint, JSONObject body, Account user) {
        switch (endpoint) {
            case "overview": {
                var target = member(user, body, false);
                var books = server.ledger.books(target);
                return new Reply(200, json("account", target.name, "inventory", new JSONArray(books.stock.values()),
                        "history", Ledger.newestFirst(books.movements, null), "scans", Ledger.newestFirst(books.scans, null)));
            }
            case "revision": return revision(member(user, body, true), body.optString("scanId"));
            case "correct": return correct(user, member(user, body, true), body);
            default: return null;
        }
    }

    /** The account the body names, when the user may read it (their own, or an admin's store member) or edit it (admins). */
    private Account member(Account user, JSONObject body, boolean editing) {
        if (editing && !user.admin) throw new Refusal(403, "只有管理员可以更正扫码记录。");
        var target = server.accounts.get(InventoryServer.key(body.optString("account")));
        if (target == null || target != user && !(user.admin && target.store == user.store))
            throw new Refusal(403, "无权查看该账号的账本。");
        return target;
    }

    private static JSONObject scan(Books books, String scanId) {
        for (var scan : books.scans) if (!scanId.isEmpty() && scan.optString("scanId").equals(scanId)) return scan;
        throw new Refusal(404, "未找到这条扫码记录。");
    }

    private static JSONObject movement(Books books, JSONObject scan) {
        for (var movement : books.movements)
            if (!scan.isNull("moveId") && movement.optLong("id") == scan.optLong("moveId")) return movement;
        return null;
    }

    /** The receipt the scan was logged under. */
    private static JSONObject receipt(Books books, JSONObject scan) { return books.receipts.get(scan.optString("receiptId")); }

    /** A scan that no record has given a quantity counts one piece. */
    private static long quantity(JSONObject scan) { return scan.isNull("quantity") ? 1 : scan.optLong("quantity"); }

    private String version(JSONObject scan, JSONObject movement) {
        return Integer.toHexString((scan + "|" + movement + "|" + edits.getOrDefault(scan, List.of()).size()).hashCode());
    }

    /** A record as an edit entry shows it before or after; a posted one reads from its movement. */
    private static JSONObject snapshot(JSONObject scan, JSONObject movement) {
        var from = movement != null ? movement : scan;
        var snapshot = json("name", from.optString("name"), "quantity", movement != null ? movement.optLong("quantity") : quantity(scan),
                "order", from.optString("order"), "note", from.optString("note"));
        if (movement != null) { put(snapshot, "posted", true); put(snapshot, "stockAfter", movement.optLong("stockAfter")); }
        else if (!scan.optString("mode").equals("check")) put(snapshot, "posted", false);
        return snapshot;
    }

    private Reply revision(Account target, String scanId) {
        var books = server.ledger.books(target);
        var scan = scan(books, scanId);
        var movement = movement(books, scan);
        var item = books.stock.get(scan.optString("raw"));
        var receipt = receipt(books, scan);
        return new Reply(200, json("version", version(scan, movement), "posted", movement != null, "mode", scan.optString("mode"),
                "time", scan.optString("time"), "stock", item == null ? 0 : item.optLong("stock"),
                "place", scan.optString("place"), "placeName", scan.optString("placeName"),
                "customerId", receipt == null ? "" : receipt.optString("customerId"), "customerName", scan.optString("customerName"),
                "receiptTime", scan.optString("receiptTime"), "name", scan.optString("name"), "quantity", quantity(scan),
                "order", scan.optString("order"), "note", scan.optString("note"),
                "assignedLabel", Ledger.LABEL.matcher(scan.optString("raw")).matches(),
                "edits", new JSONArray(edits.getOrDefault(scan, List.of()))));
    }

    private Reply correct(Account user, Account target, JSONObject body) {
        var books = server.ledger.books(target);
        var scan = scan(books, body.optString("scanId"));
        var movement = movement(books, scan);
        if (!version(scan, movement).equals(body.optString("version")))
            throw new Refusal(409, "这条记录已被他人更改，请重新读取后再改。");
        var name = body.optString("name").trim();
        var order = body.optString("order").trim();
        var note = body.optString("note").trim();
        var reason = body.optString("reason").trim();
        long quantity = body.optLong("quantity");
        if (name.length() > 256 || order.length() > 256 || note.length() > 2000 || reason.length() > 500)
            throw new Refusal(400, "品规和单号各限 256 个字符，备注限 2000 个字符，更正说明限 500 个字符。");
        if (quantity < 1 || quantity > 9007199254740991L) throw new Refusal(400, "数量需为正整数。");
        if (Ledger.LABEL.matcher(scan.optString("raw")).matches() && quantity != 1) throw new Refusal(400, "自制标签每张限 1 件。");
        var post = body.optBoolean("post");
        if (post && scan.optString("mode").equals("check")) throw new Refusal(409, "核验记录不能补记出入库。");
        if (post && movement != null) throw new Refusal(409, "该记录已记账。");
        if ((post || movement != null) && name.isEmpty()) throw new Refusal(400, "记账需要填写品种与规格。");
        var time = InventoryServer.time(Instant.now());
        var before = snapshot(scan, movement);
        if (post) movement = post(target, books, scan, body, name, quantity, order);
        else if (movement != null) {
            var cycle = cycle(books, movement);
            adjust(books, movement, quantity);
            if (!name.equals(movement.optString("name"))) rename(user, books, cycle, movement, name, reason, time);
        }
        if (movement != null) { put(movement, "name", name); put(movement, "order", order); put(movement, "note", note); put(movement, "edited", true); }
        put(scan, "name", name); put(scan, "quantity", quantity); put(scan, "order", order); put(scan, "note", note); put(scan, "edited", true);
        edits.computeIfAbsent(scan, key -> new ArrayList<>()).add(json("actor", user.name, "time", time, "related", false,
                "before", before, "after", snapshot(scan, movement), "reason", reason));
        return new Reply(200, json("ok", true, "version", version(scan, movement)));
    }

    /** Catch-up posting: the missing movement through Ledger's record, inbound under the scan's receipt or the chosen customer's new one. */
    private JSONObject post(Account target, Books books, JSONObject scan, JSONObject body, String name, long quantity, String order) {
        var raw = scan.optString("raw");
        var in = scan.optString("mode").equals("in");
        var request = json("raw", raw, "name", name, "direction", in ? "in" : "out", "quantity", quantity, "order", order,
                "requestId", scan.optString("scanId"), "scanId", scan.optString("scanId"));
        var latest = Ledger.newestFirst(books.movements, raw).optJSONObject(0);
        if (latest != null) put(request, "confirmAfterId", latest.optLong("id"));
        var receipt = in ? receipt(books, scan) : null;
        var chosen = json("customerId", body.optString("customerId"), "receiptId", body.optString("receiptId"));
        if (in && receipt == null) receipt = (JSONObject) server.ledger.handle("receipts", chosen, target).body();
        if (in) { put(request, "customerId", receipt.optString("customerId")); put(request, "receiptId", receipt.optString("receiptId")); }
        server.ledger.handle("record", request, target);
        // The receipt opened for a catch-up holds that one line.
        if (in && chosen.optString("receiptId").equals(receipt.optString("receiptId"))) server.ledger.handle("finishreceipt", chosen, target);
        return movement(books, scan);
    }

    /** The movements of the same code in the same stock cycle as the movement: from a start at zero stock until stock is back at zero. */
    private static List<JSONObject> cycle(Books books, JSONObject movement) {
        var cycle = new ArrayList<JSONObject>();
        boolean found = false;
        for (var other : books.movements) {
            if (!other.optString("raw").equals(movement.optString("raw"))) continue;
            cycle.add(other);
            found |= other == movement;
            if (other.optLong("stockAfter") != 0) continue;
            if (found) break;
            cycle.clear();
        }
        return cycle;
    }

    /** A posted record's new quantity moves its stock, and every later balance of the code, by the difference. */
    private static void adjust(Books books, JSONObject movement, long quantity) {
        long shift = (quantity - movement.optLong("quantity")) * (movement.optString("direction").equals("in") ? 1 : -1);
        var raw = movement.optString("raw");
        var later = books.movements.subList(books.movements.indexOf(movement), books.movements.size());
        for (var other : later)
            if (other.optString("raw").equals(raw) && other.optLong("stockAfter") + shift < 0)
                throw new Refusal(409, "库存不足，不能这样更正数量。");
        for (var other : later)
            if (other.optString("raw").equals(raw)) put(other, "stockAfter", other.optLong("stockAfter") + shift);
        var item = books.stock.get(raw);
        put(item, "stock", item.optLong("stock") + shift);
        var receipt = books.receipts.get(movement.optString("receiptId"));
        if (receipt != null) put(receipt, "quantity", receipt.optLong("quantity") + quantity - movement.optLong("quantity"));
        put(movement, "quantity", quantity);
    }

    /** A new product name corrects the other movements of the cycle too, each with a related edit entry. */
    private void rename(Account user, Books books, List<JSONObject> cycle, JSONObject movement, String name, String reason, String time) {
        for (var other : cycle) {
            if (other == movement || other.optString("name").equals(name)) continue;
            JSONObject linked = null;
            for (var scan : books.scans) if (!scan.isNull("moveId") && scan.optLong("moveId") == other.optLong("id")) linked = scan;
            var before = snapshot(linked == null ? other : linked, other);
            put(other, "name", name);
            put(other, "edited", true);
            if (linked != null) { put(linked, "name", name); put(linked, "edited", true); }
            edits.computeIfAbsent(linked == null ? other : linked, key -> new ArrayList<>()).add(json("actor", user.name, "time", time,
                    "related", true, "before", before, "after", snapshot(other, other), "reason", reason));
        }
        var raw = movement.optString("raw");
        if (cycle.contains(Ledger.newestFirst(books.movements, raw).opt(0))) put(books.stock.get(raw), "name", name);
    }
}
