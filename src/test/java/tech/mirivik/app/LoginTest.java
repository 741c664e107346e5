/*
 * Exercises login, registration and the account screens against the local server. Launching while
 * not logged in leads to the login screen. Input rules are checked under the fields, and the
 * server's errors for a taken name, a wrong password and a stale token are shown. It also checks
 * that the selected tab survives recreation, and that the account tab logs out after confirming.
 * Most tests register a fresh account from newUser, so data on the shared server does not carry
 * over between them.
 */
package tech.mirivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tech.mirivik.app.data.Api;
import tech.mirivik.app.ui.LoginActivity;
import tech.mirivik.app.ui.MainActivity;

public class LoginTest extends AppTestBase {

    @Test public void launcherShowsLoginThenRegisterOpensThreeTabs() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Starting MainActivity from the launcher intent is expected to forward to LoginActivity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        LoginActivity login = follow(first, LoginActivity.class);
        for (int id : new int[] {R.id.tilUser, R.id.tilPass, R.id.btnGo, R.id.btnSwitch})
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());

        Menu tabs = ((BottomNavigationView) logIn(true, newUser()).findViewById(R.id.nav)).getMenu();
        assertEquals("简历 求职 我的", tabs.getItem(0).getTitle() + " " + tabs.getItem(1).getTitle() + " " + tabs.getItem(2).getTitle());
    }

    @Test public void registerRefusesBadNameShortPasswordAndTakenName() {
        String taken = newUser();
        logIn(true, taken);
        Api.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSwitch).performClick();
        // No until here: these two rules are checked on the device before any request is sent.
        type(login, "a!", "secret1");
        assertEquals("3-16 位字母、数字或下划线", error(login, R.id.tilUser));
        type(login, newUser(), "12345");
        assertEquals("密码至少 6 位", error(login, R.id.tilPass));
        type(login, taken, "secret1");
        // Whether a name is taken is known only to the server, so the test waits for its reply.
        until(() -> error(login, R.id.tilPass).equals("该账号已被注册"));
    }

    @Test public void wrongPasswordShowsServerMessageUnderPassword() {
        String user = newUser();
        logIn(true, user);
        Api.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, user, "wrong-pass");
        until(() -> error(login, R.id.tilPass).equals("账号或密码错误"));
        // After the failed request the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.btnGo).isEnabled());
        logIn(false, user);
        assertTrue(Api.loggedIn());
    }

    /** Asks for the account with the given token held; returns how the request failed. */
    private static String meFailureWith(String token) {
        // Saves a session whose token the server does not recognise.
        Api.saveSession(context(), token, "nobody");
        String[] failed = {null};
        Api.me(new Api.Cb() {
            @Override public void ok(JSONObject j) { failed[0] = "no"; }
            @Override public void fail(String msg) { failed[0] = msg; }
        });
        until(() -> failed[0] != null);
        return failed[0];
    }

    @Test public void staleTokenIsRefusedAndTheSessionDropped() {
        Api.init(context());
        assertEquals("登录状态已失效，请重新登录", meFailureWith("stale-token"));
        assertFalse(Api.loggedIn());

        // A 401 with no JSON body, as a gateway sends it, drops the session too.
        server.createContext("/api/me", ex -> { ex.sendResponseHeaders(401, -1); ex.close(); });
        // The 401 handler is removed in finally so later tests reach the server's own /api/me
        // again.
        try {
            assertEquals("登录状态已失效，请重新登录", meFailureWith("expired-token"));
            assertFalse(Api.loggedIn());
        } finally {
            server.removeContext("/api/me");
        }
    }

    @Test public void recreatedMainScreenKeepsTheTabAndItsPage() {
        logIn(true, newUser());
        // This MainActivity is built directly, without going through login, and runs on the
        // session logIn just saved.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tab(main.get(), R.id.nav_job);
        MainActivity again = main.recreate().get();
        until(() -> true);
        assertEquals(R.id.nav_job, ((BottomNavigationView) again.findViewById(R.id.nav)).getSelectedItemId());
        // tvJobSub exists only on the job page, so finding it shows the page was restored, not
        // just the menu selection.
        assertTrue(again.findViewById(R.id.tvJobSub) != null);
        tab(again, R.id.nav_resume);
        assertTrue(again.findViewById(R.id.btnNew) != null);
    }

    @Test public void meTabShowsAccountAndNotesAndLogsOutAfterConfirming() {
        String user = newUser();
        MainActivity main = logIn(true, user);
        tab(main, R.id.nav_me);
        // The plan line fills in after a server reply, hence until.
        until(() -> text(main, R.id.tvPlan).equals("免费版 · 2 套简历"));
        assertEquals(user, text(main, R.id.tvUser));
        assertEquals("智简 App v2.0", text(main, R.id.tvVersion));
        main.findViewById(R.id.rowVip).performClick();
        assertTrue(dialogText(android.R.id.message).startsWith("激活码在网页版"));
        main.findViewById(R.id.rowPrivacy).performClick();
        assertTrue(dialogText(android.R.id.message).contains("AES-GCM"));

        main.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must lead back to the login screen and clear the session.
        follow(main, LoginActivity.class);
        assertFalse(Api.loggedIn());
    }
}
