/*
 * Drives the clock setup screens under Robolectric in their order: the time-zone picker, then the
 * date picker, then the time picker, and then the silent installer that the time screen starts.
 * Each test sets picker values, presses Done, and checks what was left in the default zone or the
 * shadow clock and which screen opens next. The helpers focus a view and send it a D-pad up press,
 * fetch a number picker by its position inside its container, and read the shadow system clock
 * into a Calendar. The default time zone and an apk file under /data are shared by all tests, so
 * tearDown restores the zone and deletes the file after each test.
 */
package com.evrebex.setup.welcome;

import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.setup.welcome.CVWidget.CVNumberPicker;
import com.evrebex.setup.welcome.CVWidget.CVTimeZonePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class ClockSetupTest {
    /**
     * Captured when the test instance is built, before the test changes the default.
     * TimeZone.setDefault is process-wide, so without this a zone set here would carry into later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Written by silentInstallerCommitsAndHandlesOutcome and deleted in tearDown, so other tests
     * never find it in place.
     */
    private final File apk = new File("/data/AdobeFlashPlayer.apk");

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        apk.delete();
    }

    private static void up(View v) {
        // The press is sent as DOWN then UP, as a remote sends it. The focus assertion makes a
        // picker that cannot take focus fail here rather than at a later text check.
        assertTrue(v.requestFocus());
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_UP));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_UP));
    }

    private static CVNumberPicker picker(Activity a, int id, int i) {
        // Pickers are found by child index, so this depends on layout order. As the tests use it,
        // the date picker has 0 for year, 1 for month and 2 for day, and the time picker has 0 for
        // hour and 1 for minute.
        return (CVNumberPicker) ((ViewGroup) a.findViewById(id)).getChildAt(i);
    }

    private static Calendar clock() {
        Calendar c = Calendar.getInstance();
        // Reads the shadow clock, which is where the picker screens set the time. The fields come
        // out in the current default zone.
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        return c;
    }

    // Pickers start at the default zone, list its cities, follow the D-pad; Done sets the zone.
    @Test
    public void timeZonePickerListsCitiesAndSetsZone() {
        // Each up press changes the offset, and the city line must follow it. The ID stored on
        // Done must belong to the last city shown, not to the starting zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        TimeZonePickerActivity a = Robolectric.setupActivity(TimeZonePickerActivity.class);
        TextView cities = a.findViewById(R.id.time_zone_piker_city_names);
        assertEquals("Kolkata", cities.getText().toString());
        up(a.findViewById(R.id.time_zone_minute));
        assertEquals("Kathmandu", cities.getText().toString());
        up(a.findViewById(R.id.time_zone_hour));
        assertEquals("Yangon", cities.getText().toString());
        a.findViewById(R.id.time_zone_done).performClick();
        assertEquals("Asia/Yangon", TimeZone.getDefault().getID());
        Screens.next(a, DatePickerActivity.class);
    }

    // A fresh box's "GMT" zone takes the language's offset from languagezones.xml; Done keeps it.
    @Test
    public void freshBoxStartsAtTheLanguageOffset() {
        // Unlike the test above, the default zone is left as the runner gives it. The picker must
        // replace it with the language's -5:00 offset and list Bogota among that offset's cities.
        TimeZonePickerActivity a = Robolectric.setupActivity(TimeZonePickerActivity.class);
        CVTimeZonePicker p = a.findViewById(R.id.cvt_time_zone_picker);
        assertEquals("-5:00", p.getCurrentGMTName());
        assertTrue(p.getCurrentTimeZoneCityNames().contains("Bogota"));
        a.findViewById(R.id.time_zone_done).performClick();
        // The raw offset is in milliseconds: -5 h × 3600 s × 1000 gives -18,000,000 ms.
        assertEquals(-5 * 3600 * 1000, TimeZone.getDefault().getRawOffset());
    }

    // The date chosen (days follow the month) sets the clock; Done opens TimePickerActivity.
    @Test
    public void datePickerSetsClock() {
        DatePickerActivity a = Robolectric.setupActivity(DatePickerActivity.class);
        // 2028 is a leap year, month 0 is January, and day 31 is January's last day. Pressing up
        // on the month picker moves to February, which has no 31st, so the day must clamp to 29.
        picker(a, R.id.cvt_date_picker, 0).setCurrent(2028);
        picker(a, R.id.cvt_date_picker, 1).setCurrent(0);
        picker(a, R.id.cvt_date_picker, 2).setCurrent(31);
        up(picker(a, R.id.cvt_date_picker, 1));
        a.findViewById(R.id.date_done).performClick();
        Calendar c = clock();
        assertEquals(List.of(2028, Calendar.FEBRUARY, 29),
                List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        Screens.next(a, TimePickerActivity.class);
    }

    // The time chosen sets the clock, SilentInstaller starts a session, SystemState opens.
    @Test
    public void timePickerSetsClockAndInstalls() {
        TimePickerActivity a = Robolectric.setupActivity(TimePickerActivity.class);
        // Hour 22 stepped up once gives 23, and the minute is set to 7, so the clock must read
        // 23:07 after Done.
        picker(a, R.id.cvt_time_picker, 0).setCurrent(22);
        up(picker(a, R.id.cvt_time_picker, 0));
        picker(a, R.id.cvt_time_picker, 1).setCurrent(7);
        a.findViewById(R.id.time_done).performClick();
        Calendar c = clock();
        assertEquals(List.of(23, 7), List.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        Screens.started(a, SystemState.class);
        // Done must also open exactly one package installer session.
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    // The file goes into a committed session whose outcome reaches the handler; installed, nothing happens.
    @Test
    public void silentInstallerCommitsAndHandlesOutcome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-byte file is enough, because only the session and its status callback are checked,
        // not a real install.
        Files.write(apk.toPath(), new byte[] {1});
        new SilentInstaller(app).installPackage();
        // Idling lets any work that installPackage posted run before the session list is read.
        ShadowLooper.idleMainLooper();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.getAllSessions().get(0).getSessionId();
        // With FLAG_NO_CREATE, this returns only a PendingIntent that already exists with the same
        // request code, action and package. A non-null result therefore proves the installer
        // registered a broadcast whose action ends in the session id.
        PendingIntent done = PendingIntent.getBroadcast(app, id,
                new Intent("com.evrebex.setup.welcome.INSTALLED." + id).setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(done);
        ShadowLog.clear();
        // Sending a success and then a failure through the same PendingIntent makes both branches
        // of the handler log.
        for (int status : new int[] {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE}) {
            done.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        }
        ShadowLooper.idleMainLooper();
        // Each outcome logs two lines in order: a general line, then a line for success or for
        // failure. The failure reaches the handler as arg1=-1.
        assertEquals(List.of("msg.what=install_complete!", "msg.what=install_complete and arg1=successed!",
                "msg.what=install_complete!", "msg.what=install_complete but arg1=-1"),
                ShadowLog.getLogsForTag("SilentInstaller_handler").stream().map(l -> l.msg).collect(Collectors.toList()));
        // Once the package is reported as installed, a second installPackage must open no new
        // session, so the count stays at the one made above.
        PackageInfo flash = new PackageInfo();
        flash.packageName = "com.adobe.flashplayer";
        shadowOf(app.getPackageManager()).installPackage(flash);
        new SilentInstaller(app).installPackage();
        assertEquals(1, installer.getAllSessions().size());
    }
}
