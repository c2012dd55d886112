/*
 * Robolectric tests for the sleep-aid tab. The mock server serves one page of four sounds, and
 * setUp waits for five rows: the four sounds plus the closing all-loaded text. Tests tap rows by
 * index (0 free rain, 1 VIP, 2 a streamed tone, 3 a missing file) and drive the mini player. They
 * also drive the binaural-beat dialog, reading the fragment's private beat engine by reflection.
 * ShadowMediaPlayer receives registered media info or exceptions keyed by the same URLs the sounds
 * carry.
 */
package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SleepAidFragmentTest {

    /**
     * Both URLs are built on the shared mock server and used as ossUrl values. The same strings
     * serve as the ShadowMediaPlayer data sources, so the registered info matches what the player
     * is given.
     */
    private static final String TONE = AndroidHost.SERVER.url("/audio/tone-432.wav").toString();
    private static final String MISSING = AndroidHost.SERVER.url("/audio/none.wav").toString();
    /**
     * Four sounds: free rain, a VIP thunderstorm, and two free file sounds, one streamed and one
     * missing. With total 4 and pageSize 20, the first page holds everything, so the all-loaded
     * text follows.
     */
    private static final String SOUNDS = "{\"list\":["
            + "{\"id\":1,\"name\":\"细雨\",\"nameEn\":\"Gentle Rain\",\"category\":\"free\",\"soundType\":\"RAIN_LIGHT\",\"icon\":\"R\",\"color\":\"#4A6CF7\"},"
            + "{\"id\":2,\"name\":\"雷雨夜\",\"nameEn\":\"Thunderstorm\",\"category\":\"vip\",\"soundType\":\"THUNDERSTORM\"},"
            + "{\"id\":3,\"name\":\"安宁长音\",\"category\":\"free\",\"soundType\":\"MP3_FILE\",\"ossUrl\":\"" + TONE + "\"},"
            + "{\"id\":4,\"name\":\"无文件\",\"category\":\"free\",\"soundType\":\"MP3_FILE\",\"ossUrl\":\"" + MISSING + "\"}"
            + "],\"page\":1,\"pageSize\":20,\"total\":4}";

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
        // Loading runs in the background, so setUp polls until the four rows and the end text are
        // in place.
        AndroidHost.await(() -> sounds().getChildCount() == 5);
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
        // The first load asks for page 1 with no category.
        RecordedRequest first = AndroidHost.takeRequest("GET /api/sounds");
        assertNull(first.getRequestUrl().queryParameter("category"));
        assertEquals("1", first.getRequestUrl().queryParameter("page"));
        TextView end = (TextView) sounds().getChildAt(4);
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
        // Row 0 is the free rain sound, and idling lets playback start before the mini player is
        // checked.
        sounds().getChildAt(0).performClick();
        AndroidHost.idle();
        View mini = root.findViewById(R.id.mini_player);
        TextView subtitle = root.findViewById(R.id.mini_subtitle);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("细雨", ((TextView) root.findViewById(R.id.mini_title)).getText().toString());
        assertEquals(controller.get().getString(R.string.mini_playing), subtitle.getText().toString());

        // Each tap of play/pause flips the subtitle between paused and playing.
        root.findViewById(R.id.mini_play_pause).performClick();
        assertEquals(controller.get().getString(R.string.mini_paused), subtitle.getText().toString());
        root.findViewById(R.id.mini_play_pause).performClick();
        assertEquals(controller.get().getString(R.string.mini_playing), subtitle.getText().toString());

        root.findViewById(R.id.mini_close).performClick();
        assertEquals(View.GONE, mini.getVisibility());
    }

    @Test
    public void anOnlineSoundStreamsAndAMissingFileIsReported() {
        // The tone gets a 5000 ms duration so it can prepare. The missing file throws an
        // IOException when set as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("HTTP 404"));
        sounds().getChildAt(2).performClick();
        AndroidHost.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mini_player).getVisibility());
        assertEquals(controller.get().getString(R.string.mini_playing),
                ((TextView) root.findViewById(R.id.mini_subtitle)).getText().toString());

        // After the failure, a toast reports it and the mini player that was open for the tone is
        // hidden.
        sounds().getChildAt(3).performClick();
        AndroidHost.idle();
        assertEquals(controller.get().getString(R.string.audio_load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void vipSoundIsRefused() {
        // Row 1 is the VIP sound, and tapping it only shows the VIP toast.
        sounds().getChildAt(1).performClick();
        assertEquals(controller.get().getString(R.string.vip_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void thePinkCarrierShowsBothEarsBands() {
        root.findViewById(R.id.bb_settings_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bb_carrier_pink).performClick();
        // With the pink carrier, each ear shows its centre ± 50 Hz: 210 − 50 = 160 and 210 + 50 =
        // 260 on the left, 200 − 50 = 150 and 200 + 50 = 250 on the right.
        assertEquals("左耳：210.0 ± 50 Hz（160.0–260.0 Hz）",
                ((TextView) dialog.findViewById(R.id.bb_left_freq_display)).getText().toString());
        assertEquals("右耳：200.0 ± 50 Hz（150.0–250.0 Hz）",
                ((TextView) dialog.findViewById(R.id.bb_right_freq_display)).getText().toString());
    }

    @Test
    public void appliedBinauralSettingsStartTheBeatAndTheMiniPlayerPausesAndStopsIt() throws Exception {
        root.findViewById(R.id.bb_settings_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Applying the dialog's default values starts the beat.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        // beatEngine is private, so reflection reads it from the fragment found by tag.
        Field field = SleepAidFragment.class.getDeclaredField("beatEngine");
        field.setAccessible(true);
        BinauralBeatEngine engine = (BinauralBeatEngine) field.get(
                controller.get().getSupportFragmentManager().findFragmentByTag("frag_sleep_aid"));
        assertTrue(engine.isPlaying());
        assertEquals(controller.get().getString(R.string.bb_headphone_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(controller.get().getString(R.string.bb_settings_title),
                ((TextView) root.findViewById(R.id.mini_title)).getText().toString());

        // The mini player drives the beat engine: play/pause toggles between paused and playing,
        // and close stops it and hides the player.
        root.findViewById(R.id.mini_play_pause).performClick();
        assertTrue(engine.isPaused());
        root.findViewById(R.id.mini_play_pause).performClick();
        assertTrue(engine.isPlaying());
        root.findViewById(R.id.mini_close).performClick();
        assertFalse(engine.isPlaying());
        assertEquals(View.GONE, root.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void aBlankBinauralFrequencyKeepsTheDialogOpenWithItsError() {
        root.findViewById(R.id.bb_settings_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText base = dialog.findViewById(R.id.bb_base_freq_input);
        // A blank base frequency must leave the dialog open with an error on that field, rather
        // than closing it or starting a beat.
        base.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertTrue(dialog.isShowing());
        assertNotNull(base.getError());
    }
}
