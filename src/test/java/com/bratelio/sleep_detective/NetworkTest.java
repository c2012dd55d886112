/*
 * Tests that sync uploads and points calls reach the local mock server with the stored bearer
 * token, and that an expiring token is refreshed before a call. setUp installs the host and takes
 * the shared TokenManager. logIn seeds tokens directly with a chosen lifetime, and night builds a
 * record to upload. Each test queues the server's answers, starts the call, waits on a counter
 * that the callback sets, and then reads back the requests that were recorded.
 */
package com.bratelio.sleep_detective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bratelio.sleep_detective.network.LoginResponse;
import com.bratelio.sleep_detective.network.TokenManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.RecordedRequest;

/** The app's network classes against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private Application app;
    private TokenManager tokens;

    @Before
    public void setUp() {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        // TokenManager comes from getInstance on the application, so tokens saved here are the
        // ones that SyncManager and PointsManager send, as the Bearer assertions show.
        tokens = TokenManager.getInstance(app);
    }

    /**
     * Saves a token pair without any login request; the tests pass 7200 for a token that stays
     * valid and 30 for one that must be refreshed before the next call.
     */
    private void logIn(long expiresIn) {
        LoginResponse login = new LoginResponse();
        login.accessToken = "old-access";
        login.refreshToken = "old-refresh";
        login.expiresIn = expiresIn;
        tokens.saveTokens(login);
    }

    /**
     * The id equals the start time, and the end is 7 × 3,600,000 = 25,200,000 ms later, so the
     * night lasts seven hours.
     */
    private static SleepRecord night(long start) {
        SleepRecord r = new SleepRecord();
        r.id = start;
        r.startTime = start;
        r.endTime = start + 7 * 3600_000L;
        r.score = 77;
        r.coughCount = 2;
        r.apneaCount = 1;
        return r;
    }

    @Test
    public void syncUploadsUnsyncedNightsOnceWithTheBearerToken() {
        logIn(7200);
        SleepDatabaseHelper db = SleepDatabaseHelper.getInstance(app);
        db.addRecord(night(1_700_000_000_000L));
        AndroidHost.answerOk("POST /api/sync/records", "null");
        // -1 means no answer yet and -2 marks a failure, so the await on 1 only ends on a
        // successful upload of one night.
        AtomicInteger synced = new AtomicInteger(-1);
        SyncManager.SyncCallback callback = new SyncManager.SyncCallback() {
            @Override public void onSuccess(int count) { synced.set(count); }
            @Override public void onFailure(String message) { synced.set(-2); }
        };

        new SyncManager(app).uploadUnsyncedRecords(callback);
        AndroidHost.await(() -> synced.get() == 1);
        RecordedRequest sent = AndroidHost.takeRequest("POST /api/sync/records");
        assertEquals("Bearer old-access", sent.getHeader("Authorization"));
        // The body is an object whose records array holds the uploaded nights; entry 0 is the
        // night added above.
        JsonObject record = JsonParser.parseString(sent.getBody().readUtf8())
                .getAsJsonObject().getAsJsonArray("records").get(0).getAsJsonObject();
        // 2023-11-14 22:13:20 UTC is 06:13:20 the next day in Shanghai.
        assertEquals("2023-11-15T06:13:20", record.get("startTime").getAsString());
        // The record's score field is sent under the name sleepScore.
        assertEquals(77, record.get("sleepScore").getAsInt());
        assertEquals(1, record.get("apneaCount").getAsInt());

        // The counter is reset so the wait cannot pass on the old value; the second run must
        // report 0, because the first upload marked the night as synced.
        synced.set(-1);
        new SyncManager(app).uploadUnsyncedRecords(callback);
        AndroidHost.await(() -> synced.get() == 0);
    }

    @Test
    public void anExpiringTokenIsRefreshedAndARejectedRefreshLogsOut() {
        logIn(30);
        AndroidHost.answerOk("POST /api/auth/refresh-token",
                "{\"accessToken\":\"new-access\",\"refreshToken\":\"new-refresh\",\"expiresIn\":7200}");
        AndroidHost.answerOk("GET /api/points/balance", "{\"balance\":5}");
        AtomicInteger done = new AtomicInteger();
        new com.bratelio.sleep_detective.mall.PointsManager(app).refreshBalance(done::incrementAndGet);
        AndroidHost.await(() -> done.get() == 1);
        // The refresh body carries only the old refresh token.
        assertEquals("{\"refreshToken\":\"old-refresh\"}",
                AndroidHost.takeRequest("POST /api/auth/refresh-token").getBody().readUtf8());
        // The balance request carries the new access token, so the refresh finished before it was
        // sent.
        assertEquals("Bearer new-access", AndroidHost.takeRequest("GET /api/points/balance").getHeader("Authorization"));
        assertEquals("new-refresh", tokens.getRefreshToken());
        assertFalse(tokens.isTokenExpired());

        logIn(30);
        AndroidHost.answer("POST /api/auth/refresh-token", "{\"code\":401,\"message\":\"expired\"}");
        // The callback still fires after the refresh is rejected with code 401, which brings done
        // to 2.
        new com.bratelio.sleep_detective.mall.PointsManager(app).refreshBalance(done::incrementAndGet);
        AndroidHost.await(() -> done.get() == 2);
        // A rejected refresh clears the tokens, and the balance request is then sent with no
        // Authorization header.
        assertNull(tokens.getAccessToken());
        assertNull(AndroidHost.takeRequest("GET /api/points/balance").getHeader("Authorization"));
        assertTrue(!tokens.isLoggedIn());
    }
}
