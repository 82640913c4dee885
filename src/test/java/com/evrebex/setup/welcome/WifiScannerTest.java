/*
 * Drives NetworkWifiScanner against Robolectric's WifiManager shadow. Each test starts with Home
 * and Attic saved as WPA-PSK, and with a fixed scan list holding duplicates, an empty SSID, an
 * ad-hoc entry, and open and secured networks. The screen is then built and the looper drained.
 * Tests click rows and fill WifiDialog fields found by walking its view tree. They send CONNECTED
 * broadcasts or advance the looper clock to reach the timeout, then check saved configs, toasts
 * and the TimeZonePickerActivity launch.
 */
package com.evrebex.setup.welcome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    private final WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    private NetworkWifiScanner a;

    private static ScanResult scan(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // The suffix is the negated level, so every entry, duplicate SSIDs included, gets its own
        // BSSID. For example, -50 gives 00:11:22:33:44:50.
        r.BSSID = "00:11:22:33:44:" + -level;
        r.capabilities = caps;
        r.level = level;
        r.frequency = 2412;
        return r;
    }

    @Before
    public void open() {
        for (String ssid : new String[] {"Home", "Attic"}) save(ssid);
        // The first test fixes the resulting order: saved Home and Attic first, then scanned Home,
        // Cafe and Office once each. The empty SSID and the IBSS entry never appear.
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", "[WPA2-PSK-CCMP][ESS]", -50),
                scan("Home", "[WEP][ESS]", -60), scan("Cafe", "[ESS]", -70), scan("Cafe", "[ESS]", -40),
                scan("", "[ESS]", -45), scan("Adhoc", "[IBSS]", -41), scan("Office", "[WPA2-PSK-CCMP][ESS]", -55)));
        screen();
    }

    private void save(String ssid) {
        WifiConfiguration saved = new WifiConfiguration();
        // SSIDs are stored wrapped in double quotes, and saved matches that same form.
        saved.SSID = "\"" + ssid + "\"";
        saved.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
        wm.addNetwork(saved);
    }

    private void screen() {
        // Idling after setup lets scan results and posted list updates land before any rows are
        // read.
        a = Robolectric.buildActivity(NetworkWifiScanner.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.access_points_chooser_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // A row is either a plain TextView, as Add network and Skip are, or a layout whose
            // ssid_text holds the name.
            out.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.ssid_text))).getText().toString());
        }
        return out;
    }

    private void click(int row) {
        ((ViewGroup) a.findViewById(R.id.access_points_chooser_list)).getChildAt(row).performClick();
        // Runs whatever the click posted, such as dialogs or connection steps.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects depth-first, v itself included, so index 0 is the first match in layout order.
     */
    private static <T> List<T> views(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks())
            if (("\"" + ssid + "\"").equals(c.SSID)) return c;
        return null;
    }

    private void connected() {
        // Reports a connected Wi-Fi NetworkInfo the way the system announces a finished
        // connection.
        a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        ShadowLooper.idleMainLooper();
    }

    /** Scanning starts, the list merges saved and scanned networks, a password connects, CONNECTED moves on. */
    @Test
    public void scanListsNetworksAndPasswordConnectsThenMovesOn() {
        assertEquals(Arrays.asList("Home", "Attic", "Home", "Cafe", "Office", "Add network", "Skip"), rows());
        // A CONNECTED broadcast before any pick starts nothing.
        connected();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Row 4 is Office, unsaved and secured, so a dialog opens. The password field is the last
        // EditText in the dialog's tree.
        click(4);
        WifiDialog d = (WifiDialog) ShadowDialog.getLatestDialog();
        List<EditText> edits = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        edits.get(edits.size() - 1).setText("secret123");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WifiConfiguration c = saved("Office");
        // The saved config gets WPA_PSK and the quoted key, the shadow reports Office as
        // connected, and the time-zone picker opens.
        assertTrue(c.allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        assertEquals("\"secret123\"", c.preSharedKey);
        assertEquals("\"Office\"", wm.getConnectionInfo().getSSID());
        Screens.started(a, TimeZonePickerActivity.class);
    }

    /** An open network connects without a dialog and moves on. */
    @Test
    public void openNetworkConnectsAtOnce() {
        // Row 3 is Cafe, an open network. A ProgressDialog shows instead of a password dialog, and
        // a NONE config is saved and connected.
        click(3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(saved("Cafe").allowedKeyManagement.get(KeyMgmt.NONE));
        assertEquals("\"Cafe\"", wm.getConnectionInfo().getSSID());
        Screens.started(a, TimeZonePickerActivity.class);
    }

    /** A saved network out of range never connects: 60 s later it is forgotten and the error shows, unless the wait was cancelled. */
    @Test
    public void savedNetworkOutOfRangeTimesOutAndIsForgotten() {
        // Row 1 is saved Attic, absent from the scan. At 59 s, no toast has shown and the
        // connection info still holds network id -1.
        click(1);
        ((WifiDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(-1, wm.getConnectionInfo().getNetworkId());
        // At exactly 60 s the wait fails: the toast shows, Attic's config is removed, and a
        // WifiDialog is open again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(saved("Attic"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof WifiDialog);
        ((WifiDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Connecting from that dialog after Attic is forgotten fails at once and starts nothing.
        assertEquals("Failed to connect to the network", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Attic is saved again on a fresh screen, and its wait is cancelled before 60 s. The toast
        // count stays at the earlier two, and the latest dialog is still the ProgressDialog.
        ShadowDialog.getLatestDialog().cancel();
        save("Attic");
        screen();
        click(1);
        ((WifiDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Add network saves the typed network without connecting; Skip moves on. */
    @Test
    public void addNetworkSavesItAndSkipMovesOn() {
        click(5);
        WifiDialog d = (WifiDialog) ShadowDialog.getLatestDialog();
        // edit is true for the Add network dialog.
        assertTrue(d.edit);
        List<EditText> edits = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Field 0 takes the SSID and field 2 the password. With the first spinner at index 2, the
        // password is stored quoted in preSharedKey.
        edits.get(0).setText("Lab");
        edits.get(2).setText("pass12345");
        views(d.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(2);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("\"pass12345\"", saved("Lab").preSharedKey);
        // The dialog is still the latest one, so nothing new opened after saving. Lab joins the
        // saved block after Attic, which pushes Skip to row 7.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Home", "Attic", "Lab", "Home", "Cafe", "Office", "Add network", "Skip"), rows());
        click(7);
        Screens.started(a, TimeZonePickerActivity.class);
    }

    /** A saved network offers Forget and connects as saved, moving on; once it is the connected one, its row moves on. */
    @Test
    public void savedNetworkConnectsAsSavedAndConnectedOneMovesOn() {
        // Row 0 is saved Home. Its dialog shows the neutral Forget button, and connecting uses the
        // saved config.
        click(0);
        WifiDialog d = (WifiDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, d.getButton(Dialog.BUTTON_NEUTRAL).getVisibility());
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("\"Home\"", wm.getConnectionInfo().getSSID());
        Screens.started(a, TimeZonePickerActivity.class);
        // With Home now connected, row 0 on a fresh screen moves straight on to the time-zone
        // picker.
        screen();
        click(0);
        Screens.started(a, TimeZonePickerActivity.class);
    }
}
