/*
 * Runs the app's main screen: four main tabs and three overlay pages (settings, points history,
 * mall) live as single fragment instances inside nav_host_fragment and are switched by hide/show
 * transactions that commit at once, never replaced or put on a back stack. overlayFragment names
 * the overlay on top, or is null for a plain tab; it drives the title bar and back handling and is
 * the only screen state this class saves across recreation. Back unwinds in steps: mall page
 * history, then overlay to the profile tab, then any tab to home, then the default action. Startup
 * also applies the saved night mode and starts a background session ping and an update check.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.ApiResult;
import com.bratelio.sleep_detective.network.TokenManager;
import com.bratelio.sleep_detective.update.UpdateInfo;
import com.bratelio.sleep_detective.update.UpdateManager;

import java.util.Map;

import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "SleepDetectivePrefs";
    private static final String KEY_NIGHT_MODE = "night_mode";
    /**
     * Bundle key under which onSaveInstanceState stores the overlay name as a string ("settings",
     * "points_history", "mall") or null, not a boolean.
     */
    private static final String KEY_OVERLAY_FRAGMENT = "is_showing_settings";

    // Fragment Tags 用于 FragmentManager 查找
    private static final String TAG_HOME = "frag_home";
    private static final String TAG_REPORT = "frag_report";
    private static final String TAG_SLEEP_AID = "frag_sleep_aid";
    private static final String TAG_PROFILE = "frag_profile";
    private static final String TAG_SETTINGS = "frag_settings";
    private static final String TAG_POINTS_HISTORY = "frag_points_history";
    private static final String TAG_MALL = "frag_mall";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate runs, means resources this activity
        // resolves come through the context that LocaleHelper.applyLocale returns.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    private LinearLayout btnBack;
    private TextView tvTitle;
    private LinearLayout btnNightMode;
    private ImageView ivNightMode;
    private BottomNavigationView bottomNavigation;

    private SharedPreferences prefs;
    private boolean isShowingSettings = false;

    // 追踪当前覆盖层 Fragment (settings、points_history 或 mall)
    private String overlayFragment = null;

    private boolean isNightMode = false;

    // 单例 Fragment 实例
    private HomeFragment homeFragment;
    private ReportFragment reportFragment;
    private SleepAidFragment sleepAidFragment;
    private ProfileFragment profileFragment;
    private SettingsFragment settingsFragment;
    private PointsHistoryFragment pointsHistoryFragment;
    private MallFragment mallFragment;

    // 当前显示的主 Fragment（用于判断选中项）
    private Fragment currentFragment;

    private UpdateManager updateManager;
    /**
     * Limits checkForUpdate to one run per activity instance; a recreated activity starts with
     * false again, so a rotation or night-mode switch checks once more.
     */
    private boolean updateCheckPerformed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before attemptSessionExtension below, which calls ApiClient.getInstance().
        ApiClient.init(this);

        // Load saved night mode preference
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Applied before setContentView so the first inflation already uses the saved day or night
        // theme; false when nothing has been stored yet.
        isNightMode = prefs.getBoolean(KEY_NIGHT_MODE, false);
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.activity_main);

        initViews();
        setupListeners();
        // Fills all seven fragment fields; showFragment and the restore loop below dereference
        // them, so this must come before both.
        initFragments();
        // post delays the WebView warm-up until after the first layout pass, and preWarm waits
        // another 500 ms on top of that.
        findViewById(R.id.nav_host_fragment).post(() -> MallFragment.preWarm(this));
        attemptSessionExtension();

        // Restore state or default to home
        if (savedInstanceState == null) {
            // 首次启动：显示 home
            showFragment("home");
        } else {
            // 状态恢复：还原覆盖层的标题和导航元素
            overlayFragment = savedInstanceState.getString(KEY_OVERLAY_FRAGMENT, null);
            // Only the overlay's title bar and navigation are rebuilt here; FragmentManager has
            // already restored which fragments are added and hidden.
            if (overlayFragment != null) {
                isShowingSettings = "settings".equals(overlayFragment);
                switch (overlayFragment) {
                    case "settings":
                        tvTitle.setText(R.string.title_settings);
                        btnBack.setVisibility(View.VISIBLE);
                        btnNightMode.setVisibility(View.VISIBLE);
                        bottomNavigation.setVisibility(View.VISIBLE);
                        break;
                    case "points_history":
                        tvTitle.setText(R.string.title_points_history);
                        btnBack.setVisibility(View.VISIBLE);
                        btnNightMode.setVisibility(View.VISIBLE);
                        bottomNavigation.setVisibility(View.VISIBLE);
                        break;
                    case "mall":
                        // A restored mall hides the app bar and bottom bar and pins the fragment
                        // container to the parent's top and bottom; showFragment later sees the
                        // hidden app bar and puts the tab layout back.
                        findViewById(R.id.app_bar_container).setVisibility(View.GONE);
                        bottomNavigation.setVisibility(View.GONE);
                        tvTitle.setText(R.string.title_mall);
                        btnBack.setVisibility(View.GONE);
                        btnNightMode.setVisibility(View.GONE);
                        ConstraintLayout.LayoutParams mallParams =
                                (ConstraintLayout.LayoutParams) findViewById(R.id.nav_host_fragment).getLayoutParams();
                        mallParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        mallParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        findViewById(R.id.nav_host_fragment).setLayoutParams(mallParams);
                        break;
                }
            }
            // 还原当前主 Tab（FragmentManager 已恢复其显示状态），之后切换时才能隐藏它
            String[] tabs = {"home", "report", "sleep_aid", "profile"};
            Fragment[] mainFragments = {homeFragment, reportFragment, sleepAidFragment, profileFragment};
            // Finds the one visible main tab. While an overlay was up the tab was hidden, so
            // currentFragment stays null and the next switch has no tab to hide; a tab never added
            // reports isAdded false and is skipped.
            for (int i = 0; i < tabs.length; i++) {
                if (mainFragments[i].isAdded() && !mainFragments[i].isHidden()) {
                    currentFragment = mainFragments[i];
                    // With an overlay showing, the overlay title set above must win over the tab's
                    // title.
                    if (overlayFragment == null) updateTitleAndNav(tabs[i]);
                }
            }
        }

        // A recreated activity keeps its screen: the launch intent was handled when it first came.
        if (savedInstanceState == null) handleIntent(getIntent());
        checkForUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only an intent with monitoring_active true does anything: it switches to home and, when home
     * already has a view, passes record_id to it. It is reached from onCreate on a fresh launch
     * and from onNewIntent when the activity already exists.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("monitoring_active", false)) {
            // Switch to home tab and restore monitoring state
            showFragment("home");
            // 新建的 Activity 中 Home 尚无视图：由其 onResume 绑定服务后恢复
            if (homeFragment != null && homeFragment.getView() != null) {
                // -1 when the intent carries no record_id.
                long recordId = intent.getLongExtra("record_id", -1);
                homeFragment.restoreMonitoringState(recordId);
            }
        }
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        btnNightMode = findViewById(R.id.btn_night_mode);
        ivNightMode = findViewById(R.id.iv_night_mode);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        // Set initial night mode icon
        if (isNightMode) {
            ivNightMode.setImageResource(R.drawable.ic_sun);
        } else {
            ivNightMode.setImageResource(R.drawable.ic_moon);
        }

        // Handle back press with OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 有覆盖层 Fragment → 隐藏覆盖层，显示主界面
                if (overlayFragment != null) {
                    // 商城特殊处理：WebView 可以内部后退
                    if ("mall".equals(overlayFragment) && mallFragment != null) {
                        // true means the WebView stepped back in its own history and the mall
                        // stays open.
                        if (mallFragment.onBackPressed()) {
                            return; // WebView 处理了后退
                        }
                    }
                    // 隐藏覆盖层，显示主界面
                    hideOverlayFragment();
                    // 跳转到个人中心 tab
                    bottomNavigation.setSelectedItemId(R.id.nav_profile);
                } else if (currentFragment != homeFragment) {
                    // A main tab other than home goes to home; selecting the item runs the bottom
                    // bar listener, which calls showFragment.
                    bottomNavigation.setSelectedItemId(R.id.nav_home);
                } else {
                    // Disabling this callback lets the dispatcher fall through to the next
                    // callback or the activity's default back action; it is re-enabled right after
                    // so later presses come back here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private void setupListeners() {
        // The on-screen back button goes through the same dispatcher, so it follows the same steps
        // as system back.
        btnBack.setOnClickListener(v ->
                getOnBackPressedDispatcher().onBackPressed());

        btnNightMode.setOnClickListener(v -> toggleNightMode());

        // Returning true marks the item selected; an id outside the four tabs returns false and
        // leaves selection and fragments unchanged.
        bottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showFragment("home");
                return true;
            } else if (id == R.id.nav_report) {
                showFragment("report");
                return true;
            } else if (id == R.id.nav_sleep_aid) {
                showFragment("sleep_aid");
                return true;
            } else if (id == R.id.nav_profile) {
                showFragment("profile");
                return true;
            }
            return false;
        });
    }

    // ═══════════ Fragment 单例初始化 + Show/Hide ═══════════

    private void initFragments() {
        // Looking each fragment up by its tag first reuses the instances FragmentManager restored
        // after recreation, so no second copy is added under the same tag; a new instance stays
        // unattached until it is first shown.
        FragmentManager fm = getSupportFragmentManager();

        // 通过 FragmentManager 查找已存在的实例（屏幕旋转恢复）
        homeFragment = (HomeFragment) fm.findFragmentByTag(TAG_HOME);
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }

        reportFragment = (ReportFragment) fm.findFragmentByTag(TAG_REPORT);
        if (reportFragment == null) {
            reportFragment = new ReportFragment();
        }

        sleepAidFragment = (SleepAidFragment) fm.findFragmentByTag(TAG_SLEEP_AID);
        if (sleepAidFragment == null) {
            sleepAidFragment = new SleepAidFragment();
        }

        profileFragment = (ProfileFragment) fm.findFragmentByTag(TAG_PROFILE);
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }

        settingsFragment = (SettingsFragment) fm.findFragmentByTag(TAG_SETTINGS);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }

        pointsHistoryFragment = (PointsHistoryFragment) fm.findFragmentByTag(TAG_POINTS_HISTORY);
        if (pointsHistoryFragment == null) {
            pointsHistoryFragment = new PointsHistoryFragment();
        }

        mallFragment = (MallFragment) fm.findFragmentByTag(TAG_MALL);
        if (mallFragment == null) {
            mallFragment = new MallFragment();
        }
    }

    /**
     * 显示主 Tab Fragment（同时隐藏其他 Tab + 覆盖层）
     */
    private void showFragment(String tab) {
        // Hides the current tab and every visible overlay, adds the target on first use and shows
        // it, all in one transaction.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 隐藏当前主 Tab
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        // 在隐藏前记录商城是否正在显示. The app bar that a restored mall hid counts too: back
        // hides the mall before this runs.
        boolean wasMallClosing = mallFragment.isAdded()
                && !mallFragment.isHidden()
                || findViewById(R.id.app_bar_container).getVisibility() != View.VISIBLE;

        // 隐藏所有覆盖层
        if (settingsFragment.isAdded() && !settingsFragment.isHidden()) {
            ft.hide(settingsFragment);
        }
        if (pointsHistoryFragment.isAdded() && !pointsHistoryFragment.isHidden()) {
            ft.hide(pointsHistoryFragment);
        }
        if (mallFragment.isAdded() && !mallFragment.isHidden()) {
            ft.hide(mallFragment);
        }

        // 重置覆盖层状态
        overlayFragment = null;

        // 商城关闭时恢复标题栏、底栏和主 Tab 约束
        if (wasMallClosing) {
            // && binds before ||, so either a visible mall fragment or an app bar that is not
            // VISIBLE is enough to get here; the container is then set to sit between app bar and
            // bottom bar, clearing the parent anchors the restore path set.
            findViewById(R.id.app_bar_container).setVisibility(View.VISIBLE);
            bottomNavigation.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) findViewById(R.id.nav_host_fragment).getLayoutParams();
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.topToBottom = R.id.app_bar_container;
            params.bottomToTop = R.id.bottom_navigation;
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            findViewById(R.id.nav_host_fragment).setLayoutParams(params);
        }

        // 显示当前 Tab
        Fragment target = null;
        String targetTag = null;
        // A name outside these four cases leaves target null: the hides above still commit,
        // nothing is shown, and updateTitleAndNav changes nothing.
        switch (tab) {
            case "home":
                target = homeFragment;
                targetTag = TAG_HOME;
                break;
            case "report":
                target = reportFragment;
                targetTag = TAG_REPORT;
                break;
            case "sleep_aid":
                target = sleepAidFragment;
                targetTag = TAG_SLEEP_AID;
                break;
            case "profile":
                target = profileFragment;
                targetTag = TAG_PROFILE;
                break;
        }
        if (target != null) {
            if (!target.isAdded()) {
                ft.add(R.id.nav_host_fragment, target, targetTag);
            }
            ft.show(target);
            currentFragment = target;
        }

        // Committing now lets the next isAdded or isHidden check see this result at once; allowing
        // state loss keeps the commit from throwing if it runs after onSaveInstanceState.
        ft.commitNowAllowingStateLoss();

        updateTitleAndNav(tab);
    }

    /**
     * 显示设置覆盖层（从个人中心导航）
     */
    private void showSettingsFragment() {
        // Works like the non-mall path of showOverlayFragment, but takes the title from a string
        // resource.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 隐藏当前主 Tab
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        // 添加+显示设置覆盖层
        if (!settingsFragment.isAdded()) {
            ft.add(R.id.nav_host_fragment, settingsFragment, TAG_SETTINGS);
        }
        ft.show(settingsFragment);
        ft.commitNowAllowingStateLoss();

        // Set after the commit so back handling and onSaveInstanceState treat settings as the open
        // overlay.
        overlayFragment = "settings";
        tvTitle.setText(R.string.title_settings);
        btnBack.setVisibility(View.VISIBLE);
        // 不自动隐藏底部导航：用户仍可点击其他 tab 切换主界面
    }

    /**
     * 从个人中心页面点击「积分明细」时调用
     */
    public void showPointsHistory() {
        showOverlayFragment(pointsHistoryFragment, "积分明细", "points_history");
    }

    /**
     * 显示积分商城页面（隐藏底栏、返回和夜间模式按钮）
     */
    public void showMall() {
        showOverlayFragment(mallFragment, "积分商城", "mall");
    }

    /**
     * 通用覆盖层显示方法
     */
    private void showOverlayFragment(Fragment fragment, String title, String fragmentTag) {
        // Only the current main tab is hidden before the overlay is shown; the overlay is added
        // under its tag from tagToFragmentTag so initFragments finds it again after recreation.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 隐藏当前主 Tab
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        // 添加+显示目标 Fragment
        String tag = tagToFragmentTag(fragmentTag);
        if (!fragment.isAdded()) {
            ft.add(R.id.nav_host_fragment, fragment, tag);
        }
        ft.show(fragment);
        ft.commitNowAllowingStateLoss();

        overlayFragment = fragmentTag;
        // 商城特殊处理：隐藏导航元素
        if ("mall".equals(fragmentTag)) {
            // The mall takes away the bottom bar and the back and night buttons, leaving system
            // back and the page's NativeBridge calls as ways out.
            tvTitle.setText(title);
            btnBack.setVisibility(View.GONE);
            btnNightMode.setVisibility(View.GONE);
            bottomNavigation.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
            btnBack.setVisibility(View.VISIBLE);
            // 不自动隐藏底部导航：用户仍可点击其他 tab 切换主界面
        }
    }

    /**
     * Maps an overlay name to its FragmentManager tag; returns null for any other name, including
     * the four main tab names.
     */
    private String tagToFragmentTag(String fragmentTag) {
        switch (fragmentTag) {
            case "settings": return TAG_SETTINGS;
            case "points_history": return TAG_POINTS_HISTORY;
            case "mall": return TAG_MALL;
        }
        return null;
    }

    /**
     * 隐藏覆盖层并回到首页 Tab
     */
    public void hideOverlayAndGoHome() {
        // Hides the overlay first so overlayFragment is null, then selecting home runs
        // showFragment through the bottom bar listener.
        hideOverlayFragment();
        bottomNavigation.setSelectedItemId(R.id.nav_home);
    }

    /**
     * 隐藏当前覆盖层 Fragment
     */
    private void hideOverlayFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Kept because overlayFragment is cleared below but the mall check at the end still needs
        // the name.
        String closingOverlay = overlayFragment;
        if (overlayFragment != null) {
            String tag = tagToFragmentTag(overlayFragment);
            // Prefers the instance FragmentManager holds under the tag, falling back to the field
            // when none is found.
            Fragment overlay = (tag != null) ? fm.findFragmentByTag(tag) : null;
            if ("settings".equals(overlayFragment)) {
                Fragment f = overlay != null ? overlay : settingsFragment;
                if (f != null && f.isAdded()) {
                    ft.hide(f);
                }
            }
            if ("points_history".equals(overlayFragment)) {
                Fragment f = overlay != null ? overlay : pointsHistoryFragment;
                if (f != null && f.isAdded()) {
                    ft.hide(f);
                }
            }
            if ("mall".equals(overlayFragment)) {
                Fragment f = overlay != null ? overlay : mallFragment;
                if (f != null && f.isAdded()) {
                    ft.hide(f);
                }
            }
        }

        // Commits even when no overlay was open; the transaction is then empty.
        ft.commitNowAllowingStateLoss();
        overlayFragment = null;

        // 商城特殊：恢复导航元素
        if ("mall".equals(closingOverlay)) {
            // The back button is not restored here; both callers select a tab right after, and
            // updateTitleAndNav sets it for that tab.
            btnNightMode.setVisibility(View.VISIBLE);
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only home hides the back button, since back from home leaves the activity; on the other tabs
     * it leads to home. Names outside the four leave the bar unchanged.
     */
    private void updateTitleAndNav(String tab) {
        switch (tab) {
            case "home":
                tvTitle.setText(R.string.title_home);
                btnBack.setVisibility(View.GONE);
                break;
            case "report":
                tvTitle.setText(R.string.title_report);
                btnBack.setVisibility(View.VISIBLE);
                break;
            case "sleep_aid":
                tvTitle.setText(R.string.title_sleep_aid);
                btnBack.setVisibility(View.VISIBLE);
                break;
            case "profile":
                tvTitle.setText(R.string.title_profile);
                btnBack.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Saves the new flag with apply, then switches the mode; setDefaultNightMode recreates the
     * activity and onSaveInstanceState carries the overlay name across. Example: day to night
     * stores true, sets MODE_NIGHT_YES and shows the sun icon.
     */
    private void toggleNightMode() {
        isNightMode = !isNightMode;
        prefs.edit().putBoolean(KEY_NIGHT_MODE, isNightMode).apply();
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            ivNightMode.setImageResource(R.drawable.ic_sun);
            showToast(getString(R.string.night_mode_enabled));
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            ivNightMode.setImageResource(R.drawable.ic_moon);
            showToast(getString(R.string.day_mode_enabled));
        }
    }

    public void navigateToReport() {
        bottomNavigation.setSelectedItemId(R.id.nav_report);
    }

    /**
     * 从记录列表点击记录后，跳转到报告页并加载该记录
     */
    public void navigateToReport(long recordId) {
        // The id is handed over before the tab switch so ReportFragment already holds it when it
        // is shown.
        reportFragment.setRecordId(recordId);
        bottomNavigation.setSelectedItemId(R.id.nav_report);
    }

    /**
     * 显示底部 Toast 提示（跨 Fragment 调用入口）
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void navigateToSettings() {
        showSettingsFragment();
    }

    /**
     * 延长登录 session：启动后后台 ping 一次服务器。
     * 注意：网络不可达时不清 token（避免误判为已过期）。
     * 服务器返回 401/403 且 token 已被清除时，通知个人中心登录已失效。
     */
    private void attemptSessionExtension() {
        // No ping at all when nobody is logged in.
        TokenManager tm = TokenManager.getInstance(this);
        if (!tm.isLoggedIn()) return;

        new Thread(() -> {
            try {
                // execute() blocks until the response arrives, which is why the call runs on its
                // own thread rather than the main one.
                Response<ApiResult<Map<String, String>>> resp =
                        ApiClient.getInstance().getService().getSettings().execute();
                if (resp.code() == 401 || resp.code() == 403) {
                    // 重新检查 token 是否已被清除
                    if (!tm.isLoggedIn()) {
                        Log.w("MainActivity", "Session expired, tokens cleared by interceptor");
                        runOnUiThread(() -> {
                            // The profile fragment is notified on the main thread and only while
                            // it is attached.
                            if (profileFragment != null && profileFragment.isAdded()) {
                                profileFragment.onAuthExpired();
                            }
                        });
                    } else {
                        Log.w("MainActivity", "Session extension deferred (network issue), will retry later");
                    }
                } else {
                    // Any other status code, error codes included, is logged as a successful
                    // extension.
                    Log.d("MainActivity", "Session extended successfully");
                }
            } catch (Exception e) {
                // Network and other failures land here and leave the tokens as they are.
                Log.d("MainActivity", "Session extension skipped (network unavailable)");
            }
        }).start();
    }

    // ======== 自动检查更新 ========

    private void checkForUpdate() {
        // Set before the check starts so a second call on this instance returns at once.
        if (updateCheckPerformed) return;
        updateCheckPerformed = true;

        if (updateManager == null) {
            updateManager = new UpdateManager(this);
        }
        updateManager.checkUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onNewVersion(UpdateInfo updateInfo) {
                // runOnUiThread moves the dialog onto the main thread whatever thread the callback
                // runs on, and the dialog is skipped once the activity is finishing or destroyed.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        updateManager.showUpdateDialog(MainActivity.this, updateInfo, null);
                    }
                });
            }

            @Override
            public void onNoUpdate() {
                // 静默
            }

            @Override
            public void onError(String errorMsg) {
                // 自动检查失败不提示用户
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the update manager and drops the reference when the activity goes away.
        if (updateManager != null) {
            updateManager.destroy();
            updateManager = null;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the overlay name is saved; which tab is visible comes back through
        // FragmentManager's own restored state.
        outState.putString(KEY_OVERLAY_FRAGMENT, overlayFragment);
    }
}
