/*
 * Tests the factory entry points of the Welcome screen: how flag files on a USB volume and values
 * in the key store route the box on resume, the MENU key codes that open factory screens, playing
 * and copying the aging video, and copying preinstalled files from a USB drive. Welcome keeps an
 * aging counter and a list of video directories in static fields, so reset clears them through
 * reflection before each test. After each test, clean blanks the stored keys and empties the
 * storage roots. Copies run off the main thread, so await polls with short sleeps and idles the
 * main looper until a condition holds.
 */
package com.evrebex.setup.welcome;

import static com.evrebex.setup.welcome.DeviceFiles.key;
import static com.evrebex.setup.welcome.DeviceFiles.read;
import static com.evrebex.setup.welcome.DeviceFiles.write;
import static com.evrebex.setup.welcome.Screens.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FactoryEntryTest {
    /**
     * V is a volume folder under /mnt/usb that holds flag files and copy sources. SD is the SD
     * card root, where the aging config is looked for first.
     */
    static final String V = "/mnt/usb/v1/", SD = "/storage/external_storage/sdcard1";

    @Before
    public void reset() throws Exception {
        java.lang.reflect.Field f = Welcome.class.getDeclaredField("mAgingTimes");
        f.setAccessible(true);
        // Both fields are static, so they outlive a test's Welcome. Without this reset a test
        // would inherit an earlier test's aging count or video folders.
        f.setInt(null, 0);
        f = Welcome.class.getDeclaredField("videoDirectories");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }

    @After
    public void clean() throws Exception {
        // Keys are overwritten with an empty value, since the key store is reached here only
        // through its write path.
        for (String k : new String[] {"serial_number", "mac", "hdcp2key"}) key(k, "");
        for (String d : new String[] {"/mnt/usb", "/data", "/sdcard", "/mnt/sdcard", SD}) {
            // Only the contents of each root are removed, so the roots themselves stay in place
            // for the next test.
            for (File f : new File(d).listFiles()) rm(f);
        }
    }

    static void rm(File f) {
        // Works depth-first, because File.delete fails on a non-empty directory. listFiles returns
        // null for a plain file, which ends the recursion.
        File[] c = f.listFiles();
        if (c != null) for (File x : c) rm(x);
        f.delete();
    }

    static String big(char c) {
        // A new char array is all '\0', and replace turns each one into c, giving 9000 copies of
        // c. That length later becomes the copied file size and the progress bar's maximum.
        return new String(new char[9000]).replace('\0', c);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // results posted by a worker get handled. A final idle and the assertion fail the test if
        // the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    static Welcome welcome() {
        // Runs create, start and resume, so the routing done on resume has already happened when
        // the activity is returned.
        return Robolectric.buildActivity(Welcome.class).setup().get();
    }

    static Intent route() {
        // Null when resume started nothing, which is how the tests show that the box stays on
        // Welcome.
        return shadowOf(welcome()).getNextStartedActivity();
    }

    static String target(Intent i) {
        // Drops everything up to the last dot, so a class name such as a.b.BurnNandActivity
        // becomes BurnNandActivity. A null intent gives null, so it can be compared directly.
        return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    static final int[] FACTORY = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7};

    // The flag files on a volume and the key store route the box on resume.
    @Test
    public void resumeRoutesTheBox() throws Exception {
        // With no flag files and no keys, resume starts nothing.
        assertNull(route());
        write(V + "factory_serial_number_burning_nand", "");
        Welcome w = welcome();
        // The default passed is true, so only an explicit IS_FORCE of false passes. Welcome must
        // also finish.
        assertFalse(Screens.next(w, BurnSerialNumActivity.class).getIntent().getBooleanExtra("IS_FORCE", true));
        assertTrue(w.isFinishing());
        // Once a serial number is stored, the plain flag no longer routes; only the force flag
        // does, and it sets IS_FORCE true.
        key("serial_number", Utils.stringToHex("SN01"));
        assertNull(route());
        write(V + "factory_serial_number_force_burning_nand", "");
        Intent i = route();
        assertEquals("BurnSerialNumActivity", target(i));
        assertTrue(i.getBooleanExtra("IS_FORCE", false));
        // Started with IS_BURNED_SERIAL_NUM, Welcome does not route, even though the force flag is
        // still on the volume.
        w = Robolectric.buildActivity(Welcome.class, new Intent().putExtra("IS_BURNED_SERIAL_NUM", true)).setup().get();
        assertNull(shadowOf(w).getNextStartedActivity());
        // The volume is emptied so the serial flags do not decide the route. Once both MAC flags
        // exist, the eFuse one wins over the NAND one.
        rm(new File(V));
        write(V + "factory_eth_mac_burning_nand", "");
        assertEquals("BurnNandActivity", target(route()));
        write(V + "factory_eth_mac_burning_efuse", "");
        assertEquals("BurnEFuseActivity", target(route()));
        // Without Ethernet hardware the MAC flags route nowhere.
        SystemProperties.set("hw.hasethernet", "false");
        assertNull(route());
        // An HDCP key file alone routes nowhere until the box is a dongle, or until a MAC is
        // stored on a box that is not one. A stored hdcp2key then ends that route.
        write(V + "cvt_hdcpkey/cvt_hdcp_key.bin", "k");
        assertNull(route());
        SystemProperties.set("cvte.is.dongle", "true");
        assertEquals("BurnHDCPKeyActivity", target(route()));
        SystemProperties.set("cvte.is.dongle", "false");
        key("mac", "001122AABBCC");
        assertEquals("BurnHDCPKeyActivity", target(route()));
        key("hdcp2key", "abc");
        assertNull(route());
    }

    // MENU 1 1 4 7 and MENU 3 3 6 9 on Welcome.
    @Test
    public void keyCodesOpenFactoryScreens() throws Exception {
        Welcome w = welcome();
        // A wrong sequence (an extra 2) starts nothing, and the right one typed on the same screen
        // afterwards still works.
        keys(w, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7);
        assertNull(shadowOf(w).getNextStartedActivity());
        keys(w, FACTORY);
        Screens.next(w, CopyPreInstalledApkActivity.class);
        assertTrue(w.isFinishing());
        w = welcome();
        // What FACTORY opens depends on the files present. With the aging copy in /data it opens
        // the Wi-Fi test; the copy flag on the volume wins even while that copy is still present.
        write("/data/factory_test.mkv", "v");
        keys(w, FACTORY);
        Screens.started(w, WifiTestActivity.class);
        w = welcome();
        write(V + "copy_aging_test_file", "");
        keys(w, FACTORY);
        Screens.started(w, CopyAgingTestVideo.class);
        w = welcome();
        keys(w, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9);
        // The second sequence opens an activity in another package by class name and finishes
        // Welcome.
        assertEquals("com.evrebex.stb.systemtool.activity.TestActivity",
                shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    /**
     * Drains started intents until one is a VIEW intent for the player package, returning its data
     * URI. Intents passed on the way are discarded, and null means that player was never started.
     */
    static String played(Activity a) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "com.farcore.videoplayer".equals(i.getPackage())) {
                return i.getDataString();
            }
        }
        return null;
    }

    // `]` plays the aging video named by the config, copying it first from a cvt_test folder.
    @Test
    public void agingVideoPlays() throws Exception {
        // Only the config's first line names the video; later lines are ignored. A video already
        // on the SD card plays in place and is not copied to /data.
        write(SD + "/cvt_aging_test_for_factory.cvt", SD + "/a.mkv\nrest");
        write(SD + "/a.mkv", "v");
        Welcome w = welcome();
        keys(w, KeyEvent.KEYCODE_RIGHT_BRACKET);
        assertEquals("file://" + SD + "/a.mkv", played(w));
        assertFalse(new File("/data/a.mkv").exists());
        // With the config only on the volume and the video in its cvt_test folder, `]` must copy
        // the video into /data behind a dialog, copy cvt_test's config to /sdcard, and then play
        // the copy.
        write(V + "cvt_aging_test_for_factory.cvt", V + "cvt_test/b.mkv");
        write(V + "cvt_test/b.mkv", big('b'));
        write(V + "cvt_test/cvt_aging_test_for_factory.cvt", "cfg");
        new File(SD + "/cvt_aging_test_for_factory.cvt").delete();
        w = welcome();
        keys(w, KeyEvent.KEYCODE_RIGHT_BRACKET);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        final Welcome fw = w;
        List<String> seen = new ArrayList<>();
        // Started intents are collected as they arrive, because CopyPreInstalledApkActivity is
        // started too and their order is not asserted. Sorting makes the comparison independent of
        // order.
        BooleanSupplier playerStarted = () -> {
            Intent i;
            while ((i = shadowOf(fw).getNextStartedActivity()) != null) seen.add(i.getDataString() + " " + target(i));
            return seen.contains("file:///data/b.mkv playermenu");
        };
        await(playerStarted);
        // One more drain collects anything started on await's final idle.
        playerStarted.getAsBoolean();
        Collections.sort(seen);
        assertEquals(Arrays.asList("file:///data/b.mkv playermenu", "null CopyPreInstalledApkActivity"), seen);
        assertEquals(big('b'), read("/data/b.mkv"));
        assertEquals("cfg", read("/sdcard/cvt_aging_test_for_factory.cvt"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The copy has ended, so pressing Cancel now must return rather than block.
        assertTrue(cancelEnds(w));
        // PLAY_PAUSE plays the copy already in /data again.
        keys(w, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("file:///data/b.mkv", played(w));
        String player = "com.evrebex.videoplayer.videoplayer";
        // With activity checks on, only components the package manager can resolve get started.
        // The intent is then expected to go to the player registered here with a file VIEW filter.
        shadowOf(w.getApplication()).checkActivities(true);
        ComponentName cvt = new ComponentName(player, player + ".CVTVideoPlayer");
        shadowOf(w.getPackageManager()).addActivityIfNotPresent(cvt);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("file");
        shadowOf(w.getPackageManager()).addIntentFilterForActivity(cvt, view);
        keys(w, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Intent fallback = shadowOf(w).getNextStartedActivity();
        assertEquals(player, fallback.getPackage());
        assertEquals("file:///data/b.mkv", fallback.getDataString());
    }

    /** Presses the copy dialog's Cancel off the test's thread: true when the press returns. */
    static boolean cancelEnds(Welcome w) throws Exception {
        DialogInterface.OnClickListener cancel = ReflectionHelpers.getField(w, "copyListener");
        // Runs on a daemon thread, so a click that blocks cannot hang the test run; the join
        // allows five seconds.
        Thread t = new Thread(() -> cancel.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        return !t.isAlive();
    }

    // Cancel during the copy removes the part copied and neither copies the config nor plays.
    @Test
    public void agingCopyCancelled() throws Exception {
        write(V + "cvt_aging_test_for_factory.cvt", V + "cvt_test/b.mkv");
        write(V + "cvt_test/cvt_aging_test_for_factory.cvt", "cfg");
        // A FIFO as the source makes the copy block on its first read until the feed thread
        // writes, so Cancel always lands mid-copy. This needs mkfifo on the host.
        new ProcessBuilder("mkfifo", V + "cvt_test/b.mkv").start().waitFor();
        Welcome w = welcome();
        keys(w, KeyEvent.KEYCODE_RIGHT_BRACKET);
        Thread feed = new Thread(() -> {
            try (java.io.FileOutputStream video = new java.io.FileOutputStream(V + "cvt_test/b.mkv")) {
                while (!ReflectionHelpers.<Boolean>getField(w, "isCancelCopy")) Thread.sleep(10);
                video.write(new byte[4096]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        feed.setDaemon(true);
        feed.start();
        // Cancel must return while the copy thread is still blocked.
        assertTrue(cancelEnds(w));
        feed.join(5000);
        ShadowLooper.idleMainLooper();
        // Once the copy has ended, the partial file must be gone, the config not copied, and
        // nothing played.
        assertFalse(new File("/data/b.mkv").exists());
        assertFalse(new File("/sdcard/cvt_aging_test_for_factory.cvt").exists());
        assertNull(played(w));
    }

    // On resume a present copy plays once, then the privacy settings open.
    @Test
    public void agingCopyPlaysOnceOnResume() throws Exception {
        write("/data/factory_test.mkv", "v");
        ActivityController<Welcome> c = Robolectric.buildActivity(Welcome.class).setup();
        // The first resume starts both the settings screen and the player. After a pause and
        // resume nothing more starts, so the video plays only once.
        assertEquals("com.android.settings.Settings$PrivacySettingsActivity",
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("file:///data/factory_test.mkv", played(c.get()));
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    // CopyAgingTestVideo copies the first source found, then opens the Wi-Fi test.
    @Test
    public void copyAgingTestVideo() throws Exception {
        write(V + "copy_aging_test_file", "");
        // The volume's source is 3 bytes and the SD card's is 9000. The copy is expected to take
        // the SD one, so the SD card is searched before the volume.
        write(V + "preInstallAPK/MXS_VideoPlaySample.apk", "usb");
        write(SD + "/preInstallAPK/MXS_VideoPlaySample.apk", big('s'));
        Welcome w = welcome();
        keys(w, FACTORY);
        CopyAgingTestVideo c = Screens.next(w, CopyAgingTestVideo.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until all 9000 bytes are in /data and the progress dialog has closed.
        await(() -> new File("/data/factory_test.mkv").length() == 9000 && !d.isShowing());
        Screens.started(c, WifiTestActivity.class);
        assertEquals(big('s'), read("/data/factory_test.mkv"));
        // The dialog's view is the progress bar, and both its maximum and its final progress equal
        // the file length.
        android.widget.ProgressBar bar = (android.widget.ProgressBar) shadowOf(d).getView();
        assertEquals(9000, bar.getMax());
        assertEquals(9000, bar.getProgress());
        // When a copy already exists in /data, a new CopyAgingTestVideo leaves it as it is and
        // goes straight to the Wi-Fi test.
        write("/data/factory_test.mkv", "old");
        Screens.started(Robolectric.buildActivity(CopyAgingTestVideo.class).setup().get(), WifiTestActivity.class);
        assertEquals("old", read("/data/factory_test.mkv"));
        // With no source anywhere, the screen still leads on to the Wi-Fi test without creating
        // the file.
        rm(new File("/data/factory_test.mkv"));
        rm(new File(SD + "/preInstallAPK"));
        rm(new File(V));
        Screens.started(Robolectric.buildActivity(CopyAgingTestVideo.class).setup().get(), WifiTestActivity.class);
        assertFalse(new File("/data/factory_test.mkv").exists());
        // A source that fails to read, as a stick pulled out does: no partial copy is left, the failure shows and the test goes on.
        new File(SD + "/preInstallAPK").mkdirs();
        java.nio.file.Files.createSymbolicLink(java.nio.file.Paths.get(SD + "/preInstallAPK/MXS_VideoPlaySample.apk"),
                java.nio.file.Paths.get("/proc/self/mem"));
        c = Robolectric.buildActivity(CopyAgingTestVideo.class).setup().get();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        CopyAgingTestVideo fc = c;
        // peek leaves the queued intent in place, so Screens.started can still check it.
        await(() -> !failed.isShowing() && shadowOf(fc).peekNextStartedActivity() != null);
        Screens.started(c, WifiTestActivity.class);
        assertEquals("Copy failed", ShadowToast.getTextOfLatestToast());
        assertFalse(new File("/data/factory_test.mkv").exists());
    }

    static AlertDialog dialog(Activity a, String tag) {
        // Idling first lets a pending fragment transaction commit before the tag lookup. A
        // ProgressDialog is also an AlertDialog, so the cast fits both dialogs used.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    // PreCopyFiles on a USB volume is copied to /mnt/sdcard on Next, else a notice leads on.
    @Test
    public void copyPreInstalledFiles() throws Exception {
        // The USB path lies under /mnt/sdcard itself. old.txt under the destination must be gone
        // as soon as the screen opens, before any button is pressed.
        String usb = "/mnt/sdcard/external_storage/usb/sda1/PreCopyFiles/";
        write(usb + "a.apk", "a");
        write(usb + "dir/b.txt", "b");
        write("/mnt/sdcard/dir/old.txt", "old");
        Welcome w = welcome();
        keys(w, FACTORY);
        ActivityController<CopyPreInstalledApkActivity> cc =
                Robolectric.buildActivity(CopyPreInstalledApkActivity.class, Screens.started(w, CopyPreInstalledApkActivity.class)).setup();
        CopyPreInstalledApkActivity c = cc.get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(new File("/mnt/sdcard/dir/old.txt").exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProgressDialog p = (ProgressDialog) dialog(c, "copyDialog");
        // The copy counts files through subfolders, so a.apk and dir/b.txt give a maximum and
        // final progress of 2.
        await(() -> new File("/mnt/sdcard/dir/b.txt").exists() && p.getProgress() == 2);
        assertEquals("a", read("/mnt/sdcard/a.apk"));
        assertEquals("b", read("/mnt/sdcard/dir/b.txt"));
        assertEquals(2, p.getMax());
        assertEquals("Copy complete", shadowOf(p).getMessage().toString());
        // After recreation, the dialog found under the same tag still has a maximum of 2.
        cc.recreate();
        assertEquals(2, ((ProgressDialog) dialog(cc.get(), "copyDialog")).getMax());
        rm(new File(usb + "a.apk"));
        rm(new File(usb + "dir"));
        // An empty PreCopyFiles folder gives the no-files notice. With no USB path at all a
        // different notice shows, and it survives recreation.
        c = Robolectric.buildActivity(CopyPreInstalledApkActivity.class).setup().get();
        assertEquals("No files to copy", shadowOf(dialog(c, "noticeDialog")).getMessage().toString());
        rm(new File("/mnt/sdcard/external_storage"));
        cc = Robolectric.buildActivity(CopyPreInstalledApkActivity.class).setup().recreate();
        c = cc.get();
        AlertDialog n = dialog(c, "noticeDialog");
        assertEquals("No PreCopyFiles folder found on the USB drive", shadowOf(n).getMessage().toString());
        // OK on the notice opens the Wi-Fi test and finishes this screen.
        n.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.started(c, WifiTestActivity.class);
        assertTrue(c.isFinishing());
    }
}
