import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The one static holder of the program's global state.
 */
public class AppState {

	// ==================== screen and device ====================
	public static int screenWidth;
	public static int screenHeight;
	public static int screenType = 1;	// 1 = 240-wide layout, 2 = 176-wide; index+1 into edgeRects
	public static int deviceType;	// 1..4 phone family (C-drive rewrite, pause/snapshot quirks)
	public static boolean fileApiSupported;
	public static boolean eqSupported;
	public static String imei;
	public static String deviceSign;
	/**
	 * Tick counts such as longPressTicks count frames, so at 20 frames a second, 5 ticks last a
	 * quarter second.
	 */
	public static int frameRate = 20;
	public static int slideSteps = 6;
	public static int longPressTicks = 5;	// frames before a held key counts as long; also the '*'-twice window
	/**
	 * Example: screenType 2 selects {35, 195, 106, 25}, a 106 by 25 rect at (35, 195).
	 */
	public static int[][] edgeRects = { { 50, 285, 140, 35 }, { 35, 195, 106, 25 } };	// scrolling-text rect {x,y,w,h} per screenType
	public static boolean running;
	public static boolean saveOnExit = true;

	// ==================== storage ====================
	public static String rootPath = "/";	// storage root without "file:///", e.g. "e:/"; "/" until chosen
	public static String defaultRoot;
	public static String[] roots;
	public static String fileSeparator = "/";
	/**
	 * Folders under rootPath all end in '/', so a file name can be appended directly. For example,
	 * rootPath "e:/" plus musicDir gives "e:/MusicBox/download/".
	 */
	public static String listCacheDir = "MusicBox/cache/";
	public static String ringtoneDir = "MusicBox/";
	public static String musicDir = "MusicBox/download/";
	/**
	 * This is the same folder as musicDir, so downloads and music share one directory.
	 */
	public static String downloadDir = "MusicBox/download/";
	public static String folderName = "MusicBox/splash/";	// daily subject pictures
	public static String musicDirName = "MusicBox/data/";
	public static String lyricDirName = "MusicBox/lyrics/";
	public static String imageDirName = "MusicBox/singerres/";
	public static String langDir = "lang";
	public static String skinPath = "max";
	public static String[] imageExtensions = { ".jpg", ".png" };
	/**
	 * formatNames and contentTypes are parallel: index i gives a file extension and its MIME type.
	 * That is why mp3 and wav each appear twice.
	 */
	public static String[] formatNames = { "mp3", "mp3", "wav", "wav", "amr", "mid", "aac", "m4a", "wma" };
	public static String[] contentTypes = { "audio/mpeg", "audio/mp3", "audio/x-wav", "audio/wav", "audio/amr", "audio/midi", "audio/aac", "audio/mp4", "audio/x-ms-wma" };
	public static boolean plainFileNames = true;	// false: file names written as AppUtils.toCharCodes
	public static boolean useGbk;
	public static boolean encodePaths;
	public static boolean encodeUnsupported;
	public static boolean playByUrl = true;
	public static String encodedPath;
	public static PathEncoder pathEncoder;

	// ==================== language tables (filled by Resources.loadLanguage) ====================
	public static String[] texts;
	/**
	 * These tables stay null until a language is loaded, and reading one earlier throws
	 * NullPointerException.
	 */
	public static String[] messages;
	public static String[] msgStrings;	// tips shown by the scrolling text
	public static String[] hints;
	public static String[] shortcutHints;
	public static String[][] menuText;	// dialog presets: [n][0] title, [1] text, [2] left, [3] right button
	public static String[] menuTexts;	// menu labels by node id
	public static String unknownArtist = "\u672a\u77e5\u6b4c\u624b";

	// ==================== shared objects ====================
	public static PopupManager popups;
	/**
	 * Like popups, every shared object here is null until it is created, so code that runs before
	 * setup has to check for null.
	 */
	public static MenuTree menu;
	public static LyricsEngine lyricView;
	public static SingerImageLoader singerLoader;
	public static DownloadQueue downloadList;
	public static EqualizerPanel equalizer;
	public static BarAnimator barAnimator;
	public static ScrollingText scrollText;
	public static RingBrowserScreen ringBrowser;
	public static ScreenController scrollScreen;
	public static RingtoneOrderScreen orderScreen;
	public static SubjectImageChecker subjectImageChecker;
	public static ImageFont textRenderer;
	public static Player alarmPlayer;

	// ==================== menus ====================
	// entry n: node id of the top item, its children, their children (a negative id makes its group multi-select)
	public static int[] menuTopIds = {31, 1, 1, 10, 60, 12, 59, 56, 94, 95, 28, 11, 14, 60, 60, 13, 45, 48, 93,
			84, 85, 87, 66, 67, 69, 86, 71, 72, 73, 74, 75, 76, 77, 78, 79};
	/**
	 * menuSubIds and menuLeafIds are parallel to menuTopIds: entry n of each describes the same
	 * menu. menuLeafIds[n] holds one array per child in menuSubIds[n]. For example, in entry 1 the
	 * child 83 has 89, 90 and 91, and the child 68 has 49, 37 and 54.
	 */
	public static int[][] menuSubIds = {{30, 2, 4, 24, 25, 62, 63}, {6, 83, 68}, {6, 68}, {35, 8, 5}, {29, 82},
			{81, 9, 3, 50}, {92, 58, 23}, {}, {}, {}, {}, {}, {38, 39}, {7, 22, 33, 48, 55, 40}, {7, 22, 47, 48, 55, 40},
			{15, 16, 34}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}};
	public static int[][][] menuLeafIds = {{{}, {}, {}, {}, {}, {}, {}}, {{}, {89, 90, 91}, {49, 37, 54}},
			{{}, {49, 37, 54}}, {{}, {}, {}}, {{}, {}}, {{}, {}, {}, {}}, {{}, {}, {}}, {}, {}, {}, {}, {}, {{}, {}},
			{{}, {}, {}, {}, {}, {}}, {{}, {}, {}, {}, {}, {}}, {{}, {}, {}}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
			{}, {}, {}, {}, {}, {}, {}, {}};
	public static int[] optionIds = {17, 18, 19, 20, 21, 26, 27, 32, 35, 8, 36, 41, 42, 43, 44, 46, 51};	// node ids of the check items, parallel to optionStates
	/**
	 * Must keep the same length as optionIds, 17 entries: optionStates[i] is the checked state of
	 * node optionIds[i], so index 0 is node 17.
	 */
	public static boolean[] optionStates = new boolean[17];
	public static byte[] menuRootId = {0, 1, 3, 4, 5, 6, 7};
	public static byte[] menuId = {0, 2, 3, 4, 5, 6, 7};
	public static byte[] menuTitle = {8, 0, 9};
	public static byte[] basicMenu = {0, 10, 11, 5, 6, 7};
	public static byte[] emptyAllMenu = {0, 12, 10, 11, 6, 7};
	public static byte[] allSongsMenu = {0, 13, 12, 16, 6, 7};
	public static byte[] groupSongsMenu = {0, 13, 16, 6, 7};
	public static byte[] playlistMenu = {0, 15, 6, 7};
	public static byte[] playlistSongsMenu = {0, 14, 16, 6, 7};
	public static byte[] ringtonesMenu = {0, 17, 6, 7};
	public static byte[] auditionsMenu = {0, 18, 17, 6, 7};
	public static byte[] listMenuItems = {19, 24, 25};
	public static byte[] itemMenuItems = {20, 21, 22, 23, 24, 25};
	public static byte[] mainMenu = {26, 27, 7};	// settings screen option menus
	public static byte[] subMenu = {26, 7};
	public static byte[] equalizerMenu = {28, 29, 30, 31, 32, 33, 34};

	// ==================== settings ====================
	public static int volume = 50;
	public static int playMode = 1;
	public static int listMode;
	public static int displayMode;	// 0 singer picture as background, 2 default picture
	public static boolean lyricsEnabled = true;
	public static int lightMode = 2;	// backlight: 0 lit on lyric screen, 1 always, 2 off
	public static int backlightLevel = 80;
	public static int backlightDelay;	// ms after a key, 0 = system
	public static boolean autoPlay;
	public static int keyMode;
	public static int skinMode;
	public static boolean splashEnabled = true;
	public static boolean sleepEnabled;
	public static int sortMode;
	public static boolean soundEnabled = true;
	public static int colorTheme = 7;	// 7 = untinted
	/**
	 * -1 matches no theme number, so at start no theme counts as loaded.
	 */
	public static int loadedColorTheme = -1;
	public static boolean themeChanging;
	public static int accessPoint;	// HttpFetcher connect mode: 1 direct, other = proxy
	public static boolean autoConnect = true;
	public static boolean autoDownload = true;
	public static boolean networkEnabled = true;
	public static boolean wifiOnly;
	public static boolean signCheck = true;	// ask before connecting
	public static boolean spectrumEnabled = true;
	public static boolean panelShown = true;
	public static int equalizerMode;	// 0 off, 1..6 preset, 7 custom
	/**
	 * One value for each of the five custom bands.
	 */
	public static int[] customEq = new int[5];
	public static int lyricFormat = 2;	// 0 KRC, 1 LRC, 2 auto
	public static int lyricFontSize = 1;	// 1..3
	public static boolean lyricBold;
	public static boolean newVersionFlag;
	public static boolean checkingUpdate;
	/**
	 * Empty rather than null until settings are read, so length checks need no null test.
	 */
	public static int[] initialSettings = new int[0];
	public static int[] currentSettings = new int[0];

	// ==================== alarm and sleep timer ====================
	public static boolean alarmEnabled;
	public static long alarmTime;	// epoch ms, 0 = none
	public static int alarmHour;
	public static int alarmMinute;
	public static boolean sleepMode;
	/**
	 * Example: 23:30 is 23 * 3600 + 30 * 60 = 84600.
	 */
	public static int sleepTime;	// seconds of the day
	public static boolean sleepTimePassed;

	// ==================== last playback (SettingsStore "state") and library ====================
	public static int lastSource = 3;	// screen opened after the splash
	/**
	 * lastListId, lastTime and playingIndex start at -1, outside any valid index or time, so they
	 * read as none until restored.
	 */
	public static int lastListId = -1;
	public static String lastList = "";
	public static long lastTime = -1L;
	public static int playingIndex = -1;
	public static boolean autoPlayed;
	public static boolean songMode = true;	// false: first-run branch (help screen, no library load)
	public static int uiState;	// 0 normal, 1 rescanning, 2 loading the library
	public static int songCount;
	public static int artistCount;
	public static int ringtoneCount;
	public static int folderCount;
	public static int playlistCount;
	public static int scannedDirCount;
	public static boolean scanCancelled;
	public static boolean playFailed;
	public static int taskType;
	public static String searchText;

	// ==================== repaint and screen flags ====================
	public static boolean repaintNeeded;
	public static boolean fullRepaint;
	public static boolean dialogOverlay;
	public static int layoutMode;
	public static boolean splashFirst = true;
	public static int splashIndex;
	public static int infoPage;
	public static boolean subMenuOpen;
	public static boolean subMenuFlag;
	public static int totalCount;
	public static int doneStart;
	public static int doneEnd;
	public static int failStart;
	public static int failEnd;
	public static boolean recentMode;
	public static boolean overlayOpen;
	public static boolean coverOpen;
	public static int barState;	// 1 slide in, 2 shown, 3 slide out, 4 closed
	public static int barLevel;
	public static boolean overlayShown;
	public static int overlayTop;
	public static int overlayCursor;
	public static Image overlayImage;
	public static int overlayX;
	public static int overlayY;
	public static Image bannerImage;
	public static int bannerX;
	public static int bannerY;
	public static boolean iconVisible;
	public static int iconType;
	public static int animTick;
	public static boolean playIconOn;
	public static boolean screenActive;
	public static boolean buttonsDrawn;
	public static boolean playHighlighted;
	public static boolean leftHighlighted;
	public static boolean rightHighlighted;
	public static int highlightTicks;
	public static boolean playKeyPressed;
	public static long playKeyTime;
	public static int playState;
	public static int playerState;
	public static boolean stopRequested;
	public static boolean resumeRequested;

	// ==================== keys, seek and volume ====================
	public static boolean keyLocked;
	public static int starPresses;
	public static int starTicks;
	public static boolean holdActive;
	public static int holdDir;	// 0 back, 1 forward
	public static int holdTicks;
	public static boolean seeking;
	public static int seekState;	// 0 none, 1 was playing, 2 was paused
	/**
	 * Example: 1.5 s is stored as 1500000.
	 */
	public static long seekPosition = -1L;	// µs, -1 = no seek
	public static long seekDisplayPos;
	public static boolean seekPending;
	public static boolean seekIdle;
	public static boolean seekFwdShown;
	public static boolean seekBackShown;
	public static long lastActionTime;
	public static boolean searchRequest;
	public static int searchTicks;
	public static boolean volumeVisible;
	public static int volumeTicks;
	public static int volumeDir;	// 0 none, 1 down, 2 up
	public static boolean eqEditing;
	public static int hintTicks;

	// ==================== song change, toasts, notices ====================
	public static boolean waitingStream;
	public static long streamWaitTicks;
	public static boolean resetList;
	public static boolean listPending;
	public static Vector msgQueue;
	public static int msgIndex;
	public static String lyricsMessage = "";	// deferred lyrics message
	public static String singerMessage = "";	// deferred singer-picture message
	public static boolean deferMessages;
	public static boolean scrollingTitle;
	public static boolean ready;
	public static boolean loaded;
	public static boolean active;
	public static boolean lyricsUpdated;
	public static int lyricsRequestCount;
	public static boolean lyricsFound;	// singer picture found on storage
	public static int loadMode;
	public static boolean singerVisible;
	public static boolean singerDone;
	public static boolean imageReady;
	/**
	 * Empty rather than null, so it can be compared without a null check.
	 */
	public static String pendingSinger = "";
	public static boolean backgroundEnabled;
	public static boolean backgroundStarted;
	public static boolean updateNotified;	// notice/update dialog (preset 17) shown
	public static String updateText;
	public static String updateUrl;
	public static boolean forceUpdate;
	public static boolean waitingUpdate;
	public static AlertDialog noticeDialog;
	public static boolean noticePending;
	public static String noticeAction;
	public static AlertDialog pendingDialog;
	public static String pendingFile;
	public static String pendingUrl;
	public static boolean hasUrlPending;
	public static int pendingLinkType;	// dialog 14: 0 ad, 1 UC page, 2 update check, 4 music online
	public static String adUrl;
}
