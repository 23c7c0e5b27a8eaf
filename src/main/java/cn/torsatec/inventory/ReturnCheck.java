/*
 * Checks one returned item's code against its stock record and order number, and decides whether
 * the return matches a single outbound sale or needs a person to inspect it. The constructor scans
 * the item's "history" rows once, counting inbound and outbound rows and noting signs of shared or
 * edited codes. It then picks one risk label by fixed precedence, and turns that label into a
 * title and detail text through reason. Every field is final and set only there, so consistent
 * just reads the result.
 */
package cn.torsatec.inventory;

import org.json.JSONArray;
import org.json.JSONObject;

/** Separates facts from the suspicious signals that need a human to inspect the item. */
final class ReturnCheck {
    final JSONObject sale;
    /**
     * Counts every outbound row accepted for the order, not just the first; with an empty order,
     * every outbound row for this code counts.
     */
    final int matches;
    final String risk;
    final String title;
    final String detail;

    boolean consistent() {
        return risk.isEmpty();
    }

    /** GS1-style numeric code: 8 or 12 to 14 digits. */
    static boolean barcode(String raw) {
        return raw.trim().matches("(?:[0-9]{8}|[0-9]{12,14})");
    }

    ReturnCheck(String raw, String order, JSONObject item) {
        JSONArray flow = item.optJSONArray("history");
        long stock = item.optLong("stock", -1);
        // A missing "stock" defaults to -1, which also counts as possibly more than one item; only
        // a stock of exactly 0 starts as single.
        boolean multiQuantity = stock != 0;
        boolean edited = false;
        boolean inboundAfterSale = false;
        int inCount = 0;
        int exactOrderMatches = 0;
        int outCount = 0;
        JSONObject match = null;
        if (flow != null) {
            for (int i = 0; i < flow.length(); i++) {
                JSONObject row = flow.optJSONObject(i);
                // A row with no "raw" key falls back to raw itself, so it is treated as a row for
                // this code.
                if (row == null || !raw.equals(row.optString("raw", raw))) {
                    // 空记录或其他码的记录，视为同码多件。
                    multiQuantity = true;
                    continue;
                }
                if (row.optBoolean("edited")) edited = true;
                if (row.optLong("quantity") != 1) multiQuantity = true;
                if ("in".equals(row.optString("direction"))) {
                    inCount++;
                    // Flags an inbound row listed before the first matched outbound row.
                    if (match == null) inboundAfterSale = true;
                    continue;
                }
                if ("out".equals(row.optString("direction"))) {
                    outCount++;
                    if (order.isEmpty() || order.equals(row.optString("order"))) {
                        exactOrderMatches++;
                        if (match == null) match = row;
                    }
                } else {
                    multiQuantity = true; // 既非入库也非出库的记录无法归属到这一件商品。
                }
            }
        }
        sale = match;
        matches = exactOrderMatches;
        String flag = item.optString("risk", "");
        // The first match wins: for example, an 8-digit code such as 12345678 with a matched sale
        // is labelled "barcode" even if it was also edited.
        if (sale == null) {
            risk = outCount > 0 ? "wrongorder" : "missing";
        } else if (barcode(raw)) {
            risk = "barcode";
        } else if (inboundAfterSale) {
            risk = "restocked";
        } else if (edited || flag.equals("corrected")) {
            risk = "corrected";
        } else if (multiQuantity || inCount != 1 || outCount != 1) {
            risk = "shared";
        } else if (order.isEmpty()) {
            risk = "noorder";
        } else {
            // The item's own "risk" flag is used only when every check passes. With one inbound
            // row after one outbound row for order "A", quantity 1, stock 0, no edit and no flag,
            // the label is "" and the check is consistent.
            risk = flag;
        }
        title = consistent() ? "商品与订单记录吻合"
                : "wrongorder".equals(risk) ? "商品与订单不符"
                : "missing".equals(risk) ? "未查到本店出库" : "需人工复核";
        detail = consistent() ? "已匹配 1 笔出库记录。请再核对包装与封签。"
                : reason(risk);
    }

    static String reason(String risk) {
        return switch (risk) {
            case "wrongorder" -> "此订单未匹配该商品，请检查原单号及商品包装。";
            case "missing" -> "未查到此商品的出库记录，请核对门店账号和实物码。";
            case "noorder" -> "有同码出库记录，请填原订单号再核验。";
            case "restocked" -> "本次出库后该码又有入库记录，请排查重复退货。";
            case "barcode" -> "疑似通用条码，请改扫每件商品独有的二维码。";
            case "shared" -> "该码的流转记录不符合一进一出，请核对是否同码多件。";
            case "changed" -> "出库记录已变化，请重新扫码。";
            case "corrected" -> "该商品的出入库记录经过更正，请核对修改历史和销售凭证。";
            default -> "仅查到出库记录，请逐件扫码复核。";
        };
    }
}
