/*
 * Part of the inventory server's stand-in (see InventoryServer): batch scans and label codes, as
 * ../shared/server-contract.md sections 16 and 20 describe them. A batch item's status follows the
 * rules of Ledger's lookup and record (stock, history, the product known for a code, the account's
 * own labels); a confirmed batch records its ready items through Ledger.record, once per batch id.
 * Label codes belong to the account that generated them; their product is chosen at first inbound.
 */
package stubs;

import static stubs.InventoryServer.json;
import static stubs.Ledger.put;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.InventoryServer.Account;
import stubs.InventoryServer.Refusal;
import stubs.InventoryServer.Reply;

final class Batches {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Ledger ledger;
    /** Each account's label batches, oldest first, and its confirmed batch replies by id. */
    private final Map<Account, List<JSONObject>> labels = new HashMap<>();
    private final Map<Account, Map<String, JSONObject>> confirmed = new HashMap<>();

    Batches(Ledger ledger) { this.ledger = ledger; }

    /** Answers the endpoint, or null when it is not one of this part's. */
    Reply handle(String endpoint, JSONObject body, Account user) {
        switch (endpoint) {
            case "labels": return body == null ? new Reply(200, json("batches", Ledger.newestFirst(batches(user), null))) : generate(user, body);
            case "batch": return batch(user, body);
            default: return null;
        }
    }

    private List<JSONObject> batches(Account user) { return labels.computeIfAbsent(user, key -> new ArrayList<>()); }

    private Reply generate(Account user, JSONObject body) {
        var requestId = body.optString("requestId");
        int count = body.optInt("count");
        if (requestId.isEmpty()) throw new Refusal(400, "缺少请求编号。");
        if (count < 1 || count > 100) throw new Refusal(400, "每次可生成 1 至 100 张。");
        for (var batch : batches(user)) if (batch.optString("requestId").equals(requestId)) return new Reply(200, batch);
        var codes = new JSONArray();
        while (codes.length() < count) {
            var code = new StringBuilder("YMC1");
            for (int i = 0; i < 24; i++) code.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
            if (ledger.labels.putIfAbsent(code.toString(), user) == null) codes.put(code.toString());
        }
        var batch = json("requestId", requestId, "codes", codes, "createdAt", InventoryServer.time(Instant.now()));
        batches(user).add(batch);
        return new Reply(200, batch);
    }

    private Reply batch(Account user, JSONObject body) {
        var id = body.optString("id");
        var done = confirmed.computeIfAbsent(user, key -> new HashMap<>());
        if (done.containsKey(id)) return new Reply(200, done.get(id));
        var mode = body.optString("mode");
        var codes = body.optJSONArray("codes");
        if (id.isEmpty() || !List.of("in", "out", "check").contains(mode)) throw new Refusal(400, "批量请求不完整。");
        var distinct = new HashSet<String>();
        for (int i = 0; codes != null && i < codes.length(); i++)
            if (codes.opt(i) instanceof String code && !code.isBlank() && code.length() <= 1024) distinct.add(code);
        if (distinct.isEmpty() || distinct.size() != codes.length() || distinct.size() > 100)
            throw new Refusal(400, "每组请放入 1 至 100 个不同的码。");
        var receipt = mode.equals("in") ? ledger.receipt(user, body) : null;
        if (receipt != null && !receipt.optString("closedAt").isEmpty()) throw new Refusal(409, "本单已结束，不能继续入库。");
        var order = body.optString("order").trim();
        var labelName = body.optString("labelName").trim();
        var reply = json("items", new JSONArray());
        if (receipt != null) { put(reply, "customerId", receipt.opt("customerId")); put(reply, "receiptId", receipt.opt("receiptId")); }
        for (int i = 0; i < codes.length(); i++) {
            var raw = codes.optString(i);
            var item = item(user, mode, raw, order, labelName);
            reply.optJSONArray("items").put(item);
            if (!body.optBoolean("confirm") || !item.optString("status").equals("ready")) continue;
            // The scan-log row first, as a single scan's lookup writes it; then the movement.
            var request = json("raw", raw, "source", body.optString("source"), "mode", mode, "scanId", id + "/" + i,
                    "place", body.optString("place"), "order", order, "name", item.optString("name"),
                    "direction", mode, "quantity", 1, "requestId", id + "/" + i);
            if (receipt != null) { put(request, "customerId", receipt.opt("customerId")); put(request, "receiptId", receipt.opt("receiptId")); }
            ledger.lookup(user, request);
            try {
                var recorded = (JSONObject) ledger.record(user, request).body();
                put(item, "status", "done");
                put(item, "time", recorded.optString("time"));
            } catch (Refusal refusal) { put(item, "status", "changed"); }
        }
        if (body.optBoolean("confirm") && !mode.equals("check")) done.put(id, reply);
        return new Reply(200, reply);
    }

    /** One code's status, from what a lookup of it shows, as BatchDesk.label names them. */
    private JSONObject item(Account user, String mode, String raw, String order, String labelName) {
        var label = Ledger.LABEL.matcher(raw).matches();
        if (label && ledger.labels.get(raw) != user) return json("status", "invalidlabel", "name", "", "time", "");
        var seen = (JSONObject) ledger.lookup(user, json("raw", raw)).body();
        var history = seen.optJSONArray("history");
        var latest = history.optJSONObject(0);
        long stock = seen.optLong("stock");
        var match = seen.optJSONObject("match");
        var name = seen.optString("name", match != null && match.optBoolean("automatic") ? match.optString("name") : "");
        var item = json("status", "ready", "name", name, "time", "");
        if (seen.has("previousScan")) put(item, "previousScan", seen.opt("previousScan"));
        var repeat = mode.equals("in") ? stock > 0
                : latest != null && latest.optString("direction").equals("out") && latest.optString("order").equals(order);
        if (label && latest == null && !mode.equals("in")) put(item, "status", "unassigned");
        else if (mode.equals("check")) check(raw, order, stock, history, item);
        else if (repeat) { put(item, "status", "duplicate"); put(item, "time", latest.optString("time")); }
        else if (mode.equals("out")) { if (stock < 1) put(item, "status", "empty"); }
        else if (name.isEmpty() && label && !labelName.isEmpty()) put(item, "name", labelName);
        else if (name.isEmpty()) put(item, "status", label ? "unassigned" : "unknown");
        return item;
    }

    /**
     * A return check, as ReturnCheck reads the history: the newest outbound row of the order
     * (any order when none is given) is the sale; its risk is the first of barcode, restocked (an
     * inbound after it), corrected (an edited row) and shared (not one piece in and out); "" when
     * none holds, which the app shows as matched, or noorder without an order.
     */
    private static void check(String raw, String order, long stock, JSONArray history, JSONObject item) {
        JSONObject sale = null;
        boolean restocked = false, edited = false, shared = stock != 0;
        int ins = 0, outs = 0;
        for (int i = 0; i < history.length(); i++) {
            var row = history.optJSONObject(i);
            edited |= row.optBoolean("edited");
            shared |= row.optLong("quantity") != 1;
            if (row.optString("direction").equals("in")) { ins++; restocked |= sale == null; continue; }
            outs++;
            if (sale == null && (order.isEmpty() || order.equals(row.optString("order")))) sale = row;
        }
        if (sale == null) { put(item, "status", "notfound"); return; }
        put(item, "status", "matched");
        put(item, "name", sale.optString("name"));
        put(item, "time", sale.optString("time"));
        put(item, "risk", raw.trim().matches("[0-9]{8}|[0-9]{12,14}") ? "barcode" : restocked ? "restocked"
                : edited ? "corrected" : shared || ins != 1 || outs != 1 ? "shared" : "");
    }
}
