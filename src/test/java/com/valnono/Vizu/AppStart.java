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

/**
 * The app's start under Robolectric, as a device would run it: the application from the
 * manifest, then the launcher activity, then each screen that the one before it opens. Run with
 * {@code mvn -q test -Dtest=AppStart}; it prints what the last screen shows.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        System.out.println(describe(launch()));
    }

    /** Starts the launcher activity and follows the screens it opens; returns the last one. */
    public static Activity launch() {
        return follow(Robolectric.buildActivity(ActivitySelectClient.class).setup().get());
    }

    /** Opens, one after the other, every app screen that was asked for; returns the last one. */
    public static Activity follow(Activity current) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null)
                continue;   // a system screen, such as the permission request
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(next.toString(), e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current;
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
