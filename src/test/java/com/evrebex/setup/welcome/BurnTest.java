/*
 * Runs the factory burn screens under Robolectric by sending key events to them. Each test then
 * checks the screen's text, its toasts, the files and keys it wrote, and the next activity it
 * starts. Tests reach a screen either from Welcome with a flag file in V or by building it
 * directly, and they prepare and check stored keys and files through DeviceFiles key, read and
 * write. clean runs after each test so that no stored key, efuse file or file under V carries into
 * the next test.
 */
package com.evrebex.setup.welcome;

import static com.evrebex.setup.welcome.DeviceFiles.key;
import static com.evrebex.setup.welcome.DeviceFiles.read;
import static com.evrebex.setup.welcome.DeviceFiles.write;
import static com.evrebex.setup.welcome.Screens.build;
import static com.evrebex.setup.welcome.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BurnTest {
    /**
     * HK lies under V, so clean's removal of V also removes any key file or directory a test left
     * there.
     */
    static final String V = "/mnt/usb/v/", EF = "/sys/class/efuse/",
            HK = V + "cvt_hdcpkey/cvt_hdcp_key.bin";

    @After
    public void clean() throws IOException {
        // Every key is reset to a single newline and the efuse files are emptied before the V tree
        // is deleted.
        for (String k : new String[] {"mac", "serial_number", "hdcp2lc128", "hdcp2key"}) key(k, "\n");
        write(EF + "mac", "");
        write(EF + "enable", "");
        // Reverse order lists children before their parents, so each directory is already empty
        // when it is deleted.
        if (new File(V).exists()) Files.walk(Paths.get(V)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    static void type(Activity a, String keys) {
        for (char c : keys.toCharArray()) {
            // Only key-down events are sent. Newline becomes ENTER, a period becomes PERIOD, and
            // digits become their number keys. Any other character is counted from KEYCODE_A, so
            // letters must be uppercase; C, for example, gives KEYCODE_A + 2.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c == '\n' ? KeyEvent.KEYCODE_ENTER : c == '.'
                    ? KeyEvent.KEYCODE_PERIOD : c <= '9' ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'A'));
        }
    }

    static void title(Activity a, int id, int res) {
        assertEquals(a.getString(res), text(a, id));
    }

    static <T extends Activity> T fromWelcome(String flag, Class<T> burn) throws IOException {
        // A null flag writes no file; the HDCP key test relies on the key file alone to lead
        // Welcome to its screen.
        if (flag != null) write(V + flag, "");
        return Screens.next(Robolectric.buildActivity(Welcome.class).setup().get(), burn);
    }

    static void nothingStarted(Activity a) {
        // Runs posted work first, so an activity started from the looper is caught too.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void eFuseBurnsTypedMacAndOpensWifiTest() throws IOException {
        BurnEFuseActivity a = fromWelcome("factory_eth_mac_burning_efuse", BurnEFuseActivity.class);
        type(a, "AABBCC012345");
        // Twelve hex characters show as six colon-separated pairs before Enter is pressed.
        assertEquals("InputMac=AA:BB:CC:01:23:45", text(a, R.id.input_ethernet_mac));
        type(a, "\n");
        // The burn writes the MAC with a trailing newline to the efuse mac file and 0 to enable.
        assertEquals("AA:BB:CC:01:23:45\n", read(EF + "mac"));
        assertEquals("0", read(EF + "enable"));
        title(a, R.id.burn_ethernet_mac, R.string.burn_ethernet_mac_success);
        Screens.next(a, WifiTestActivity.class);
    }

    @Test // short or wrong entry, a failed burn, a board with a MAC
    public void eFuseRejectsEntriesAndSkipsWhenBoardHasMac() throws IOException {
        BurnEFuseActivity a = build(BurnEFuseActivity.class, null);
        // Eleven characters, a non-hex G and a period are each refused, and each refusal clears
        // the entry.
        for (String bad : new String[] {"AABBCC01234\n", "AABBCC01234G\n", "AA.BBCC012345\n"}) {
            type(a, bad);
            title(a, R.id.burn_ethernet_mac, R.string.scan_ethernet_mac_error);
            assertEquals("InputMac=", text(a, R.id.input_ethernet_mac));
        }
        nothingStarted(a);
        assertEquals("", read(EF + "mac"));
        Files.delete(Paths.get(EF + "enable"));
        // Replacing the enable file with a directory makes the burn's write fail, which the error
        // title then shows; finally removes the directory so clean can write the file again.
        Files.createDirectory(Paths.get(EF + "enable"));
        try {
            type(a, "AABBCC012345\n");
        } finally {
            Files.delete(Paths.get(EF + "enable"));
        }
        title(a, R.id.burn_ethernet_mac, R.string.burn_ethernet_mac_error);
        // With no MAC burnt, the board MAC reads as all zeros.
        assertEquals("BoardMac=00:00:00:00:00:00", text(a, R.id.board_ethernet_mac));
        nothingStarted(a);
        write(EF + "mac", "00:11:22:AA:BB:CC\n");
        a = build(BurnEFuseActivity.class, null);
        assertEquals("BoardMac=00:11:22:AA:BB:CC", text(a, R.id.board_ethernet_mac));
        // A new screen that finds a MAC already in the efuse file goes straight to the Wi-Fi test.
        Screens.started(a, WifiTestActivity.class);
    }

    @Test // A typed MAC burnt into the aml_keys stand-in and read back
    public void nandBurnsTypedMacIntoKeyStore() throws IOException {
        BurnNandActivity a = fromWelcome("factory_eth_mac_burning_nand", BurnNandActivity.class);
        type(a, "AABBCC012345\n");
        // The key store holds the MAC without colons, while the board line shows it with them.
        assertEquals("AABBCC012345", key("mac"));
        title(a, R.id.burn_ethernet_mac, R.string.burn_ethernet_mac_success);
        assertEquals("BoardMac=AA:BB:CC:01:23:45", text(a, R.id.board_ethernet_mac));
        Screens.next(a, WifiTestActivity.class);
    }

    @Test // wrong entries; after the burn, or with a MAC stored, the HDCP key burn while its file waits
    public void nandRejectsEntriesAndRoutesToHdcpKey() throws IOException {
        BurnNandActivity a = build(BurnNandActivity.class, null);
        for (String bad : new String[] {"AABBCC01234\n", "AA.BBCC012345\n"}) {
            type(a, bad);
            title(a, R.id.burn_ethernet_mac, R.string.scan_ethernet_mac_error);
        }
        // The latest toast comes from the period entry, the last of the two.
        assertEquals(a.getString(R.string.illegel_chars_scanned), ShadowToast.getTextOfLatestToast());
        nothingStarted(a);
        assertEquals("", key("mac"));
        // Even an empty key file makes a burnt or stored MAC lead to the HDCP key screen, until
        // hdcp2key holds a value.
        write(HK, "");
        type(a, "AABBCC012345\n");
        Screens.started(a, BurnHDCPKeyActivity.class);
        Screens.started(build(BurnNandActivity.class, null), BurnHDCPKeyActivity.class);
        key("hdcp2key", "00");
        Screens.started(build(BurnNandActivity.class, null), WifiTestActivity.class);
    }

    @Test
    public void serialNumBurnsTypedNumberAndReturnsToWelcome() throws IOException {
        BurnSerialNumActivity a = fromWelcome("factory_serial_number_burning_nand", BurnSerialNumActivity.class);
        type(a, "SN0042AB");
        assertEquals("InputSerialNum=SN0042AB", text(a, R.id.input_serial_num));
        type(a, "\n");
        // The serial is stored as the hex of its characters: S is 53, N is 4e, 0 is 30, and so on.
        assertEquals("534e303034324142", key("serial_number"));
        title(a, R.id.burn_serial_num, R.string.burn_serial_num_success);
        assertTrue(Screens.next(a, Welcome.class).getIntent().getBooleanExtra("IS_BURNED_SERIAL_NUM", false));
    }

    @Test // customer prefix and length, bad keys, 2 to 31 characters; an existing serial skips unless forced
    public void serialNumChecksRulesAndSkipsUnlessForced() throws IOException {
        // With prefix SN and length 6, each bad entry raises its own toast in order: seven
        // characters, a wrong prefix, a period.
        SystemProperties.set("ro.serialnum.customer.start", "SN");
        SystemProperties.set("ro.serialnum.customer.length", "6");
        BurnSerialNumActivity a = build(BurnSerialNumActivity.class, null);
        int[] toasts = {R.string.illegel_chars_length, R.string.illegel_chars_start, R.string.illegel_chars_scanned};
        String[] bad = {"SN12345\n", "XN1234\n", "SN.1234\n"};
        for (int i = 0; i < bad.length; i++) {
            type(a, bad[i]);
            assertTrue(ShadowToast.showedToast(a.getString(toasts[i])));
            title(a, R.id.burn_serial_num, R.string.scan_serial_num_error);
            assertEquals("InputSerialNum=", text(a, R.id.input_serial_num));
        }
        SystemProperties.set("ro.serialnum.customer.start", "");
        SystemProperties.set("ro.serialnum.customer.length", "0");
        // With the rules cleared, one character and 32 characters are both refused, and 31
        // characters is the longest entry accepted.
        type(a, "S\n" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345\n");
        title(a, R.id.burn_serial_num, R.string.scan_serial_num_error);
        nothingStarted(a);
        assertEquals("", key("serial_number"));
        type(a, "ABCDEFGHIJKLMNOPQRSTUVWXYZ01234\n");
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ01234", Utils.getSerialNumber());
        Screens.started(a, Welcome.class);
        a = build(BurnSerialNumActivity.class, null);
        // A stored serial makes a new screen report it and move on to Welcome, while IS_FORCE
        // keeps the screen open to burn over it.
        title(a, R.id.burn_serial_num, R.string.burn_serial_num_exist);
        Screens.started(a, Welcome.class);
        a = build(BurnSerialNumActivity.class, new Intent().putExtra("IS_FORCE", true));
        nothingStarted(a);
        type(a, "SN42\n");
        assertEquals("SN42", Utils.getSerialNumber());
        Screens.started(a, Welcome.class);
    }

    static byte[] keyFile(int n, String sign, int count, int index, int crcSlip) {
        // Lays out n records of 902 bytes followed by a 16-byte trailer: the signature (four bytes
        // in every call here), count, index, and a CRC32 of those 12 bytes. crcSlip is added to
        // the CRC to break the check. For n = 2 the trailer starts at 1804.
        ByteBuffer b = ByteBuffer.allocate(n * 902 + 16);
        // i / 902 is the record number, so the filler bytes differ between records.
        for (int i = 0; i < n * 902; i++) b.put((byte) (i * 7 + i / 902));
        b.put(sign.getBytes()).putInt(count).putInt(index);
        CRC32 crc = new CRC32();
        crc.update(b.array(), n * 902, 12);
        return b.putInt((int) crc.getValue() + crcSlip).array();
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) s.append(String.format("%02x", b[i]));
        return s.toString();
    }

    @Test
    public void hdcpKeyBurnsCurrentRecordAndAdvancesIndex() throws IOException {
        // Two records with index 2 select the second record, bytes 902 to 1803.
        byte[] file = keyFile(2, "CVTK", 2, 2, 0);
        write(HK, file);
        key("mac", "AABBCC012345");
        BurnHDCPKeyActivity a = fromWelcome(null, BurnHDCPKeyActivity.class);
        ShadowLooper.idleMainLooper();
        // Bytes 4 to 39 of that record go to hdcp2lc128 and bytes 40 to 901 go to hdcp2key, both
        // as lowercase hex.
        assertEquals(hex(file, 902 + 4, 902 + 40), key("hdcp2lc128"));
        assertEquals(hex(file, 902 + 40, 2 * 902), key("hdcp2key"));
        // The file is rewritten with index 3 and a CRC recomputed to match.
        assertArrayEquals(keyFile(2, "CVTK", 2, 3, 0), Files.readAllBytes(Paths.get(HK)));
        // The screen moves on only after a second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Screens.next(a, CopyAgingTestVideo.class);
    }

    @Test // a bad signature, a bad CRC, no key left, a key file that cannot be opened
    public void hdcpKeyFileErrorsShowAndStay() throws IOException {
        String[] errors = {"不是合法的HDCP Key文件", "CRC32校验不通过", "无可用HDCP Key，请更换HDCP Key文件", "无法正常获取HDCP Key！"};
        // Signature CVTX, a CRC off by one, index 2 past a count of 1, and a directory in place of
        // the file, matching the errors in order.
        byte[][] files = {keyFile(1, "CVTX", 1, 1, 0), keyFile(1, "CVTK", 1, 1, 1), keyFile(1, "CVTK", 1, 2, 0), null};
        for (int i = 0; i < 4; i++) {
            if (files[i] == null) {
                Files.delete(Paths.get(HK));
                Files.createDirectory(Paths.get(HK));
            } else {
                write(HK, files[i]);
            }
            BurnHDCPKeyActivity a = build(BurnHDCPKeyActivity.class, null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("烧录HDCP Key失败！" + errors[i],
                    ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
            // A failed burn leaves the key file byte for byte as it was, and nothing reaches
            // hdcp2key.
            if (files[i] != null) assertArrayEquals(files[i], Files.readAllBytes(Paths.get(HK)));
            nothingStarted(a);
        }
        assertEquals("", key("hdcp2key"));
    }
}
