/*
 * Drives MainActivity's profile tab under Robolectric against the local mock server, covering
 * login and logout, profile editing, data sync, check-in, points history paging, the mall WebView
 * and navigation. Each test starts on the profile tab through openProfile, which idles the host
 * and discards the requests made on opening, and tearDown destroys the current activity. Tests
 * that need a session call loggedIn, which goes through the real LoginDialog and then drains its
 * requests, so later takeRequest calls see only the test's own traffic. Dialog fields and buttons
 * are found by class and index with AndroidHost.views, so the order of views in the layouts
 * matters.
 */
package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratelio.sleep_detective.network.TokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * This is the data part of a successful login: tokens a1 and r1 and user id 5 with a null
     * nickname. With no nickname, the header falls back to the masked phone, and the id 5 is why
     * the merge route ends in /5.
     */
    private static final String LOGIN = "{\"accessToken\":\"a1\",\"refreshToken\":\"r1\",\"expiresIn\":7200,"
            + "\"user\":{\"id\":5,\"phone\":\"13800138000\",\"nickname\":null,\"avatarUrl\":null}}";

    /**
     * openProfile replaces this controller, and tearDown destroys whichever controller is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View profile;

    @Before
    public void setUp() {
        AndroidHost.install();
        openProfile();
    }

    private void openProfile() {
        // setup() runs the activity through to resumed. Selecting nav_profile then shows the
        // fragment tagged frag_profile, whose view is kept in profile.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.nav_profile);
        profile = activity.getSupportFragmentManager().findFragmentByTag("frag_profile").requireView();
        // The host is idled and then drained so that requests made while the screen opens never
        // reach a test's takeRequest.
        AndroidHost.idle();
        AndroidHost.drainRequests();
    }

    @After
    public void tearDown() {
        // After a test reopens the profile, the controller points at the newest activity, so only
        // that one is torn down here.
        controller.pause().stop().destroy();
    }

    private String username() {
        return ((TextView) profile.findViewById(R.id.tv_username)).getText().toString();
    }

    /** Logs in through the app's own LoginDialog; the server answers login with the body given. */
    private Dialog logIn(String phone, String code, String loginAnswer) {
        // Answers for the code request and the anonymous merge are queued before the click, since
        // a successful login goes on to merge into user 5.
        AndroidHost.answerOk("POST /api/auth/send-code", "null");
        AndroidHost.answer("POST /api/auth/login", loginAnswer);
        AndroidHost.answerOk("POST /api/sync/anonymous/merge/5", "{\"mergedCount\":1}");
        profile.findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first field takes the phone and the second the code; the second button submits the
        // login.
        List<EditText> fields = AndroidHost.views(dialog.getWindow().getDecorView(), EditText.class);
        List<Button> buttons = AndroidHost.views(dialog.getWindow().getDecorView(), Button.class);
        fields.get(0).setText(phone);
        fields.get(1).setText(code);
        buttons.get(1).performClick();
        // The wait ends when the dialog closes on success, or when the login button is enabled
        // again after a refusal, so it also returns for input the dialog rejects.
        AndroidHost.await(() -> !dialog.isShowing() || buttons.get(1).isEnabled());
        return dialog;
    }

    @Test
    public void loginShowsTheUserAndMergesTheDevicesNights() {
        assertEquals(activity.getString(R.string.unlogged_user), username());
        Dialog dialog = logIn("13800138000", "123456", "{\"code\":0,\"message\":\"ok\",\"data\":" + LOGIN + "}");
        assertTrue(!dialog.isShowing());
        RecordedRequest login = AndroidHost.takeRequest("POST /api/auth/login");
        // The login body holds only the phone and the code, both as strings.
        assertEquals("{\"phone\":\"13800138000\",\"code\":\"123456\"}", login.getBody().readUtf8());
        assertEquals("a1", TokenManager.getInstance(activity).getAccessToken());
        // With a null nickname, the header shows the phone with its first three and last four
        // digits kept and the middle masked.
        assertEquals("138****8000", username());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.item_logout).getVisibility());
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // After login the device's anonymous nights are merged into user 5, and the request
        // carries a deviceId query parameter.
        RecordedRequest merge = AndroidHost.takeRequest("POST /api/sync/anonymous/merge/5");
        assertNotNull(merge.getRequestUrl().queryParameter("deviceId"));

        // Log out: confirm, tokens gone, header back to the logged-out user.
        profile.findViewById(R.id.item_logout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the logout finish before the tokens and the header are checked.
        AndroidHost.idle();
        assertNull(TokenManager.getInstance(activity).getAccessToken());
        assertEquals(activity.getString(R.string.unlogged_user), username());
    }

    @Test
    public void loginRefusesAShortPhoneAnEmptyCodeAndAWrongCode() {
        // A seven-digit phone is refused before any request is sent, so the "{}" login answer is
        // never used.
        Dialog dialog = logIn("1380013", "123456", "{}");
        List<EditText> fields = AndroidHost.views(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull(fields.get(0).getError());
        fields.get(0).setText("13800138000");
        fields.get(1).setText("");
        AndroidHost.views(dialog.getWindow().getDecorView(), Button.class).get(1).performClick();
        assertNotNull(fields.get(1).getError());
        // Neither the short phone nor the empty code sent anything to the server.
        assertNull(AndroidHost.takeRequestNow());

        fields.get(1).setText("000000");
        Button login = AndroidHost.views(dialog.getWindow().getDecorView(), Button.class).get(1);
        // This is a refusal from the server rather than from the form: code 1001, with a message
        // the app shows verbatim as a toast.
        AndroidHost.answer("POST /api/auth/login", "{\"code\":1001,\"message\":\"验证码错误\",\"data\":null}");
        login.performClick();
        // The button is enabled again once the failed request has been handled; the dialog stays
        // open and no token is stored.
        AndroidHost.await(login::isEnabled);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(TokenManager.getInstance(activity).getAccessToken());
    }

    private void loggedIn() {
        logIn("13800138000", "123456", "{\"code\":0,\"message\":\"ok\",\"data\":" + LOGIN + "}");
        AndroidHost.drainRequests();
    }

    @Test
    public void editProfileChecksTheAgeAndShowsTheNewNickname() {
        profile.findViewById(R.id.item_edit_profile).performClick();
        // Before login, tapping edit profile only shows a toast and opens no dialog.
        assertEquals(activity.getString(R.string.please_login_first), ShadowToast.getTextOfLatestToast());
        // The replace turns the null nickname into "Old", so the header shows the nickname instead
        // of the masked phone.
        logIn("13800138000", "123456", "{\"code\":0,\"message\":\"ok\",\"data\":" + LOGIN.replace("null,\"avatarUrl", "\"Old\",\"avatarUrl") + "}");
        assertEquals("Old", username());
        AndroidHost.drainRequests();
        AndroidHost.answerOk("PUT /api/user/profile", "{\"id\":5,\"phone\":\"13800138000\",\"nickname\":\"Mia\"}");
        profile.findViewById(R.id.item_edit_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = AndroidHost.views(dialog.getWindow().getDecorView(), EditText.class);
        List<Button> buttons = AndroidHost.views(dialog.getWindow().getDecorView(), Button.class);
        // The save button is the last button in the edit dialog.
        Button save = buttons.get(buttons.size() - 1);
        fields.get(0).setText("Mia");
        // Ages 0 and 151 must both be rejected while 30 is accepted. The error is cleared on each
        // pass so that the assertion sees an error from that click.
        for (String age : new String[] {"0", "151"}) {
            fields.get(1).setText(age);
            fields.get(1).setError(null);
            save.performClick();
            assertNotNull(age, fields.get(1).getError());
            assertTrue(dialog.isShowing());
        }
        fields.get(1).setText("30");
        save.performClick();
        // A valid save closes the dialog, and the header then shows the new nickname.
        assertTrue(!dialog.isShowing());
        assertEquals("Mia", username());
        // The exact match shows that the PUT body carries only the nickname and not the age.
        assertEquals("{\"nickname\":\"Mia\"}", AndroidHost.takeRequest("PUT /api/user/profile").getBody().readUtf8());
    }

    @Test
    public void syncSendsUnsyncedNightsAndStoresDownloadedOnesWithAllTheirCounts() {
        loggedIn();
        SleepDatabaseHelper db = SleepDatabaseHelper.getInstance(activity);
        SleepRecord local = new SleepRecord();
        // This local night lasts eight hours, ends now, and is unsynced, so the sync has something
        // to upload.
        local.startTime = System.currentTimeMillis() - 8 * 3600_000L;
        local.endTime = System.currentTimeMillis();
        db.addRecord(local);
        AndroidHost.answerOk("POST /api/sync/records", "null");
        // The download returns one night with clientId srv-1 and every count set. Its times are
        // local Shanghai times with no zone.
        AndroidHost.answerOk("GET /api/sync/records", "[{\"clientId\":\"srv-1\",\"startTime\":\"2026-12-01T23:00:00\","
                + "\"endTime\":\"2026-12-02T06:30:00\",\"durationMinutes\":450,\"apneaCount\":3,\"snoreCount\":4,"
                + "\"coughCount\":1,\"talkCount\":2,\"turnCount\":5,\"wakeCount\":1,\"sleepScore\":81,\"isPrivacy\":0}]");
        profile.findViewById(R.id.item_data_sync).performClick();
        // A single tap uploads and then downloads, and the wait ends once the database holds the
        // local night and the downloaded one.
        AndroidHost.await(() -> db.getAllRecords().size() == 2);

        // Each uploaded record carries a clientId.
        assertTrue(AndroidHost.takeRequest("POST /api/sync/records").getBody().readUtf8().contains("\"records\":[{\"clientId\""));
        RecordedRequest window = AndroidHost.takeRequest("GET /api/sync/records");
        // The download window's end is compared with the current time in Shanghai, only to the
        // hour.
        java.text.SimpleDateFormat shanghai = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH", java.util.Locale.US);
        shanghai.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        assertTrue(window.getRequestUrl().queryParameter("end").startsWith(shanghai.format(new java.util.Date())));
        SleepRecord downloaded = null;
        for (SleepRecord r : db.getAllRecords()) if ("srv-1".equals(r.clientId)) downloaded = r;
        assertEquals(3, downloaded.apneaCount);
        assertEquals(81, downloaded.score);
        assertEquals(5, downloaded.turnCount);
        // 23:00 in Shanghai is 15:00 UTC, whatever the device's zone.
        assertEquals(java.time.Instant.parse("2026-12-01T15:00:00Z").toEpochMilli(), downloaded.startTime);
        // No night is left unsynced: the uploaded one was marked synced and the downloaded one was
        // stored as synced.
        assertTrue(db.getUnsyncedRecords().isEmpty());
        // Saved again, a downloaded night stays synced.
        db.updateRecord(downloaded);
        assertTrue(db.getUnsyncedRecords().isEmpty());
    }

    @Test
    public void leavingBeforeTheSyncAnswersCrashesNothing() {
        loggedIn();
        // First nothing to upload, so the download is asked; then a night whose upload fails.
        for (String asked : new String[] {"GET /api/sync/records", "POST /api/sync/records"}) {
            if (asked.startsWith("POST")) {
                SleepRecord local = new SleepRecord();
                local.startTime = System.currentTimeMillis() - 8 * 3600_000L;
                local.endTime = System.currentTimeMillis();
                SleepDatabaseHelper.getInstance(activity).addRecord(local);
            }
            profile.findViewById(R.id.item_data_sync).performClick();
            controller.pause().stop().destroy();
            assertNotNull(AndroidHost.takeRequest(asked));
            AndroidHost.settle();
            // Reopening replaces controller, so tearDown destroys the new activity rather than the
            // destroyed one.
            openProfile();
        }
    }

    @Test
    public void checkInEarnsOnceADay() {
        loggedIn();
        AndroidHost.answerOk("POST /api/points/earn", "{\"earned\":10,\"balance\":10,\"alreadyEarned\":false}");
        // The check-in view is found by position: it is the first child of the second row in the
        // profile's top column, and its label is the check-in view's second child.
        android.view.ViewGroup column = (android.view.ViewGroup) ((android.view.ViewGroup) profile).getChildAt(0);
        android.view.ViewGroup checkIn = (android.view.ViewGroup) ((android.view.ViewGroup) column.getChildAt(1)).getChildAt(0);
        TextView label = (TextView) checkIn.getChildAt(1);
        checkIn.performClick();
        AndroidHost.await(() -> label.getText().toString().equals(activity.getString(R.string.points_checked_in)));
        // The earn request asks for 10 points.
        assertTrue(AndroidHost.takeRequest("POST /api/points/earn").getBody().readUtf8().contains("\"amount\":10"));
        // Once the label shows checked in, a second tap sends no earn request.
        checkIn.performClick();
        AndroidHost.idle();
        assertNull(AndroidHost.takeRequest("POST /api/points/earn"));
    }

    @Test
    public void pointsHistoryShowsTheBalanceAndFiltersEarnAndSpend() {
        loggedIn();
        // Two records come back, of type 2 and of type 1, and the earn filter must leave exactly
        // one of them.
        AndroidHost.answerOk("GET /api/points/balance", "{\"balance\":25}");
        AndroidHost.answerOk("GET /api/points/records", "{\"list\":["
                + "{\"id\":2,\"type\":2,\"amount\":5,\"description\":\"兑换\",\"createdAt\":\"2026-12-10T01:00:00\"},"
                + "{\"id\":1,\"type\":1,\"amount\":30,\"description\":\"每日签到\",\"createdAt\":\"2026-12-09T01:00:00\"}"
                + "],\"page\":1,\"pageSize\":20,\"total\":2}");
        activity.showPointsHistory();
        View history = activity.getSupportFragmentManager().findFragmentByTag("frag_points_history").requireView();
        RecyclerView list = AndroidHost.views(history, RecyclerView.class).get(0);
        // The balance and the records answer on their own requests, in either order.
        AndroidHost.await(() -> list.getAdapter().getItemCount() == 2 && AndroidHost.views(history, TextView.class)
                .stream().anyMatch(tv -> tv.getText().toString().equals("25")));
        // Clicks every TextView whose text matches the earn filter label.
        for (TextView tv : AndroidHost.views(history, TextView.class)) {
            if (tv.getText().toString().equals(activity.getString(R.string.points_filter_earn))) tv.performClick();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefreshDropsThePageAskedBeforeIt() {
        loggedIn();
        // Twenty records with a total of 40 make a full first page, so scrolling to the end asks
        // for page 2.
        StringBuilder page = new StringBuilder("{\"list\":[");
        for (int i = 1; i <= 20; i++) {
            page.append(i > 1 ? "," : "").append("{\"id\":").append(i)
                    .append(",\"type\":1,\"amount\":1,\"description\":\"d\",\"createdAt\":\"2026-12-09T01:00:00\"}");
        }
        AndroidHost.answerOk("GET /api/points/records", page.append("],\"page\":1,\"pageSize\":20,\"total\":40}").toString());
        activity.showPointsHistory();
        View history = activity.getSupportFragmentManager().findFragmentByTag("frag_points_history").requireView();
        RecyclerView list = AndroidHost.views(history, RecyclerView.class).get(0);
        AndroidHost.await(() -> list.getAdapter().getItemCount() == 20);
        // Draining here means the loop below sees only the requests made after the scroll.
        AndroidHost.drainRequests();
        // Page 2 is asked by scrolling; the history is hidden and shown again before it answers.
        list.scrollBy(0, 100_000);
        // Switching to the profile tab and reopening the history happens before page 2 gets an
        // answer.
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.nav_profile);
        activity.showPointsHistory();
        RecordedRequest second;
        // Page 1 requests made by reopening are skipped until the request for page 2 turns up.
        do {
            second = AndroidHost.takeRequest("GET /api/points/records");
        } while (second != null && !"2".equals(second.getRequestUrl().queryParameter("page")));
        assertNotNull(second);
        // After everything settles, the late page 2 has not been added to the refreshed list,
        // which still holds 20 items.
        AndroidHost.settle();
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void theMallLoadsAgainInARecreatedView() {
        loggedIn();
        activity.showMall();
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        MallFragment mall = (MallFragment) fm.findFragmentByTag("frag_mall");
        // Detaching and attaching again recreates the fragment's view, and the new WebView must
        // load the mall page with token a1 again.
        fm.beginTransaction().detach(mall).commitNow();
        fm.beginTransaction().attach(mall).commitNow();
        android.webkit.WebView web = (android.webkit.WebView) mall.requireView();
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl().endsWith("mall/index.html?token=a1"));
    }

    @Test
    public void theMallBridgeStoresTheBalance() throws Exception {
        loggedIn();
        activity.showMall();
        MallFragment mall = (MallFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_mall");
        android.webkit.WebView web = (android.webkit.WebView) mall.requireView();
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl().endsWith("mall/index.html?token=a1"));
        // The bridge registered as NativeBridge is called by reflection, the way the page's script
        // would call it; setAccessible lets the call go through whatever the visibility of the
        // bridge's class.
        Object bridge = org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("NativeBridge");
        java.lang.reflect.Method changed = bridge.getClass().getMethod("onPointsChanged", int.class);
        changed.setAccessible(true);
        changed.invoke(bridge, 42);
        AndroidHost.idle();
        // A new PointsManager reads back 42, so the balance from the bridge is cached outside any
        // one PointsManager instance.
        assertEquals(42, new com.bratelio.sleep_detective.mall.PointsManager(activity).getCachedBalance());
        java.lang.reflect.Method home = bridge.getClass().getMethod("goHome");
        home.setAccessible(true);
        // goHome switches MainActivity to the home tab, which the title shows.
        home.invoke(bridge);
        AndroidHost.idle();
        assertEquals(activity.getString(R.string.title_home),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theInfoScreensAndSettingsOpen() {
        // The health and encyclopedia screens open as separate activities, even without a login.
        profile.findViewById(R.id.item_health).performClick();
        assertEquals(HealthActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.item_encyclopedia).performClick();
        assertEquals(EncyclopediaActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        loggedIn();
        android.view.ViewGroup column = (android.view.ViewGroup) ((android.view.ViewGroup) profile).getChildAt(0);
        ((android.view.ViewGroup) column.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(PointsPlayActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // PointsPlayActivity is built on its own here, and its back button finishes it.
        PointsPlayActivity play = Robolectric.buildActivity(PointsPlayActivity.class).setup().get();
        play.findViewById(R.id.btn_back).performClick();
        assertTrue(play.isFinishing());
        // Settings opens inside MainActivity and changes the title bar instead of starting another
        // activity.
        profile.findViewById(R.id.item_settings).performClick();
        assertEquals(activity.getString(R.string.title_settings),
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }
}
