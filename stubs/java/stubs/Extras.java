/*
 * Part of the inventory server's stand-in (see InventoryServer): product photos, the AI review and
 * the download mirror, as ../shared/server-contract.md sections 21-23 describe them.
 * Photos are kept in memory, one per account and product title. The store's AI service is an
 * outside service that is not rebuilt: the setting inventory.ai names the stores (their admin
 * accounts, comma-separated) that have it configured, and a plain stand-in answers aireview with a
 * summary and checks computed from the request's own figures. The mirror serves release.json and
 * Torsatec.apk under /download/ for the APK that the setting inventory.release names; its size and
 * SHA-256 are computed from the file and its version is read from it with Debian's aapt.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.InventoryServer.json;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.InventoryServer.Account;
import stubs.InventoryServer.Refusal;
import stubs.InventoryServer.Reply;

final class Extras {
    static final int MAX_PHOTO = 1024 * 1024;
    static final Pattern VERSION = Pattern.compile("versionCode='([0-9]+)' versionName='([^']*)'");
    static final Map<String, String> MODES = Map.of("in", "入库", "out", "出库", "check", "退货核验");
    static final Map<String, String> KINDS = Map.ofEntries(Map.entry("repeat", "重复扫码"), Map.entry("barcode", "通用条码"),
            Map.entry("restocked", "出库后又入库"), Map.entry("shared", "同码多件"), Map.entry("noorder", "缺原单号"),
            Map.entry("changed", "记录已变化"), Map.entry("corrected", "记录经更正"), Map.entry("unknown", "未识别品种"),
            Map.entry("duplicate", "重复码"), Map.entry("empty", "空码"), Map.entry("notfound", "未查到记录"));

    private final InventoryServer server;
    final Map<Account, Map<String, byte[]>> photos = new HashMap<>();

    Extras(InventoryServer server) { this.server = server; }

    /** Answers /api/picture and /download/..., whose bodies are not JSON; false for any other path. */
    boolean serve(HttpExchange exchange) throws IOException {
        var path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/download/")) download(exchange, path.substring(10));
            else if (path.equals("/api/picture")) picture(exchange);
            else return false;
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "application/json; charset=utf-8", refusal.body.toString().getBytes(UTF_8));
        }
        return true;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (var output = exchange.getResponseBody()) { output.write(body); }
    }

    private void picture(HttpExchange exchange) throws IOException {
        var query = exchange.getRequestURI().getRawQuery();
        var name = query != null && query.startsWith("name=") ? URLDecoder.decode(query.substring(5), UTF_8).trim() : "";
        if (name.isEmpty()) throw new Refusal(400, "缺少商品名称。");
        byte[] upload = null;
        if (exchange.getRequestMethod().equals("POST")) {
            try (var input = exchange.getRequestBody()) { upload = input.readNBytes(MAX_PHOTO + 1); }
            if (upload.length > MAX_PHOTO) throw new Refusal(400, "图片不能超过 1 MB。");
            if (upload.length < 3 || (upload[0] & 0xff) != 0xff || (upload[1] & 0xff) != 0xd8) throw new Refusal(400, "请上传 JPEG 图片。");
        }
        byte[] photo;
        synchronized (server) {
            var user = server.session(exchange);
            if (user == null) throw new Refusal(401, json("authenticated", false, "error", "登录已过期，请重新登录。"));
            var own = photos.computeIfAbsent(user, key -> new HashMap<>());
            if (upload != null) own.put(name, upload);
            photo = own.get(name);
        }
        if (upload != null) send(exchange, 200, "application/json; charset=utf-8", json("ok", true).toString().getBytes(UTF_8));
        else if (photo == null) throw new Refusal(404, "暂无商品图。");
        else send(exchange, 200, "image/jpeg", photo);
    }

    private void download(HttpExchange exchange, String file) throws IOException {
        var setting = System.getProperty("inventory.release");
        if (setting == null || !Files.isRegularFile(Path.of(setting)) || !List.of("release.json", "Torsatec.apk").contains(file))
            throw new Refusal(404, "未找到。");
        var apk = Files.readAllBytes(Path.of(setting));
        if (file.equals("Torsatec.apk")) { send(exchange, 200, "application/vnd.android.package-archive", apk); return; }
        var aapt = new ProcessBuilder("aapt", "dump", "badging", setting).redirectErrorStream(true).start();
        var version = VERSION.matcher(new String(aapt.getInputStream().readAllBytes(), UTF_8));
        if (!version.find()) throw new Refusal(404, "安装包无法读取。");
        try {
            var release = json("versionName", version.group(2), "versionCode", Long.parseLong(version.group(1)),
                    "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)), "size", apk.length, "notes", "");
            send(exchange, 200, "application/json; charset=utf-8", release.toString().getBytes(UTF_8));
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    /** Answers aistatus and aireview, or null for any other endpoint. */
    Reply handle(String endpoint, JSONObject body, Account user) {
        if (!endpoint.equals("aistatus") && !endpoint.equals("aireview")) return null;
        if (!user.admin) throw new Refusal(403, "只有管理员可以使用 AI 复核。");
        var configured = Arrays.asList(System.getProperty("inventory.ai", "").split(",")).contains(user.store.admin.name);
        if (endpoint.equals("aistatus")) return new Reply(200, json("configured", configured));
        if (!configured) throw new Refusal(409, "本店尚未配置 AI 复核。");
        if (!body.optBoolean("consent")) throw new Refusal(400, "请先同意发送复核数据。");
        return switch (body.optString("kind")) {
            case "return" -> single(user, body.optString("raw"), body.optString("order"));
            case "batch" -> batch(body);
            default -> throw new Refusal(400, "不支持的复核类型。");
        };
    }

    /** One return: the code's ins and outs in the account's ledger, and those that match the order. */
    private Reply single(Account user, String raw, String order) {
        int in = 0, out = 0, matched = 0, after = 0;
        for (var row : server.ledger.books(user).movements) {
            if (!row.optString("raw").equals(raw)) continue;
            if (row.optString("direction").equals("in")) { in++; if (matched > 0) after++; }
            else { out++; if (order.isEmpty() || order.equals(row.optString("order"))) matched++; }
        }
        var checks = new JSONArray();
        if (out == 0) checks.put("本账号没有此件的出库记录，核对门店账号和实物码。");
        else if (matched == 0) checks.put("出库 " + out + " 笔都不属于此订单，核对原单号和包装。");
        else if (order.isEmpty()) checks.put("未填原单号，补填后再核验。");
        if (in > 1 || out > 1) checks.put("此码入库 " + in + " 次、出库 " + out + " 次，核对是否同码多件。");
        if (after > 0) checks.put("匹配的出库之后又入库 " + after + " 次，排查重复退货。");
        var risks = checks.length();
        if (risks == 0) checks.put("一进一出且订单相符，再核对包装与封签。");
        return new Reply(200, json("summary", "入库 " + in + " 次，出库 " + out + " 次，与订单相符 " + matched + " 笔；"
                + (risks == 0 ? "未见风险。" : "有 " + risks + " 项风险。"), "checks", checks));
    }

    /** One batch: its statuses by kind and its codes that the photo shows more than once. */
    private Reply batch(JSONObject body) {
        var statuses = body.optJSONArray("statuses");
        var repeats = body.optJSONArray("repeats");
        if (statuses == null || repeats == null) throw new Refusal(400, "复核内容不完整。");
        Map<String, List<Integer>> kinds = new LinkedHashMap<>();
        var fine = 0;
        for (int i = 0; i < statuses.length(); i++) {
            var status = statuses.optString(i);
            if (List.of("ready", "done", "matched").contains(status)) fine++;
            else kinds.computeIfAbsent(KINDS.getOrDefault(status, "待人工复核"), key -> new ArrayList<>()).add(i + 1);
        }
        Map<Integer, Integer> repeated = new TreeMap<>();
        for (int i = 0; i < repeats.length(); i++) repeated.merge(repeats.optInt(i), 1, Integer::sum);
        var checks = new JSONArray();
        kinds.forEach((kind, numbers) -> checks.put(kind + "：第 " + String.join("、", numbers.stream().map(String::valueOf).toList()) + " 号，逐件核对。"));
        repeated.forEach((number, extra) -> checks.put("第 " + number + " 号码在图中多出 " + extra + " 处，只计一次，核对是否同码多件。"));
        return new Reply(200, json("summary", "本批" + MODES.getOrDefault(body.optString("mode"), "") + " " + statuses.length()
                + " 码：正常 " + fine + "，异常 " + (statuses.length() - fine) + "，重码 " + repeated.size() + " 个。", "checks", checks));
    }
}
