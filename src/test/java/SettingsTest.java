/*
 * Boots the microemulator's headless device with in-memory record stores, loads resources and
 * fills AppState with the shared objects the settings screen uses. The tests then drive
 * SettingsScreen with key codes and call SettingsStore directly. They check that settings persist
 * through save and load, that alarm and sleep times are accepted or deferred by the clock, and
 * that restore-defaults resets AppState. They also check that equaliser levels map onto device
 * band levels and that each update date is read back from its own store. AppState is static and
 * shared, so most tests first set the fields they depend on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class SettingsTest {

    @BeforeClass
    public static void host() throws Exception {
        // the emulator's headless device: lcdui images, fonts and in-memory record stores
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        ((Common) f.get(new Headless())).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        org.microemu.MIDletBridge.setCurrentMIDlet(new KuGouPlayer()); // images load through its class
        AppState.screenWidth = 240;
        AppState.screenHeight = 320;
        Resources.loadResources();
        Resources.loadLanguage(AppState.langDir);
        AppState.menu = new MenuTree("");
        AppState.popups = new PopupManager(null);
        AppState.singerLoader = new SingerImageLoader();
        AppState.equalizer = new EqualizerPanel();
        AppState.equalizer.initImages();
        AppState.fileApiSupported = true;
        AppUtils.selectStorageRoot();
    }

    /**
     * page is only compared with 7; any other value leaves the screen on the main list it entered
     * with 2.
     */
    static SettingsScreen settings(int page) {
        SettingsScreen s = new SettingsScreen(new MusicPlayer());
        s.enter(2);
        if (page == 7)
            press(s, -1, -5); // the last main-list row opens the extra page
        return s;
    }

    /**
     * Each key is a full press and release with an update after each, so the screen's per-frame
     * logic sees the key go down and then up.
     */
    static void press(SettingsScreen s, int... keys) {
        for (int k : keys) {
            s.handleKey(k);
            s.update();
            s.handleKeyReleased();
            s.update();
        }
    }

    @Test
    public void settingsSurviveARestart() {
        AppState.playMode = 4;
        AppState.accessPoint = 1;
        AppState.colorTheme = 3;
        AppState.equalizerMode = 5;
        // saveSettings runs before setCustomEq and the fields are then overwritten, so
        // loadSettings must bring back both the saved fields and the custom bands from storage.
        SettingsStore.saveSettings();
        SettingsStore.setCustomEq(new int[] {10, 20, 30, 40, 50});
        AppState.playMode = 0;
        AppState.accessPoint = 0;
        AppState.colorTheme = 7;
        AppState.equalizerMode = 0;
        SettingsStore.loadSettings();
        assertEquals(4, AppState.playMode);
        assertEquals(1, AppState.accessPoint);
        assertEquals(3, AppState.colorTheme);
        assertEquals(5, AppState.equalizerMode);
        assertArrayEquals(new int[] {10, 20, 30, 40, 50}, SettingsStore.getCustomEq());
    }

    @Test
    public void alarmOnlyLaterToday() {
        Calendar now = Calendar.getInstance();
        // 23:59 must still lie later today, so the test is skipped rather than failed when the
        // hour is already 23.
        Assume.assumeTrue(now.get(Calendar.HOUR_OF_DAY) < 23);
        AppState.alarmHour = now.get(Calendar.HOUR_OF_DAY);
        AppState.alarmMinute = now.get(Calendar.MINUTE);
        AppState.alarmTime = 0;
        SettingsScreen s = settings(7);
        press(s, -2, -5, -5); // alarm on at the current minute, confirm: refused
        assertEquals(0L, AppState.alarmTime);
        // The refusal shows up as a popup whose text begins with a fixed prefix.
        assertTrue(AppState.popups.getCurrent().toString().startsWith("\u95f9\u949f"));
        // Key codes 50, 51, 53 and 57 are the characters '2', '3', '5' and '9', with -4 between
        // them, typing 23:59.
        press(s, 50, -4, 51, -4, 53, -4, 57, -5); // 23:59
        assertTrue(AppState.alarmEnabled);
        assertTrue(AppState.alarmTime > System.currentTimeMillis());
        assertEquals(59, AppState.alarmMinute);
    }

    @Test
    public void sleepTimerWaitsForTheSetTime() {
        // Both the mode flag and its option state are cleared, so the first -5 turns the timer on.
        AppState.sleepMode = AppState.optionStates[16] = false;
        SettingsScreen s = settings(7);
        press(s, -5, -5); // on at the current minute, which has begun: not before tomorrow
        assertTrue(AppState.sleepMode);
        assertTrue(AppState.sleepTimePassed);
        press(s, -5); // off disarms it
        assertFalse(AppState.sleepMode);
        press(s, -5, 50, -4, 51, -4, 53, -4, 57, -5); // 23:59
        // 23 * 3600 + 59 * 60 = 86340 seconds after midnight.
        assertEquals(23 * 3600 + 59 * 60, AppState.sleepTime);
        // Whether 23:59 has passed depends on when the test runs, so the flag is compared with the
        // clock rather than with a fixed value.
        assertEquals(AppState.sleepTime <= AppUtils.getSecondsOfDay(), AppState.sleepTimePassed);
    }

    @Test
    public void restoreDefaults() {
        AppState.playMode = 5;
        AppState.autoPlay = true;
        AppState.accessPoint = 1;
        AppState.backlightLevel = 40;
        AppState.equalizerMode = 3;
        AppState.sleepMode = true;
        SettingsScreen s = settings(2);
        s.onMenuEvent("into", new MenuNode(72, null, false, null));
        press(s, -6);
        // Each field was first given a non-default value: play mode returns to 1, auto play off,
        // access point 0, backlight 80, equaliser 0 and sleep off.
        assertEquals(1, AppState.playMode);
        assertFalse(AppState.autoPlay);
        assertEquals(0, AppState.accessPoint);
        assertEquals(80, AppState.backlightLevel);
        assertEquals(0, AppState.equalizerMode);
        assertFalse(AppState.sleepMode);
    }

    @Test
    public void equalizerLevelsSpanTheDeviceRange() {
        EqualizerPanel panel = AppState.equalizer;
        panel.setBands(new int[] {0, 25, 50, 75, 100});
        EqualizerControl eq = (EqualizerControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        int[] device = new int[5];
        for (int i = 0; i < 5; i++)
            device[i] = eq.getBandLevel(i);
        // Levels 0 to 100 map linearly onto -1200 to 1200, so 25 gives -1200 + 25 * 24 = -600.
        assertArrayEquals(new int[] {-1200, -600, 0, 600, 1200}, device);
        // Preset 6 replaces the panel's bands and pushes them to the device, where band level 100
        // shows as 1200.
        panel.setPreset(6);
        assertArrayEquals(new int[] {100, 50, 50, 50, 80}, panel.getBands());
        assertEquals(1200, eq.getBandLevel(0));
    }

    @Test
    public void equalizerWithoutBandsOrFillImage() throws Exception {
        new ScaledImageBox().setLevel(30); // a box with no fill image yet
        EqualizerPanel none = new EqualizerPanel(); // as on a phone with no equalizer
        // Clearing the equalizer, the band array and the band count through reflection imitates a
        // phone without an equalizer; the three calls below must then return without throwing.
        Field[] state = {EqualizerPanel.class.getDeclaredField("equalizer"),
                EqualizerPanel.class.getDeclaredField("bands"), EqualizerPanel.class.getDeclaredField("bandCount")};
        Object[] values = {null, null, new Integer(0)};
        for (int i = 0; i < 3; i++) {
            state[i].setAccessible(true);
            state[i].set(none, values[i]);
        }
        none.setPreset(2);
        none.setBands(new int[] {10, 20, 30, 40, 50});
        none.getBands();
    }

    @Test
    public void customBandsKeptWhenLeavingByTheOptionsMenu() {
        AppState.eqSupported = true;
        SettingsScreen s = settings(2);
        press(s, -2, -2, -2, -5, -5, -1, -5); // equaliser page, mode list, custom
        press(s, -4, -1, -1, -7); // first band up two steps, leave the editor
        // With no canvas to return to, the exit path may throw NullPointerException; the test
        // ignores it and checks only the stored custom bands.
        try {
            s.onMenuEvent("into", new MenuNode(56, null, false, null)); // options menu: exit
        } catch (NullPointerException noCanvasToReturnTo) {
        }
        assertArrayEquals(AppState.equalizer.getBands(), SettingsStore.getCustomEq());
    }

    @Test
    public void updateDatesReadBackFromTheirOwnStores() {
        // Each date goes to its own store, so writing update 3 last must leave updates 1 and 2 as
        // they were.
        SettingsStore.setUpdate1(2026, 11, 13);
        SettingsStore.setUpdate2(2025, 0, 1);
        SettingsStore.setUpdate3(1, 2, 3);
        assertArrayEquals(new int[] {2026, 11, 13}, SettingsStore.getUpdate1());
        assertArrayEquals(new int[] {2025, 0, 1}, SettingsStore.getUpdate2());
    }
}
