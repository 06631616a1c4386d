/*
 * Talks to the driver HTTP API. Every public call goes through request, which builds the URL from
 * the action name and the stored language. For signed-in calls it attaches the stored cookie and
 * CSRF token, posts a JSON body when one is given, and parses the reply as JSON. Any reply other
 * than 200, and any body that does not parse, becomes a Failure carrying the HTTP status. signIn
 * must succeed before the other signed-in calls, because only it saves the session that request
 * reads back each time.
 */
package com.veldeno.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverApi {
  private static final String ENDPOINT = "https://courier-service.example/driver.php";
  private final SessionStore store;

  DriverApi(SessionStore store) { this.store = store; }

  /**
   * The reply must carry an accepted PHPSESSID cookie, otherwise nothing is saved. The saved
   * record is the server's driver object with csrf and cookie merged in, which are the two keys
   * request reads for headers.
   */
  JSONObject signIn(String id, String password) throws Exception {
    final Response response = request("mobile_login", new JSONObject()
      .put("id", id).put("password", password), false, false);
    if (response.cookie == null) throw new IOException("The server did not issue a session.");
    final JSONObject saved = response.data.getJSONObject("driver")
      .put("csrf", response.data.getString("csrf")).put("cookie", response.cookie);
    store.session(saved);
    return saved;
  }

  /**
   * Stores no session, so signIn is still needed afterwards.
   */
  String activate(String invite, String password) throws Exception {
    return request("mobile_activate", new JSONObject()
      .put("invite", invite).put("password", password), false, false).data.getString("driver_id");
  }

  /**
   * A null body makes this a GET, and only this action gets the view flag.
   */
  JSONArray jobs(boolean view) throws Exception {
    return request("jobs", null, true, view).data.getJSONArray("jobs");
  }

  void update(JSONObject payload) throws Exception { request("event", payload, true, false); }
  /**
   * Posts an empty object, so it is sent as a POST; it does not clear the stored session itself.
   */
  void signOut() throws Exception { request("mobile_logout", new JSONObject(), true, false); }

  private Response request(String action, JSONObject body, boolean authenticated, boolean view)
      throws Exception {
    final JSONObject session = authenticated ? store.session() : null;
    // Raised before any network use, with the same status a server rejection would give, so
    // callers treat both alike.
    if (authenticated && session == null) throw new Failure(401, "Sign in first.");
    final String base = System.getProperty("driver.endpoint", ENDPOINT) + "?api=" + action + "&lang=" + (store.isArabic() ? "ar" : "en");
    // Example: action jobs, view true, Arabic selected gives "...?api=jobs&lang=ar&view=1".
    final String url = action.equals("jobs") ? base + (view ? "&view=1" : "&view=0") : base;
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // A redirect is not followed, and since its code is not 200 it ends as a Failure.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      connection.setRequestProperty("Accept", "application/json");
      if (session != null) {
        connection.setRequestProperty("Cookie", session.getString("cookie"));
        connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
      }
      // Any non-null body, even an empty object, switches the request to POST.
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
      }
      final int code = connection.getResponseCode();
      // The error stream may be null, and read then turns that into an empty object.
      final String raw = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
      final JSONObject data;
      // Even a 200 reply that is not JSON becomes a Failure with an empty message.
      try { data = new JSONObject(raw); }
      catch (Exception ignored) { throw new Failure(code, ""); }
      // Only exactly 200 counts as success; 201 or 204 also throw.
      if (code != 200) throw new Failure(code, data.optString("error", ""));
      final Response response = new Response();
      response.data = data;
      // Index 0 holds the status line, so header pairs start at 1; both key and value being null
      // marks the end. If several cookies match, the last one wins.
      for (int index = 1;; index++) {
        final String key = connection.getHeaderFieldKey(index);
        final String value = connection.getHeaderField(index);
        if (key == null && value == null) break;
        if ("Set-Cookie".equalsIgnoreCase(key) && value != null) {
          // Example: "PHPSESSID=abc123; path=/; HttpOnly" becomes "PHPSESSID=abc123", which
          // matches; other cookie names are ignored.
          final String cookie = value.split(";", 2)[0];
          if (cookie.matches("PHPSESSID=[A-Za-z0-9,-]+")) response.cookie = cookie;
        }
      }
      return response;
    } finally { connection.disconnect(); }
  }

  /**
   * The limit is checked before each write, so 1,995,000 bytes held plus an 8192-byte chunk
   * throws.
   */
  private static String read(InputStream stream) throws IOException {
    if (stream == null) return "{}";
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1;) {
        if (output.size() + read > 2_000_000) throw new IOException("Response exceeds limit.");
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static final class Response { JSONObject data; String cookie; }
  /**
   * status is the HTTP code, or 401 when no session was stored.
   */
  static final class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }
}
