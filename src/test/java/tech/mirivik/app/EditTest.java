/*
 * Drives the résumé editor through its screens. It opens a new account's first résumé and fills
 * text, option, date and list fields. It then checks the completion label, and what the server
 * returns after saving and logging in again. find flattens the form one level into the list boxes
 * and locates each widget relative to its label, so these tests depend on the view order
 * FormBuilder produces. Photo and file picks are answered by replying to the activity's chooser
 * request.
 */
package tech.mirivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tech.mirivik.app.data.Store;
import tech.mirivik.app.ui.MainActivity;
import tech.mirivik.app.ui.ResumeEditActivity;

public class EditTest extends AppTestBase {

    /** A new account's first résumé, open in the editor once its form is built. */
    static ResumeEditActivity openNew(String user) {
        MainActivity main = logIn(true, user);
        main.findViewById(R.id.btnNew).performClick();
        ResumeEditActivity ed = follow(main, ResumeEditActivity.class);
        // The progress view disappears once the form has been built.
        until(() -> ed.findViewById(R.id.progress).getVisibility() == View.GONE);
        return ed;
    }

    /** The view {@code offset} places after the first one in the form that reads {@code text}. */
    static TextView find(Activity ed, String text, int offset) {
        ViewGroup form = ed.findViewById(R.id.form);
        List<View> all = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++) {
            // Only one level is flattened. List boxes are direct children of the form, so their
            // rows sit in line with the top-level fields.
            View v = form.getChildAt(i);
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) all.add(((ViewGroup) v).getChildAt(j));
            else all.add(v);
        }
        for (int i = 0; i < all.size(); i++)
            if (((TextView) all.get(i)).getText().toString().equals(text)) return (TextView) all.get(i + offset);
        throw new AssertionError("no " + text);
    }

    /**
     * Runs the main looper after the click so dialogs and redraws are in place.
     */
    static void click(View v) { v.performClick(); until(() -> true); }

    static void date(int y, int m, int d) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Months are 0-based, as in the picker, so (2000, 0, 2) means 2 January 2000.
        picker.updateDate(y, m, d);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test public void formTakesEachKindOfValueAndSaveKeepsItInTheCloud() {
        String user = newUser();
        ResumeEditActivity ed = openNew(user);
        assertEquals("0%", text(ed, R.id.tvPct));
        find(ed, "姓名 *", 1).setText("张三");
        click(find(ed, "性别", 1));
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        click(find(ed, "出生日期", 1));
        date(2000, 0, 2);
        click(find(ed, "最快到岗", 1));
        // 最快到岗 is a month field, so (2025, 6, 1) is stored as 2025-07 and the day is dropped.
        date(2025, 6, 1);
        click(find(ed, "＋ 添加教育经历", 0));
        click(find(ed, "＋ 添加教育经历", 0));
        find(ed, "学校 *", 1).setText("一中");
        // The first entry, holding 一中, is deleted. The empty second entry is left as the only one,
        // and is then filled with 二中.
        click(find(ed, "删除这一条", 0));
        find(ed, "学校 *", 1).setText("二中");
        // 29% is 5 of 17 filled: name, gender, birth, arrival and school, and 500 / 17 = 29.
        assertEquals("29%", text(ed, R.id.tvPct));

        click(ed.findViewById(R.id.btnSave));
        until(ed::isFinishing);
        assertEquals("已保存，电脑端和插件读到的就是这一份", ShadowToast.getTextOfLatestToast());
        // Emptying the local document makes the check below read only what logging in pulls from
        // the server.
        Store.data = new JSONObject();
        logIn(false, user);
        JSONObject f = Store.fieldsOf(Store.current());
        assertEquals("张三 女 2000-01-02 2025-07 [{\"school\":\"二中\"}]", f.optString("name") + " " + f.optString("gender") + " "
                + f.optString("birth") + " " + f.optString("arrival") + " " + f.optJSONArray("education"));
    }

    static void pick(ResumeEditActivity ed, String button, File file) {
        click(find(ed, button, 0));
        // The editor starts a chooser for a result. The test replies with the file's URI as the
        // picked item.
        Intent chooser = shadowOf(ed).getNextStartedActivityForResult().intent;
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> true);
    }

    @Test public void photoComesBackAsScaledJpegAndFileOver2MbIsRefused() throws Exception {
        ResumeEditActivity ed = openNew(newUser());
        JSONObject f = Store.fieldsOf(Store.current());
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The PNG is 1400x700. It is expected back as 1000x500, which keeps the 2:1 ratio.
            Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(ed, "选择照片", photo);
        String url = f.getString("photo");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("1000x500", back.getWidth() + "x" + back.getHeight());

        File file = File.createTempFile("resume", ".pdf");
        // This file is one byte over 2 MiB. It is refused with a toast, and nothing is stored
        // under resumeFile.
        Files.write(file.toPath(), new byte[2 * 1024 * 1024 + 1]);
        pick(ed, "选择文件", file);
        assertEquals("读取失败，换一张试试", ShadowToast.getTextOfLatestToast());
        assertFalse(f.has("resumeFile"));
        // The three bytes "pdf" encode to cGRm, so the data URL must end with it.
        Files.write(file.toPath(), "pdf".getBytes());
        pick(ed, "选择文件", file);
        assertTrue(f.getString("resumeFile").endsWith(";base64,cGRm"));
    }

    @Test public void backSavesTheEdit() {
        ResumeEditActivity ed = openNew(newUser());
        ((TextView) ed.findViewById(R.id.etName)).setText("产品岗");
        ed.findViewById(R.id.btnBack).performClick();
        // The activity is finishing at once, but the push reaches the server later, so the server
        // copy is polled.
        assertTrue(ed.isFinishing());
        until(() -> cloud().toString().contains("产品岗"));
    }
}
