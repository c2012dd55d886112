package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private ActivityController<MainActivity> controller;
    private View home;
    /** Chunks read so far; the one numbered BURST is a cough-like burst, the rest near silence. */
    private final AtomicInteger chunks = new AtomicInteger();
    private static final int BURST = 8;

    @Before
    public void setUp() {
        // Frames only as the clock is moved, so that the stop button's 2 s hold takes 2 s.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Random random = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int amplitude = chunks.incrementAndGet() == BURST ? 8000 : 40;
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (random.nextInt(2 * amplitude) - amplitude);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        AndroidHost.install();
        AndroidHost.answerOk("POST /api/points/earn", "{\"earned\":10,\"balance\":10,\"alreadyEarned\":false}");
        AndroidHost.answerOk("POST /api/sync/anonymous/record", "{\"recordId\":7,\"clientId\":\"c\"}");
        AndroidHost.answerOk("POST /api/sync/anonymous/record/7/audio", "{\"uploadedCount\":1}");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Ends a night still running, so that its recording thread reads no later test's samples.
        AndroidHost.service.destroy();
        ShadowAudioRecord.clearSource();
    }

    private void logIn() {
        LoginResponse login = new LoginResponse();
        login.accessToken = "access";
        login.refreshToken = "refresh";
        login.expiresIn = 7200;
        login.user = new LoginResponse.UserInfo();
        login.user.id = 1;
        login.user.phone = "13800138000";
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).saveTokens(login);
    }

    private void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get().getSupportFragmentManager().findFragmentByTag("frag_home").requireView();
        AndroidHost.idle();
    }

    private void startNight() {
        home.findViewById(R.id.btn_start_monitoring).performClick();
        AndroidHost.idle();
    }

    private void holdStop(long millis) {
        View stop = home.findViewById(R.id.btn_stop);
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AndroidHost.idle();
    }

    /** Moves the start of the night back, as if it had begun that long ago. */
    private void nightBegan(long millisAgo) throws Exception {
        Field field = HomeFragment.class.getDeclaredField("startTime");
        field.setAccessible(true);
        field.setLong(controller.get().getSupportFragmentManager().findFragmentByTag("frag_home"),
                System.currentTimeMillis() - millisAgo);
    }

    @Test
    public void loggedOutStartOpensTheLoginDialog() {
        startApp();
        startNight();
        assertTrue(AndroidHost.service.get().isMonitoring() == false);
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNightCountsACoughKeepsItsClipAndIsSaved() throws Exception {
        logIn();
        startApp();
        startNight();
        SleepMonitoringService service = AndroidHost.service.get();
        assertTrue(service.isMonitoring());
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_active).getVisibility());
        AndroidHost.await(() -> service.getCoughCount() == 1);
        // This night's clips, as the app lists them: the directory may also hold an earlier
        // test's night (Robolectric keeps one external-files directory across tests when a
        // thread of the earlier test asks for it between them).
        AudioFileManager files = new AudioFileManager(controller.get());
        AndroidHost.await(() -> !files.getRecordingsForSleepRecord(service.getCurrentRecordId()).isEmpty());
        List<AudioFileManager.RecordingClip> clips = files.getRecordingsForSleepRecord(service.getCurrentRecordId());
        assertEquals(java.util.Arrays.toString(files.getRecordingsDirectory().list()), 1, clips.size());
        assertEquals(AudioAnalyzer.SoundType.COUGH, clips.get(0).type);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String live = controller.get().getString(R.string.event_summary_format, 0, 0, 1, 0, 0, 0);
        ViewGroup active = home.findViewById(R.id.monitoring_active);
        assertEquals(live, ((TextView) active.getChildAt(5)).getText().toString());

        nightBegan(3 * 60 * 1000);
        holdStop(2100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_idle).getVisibility());
        List<SleepRecord> records = SleepDatabaseHelper.getInstance(controller.get()).getAllRecords();
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).coughCount);
        assertEquals(service.calculateSleepScore(), records.get(0).score);
        assertEquals(String.valueOf(records.get(0).score),
                ((TextView) home.findViewById(R.id.tv_score_value)).getText().toString());
        assertEquals(live, ((TextView) home.findViewById(R.id.tv_yesterday_issues)).getText().toString());
        // The night earns its points and goes up anonymously, with its clip.
        // (Requests of an earlier test's night may still arrive: this device's id tells them apart.)
        String deviceId = com.bratelio.sleep_detective.network.DeviceIdManager.getInstance(controller.get()).getDeviceId();
        boolean earned = false, uploaded = false, clipSent = false;
        for (okhttp3.mockwebserver.RecordedRequest r; !(earned && clipSent) && (r = AndroidHost.takeRequest()) != null; ) {
            String path = r.getMethod() + " " + r.getRequestUrl().encodedPath();
            boolean mine = r.getBody().readUtf8().contains(deviceId);
            earned |= path.equals("POST /api/points/earn");
            uploaded |= mine && path.equals("POST /api/sync/anonymous/record");
            clipSent |= uploaded && mine && path.equals("POST /api/sync/anonymous/record/7/audio");
        }
        assertTrue(earned);
        assertTrue(clipSent);
    }

    /** Lies still, turns over and lies still again, as that sensor feels it with that gravity. */
    private void feelATurn(int sensorType, float gravity) throws InterruptedException {
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(sensorType);
        // At 50 Hz: 3 s lying still, 0.2 s of turning over, then still again (real time: the
        // detector times samples with the wall clock).
        long end = System.currentTimeMillis() + 8000;
        for (int i = 0; AndroidHost.service.get().getTurnCount() == 0 && System.currentTimeMillis() < end; i++) {
            float magnitude = (i >= 150 && i < 160) ? 2f : 0.05f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {magnitude, 0, gravity}).setTimestamp(i).build());
            Thread.sleep(20);
        }
        assertEquals(1, AndroidHost.service.get().getTurnCount());
    }

    @Test
    public void aTurnFeltByTheMotionSensorIsCounted() throws Exception {
        logIn();
        startApp();
        startNight();
        feelATurn(Sensor.TYPE_LINEAR_ACCELERATION, 0);
    }

    @Test
    public void aTurnFeltByThePlainAccelerometerIsCountedDespiteGravity() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AndroidHost.install(); // a service whose motion detector finds only the plain accelerometer
        logIn();
        startApp();
        startNight();
        feelATurn(Sensor.TYPE_ACCELEROMETER, 9.8f);
    }

    @Test
    public void aRecreatedHomeViewShowsTheRunningNightAndStopsIt() {
        logIn();
        startApp();
        startNight();
        androidx.fragment.app.FragmentManager fm = controller.get().getSupportFragmentManager();
        androidx.fragment.app.Fragment fragment = fm.findFragmentByTag("frag_home");
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        home = fragment.requireView();
        // A frame passes, so the new view's layout lets the service's answer through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_active).getVisibility());
        holdStop(2100);
        assertFalse(AndroidHost.service.get().isMonitoring());
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_idle).getVisibility());
    }

    @Test
    public void aSecondNightOnTheSameServiceCountsFromZero() {
        logIn();
        startApp();
        startNight();
        SleepMonitoringService service = AndroidHost.service.get();
        AndroidHost.await(() -> service.getCoughCount() == 1);
        holdStop(2100);
        startNight();
        assertTrue(service.isMonitoring());
        assertEquals(0, service.getCoughCount());
        assertTrue(service.getDurationMillis() < 1000);
    }

    @Test
    public void aStartThatFailsHoldsNoWakeLockOnceTheServiceEnds() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SleepMonitoringService service = AndroidHost.service.get();
        service.onStartCommand(new Intent(service, SleepMonitoringService.class).putExtra("record_id", 1L), 0, 1);
        assertFalse(service.isMonitoring());
        AndroidHost.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theNotificationBringsBackTheRunningNight() throws Exception {
        logIn();
        startApp();
        startNight();
        Intent fromNotification = shadowOf(shadowOf(AndroidHost.service.get()).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        home = controller.get().getSupportFragmentManager().findFragmentByTag("frag_home").requireView();
        AndroidHost.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_active).getVisibility());
        nightBegan(3 * 60 * 1000);
        holdStop(2100);
        List<SleepRecord> records = SleepDatabaseHelper.getInstance(controller.get()).getAllRecords();
        assertEquals(1, records.size());
        assertEquals(fromNotification.getLongExtra("record_id", 0), records.get(0).id);
        // The night's upload lists its clips on a thread of its own: it ends here, not in the next test.
        AndroidHost.takeRequest("POST /api/sync/anonymous/record/7/audio");
    }

    @Test
    public void theNotificationSpeaksTheAppsLanguageNotTheSystems() {
        // Nothing chosen: the app speaks Chinese; the host's system speaks English.
        logIn();
        startApp();
        startNight();
        assertEquals("睡眠监测中", shadowOf(AndroidHost.service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aNightUnderTwoMinutesSavesNothingAndAnEarlyReleaseStopsNothing() {
        logIn();
        startApp();
        startNight();
        holdStop(500);
        assertTrue(AndroidHost.service.get().isMonitoring());
        holdStop(2100);
        assertEquals(0, SleepDatabaseHelper.getInstance(controller.get()).getAllRecords().size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.monitoring_idle).getVisibility());
    }
}
