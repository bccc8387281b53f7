package com.valnono.Vizu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start under Robolectric, as a device would run it: the application from the
 * manifest, then the launcher activity, then each screen that the one before it opens, with the
 * replacement sync server (stubs/) on 127.0.0.1 as the gateway. Run with
 * {@code mvn -q test -Dtest=AppStart}; it prints what the last screen shows. With
 * {@code -Dcode=123456} it activates the device with that code and shows the screen after the sync.
 */
public class AppStart extends ServerTestCase {

    @Test
    public void start() {
        String code = System.getProperty("code");
        System.out.println(describe(code == null ? launch() : activate(code)));
    }

    /** The open screens, the top one first. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** Starts the launcher activity and follows the screens it opens; returns the last one. */
    public static Activity launch() {
        screens.clear();
        screens.push(Robolectric.buildActivity(ActivitySelectClient.class).setup());
        return follow();
    }

    /**
     * Opens every app screen that was asked for, and closes every finished one, bringing back the
     * one below it, as a device would; returns the top screen.
     */
    public static Activity follow() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<? extends Activity> top = screens.peek();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null)
                    continue;   // a system screen, such as the permission request
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top.pause();
                    screens.push(Robolectric.buildActivity(cls, next).setup());
                    top.stop();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(next.toString(), e);
                }
            } else if (top != null && top.get().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            } else {
                return top == null ? null : top.get();
            }
        }
    }

    /** The screen's title, then the text of each visible view, one a line. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("[" + activity.getTitle() + "]\n");
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (shown.length() > 0)
                sb.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
