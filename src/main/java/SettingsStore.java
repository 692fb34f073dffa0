/*
 * Keeps the player's settings and a few small pieces of state in named record stores, one
 * RecordStorage per name, all built once in the static block and shared by every call. Each store
 * is opened with one fixed size argument wherever it is used, and nothing more is read or written
 * when open returns false, so callers then see a default or an untouched AppState field. Values
 * sit at fixed record ids counted from 1 and are copied to and from static AppState fields or
 * returned as arrays. Readers treat a record count of 1 as a store never written and supply
 * defaults instead.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore
{
    /**
     * One static field per store name, so every caller shares the same RecordStorage for each name
     * for as long as the class is loaded.
     */
    private static RecordStorage playerStore;
    private static RecordStorage stateStore;
    private static RecordStorage versionStore;
    private static RecordStorage update1Store;
    private static RecordStorage update2Store;
    private static RecordStorage update3Store;
    private static RecordStorage signCheckStore;
    private static RecordStorage customEqStore;
    private static RecordStorage announceStore;
    
    static {
        playerStore = new RecordStorage("kugou_player");
        stateStore = new RecordStorage("kugou_state");
        versionStore = new RecordStorage("kugou_version");
        update1Store = new RecordStorage("kugou_update1");
        update2Store = new RecordStorage("kugou_update2");
        update3Store = new RecordStorage("kugou_update3");
        signCheckStore = new RecordStorage("kugou_signcheck");
        customEqStore = new RecordStorage("kugou_customeq");
        announceStore = new RecordStorage("kugou_announce");
    }

    /**
     * Record id 1 holds the announcement as chars. The result is "0" when the store cannot be
     * opened, has never been written, or reports not open, so "0" also stands for each of those
     * failure cases.
     */
    public static String getAnnounce() {
        String s = "0";
        if (SettingsStore.announceStore.open(2)) {
            try {
                // a single record means nothing has been stored yet
                if (SettingsStore.announceStore.store.getNumRecords() == 1) {
                    s = "0";
                } else {
                    s = new String(SettingsStore.announceStore.getChars(1));
                }
            } catch (RecordStoreNotOpenException ex) {
                s = "0";
                ((Throwable)ex).printStackTrace();
            }
        }
        return s;
    }
    
    /**
     * Stores s at record 1, where getAnnounce reads it back; s must not be null, since its chars
     * are taken before the write.
     */
    public static void setAnnounce(final String s) {
        if (SettingsStore.announceStore.open(2)) {
            SettingsStore.announceStore.setChars(1, s.toCharArray());
        }
    }
    
    /**
     * Compares the version number at record 1 with 23200. On a mismatch it stores 23200, raises
     * the flag at record 2 and calls ApiHelper.saveUserInfo, so later calls with the same number
     * skip that block. The flag is copied to AppState.newVersionFlag on every call, so it stays
     * true across launches until resetFlag clears it.
     */
    public static void checkVersion() {
        if (SettingsStore.versionStore.open(3)) {
            if (23200 != SettingsStore.versionStore.getInt(1)) {
                SettingsStore.versionStore.setInt(1, 23200);
                SettingsStore.versionStore.setBoolean(2, true);
                ApiHelper.saveUserInfo(23200);
            }
            AppState.newVersionFlag = SettingsStore.versionStore.getBoolean(2);
        }
    }
    
    /**
     * Clears the stored flag and the in-memory copy together, so the next checkVersion with an
     * unchanged version number reads false.
     */
    public static void resetFlag() {
        if (SettingsStore.versionStore.open(3)) {
            SettingsStore.versionStore.setBoolean(2, false);
            AppState.newVersionFlag = false;
        }
    }
    
    /**
     * Writes the flag to record 1, which loadSignCheck copies into AppState.signCheck.
     */
    public static void setSignCheck(final boolean b) {
        if (SettingsStore.signCheckStore.open(2)) {
            SettingsStore.signCheckStore.setBoolean(1, b);
        }
    }
    
    /**
     * A store never written gives true, so the check is on by default. If open fails or the count
     * cannot be read, AppState.signCheck keeps whatever value it had.
     */
    public static void loadSignCheck() {
        if (SettingsStore.signCheckStore.open(2)) {
            try {
                if (SettingsStore.signCheckStore.store.getNumRecords() == 1) {
                    AppState.signCheck = true;
                } else {
                    AppState.signCheck = SettingsStore.signCheckStore.getBoolean(1);
                }
            }
            catch (RecordStoreNotOpenException ex) {
                ((Throwable)(ex)).printStackTrace();
            }
        }
    }
    
    /**
     * Stores three ints at ids 1, 2 and 3, in the order getUpdate1 returns them.
     */
    public static void setUpdate1(final int n, final int n2, final int n3) {
        if (SettingsStore.update1Store.open(4)) {
            SettingsStore.update1Store.setInt(1, n);
            SettingsStore.update1Store.setInt(2, n2);
            SettingsStore.update1Store.setInt(3, n3);
        }
    }
    
    /**
     * Always returns a three-element array. Java zero-fills it, so a store that cannot be opened,
     * was never written or reports not open yields {0, 0, 0}; that exception is swallowed without
     * printing anything.
     */
    public static int[] getUpdate1() {
        final int[] array = new int[3];
        if (SettingsStore.update1Store.open(4)) {
            try {
                if (SettingsStore.update1Store.store.getNumRecords() != 1) {
                    array[0] = SettingsStore.update1Store.getInt(1);
                    array[1] = SettingsStore.update1Store.getInt(2);
                    array[2] = SettingsStore.update1Store.getInt(3);
                }
            }
            catch (RecordStoreNotOpenException ex) {
            }
        }
        return array;
    }
    
    /**
     * Same layout as setUpdate1 in its own store: ids 1 to 3 hold n, n2 and n3.
     */
    public static void setUpdate2(final int n, final int n2, final int n3) {
        if (SettingsStore.update2Store.open(4)) {
            SettingsStore.update2Store.setInt(1, n);
            SettingsStore.update2Store.setInt(2, n2);
            SettingsStore.update2Store.setInt(3, n3);
        }
    }
    
    /**
     * Mirrors getUpdate1 for the second store and returns {0, 0, 0} in the same fallback cases.
     */
    public static int[] getUpdate2() {
        final int[] array = new int[3];
        if (SettingsStore.update2Store.open(4)) {
            try {
                if (SettingsStore.update2Store.store.getNumRecords() != 1) {
                    array[0] = SettingsStore.update2Store.getInt(1);
                    array[1] = SettingsStore.update2Store.getInt(2);
                    array[2] = SettingsStore.update2Store.getInt(3);
                }
            }
            catch (RecordStoreNotOpenException ex) {
            }
        }
        return array;
    }
    
    /**
     * Same three-id layout as the other update stores: n, n2 and n3 go to ids 1, 2 and 3.
     */
    public static void setUpdate3(final int n, final int n2, final int n3) {
        if (SettingsStore.update3Store.open(4)) {
            SettingsStore.update3Store.setInt(1, n);
            SettingsStore.update3Store.setInt(2, n2);
            SettingsStore.update3Store.setInt(3, n3);
        }
    }
    
    /**
     * Record ids 1 to 24 here must stay in step with saveSettings, and open(25) leaves room for
     * exactly those ids. A new setting needs a new id, a larger open size in both methods, and a
     * default in the empty branch.
     */
    public static void loadSettings() {
        // If open fails, every AppState setting keeps its current value.
        if (SettingsStore.playerStore.open(25)) {
            try {
                if (SettingsStore.playerStore.store.getNumRecords() == 1) {
                    // nothing stored yet: use the defaults
                    AppState.volume = 50;
                    AppState.playMode = 1;
                    AppState.listMode = 0;
                    AppState.displayMode = 0;
                    AppState.lyricsEnabled = true;
                    AppState.lightMode = 2;
                    AppState.autoPlay = false;
                    AppState.skinMode = 0;
                    AppState.keyMode = 0;
                    AppState.splashEnabled = true;
                    AppState.sleepEnabled = false;
                    AppState.rootPath = "/";
                    // These defaults switch on the same slots the else branch would derive from
                    // the default modes: playMode 1 gives slot 0, lyricsEnabled gives slot 4,
                    // lightMode 2 slot 5, displayMode 0 slot 8, keyMode 0 slot 11 and skinMode 0
                    // slot 13, while autoPlay false leaves slot 10 off.
                    final boolean[] checks = new boolean[17];
                    checks[0] = true;
                    checks[4] = true;
                    checks[5] = true;
                    checks[8] = true;
                    checks[11] = true;
                    checks[13] = true;
                    AppState.optionStates = checks;
                    AppState.sortMode = 0;
                    AppState.soundEnabled = true;
                    AppState.colorTheme = 7;
                    AppState.accessPoint = 0;
                    AppState.autoDownload = true;
                    AppState.wifiOnly = false;
                    AppState.backlightLevel = 80;
                    AppState.equalizerMode = 0;
                    AppState.backlightDelay = 0;
                    AppState.lyricFormat = 2;
                    AppState.spectrumEnabled = true;
                    AppState.panelShown = true;
                } else {
                    // Each id is read back with the type saveSettings wrote it with, int or
                    // boolean; reading an id with the other type would not give the stored value.
                    AppState.volume = SettingsStore.playerStore.getInt(1);
                    AppState.playMode = SettingsStore.playerStore.getInt(2);
                    AppState.listMode = SettingsStore.playerStore.getInt(3);
                    AppState.displayMode = SettingsStore.playerStore.getInt(4);
                    AppState.lyricsEnabled = SettingsStore.playerStore.getBoolean(5);
                    AppState.lightMode = SettingsStore.playerStore.getInt(6);
                    AppState.autoPlay = SettingsStore.playerStore.getBoolean(7);
                    AppState.skinMode = SettingsStore.playerStore.getInt(8);
                    AppState.keyMode = SettingsStore.playerStore.getInt(9);
                    AppState.splashEnabled = SettingsStore.playerStore.getBoolean(10);
                    AppState.sleepEnabled = SettingsStore.playerStore.getBoolean(11);
                    // The path is stored as a char array and is rebuilt into a String here.
                    AppState.rootPath = new String(SettingsStore.playerStore.getChars(12));
                    // Derived from the loaded values, so the order matters: every mode field must
                    // be read before this block. Option 16 reflects AppState.sleepMode, which
                    // is not stored here.
                    final boolean[] checks = new boolean[17];
                    // Each mode maps to a run of mutually exclusive slots; for example, playMode 2
                    // sets slot 2 and clears 0, 1 and 3. A value with no slot, such as displayMode
                    // 1 or playMode 4, leaves that whole run false.
                    checks[0] = (AppState.playMode == 1);
                    checks[1] = (AppState.playMode == 0);
                    checks[2] = (AppState.playMode == 2);
                    checks[3] = (AppState.playMode == 3);
                    checks[4] = AppState.lyricsEnabled;
                    checks[5] = (AppState.lightMode == 2);
                    checks[6] = (AppState.lightMode == 0);
                    checks[7] = (AppState.lightMode == 1);
                    checks[8] = (AppState.displayMode == 0);
                    checks[9] = (AppState.displayMode == 2);
                    checks[10] = AppState.autoPlay;
                    checks[11] = (AppState.keyMode == 0);
                    checks[12] = (AppState.keyMode == 1);
                    checks[13] = (AppState.skinMode == 0);
                    checks[14] = (AppState.skinMode == 1);
                    checks[15] = (AppState.skinMode == 2);
                    checks[16] = AppState.sleepMode;
                    AppState.optionStates = checks;
                    // These remaining records do not feed optionStates, so their position after
                    // the block above does not matter.
                    AppState.sortMode = SettingsStore.playerStore.getInt(13);
                    AppState.soundEnabled = SettingsStore.playerStore.getBoolean(14);
                    AppState.colorTheme = SettingsStore.playerStore.getInt(15);
                    AppState.accessPoint = SettingsStore.playerStore.getInt(16);
                    AppState.autoDownload = SettingsStore.playerStore.getBoolean(17);
                    AppState.wifiOnly = SettingsStore.playerStore.getBoolean(18);
                    AppState.backlightLevel = SettingsStore.playerStore.getInt(19);
                    AppState.equalizerMode = SettingsStore.playerStore.getInt(20);
                    AppState.backlightDelay = SettingsStore.playerStore.getInt(21);
                    AppState.lyricFormat = SettingsStore.playerStore.getInt(22);
                    AppState.spectrumEnabled = SettingsStore.playerStore.getBoolean(23);
                    AppState.panelShown = SettingsStore.playerStore.getBoolean(24);
                }
            }
            catch (RecordStoreNotOpenException ex) {
                ((Throwable)ex).printStackTrace();
            }
        }
    }
    
    /**
     * Writes the same record ids that loadSettings reads. Record 15 is filled from
     * AppState.colorTheme and read back into AppState.colorTheme.
     */
    public static void saveSettings() {
        if (SettingsStore.playerStore.open(25)) {
            // Writes ids 1 to 24 in the order loadSettings reads them. optionStates is not stored,
            // because loadSettings rebuilds it from the mode fields; changing a mode before saving
            // is enough to change the slots restored later.
            SettingsStore.playerStore.setInt(1, AppState.volume);
            SettingsStore.playerStore.setInt(2, AppState.playMode);
            SettingsStore.playerStore.setInt(3, AppState.listMode);
            SettingsStore.playerStore.setInt(4, AppState.displayMode);
            SettingsStore.playerStore.setBoolean(5, AppState.lyricsEnabled);
            SettingsStore.playerStore.setInt(6, AppState.lightMode);
            SettingsStore.playerStore.setBoolean(7, AppState.autoPlay);
            SettingsStore.playerStore.setInt(8, AppState.skinMode);
            SettingsStore.playerStore.setInt(9, AppState.keyMode);
            SettingsStore.playerStore.setBoolean(10, AppState.splashEnabled);
            SettingsStore.playerStore.setBoolean(11, AppState.sleepEnabled);
            // rootPath must not be null, since its chars are taken for record 12.
            SettingsStore.playerStore.setChars(12, AppState.rootPath.toCharArray());
            SettingsStore.playerStore.setInt(13, AppState.sortMode);
            SettingsStore.playerStore.setBoolean(14, AppState.soundEnabled);
            SettingsStore.playerStore.setInt(15, AppState.colorTheme);
            SettingsStore.playerStore.setInt(16, AppState.accessPoint);
            SettingsStore.playerStore.setBoolean(17, AppState.autoDownload);
            SettingsStore.playerStore.setBoolean(18, AppState.wifiOnly);
            SettingsStore.playerStore.setInt(19, AppState.backlightLevel);
            SettingsStore.playerStore.setInt(20, AppState.equalizerMode);
            SettingsStore.playerStore.setInt(21, AppState.backlightDelay);
            SettingsStore.playerStore.setInt(22, AppState.lyricFormat);
            SettingsStore.playerStore.setBoolean(23, AppState.spectrumEnabled);
            SettingsStore.playerStore.setBoolean(24, AppState.panelShown);
        }
    }
    
    /**
     * Fills the AppState last-playback fields and playingIndex from the store. If open fails, they
     * keep their current values and nothing is printed.
     */
    public static void loadLastPlayback() {
        if (SettingsStore.stateStore.open(6)) {
            try {
                if (SettingsStore.stateStore.store.getNumRecords() == 1) {
                    AppState.lastSource = 3;
                    AppState.lastListId = -1;
                    AppState.lastList = "";
                    AppState.playingIndex = -1;
                    AppState.lastTime = -1L;
                }
                else {
                    AppState.lastSource = SettingsStore.stateStore.getInt(1);
                    AppState.lastListId = SettingsStore.stateStore.getInt(2);
                    final char[] array = SettingsStore.stateStore.getChars(3);
                    // A null char array is read as an empty list name instead of failing.
                    AppState.lastList = ((array == null) ? "" : new String(array));
                    AppState.playingIndex = SettingsStore.stateStore.getInt(4);
                    AppState.lastTime = SettingsStore.stateStore.getLong(5);
                    // the stored state is used once, then cleared
                    SettingsStore.stateStore.setInt(1, 3);
                    SettingsStore.stateStore.setInt(2, -1);
                    SettingsStore.stateStore.setChars(3, "".toCharArray());
                    SettingsStore.stateStore.setInt(4, -1);
                    // The cleared time is 0, not the -1 of the never-written branch, so a second
                    // call with no save in between yields source 3, list id -1, an empty list,
                    // index -1 and lastTime 0.
                    SettingsStore.stateStore.setLong(5, 0L);
                }
                // These prints run in both branches, after the AppState fields have been set.
                System.out.println(new StringBuffer().append("-------------------lastList:").append(AppState.lastList).toString());
                System.out.println(new StringBuffer().append("-------------------lastIndex:").append(AppState.playingIndex).toString());
                System.out.println(new StringBuffer().append("-------------------lastTime:").append(AppState.lastTime).toString());
            }
            catch (RecordStoreNotOpenException ex) {
                ((Throwable)(ex)).printStackTrace();
            }
        }
    }
    
    /**
     * Writes the current AppState playback fields to ids 1 to 4 and n to id 5, which
     * loadLastPlayback returns as lastTime. AppState.lastList must not be null, since its chars
     * are taken for record 3.
     */
    public static void saveLastPlayback(final long n) {
        if (SettingsStore.stateStore.open(6)) {
            SettingsStore.stateStore.setInt(1, AppState.lastSource);
            SettingsStore.stateStore.setInt(2, AppState.lastListId);
            SettingsStore.stateStore.setChars(3, AppState.lastList.toCharArray());
            SettingsStore.stateStore.setInt(4, AppState.playingIndex);
            SettingsStore.stateStore.setLong(5, n);
        }
    }

    /**
     * Returns five ints from ids 1 to 5, or null when the store cannot be opened, was never
     * written or reports not open, so callers must handle null.
     */
    public static int[] getCustomEq() {
        int[] array = null;
        if (SettingsStore.customEqStore.open(6)) {
            try {
                if (SettingsStore.customEqStore.store.getNumRecords() == 1) {
                    array = null;
                } else {
                    array = new int[5];
                    // n indexes the array and n2 the record id, always one ahead of n, so slot 0
                    // comes from id 1 and slot 4 from id 5.
                    for (int n = 0, n2 = 1; n < 5; ++n) {
                        array[n] = SettingsStore.customEqStore.getInt(n2++);
                    }
                }
            } catch (RecordStoreNotOpenException ex) {
                ((Throwable)ex).printStackTrace();
            }
        }
        return array;
    }
    
    /**
     * A null array is ignored. Slot i goes to id i + 1; getCustomEq reads back only ids 1 to 5, so
     * a five-element array round-trips, and a shorter one leaves the higher ids as they were.
     */
    public static void setCustomEq(final int[] array) {
        if (array == null) {
            return;
        }
        if (SettingsStore.customEqStore.open(6)) {
            for (int i = 0, n = 1; i < array.length; ++i) {
                SettingsStore.customEqStore.setInt(n++, array[i]);
            }
        }
    }
}
