package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SleepAidFragmentTest {

    private static final String SOUNDS = "{\"list\":["
            + "{\"id\":1,\"name\":\"细雨\",\"nameEn\":\"Gentle Rain\",\"category\":\"free\",\"soundType\":\"RAIN_LIGHT\",\"icon\":\"R\",\"color\":\"#4A6CF7\"},"
            + "{\"id\":2,\"name\":\"雷雨夜\",\"nameEn\":\"Thunderstorm\",\"category\":\"vip\",\"soundType\":\"THUNDERSTORM\"}"
            + "],\"page\":1,\"pageSize\":20,\"total\":2}";

    private ActivityController<MainActivity> controller;
    private View root;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.answerOk("GET /api/sounds", SOUNDS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_sleep_aid);
        root = controller.get().getSupportFragmentManager().findFragmentByTag("frag_sleep_aid").requireView();
        AndroidHost.await(() -> sounds().getChildCount() == 3);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private LinearLayout sounds() {
        return root.findViewById(R.id.sounds_content);
    }


    @Test
    public void listLoadsAndFiltersByCategoryAndKeyword() {
        RecordedRequest first = AndroidHost.takeRequest("GET /api/sounds");
        assertNull(first.getRequestUrl().queryParameter("category"));
        assertEquals("1", first.getRequestUrl().queryParameter("page"));
        TextView end = (TextView) sounds().getChildAt(2);
        assertEquals(controller.get().getString(R.string.all_sounds_loaded), end.getText().toString());

        root.findViewById(R.id.cat_free).performClick();
        RecordedRequest byCategory = AndroidHost.takeRequest("GET /api/sounds");
        assertEquals("free", byCategory.getRequestUrl().queryParameter("category"));

        ((EditText) root.findViewById(R.id.search_input)).setText("rain");
        root.findViewById(R.id.search_btn).performClick();
        RecordedRequest byKeyword = AndroidHost.takeRequest("GET /api/sounds");
        assertEquals("free", byKeyword.getRequestUrl().queryParameter("category"));
        assertEquals("rain", byKeyword.getRequestUrl().queryParameter("keyword"));
    }

    @Test
    public void tapPlaysAndTheMiniPlayerPausesAndCloses() {
        sounds().getChildAt(0).performClick();
        AndroidHost.idle();
        View mini = root.findViewById(R.id.mini_player);
        TextView subtitle = root.findViewById(R.id.mini_subtitle);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("细雨", ((TextView) root.findViewById(R.id.mini_title)).getText().toString());
        assertEquals(controller.get().getString(R.string.mini_playing), subtitle.getText().toString());

        root.findViewById(R.id.mini_play_pause).performClick();
        assertEquals(controller.get().getString(R.string.mini_paused), subtitle.getText().toString());
        root.findViewById(R.id.mini_play_pause).performClick();
        assertEquals(controller.get().getString(R.string.mini_playing), subtitle.getText().toString());

        root.findViewById(R.id.mini_close).performClick();
        assertEquals(View.GONE, mini.getVisibility());
    }

    @Test
    public void vipSoundIsRefused() {
        sounds().getChildAt(1).performClick();
        assertEquals(controller.get().getString(R.string.vip_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void appliedBinauralSettingsStartTheBeat() throws Exception {
        root.findViewById(R.id.bb_settings_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        Field field = SleepAidFragment.class.getDeclaredField("beatEngine");
        field.setAccessible(true);
        BinauralBeatEngine engine = (BinauralBeatEngine) field.get(
                controller.get().getSupportFragmentManager().findFragmentByTag("frag_sleep_aid"));
        assertTrue(engine.isPlaying());
        assertEquals(controller.get().getString(R.string.bb_headphone_warning), ShadowToast.getTextOfLatestToast());
    }
}
