/*
 * Shows Store's resume profiles as a list on a home tab and lets the user create, open, make
 * current, duplicate, rename or delete them. The adapter reads Store.profiles() on every bind and
 * count, so each change is followed by notifyDataSetChanged and usually updateCount, then push
 * sends all of Store.data to the server. Opening a resume sets it current in Store and starts
 * ResumeEditActivity, which edits whatever Store reports as current. Swipe-to-refresh reloads
 * Store from the cloud, while the schema and membership flag arrive asynchronously and then
 * refresh the percentages and the count line.
 */
package tech.mirivik.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Api;
import tech.mirivik.app.data.Schema;
import tech.mirivik.app.data.Store;

/**
 * 简历列表 —— 首页 Tab。
 *  - 免费版最多 2 份简历，专业版不限量；超限提示升级；
 *  - 设为当前 / 复制 / 重命名 / 删除后立即推送。
 */
public class ResumeListFragment extends Fragment implements MainActivity.Refreshable {

    private Schema schema;
    private RecyclerView list;
    private SwipeRefreshLayout refresh;
    private LinearLayout empty;
    private TextView tvCount;
    private final Adapter adapter = new Adapter();
    /**
     * This flag gates atFreeLimit and the count wording; a failed vip request leaves it unchanged.
     */
    private boolean vip = false;     // 会员状态，拿不到默认按免费版算

    @Override public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle s) {
        View v = inf.inflate(R.layout.fragment_resume_list, parent, false);
        list = v.findViewById(R.id.list);
        refresh = v.findViewById(R.id.refresh);
        empty = v.findViewById(R.id.empty);
        tvCount = v.findViewById(R.id.tvCount);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        v.findViewById(R.id.btnNew).setOnClickListener(x -> newProfile());
        refresh.setColorSchemeResources(R.color.brand);
        refresh.setOnRefreshListener(() ->
                Store.load(requireContext(), new Api.Cb() {
                    @Override public void ok(JSONObject r) { refresh.setRefreshing(false); reload(); toast("已同步云端"); }
                    @Override public void fail(String msg) { refresh.setRefreshing(false); toast(msg); }
                }));

        Schema.load(requireContext(), new Schema.Cb() {
            // Completion percentages depend on the schema, so all rows are rebound once it
            // arrives.
            @Override public void ready(Schema sc) { schema = sc; adapter.notifyDataSetChanged(); updateCount(); }
            @Override public void fail(String m) { if (isAdded()) toast(m); }
        });
        Api.vip(new Api.Cb() {
            // The isAdded check keeps updateCount from touching views after the fragment has been
            // detached.
            @Override public void ok(JSONObject r) { vip = r.optBoolean("vip", false); if (isAdded()) updateCount(); }
            @Override public void fail(String m) {}
        });
        // This is the first fill of the list; reload's guard passes because tvCount was assigned
        // above.
        reload();
        return v;
    }

    @Override public void reload() {
        // reload can be called from MainActivity before the view exists, or after the fragment
        // is gone; inside onCreateView getView() is still null, so the fields themselves are checked.
        if (!isAdded() || tvCount == null) return;
        adapter.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        // With zero profiles, the empty view replaces the list; otherwise the text shows the count
        // plus the plan's limit.
        int n = Store.profiles().length();
        empty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        list.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
        tvCount.setText(n == 0 ? "先建一份简历开始" : "共 " + n + " 份" + (vip ? " · 专业版不限量" : " · 免费版最多 2 份"));
    }

    /**
     * Free users are capped at 2, so creating or duplicating is refused once 2 or more profiles
     * exist; VIP users are never capped.
     */
    private boolean atFreeLimit() { return !vip && Store.profiles().length() >= 2; }

    private void showLimit() {
        new AlertDialog.Builder(requireContext())
                .setTitle("免费版最多 2 份简历")
                .setMessage("需要同时维护多份简历（不同岗位各一份），可以到网页版用户中心升级专业版。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void newProfile() {
        // n is read before adding, so with 1 existing profile the new one is passed 2.
        int n = Store.profiles().length();
        if (atFreeLimit()) { showLimit(); return; }
        JSONObject p = Store.newProfile(n + 1);
        Store.add(p);
        adapter.notifyDataSetChanged();
        updateCount();
        push();
        // openEdit sets whatever Store.current() returns as current again, and returns without
        // opening anything if it is null.
        openEdit(Store.current());
    }

    private void openEdit(JSONObject p) {
        if (p == null) return;
        Store.setCurrent(p.optString("id"));
        startActivity(new Intent(requireContext(), ResumeEditActivity.class));
    }

    /**
     * This upload is fire-and-forget: success is silent, and a failure only shows a toast while
     * the fragment is still attached.
     */
    private void push() {
        Api.putProfiles(Store.data, new Api.Cb() {
            @Override public void ok(JSONObject r) {}
            @Override public void fail(String msg) { if (isAdded()) toast("保存失败：" + msg); }
        });
    }

    /**
     * Falls back to getContext when the fragment is not added, so a late callback can still show
     * its message if some context remains.
     */
    private void toast(String s) { if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show(); else if (getContext() != null) Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show(); }

    /** 更多操作：设为当前 / 复制 / 重命名 / 删除 */
    private void more(JSONObject p) {
        // The click handler branches on the index into this array, so reordering the items changes
        // which action runs.
        String[] items = {"设为当前使用", "复制一份", "重命名", "删除"};
        new AlertDialog.Builder(requireContext())
                .setTitle(p.optString("name", "简历"))
                .setItems(items, (d, i) -> {
                    // Rebinding redraws the active marker, which is read from Store.data's
                    // activeId; the count does not change, so updateCount is skipped.
                    if (i == 0) { Store.setCurrent(p.optString("id")); adapter.notifyDataSetChanged(); push(); }
                    else if (i == 1) {
                        if (atFreeLimit()) { showLimit(); return; }
                        Store.add(Store.duplicate(p, Store.profiles().length() + 1));
                        adapter.notifyDataSetChanged(); updateCount(); push();
                    } else if (i == 2) {
                        rename(p);
                    } else if (i == 3) {
                        // Deleting the last profile is refused, so this menu can never empty the
                        // list.
                        if (Store.profiles().length() <= 1) { toast("至少保留一份简历"); return; }
                        Store.remove(p); adapter.notifyDataSetChanged(); updateCount(); push();
                    }
                })
                .show();
    }

    private void rename(JSONObject p) {
        android.widget.EditText et = new android.widget.EditText(requireContext());
        et.setText(p.optString("name", ""));
        // Places the cursor after the existing name.
        et.setSelection(et.getText().length());
        new AlertDialog.Builder(requireContext())
                .setTitle("重命名").setView(et)
                .setPositiveButton("确定", (d, w) -> {
                    // The trimmed name is written straight into p, which the rows rebind from.
                    try { p.put("name", et.getText().toString().trim()); } catch (Exception ignored) {}
                    adapter.notifyDataSetChanged(); push();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Holds each row's views so binding does not search the layout again.
     */
    private static class VH extends RecyclerView.ViewHolder {
        TextView name, tag, active, time, pct, more;
        LinearProgressIndicator bar;
        VH(View v) {
            super(v);
            name = v.findViewById(R.id.tvName);
            tag = v.findViewById(R.id.tvTag);
            active = v.findViewById(R.id.tvActive);
            time = v.findViewById(R.id.tvTime);
            pct = v.findViewById(R.id.tvPct);
            more = v.findViewById(R.id.btnMore);
            bar = v.findViewById(R.id.bar);
        }
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_resume, p, false));
        }
        @Override public void onBindViewHolder(VH h, int i) {
            // Rows are read straight from Store by position; if there is no entry, the recycled
            // row keeps its old content.
            JSONObject p = Store.profiles().optJSONObject(i);
            if (p == null) return;
            // The active marker shows only on the row whose id matches activeId in Store.data.
            boolean on = p.optString("id").equals(Store.data.optString("activeId"));
            h.name.setText(p.optString("name", "简历"));
            h.tag.setText(p.optString("tag", "通用"));
            h.active.setVisibility(on ? View.VISIBLE : View.GONE);
            h.time.setText(Store.updatedText(p));
            int pc = Store.completion(p, schema);
            h.pct.setText(pc + "%");
            h.bar.setProgress(pc);
            // Listeners are reset on every bind so they capture the profile now at this position,
            // not the one the recycled view last showed.
            h.itemView.setOnClickListener(x -> openEdit(p));
            h.more.setOnClickListener(x -> more(p));
            h.itemView.setOnLongClickListener(x -> { more(p); return true; });
        }
        @Override public int getItemCount() { return Store.profiles().length(); }
    }
}
