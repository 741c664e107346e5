/*
 * Shows how complete the current resume is, as a percentage with a progress bar and an advice
 * line, and lists the schema fields that are still empty. onCreateView starts an asynchronous
 * Schema.load and calls reload right away, so Store data appears before the field definitions
 * arrive; once the schema is ready, reload runs again and fills in the missing-field list.
 * MainActivity also calls reload through Refreshable after its data fetch. Tapping the list opens
 * ResumeEditActivity.
 */
package tech.mirivik.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Schema;
import tech.mirivik.app.data.Store;

/**
 * 求职助手：完善度百分比 + 缺失字段清单。
 */
public class JobFragment extends Fragment implements MainActivity.Refreshable {

    /**
     * Null until Schema.load succeeds; reload and Store.completion must cope with it being null.
     */
    private Schema schema;
    private TextView tvPct, tvAdvice, tvTodo, tvSub;
    private LinearProgressIndicator bar;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        View v = inf.inflate(R.layout.fragment_job, c, false);
        tvPct = v.findViewById(R.id.tvPct);
        tvAdvice = v.findViewById(R.id.tvAdvice);
        tvTodo = v.findViewById(R.id.tvTodo);
        tvSub = v.findViewById(R.id.tvJobSub);
        bar = v.findViewById(R.id.bar);
        // 「点这里直接去补」——缺失清单本身就是最好的入口
        tvTodo.setOnClickListener(x -> startActivity(
                new Intent(requireContext(), ResumeEditActivity.class)));
        // The callback only assigns the schema and redraws; a failure shows its message in the
        // list area.
        Schema.load(requireContext(), new Schema.Cb() {
            @Override public void ready(Schema s) { schema = s; reload(); }
            @Override public void fail(String msg) { if (isAdded()) tvTodo.setText(msg); }
        });
        // First pass runs without a schema, so the missing list shows a loading message until
        // ready() fires.
        reload();
        return v;
    }

    @Override
    public void reload() {
        // Callbacks can arrive after the fragment is gone, when every view field is stale. Inside
        // onCreateView getView() is still null, so the fields themselves are checked.
        if (!isAdded() || tvPct == null) return;
        // With no current resume, every widget is reset to an empty state and the rest of the
        // method is skipped.
        JSONObject cv = Store.current();
        if (cv == null) {
            tvSub.setText("还没有简历");
            tvPct.setText("0%");
            bar.setProgress(0);
            tvAdvice.setText("先在「简历」页新建一份，这里会告诉你还缺哪些项。");
            tvTodo.setText("暂无");
            return;
        }
        String name = cv.optString("name", "简历");
        tvSub.setText("基于「" + name + "」计算");

        // Called even while the schema is still null, so the percentage can show before the field
        // list does.
        int pct = Store.completion(cv, schema);
        tvPct.setText(pct + "%");
        bar.setProgress(pct);
        tvAdvice.setText(advice(pct));

        // The missing-field list needs the field definitions, so it waits for the schema.
        if (schema == null) { tvTodo.setText("字段定义加载中…"); return; }
        List<String> missing = missing(cv, schema);
        if (missing.isEmpty()) {
            tvTodo.setText("主要信息都已填写。剩下的是岗位相关的细节，投递前扫一眼即可。");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Caps the list at 10 lines; with 13 missing items, 10 are shown and the tail reads "… 还有
        // 3 项".
        int show = Math.min(missing.size(), 10);
        for (int i = 0; i < show; i++) {
            sb.append("· ").append(missing.get(i));
            if (i < show - 1) sb.append("\n");
        }
        if (missing.size() > show) sb.append("\n… 还有 ").append(missing.size() - show).append(" 项");
        // This prompt matches the click listener on tvTodo that opens the resume editor.
        sb.append("\n\n点这里直接去补");
        tvTodo.setText(sb.toString());
    }

    /**
     * Thresholds are checked from the top down, so 59 falls through 85 and 60 and gets the
     * 30-and-up message, and 29 gets the last one.
     */
    private String advice(int pct) {
        if (pct >= 85) return "信息相当完整了。投递前重点核对日期、下拉和照片三类别填错的地方。";
        if (pct >= 60) return "主体信息齐了。再补上经历和技能，识别填写时的命中率会明显提高。";
        if (pct >= 30) return "还处在半成品阶段，先把个人信息和教育背景填完，插件才填得动。";
        return "刚开始填。建议按「个人信息 → 教育背景 → 求职意向」的顺序走一遍。";
    }

    /**
     * 缺失字段：必填项排在前面并加标注，其余字段和空列表排在后面。照片和文件类字段不计。
     */
    private List<String> missing(JSONObject cv, Schema s) {
        List<String> req = new ArrayList<>();
        List<String> opt = new ArrayList<>();
        JSONObject fields = Store.fieldsOf(cv);
        // Photo and file fields are skipped because their values are not plain text.
        for (Schema.Field f : s.fields.values()) {
            if ("photo".equals(f.type) || "file".equals(f.type)) continue;
            String v = fields.optString(f.key, "");
            // A value made only of spaces counts as missing, the same as an absent key.
            if (v != null && v.trim().length() != 0) continue;
            // Required fields get a note appended and go into their own list, so they are shown
            // first.
            if (f.required) req.add(f.label + "（网申常必填）");
            else opt.add(f.label);
        }
        // A list section counts as missing when its array is absent or has no entries.
        for (Schema.ListDef l : s.lists.values()) {
            JSONArray a = fields.optJSONArray(l.key);
            if (a == null || a.length() == 0) opt.add(l.label);
        }
        // Final order is required fields, then optional fields, then empty list sections.
        req.addAll(opt);
        return req;
    }
}
