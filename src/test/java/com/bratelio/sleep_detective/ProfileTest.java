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

    private static final String LOGIN = "{\"accessToken\":\"a1\",\"refreshToken\":\"r1\",\"expiresIn\":7200,"
            + "\"user\":{\"id\":5,\"phone\":\"13800138000\",\"nickname\":null,\"avatarUrl\":null}}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View profile;

    @Before
    public void setUp() {
        AndroidHost.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.nav_profile);
        profile = activity.getSupportFragmentManager().findFragmentByTag("frag_profile").requireView();
        AndroidHost.idle();
        AndroidHost.drainRequests();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String username() {
        return ((TextView) profile.findViewById(R.id.tv_username)).getText().toString();
    }

    /** Logs in through the app's own LoginDialog; the server answers login with the body given. */
    private Dialog logIn(String phone, String code, String loginAnswer) {
        AndroidHost.answerOk("POST /api/auth/send-code", "null");
        AndroidHost.answer("POST /api/auth/login", loginAnswer);
        AndroidHost.answerOk("POST /api/sync/anonymous/merge/5", "{\"mergedCount\":1}");
        profile.findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = AndroidHost.views(dialog.getWindow().getDecorView(), EditText.class);
        List<Button> buttons = AndroidHost.views(dialog.getWindow().getDecorView(), Button.class);
        fields.get(0).setText(phone);
        fields.get(1).setText(code);
        buttons.get(1).performClick();
        AndroidHost.await(() -> !dialog.isShowing() || buttons.get(1).isEnabled());
        return dialog;
    }

    @Test
    public void loginShowsTheUserAndMergesTheDevicesNights() {
        assertEquals(activity.getString(R.string.unlogged_user), username());
        Dialog dialog = logIn("13800138000", "123456", "{\"code\":0,\"message\":\"ok\",\"data\":" + LOGIN + "}");
        assertTrue(!dialog.isShowing());
        RecordedRequest login = AndroidHost.takeRequest();
        assertEquals("{\"phone\":\"13800138000\",\"code\":\"123456\"}", login.getBody().readUtf8());
        assertEquals("a1", TokenManager.getInstance(activity).getAccessToken());
        assertEquals("138****8000", username());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.item_logout).getVisibility());
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        RecordedRequest merge = AndroidHost.takeRequest();
        assertTrue(merge.getPath().startsWith("/api/sync/anonymous/merge/5?deviceId="));

        // Log out: confirm, tokens gone, header back to the logged-out user.
        profile.findViewById(R.id.item_logout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertNull(TokenManager.getInstance(activity).getAccessToken());
        assertEquals(activity.getString(R.string.unlogged_user), username());
    }

    @Test
    public void loginRefusesAShortPhoneAnEmptyCodeAndAWrongCode() {
        Dialog dialog = logIn("1380013", "123456", "{}");
        List<EditText> fields = AndroidHost.views(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull(fields.get(0).getError());
        fields.get(0).setText("13800138000");
        fields.get(1).setText("");
        AndroidHost.views(dialog.getWindow().getDecorView(), Button.class).get(1).performClick();
        assertNotNull(fields.get(1).getError());
        assertNull(AndroidHost.takeRequestNow());

        fields.get(1).setText("000000");
        Button login = AndroidHost.views(dialog.getWindow().getDecorView(), Button.class).get(1);
        AndroidHost.answer("POST /api/auth/login", "{\"code\":1001,\"message\":\"验证码错误\",\"data\":null}");
        login.performClick();
        AndroidHost.await(login::isEnabled);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(TokenManager.getInstance(activity).getAccessToken());
    }
}
