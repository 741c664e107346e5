/*
 * Wraps the resume service's JSON-over-HTTP API and holds the login session. The bearer token is
 * kept in a static field and in the "zj" preferences, so init must run first to load it and to set
 * the base URL. Each public call goes through exec, which runs request on a new thread and then
 * posts exactly one ok or fail back to the main thread. request turns HTTP status and the body's
 * "ok" flag into either a parsed object or an ApiException carrying a user-facing message.
 */
package tech.mirivik.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import tech.mirivik.app.R;

/** token 保存在本机 SharedPreferences，请求时加 Authorization Bearer 头。 */
public final class Api {
    private Api() {}
    private static final String TAG = "ZJApi";
    /**
     * Replaced by the base_url resource in init; request joins it to the path with no separator,
     * so every path starts with a slash.
     */
    private static String base = "https://resume-service.example";
    /**
     * An empty token means logged out, and request then sends no Authorization header.
     */
    private static String token = "";
    /**
     * Null until init; user and logout check for that.
     */
    private static SharedPreferences sp;
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Per request, exactly one of these is called, always on the main thread, and only when the
     * callback is non-null.
     */
    public interface Cb { void ok(JSONObject data); void fail(String msg); }
    public static class ApiException extends Exception { public ApiException(String m) { super(m); } }

    /**
     * Loading the saved token here lets a session survive an app restart without logging in again.
     */
    public static void init(Context c) {
        base = c.getString(R.string.base_url);
        sp = c.getSharedPreferences("zj", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
    }

    public static boolean loggedIn() { return token != null && token.length() > 0; }
    public static String user() { return sp != null ? sp.getString("user", "") : ""; }

    /**
     * The in-memory token changes at once, so the next request carries it; the preferences are
     * written asynchronously by apply.
     */
    public static void saveSession(Context c, String t, String u) {
        token = t;
        sp.edit().putString("token", t).putString("user", u).apply();
    }
    /**
     * Only the token is removed; user() still returns the last saved name.
     */
    public static void logout() {
        token = "";
        if (sp != null) sp.edit().remove("token").apply();
    }

    // ---- 接口封装 ----
    public static void login(String user, String pass, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("user", user); b.put("pass", pass); } catch (Exception e) {}
        post("/api/login", b, cb);
    }
    public static void register(String user, String pass, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("user", user); b.put("pass", pass); } catch (Exception e) {}
        post("/api/register", b, cb);
    }
    public static void getProfiles(Cb cb) { get("/api/profiles", cb); }
    /**
     * The profile object is sent wrapped under a "data" key.
     */
    public static void putProfiles(JSONObject data, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("data", data); } catch (Exception e) {}
        put("/api/profiles", b, cb);
    }
    public static void me(Cb cb) { get("/api/me", cb); }
    public static void vip(Cb cb) { get("/api/vip", cb); }

    public static void get(final String path, final Cb cb) { exec("GET", path, null, cb); }
    public static void post(final String path, final JSONObject body, final Cb cb) { exec("POST", path, body, cb); }
    public static void put(final String path, final JSONObject body, final Cb cb) { exec("PUT", path, body, cb); }

    /**
     * Each call gets its own thread with no queue, so concurrent calls run in parallel and their
     * callbacks may arrive in any order.
     */
    private static void exec(final String method, final String path, final JSONObject body, final Cb cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject data = request(method, path, body);
                    UI.post(new Runnable() { @Override public void run() {
                        if (cb != null) cb.ok(data != null ? data : new JSONObject());
                    }});
                } catch (final ApiException e) {
                    UI.post(new Runnable() { @Override public void run() { if (cb != null) cb.fail(e.getMessage()); }});
                } catch (Exception e) {
                    // Anything other than an ApiException, such as a timeout or I/O error, is
                    // logged and shown only as a generic network-failure message.
                    Log.w(TAG, method + " " + path, e);
                    UI.post(new Runnable() { @Override public void run() { if (cb != null) cb.fail("网络连接失败，请稍后重试"); }});
                }
            }
        }).start();
    }

    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(25000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "ZhiJianApp/2.0 (Android)");
        if (token != null && token.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length counts UTF-8 bytes, not characters: a two-character Chinese name takes 6
            // bytes.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream o = conn.getOutputStream(); o.write(bytes); o.close();
        }
        int code = conn.getResponseCode();
        String text = "";
        // Non-2xx responses carry their body on the error stream, which may be null; text then
        // stays empty.
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        if (is != null) text = read(is);
        conn.disconnect();

        if (code == 401) {
            // A 401, whatever its body, clears the token in memory and in prefs; the saved user
            // name is kept.
            logout();
            throw new ApiException("登录状态已失效，请重新登录");
        }
        JSONObject d;
        try {
            d = new JSONObject(text);
        } catch (Exception e) {
            // An unparseable body is reported by status code alone.
            throw new ApiException("服务器返回异常（" + code + "）");
        }
        // Examples: 200 with {"ok":false,"error":"x"} throws "x"; 200 with {} passes because "ok"
        // defaults to true below 300; 302 with {} fails; 404 with {"message":"m"} throws "m".
        // "error" wins over "message".
        if (code >= 400 || !d.optBoolean("ok", code < 300)) {
            String msg = d.optString("error", d.optString("message", ""));
            throw new ApiException(msg.isEmpty() ? ("操作失败（" + code + "）") : msg);
        }
        return d;
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        is.close();
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
