/*
 * Checks that the launcher activity's start button opens LanguagePicker and finishes the launcher.
 */
package com.evrebex.setup.welcome;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void startButtonOpensLanguagePicker() throws Exception {
        Activity welcome = Screens.launcher();
        welcome.findViewById(R.id.start).performClick();
        Screens.next(welcome, LanguagePicker.class);
        assertTrue(welcome.isFinishing());
    }
}
