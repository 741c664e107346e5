/*
 * Hosts the three bottom-bar tabs and drives startup. A missing session sends the user to
 * LoginActivity. Otherwise the resume list is shown, then Store.load fetches data; success and
 * failure both hide the splash and call reload on the visible fragment if it implements
 * Refreshable. A 1.4-second timer also hides the splash in case the callback is late.
 */
package tech.mirivik.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;

import tech.mirivik.app.R;
import tech.mirivik.app.data.Api;
import tech.mirivik.app.data.Store;

/** 三个底栏 tab：简历 / 求职 / 我。 */
public class MainActivity extends AppCompatActivity {

    /**
     * JobFragment implements this; refreshCurrent calls it after the startup fetch.
     */
    public interface Refreshable { void reload(); }

    private BottomNavigationView nav;
    private View splash;
    /**
     * Selected menu item id, used to ignore reselection and saved across recreation under "tab".
     */
    private int tab = R.id.nav_resume;
    /**
     * Guards hideSplash, which both the data callback and the timer can call.
     */
    private boolean splashDone = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        // goLogin also finishes this activity, so nothing else in onCreate runs.
        if (!Api.loggedIn()) { goLogin(); return; }

        setContentView(R.layout.activity_main);
        splash = findViewById(R.id.splash);

        nav = findViewById(R.id.nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == tab) return true;   // 同页点击不重建
            tab = id;
            // Each tab switch builds a new fragment instance.
            if (id == R.id.nav_resume) show(new ResumeListFragment());
            else if (id == R.id.nav_job) show(new JobFragment());
            else show(new MeFragment());
            return true;
        });
        // 先显示简历列表，再拉数据刷新；重建时保留恢复的页面和 tab
        if (b == null) show(new ResumeListFragment());
        else tab = b.getInt("tab", tab);
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", tab);
    }

    /** 启动拉数据。成败都关掉 splash 并刷新当前页。 */
    private void loadData() {
        Store.load(this, new Api.Cb() {
            // Both outcomes do the same thing, so the current page redraws with whatever Store
            // holds.
            @Override public void ok(JSONObject j) { hideSplash(); refreshCurrent(); }
            @Override public void fail(String msg) { hideSplash(); refreshCurrent(); }
        });
        // 兜底：1.4 秒后无论回调是否到达都关掉 splash
        splash.postDelayed(this::hideSplash, 1400);
    }

    /** 数据回来后当前页要刷一遍，否则用户看到的还是空列表。 */
    private void refreshCurrent() {
        // Only the fragment in the container is refreshed; JobFragment is the only Refreshable in
        // this code.
        Object f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof Refreshable) ((Refreshable) f).reload();
    }

    private void hideSplash() {
        // Returns on the second call, so the fade runs once whichever trigger comes first.
        if (splashDone || splash == null) return;
        splashDone = true;
        splash.animate().alpha(0f).setDuration(240).withEndAction(() ->
                splash.setVisibility(View.GONE)).start();
    }

    private void show(Fragment f) {
        // commitAllowingStateLoss lets a tab switch go through even after the activity state has
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f).commitAllowingStateLoss();
    }

    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /** 给 Fragment 用：退出登录并回到登录页。 */
    public void forceLogout() {
        // Clears the session, then replaces this activity with the login screen.
        Api.logout();
        goLogin();
    }
}
