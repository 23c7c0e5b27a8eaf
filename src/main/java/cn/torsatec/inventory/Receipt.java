/*
 * Holds one receipt's identity and counters, parsed from or matched against JSON records. `read`
 * builds an instance from a server object, `attach` and `matches` tie other JSON objects to its
 * customer and receipt id, and `describe` formats customer and time lines from raw JSON.
 */
package cn.torsatec.inventory;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Receipt {
    final String customerId;
    final String name;
    final String id;
    /**
     * time starts empty and is filled by read; skips is never set in this class.
     */
    String time = "";
    long quantity;
    int skips;
    int success;

    Receipt(String customerId, String name) {
        this(customerId, name, UUID.randomUUID().toString());
    }

    Receipt(String customerId, String name, String id) {
        this.customerId = customerId;
        this.name = name;
        this.id = id;
    }

    /**
     * Returns null unless all four identity fields are non-empty strings. Missing quantity and
     * lines default to 0, and the count of lines is stored in success.
     */
    static Receipt read(JSONObject value) {
        if (value == null || field(value, "customerId").isEmpty()
                || field(value, "customerName").isEmpty()
                || field(value, "receiptId").isEmpty()
                || field(value, "receiptTime").isEmpty()) return null;
        Receipt receipt = new Receipt(
                field(value, "customerId"), field(value, "customerName"),
                field(value, "receiptId"));
        receipt.time = field(value, "receiptTime");
        receipt.quantity = value.optLong("quantity");
        receipt.success = value.optInt("lines");
        return receipt;
    }

    JSONObject attach(JSONObject value) {
        try {
            // Writes both identifiers into the given object and returns that same object.
            return value.put("customerId", customerId).put("receiptId", id);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    boolean matches(JSONObject value) {
        return id.equals(value.optString("receiptId"))
                && customerId.equals(value.optString("customerId"));
    }

    String when() {
        return Codes.time(time);
    }

    /**
     * Only true strings count: a numeric id such as 42 reads as empty, so read rejects it.
     */
    static String field(JSONObject value, String name) {
        Object found = value.opt(name);
        return found instanceof String ? value.optString(name) : "";
    }

    /**
     * Returns "" when the customer name is missing; otherwise returns lines that each start with a
     * newline, so the result can be appended to other text.
     */
    static String describe(JSONObject value) {
        String customer = field(value, "customerName");
        if (customer.isEmpty()) return "";
        String opened = field(value, "receiptTime");
        return "\n入库客户  " + customer
                + (opened.isEmpty() ? "" : "\n开单时间  " + Codes.time(opened));
    }
}
