package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import backend.BackendServer;
import cz.msebera.android.httpclient.Header;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the backend replacement on a free port of 127.0.0.1 (RestClient reads
 * controlmed.url), a bounded wait for replies, and ways to press what a person presses.
 */
public abstract class AppTest {

    static final BackendServer server;

    static {
        try {
            server = BackendServer.start("127.0.0.1", 0, Paths.get("stubs/server/data"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("controlmed.url", server.getBaseUrl());
    }

    final Context context = RuntimeEnvironment.getApplication();

    /** Idles the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Makes one ServerClient call and waits for its reply. */
    static JSONObject call(Consumer<AsyncHttpResponseHandler> request) {
        final JSONObject[] reply = {null};
        request.accept(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    reply[0] = new JSONObject(new String(body, "UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                throw new AssertionError(error);
            }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Registers a user through ServerClient and stores it as the app's user; returns its ID. */
    String login(String nombre, String cedula) throws Exception {
        String id = call(h -> ServerClient.registerUser(nombre, cedula, "555",
                nombre.toLowerCase() + "@correo.test", "Central", "F", "1980-01-01", "10101", "", "", h)).getString("ID");
        new UserPreferences(context).setUserId(id);
        return id;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The view in the tree that shows the text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void press(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, button != null);
        click(button);
    }

    /**
     * The device's clock is Robolectric's: it is set to now, as the date pickers read it, with a
     * margin for building the picker, which sets its minimum to the app's now less a second.
     */
    static void click(View view) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list to get an adapter of that kind and binds its row. */
    static View row(ListView list, Class<? extends ListAdapter> kind, int position) {
        await(() -> kind.isInstance(list.getAdapter()));
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for a new AlertDialog with that message and presses its button. */
    static String answer(String message, int button) {
        await(() -> dialog() != null && dialog().isShowing() && message(dialog()).contains(message));
        AlertDialog dialog = dialog();
        String text = message(dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    static String answer(String message) {
        return answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    static AlertDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog ? (AlertDialog) latest : null;
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
