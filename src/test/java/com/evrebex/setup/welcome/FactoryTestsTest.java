/*
 * Tests the Wi-Fi test screen and the factory test screen against shadowed system services and
 * fake device files: USB volume folders, an SD marker file, the eFuse MAC file, the Ethernet
 * carrier file and the key store. scan sets up the Wi-Fi shadow, opens WifiTestActivity and joins
 * its worker thread so later asserts see the scan results. bluetooth plays an adapter turning on
 * and finding one device with a chosen RSSI. Status lines are read after idling the looper by two
 * seconds, so the factory screen's repeated checks have refreshed them. clean resets the volumes,
 * files and keys after each test, and one test also calls it mid-test to take hardware away.
 */
package com.evrebex.setup.welcome;

import static com.evrebex.setup.welcome.DeviceFiles.key;
import static com.evrebex.setup.welcome.DeviceFiles.write;
import static com.evrebex.setup.welcome.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.ethernet.EthernetManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FactoryTestsTest {
    /**
     * SD passes the SD check by existing, EFUSE holds the eFuse MAC, and CABLE is the Ethernet
     * carrier flag, where 1 passes and 0 fails.
     */
    static final String USB = "/mnt/usb/", SD = "/storage/external_storage/sdcard1/sdcard_factory_test",
            EFUSE = "/sys/class/efuse/mac", CABLE = "/sys/class/net/eth0/carrier";
    final Context app = RuntimeEnvironment.getApplication();
    final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @After
    public void clean() throws IOException {
        for (int i = 1; i <= 3; i++) {
            new File(USB + "v" + i + "/test.mkv").delete();
            new File(USB + "v" + i + "/factory_serial_number_burning_nand").delete();
            new File(USB + "v" + i).delete();
        }
        new File(SD).delete();
        // Files are reset to defaults rather than deleted: an empty eFuse MAC, a carrier of 1, and
        // keys holding only a newline.
        write(EFUSE, "");
        write(CABLE, "1\n");
        for (String k : new String[] {"mac", "serial_number", "hdcp2key"}) key(k, "\n");
    }

    static void volumes(int n, String... files) throws IOException {
        for (int i = 1; i <= n; i++) {
            // Each volume is a folder v1 to vn under /mnt/usb that holds the listed empty files.
            new File(USB + "v" + i).mkdir();
            for (String f : files) new File(USB + "v" + i + "/" + f).createNewFile();
        }
    }

    static void bluetooth(android.app.Activity a, int rssi) {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // A STATE_ON broadcast must lead the screen to start discovery, which is checked on the
        // adapter.
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(ba.isEnabled() && ba.isDiscovering());
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ba.getRemoteDevice("00:11:22:33:44:55"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        ShadowLooper.idleMainLooper();
        // A device found at -80 or stronger stops discovery (a pass). At -81 or weaker discovery
        // goes on, so -80 is the weakest RSSI accepted.
        assertEquals(rssi <= -81, ba.isDiscovering());
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
    }

    ActivityController<WifiTestActivity> wc;

    WifiTestActivity scan(ArrayList<android.net.wifi.ScanResult> results) throws Exception {
        // Wi-Fi starts off, so the check below proves the screen turned it on.
        wm.setWifiEnabled(false);
        shadowOf(wm).setScanResults(results);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wm).setConnectionInfo(info);
        wc = Robolectric.buildActivity(WifiTestActivity.class).setup();
        WifiTestActivity wifi = wc.get();
        // Idles 2 ms so the screen's scan thread exists, joins that thread, then idles again so
        // what it posted is applied.
        ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
        ((Thread) ReflectionHelpers.getField(wifi, "mThread")).join();
        ShadowLooper.idleMainLooper();
        assertTrue(wm.isWifiEnabled());
        // Ethernet must be disabled while the Wi-Fi test runs.
        assertEquals(EthernetManager.ETH_STATE_DISABLED, ((EthernetManager) app.getSystemService("ethernet")).getEthState());
        // The screen's views are built with numeric ids, as the tests use them: 2000 is the MAC
        // line, 3000 is Next, 4000 is the list and 5000 is the empty notice.
        assertEquals("Wi-Fi MAC address: aa:bb:cc:dd:ee:ff", text(wifi, 2000));
        return wifi;
    }

    /**
     * Wi-Fi test lists the scan (a rescan leaves the shown list alone until it is replaced), Next opens the factory
     * test, whose Home closes both.
     */
    @Test
    public void wifiTestListsNetworksAndNextOpensFactoryTest() throws Exception {
        WifiTestActivity wifi = scan(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("box-ap", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("lab", "00:00:00:00:00:02", "", -70, 5180))));
        ListView list = (ListView) wifi.findViewById(4000);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Rows use ids 100, 200 and 300 for SSID, frequency and signal level.
        assertEquals("lab", ((TextView) row.findViewById(100)).getText().toString());
        assertEquals("5180", ((TextView) row.findViewById(200)).getText().toString());
        assertEquals("-70", ((TextView) row.findViewById(300)).getText().toString());
        // Pausing and resuming reruns the scan, and the two old rows stay until the posted update
        // is handled.
        shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(ShadowScanResult.newInstance("solo", "00:00:00:00:00:03", "", -50, 2437))));
        wc.pause().resume();
        // Discards whatever the resume started, so the check after Next sees only Next's intent.
        shadowOf(wifi).getNextStartedActivity();
        ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
        ((Thread) ReflectionHelpers.getField(wifi, "mThread")).join();
        assertEquals(2, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        // Looked up again because the update may have replaced the list view.
        list = (ListView) wifi.findViewById(4000);
        assertEquals("solo", ((android.net.wifi.ScanResult) list.getAdapter().getItem(0)).SSID);
        wifi.findViewById(3000).performClick();
        Intent started = Screens.started(wifi, FactoryTestActivity.class);
        ActivityController<FactoryTestActivity> c = Robolectric.buildActivity(FactoryTestActivity.class, started).setup();
        // HOME finishes the factory test on pause. The result it sets, fed back to the Wi-Fi test,
        // finishes that screen too.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        c.pause();
        assertTrue(c.get().isFinishing());
        shadowOf(wifi).receiveResult(started, shadowOf(c.get()).getResultCode(), null);
        assertTrue(wifi.isFinishing());
    }

    /** With no network the Wi-Fi test shows "no access point". */
    @Test
    public void wifiTestWithoutNetworksShowsNoAccessPoint() throws Exception {
        WifiTestActivity wifi = scan(new ArrayList<>());
        assertNull(wifi.findViewById(4000));
        assertEquals("No access point found", ((TextView) wifi.findViewById(5000)).getText().toString());
    }

    /** Ports, SD, Ethernet, stored keys, Bluetooth and the video all pass. */
    @Test
    public void factoryTestPassesWhatTheBoxHas() throws Exception {
        // One volume holds the test video and a flag file, the SD marker exists, and all three
        // keys are stored; the serial is stored in hex and shown decoded.
        volumes(1, "test.mkv", "factory_serial_number_burning_nand");
        write(SD, "");
        key("mac", "001122AABBCC");
        key("serial_number", Utils.stringToHex("SN0042"));
        key("hdcp2key", "k");
        ActivityController<FactoryTestActivity> c = Robolectric.buildActivity(FactoryTestActivity.class).setup();
        FactoryTestActivity f = c.get();
        VideoView video = f.findViewById(R.id.video_view);
        // The video path comes from the volume holding test.mkv. Wi-Fi is turned off during the
        // factory test.
        assertEquals(USB + "v1/test.mkv", shadowOf(video).getVideoPath());
        assertFalse(wm.isWifiEnabled());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("USB 1: Pass", text(f, R.id.usb1));
        assertEquals("USB 2: Fail", text(f, R.id.usb2));
        assertEquals("SD card: Pass", text(f, R.id.sdcard));
        assertEquals("Ethernet: Pass", text(f, R.id.ethernet_network));
        // The 12 stored hex digits are shown as colon-separated pairs, so 001122AABBCC becomes
        // 00:11:22:AA:BB:CC.
        assertEquals("MAC address: 00:11:22:AA:BB:CC", text(f, R.id.mac_address));
        assertEquals("Serial number: SN0042", text(f, R.id.serial_number));
        assertEquals(View.VISIBLE, f.findViewById(R.id.serial_number).getVisibility());
        assertEquals("HDCP key: Pass", text(f, R.id.hdcp_key));
        bluetooth(f, -80);
        assertEquals("Bluetooth: (RSSI:-80) Pass", text(f, R.id.bluetooth));
        // Removing the marker turns the SD line to Fail at the next check, which shows the checks
        // repeat rather than run once.
        new File(SD).delete();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("SD card: Fail", text(f, R.id.sdcard));
        new File(USB + "v1/test.mkv").delete();
        // On completion the video restarts from the same path, even though the file is gone.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(USB + "v1/test.mkv", shadowOf(video).getVideoPath());
    }

    /** USB capped at the port count, eFuse MAC first, missing values and weak Bluetooth reject; polling ends with the screen. */
    @Test
    public void factoryTestRejectsWhatIsMissing() throws Exception {
        // Three volumes still give only two USB lines, and both pass.
        volumes(3);
        // The eFuse file holds a colon-form MAC while the key store holds a different one. The
        // eFuse value is the one shown, upper-cased.
        write(EFUSE, "0a:1b:2c:3d:4e:5f\n");
        key("mac", "001122AABBCC");
        write(CABLE, "0\n");
        ActivityController<FactoryTestActivity> c = Robolectric.buildActivity(FactoryTestActivity.class).setup();
        FactoryTestActivity f = c.get();
        // No volume holds test.mkv, so no video path is set.
        assertNull(shadowOf((VideoView) f.findViewById(R.id.video_view)).getVideoPath());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("USB 1: Pass", text(f, R.id.usb1));
        assertEquals("USB 2: Pass", text(f, R.id.usb2));
        assertEquals("SD card: Fail", text(f, R.id.sdcard));
        assertEquals("Ethernet: Fail", text(f, R.id.ethernet_network));
        assertEquals("MAC address: 0A:1B:2C:3D:4E:5F", text(f, R.id.mac_address));
        assertEquals("Serial number: Fail", text(f, R.id.serial_number));
        assertEquals("HDCP key: Fail", text(f, R.id.hdcp_key));
        bluetooth(f, -81);
        assertEquals("Bluetooth: Fail", text(f, R.id.bluetooth));
        // Removing the volumes mid-test turns both port lines to Fail at the next check.
        clean();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("USB 1: Fail", text(f, R.id.usb1));
        assertEquals("USB 2: Fail", text(f, R.id.usb2));
        // After destroy the checks stop, so a volume added afterwards never shows as a pass.
        c.pause().stop().destroy();
        volumes(1);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("USB 1: Fail", text(f, R.id.usb1));
    }
}
