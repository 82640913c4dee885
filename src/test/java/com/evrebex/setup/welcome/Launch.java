/*
 * Renders the launcher activity as a landscape 1280x720 dp mdpi screen with native graphics, so
 * the real layout is measured and drawn. Screens.launcher supplies the resumed activity. print
 * walks its view tree to log the visible texts, and the decor view is then painted into a PNG
 * under target.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the manifest's launcher activity as the box does, prints its texts and draws it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Activity activity = Screens.launcher();
        View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view was laid out during setup, so its size sets the bitmap size. A zero width
        // or height would make createBitmap throw IllegalArgumentException.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " drawn to target/launch.png");
    }

    private static void print(View view) {
        // Only shown TextViews are printed, so views that are gone, or sit inside hidden parents,
        // are skipped. Children are visited depth-first in child order.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
