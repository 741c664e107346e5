/*
 * Builds the résumé form's Android views from a Schema inside the given LinearLayout. Every edit
 * is written straight into the supplied JSON object, and the listener is called after each write.
 * build goes through the sections in order: a heading, then the plain fields, then each list in
 * its own vertical box. items redraws one box from the current array after any add or delete.
 * field picks the widget by kind: a link that asks the page for a file, a link that opens an
 * option list or a date picker, or an EditText that stores every keystroke.
 */
package tech.mirivik.app.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Schema;

/**
 * 按 Schema 生成简历表单：每个 section 先是标题，再是普通字段和列表经历。
 * 每次改动直接写进传入的 values（保存时随 Store.data 推送），并通知 Listener.onChanged()。
 */
public class FormBuilder {

    /**
     * The hosting page implements this. onChanged follows every write into values. pickFile hands
     * the choosing to the page, which sends its result back through OnPicked.
     */
    public interface Listener {
        void onChanged();
        /** 照片 / 文件字段：由页面去选，选好后回调 OnPicked */
        void pickFile(Schema.Field field, OnPicked cb);
    }

    public interface OnPicked { void done(String url, String name); }

    private final Context ctx;
    private final Schema schema;
    /**
     * values is edited in place, never copied, so the caller sees every edit without any save step
     * here.
     */
    private final JSONObject values;
    private final LinearLayout form;
    private final Listener listener;

    public FormBuilder(Context ctx, Schema schema, JSONObject values, LinearLayout form, Listener listener) {
        this.ctx = ctx; this.schema = schema; this.values = values; this.form = form; this.listener = listener;
    }

    public void build() {
        for (Schema.Section sec : schema.sections) {
            form.addView(text(sec.label, R.style.Text_Section, 24));
            // Top-level fields get values as their target, so they write straight into that
            // object.
            for (Schema.Field f : schema.fieldsOf(sec.id)) field(form, f, values);
            for (Schema.ListDef l : schema.listsOf(sec.id)) {
                form.addView(text(l.label, R.style.Text_Sub, 16));
                // Each list gets its own box, so items can clear and redraw just that list without
                // touching the rest of the form.
                LinearLayout box = new LinearLayout(ctx);
                box.setOrientation(LinearLayout.VERTICAL);
                form.addView(box);
                items(box, l);
            }
        }
    }

    /** 列表：每条是一组子字段 + 删除；末尾是「新增」按钮。增删后整块重画。 */
    private void items(LinearLayout box, Schema.ListDef l) {
        // Clearing first lets this method be called again after an add or delete. The rows are
        // rebuilt with fresh indices.
        box.removeAllViews();
        JSONArray a = values.optJSONArray(l.key);
        for (int i = 0; a != null && i < a.length(); i++) {
            // Each row captures its own idx. Since the box is rebuilt after every delete, an index
            // never outlives one removal.
            final int idx = i;
            box.addView(text("第 " + (i + 1) + " 条", R.style.Text_Hint, 12));
            // Sub-fields target the entry object itself, so edits change that element of the array
            // in place.
            for (Schema.Field f : l.fields) field(box, f, a.optJSONObject(i));
            TextView del = link("删除这一条");
            // The rebuild after remove renumbers what is left. Deleting entry 1 of 2 leaves a
            // single row labelled 第 1 条.
            del.setOnClickListener(v -> { a.remove(idx); listener.onChanged(); items(box, l); });
            box.addView(del);
        }
        TextView add = link(l.add);
        add.setOnClickListener(v -> {
            // The array is looked up again at click time because it may not have existed when the
            // box was drawn. The first add creates it and stores it under the list key.
            JSONArray list = values.optJSONArray(l.key);
            if (list == null) { list = new JSONArray(); put(values, l.key, list); }
            list.put(new JSONObject());
            listener.onChanged();
            items(box, l);
        });
        box.addView(add);
    }

    /** 一个字段：标签（必填带 *），按类型取值，敏感项下方加提示。 */
    private void field(LinearLayout parent, Schema.Field f, JSONObject target) {
        parent.addView(text(f.label + (f.required ? " *" : ""), R.style.Text_Sub, 12));
        String v = target.optString(f.key, "");
        // A non-empty mode makes this a date field below. "month" stores yyyy-MM, and any other
        // mode stores a full date.
        String mode = Schema.dateMode(f);
        if ("photo".equals(f.type) || "file".equals(f.type)) {
            TextView t = link(v.isEmpty() ? ("photo".equals(f.type) ? "选择照片" : "选择文件") : "已上传，点此更换");
            // Only the url from the page is stored. The link then shows the returned name, or 已选择
            // when the name is null or empty.
            t.setOnClickListener(x -> listener.pickFile(f, (url, name) -> {
                put(target, f.key, url);
                t.setText(name == null || name.isEmpty() ? "已选择" : name);
                listener.onChanged();
            }));
            parent.addView(t);
        } else if (!f.opts.isEmpty() || !mode.isEmpty()) {
            TextView t = link(v);
            t.setHint(f.ph.isEmpty() ? "请选择" : f.ph);
            t.setOnClickListener(x -> {
                if (!f.opts.isEmpty()) {
                    new AlertDialog.Builder(ctx).setTitle(f.label)
                            .setItems(f.opts.toArray(new String[0]), (d, i) -> set(t, target, f.key, f.opts.get(i)))
                            .show();
                    return;
                }
                // The picker opens on today's date, not on the stored value.
                Calendar c = Calendar.getInstance();
                // Picker months start at 0, hence m + 1. Picking 2 January 2000 stores 2000-01-02,
                // or 2000-01 in month mode. Locale.US keeps the digits ASCII.
                new DatePickerDialog(ctx, (dp, y, m, d) -> set(t, target, f.key, "month".equals(mode)
                        ? String.format(Locale.US, "%d-%02d", y, m + 1)
                        : String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d)),
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            });
            parent.addView(t);
        } else {
            EditText et = new EditText(ctx);
            et.setInputType(inputType(f.inputType));
            et.setHint(f.ph);
            // The text is set before the watcher is attached, so the initial value causes no write
            // and no onChanged call.
            et.setText(v);
            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                // Every edit stores the whole current text under the key and notifies the
                // listener.
                @Override public void afterTextChanged(Editable s) { put(target, f.key, s.toString()); listener.onChanged(); }
            });
            parent.addView(et);
        }
        // A field with a non-empty sens text gets it shown as a warning-coloured note under the
        // input.
        if (!f.sens.isEmpty()) {
            TextView note = text(f.sens, R.style.Text_Hint, 2);
            note.setTextColor(ctx.getResources().getColor(R.color.warn));
            parent.addView(note);
        }
    }

    /**
     * The option and date pickers share this path: store the value, show it on the link, then
     * notify.
     */
    private void set(TextView t, JSONObject target, String key, String value) {
        put(target, key, value);
        t.setText(value);
        listener.onChanged();
    }

    /**
     * Unknown type names fall back to plain single-line text.
     */
    private static int inputType(String t) {
        switch (t) {
            case "number": return InputType.TYPE_CLASS_NUMBER;
            case "phone": return InputType.TYPE_CLASS_PHONE;
            case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "multiline": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            default: return InputType.TYPE_CLASS_TEXT;
        }
    }

    private TextView text(String s, int style, int topDp) {
        TextView t = new TextView(ctx);
        TextViewCompat.setTextAppearance(t, style);
        t.setText(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels using the screen density. For example, 24 dp at density 2 is 48
        // px.
        lp.topMargin = Math.round(topDp * ctx.getResources().getDisplayMetrics().density);
        t.setLayoutParams(lp);
        return t;
    }

    /** 可点的一行：选择器、新增、删除 */
    private TextView link(String s) {
        TextView t = text(s, R.style.Text_Section, 4);
        t.setTextColor(ctx.getResources().getColor(R.color.brand));
        // Adds 8 dp of vertical padding to make the clickable row taller.
        int p = Math.round(8 * ctx.getResources().getDisplayMetrics().density);
        t.setPadding(0, p, 0, p);
        return t;
    }

    /**
     * Same as Store.put: a JSONException from put is ignored.
     */
    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception ignored) {}
    }
}
