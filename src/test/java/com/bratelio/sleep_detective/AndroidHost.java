package com.bratelio.sleep_detective;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bratelio.sleep_detective.network.ApiClient;
import com.bratelio.sleep_detective.network.DeviceIdManager;
import com.bratelio.sleep_detective.network.TokenManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Does for the tests what Android and the backend do for the app and Robolectric leaves out: a
 * fresh process (the app's singletons cleared), one SleepMonitoringService instance that
 * bindService connects to and that receives the intents the app starts it with, and a server on
 * this machine that the app is pointed at, answering what each test sets with {@link #answer}.
 */
final class AndroidHost {
    static final MockWebServer SERVER = new MockWebServer();
    private static final Map<String, MockResponse> ANSWERS = new ConcurrentHashMap<>();
    static ServiceController<SleepMonitoringService> service;

    static {
        try {
            SERVER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = ANSWERS.get(request.getMethod() + " " + request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // The start (StartApp) may name another server: those settings are kept.
        String base = SERVER.url("/").toString();
        if (System.getProperty("sleep.base_url") == null) {
            System.setProperty("sleep.base_url", base);
            System.setProperty("sleep.update_url", base + "update.json");
            System.setProperty("sleep.mall_url", base + "mall/index.html");
        }
    }

    private AndroidHost() {}

    static void install() {
        ANSWERS.clear();
        ServiceStarts.STARTED.clear();
        drainRequests();
        clear(TokenManager.class, "instance");
        clear(ApiClient.class, "instance");
        clear(DeviceIdManager.class, "instance");
        clear(SleepDatabaseHelper.class, "instance");
        clear(LocaleHelper.class, "currentLang");
        Application app = RuntimeEnvironment.getApplication();
        ApiClient.init(app);
        service = Robolectric.buildService(SleepMonitoringService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SleepMonitoringService.class), service.get().onBind(new Intent()));
    }

    /** The server answers "METHOD /path" with this JSON body (HTTP 200). */
    static void answer(String methodAndPath, String json) {
        ANSWERS.put(methodAndPath, new MockResponse().setBody(json).setHeader("Content-Type", "application/json"));
    }

    /** The server answers "METHOD /path" with this HTTP status and no body. */
    static void answerStatus(String methodAndPath, int code) {
        ANSWERS.put(methodAndPath, new MockResponse().setResponseCode(code));
    }

    /** The envelope of a successful answer around data. */
    static void answerOk(String methodAndPath, String dataJson) {
        answer(methodAndPath, "{\"code\":0,\"message\":\"ok\",\"data\":" + dataJson + "}");
    }

    /** The next request the app made, or null when none came within five seconds. */
    static RecordedRequest takeRequest() {
        try {
            return SERVER.takeRequest(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next request to "METHOD /path" (others are passed over), or null after five seconds. */
    static RecordedRequest takeRequest(String methodAndPath) {
        for (RecordedRequest r; (r = takeRequest()) != null; ) {
            if (methodAndPath.equals(r.getMethod() + " " + r.getRequestUrl().encodedPath())) return r;
        }
        return null;
    }

    /** A request the app has already made, or null. */
    static RecordedRequest takeRequestNow() {
        try {
            return SERVER.takeRequest(1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void drainRequests() {
        while (takeRequestNow() != null) { }
    }

    /** Idles the app until the condition holds (network answers arrive on other threads). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what the app has due for half a second (answers arrive on other threads). */
    static void settle() {
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);
    }

    /** Delivers the started-service intents, then runs what the main looper has due. */
    static void idle() {
        while (!ServiceStarts.STARTED.isEmpty()) {
            service.get().onStartCommand(ServiceStarts.STARTED.remove(0), 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of that type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
