/*
 * Stand-in for the courier's driver API server (driver.php), which can't be had here: a small
 * working replacement on the JDK's HTTP server, on a free loopback port. start() loads the drivers,
 * invites and jobs of stubs/seed.json, serves /driver.php and points DriverApi at itself through
 * the driver.endpoint system property. State lives in memory and changes with each call.
 */
package com.veldeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverServer {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static HttpServer server;
  private static JSONObject drivers, invites;
  private static JSONArray jobs;
  /** Session cookie value to {driver id, CSRF token}. */
  private static final Map<String, String[]> sessions = new HashMap<>();

  public static synchronized void start() throws Exception {
    final JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    drivers = seed.getJSONObject("drivers"); invites = seed.getJSONObject("invites"); jobs = seed.getJSONArray("jobs");
    sessions.clear();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/driver.php", DriverServer::handle);
    server.start();
    System.setProperty("driver.endpoint", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
      + server.getAddress().getPort() + "/driver.php");
  }

  public static synchronized void stop() { if (server != null) server.stop(0); server = null; }

  /** A refusal with its status and its English and Arabic texts. */
  private static final class Refusal extends Exception {
    final int status; final String ar;
    Refusal(int status, String en, String ar) { super(en); this.status = status; this.ar = ar; }
  }

  private static void handle(HttpExchange exchange) throws java.io.IOException {
    final Map<String, String> query = new HashMap<>();
    final String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) for (String pair : raw.split("&")) {
      final String[] parts = pair.split("=", 2);
      query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
    }
    int status = 200; JSONObject reply;
    try {
      synchronized (DriverServer.class) { reply = answer(exchange, query); }
    } catch (Refusal refusal) {
      status = refusal.status;
      reply = error("ar".equals(query.get("lang")) ? refusal.ar : refusal.getMessage());
    } catch (Exception exception) { status = 400; reply = error(String.valueOf(exception.getMessage())); }
    final byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static JSONObject error(String text) {
    try { return new JSONObject().put("error", text); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  private static JSONObject answer(HttpExchange exchange, Map<String, String> query) throws Exception {
    final String api = String.valueOf(query.get("api"));
    final JSONObject body = body(exchange);
    if (api.equals("mobile_login")) {
      final String id = body.optString("id");
      final JSONObject driver = drivers.optJSONObject(id);
      if (driver == null || !driver.getString("password").equals(body.optString("password")))
        throw new Refusal(401, "Wrong driver ID or password.", "رقم السائق أو كلمة المرور غير صحيحة.");
      final String cookie = random(26), csrf = random(32);
      sessions.put(cookie, new String[] {id, csrf});
      exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + cookie + "; path=/; HttpOnly");
      return new JSONObject().put("driver", new JSONObject().put("id", id).put("name", driver.getString("name")))
        .put("csrf", csrf);
    }
    if (api.equals("mobile_activate")) {
      final String code = body.optString("invite"), password = body.optString("password");
      if (code.isEmpty() || password.isEmpty()) throw new Refusal(422, "Both fields are required.", "كلا الحقلين مطلوبان.");
      final JSONObject invite = invites.optJSONObject(code);
      if (invite == null || invite.optBoolean("used"))
        throw new Refusal(404, "Unknown or used invite code.", "رمز الدعوة غير معروف أو مستخدم.");
      invite.put("used", true);
      final String id = "D" + (101 + drivers.length());
      drivers.put(id, new JSONObject().put("name", invite.getString("name")).put("password", password));
      return new JSONObject().put("driver_id", id);
    }
    // Every other action needs a live session cookie and that session's token.
    final String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"))
      .replaceFirst("^.*PHPSESSID=([^;]*).*$", "$1");
    final String[] session = sessions.get(cookie);
    if (session == null) throw new Refusal(401, "Your session has ended.", "انتهت جلستك.");
    if (!session[1].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
      throw new Refusal(419, "The security token is not valid.", "رمز الأمان غير صالح.");
    if (api.equals("jobs")) {
      final JSONArray own = new JSONArray();
      for (int index = 0; index < jobs.length(); index++) {
        final JSONObject job = jobs.getJSONObject(index);
        if (!job.getString("driver").equals(session[0])) continue;
        if ("1".equals(query.get("view"))) job.put("viewed", true);
        own.put(job);
      }
      return new JSONObject().put("jobs", own);
    }
    if (api.equals("event")) {
      JSONObject job = null;
      for (int index = 0; index < jobs.length(); index++) {
        final JSONObject row = jobs.getJSONObject(index);
        if (row.getString("id").equals(body.optString("job_id")) && row.getString("driver").equals(session[0])) job = row;
      }
      if (job == null) throw new Refusal(404, "Job not found.", "المهمة غير موجودة.");
      final String event = body.optString("event"), status = job.getString("assignment_status");
      if (status.equals("pending") && (event.equals("accept") || event.equals("decline"))) {
        job.put("assignment_status", event.equals("accept") ? "accepted" : "declined");
      } else if (status.equals("accepted") && event.equals("deliver")
          && body.optString("signature").startsWith("data:image/png;base64,")) {
        job.put("assignment_status", "delivered").put("signature", body.getString("signature"));
      } else throw new Refusal(422, "This update is not allowed for the job.", "هذا التحديث غير مسموح لهذه المهمة.");
      return new JSONObject().put("job", job);
    }
    if (api.equals("mobile_logout")) { sessions.remove(cookie); return new JSONObject(); }
    throw new Refusal(404, "Unknown action.", "إجراء غير معروف.");
  }

  private static JSONObject body(HttpExchange exchange) throws Exception {
    try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      input.transferTo(output);
      final String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
  }

  private static String random(int length) {
    final StringBuilder text = new StringBuilder();
    for (int index = 0; index < length; index++) text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
    return text.toString();
  }
}
