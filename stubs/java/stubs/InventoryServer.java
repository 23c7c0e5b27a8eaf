/*
 * Stand-in for the inventory server, which is not in the repository: a small working replacement
 * of its HTTPS JSON API as ../shared/server-contract.md describes it from the app's own code.
 * Accounts, stores, sessions and invite codes are real and kept in memory; nothing is canned.
 * It serves HTTPS on localhost with a self-signed certificate that keytool makes on first start.
 *
 * Settings (system properties): inventory.port (8443), inventory.admin ("boss:password123", the
 * first admin, since register needs an invite), inventory.childLimit (5 sub-accounts a store;
 * "none" for no limit), inventory.keystore (target/localhost.p12).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryServer {
    static final String PASSWORD = "changeit";
    static final String INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A reply: its status and JSON body. */
    record Reply(int status, Object body) {}

    /** Thrown by a handler to answer with an error status and a short text for Wire.notice. */
    static final class Refusal extends RuntimeException {
        final int status; final JSONObject body;
        Refusal(int status, String error) { this(status, json("error", error)); }
        Refusal(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    /** An admin's store: the admin, its sub-accounts and the invite codes it issued. */
    static final class Store {
        final Account admin; final List<Account> members = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
        Store(Account admin) { this.admin = admin; members.add(admin); }
    }

    static final class Account {
        final String name; String password; final boolean admin; boolean mustChange; Store store;
        Account(String name, String password, boolean admin) { this.name = name; this.password = password; this.admin = admin; }
        JSONObject profile() {
            return json("authenticated", true, "account", name, "admin", admin, "manager", false, "store", store.admin.name, "mustChange", mustChange);
        }
    }

    static final class Invite {
        final long id; final String code, requestId; final Instant createdAt = Instant.now();
        String status = "active";
        Invite(long id, String code, String requestId) { this.id = id; this.code = code; this.requestId = requestId; }
        Instant expiresAt() { return createdAt.plus(Duration.ofDays(7)); }
        String status() { return status.equals("active") && !Instant.now().isBefore(expiresAt()) ? "expired" : status; }
        JSONObject row() {
            return json("id", id, "code", code, "status", status(), "createdAt", time(createdAt), "expiresAt", time(expiresAt()));
        }
    }

    final Integer childLimit;
    /** Accounts by their lower-case login name ("boss", "boss/clerk"). */
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Ledger ledger = new Ledger();
    final Batches batches = new Batches(ledger);
    final TeamLedger team = new TeamLedger(this);
    final Extras extras = new Extras(this);
    private long nextInvite = 1;
    private final HttpsServer http;

    public InventoryServer(int port, String admin, String password, Integer childLimit, File keystore) throws Exception {
        this.childLimit = childLimit;
        var first = new Account(admin, password, true);
        first.store = new Store(first);
        accounts.put(key(admin), first);
        http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(context(keystore, false)));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        var admin = System.getProperty("inventory.admin", "boss:password123").split(":", 2);
        var limit = System.getProperty("inventory.childLimit", "5");
        var server = new InventoryServer(Integer.getInteger("inventory.port", 8443), admin[0], admin[1],
                limit.equals("none") ? null : Integer.valueOf(limit), keystore());
        System.out.println("Inventory server on https://localhost:" + server.port() + " (admin " + admin[0] + ")");
    }

    /** The keystore file that the setting names, made by keytool on first use. */
    public static File keystore() throws IOException, InterruptedException {
        var file = new File(System.getProperty("inventory.keystore", "target/localhost.p12"));
        if (file.exists()) return file;
        file.getAbsoluteFile().getParentFile().mkdirs();
        var keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        return file;
    }

    static KeyStore load(File keystore) throws Exception {
        var store = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(keystore)) { store.load(input, PASSWORD.toCharArray()); }
        return store;
    }

    /** A TLS context that serves the keystore's certificate, or, with trust, trusts it. */
    public static SSLContext context(File keystore, boolean trust) throws Exception {
        var store = load(keystore);
        var context = SSLContext.getInstance("TLS");
        if (trust) {
            var trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trusted.init(store);
            context.init(null, trusted.getTrustManagers(), null);
        } else {
            var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            context.init(keys.getKeyManagers(), null, null);
        }
        return context;
    }

    static String key(String account) { return account.toLowerCase(Locale.ROOT); }

    /** One UTC form with milliseconds, so times sort as text. */
    static String time(Instant instant) { return TIME.format(instant); }

    static String token() {
        var bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        var text = new StringBuilder();
        for (var b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (extras.serve(exchange)) return;
        Reply reply;
        String cookie = null;
        try {
            var path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/")) throw new Refusal(404, "未找到。");
            var endpoint = path.substring(5);
            JSONObject body = null;
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream input = exchange.getRequestBody()) {
                    body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                } catch (JSONException error) { throw new Refusal(400, "请求格式不正确。"); }
            }
            synchronized (this) {
                if (endpoint.equals("login")) {
                    var account = login(body);
                    cookie = token();
                    sessions.put(cookie, account);
                    reply = new Reply(200, account.profile());
                } else if (endpoint.equals("logout") && sessions.remove(cookie(exchange)) != null) reply = ok();
                else reply = handle(endpoint, body, session(exchange));
            }
        } catch (Refusal refusal) {
            reply = new Reply(refusal.status, refusal.body);
        } catch (RuntimeException error) {
            reply = new Reply(400, json("error", "请求格式不正确。"));
        }
        var bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", "ledger_session=" + cookie + "; Path=/; Secure; HttpOnly");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (var output = exchange.getResponseBody()) { output.write(bytes); }
    }

    Account session(HttpExchange exchange) { return sessions.get(cookie(exchange)); }

    /** The session token that came with the request, or null. */
    static String cookie(HttpExchange exchange) {
        var header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (var part : header.split(";\\s*"))
            if (part.startsWith("ledger_session=")) return part.substring(15);
        return null;
    }

    /** Answers one endpoint for the signed-in account (null when there is none). */
    Reply handle(String endpoint, JSONObject body, Account user) {
        if (endpoint.equals("features"))
            return new Reply(200, json("independentStores", true, "inviteRegistration", true));
        if (endpoint.equals("register")) return register(body);
        if (user == null) throw new Refusal(401, json("authenticated", false, "error", "登录已过期，请重新登录。"));
        switch (endpoint) {
            case "session": return new Reply(200, user.profile());
            case "password": return password(user, body);
            default:
        }
        if (user.mustChange) throw new Refusal(403, json("code", "must_change", "error", "请先修改初始密码。"));
        switch (endpoint) {
            case "accounts": return body == null ? members(manager(user)) : create(manager(user), body);
            case "invites": return invites(manager(user), body);
            default:
        }
        var reply = ledger.handle(endpoint, body, user);
        if (reply == null) reply = batches.handle(endpoint, body, user);
        if (reply == null) reply = team.handle(endpoint, body, user);
        if (reply == null) reply = extras.handle(endpoint, body, user);
        if (reply == null) throw new Refusal(404, "未找到该功能。");
        return reply;
    }

    /** Alternating keys and values, as MainActivity.obj: json("ok", true) gives {"ok":true}. */
    static JSONObject json(Object... pairs) {
        var object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }

    static Reply ok() { return new Reply(200, json("ok", true)); }

    private Account login(JSONObject body) {
        var name = body.optString("account").trim();
        if (name.isEmpty() || body.optString("password").isEmpty()) throw new Refusal(400, "请输入账号和密码。");
        var account = accounts.get(key(Normalizer.normalize(name, Normalizer.Form.NFKC)));
        if (account == null) throw new Refusal(400, "账号不存在。");
        if (!account.password.equals(body.optString("password"))) throw new Refusal(400, "密码不正确。");
        return account;
    }

    private Reply password(Account user, JSONObject body) {
        if (!user.password.equals(body.optString("currentPassword"))) throw new Refusal(400, "当前密码不正确。");
        user.password = checkPassword(body.optString("newPassword"));
        user.mustChange = false;
        sessions.values().removeIf(Predicate.isEqual(user));
        return ok();
    }

    static String checkPassword(String password) {
        if (password.length() < 10 || password.length() > 128) throw new Refusal(400, "密码需要 10 至 128 个字符。");
        return password;
    }

    static String checkName(String name) {
        var value = Normalizer.normalize(name.trim(), Normalizer.Form.NFKC);
        var length = value.codePointCount(0, value.length());
        if (length < 2 || length > 40 || value.contains("/")) throw new Refusal(400, "账号长度为 2 至 40 个字符，不含斜线。");
        return value;
    }

    private Reply register(JSONObject body) {
        var code = body.optString("inviteCode").replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
        Invite invite = null;
        for (var account : accounts.values())
            if (account.admin) for (var issued : account.store.invites)
                if (issued.code.equals(code) && issued.status().equals("active")) invite = issued;
        if (invite == null) throw new Refusal(400, "邀请码无效、已使用或已过期。");
        var name = checkName(body.optString("account"));
        if (accounts.containsKey(key(name))) throw new Refusal(409, "该账号已被注册。");
        var admin = new Account(name, checkPassword(body.optString("password")), true);
        admin.store = new Store(admin);
        accounts.put(key(name), admin);
        invite.status = "used";
        return new Reply(200, json("ok", true, "account", name));
    }

    /** The store of an admin (or manager); anyone else is refused. */
    private static Store manager(Account user) {
        if (!user.admin) throw new Refusal(403, "只有管理员可以管理本店账号。");
        return user.store;
    }

    private Reply members(Store store) {
        var rows = new JSONArray();
        for (var member : store.members)
            rows.put(json("account", member.name, "admin", member.admin, "manager", false));
        return new Reply(200, rows);
    }

    private Reply create(Store store, JSONObject body) {
        var sub = checkName(body.optString("account"));
        var name = store.admin.name + "/" + sub;
        if (childLimit != null && store.members.size() - 1 >= childLimit) throw new Refusal(409, "子账号名额已满。");
        if (accounts.containsKey(key(name))) throw new Refusal(409, "该子账号已存在。");
        var account = new Account(name, checkPassword(body.optString("password")), false);
        account.store = store;
        account.mustChange = true;
        store.members.add(account);
        accounts.put(key(name), account);
        return new Reply(200, json("ok", true, "account", name));
    }

    private Reply invites(Store store, JSONObject body) {
        if (body == null) {
            var list = new JSONArray();
            for (int i = store.invites.size() - 1; i >= 0; i--) list.put(store.invites.get(i).row());
            return new Reply(200, json("canInvite", true, "childCount", store.members.size() - 1, "childLimit", childLimit == null ? JSONObject.NULL : childLimit, "invites", list));
        }
        if (body.optString("action").equals("create")) {
            var requestId = body.optString("requestId");
            if (requestId.isEmpty()) throw new Refusal(400, "缺少请求编号。");
            for (var invite : store.invites)
                if (invite.requestId.equals(requestId)) return new Reply(200, invite.row());
            var code = new StringBuilder();
            for (int i = 0; i < 20; i++) code.append(INVITE_ALPHABET.charAt(RANDOM.nextInt(INVITE_ALPHABET.length())));
            var invite = new Invite(nextInvite++, code.toString(), requestId);
            store.invites.add(invite);
            return new Reply(200, invite.row());
        }
        if (body.optString("action").equals("revoke")) {
            for (var invite : store.invites)
                if (String.valueOf(invite.id).equals(String.valueOf(body.opt("id")))) {
                    if (!invite.status().equals("active")) throw new Refusal(409, "该邀请码已不能撤销。");
                    invite.status = "revoked";
                    return new Reply(200, invite.row());
                }
            throw new Refusal(404, "未找到该邀请码。");
        }
        throw new Refusal(400, "不支持的操作。");
    }
}
