/*
 * Robolectric tests for the Report tab of MainActivity. Each test builds the activity after
 * AndroidHost.install, writes nights through the SleepDatabaseHelper singleton and clips through
 * AudioFileManager, then opens the tab with the bottom navigation and reads the fragment's views.
 * Data written before showReport is on screen at the first show. Data written later needs
 * backToReport, which waits out the reload limit. Tear-down walks the controller through pause,
 * stop and destroy.
 */
package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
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

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SleepDatabaseHelper db;
    private AudioFileManager files;

    @Before
    public void setUp() {
        AndroidHost.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The helper comes from the activity's context, and the tests then read back on screen
        // what they write through it, such as a score of 85 showing as "85".
        db = SleepDatabaseHelper.getInstance(activity);
        files = new AudioFileManager(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds a night 7 h 30 m long: (7 × 60 + 30) × 60,000 = 27,000,000 ms after start. The start
     * time doubles as the id, so nights in one test need distinct starts. The fixed counts are
     * what the assertions expect, such as snoring "4" and apnea "1".
     */
    private SleepRecord night(long start, int score) {
        SleepRecord r = new SleepRecord();
        r.id = start;
        r.startTime = start;
        r.endTime = start + (7 * 60 + 30) * 60_000L;
        r.score = score;
        r.snoreCount = 4;
        r.talkCount = 1;
        r.turnCount = 6;
        r.wakeCount = 2;
        r.coughCount = 3;
        r.apneaCount = 1;
        db.addRecord(r);
        return r;
    }

    /**
     * Saves a 3,200-sample silent event for the night, then renames the file so its first
     * six-digit group between underscores carries the given minute. Minute 3 gives "_000300_", so
     * clips saved within the same second still get different names and times.
     */
    private void clip(SleepRecord night, AudioAnalyzer.SoundType type, int minute) {
        AudioAnalyzer.SoundEvent event = new AudioAnalyzer.SoundEvent(type, 0.9f, new short[3200], null, 200);
        String path = files.saveRecordingClip(event, night.id);
        new java.io.File(path).renameTo(new java.io.File(path.replaceFirst("_\\d{6}_", String.format("_%04d00_", minute))));
    }

    /**
     * Idling the main looper lets the tab switch and its loading finish before the view is read.
     * requireView throws if the fragment tagged "frag_report" has no view yet.
     */
    private View showReport() {
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.nav_report);
        AndroidHost.idle();
        return activity.getSupportFragmentManager().findFragmentByTag("frag_report").requireView();
    }

    /** Home, then the Report tab again, which re-reads its nights. */
    private View backToReport() throws InterruptedException {
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.nav_home);
        AndroidHost.idle();
        Thread.sleep(600); // the report reloads at most twice a second (real time)
        return showReport();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Taps delete, confirms with the positive button of the latest AlertDialog, and idles so the
     * deletion's follow-up UI has run before any assertion.
     */
    private void deleteShownNight(View report) {
        report.findViewById(R.id.btn_delete_report).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
    }

    /**
     * An empty store first shows the no-data label. A night that starts nine hours ago (32,400,000
     * ms) and lasts 7 h 30 m then appears only after backToReport.
     */
    @Test
    public void showsTheLatestNightAndTheNightRecordedAfterTheTabWasOpened() throws Exception {
        View report = showReport();
        assertEquals(activity.getString(R.string.no_data), text(report, R.id.tv_score_label));

        night(System.currentTimeMillis() - 9 * 3600_000L, 85);
        report = backToReport();
        assertEquals("85", text(report, R.id.tv_score));
        assertEquals(activity.getString(R.string.score_good), text(report, R.id.tv_score_label));
        assertEquals("7h 30m", text(report, R.id.tv_sleep_duration));
        assertEquals("4", text(report, R.id.tv_snoring_times));
        assertEquals("1", text(report, R.id.tv_apnea_times));
        assertEquals(View.VISIBLE, report.findViewById(R.id.suggestions_card).getVisibility());
    }

    @Test
    public void aNightOpenedFromHistoryStaysShownAfterANewNight() throws Exception {
        // The two nights start 57 and 33 hours ago. In the history list, child 1 is the score-60
        // night, as the first assertion confirms.
        night(System.currentTimeMillis() - 57 * 3600_000L, 60);
        night(System.currentTimeMillis() - 33 * 3600_000L, 75);
        View report = showReport();
        report.findViewById(R.id.tab_history).performClick();
        ((LinearLayout) report.findViewById(R.id.history_records_container)).getChildAt(1).performClick();
        assertEquals("60", text(report, R.id.tv_score));

        // A newer night is added, yet the night picked from history must stay on screen after the
        // tab reloads.
        night(System.currentTimeMillis() - 9 * 3600_000L, 90);
        report = backToReport();
        assertEquals("60", text(report, R.id.tv_score));
    }

    @Test
    public void theTypeFilterNarrowsTheClipsAndATapAgainClearsIt() {
        // Two cough clips and one snore clip give a cough badge of "2". The cough filter leaves 2
        // rows, and the apnea filter leaves a single text row.
        SleepRecord night = night(System.currentTimeMillis() - 9 * 3600_000L, 70);
        clip(night, AudioAnalyzer.SoundType.COUGH, 1);
        clip(night, AudioAnalyzer.SoundType.COUGH, 2);
        clip(night, AudioAnalyzer.SoundType.SNORE, 3);
        View report = showReport();
        LinearLayout clips = report.findViewById(R.id.recordings_container);
        assertEquals(3, clips.getChildCount());
        assertEquals("2", text(report, R.id.tab_cough_badge));

        report.findViewById(R.id.tab_cough).performClick();
        assertEquals(2, clips.getChildCount());
        report.findViewById(R.id.tab_apnea).performClick();
        assertEquals(activity.getString(R.string.no_category_clips), ((TextView) clips.getChildAt(0)).getText().toString());
        // Tapping the active filter a second time clears it, so all 3 clips return.
        report.findViewById(R.id.tab_apnea).performClick();
        assertEquals(3, clips.getChildCount());
    }

    @Test
    public void deleteRemovesTheNightAndItsClipsAndShowsTheNext() {
        // After the latest night (score 90) is deleted with its one clip, the report falls back to
        // the score-60 night from 33 hours ago.
        night(System.currentTimeMillis() - 33 * 3600_000L, 60);
        SleepRecord latest = night(System.currentTimeMillis() - 9 * 3600_000L, 90);
        clip(latest, AudioAnalyzer.SoundType.SNORE, 1);
        View report = showReport();
        deleteShownNight(report);
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(db.getRecordById(latest.id));
        assertTrue(files.getRecordingsForSleepRecord(latest.id).isEmpty());
        assertEquals("60", text(report, R.id.tv_score));
    }

    @Test
    public void deletingTheLastNightClearsItsBadgesAndAdvice() {
        // With the only night deleted, the snore badge and the suggestions card must both be
        // hidden rather than keep the old values.
        SleepRecord only = night(System.currentTimeMillis() - 9 * 3600_000L, 90);
        clip(only, AudioAnalyzer.SoundType.SNORE, 1);
        View report = showReport();
        assertEquals("1", text(report, R.id.tab_snore_badge));
        deleteShownNight(report);
        assertEquals(View.GONE, report.findViewById(R.id.tab_snore_badge).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.suggestions_card).getVisibility());
    }

    @Test
    public void shareBuildsTheTextFromTheNight() {
        SleepRecord night = night(System.currentTimeMillis() - 9 * 3600_000L, 88);
        View report = showReport();
        report.findViewById(R.id.btn_share_report).performClick();
        // The share button starts a chooser, and the share intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The 450-minute night splits into 7L hours and 30L minutes, which fill the template with
        // the score 88 and the five counts.
        assertEquals(activity.getString(R.string.share_report_template, 88, 7L, 30L,
                night.snoreCount, night.talkCount, night.turnCount, night.coughCount, night.apneaCount),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHistoryOpensWithTheDayRangeShownActive() {
        View report = showReport();
        report.findViewById(R.id.tab_history).performClick();
        assertEquals(activity.getColor(R.color.accent_blue),
                ((TextView) report.findViewById(R.id.history_tab_day)).getCurrentTextColor());
    }

    @Test
    public void theWeekViewAveragesNightsIntoTheirWeeksAndATapOpensANight() {
        // Monday of the week Calendar.getInstance holds, at hour 1, with the current minutes and
        // seconds kept.
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 1);
        long thisWeek = monday.getTimeInMillis();
        // Two nights this week, scoring 80 and 60, average to 70. The night of the week before
        // scores 90.
        night(thisWeek, 80);
        night(thisWeek + 3600_000L, 60);
        night(thisWeek - 7 * 24 * 3600_000L, 90);
        View report = showReport();
        report.findViewById(R.id.tab_history).performClick();
        report.findViewById(R.id.history_tab_week).performClick();
        AndroidHost.idle();
        // The first data set holds one point per week: index 1 is a week with no nights (0), index
        // 2 is last week (90) and index 3 is this week (70).
        List<Entry> points = ((LineChart) report.findViewById(R.id.chart_sleep_trend)).getData().dataSets.get(0).entries;
        assertEquals(4, points.size());
        assertEquals(0f, points.get(1).getY(), 0.01f);
        assertEquals(90f, points.get(2).getY(), 0.01f);
        assertEquals(70f, points.get(3).getY(), 0.01f);

        LinearLayout list = report.findViewById(R.id.history_records_container);
        // The list holds the nights themselves, not the weeks, and child 2 opens the score-90
        // night in the daily view.
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.daily_report_content).getVisibility());
        assertEquals("90", text(report, R.id.tv_score));
    }

    @Test
    public void aClipPlaysAndStopsAndAMissingFileShowsTheError() {
        SleepRecord night = night(System.currentTimeMillis() - 9 * 3600_000L, 70);
        clip(night, AudioAnalyzer.SoundType.SNORE, 1);
        View report = showReport();
        android.widget.ImageButton play = ((LinearLayout) report.findViewById(R.id.recordings_container))
                .getChildAt(0).findViewById(R.id.btn_play);
        // The play button's tag holds the clip's file path.
        String path = (String) play.getTag();
        // ShadowMediaPlayer only prepares data sources that have media info registered, so the
        // clip gets a 500 ms entry first.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // With the file gone, the next tap must raise the playback-error toast with the
        // missing-file message and reset the icon to play.
        new java.io.File(path).delete();
        play.performClick();
        AndroidHost.idle();
        assertEquals(activity.getString(R.string.playback_error_format, "文件不存在"), ShadowToast.getTextOfLatestToast());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aClipSavedUnderArabicDigitsIsListedAndDeletedWithItsNight() {
        SleepRecord night = night(System.currentTimeMillis() - 9 * 3600_000L, 70);
        java.util.Locale previous = java.util.Locale.getDefault();
        // The Egyptian Arabic locale makes formatted numbers use Arabic-Indic digits, so the
        // clip's file name is written with them. Listing and deleting must still match it by night
        // id.
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
        try {
            files.saveRecordingClip(new AudioAnalyzer.SoundEvent(AudioAnalyzer.SoundType.SNORE, 0.9f,
                    new short[3200], null, 200), night.id);
            assertEquals(1, files.getRecordingsForSleepRecord(night.id).size());
            files.deleteRecordingsForSleepRecord(night.id);
            assertTrue(files.getRecordingsForSleepRecord(night.id).isEmpty());
        } finally {
            // Restores the default locale, since it is process-wide and later tests format with
            // it.
            java.util.Locale.setDefault(previous);
        }
    }
}
