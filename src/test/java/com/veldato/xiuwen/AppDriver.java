package com.veldato.xiuwen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldato.module.common.Model.Constant;
import com.veldato.module.common.Model.User;
import com.veldato.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the replacement server: starts the server, points the JVM's
 * HTTP proxy at it, opens activities, follows the activities the app starts and idles the main
 * looper while OkHttp answers arrive.
 */
public class AppDriver {
    public final StubServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Throwable> crashes = new ArrayList<>();

    public AppDriver() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Constant.URL = "http://app.example/";
        Constant.user = null;
        Constant.usertoken = "";
        Constant.config = null;
        Constant.frame = null;
        Constant.content = null;
        Constant.boots = null;
        Constant.homeChannel.clear();
        Constant.demandChannel.clear();
        Constant.CITYID = null;
        Constant.isConfiguration = true;
        // An exception no thread catches would end the app on a device: keep them for assertNoCrash
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
    }

    /** Fails when any thread has thrown an exception that nothing caught (a crash on a device). */
    public void assertNoCrash() {
        synchronized (crashes) {
            if (!crashes.isEmpty()) {
                throw new AssertionError("the app crashed", crashes.get(0));
            }
        }
    }

    /** Signs in on the server and keeps the user and token as the login screen does. */
    public User signIn(String phone, String password) throws Exception {
        JsonObject answer = api("app/user/login", "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}");
        Constant.user = new Gson().fromJson(answer.get("result"), User.class);
        Constant.usertoken = Constant.user.getToken();
        return Constant.user;
    }

    /** Calls the server as the app does (GET when body is null) and returns the whole answer. */
    public static JsonObject api(String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(Constant.URL + path)
                .addHeader("appKey", Constant.appKey).addHeader("token", Constant.usertoken);
        if (body != null) {
            request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        }
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string()).getAsJsonObject();
    }

    public void close() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        server.stop();
    }

    public <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controllers.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** Opens the activity the app started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public Activity follow() {
        Intent next = nextStarted();
        if (next == null) {
            return null;
        }
        try {
            return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started that names a screen (skips permission requests). */
    public static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Waits for the toast, then forgets the toasts shown so far. */
    public void expectToast(final String toast) {
        boolean shown = await(new Condition() {
            public boolean holds() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue("toast " + toast + ", latest " + ShadowToast.getTextOfLatestToast(), shown);
        ShadowToast.reset();
    }

    /** Runs the main looper until no task has arrived for half a second of real time. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /** Moves the app's clock forward, running what falls due, then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits, idling the main looper, until the condition holds; false after ten seconds. */
    public boolean await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public interface Condition {
        boolean holds();
    }

    /** The screen's name and its visible texts, as the start command prints them. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
