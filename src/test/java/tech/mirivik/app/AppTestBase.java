package tech.mirivik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.ResumeServer;
import tech.mirivik.app.data.Api;
import tech.mirivik.app.data.Store;
import tech.mirivik.app.ui.LoginActivity;
import tech.mirivik.app.ui.MainActivity;

/** The app as a phone runs it, against the server's stand-in at base_url. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static HttpServer server;
    private static int accounts;

    @Before public void freshStart() throws IOException {
        if (server == null) server = ResumeServer.start(port());
        Store.data = new JSONObject();
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static int port() { return Uri.parse(context().getString(R.string.base_url)).getPort(); }

    /** Runs the main looper and its clock, at least once, until cond holds: Api's replies come from other threads. */
    static void until(BooleanSupplier cond) {
        int i = 0;
        do {
            if (i++ > 400) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (!cond.getAsBoolean());
    }

    /** Starts the activity that {@code from} starts, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String error(Activity a, int id) { return String.valueOf(((TextInputLayout) a.findViewById(id)).getError()); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String dialogText(int id) { return ((TextView) dialog().findViewById(id)).getText().toString(); }

    /** Types the account into the login screen and presses its button. */
    static void type(LoginActivity login, String user, String pass) {
        ((TextView) login.findViewById(R.id.etUser)).setText(user);
        ((TextView) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnGo).performClick();
    }

    static String newUser() { return "u" + System.currentTimeMillis() % 100000000 + "_" + accounts++; }

    /** Logs in, or registers, through the login screen; returns the main screen once its data is in. */
    static MainActivity logIn(boolean register, String user) {
        Api.logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        while (shadowOf(login).getNextStartedActivity() != null) continue;  // the app's earlier starts
        if (register) login.findViewById(R.id.btnSwitch).performClick();
        JSONObject before = Store.data;
        type(login, user, "secret1");
        MainActivity main = follow(login, MainActivity.class);
        until(() -> Store.data != before && main.findViewById(R.id.splash).getVisibility() == View.GONE);
        return main;
    }

    static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.nav)).setSelectedItemId(id);
        until(() -> true);
    }

    /** The profile document that the server holds for the account logged in now. */
    static JSONObject cloud() {
        JSONObject[] got = {null};
        Api.getProfiles(new Api.Cb() {
            @Override public void ok(JSONObject j) { got[0] = j.optJSONObject("data"); }
            @Override public void fail(String msg) { throw new AssertionError(msg); }
        });
        until(() -> got[0] != null);
        return got[0];
    }
}
