/*
 * Lets the user edit the current resume: onCreate takes the profile from Store.current(), loads
 * the Schema, and once it is ready render has FormBuilder fill the form container, with this
 * activity as the listener for changes and file picks. Each change refreshes the completion
 * percentage. Each pick runs through pickFile, the shared picker launcher and readAsDataUrl, which
 * hands a data: URL back to the form field. Saving writes the trimmed name into the profile,
 * touches it and pushes all of Store.data to the server; it can be triggered by the save button,
 * the back button or system back.
 */
package tech.mirivik.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Api;
import tech.mirivik.app.data.Schema;
import tech.mirivik.app.data.Store;

/**
 * 简历编辑界面。表单由 Schema 生成，保存时推送到服务器；
 * 文件/图片读成 data:URL 交给表单字段。
 */
public class ResumeEditActivity extends AppCompatActivity implements FormBuilder.Listener {

    private TextInputEditText etName;
    private TextView tvPct;
    private ProgressBar progress;
    private LinearLayout form;
    private MaterialButton btnSave;

    private Schema schema;
    private JSONObject profile;

    // —— 文件/图片选择 ——
    private FormBuilder.OnPicked pendingCb;
    private Schema.Field pendingField;
    /**
     * pickFile stores the field and callback before launching; this result handler reads them and
     * clears both on every path, so a cancelled or failed pick leaves no stale callback for the
     * next pick.
     */
    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), res -> {
                if (pendingCb == null) return;
                if (res.getResultCode() != RESULT_OK || res.getData() == null || res.getData().getData() == null) {
                    pendingCb = null; pendingField = null; return;
                }
                Uri uri = res.getData().getData();
                // Only photo-type fields take the downscaled JPEG path; a null field falls back to
                // reading the raw bytes.
                boolean isPhoto = pendingField != null && "photo".equals(pendingField.type);
                String url = readAsDataUrl(uri, isPhoto);
                String name = fileName(uri);
                if (url == null) toast("读取失败，换一张试试");
                else if (pendingCb != null) pendingCb.done(url, url.length() == 0 ? null : name);
                pendingCb = null; pendingField = null;
            });

    /**
     * Set as soon as a save starts and cleared again only if the push fails, so onBackPressed
     * skips a second push once one has succeeded or is still in flight.
     */
    private boolean saved = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Api.init(this);
        setContentView(R.layout.activity_resume_edit);

        etName = findViewById(R.id.etName);
        tvPct = findViewById(R.id.tvPct);
        progress = findViewById(R.id.progress);
        form = findViewById(R.id.form);
        btnSave = findViewById(R.id.btnSave);

        profile = Store.current();
        // Without a current profile there is nothing to bind, so the activity closes before wiring
        // listeners or loading the schema.
        if (profile == null) { toast("没有可编辑的简历"); finish(); return; }
        etName.setText(profile.optString("name", ""));

        // save(false) neither locks the button nor finishes from its callback, so the activity
        // closes at once and the upload result can only appear as a toast.
        findViewById(R.id.btnBack).setOnClickListener(v -> { save(false); finish(); });
        btnSave.setOnClickListener(v -> save(true));

        Schema.load(this, new Schema.Cb() {
            @Override public void ready(Schema s2) {
                schema = s2; progress.setVisibility(View.GONE); render();
            }
            @Override public void fail(String msg) { progress.setVisibility(View.GONE); toast(msg); }
        });
        // render clears the form before building, so if the schema is already set here, a second
        // render rebuilds the fields rather than duplicating them.
        if (schema != null) render();
    }

    private void render() {
        if (schema == null) return;
        form.removeAllViews();
        new FormBuilder(this, schema, Store.fieldsOf(profile), form, this).build();
        updatePct();
    }

    private void updatePct() {
        if (schema == null) return;
        tvPct.setText(Store.completion(profile, schema) + "%");
    }

    @Override public void onChanged() { updatePct(); }

    @Override public void pickFile(Schema.Field field, FormBuilder.OnPicked cb) {
        pendingField = field;
        pendingCb = cb;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("photo".equals(field.type) ? "image/*" : "*/*");
        try { picker.launch(Intent.createChooser(i, "选择文件")); }
        catch (Exception e) { toast("没有可用的文件管理器"); pendingCb = null; pendingField = null; }
    }

    /** 保存：更新姓名后推送到服务器 */
    private void save(boolean finish) {
        // Nothing is pushed until the schema has loaded, so leaving before then sends nothing to
        // the server.
        if (schema == null) return;
        String name = etName.getText() == null ? "" : etName.getText().toString().trim();
        // An empty or blank name keeps the previous name instead of clearing it.
        try { if (name.length() > 0) profile.put("name", name); } catch (Exception ignored) {}
        Store.touch(profile);
        saved = true;
        Api.Cb cb = new Api.Cb() {
            @Override public void ok(JSONObject r) {
                idle();
                if (finish) { toast("已保存，电脑端和插件读到的就是这一份"); ResumeEditActivity.this.finish(); }
            }
            @Override public void fail(String msg) {
                idle();
                saved = false;
                toast("保存失败：" + msg);
            }
        };
        // The whole Store.data is sent, not only this profile, so every resume is uploaded
        // together.
        Api.putProfiles(Store.data, cb);
        // The button is locked only for an explicit save; idle unlocks it in both the success and
        // the failure callback.
        if (finish) { btnSave.setEnabled(false); btnSave.setText("保存中…"); }
    }

    private void idle() { btnSave.setEnabled(true); btnSave.setText("保存"); }

    @Override public void onBackPressed() { if (!saved) save(false); super.onBackPressed(); }

    /** 读文件为 data:URL。图片缩到最长边 1000px 内、JPEG 82；其他文件上限 2MB。 */
    private String readAsDataUrl(Uri uri, boolean asPhoto) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            if (asPhoto) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opt);
                is.close();
                // The first pass decodes only the bounds and consumes the stream, which is why the
                // stream is closed here and reopened below for the real decode.
                int max = Math.max(opt.outWidth, opt.outHeight);
                int sample = 1;
                while (max / sample > 1400) sample *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sample;
                is = getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is, null, o2);
                is.close();
                if (bmp == null) return null;
                int w = bmp.getWidth(), h = bmp.getHeight();
                int m = Math.max(w, h);
                // Scales the long side down to exactly 1000 while keeping the aspect ratio. For
                // example, 1500x1000 uses f = 0.6667, giving 1000x667 after rounding 666.67.
                if (m > 1000) {
                    float f = 1000f / m;
                    bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * f), Math.round(h * f), true);
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, bo);
                bmp.recycle();
                return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
            } else {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                long total = 0;
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    // The running total is checked before each write, so anything over 2,097,152
                    // bytes returns null and the picker shows the read-failed toast; a file of
                    // exactly that size passes.
                    if (total > 2 * 1024 * 1024) { is.close(); return null; }
                    bo.write(buf, 0, n);
                }
                is.close();
                String mime = getContentResolver().getType(uri);
                // This fallback applies when the provider reports no type for the URI.
                if (mime == null) mime = "application/octet-stream";
                return "data:" + mime + ";base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
            }
        } catch (Exception e) { return null; }
    }

    private String fileName(Uri uri) {
        try {
            // Asks the content provider for the display name. Returns an empty string when there
            // is no cursor, no DISPLAY_NAME column or no row, or when the query throws.
            android.database.Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (c.moveToFirst() && col >= 0) { String name = c.getString(col); c.close(); return name; }
                c.close();
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
