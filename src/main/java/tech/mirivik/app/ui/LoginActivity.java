/*
 * One screen handles both login and registration. onCreate sends an already logged-in user
 * straight to MainActivity. Otherwise the switch button flips registerMode, which changes the
 * button labels and decides which Api call submit makes. submit validates the input, locks the
 * buttons with setBusy, and on success stores the returned token with Api.saveSession before
 * opening MainActivity.
 */
package tech.mirivik.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Api;

/** 登录 / 注册 同页：都是账号 + 密码，切换模式决定调用注册还是登录接口。 */
public class LoginActivity extends AppCompatActivity {

    private TextInputLayout tilUser, tilPass;
    private TextInputEditText etUser, etPass;
    private MaterialButton btnGo, btnSwitch;
    private TextView tip;
    /**
     * False means login; the switch button toggles it.
     */
    private boolean registerMode = false;
    /**
     * Set while a request is in flight so repeated taps on the submit button are ignored.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        // Api.init must run before the session check.
        if (Api.loggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        tilUser = findViewById(R.id.tilUser);
        tilPass = findViewById(R.id.tilPass);
        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        btnGo = findViewById(R.id.btnGo);
        btnSwitch = findViewById(R.id.btnSwitch);

        btnGo.setOnClickListener(v -> submit());
        // Only labels change here; submit reads the flag when it runs.
        btnSwitch.setOnClickListener(v -> {
            registerMode = !registerMode;
            btnGo.setText(registerMode ? "注册并登录" : "登录");
            btnSwitch.setText(registerMode
                    ? "已有账号？去登录"
                    : "还没有账号？注册一个");
        });
        etUser.setHint("注册时的账号");
    }

    private void submit() {
        if (busy) return;
        // The username is trimmed but the password is kept exactly as typed.
        String user = etUser.getText() == null ? "" : etUser.getText().toString().trim();
        String pass = etPass.getText() == null ? "" : etPass.getText().toString();
        // Clears old errors so only the current problem is shown.
        tilUser.setError(null); tilPass.setError(null);
        if (TextUtils.isEmpty(user)) { tilUser.setError("请输入账号"); return; }
        // The format rule applies only when registering; login accepts any non-empty username.
        if (registerMode && !user.matches("[A-Za-z0-9_]{3,16}")) {
            tilUser.setError("3-16 位字母、数字或下划线"); return;
        }
        // The minimum of six characters applies in both modes.
        if (pass.length() < 6) { tilPass.setError("密码至少 6 位"); return; }

        setBusy(true);
        Api.Cb cb = new Api.Cb() {
            @Override public void ok(JSONObject j) {
                String token = j.optString("token", "");
                // A success response without a token is treated as a failure, and the form is
                // unlocked for another try.
                if (TextUtils.isEmpty(token)) {
                    setBusy(false); tilPass.setError("没拿到登录凭证，请重试"); return;
                }
                // The session is saved before MainActivity starts, since its onCreate checks
                // Api.loggedIn().
                Api.saveSession(LoginActivity.this, token, user);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
            // The server message goes under the password field.
            @Override public void fail(String msg) { setBusy(false); tilPass.setError(msg); }
        };
        if (registerMode) Api.register(user, pass, cb);
        else Api.login(user, pass, cb);
    }

    /**
     * Restores the submit label that matches the current mode when the lock is released.
     */
    private void setBusy(boolean v) {
        busy = v;
        btnGo.setEnabled(!v);
        btnGo.setText(v ? "请稍候…" : (registerMode ? "注册并登录" : "登录"));
        findViewById(R.id.btnSwitch).setEnabled(!v);
    }
}
