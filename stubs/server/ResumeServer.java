/*
 * Stand-in for the app's résumé server, which cannot be had here: a small working server on the
 * JDK's own HTTP server, on 127.0.0.1. It keeps accounts, a token per login and each account's
 * profile document (in memory, for as long as it runs), and serves the field schema from
 * stubs/schema.json. Membership is billing and is not rebuilt: every account is unpaid (vip false).
 *
 * Start it from the project's root: java stubs/server/ResumeServer.java [port]  (8787, as base_url)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ResumeServer {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String> documents = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("resume server stand-in on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ResumeServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (route.equals("GET /schema.json")) {
                reply(ex, 200, new String(Files.readAllBytes(Paths.get("stubs/schema.json")), StandardCharsets.UTF_8));
            } else if (route.equals("POST /api/register") || route.equals("POST /api/login")) {
                String user = text(body, "user"), pass = text(body, "pass");
                if (route.endsWith("register")) {
                    if (user == null || !user.matches("[A-Za-z0-9_]{3,16}")) { fail(ex, 400, "账号需为 3-16 位字母、数字或下划线"); return; }
                    if (passwords.putIfAbsent(user, pass) != null) { fail(ex, 409, "该账号已被注册"); return; }
                } else if (user == null || pass == null || !pass.equals(passwords.get(user))) {
                    fail(ex, 403, "账号或密码错误"); return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                reply(ex, 200, "{\"ok\":true,\"token\":\"" + token + "\"}");
            } else if (route.startsWith("GET /api/") || route.equals("PUT /api/profiles")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (user == null) { fail(ex, 401, "未登录或登录已失效"); return; }
                switch (route) {
                    case "GET /api/profiles": reply(ex, 200, "{\"ok\":true,\"data\":" + documents.getOrDefault(user, "null") + "}"); break;
                    case "PUT /api/profiles":
                        String data = value(body, "data");
                        if (data == null) { fail(ex, 400, "缺少 data"); return; }
                        documents.put(user, data);
                        reply(ex, 200, "{\"ok\":true}");
                        break;
                    case "GET /api/me": reply(ex, 200, "{\"ok\":true,\"user\":\"" + user + "\",\"vip\":false,\"email\":\"\"}"); break;
                    case "GET /api/vip": reply(ex, 200, "{\"ok\":true,\"vip\":false}"); break;
                    default: fail(ex, 404, "没有这个接口");
                }
            } else {
                fail(ex, 404, "没有这个接口");
            }
        } catch (RuntimeException e) {
            fail(ex, 400, "请求格式不对");
        }
    }

    private static void fail(HttpExchange ex, int code, String msg) throws IOException {
        reply(ex, code, "{\"ok\":false,\"error\":\"" + msg + "\"}");
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    // ---- the little JSON this server reads: a top-level member, kept as it was sent ----

    /** The raw text of member {@code key} of the object {@code json}, or null. */
    static String value(String json, String key) {
        int i = skipSpace(json, 0);
        if (json.charAt(i) != '{') throw new IllegalArgumentException("not an object");
        i = skipSpace(json, i + 1);
        while (json.charAt(i) != '}') {
            int keyEnd = end(json, i);
            String k = decode(json.substring(i, keyEnd));
            i = skipSpace(json, keyEnd);
            if (json.charAt(i) != ':') throw new IllegalArgumentException("':' expected");
            int start = skipSpace(json, i + 1), stop = end(json, start);
            if (k.equals(key)) return json.substring(start, stop);
            i = skipSpace(json, stop);
            if (json.charAt(i) == ',') i = skipSpace(json, i + 1);
        }
        return null;
    }

    /** Member {@code key} of {@code json} as a string, or null when it is missing or not a string. */
    static String text(String json, String key) {
        String v = value(json, key);
        return v != null && v.startsWith("\"") ? decode(v) : null;
    }

    private static int skipSpace(String s, int i) {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Where the value that starts at {@code i} ends: a string, an object or array, or a literal. */
    private static int end(String s, int i) {
        char c = s.charAt(i);
        if (c == '"') {
            for (i++; s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
            return i + 1;
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            do {
                c = s.charAt(i);
                if (c == '"') { i = end(s, i); continue; }
                if (c == '{' || c == '[') depth++;
                if (c == '}' || c == ']') depth--;
                i++;
            } while (depth > 0);
            return i;
        }
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        return i;
    }

    private static String decode(String quoted) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = quoted.charAt(++i);
            switch (c) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
