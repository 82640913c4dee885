/*
 * Drives activities through Robolectric the way the device moves between screens. started drains
 * the main looper and asserts on the next intent an activity issued. build creates and resumes an
 * activity from an intent. next chains the two, so a test can hop to the screen that was launched.
 * launcher resolves the manifest's launch intent, and keys feeds key-downs.
 */
package com.evrebex.setup.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: follows the app from one screen to the next as the box would. */
final class Screens {
    private Screens() {}

    /** The intent the activity started last, checked to open {@code expected}. */
    static Intent started(Activity from, Class<?> expected) {
        // Idling first runs posted work, such as delayed startActivity calls, before the queue is
        // read. getNextStartedActivity consumes the intent, so each launch can be checked once
        // only.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text a screen's TextView shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Builds and resumes a screen from the intent that opens it. */
    static <T extends Activity> T build(Class<T> c, Intent i) {
        // setup runs create, start, postCreate, resume and visible, so the views of the returned
        // activity are attached and laid out.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Builds and resumes the screen that {@code from} opened, checked to be {@code expected}. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return build(expected, started(from, expected));
    }

    /** Builds and resumes the manifest's launcher activity, as the box starts it. */
    static Activity launcher() throws ClassNotFoundException {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest's MAIN/LAUNCHER component, so the test follows
        // whatever activity the manifest declares. asSubclass throws ClassCastException if that
        // class is not an Activity.
        return build(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main);
    }

    /** Presses the keys on the screen, one key-down each. */
    static void keys(Activity a, int... codes) {
        // Events go through dispatchKeyEvent, so the focused view sees each key before the
        // activity's onKeyDown does.
        for (int k : codes) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
    }
}
