/*
 * Keeps every résumé in one static JSON document. load replaces that document as a whole, and the
 * other methods edit it in place, so all callers share the same objects. profiles and fieldsOf
 * create a missing array or object on first use. current looks up the active résumé by id on each
 * call and does not cache it, so it stays right after add or remove. completion scores a profile
 * against a Schema.
 */
package tech.mirivik.app.data;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简历数据：整份文档 {profiles: [...], activeId} 存在云端，拉回来放在 data 里，
 * 各 Tab 和编辑页共用；改完由调用方用 Api.putProfiles(Store.data, …) 整份推送。
 * 每份简历：{id, name, tag, updatedAt, fields: {字段 key: 值, 列表 key: [{…}]}}。
 */
public final class Store {
    private Store() {}

    /**
     * load replaces this object rather than merging into it. Code that still holds the old
     * reference goes on editing a detached object.
     */
    public static JSONObject data = new JSONObject();

    /** 从云端拉整份文档，拿到后替换 data；成败都回调。 */
    public static void load(Context c, final Api.Cb cb) {
        Api.getProfiles(new Api.Cb() {
            @Override public void ok(JSONObject j) {
                // A reply without a data object resets the document to empty instead of keeping
                // what was there before.
                JSONObject d = j.optJSONObject("data");
                data = d != null ? d : new JSONObject();
                cb.ok(j);
            }
            @Override public void fail(String msg) { cb.fail(msg); }
        });
    }

    public static JSONArray profiles() {
        JSONArray a = data.optJSONArray("profiles");
        // The new array is attached to data before it is returned, so anything appended to the
        // returned array lands in the document.
        if (a == null) { a = new JSONArray(); put(data, "profiles", a); }
        return a;
    }

    /** activeId 对应的那份；对不上时取第一份，一份都没有时为 null。 */
    public static JSONObject current() {
        String id = data.optString("activeId");
        JSONArray a = profiles();
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) return p;
        }
        // This is the fallback when no id matches. optJSONObject(0) gives null on an empty array.
        return a.optJSONObject(0);
    }

    public static void setCurrent(String id) { put(data, "activeId", id); }

    /** 新加的一份成为当前简历。 */
    public static void add(JSONObject p) {
        profiles().put(p);
        setCurrent(p.optString("id"));
    }

    /** 删掉的若是当前简历，当前改为剩下的第一份。 */
    public static void remove(JSONObject p) {
        JSONArray a = profiles();
        for (int i = 0; i < a.length(); i++) {
            // Only the first profile with a matching id is removed. The break also keeps the loop
            // from skipping the element that shifts into index i.
            if (p.optString("id").equals(a.optJSONObject(i).optString("id"))) { a.remove(i); break; }
        }
        // This runs after the removal, so the replacement is the new first entry. With nothing
        // left, activeId becomes an empty string.
        if (p.optString("id").equals(data.optString("activeId")))
            setCurrent(a.length() > 0 ? a.optJSONObject(0).optString("id") : "");
    }

    /** 第 n 份新简历，字段为空。 */
    public static JSONObject newProfile(int n) {
        JSONObject p = new JSONObject();
        put(p, "id", newId(n));
        put(p, "name", "简历 " + n);
        put(p, "tag", "通用");
        put(p, "fields", new JSONObject());
        touch(p);
        return p;
    }

    /** 整份复制（含字段和列表），换新 id，名字加「副本」。 */
    public static JSONObject duplicate(JSONObject p, int n) {
        JSONObject c;
        // The round trip through JSON text gives a deep copy, so the copy shares no nested fields
        // or lists with the original. If parsing fails, a blank profile numbered n is returned
        // instead.
        try { c = new JSONObject(p.toString()); } catch (Exception e) { return newProfile(n); }
        put(c, "id", newId(n));
        put(c, "name", p.optString("name", "简历") + " 副本");
        touch(c);
        return c;
    }

    public static void touch(JSONObject p) { put(p, "updatedAt", System.currentTimeMillis()); }

    public static String updatedText(JSONObject p) {
        long t = p.optLong("updatedAt", 0);
        // A missing or zero timestamp gives an empty string. The time is formatted in the device's
        // default time zone.
        return t <= 0 ? "" : "更新于 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    /** 表单直接写进这个对象，推送时随 data 一起走。 */
    public static JSONObject fieldsOf(JSONObject p) {
        JSONObject f = p.optJSONObject("fields");
        if (f == null) { f = new JSONObject(); put(p, "fields", f); }
        return f;
    }

    /**
     * 完善度 0-100，分母是 schema.totalFields()：普通字段各算 1，列表按子字段各算 1
     * （某子字段在任一条里填了就算），没有子字段的列表有一条就算 1。schema 未到时为 0。
     */
    public static int completion(JSONObject p, Schema schema) {
        // Returning 0 here also keeps the division at the end from dividing by zero.
        if (schema == null || schema.totalFields() == 0) return 0;
        JSONObject f = fieldsOf(p);
        int done = 0;
        // Values made only of whitespace count as empty, so a phone of two spaces adds nothing.
        for (Schema.Field x : schema.fields.values()) if (f.optString(x.key, "").trim().length() > 0) done++;
        for (Schema.ListDef l : schema.lists.values()) {
            JSONArray items = f.optJSONArray(l.key);
            if (items == null || items.length() == 0) continue;
            // A list that declares no sub-fields scores one point as soon as it has an entry.
            if (l.fields.isEmpty()) { done++; continue; }
            for (Schema.Field sub : l.fields) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    // The break stops at the first entry that fills this sub-field, so each
                    // sub-field counts at most once. Entries {school} and {school, degree} add 2,
                    // not 3.
                    if (it != null && it.optString(sub.key, "").trim().length() > 0) { done++; break; }
                }
            }
        }
        // Integer division rounds down: 3 filled out of 17 gives 300 / 17 = 17. min keeps the
        // result at or below 100.
        return Math.min(100, done * 100 / schema.totalFields());
    }

    /**
     * The id is made from the millisecond clock plus n, so it is distinct only when the time or n
     * differs.
     */
    private static String newId(int n) { return "r" + System.currentTimeMillis() + "_" + n; }

    /**
     * This swallows the checked JSONException from put, so a put that fails leaves the object
     * unchanged and gives no sign.
     */
    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception ignored) {}
    }
}
