/*
 * Loads the resume form definition, made of sections, single fields and repeatable lists. It looks
 * first in a static cache, then in the "zj" preferences, and otherwise fetches from schema_url. A
 * fetch that parses replaces both copies. parse turns the JSON into a Schema, and the instance
 * methods group its entries by section, pick date pickers and count fields.
 */
package tech.mirivik.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.mirivik.app.R;

/**
 * 字段定义。线上读 schema_url，离线回退缓存。
 */
public final class Schema {
    /**
     * Sections with an empty id are dropped by parse.
     */
    public static class Section { public String id = "", label = ""; }

    /**
     * Filled by readField from short JSON keys: l label, s section, t type, r required, plus ph,
     * sens, inputType and opts.
     */
    public static class Field {
        public String key = "", label = "", section = "", type = "text";
        public String ph = "", sens = "", inputType = "";
        public boolean required;
        public List<String> opts = new ArrayList<>();
    }

    /**
     * A repeatable group whose sub-fields are kept in the order parse reads them.
     */
    public static class ListDef {
        public String key = "", label = "", add = "", section = "";
        public List<Field> fields = new ArrayList<>();
    }

    public final List<Section> sections = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which parse reads the keys, so fieldsOf and listsOf return
     * entries in that order.
     */
    public final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
    public final LinkedHashMap<String, ListDef> lists = new LinkedHashMap<>();

    /**
     * Shared by all callers; refresh sets it from its background thread.
     */
    private static Schema cached;
    private static Handler UI;

    /** 主线程 Handler，首次使用时创建 */
    private static Handler ui() {
        if (UI == null) UI = new Handler(Looper.getMainLooper());
        return UI;
    }

    public interface Cb { void ready(Schema s); void fail(String msg); }

    /** 读缓存（离线），同时后台刷新线上版本；无缓存则等待线上结果 */
    public static void load(final Context c, final Cb cb) {
        // With a cached copy the callback runs synchronously on the caller's thread. The
        // background refresh gets a null callback, so it only updates the cache and the stored
        // text, and its failures go unreported.
        if (cached != null) { cb.ready(cached); refresh(c, null); return; }
        String local = c.getSharedPreferences("zj", Context.MODE_PRIVATE).getString("schema", "");
        if (local.length() > 0) {
            // A stored copy that fails to parse is ignored, and loading falls through to the
            // network.
            try { cached = parse(local); cb.ready(cached); refresh(c, null); return; } catch (Exception ignored) {}
        }
        // With no usable copy, the caller waits for the network, and ready or fail arrives on the
        // main thread.
        refresh(c, cb);
    }

    private static void refresh(final Context c, final Cb cb) {
        final String url = c.getString(R.string.schema_url);
        new Thread(new Runnable() {
            @Override public void run() {
                String text = null; String err = "字段定义加载失败，请检查网络";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
                    conn.setRequestProperty("User-Agent", "ZhiJianApp/2.0 (Android)");
                    // A non-2xx status counts as a network failure: text stays null and the first
                    // error message is used.
                    if (conn.getResponseCode() / 100 != 2) throw new Exception("HTTP " + conn.getResponseCode());
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
                    is.close(); conn.disconnect();
                    text = new String(b.toByteArray(), "UTF-8");
                } catch (Exception e) { /* fall through */ }
                if (text != null) {
                    try {
                        final Schema s = parse(text);
                        // Only text that parses replaces the cache and the stored copy, so a bad
                        // response keeps the last good definition.
                        cached = s;
                        c.getSharedPreferences("zj", Context.MODE_PRIVATE).edit().putString("schema", text).apply();
                        ui().post(new Runnable() { @Override public void run() { if (cb != null) cb.ready(s); } });
                        return;
                    } catch (Exception e) { err = "字段定义解析失败"; }
                }
                final String fmsg = err;
                ui().post(new Runnable() { @Override public void run() { if (cb != null) cb.fail(fmsg); } });
            }
        }).start();
    }

    /**
     * A missing "sections", "fields" or "lists" entry leaves that collection empty. An entry under
     * "fields" or "lists" that is not an object makes getJSONObject throw, and the whole parse
     * fails.
     */
    public static Schema parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Schema s = new Schema();

        JSONArray secs = root.optJSONArray("sections");
        if (secs != null) {
            for (int i = 0; i < secs.length(); i++) {
                JSONObject o = secs.getJSONObject(i);
                Section sec = new Section();
                sec.id = o.optString("id"); sec.label = o.optString("label");
                if (sec.id.length() > 0) s.sections.add(sec);
            }
        }
        JSONObject fld = root.optJSONObject("fields");
        if (fld != null) {
            Iterator<String> it = fld.keys();
            while (it.hasNext()) {
                String k = it.next(); Field f = readField(fld.getJSONObject(k));
                f.key = k; s.fields.put(k, f);
            }
        }
        JSONObject lsts = root.optJSONObject("lists");
        if (lsts != null) {
            Iterator<String> it = lsts.keys();
            while (it.hasNext()) {
                String k = it.next(); JSONObject o = lsts.getJSONObject(k);
                ListDef list = new ListDef();
                // A list with no "l" or "add" gets default Chinese label and button texts.
                list.key = k; list.label = o.optString("l", "经历"); list.add = o.optString("add", "＋ 新增");
                list.section = o.optString("s", "");
                JSONObject lf = o.optJSONObject("f");
                if (lf != null) {
                    Iterator<String> it2 = lf.keys();
                    while (it2.hasNext()) {
                        String fk = it2.next();
                        Field sub = readField(lf.getJSONObject(fk)); sub.key = fk;
                        list.fields.add(sub);
                    }
                }
                s.lists.put(k, list);
            }
        }
        return s;
    }

    private static Field readField(JSONObject o) {
        Field f = new Field();
        f.label = o.optString("l", ""); f.section = o.optString("s", "");
        f.type = o.optString("t", "text"); f.ph = o.optString("ph", "");
        f.sens = o.optString("sens", ""); f.required = o.optBoolean("r", false);
        String it = o.optString("inputType", "");
        if (it.length() > 0) f.inputType = it;
        JSONArray opts = o.optJSONArray("opts");
        if (opts != null) for (int i = 0; i < opts.length(); i++) f.opts.add(opts.optString(i));
        return f;
    }

    /** 属于某 section 的普通字段 */
    public List<Field> fieldsOf(String sectionId) {
        List<Field> out = new ArrayList<>();
        // sectionId must be non-null; matching is exact and case-sensitive.
        for (Field f : fields.values()) if (sectionId.equals(f.section)) out.add(f);
        return out;
    }
    /** 属于某 section 的列表经历 */
    public List<ListDef> listsOf(String sectionId) {
        List<ListDef> out = new ArrayList<>();
        for (ListDef l : lists.values()) if (sectionId.equals(l.section)) out.add(l);
        return out;
    }
    /** 需要日期选择器的字段：返回 "date"/"month"/""（文本） */
    public static String dateMode(Field f) {
        // An explicit "date" or "month" inputType wins, so inputType "month" on key "birth" gives
        // "month". Any other inputType falls through to the key rules.
        String it = f.inputType == null ? "" : f.inputType;
        if ("date".equals(it) || "month".equals(it)) return it;
        String k = f.key == null ? "" : f.key;
        if (k.equals("birth")) return "date";
        if (k.equals("date") || k.equals("arrival")) return "month";
        // Examples: "startDate" gives "date", "endMonth" gives "month", and "name" gives "".
        if (k.endsWith("Date") || k.endsWith("Time")) return "date";
        if (k.endsWith("Month")) return "month";
        return "";
    }
    public int totalFields() {
        int n = fields.size();
        // Each list counts as at least one field even when it has no sub-fields: 5 fields plus
        // lists of 3 and 0 sub-fields give 5+3+1=9.
        for (ListDef l : lists.values()) n += Math.max(1, l.fields.size());
        return n;
    }
}
