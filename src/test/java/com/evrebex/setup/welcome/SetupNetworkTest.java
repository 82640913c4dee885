/*
 * Exercises the first-run network path: the boot receiver, language picker, network chooser,
 * result screen and manual wired form. Tests share real files on the emulated file system: the
 * welcome.txt marker, and the eth0 carrier file, where the tests write 1 for a cable and 0 for
 * none. They also share the Wi-Fi and Ethernet services and the default locale, which clean resets
 * after each test. Helpers find whichever list a screen shows, read or click its rows, and fill
 * the four-octet address widgets. The main looper is idled by explicit amounts to step through
 * connection timers.
 */
package com.evrebex.setup.welcome;

import static com.evrebex.setup.welcome.Screens.build;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.setup.welcome.CVWidget.CVIPEdit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupNetworkTest {
    private static final File WELCOME = new File("/storage/external_storage/sdcard1/welcome.txt");
    private static final File CABLE = new File("/sys/class/net/eth0/carrier");
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final EthernetManager eth = (EthernetManager) app.getSystemService("ethernet");
    private final Locale locale = Locale.getDefault();

    @After
    public void clean() throws Exception {
        // Deleting the marker keeps later boot broadcasts from starting Welcome. Writing 1 back
        // makes a plugged cable the default for the next test.
        WELCOME.delete();
        Files.writeString(CABLE.toPath(), "1\n");
        Locale.setDefault(locale);
    }

    private static ViewGroup list(Activity a) {
        // A screen shows at most one of these lists, and the first id found wins. With none
        // present, null is returned and rows or ok throw NullPointerException.
        for (int id : new int[] {R.id.language_list, R.id.network_chooser_list, R.id.network_state_list}) {
            if (a.findViewById(id) != null) return a.findViewById(id);
        }
        return null;
    }

    private static List<String> rows(Activity a) {
        List<String> r = new ArrayList<>();
        ViewGroup l = list(a);
        // Every row is cast to TextView, so a row of any other view type throws
        // ClassCastException.
        for (int i = 0; i < l.getChildCount(); i++) r.add(((TextView) l.getChildAt(i)).getText().toString());
        return r;
    }

    private static void ok(Activity a, int row) {
        // Clicks the row view directly, bypassing focus and key handling.
        list(a).getChildAt(row).performClick();
    }

    private static CVIPEdit ip(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void type(Activity a, int id, String address) {
        String[] p = address.split("\\.");
        for (int i = 0; i < 4; i++) ((EditText) ip(a, id).getChildAt(2 * i)).setText(p[i]);
    }

    private static void key(Activity a, int code) {
        // Calls onKeyDown directly rather than dispatching, so the activity's own key handling
        // runs whatever has focus.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** BOOT_COMPLETED starts Welcome only when the card holds welcome.txt. */
    @Test
    public void bootStartsWelcomeOnlyWithWelcomeFile() throws Exception {
        // Without the marker, the first broadcast must start nothing. An empty file is enough for
        // the second broadcast. NEW_TASK is required because the start comes from outside an
        // activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        Files.writeString(WELCOME.toPath(), "");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The pick becomes the locale through the configuration stand-in. */
    @Test
    public void languagePickSetsLocaleAndOpensNetworkChooser() {
        LanguagePicker picker = build(LanguagePicker.class, null);
        List<String> names = rows(picker);
        // The row naming the default test locale is expected to be preselected. If it were
        // missing, indexOf would give -1, getChildAt would return null and the test would fail.
        // One DPAD_DOWN followed by CENTER picks the next row.
        int current = names.indexOf("English (United States)");
        assertTrue(names.containsAll(Arrays.asList("简体中文", "繁體中文", "Deutsch (Deutschland)")));
        assertTrue(list(picker).getChildAt(current).isSelected());
        key(picker, KeyEvent.KEYCODE_DPAD_DOWN);
        key(picker, KeyEvent.KEYCODE_DPAD_CENTER);
        NetworkChooser chooser = Screens.next(picker, NetworkChooser.class);
        Locale picked = chooser.getResources().getConfiguration().locale;
        // Rows name each locale in its own language, so getDisplayName(picked) must match row
        // current + 1. The pick must also differ from the starting locale and become the JVM
        // default, which clean restores.
        assertEquals(names.get(current + 1), picked.getDisplayName(picked));
        assertNotEquals(locale, picked);
        assertEquals(picked, Locale.getDefault());
    }

    private NetworkChooser chooser() {
        return build(NetworkChooser.class, new Intent());
    }

    /** Ethernet chosen with the cable in comes up and opens NetworkState with success. */
    @Test
    public void chooserEthernetConnectsThenNextOpensTimeZone() throws Exception {
        // The cable is out while the chooser is built and in before the click. The Ethernet row is
        // therefore listed regardless of carrier, and carrier matters when the row is picked.
        Files.writeString(CABLE.toPath(), "0\n");
        NetworkChooser chooser = chooser();
        assertEquals(Arrays.asList("Ethernet", "Wi-Fi", "Skip"), rows(chooser));
        Files.writeString(CABLE.toPath(), "1\n");
        ok(chooser, 0);
        // Nothing starts on the click itself. After 100 simulated ms, Ethernet is enabled and
        // Wi-Fi is off, and only then is NetworkState started.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(EthernetManager.ETH_STATE_ENABLED, eth.getEthState());
        assertFalse(wifi.isWifiEnabled());
        NetworkState state = Screens.next(chooser, NetworkState.class);
        assertEquals("Network connected", ((TextView) state.findViewById(R.id.network_status)).getText().toString());
        // A success offers two rows, and row 0 goes on to the time-zone picker.
        assertEquals(Arrays.asList("Next", "Set up manually"), rows(state));
        ok(state, 0);
        Screens.started(state, TimeZonePickerActivity.class);
    }

    /** No cable gives the notice; a cable pulled before the link comes up fails at the 15 s timeout, not before. */
    @Test
    public void chooserEthernetAsksForCableOrFails() throws Exception {
        Files.writeString(CABLE.toPath(), "0\n");
        NetworkChooser chooser = chooser();
        ok(chooser, 0);
        // With no cable, fifteen simulated seconds bring only the toast. No screen opens and
        // Ethernet stays disabled.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("Please plug in the Ethernet cable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertEquals(EthernetManager.ETH_STATE_DISABLED, eth.getEthState());
        // The cable is in for the click and pulled at once afterwards, yet Ethernet still comes up
        // within 100 ms.
        Files.writeString(CABLE.toPath(), "1\n");
        ok(chooser, 0);
        Files.writeString(CABLE.toPath(), "0\n");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(EthernetManager.ETH_STATE_ENABLED, eth.getEthState());
        // Timeline: 0.1 s plus 14.8 s makes 14.9 s after the click, and nothing has started.
        // Another 0.2 s passes the 15 s mark, and the failure screen opens with Skip, Set up
        // manually and Try again.
        ShadowLooper.idleMainLooper(14800, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(chooser).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Skip", "Set up manually", "Try again"), rows(Screens.next(chooser, NetworkState.class)));
    }

    /** Wi-Fi (enabled, or enabled first), Skip, and the dongle's rows. */
    @Test
    public void chooserWifiAndSkip() throws Exception {
        NetworkChooser chooser = chooser();
        ok(chooser, 1);
        Screens.started(chooser, NetworkWifiScanner.class);
        // A fresh chooser is built for each check, so intents queued by earlier ones are not read.
        // Row 2 is Skip while Ethernet is listed.
        ok(chooser = chooser(), 2);
        Screens.started(chooser, TimeZonePickerActivity.class);
        // With Wi-Fi off, the pick first turns the radio on. The loop then polls up to 100 times,
        // sleeping 100 ms of real time and idling the looper each round. peek leaves the intent in
        // place for started to consume.
        wifi.setWifiEnabled(false);
        ok(chooser = chooser(), 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(wifi.isWifiEnabled());
        for (int i = 0; i < 100 && shadowOf(chooser).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Screens.started(chooser, NetworkWifiScanner.class);
        // With the dongle property set, the Ethernet row is dropped, so Skip moves up to row 1.
        SystemProperties.set("cvte.is.dongle", "true");
        chooser = chooser();
        assertEquals(Arrays.asList("Wi-Fi", "Skip"), rows(chooser));
        ok(chooser, 1);
        Screens.started(chooser, TimeZonePickerActivity.class);
    }

    private NetworkState state(boolean ok, boolean wired) {
        // Builds the result screen from the two extras it reads: whether the attempt succeeded and
        // whether it was wired.
        return build(NetworkState.class, new Intent().putExtra("network_state_successful", ok).putExtra("network_is_wired", wired));
    }

    /**
     * A wired result's Skip and Retry; Wi-Fi whose radio stays off fails 15 s after the last pick (a cancelled
     * pick neither crashes the next one nor times it out early), and its rows act alike.
     */
    @Test
    public void stateRowsOpenTheirScreensForWiredAndWifi() throws Exception {
        // A failed wired result lists Skip, Set up manually and Try again. Row 0 leads to the
        // time-zone picker and row 2 back to the chooser.
        NetworkState state = state(false, true);
        ok(state, 0);
        Screens.started(state, TimeZonePickerActivity.class);
        ok(state = state(false, true), 2);
        Screens.started(state, NetworkChooser.class);
        Files.writeString(CABLE.toPath(), "0\n");
        // Wi-Fi is off and the shadow refuses changes, so enabling never succeeds and a Wi-Fi pick
        // can end only in its timeout. The cable is out as well.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        NetworkChooser chooser = chooser();
        ok(chooser, 1);
        // The first pick's dialog is cancelled at 10 s, and Wi-Fi is picked again. The following
        // idles total 14 s and then 15 s after the second pick (24 s and 25 s after the first). A
        // live first timer would have fired at 15 s and broken the null check.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        ok(chooser, 1);
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(shadowOf(chooser).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent failed = Screens.started(chooser, NetworkState.class);
        // A missing extra would read as the default true and fail, so the failure must mark Wi-Fi
        // explicitly.
        assertFalse(failed.getBooleanExtra("network_is_wired", true));
        // The same failure intent rebuilds the screen for each row. A Wi-Fi failure's rows must
        // reach the same screens as a wired one's, including manual wired setup.
        Class<?>[] next = {TimeZonePickerActivity.class, NetworkWiredManually.class, NetworkChooser.class};
        for (int row = 0; row < 3; row++) {
            ok(state = build(NetworkState.class, failed), row);
            Screens.started(state, next[row]);
        }
    }

    /** Done saves into the Ethernet stand-in, shown by the next screen. */
    @Test
    public void wiredManuallySavesAndShowsConfigOrAsksForCable() throws Exception {
        NetworkState state = state(false, true);
        ok(state, 1);
        NetworkWiredManually manual = Screens.next(state, NetworkWiredManually.class);
        // On a first visit the IP shows 0 with three empty octets, and the mask shows
        // 255.255.255.0.
        assertEquals("0...", ip(manual, R.id.wired_ip_address).getAddress());
        assertEquals("255.255.255.0", ip(manual, R.id.wired_subnet_mask).getAddress());
        type(manual, R.id.wired_ip_address, "192.168.1.20");
        type(manual, R.id.wired_subnet_mask, "255.255.0.0");
        type(manual, R.id.wired_dns_address, "8.8.8.8");
        type(manual, R.id.wired_default_gateway, "192.168.1.1");
        // Done writes a manual eth0 config holding the typed values and enables Ethernet, then
        // opens the result screen.
        manual.findViewById(R.id.wired_done).performClick();
        EthernetDevInfo saved = eth.getSavedEthConfig();
        assertEquals(Arrays.asList("eth0", "manual", "192.168.1.20", "255.255.0.0", "8.8.8.8", "192.168.1.1"), Arrays.asList(saved.getIfName(),
                saved.getConnectMode(), saved.getIpAddress(), saved.getNetMask(), saved.getDnsAddr(), saved.getRouteAddr()));
        assertEquals(EthernetManager.ETH_STATE_ENABLED, eth.getEthState());
        state = Screens.next(manual, NetworkState.class);
        assertEquals("Network connected", ((TextView) state.findViewById(R.id.network_status)).getText().toString());
        ok(state, 1);
        manual = Screens.next(state, NetworkWiredManually.class);
        // Reopening the form reads all four saved addresses back into the fields.
        assertEquals("192.168.1.20", ip(manual, R.id.wired_ip_address).getAddress());
        assertEquals("255.255.0.0", ip(manual, R.id.wired_subnet_mask).getAddress());
        assertEquals("8.8.8.8", ip(manual, R.id.wired_dns_address).getAddress());
        assertEquals("192.168.1.1", ip(manual, R.id.wired_default_gateway).getAddress());
        // With the cable out, Done shows the notice and opens nothing. The saved config is still
        // the same object, so no new config was saved.
        Files.writeString(CABLE.toPath(), "0\n");
        type(manual, R.id.wired_ip_address, "10.0.0.2");
        manual.findViewById(R.id.wired_done).performClick();
        assertEquals("Please plug in the Ethernet cable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(manual).getNextStartedActivity());
        assertSame(saved, eth.getSavedEthConfig());
    }
}
