/*
 * Covers the screens after network setup: the explicit package installer, the SystemState summary
 * with its Done routing, and ScreenSizeAdjust's edge editing. Before each test, LanguagePicker's
 * static special-locale fields are cleared, so SystemState acts as if the picker never ran. After
 * each test, the default time zone is restored, because state changes it. Build shadow values and
 * system properties pick where Done goes.
 */
package com.evrebex.setup.welcome;

import static com.evrebex.setup.welcome.Screens.keys;
import static com.evrebex.setup.welcome.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void noLanguagePicker() {
        // Static fields outlive activity instances, so leftover values would change the language
        // name SystemState shows.
        LanguagePicker.mSpecialLocaleCodes = LanguagePicker.mSpecialLocaleNames = null;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static SystemState state(String tz) {
        // The zone is set before building, so the summary's offset text is formatted from it.
        TimeZone.setDefault(TimeZone.getTimeZone(tz));
        return Robolectric.buildActivity(SystemState.class).setup().get();
    }

    // OK installs the ready package, then SystemState; installed, OK opens SystemState.
    @Test
    public void explicitInstallerOkInstallsThenOpensSystemState() {
        ActivityController<ExplicitInstaller> c = Robolectric.buildActivity(ExplicitInstaller.class).setup();
        // While the package is absent, OK starts a VIEW intent for the archive file under data,
        // typed as a package archive.
        keys(c.get(), KeyEvent.KEYCODE_DPAD_CENTER);
        Intent install = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///data/AdobeFlashPlayer.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The lifecycle cycle mimics coming back from the installer. That resume opens SystemState
        // and finishes this screen.
        c.pause().stop().restart().start().resume();
        Screens.next(c.get(), SystemState.class);
        assertTrue(c.get().isFinishing());
        // Once the package is registered with the package manager, ENTER skips installing and goes
        // straight to SystemState.
        PackageInfo flash = new PackageInfo();
        flash.packageName = "com.adobe.flashplayer";
        shadowOf(c.get().getPackageManager()).installPackage(flash);
        ExplicitInstaller installed = Robolectric.buildActivity(ExplicitInstaller.class).setup().get();
        keys(installed, KeyEvent.KEYCODE_ENTER);
        Screens.next(installed, SystemState.class);
        assertTrue(installed.isFinishing());
    }

    // The summary with the special language name, no LanguagePicker run; Done opens overscan.
    @Test
    @Config(qualifiers = "zh-rCN")
    public void systemStateShowsSettingsWhereLanguagePickerNeverRanAndDoneOpensOverscan() {
        // The first-start flag is set true here and expected false afterwards, so building the
        // summary clears it.
        SystemProperties.set("persist.sys.isfirststart", "true");
        // The date and time shown are matched against both instants around the build, so a minute
        // or day boundary crossed meanwhile still passes.
        long before = System.currentTimeMillis();
        SystemState s = state("Asia/Kolkata");
        Date[] at = {new Date(before), new Date()};
        assertEquals("简体中文", text(s, R.id.state_language));
        // Asia/Kolkata is +05:30, which checks that half-hour offsets keep their minutes.
        assertEquals("GMT+05:30", text(s, R.id.state_time_zone));
        assertTrue(s.findViewById(R.id.state_date).isShown() && s.findViewById(R.id.state_time).isShown());
        java.text.DateFormat d = android.text.format.DateFormat.getDateFormat(s);
        java.text.DateFormat t = android.text.format.DateFormat.getTimeFormat(s);
        assertTrue(text(s, R.id.state_date).equals(d.format(at[0])) || text(s, R.id.state_date).equals(d.format(at[1])));
        assertTrue(text(s, R.id.state_time).equals(t.format(at[0])) || text(s, R.id.state_time).equals(t.format(at[1])));
        assertEquals("false", SystemProperties.get("persist.sys.isfirststart"));
        s.findViewById(R.id.system_state_done).performClick();
        Intent overscan = shadowOf(s).getNextStartedActivity();
        // isSettings defaults to true in the lookup, so a missing extra fails the check. Done also
        // finishes the summary.
        assertEquals("com.android.settings.OverscanRatioSettings", overscan.getComponent().getClassName());
        assertFalse(overscan.getBooleanExtra("isSettings", true));
        assertTrue(s.isFinishing());
    }

    // Network texts, negative/zero offsets, Done closing or opening per device.
    @Test
    public void systemStateNetworkZoneAndDoneBranches() {
        Context app = RuntimeEnvironment.getApplication();
        EthernetManager eth = (EthernetManager) app.getSystemService("ethernet");
        // Ethernet enabled makes the network line read Ethernet. Pacific/Marquesas at -09:30
        // covers negative fractional offsets.
        eth.setEthEnabled(true);
        SystemState s = state("Pacific/Marquesas");
        assertEquals("Ethernet", text(s, R.id.state_network));
        assertEquals("GMT-09:30", text(s, R.id.state_time_zone));
        // With display settings off, Done finishes without starting anything.
        SystemProperties.set("cvte.support.display.settings", "false");
        s.findViewById(R.id.system_state_done).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
        assertTrue(s.isFinishing());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A scan result plus a connected saved configuration for Home make Wi-Fi the reported link
        // once Ethernet is off. The name is shown with the quotes the configuration stores.
        ScanResult inRange = new ScanResult();
        inRange.SSID = "Home";
        shadowOf(wifi).setScanResults(Arrays.asList(inRange));
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.networkId = wifi.addNetwork(home);
        wifi.connect(home, null);
        eth.setEthEnabled(false);
        s = state("UTC");
        assertEquals("Wi-Fi (\"Home\")", text(s, R.id.state_network));
        // UTC still prints a signed offset, +00:00.
        assertEquals("GMT+00:00", text(s, R.id.state_time_zone));
        // A different product name selects a product-specific overscan activity.
        ShadowBuild.setProduct("onida");
        s.findViewById(R.id.system_state_done).performClick();
        assertEquals("com.android.settings.OnidaOverscanRatioSettings",
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // With Wi-Fi off too, the line reads not connected. With this product and device, Done
        // only finishes, even though display settings are on.
        wifi.setWifiEnabled(false);
        s = state("UTC");
        assertEquals("Network not connected", text(s, R.id.state_network));
        ShadowBuild.setProduct("box");
        ShadowBuild.setDevice("pangoo_tv");
        SystemProperties.set("cvte.support.display.settings", "true");
        s.findViewById(R.id.system_state_done).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
        assertTrue(s.isFinishing());
    }

    // Arrows by mode, OK flips mode and images, leaving saves edges (a visit without moves keeps them),
    // Return/Back open LanguagePicker.
    @Test
    public void screenSizeAdjustMovesEdgesSavesThemAndReturnsToLanguagePicker() {
        ActivityController<ScreenSizeAdjust> c = Robolectric.buildActivity(ScreenSizeAdjust.class).setup();
        ScreenSizeAdjust a = c.get();
        // In the starting mode, each arrow click moves its edge once. OK then switches mode, and
        // every arrow shows its out image.
        int[] arrows = {R.id.ButtonRight, R.id.ButtonLeft, R.id.ButtonUp, R.id.ButtonDown};
        for (int id : arrows) a.findViewById(id).performClick();
        keys(a, KeyEvent.KEYCODE_DPAD_CENTER);
        int[] out = {R.drawable.right_out, R.drawable.left_out, R.drawable.up_out, R.drawable.down_out};
        for (int i = 0; i < 4; i++) {
            assertEquals(out[i], shadowOf(((ImageButton) a.findViewById(arrows[i])).getDrawable()).getCreatedFromResId());
        }
        // KEYCODE_DPAD_UP, DOWN, LEFT and RIGHT are consecutive, so k % 4 presses each direction
        // twice in the switched mode. ENTER then switches back, which the left_in image confirms.
        for (int k = 0; k < 8; k++) keys(a, KeyEvent.KEYCODE_DPAD_UP + k % 4);
        keys(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(R.drawable.left_in, shadowOf(((ImageButton) a.findViewById(R.id.ButtonLeft)).getDrawable()).getCreatedFromResId());
        // The edges are checked only after pause and stop, when leaving the screen stores them in
        // system settings.
        a.findViewById(R.id.ButtonReturn).performClick();
        Screens.next(a, LanguagePicker.class);
        c.pause().stop();
        String[] edges = {"left", "top", "right", "bottom"};
        // Order is left, top, right, bottom. A setting that was never written reads as 0 and fails
        // the check.
        int[] want = {-1, -1, 1921, 1081};
        Runnable saved = () -> {
            for (int i = 0; i < 4; i++) {
                assertEquals(want[i], Settings.System.getInt(a.getContentResolver(), "full_screen_" + edges[i] + "_position", 0));
            }
        };
        saved.run();
        // A second visit without any arrow moves, left through Back, must keep the same saved
        // edges.
        c = Robolectric.buildActivity(ScreenSizeAdjust.class).setup();
        ScreenSizeAdjust back = c.get();
        keys(back, KeyEvent.KEYCODE_BACK);
        Screens.next(back, LanguagePicker.class);
        assertTrue(back.isFinishing());
        c.pause().stop();
        saved.run();
    }
}
