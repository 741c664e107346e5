/*
 * Exercises the résumé list on the main screen. It covers numbered creation up to the free limit
 * of two, what each row shows, the more and long-press menus, pull to refresh, reloading after
 * logging in again, and the job tab's completion summary. Menu items are picked by position. The
 * steps below rely on this order: 0 makes a résumé current, 1 duplicates, 2 renames, 3 deletes.
 */
package tech.mirivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tech.mirivik.app.data.Api;
import tech.mirivik.app.data.Store;
import tech.mirivik.app.ui.MainActivity;
import tech.mirivik.app.ui.ResumeEditActivity;

public class ResumeListTest extends AppTestBase {

    static View row(MainActivity main, int i) {
        RecyclerView list = main.findViewById(R.id.list);
        // Waits until the RecyclerView has laid out row i. getChildAt returns an on-screen child,
        // which matches the adapter position while all rows fit.
        until(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    static String rowText(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    static void choose(int item) { ((AlertDialog) dialog()).getListView().performItemClick(null, item, item); }

    @Test public void newResumeIsNumberedBecomesCurrentAndOpensEditorUpToTheFreeLimit() {
        MainActivity main = logIn(true, newUser());
        assertEquals("先建一份简历开始", text(main, R.id.tvCount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        for (int n = 1; n <= 2; n++) {
            main.findViewById(R.id.btnNew).performClick();
            // Each new résumé opens the editor. follow consumes that start, so the next turn sees
            // only its own.
            follow(main, ResumeEditActivity.class);
            assertEquals("简历 " + n, Store.current().optString("name"));
        }
        // A third résumé would pass the limit of two, so a dialog appears and the count stays at
        // 2.
        main.findViewById(R.id.btnNew).performClick();
        assertEquals("免费版最多 2 份简历", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(2, Store.profiles().length());
    }

    @Test public void listShowsNameTagActiveMarkTimeAndCompleteness() {
        MainActivity main = logIn(true, newUser());
        main.findViewById(R.id.btnNew).performClick();
        main.findViewById(R.id.btnNew).performClick();
        View first = row(main, 0), second = row(main, 1);
        assertEquals("简历 1 通用 0%", rowText(first, R.id.tvName) + " " + rowText(first, R.id.tvTag) + " " + rowText(first, R.id.tvPct));
        assertTrue(rowText(first, R.id.tvTime).startsWith("更新于 "));
        // The second, newer résumé became current when it was added, so only its row shows the
        // active mark.
        assertEquals(View.GONE, first.findViewById(R.id.tvActive).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.tvActive).getVisibility());
        assertEquals("共 2 份 · 免费版最多 2 份", text(main, R.id.tvCount));
    }

    @Test public void moreMenuActsAndPushesEachChange() {
        MainActivity main = logIn(true, newUser());
        main.findViewById(R.id.btnNew).performClick();
        row(main, 0).findViewById(R.id.btnMore).performClick();
        choose(1);
        assertEquals("简历 1 副本", Store.current().optString("name"));
        row(main, 0).performLongClick();
        // A second duplicate would make three résumés, so the free-limit dialog appears instead.
        choose(1);
        assertEquals("免费版最多 2 份简历", dialogText(androidx.appcompat.R.id.alertTitle));

        row(main, 0).performLongClick();
        choose(2);
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("前端岗");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rowText(row(main, 0), R.id.tvName).equals("前端岗"));
        row(main, 0).performLongClick();
        choose(0);
        assertEquals("前端岗", Store.current().optString("name"));

        row(main, 1).performLongClick();
        choose(3);
        row(main, 0).performLongClick();
        // Deleting row 1 leaves one résumé, and deleting that last one is refused with a toast.
        choose(3);
        assertEquals("至少保留一份简历", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.profiles().length());
        // Waits until the server's document matches the local one, showing each menu action was
        // pushed.
        until(() -> cloud().toString().equals(Store.data.toString()));
    }

    @Test public void pullToRefreshBringsTheCloudCopy() throws Exception {
        MainActivity main = logIn(true, newUser());
        // Writes a document straight to the server, so the app's local copy differs until a
        // refresh.
        Api.putProfiles(new JSONObject("{\"profiles\":[{\"id\":\"w1\",\"name\":\"网页版建的\"}],\"activeId\":\"w1\"}"), null);
        until(() -> cloud().has("profiles"));

        ViewGroup refresh = main.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 640 in 40-pixel steps, long enough for the refresh gesture to fire.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 640, 0));

        // The refresh starts where the spinner's animation ends. The host draws no frames of its
        // own, so the animation is dated back and the screen drawn: its last frame, then its end.
        for (int i = 0; i < refresh.getChildCount(); i++)
            if (refresh.getChildAt(i).getAnimation() != null) refresh.getChildAt(i).getAnimation().setStartTime(-10_000);
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(canvas);
        screen.draw(canvas);
        until(() -> "已同步云端".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("网页版建的", rowText(row(main, 0), R.id.tvName));
        // The count text now reflects the single résumé that came from the server.
        assertEquals("共 1 份 · 免费版最多 2 份", text(main, R.id.tvCount));
    }

    @Test public void logOutAndInBringsTheSameResumesBack() {
        String user = newUser();
        MainActivity main = logIn(true, user);
        for (int n = 1; n <= 2; n++) {
            main.findViewById(R.id.btnNew).performClick();
            int count = n;
            // Each push must reach the server before the next résumé is created, so the server
            // ends up holding both.
            until(() -> cloud().optJSONArray("profiles").length() == count);
        }
        String before = Store.data.toString();
        Store.data = new JSONObject();
        logIn(false, user);
        // Comparing the text form also checks the order of the résumés and activeId.
        assertEquals(before, Store.data.toString());
    }

    @Test public void jobTabShowsCompletionAdviceAndMissingListThatOpensTheEditor() {
        MainActivity main = logIn(true, newUser());
        tab(main, R.id.nav_job);
        // With no résumé, the job tab shows this placeholder instead of a score.
        assertEquals("还没有简历", text(main, R.id.tvJobSub));
        tab(main, R.id.nav_resume);
        main.findViewById(R.id.btnNew).performClick();
        tab(main, R.id.nav_job);
        assertEquals("基于「简历 1」计算", text(main, R.id.tvJobSub));
        assertTrue(text(main, R.id.tvAdvice).startsWith("刚开始填"));
        // The missing list fills in after a server reply, hence until. The required fields come
        // first, each tagged as often required.
        until(() -> text(main, R.id.tvTodo).startsWith("· 姓名（网申常必填）\n· 手机号（网申常必填）\n· 意向岗位（网申常必填）\n· 性别"));
        assertEquals("0%", text(main, R.id.tvPct));
        // Tapping the missing list opens the editor.
        main.findViewById(R.id.tvTodo).performClick();
        follow(main, ResumeEditActivity.class);
    }
}
