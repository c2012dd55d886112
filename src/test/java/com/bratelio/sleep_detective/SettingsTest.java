/*
 * Robolectric tests for the settings screen, run against the mock server in AndroidHost. setUp
 * answers the update check with version code 30, saves a token pair, answers the settings fetch,
 * opens MainActivity and moves to settings. It then waits until at least two requests have reached
 * the server and drains them, so each test's takeRequest sees only the requests that test caused.
 * Helpers create nights with one clip each and pick items in list dialogs. Some tests destroy the
 * activity themselves, so tear-down checks first.
 */
package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bratelio.sleep_detective.network.LoginResponse;
import com.bratelio.sleep_detective.network.TokenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The %d fills versionCode. setUp uses 30, which the update test treats as the installed
     * version, and that test later serves 31 to trigger an update.
     */
    private static final String UPDATE = "{\"versionCode\":%d,\"versionName\":\"0.3.1\","
            + "\"downloadUrl\":\"http://127.0.0.1/app.apk\",\"updateLog\":\"Fixes\",\"forceUpdate\":false}";

    private ActivityController<MainActivity> controller;
    private SleepDatabaseHelper db;
    private AudioFileManager files;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.answer("GET /update.json", String.format(UPDATE, 30));
        // A saved access and refresh token pair, expiring in 7200 seconds, is needed before the
        // activity starts because the settings tests expect sync requests to be sent.
        LoginResponse login = new LoginResponse();
        login.accessToken = "a1";
        login.refreshToken = "r1";
        login.expiresIn = 7200;
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).saveTokens(login);
        AndroidHost.answerOk("GET /api/sync/settings", "{}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().navigateToSettings();
        AndroidHost.idle();
        db = SleepDatabaseHelper.getInstance(controller.get());
        files = new AudioFileManager(controller.get());
        // Start-up requests run in the background, so the test waits for them before draining.
        // Otherwise they could be taken in place of a test's own request.
        AndroidHost.await(() -> AndroidHost.SERVER.getRequestCount() >= 2);
        AndroidHost.drainRequests();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, and destroying it twice through the
        // controller would fail.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private View settings() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("frag_settings").requireView();
    }

    /**
     * A 7-hour night starting the given number of days before now, with its start time as the id
     * and one snore clip saved for it.
     */
    private SleepRecord night(long daysAgo) {
        SleepRecord r = new SleepRecord();
        r.startTime = System.currentTimeMillis() - daysAgo * 24 * 3600_000L;
        r.endTime = r.startTime + 7 * 3600_000L;
        r.id = r.startTime;
        db.addRecord(r);
        files.saveRecordingClip(new AudioAnalyzer.SoundEvent(AudioAnalyzer.SoundType.SNORE, 0.9f,
                new short[3200], null, 200), r.id);
        return r;
    }

    private void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick with a null view picks the item by position, and the id is set to the
        // same value. Idling lets the choice's handler run.
        dialog.getListView().performItemClick(null, item, item);
        AndroidHost.idle();
    }

    @Test
    public void aSwitchSavesItsKeyAndReachesTheServer() {
        SwitchCompat recording = settings().findViewById(R.id.switch_recording);
        // Recording starts switched on, so one click turns it off.
        assertTrue(recording.isChecked());
        recording.performClick();
        assertFalse(controller.get().getSharedPreferences("sleep_detective_prefs", 0).getBoolean("recording_enabled", true));
        assertEquals(controller.get().getString(R.string.recording_disabled_msg), ShadowToast.getTextOfLatestToast());
        RecordedRequest sent = AndroidHost.takeRequest("POST /api/sync/settings");
        // The switch value is sent as the string "false" inside a settings object, not as a JSON
        // boolean.
        assertEquals("{\"settings\":{\"recording_enabled\":\"false\"}}", sent.getBody().readUtf8());
    }

    @Test
    public void aSwitchRefusedAfterTheScreenIsGoneCrashesNothing() {
        // The server refuses the sync with 401 while the screen is destroyed right after the
        // click.
        AndroidHost.answerStatus("POST /api/sync/settings", 401);
        settings().findViewById(R.id.switch_recording).performClick();
        controller.pause().stop().destroy();
        // takeRequest proves the request was sent, and settle lets its failure handling finish so
        // any crash shows up inside this test.
        assertNotNull(AndroidHost.takeRequest("POST /api/sync/settings"));
        AndroidHost.settle();
    }

    @Test
    public void sevenDaysDeletesOlderNightsAndTheirClipsAndKeepsNewerOnes() {
        // The nights are 10 and 2 days old, and item 0 of the storage dialog is the 7-day setting.
        SleepRecord old = night(10);
        SleepRecord recent = night(2);
        settings().findViewById(R.id.item_storage).performClick();
        choose(0);
        assertEquals(controller.get().getString(R.string.storage_7_days),
                ((TextView) settings().findViewById(R.id.tv_storage_value)).getText().toString());
        // The expected toast fills the format with 1 and 0. The clean-up finishes in the
        // background, so the test waits for the toast before checking the store.
        String cleaned = controller.get().getString(R.string.data_cleaned_format, 1, 0);
        AndroidHost.await(() -> cleaned.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db.getRecordById(old.id));
        assertTrue(files.getRecordingsForSleepRecord(old.id).isEmpty());
        assertNotNull(db.getRecordById(recent.id));
        assertEquals(1, files.getRecordingsForSleepRecord(recent.id).size());
    }

    @Test
    public void homesCleanUpEndingAfterTheScreenIsGoneCrashesNothing() {
        // Removing the last clean-up time makes the next start of the Home screen run its clean-up
        // of the 40-day-old night.
        SleepRecord old = night(40);
        controller.get().getSharedPreferences("sleep_detective_prefs", 0).edit().remove("last_cleanup_time").commit();
        controller.pause().stop().destroy();
        android.database.sqlite.SQLiteDatabase writing = db.getWritableDatabase();
        writing.beginTransaction(); // Home's clean-up waits for it, so it ends after the screen
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        // Ending the transaction lets the blocked clean-up go on after the second activity is
        // destroyed. Its finishing is seen by the old night vanishing, and settle lets any
        // leftover work run.
        writing.endTransaction();
        AndroidHost.await(() -> db.getRecordById(old.id) == null);
        AndroidHost.settle();
    }

    @Test
    public void clearAllDataEmptiesTheStore() {
        night(1);
        night(3);
        settings().findViewById(R.id.item_clear_data).performClick();
        // The confirmation dialog shows up after a wait, so the test polls for it before tapping
        // the positive button.
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String cleared = controller.get().getString(R.string.all_data_cleared);
        AndroidHost.await(() -> cleared.equals(ShadowToast.getTextOfLatestToast()));
        // Both the record count and the total clip size must drop to zero.
        assertEquals(0, db.getRecordCount());
        assertEquals(0, files.getTotalRecordingsSize());
    }

    @Test
    public void englishMakesTheSettingsTitleEnglishAfterTheRecreate() {
        TextView title = controller.get().findViewById(R.id.tv_title);
        // With no language chosen, the title is Chinese.
        assertEquals("设置", title.getText().toString());
        settings().findViewById(R.id.item_language).performClick();
        choose(1);
        // Choosing English recreates the screen, so the title view is looked up again rather than
        // reused.
        title = controller.get().findViewById(R.id.tv_title);
        assertEquals("Settings", title.getText().toString());
        assertEquals("English", ((TextView) settings().findViewById(R.id.tv_language_value)).getText().toString());
    }

    @Test
    public void helpSpeaksTheAppsLanguageNotTheSystems() {
        // Nothing chosen: the app speaks Chinese; the host's system speaks English.
        settings().findViewById(R.id.item_help).performClick();
        // The help screen is built from the intent the settings screen started, and every TextView
        // in its window is searched for the Chinese title.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                org.robolectric.Shadows.shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        assertTrue(AndroidHost.views(help.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> "帮助与反馈".equals(t.getText().toString())));
    }

    @Test
    public void aHigherVersionShowsTheUpdateDialogAndAnEqualOneDoesNot() {
        // The server still answers version code 30, the same as installed, so the check must end
        // in the no-update toast and no dialog.
        settings().findViewById(R.id.item_version_update).performClick();
        String none = controller.get().getString(R.string.update_no_update);
        AndroidHost.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        AndroidHost.answer("GET /update.json", String.format(UPDATE, 31));
        settings().findViewById(R.id.item_version_update).performClick();
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // forceUpdate is false in the answer, so the dialog offers a negative button.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith(controller.get().getString(R.string.update_new_version, "0.3.1")));

        // Update now, then Cancel in the progress dialog: the download and its receiver go.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        android.app.DownloadManager downloads = (android.app.DownloadManager)
                controller.get().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Update now queues exactly one DownloadManager request, and cancelling must remove it.
        assertEquals(1, org.robolectric.Shadows.shadowOf(downloads).getRequestCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        assertEquals(0, org.robolectric.Shadows.shadowOf(downloads).getRequestCount());
        assertTrue(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().noneMatch(r -> r.broadcastReceiver.getClass().getSimpleName().equals("DownloadCompleteReceiver")));
    }

    @Test
    public void aMalformedUpdateAnswerMeansNoUpdate() {
        // A versionCode sent as a string instead of a number must lead to the no-update toast
        // rather than a dialog or a crash.
        AndroidHost.answer("GET /update.json", "{\"versionCode\":\"thirty-one\"}");
        settings().findViewById(R.id.item_version_update).performClick();
        String none = controller.get().getString(R.string.update_no_update);
        AndroidHost.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));
    }
}
