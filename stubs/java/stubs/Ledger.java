/*
 * Part of the inventory server's stand-in (see InventoryServer): customers, receipts, the
 * catalog, lookup, record, inventory and history, as ../shared/server-contract.md sections 12-15,
 * 17-19 and 24 describe them. Each account keeps its own movements, stock per code, scan log,
 * remembered product names and receipts; customers are shared by the store.
 */
package stubs;

import static stubs.InventoryServer.json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.InventoryServer.Account;
import stubs.InventoryServer.Refusal;
import stubs.InventoryServer.Reply;

final class Ledger {
    /** The product part of a brand code ("…/AC1017933"), under which record's remember keeps a name. */
    static final Pattern PREFIX = Pattern.compile("(?i)^(https://y2wm\\.cn/99\\.1000\\.1/AC[123][0-4][0-9]{5})[0-9a-zA-Z]{24,70}$");
    static final String[] UNITS = {"小包", "整条", "整件"};
    static final String[] BARCODES = {"packBarcode", "cartonBarcode", "caseBarcode"};
    /** A label code (LabelSheet.valid), issued by Batches to one account. */
    static final Pattern LABEL = Pattern.compile("YMC1[0-9A-F]{24}");

    /** One account's books. */
    static final class Books {
        final List<JSONObject> movements = new ArrayList<>(), scans = new ArrayList<>();
        final Map<String, JSONObject> stock = new LinkedHashMap<>(), receipts = new LinkedHashMap<>();
        final Map<String, JSONObject> requests = new HashMap<>();
        final Map<String, Set<String>> remembered = new HashMap<>();
    }

    final Map<Account, Books> books = new HashMap<>();
    final Map<InventoryServer.Store, List<JSONObject>> customers = new HashMap<>();
    /** Each issued label code's owner. */
    final Map<String, Account> labels = new HashMap<>();
    private long nextMovement = 1, nextCustomer = 1;
    private final JSONObject catalog;

    Ledger() {
        try { catalog = new JSONObject(Files.readString(Path.of("stubs/catalog.json"), StandardCharsets.UTF_8)); }
        catch (IOException | JSONException error) { throw new IllegalStateException("stubs/catalog.json", error); }
    }

    Books books(Account user) { return books.computeIfAbsent(user, key -> new Books()); }

    /** Answers the endpoint, or null when it is not one of this part's. */
    Reply handle(String endpoint, JSONObject body, Account user) {
        switch (endpoint) {
            case "catalog": return new Reply(200, catalog);
            case "customers": return body == null ? new Reply(200, json("customers", new JSONArray(customers(user)))) : customer(user, body);
            case "receipts": return body == null ? receipts(user) : open(user, body);
            case "finishreceipt": return finish(user, body);
            case "inventory": return new Reply(200, new JSONArray(books(user).stock.values()));
            case "history": return new Reply(200, newestFirst(books(user).movements, null));
            case "lookup": return lookup(user, body);
            case "record": return record(user, body);
            default: return null;
        }
    }

    static JSONArray newestFirst(List<JSONObject> rows, String raw) {
        var list = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--)
            if (raw == null || raw.equals(rows.get(i).optString("raw"))) list.put(rows.get(i));
        return list;
    }

    private List<JSONObject> customers(Account user) { return customers.computeIfAbsent(user.store, key -> new ArrayList<>()); }

    private Reply customer(Account user, JSONObject body) {
        var name = body.optString("name").trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || name.length() > 80) throw new Refusal(400, "客户名称为 1 至 80 个字符。");
        for (var known : customers(user))
            if (known.optString("name").equalsIgnoreCase(name)) return new Reply(200, known);
        var customer = json("id", "c" + nextCustomer++, "name", name);
        customers(user).add(customer);
        return new Reply(200, customer);
    }

    private Reply receipts(Account user) {
        return new Reply(200, json("receipts", newestFirst(new ArrayList<>(books(user).receipts.values()), null)));
    }

    /** The account's receipt under the body's ids, or a refusal. */
    JSONObject receipt(Account user, JSONObject body) {
        var receipt = books(user).receipts.get(body.optString("receiptId"));
        if (receipt == null || !receipt.optString("customerId").equals(body.optString("customerId")))
            throw new Refusal(404, "未找到这张入库单。");
        return receipt;
    }

    private Reply open(Account user, JSONObject body) {
        var id = body.optString("receiptId");
        if (books(user).receipts.containsKey(id)) return new Reply(200, receipt(user, body));
        if (id.isEmpty()) throw new Refusal(400, "缺少入库单编号。");
        for (var other : books.values())
            if (other.receipts.containsKey(id)) throw new Refusal(409, "入库单编号已被占用。");
        JSONObject customer = null;
        for (var known : customers(user)) if (known.optString("id").equals(body.optString("customerId"))) customer = known;
        if (customer == null) throw new Refusal(404, "未找到该客户。");
        var receipt = json("customerId", customer.optString("id"), "customerName", customer.optString("name"),
                "receiptId", id, "receiptTime", InventoryServer.time(Instant.now()), "quantity", 0, "lines", 0, "closedAt", "");
        books(user).receipts.put(id, receipt);
        return new Reply(200, receipt);
    }

    private Reply finish(Account user, JSONObject body) {
        var receipt = receipt(user, body);
        if (receipt.optString("closedAt").isEmpty()) put(receipt, "closedAt", InventoryServer.time(Instant.now()));
        return new Reply(200, receipt);
    }

    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    /** The product known for a code: the name it was last stocked under, a remembered or a catalog name. */
    JSONObject product(Account user, String raw) {
        var known = books(user).stock.get(raw);
        if (known != null && !known.optString("name").isEmpty()) return json("name", known.optString("name"));
        Matcher prefix = PREFIX.matcher(raw);
        var names = prefix.matches() ? books(user).remembered.get(prefix.group(1).toLowerCase()) : null;
        if (names != null && names.size() == 1) return json("name", names.iterator().next());
        if (names != null) return json("match", json("automatic", false, "name", "", "level", "ambiguous", "names", new JSONArray(names)));
        var items = catalog.optJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            for (int unit = 0; unit < 3; unit++)
                if (raw.equals(items.optJSONObject(i).optString(BARCODES[unit]))) {
                    var name = items.optJSONObject(i).optString("name") + " · " + UNITS[unit];
                    return json("match", json("automatic", true, "name", name, "level", "barcode", "names", new JSONArray(List.of(name))));
                }
        return new JSONObject();
    }

    /** Refuses a label code that is unknown or another account's. */
    void label(Account user, String raw) {
        if (LABEL.matcher(raw).matches() && labels.get(raw) != user)
            throw new Refusal(403, json("code", "invalidlabel", "error", "标签无效或不属于本账号。"));
    }

    Reply lookup(Account user, JSONObject body) {
        var raw = body.optString("raw");
        if (raw.isEmpty() || raw.length() > 16000) throw new Refusal(400, "码值为空或过长。");
        label(user, raw);
        var books = books(user);
        var reply = product(user, raw);
        var item = books.stock.get(raw);
        put(reply, "stock", item == null ? 0 : item.optLong("stock"));
        put(reply, "history", newestFirst(books.movements, raw));
        for (int i = books.scans.size() - 1; i >= 0; i--)
            if (books.scans.get(i).optString("raw").equals(raw)) {
                var scan = books.scans.get(i);
                put(reply, "previousScan", json("time", scan.opt("time"), "place", scan.opt("place"), "placeName", scan.opt("placeName")));
                break;
            }
        var mode = body.optString("mode");
        if (mode.equals("in") && body.has("receiptId")) {
            var receipt = receipt(user, body);
            put(reply, "customerId", receipt.opt("customerId"));
            put(reply, "receiptId", receipt.opt("receiptId"));
        }
        if (!body.optString("scanId").isEmpty() && !mode.isEmpty()) {
            var receipt = mode.equals("in") && body.has("receiptId") ? receipt(user, body) : new JSONObject();
            books.scans.add(json("scanId", body.optString("scanId"), "time", InventoryServer.time(Instant.now()),
                    "mode", mode, "quantity", JSONObject.NULL, "source", body.optString("source"), "moveId", JSONObject.NULL,
                    "order", body.optString("order"), "name", reply.optString("name"), "note", "",
                    "place", body.optString("place"), "placeName", "", "customerName", receipt.optString("customerName"),
                    "receiptTime", receipt.optString("receiptTime"), "edited", false, "raw", raw,
                    "receiptId", receipt.optString("receiptId")));
        }
        return new Reply(200, reply);
    }

    Reply record(Account user, JSONObject body) {
        var books = books(user);
        var requestId = body.optString("requestId");
        if (books.requests.containsKey(requestId)) return new Reply(200, books.requests.get(requestId));
        var raw = body.optString("raw");
        var in = body.optString("direction").equals("in");
        if (raw.isEmpty() || !in && !body.optString("direction").equals("out")) throw new Refusal(400, "登记内容不完整。");
        long quantity = body.optLong("quantity");
        if (quantity < 1) throw new Refusal(400, "数量需为正整数。");
        label(user, raw);
        var labelCode = LABEL.matcher(raw).matches();
        if (labelCode && quantity != 1) throw new Refusal(400, "标签每张限 1 件。");
        var order = body.optString("order");
        var item = books.stock.get(raw);
        long stock = item == null ? 0 : item.optLong("stock");
        var latest = newestFirst(books.movements, raw).optJSONObject(0);
        var confirmed = latest != null && body.has("confirmAfterId") && body.optLong("confirmAfterId") == latest.optLong("id");
        var repeat = in ? stock > 0 : latest != null && latest.optString("direction").equals("out") && latest.optString("order").equals(order);
        if (repeat && (!confirmed || labelCode && in))
            throw new Refusal(409, json("code", "duplicate", "error", "重复扫码。", "stock", stock, "previous",
                    json("id", latest.optLong("id"), "direction", latest.optString("direction"), "time", latest.optString("time"), "quantity", latest.optLong("quantity"))));
        var name = body.optString("name").trim();
        if (name.isEmpty() && item != null) name = item.optString("name");
        JSONObject receipt = new JSONObject();
        if (in) {
            if (name.isEmpty()) throw new Refusal(400, "请选择商品品种。");
            receipt = receipt(user, body);
            if (!receipt.optString("closedAt").isEmpty()) throw new Refusal(409, "本单已结束，不能继续入库。");
        } else if (stock < 1) throw new Refusal(409, "无库存，不能出库。");
        else if (quantity > stock) throw new Refusal(409, "当前库存不足。");
        stock += in ? quantity : -quantity;
        var time = InventoryServer.time(Instant.now());
        var movement = json("id", nextMovement++, "raw", raw, "name", name, "direction", in ? "in" : "out",
                "quantity", quantity, "stockAfter", stock, "time", time, "order", order, "edited", false,
                "customerId", receipt.optString("customerId"), "customerName", receipt.optString("customerName"),
                "receiptId", receipt.optString("receiptId"), "receiptTime", receipt.optString("receiptTime"),
                "note", "", "account", user.name);
        books.movements.add(movement);
        books.stock.put(raw, json("raw", raw, "name", name, "stock", stock, "order", order));
        if (in) {
            put(receipt, "quantity", receipt.optLong("quantity") + quantity);
            put(receipt, "lines", receipt.optLong("lines") + 1);
        }
        Matcher prefix = PREFIX.matcher(raw);
        if (body.optBoolean("remember") && prefix.matches())
            books.remembered.computeIfAbsent(prefix.group(1).toLowerCase(), key -> new LinkedHashSet<>()).add(name);
        for (var scan : books.scans)
            if (scan.optString("scanId").equals(body.optString("scanId"))) {
                put(scan, "moveId", movement.optLong("id"));
                put(scan, "quantity", quantity);
                put(scan, "name", name);
            }
        var reply = json("quantity", quantity, "time", time, "name", name, "stockAfter", stock, "id", movement.optLong("id"));
        if (in) { put(reply, "customerId", receipt.opt("customerId")); put(reply, "receiptId", receipt.opt("receiptId")); }
        books.requests.put(requestId, reply);
        return new Reply(200, reply);
    }
}
