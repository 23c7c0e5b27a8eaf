/*
 * Sends JSON requests to a fixed list of API hosts over HTTPS and fails over between them. Before
 * a host is used, a probe of its features endpoint must report both required flags. The chosen
 * host is shared across threads in a volatile route, so later calls start from the host that last
 * worked. The request method picks and verifies a host, then hands it to a callback. The call
 * method sends one exchange through it, returning the status, the JSON body and any session token
 * from Set-Cookie.
 */
package cn.torsatec.inventory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class Wire {
  /**
   * Receives a base URL from the API list and performs one attempt against it.
   */
  interface Request<T> { T send(String api) throws IOException; }
  /**
   * The token is the 64-hex session value taken from a Set-Cookie header, or null if there was
   * none.
   */
  static final class Reply {
    final int status; final String body; final String token;
    Reply(int status, String body, String token) { this.status = status; this.body = body; this.token = token; }
  }
  /**
   * Thrown from request when no host passes the probe and no send was attempted.
   */
  static final class Unavailable extends IOException {}
  private static final class Route {
    final int index; final long checked;
    /**
     * A checked value of zero marks the route as unverified; otherwise it holds the nanoTime of
     * the last successful probe.
     */
    Route(int index, boolean fresh) { this.index = index; this.checked = fresh ? System.nanoTime() : 0L; }
  }
  private static final String GATEWAY = "https://gateway.inventory.example";
  static final String SITE = "https://api.inventory.example";
  static final List<String> API = hosts("inventory.api", SITE, "https://www.inventory.example", GATEWAY);
  static final List<String> DOWNLOADS = hosts("inventory.downloads", "https://download.inventory.example", GATEWAY, "https://mirror.inventory.example/app");
  static final Pattern TOKEN = Pattern.compile("(?:^|;\\s*)ledger_session=([a-f0-9]{64})(?:;|$)");
  private static final Pattern ADDRESS = Pattern.compile(Pattern.quote(URI.create(SITE).getHost()) + "|https?://|www\\.|(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|[a-z0-9-]{1,63}\\.[a-z]{2,63}(?![a-z0-9-])", Pattern.CASE_INSENSITIVE);
  /**
   * Whitespace, control and format characters are removed after NFKC folding, so a text like "api
   * . inventory . example" still matches ADDRESS.
   */
  private static final Pattern SPACING = Pattern.compile("[\\p{Z}\\p{Cc}\\p{Cf}]+");

  /**
   * Starts on the first host, unverified, so the first request probes it.
   */
  private static volatile Route selected = new Route(0, false);

  /**
   * A system property holding comma-separated bases replaces the built-in hosts, which stay when
   * it is unset; tests point it at the server's replacement on this machine.
   */
  private static List<String> hosts(String setting, String... bases) {
    String value = System.getProperty(setting);
    return Collections.unmodifiableList(Arrays.asList(value == null ? bases : value.split(",")));
  }

  // Server-supplied text is shown only if it is non-blank and contains nothing that looks like an address.
  static String notice(Object raw, String fallback) {
    // Non-strings and texts longer than 2000 characters are never shown.
    if (!(raw instanceof String) || ((String) raw).length() > 2000) return fallback;
    String value = ((String) raw).trim();
    String folded = SPACING.matcher(Normalizer.normalize(value, Normalizer.Form.NFKC)).replaceAll("");
    return folded.isEmpty() || ADDRESS.matcher(folded).find() ? fallback : value;
  }
  private static boolean ready(String api) {
    try {
      Reply reply = exchange(api, "features", null, null);
      // Both flags must be JSON true; a missing key or a string "true" fails the probe.
      return reply.status == 200 && Boolean.TRUE.equals(new JSONObject(reply.body).opt("independentStores")) &&
        Boolean.TRUE.equals(new JSONObject(reply.body).opt("inviteRegistration"));
    } catch (IOException | JSONException error) { return false; }
  }
  // Tries each API host in turn, starting from the last working one; a recently verified host is used without probing.
  static <T> T request(boolean noRetry, boolean fresh, Request<T> callback) throws IOException {
    Route previous = selected;
    // A host counts as recent for 180 seconds, which is 180_000_000_000 nanoseconds.
    boolean recent = previous.checked != 0L && System.nanoTime() - previous.checked < 180_000_000_000L;
    // An unverified route keeps its index, which is where a failed host moved it. A verified route
    // that has gone stale restarts at index 0; for example, index 2 checked 200 s ago begins at 0.
    int offset = previous.checked == 0L || recent ? previous.index : 0;
    IOException last = new Unavailable();
    for (int step = 0; step < API.size(); step++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      int index = (offset + step) % API.size();
      String api = API.get(index);
      // A probe is skipped only on the first step, when the host is recent and the caller did not
      // ask for a fresh check.
      if (fresh || !recent || step > 0) {
        if (!ready(api)) continue;
        selected = new Route(index, true);
      }
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      try { return callback.send(api); }
      catch (IOException error) {
        last = error;
        // The route moves to the next host as unverified, so the next call probes that host first.
        if (selected.index == index) {
          selected = new Route((index + 1) % API.size(), false);
        }
        // Calls with a body pass noRetry as true, so a failed POST is not retried on another host.
        if (noRetry) throw last;
      }
    }
    throw last;
  }
  static Reply call(String endpoint, String body, String token) throws IOException { return call(endpoint, body, token, false); }
  static Reply call(String endpoint, String body, String token, boolean probe) throws IOException {
    // Only lowercase letters are allowed, so the endpoint cannot add path segments or a query.
    if (!endpoint.matches("[a-z]+")) throw new IllegalArgumentException("Bad route");
    // These endpoints always probe first, even when the host was verified recently.
    return request(body != null, probe || endpoint.equals("login") || endpoint.equals("session") || endpoint.equals("register"),
      api -> exchange(api, endpoint, body, token));
  }

  private static Reply exchange(String base, String endpoint, String body, String token) throws IOException {
    int limit = endpoint.equals("features") ? 8192 : 24 * 1024 * 1024;
    HttpsURLConnection connection = (HttpsURLConnection) new URL(base + "/api/" + endpoint).openConnection();
    try {
      connection.setConnectTimeout(endpoint.equals("features") ? 3000 : 6500);
      connection.setReadTimeout(endpoint.equals("features") ? 4000 : body == null ? 10000 : 20000);
      // Redirects are not followed; any 3xx status is rejected below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      if (token != null && token.matches("[a-f0-9]{64}"))
        connection.setRequestProperty("Cookie", "ledger_session=" + token);
      if (body != null) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300 && status < 400)
        throw new IOException("Unexpected response");
      String type = connection.getContentType();
      // Without a body, a 5xx or 408 throws, so request tries the next host; a POST returns these
      // statuses to the caller.
      if (type == null || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim()) ||
        body == null && (status >= 500 || status == 408)) throw new IOException("Expected JSON");
      String cookie = null;
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
        for (String value : header.getValue()) {
          Matcher matcher = TOKEN.matcher(value);
          // If several cookies match, the last one wins.
          if (matcher.find()) cookie = matcher.group(1);
        }
      }
      StringBuilder response = new StringBuilder();
      // Statuses of 400 and above are read from the error stream, which may be null and then gives
      // an empty body.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream != null) {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
          char[] buffer = new char[8192]; int count;
          while ((count = reader.read(buffer)) != -1) {
            // The limit counts decoded characters, not bytes.
            if (response.length() + count > limit) throw new IOException("Response too large");
            response.append(buffer, 0, count);
          }
        }
      }
      return new Reply(status, response.toString(), cookie);
    } finally { connection.disconnect(); }
  }
}
