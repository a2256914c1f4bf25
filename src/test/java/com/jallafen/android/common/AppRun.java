package com.jallafen.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import standin.api.StandInServer;

/**
 * Runs the app as its host would, for the tests and the start command: a fresh process (the
 * app's statics outlive a test's Application under Robolectric), the stand-in API server, sign-in,
 * MainActivity, and the main looper idled while replies come in.
 */
public final class AppRun {
    private static final String[] SINGLETONS = {
            "services.Api", "services.Settings", "services.UrlDiskCache", "services.Resource", "services.Messenger",
            "receivers.NetworkReceiver", "caches.UserInfoCache", "caches.UserSettingsCache",
            "caches.InProgressWorkoutFormCache", "caches.OfflineWorkoutsCache", "caches.NotificationDataCache",
            "caches.TakePhotoCache", "database.UserWorkoutExerciseManager", "calendar.CalendarCache",
            "workoutForm.CurrentWorkoutForm"};

    private AppRun() {
    }

    /** Server data reloaded, the app's statics cleared and the Application started again. */
    public static void freshApp() throws Exception {
        // replies still on their way to an earlier test's screens land before the statics are cleared
        settle(300);
        StandInServer.reset();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("com.jallafen.android.common." + name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.getType() == String.class || field.getType() == Integer.class) {
                    continue;
                }
                field.setAccessible(true);
                if (!Modifier.isFinal(modifiers)) {
                    field.set(null, field.getType() == long.class ? (Object) 0L : field.getType() == boolean.class ? (Object) false : null);
                } else if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (field.get(null) instanceof Collection) {
                    ((Collection<?>) field.get(null)).clear();
                }
            }
        }
        Application.getInstance().onCreate();
    }

    /** Signs in at the stand-in server and stores the user as the sign-in dialog does. */
    public static void signIn(String email, String password) throws Exception {
        String api = Application.getResourceString(R.string.api_base_url);
        String body = post(api + "/users/sign_in", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject(body)));
    }

    public static MainActivity launch() {
        return launch(new Intent(Application.getInstance(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper (and its clock) while background replies come in. */
    public static void settle() {
        settle(800);
    }

    public static void settle(long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    /** Idles until the condition holds, at most 10 s; returns whether it did. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            idle();
        }
        return condition.call();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts on screen, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, null);
        return texts;
    }

    /** The first shown view whose text is the given one, or null. */
    public static View withText(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<String>(), text == null ? null : new Object[]{text, found});
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static void collect(View view, List<String> texts, Object[] find) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(text);
            if (find != null && text.equals(find[0])) {
                ((List<View>) find[1]).add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, find);
            }
        }
    }

    /** Writes a PNG of the window (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A plain JSON POST to the stand-in server (outside the app); returns the body. */
    public static String post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
