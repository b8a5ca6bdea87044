package com.telrevan.bus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import busserver.BusServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stand-in: helpers to wait for the server's
 * answers, to start the activity that another one asked for, and to hand results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "123456";
    protected BusServer server;
    protected Application app;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startServer() {
        launched.clear();
        server = BusServer.start(0);
        System.setProperty("bus.server", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    /** Ends the activities a test started, as the process would, so the next test starts afresh. */
    @After
    public void stopServer() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            launched.get(i).pause().stop().destroy();
        }
        server.stop();
    }

    /** Lets the main looper run, with time passing, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** Points the app at a port where nothing answers, as when the network is gone. */
    protected static void offline() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("bus.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Lets pending work and the server's answers come back. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        launched.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity that the app asks for next, as Android would, once the app asked for it. */
    protected <T extends Activity> T next(Class<T> type) {
        waitFor(() -> {
            Intent last = shadowOf(app).peekNextStartedActivity();
            return last != null && last.getComponent() != null
                    && type.getName().equals(last.getComponent().getClassName());
        });
        return launch(type, shadowOf(app).getNextStartedActivity());
    }

    /** Brings an activity back to the front (paused, then resumed), as when the one above it finishes. */
    protected static void resume(Activity activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /** Destroys a finished activity, as Android does once another has taken the screen. */
    protected static void destroy(Activity activity) {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (launched.get(i).get() == activity) {
                launched.remove(i).pause().stop().destroy();
            }
        }
    }

    /** Hands the result of a finished activity back to the activity (or fragment) that asked. */
    protected void returnResult(Activity caller, Activity finished) {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Answers the caller's last request for a result, as another program (camera, album) would. */
    protected void answer(Activity caller, int resultCode, Intent data) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, resultCode, data);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Clicks the clickable view that shows this word (or holds a text that shows it). */
    protected static void clickText(Activity activity, String word) {
        View view = find(activity.getWindow().getDecorView(), word);
        assertNotNull("no clickable " + word, view);
        view.performClick();
    }

    private static View find(View view, String word) {
        if (view.isClickable() && view.getVisibility() == View.VISIBLE && shows(view, word)) {
            if (!(view instanceof ViewGroup)) {
                return view;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), word);
                if (inner != null) {
                    return inner;
                }
            }
            return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), word);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Whether the view, or a text inside it, shows the word. */
    protected static boolean shows(View view, String word) {
        if (view instanceof TextView) {
            return word.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Logs in from the launcher with the seeded user and returns the main screen. */
    protected MainActivity login() {
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        settle();
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, PASSWORD);
        clickText(start, "登录");
        MainActivity main = next(MainActivity.class);
        settle();
        return main;
    }

    /** Posts a form straight to the server stand-in, as another client would. */
    protected JSONObject call(String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url(server.url() + path).post(form.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }
}
