/*
 * Shows the account name, membership plan and app version, with fixed explanation dialogs and a
 * logout button. The name cached by Api.user() is shown at once, and load then asks the server
 * through Api.me to fill in the plan and replace the name. load runs when the view is created and
 * again on every onResume. Logout asks for confirmation, then returns through
 * MainActivity.forceLogout.
 */
package tech.mirivik.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Api;

/** 「我的」：账号、会员（只读）、说明、退出。 */
public class MeFragment extends Fragment {

    private TextView tvUser, tvPlan, tvVersion;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        View v = inf.inflate(R.layout.fragment_me, c, false);
        tvUser = v.findViewById(R.id.tvUser);
        tvPlan = v.findViewById(R.id.tvPlan);
        tvVersion = v.findViewById(R.id.tvVersion);

        // The locally stored name is shown until the server reply arrives.
        tvUser.setText(Api.user());
        tvPlan.setText("正在读取账号状态…");
        // The version text comes from a string resource, not from the package.
        tvVersion.setText("智简 App v" + getString(R.string.app_version_name));

        v.findViewById(R.id.btnLogout).setOnClickListener(x -> confirmLogout());

        // 激活码不在 App 内输入，这一行只弹说明
        v.findViewById(R.id.rowVip).setOnClickListener(x -> dialog("会员与激活码",
                "激活码在网页版「用户中心」里激活，App 内暂不支持输入。"
                + "激活后这里会显示专业版。\n\n"
                + "免费版：2 套简历、每日 1 次完整填写与 1 次 AI。"));
        // A fixed text dialog; the row does nothing else.
        v.findViewById(R.id.rowPrivacy).setOnClickListener(x -> dialog("隐私与数据说明",
                "· 简历在服务端以 AES-GCM 加密后存储，按账号隔离，仅本人登录可见。\n"
                + "· 本 App 只申请联网权限，不读取通讯录、位置、短信。\n"
                + "· 身份证号、证件照、家庭情况等敏感项，建议只在网申页面当场填写，不要长期留在云端。\n"
                + "· 需要删除云端数据，可在网页版用户中心或联系客服处理。"));

        // The first server request is sent as soon as the view exists.
        load();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 切回来时重新拉一次账号状态
        if (tvPlan != null) load();
    }

    private void load() {
        // Both callbacks check isAdded because the reply can arrive after the fragment is
        // detached.
        Api.me(new Api.Cb() {
            @Override public void ok(JSONObject j) {
                if (!isAdded()) return;
                // Falls back to the local name when the reply has no "user" key.
                String uname = j.optString("user", Api.user());
                boolean vip = j.optBoolean("vip", false);
                tvUser.setText(uname);
                tvPlan.setText(vip ? "专业版 · 不限简历份数与填写次数"
                        : "免费版 · 2 套简历");
                // A non-empty email is appended after the plan text, for example "免费版 · 2 套简历 · "
                // followed by the address.
                if (j.has("email") && j.optString("email").length() > 0) {
                    tvPlan.setText(tvPlan.getText() + " · " + j.optString("email"));
                }
            }
            @Override public void fail(String msg) {
                if (!isAdded()) return;
                // The error text replaces the loading line.
                tvPlan.setText("账号状态读取失败：" + msg);
            }
        });
    }

    private void confirmLogout() {
        new AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("退出后本机不再保留登录状态，简历仍在云端，重新登录即可看到。")
                .setPositiveButton("退出", (d, w) -> {
                    // forceLogout also calls Api.logout before opening the login screen.
                    Api.logout();
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).forceLogout();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shared helper for the fixed text dialogs, with a single dismiss button.
     */
    private void dialog(String title, String msg) {
        new AlertDialog.Builder(requireContext())
                .setTitle(title).setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }
}
