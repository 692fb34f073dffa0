/*
 * Runs the settings screen. enter copies AppState values into local fields and builds the main
 * list; key callbacks and a per-tick update then turn presses into changes that are written back
 * to AppState, the player, the display lights and record stores. menuState picks the page: 1 is
 * the main list and 2 to 7 are sub-pages, with 5 skipped when the equalizer is unsupported. items
 * holds the rows that loadMenuItems built for that page, and handlers find them by position. Modal
 * flags such as listEditing, fontPicking, lightAdjusting, sleepTimeEditing, alarmEditing,
 * resetConfirming and customEqActive send painting and keys to one popup at a time. enter must run
 * before painting because it loads the bitmaps paintForeground uses, and saveAndLeave releases
 * them again.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Registered as the options menu's listener in loadMenuItems, so onMenuEvent receives the menu
 * commands while this screen is open.
 */
public final class SettingsScreen implements MenuListener {
    /**
     * Two frames, off then on, picked by indexing with a row's checked state.
     */
    private Image[] switchImages;
    /**
     * Index 0 is the arrow drawn above a scrolled option list; index 1 is the arrow drawn when
     * more options lie below.
     */
    private Image[] pointerImages;
    /**
     * Canvas state handed back to the main canvas when the user leaves settings, either from the
     * main list or from the exit menu entry.
     */
    private int savedState;

    /**
     * Backdrop shared by every popup: the option list, font picker, brightness slider and both
     * time pickers. applyColorTheme tints it in place.
     */
    private Bitmap dialogBg;
    public boolean lightAdjusting = false;
    /**
     * Brightness at the moment the slider opened, put back if the slider is cancelled.
     */
    private int savedLightLevel;
    private AlertDialog confirmDialog;
    /**
     * Set by the reset entry of the options menu. While it is true, processKey handles only
     * confirm and cancel, and the dialog is painted on top of everything.
     */
    public boolean resetConfirming = false;
    public boolean sleepTimeEditing = false;

    /**
     * Four digits of the time being edited: hour tens, hour units, minute tens, minute units. The
     * sleep picker and the alarm picker share this array.
     */
    private int[] timeDigits;
    /**
     * For each digit: x, y, width and height of its box. openSleepTimer and openAlarmTimer fill
     * these for screen types 1 and 2 only.
     */
    private int[][] digitBoxes = new int[4][4];
    /**
     * Which of the four time digits the picker edits; the left and right keys keep it between 0
     * and 3.
     */
    private int digitCursor;
    public boolean alarmEditing = false;
    private MusicPlayer navigator;

    private int screenWidth;
    private int screenHeight;

    /**
     * 1 is the main list and 2 to 7 are the sub-pages, matching the cases of changeMenu.
     * saveAndLeave sets -1 so that the next enter rebuilds the main list.
     */
    private int menuState;
    /**
     * Static, and rebuilt by each constructor: six entries when the equalizer is supported, five
     * without the sound entry otherwise.
     */
    private static String[] mainMenuItems = null;
    /**
     * Main-list row to select when the main list is rebuilt, so that returning from a page lands
     * on that page's entry.
     */
    private int focusIndex;

    // 播放模式
    private static String[] playModeNames = {"随机模式", "循环模式"};
    private static String[] loopModeNames = {"全部循环", "单曲循环", "关闭"};
    /**
     * Together with loopMode this encodes AppState.playMode. enter decodes it and applyPlayMode
     * encodes it again.
     */
    private boolean randomPlay = false;
    /**
     * Index into loopModeNames; 2 is the off entry.
     */
    private int loopMode;

    // 常规设置 - 启动时的设置
    private boolean autoPlayAtStart;

    // 联网与文件设置
    private static String[] connectionItems = {"默认接入点", "自动下载歌词头像", "歌词头像存放目录"};
    private static String[] apnNames = {"CMWAP", "CMNET"};
    /**
     * Static, and rebuilt by enter from the device file roots, with MusicBox appended to each
     * entry for display.
     */
    private static String[] rootDirNames;
    private int apnIndex;        // 选中的接入点
    private boolean autoDownloadAvatar;    // 是否自动下载歌词头像
    /**
     * Index into rootDirNames, which also lines up with AppState.roots.
     */
    private int storageDirIndex;

    private static String[] equalizerNames = {"关闭", "古典", "爵士", "金属", "流行", "摇滚", "重低音", "自定义"};
    /**
     * Index into equalizerNames. 0 turns the equalizer off, 1 to 6 pick presets and 7 opens custom
     * band editing.
     */
    private int equalizerIndex;
    /**
     * True while the custom equalizer editor owns the screen. Painting and most keys then go to
     * AppState.equalizer.
     */
    private boolean customEqActive = false;
    /**
     * Custom band values. They are loaded from SettingsStore when first needed and stored back
     * there when the user leaves settings.
     */
    private int[] customEqValues;

    // 显示设置
    private static String[] displaySettingNames = {"更换颜色", "背光灯亮度", "背光灯常亮", "背光灯时间", "歌手头像", "歌词模式", "频谱效果", "歌词外观", "控制面板隐藏"};
    // 更换颜色
    private static String[] colorNames = {
            "雏菊蓝", "冰焰银", "薰衣紫", "薄荷绿", "琉璃橙", "中国红", "玫瑰粉", "幻光蓝"
    };
    // 背光灯时间
    private static String[] durationNames = {"5秒", "10秒", "20秒", "30秒", "调用系统"};
    // 背光灯常亮
    private static String[] lyricModeNames = {"歌词界面", "所有界面", "关闭"};
    // 歌词格式
    private static String[] lrcFormatNames = {"自动选择", "精准KRC", "标准LRC",};
    // 歌词外观
    private static String[] fontSizeNames = {"小", "中", "大"};
    private static String[] boldNames = {"粗体"};

    /**
     * Index into colorNames. applyColorTheme leaves the bitmaps untinted for index 7.
     */
    private int colorIndex;
    /**
     * Index into lyricModeNames. While it is 1, the backlight duration row is drawn grey and
     * skipped by navigation.
     */
    private int lightModeIndex;
    /**
     * Index into durationNames, turned into milliseconds by applyLightSettings; index 4 maps to a
     * delay of 0.
     */
    private int lightDelayIndex;
    /**
     * Whether the singer avatar is shown. It is only applied to AppState.displayMode by
     * saveAndLeave.
     */
    private boolean networkEnabled;
    /**
     * Index into lrcFormatNames. applyLyricSource maps rows 0, 1 and 2 to lyric formats 2, 0 and
     * 1.
     */
    private int lyricSourceIndex;
    /**
     * Opposite of the panel-hide row: that row is built ticked when this field is false.
     */
    private boolean showTitles;
    private boolean sleepEnabled;


    private SettingsItem theme = SettingsItem.getInstance();
    /**
     * SettingsItem rows of the current page, in the order loadMenuItems added them.
     */
    private Vector items = new Vector();
    private int selectedItem;
    /**
     * Index of the row drawn at the top of the list. The scroll logic in update and processKey
     * moves it.
     */
    private int firstVisibleItem;
    /**
     * Recreated by loadImages and nulled by releaseImages, so it can only be used between enter
     * and saveAndLeave.
     */
    private OptionMenu optionPopup = new OptionMenu("", 1);
    public boolean listEditing = false;

    public boolean fontPicking = false;
    /**
     * Row under the cursor in the font picker: 0 is the bold checkbox and 1 to 3 are the sizes.
     */
    private int popupCursor = 0;
    private int rowHeight = 25;

    /**
     * Key currently held that has not yet turned into a repeat. It is cleared on release, or once
     * the hold passes AppState.longPressTicks.
     */
    private int pendingKeyCode;
    /**
     * Key waiting for one immediate processKey call on the next update tick.
     */
    private int queuedKey;
    /**
     * Set by a short release so that update skips one tick.
     */
    private int holdKey;
    /**
     * Key that repeats on every update tick after a long hold, until the release clears it.
     */
    private int releasedKey;
    private int lastReleasedKey;
    /**
     * Update ticks counted while pendingKeyCode is held.
     */
    private int holdTicks;
    private Image titleImage;
    private Bitmap mainTitleBg;
    private Bitmap listItemBg;
    private Bitmap topBg;
    private Bitmap selectedItemBg;
    private Bitmap dimSelectBg;
    private Image[] radioImages;
    private Image[] checkImages;
    private Image selectHighlight;
    private Image[] markImages;
    private Image[] helpTopImages;

    /**
     * Caches the screen size and picks the main-list entries. Page numbers stay 2 to 7 in both
     * cases; callers skip page 5 when the equalizer is unsupported.
     */
    public SettingsScreen(MusicPlayer navigator) {
        this.navigator = navigator;
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;

        if (AppState.eqSupported) {
            mainMenuItems = new String[]{
                    "播放模式",
                    "常规设置",
                    "网络与文件设置",
                    "音效设置",
                    "显示设置",
                    "附加设置"
            };
        } else {
            mainMenuItems = new String[]{
                    "播放模式",
                    "常规设置",
                    "网络与文件设置",
                    "显示设置",
                    "附加设置"
            };

        }
    }

    /**
     * Copies AppState into local fields, frees the shared backgrounds, loads and tints this
     * screen's bitmaps, then shows the main list with its first entry selected. state is kept in
     * savedState for leaving.
     */
    public final void enter(int state) {
        // Decodes playMode into randomPlay and a loopModeNames index, the reverse of
        // applyPlayMode. For example, playMode 4 gives random with loop index 2, and applyPlayMode
        // turns that back into 4. Values outside 0 to 5 keep the previous fields.
        switch (AppState.playMode) {
            case 0:
                loopMode = 1;
                randomPlay = false;
                break;
            case 1:
                loopMode = 2;
                randomPlay = false;
                break;
            case 2:
                loopMode = 0;
                randomPlay = false;
                break;
            case 3:
                loopMode = 0;
                randomPlay = true;
                break;
            case 4:
                loopMode = 2;
                randomPlay = true;
                break;
            case 5:
                loopMode = 1;
                randomPlay = true;
                break;
            default:
                break;
        }

        // Local copies are edited on the pages, and each handler writes its own value back to
        // AppState when the user changes it.
        autoPlayAtStart = AppState.autoPlay;
        apnIndex = AppState.accessPoint;
        autoDownloadAvatar = AppState.autoDownload;
        // The roots are fetched again on each entry. The first root that AppState.rootPath starts
        // with becomes the selected directory; with no match, storageDirIndex keeps its previous
        // value.
        rootDirNames = AppUtils.getFileRoots();
        for (int i = 0; i < rootDirNames.length; i++) {
            if (AppState.rootPath.startsWith(rootDirNames[i])) {
                storageDirIndex = i;
                break;
            }
        }
        // This loop must run after the prefix match above: once each name carries the MusicBox
        // suffix, the names are no longer plain root prefixes.
        for (int i = 0; i < rootDirNames.length; i++) {
            String s = rootDirNames[i];
            rootDirNames[i] = s + "MusicBox";
        }

        equalizerIndex = AppState.equalizerMode;
        colorIndex = AppState.colorTheme;
        lightModeIndex = AppState.lightMode;
        // Maps the stored delay in milliseconds to a durationNames index, the reverse of
        // applyLightSettings. For example, 20000 gives 2 and 0 gives 4. Any other delay leaves
        // lightDelayIndex unchanged.
        switch (AppState.backlightDelay) {
            case 0:
                lightDelayIndex = 4;
                break;
            case 5000:
                lightDelayIndex = 0;
                break;
            case 10000:
                lightDelayIndex = 1;
                break;
            case 20000:
                lightDelayIndex = 2;
                break;
            case 30000:
                lightDelayIndex = 3;
                break;
            default:
                break;
        }
        // Avatar display counts as enabled only when displayMode is 0. It must be read here,
        // before the lines below force displayMode to 2.
        networkEnabled = AppState.displayMode == 0 ? true : false;
        // Reverse of applyLyricSource: format 0 gives row 1, format 1 gives row 2 and format 2
        // gives row 0. Other values keep the previous index.
        switch (AppState.lyricFormat) {
            case 0:
                lyricSourceIndex = 1;
                break;
            case 1:
                lyricSourceIndex = 2;
                break;
            case 2:
                lyricSourceIndex = 0;
                break;
            default:
                break;
        }
        sleepEnabled = AppState.sleepMode;
        showTitles = AppState.panelShown;

        // Remembered so that leaving, from the main list or through menu node 56, restores the
        // canvas state the screen was opened from.
        savedState = state;

        // Frees the cached backgrounds and disables the singer avatar while settings are open.
        // saveAndLeave sets AppState.displayMode again from networkEnabled.
        Resources.backgroundImage = null;
        Resources.defaultImage = null;
        AppState.displayMode = 2;
        AppState.singerLoader.reset(false);

        // applyColorTheme tints the bitmaps that loadImages has just loaded, so these two calls
        // must stay in this order.
        loadImages();
        applyColorTheme(AppState.colorTheme);
        selectedItem = 0;
        focusIndex = 0;
        // changeMenu does nothing when menuState is already 1. saveAndLeave sets it to -1, so
        // every entry rebuilds the list with focusIndex 0 selected.
        changeMenu(1);

        // Drops key state carried in from the previous screen, so the first tick here does not act
        // on it.
        resetKeys();
    }

    /**
     * Loads every skin image the screen paints from AppState.skinPath. releaseImages runs first so
     * the old set can be collected before the new one is created. optionPopup is rebuilt because
     * releaseImages nulls it.
     */
    private void loadImages() {
        releaseImages();
        pointerImages = new Image[]{
                Painter.loadImage("/imgs/upPointer"),
                Painter.loadImage("/imgs/downPointer")
        };
        switchImages = new Image[]{
                Painter.loadImage(AppState.skinPath + "/Off_sc"),
                Painter.loadImage(AppState.skinPath + "/On_sc")
        };
        markImages = new Image[]{
                Painter.loadImage(AppState.skinPath + "/markOff_sc"),
                Painter.loadImage(AppState.skinPath + "/markOn_sc")
        };
        helpTopImages = new Image[]{
                Painter.loadImage(AppState.skinPath + "/helpTop_l"),
                Painter.loadImage(AppState.skinPath + "/helpTop_r")
        };
        selectHighlight = Painter.loadImage(AppState.skinPath + "/selectBgWhite_sc");
        optionPopup = new OptionMenu("", 1);
        optionPopup.setHighlight(selectHighlight);
        mainTitleBg = Painter.loadBitmap(AppState.skinPath + "/mainTitle_bg");
        listItemBg = Painter.loadBitmap(AppState.skinPath + "/mainListBg_sc");
        topBg = Painter.loadBitmap(AppState.skinPath + "/TopBg");
        selectedItemBg = Painter.loadBitmap(AppState.skinPath + "/selectBg_sc");
        radioImages = new Image[]{
                Painter.loadImage(AppState.skinPath + "/radioOff"),
                Painter.loadImage(AppState.skinPath + "/radioOn")
        };
        checkImages = new Image[]{
                Painter.loadImage(AppState.skinPath + "/checkUnselect"),
                Painter.loadImage(AppState.skinPath + "/checkSelect")
        };
        // Hands the radio frames to OptionMenu through a static setter, so option lists draw with
        // this skin's frames.
        OptionMenu.setRadioImages(radioImages);
        dimSelectBg = Painter.loadBitmap(AppState.skinPath + "/selectBgBlack_sc");
        dialogBg = Painter.loadBitmap(AppState.skinPath + "/radioBg");
    }

    /**
     * Rebuilds the shared options menu for the page: the main-menu set on page 1 and the sub-page
     * set on every other page.
     */
    private static void showTip(int i) {
        if (i == 1) {
            AppState.menu.buildMenu(AppState.mainMenu, 26);
        } else {
            AppState.menu.buildMenu(AppState.subMenu, 26);
        }
    }

    /**
     * Leaves settings. It drops the images and applies the avatar choice, and it flags a layout
     * change only when AppState.displayMode actually changes.
     */
    private void saveAndLeave() {
        // -1 matches no page, which forces the next enter to rebuild the main list.
        menuState = -1;
        resetKeys();
        AppState.menu.setActive(false);
        releaseImages();
        // With the avatar on, displayMode returns to 0 and the current song's singer image is
        // loaded, falling back to the default image when none loaded. With it off, displayMode
        // stays 2, the loader is reset and the default image is used.
        if (networkEnabled) {
            if (AppState.displayMode != 0) {
                AppState.fullRepaint = true;
            }
            AppState.displayMode = 0;
            // navigator.getCurrentSong supplies the song whose singer image is requested.
            AppState.singerLoader.loadSingerImage(navigator.getCurrentSong());
            if (!AppState.singerLoader.isLoaded()) {
                Resources.setDefaultImage(false);
            }
        } else {
            if (AppState.displayMode != 2) {
                AppState.fullRepaint = true;
            }
            AppState.displayMode = 2;
            AppState.singerLoader.reset(true);
            Resources.setDefaultImage(true);
        }
    }

    /**
     * Nulls the skin bitmaps and the option popup, then asks for garbage collection. The pointer,
     * radio and check images stay referenced.
     */
    private void releaseImages() {
        switchImages = null;
        markImages = null;
        helpTopImages = null;
        selectHighlight = null;
        mainTitleBg = null;
        listItemBg = null;
        topBg = null;
        selectedItemBg = null;
        dimSelectBg = null;
        dialogBg = null;
        optionPopup = null;
        System.gc();
    }

    /**
     * Blue fill behind the custom equalizer editor, white behind the lists.
     */
    public final void paintBackground(Graphics graphics) {
        if (customEqActive) {
            graphics.setColor(0xFF);
        } else {
            graphics.setColor(0xFFFFFF);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints the title strip, then the rows from firstVisibleItem downward, then at most one
     * popup, checked in the order sleep picker, alarm picker, option list, font picker, brightness
     * slider. The reset dialog goes on top. In custom equalizer mode the equalizer paints itself
     * and nothing else is drawn.
     */
    public final void paintForeground(Graphics graphics) {
        if (customEqActive) {
            AppState.equalizer.paint(graphics);
            return;
        }
        // Sub-pages draw the page title over the top strip, a row of page dots and the left and
        // right hints. The main list draws only its title bar.
        if (menuState != 1) {
            AppUtils.drawImage(topBg, 0, 0, graphics);
            graphics.drawImage(titleImage, screenWidth / 2, topBg.getHeight() / 2 - 8, 3);

            // Centres the dots. n dots of width m need n*(m+10)-10 pixels, so the left edge is
            // (width - n*(m+10) + 10) >> 1. With width 240, m 8 and 6 dots: (240 - 108 + 10) >> 1
            // = 71, and 71 + 98 leaves 71 on the right.
            int w = screenWidth - (markImages[0].getWidth() + 10) * mainMenuItems.length + 10 >> 1;
            for (int i = 0; i < mainMenuItems.length; i++) {
                // Dot i lights for page i + 2. Without the equalizer page 5 does not exist, so
                // pages 6 and 7 light dots 3 and 4 instead.
                if (menuState > 5 && !AppState.eqSupported)
                    graphics.drawImage(markImages[menuState - 3 == i ? 1 : 0], w, topBg.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(markImages[menuState - 2 == i ? 1 : 0], w, topBg.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                w += markImages[0].getWidth() + 10;
            }
            // Page 2 is the first page and page 7 the last, so the left hint is hidden on page 2
            // and the right hint on page 7.
            if (menuState != 2)
                graphics.drawImage(helpTopImages[0], AppState.screenType == 2 ? 5 : 20, topBg.getHeight() / 2 - 8, Graphics.VCENTER | Graphics.LEFT);
            if (menuState != 7)
                graphics.drawImage(helpTopImages[1], screenWidth - (AppState.screenType == 2 ? 5 : 20), topBg.getHeight() / 2 - 8, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            AppUtils.drawImage(mainTitleBg, 0, 0, graphics);
            graphics.drawImage(titleImage, screenWidth / 2, mainTitleBg.getHeight() / 2, 3);
        }

        // Screen types 1 and 2 reserve a bottom strip of 35 or 25 pixels that the list and popups
        // are clipped out of.
        int bottomMargin;
        if (AppState.screenType == 1) {
            bottomMargin = 35;
        } else if (AppState.screenType == 2) {
            bottomMargin = 25;
        } else {
            bottomMargin = 0;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight - bottomMargin);

        int i = 0;
        int k = AppState.screenType == 1 ? 55 : AppState.screenType == 2 ? 40 : 0;// slide down start
        int settingRowX = 0;//selected item background initial x
        int mainRowX = 0;//list item background initial x
        Font font = Font.getDefaultFont();
        graphics.setFont(font);
        int rowY = k;
        // Each row kind adds its own height to rowY. A main entry takes one listItemBg height. A
        // setting row takes one selectedItemBg height, split into a label half and a value half.
        // Rows below the clip are still visited but clipped away.
        for (int i3 = firstVisibleItem; i3 < items.size(); i3++) {
            SettingsItem settingsItem = (SettingsItem) items.elementAt(i3);
            switch (settingsItem.type) {
                case 0: // '\0'
                    // Main-list entry: centred text, white on the highlight bitmap when selected,
                    // black otherwise.
                    i = mainRowX + (screenWidth - listItemBg.getWidth()) / 2;
                    if (selectedItem == i3) {
                        AppUtils.drawImage(listItemBg, i, rowY, graphics);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(settingsItem.text, mainRowX + screenWidth / 2, rowY + (listItemBg.getHeight() - font.getHeight()) / 2, 17);
                    rowY += listItemBg.getHeight();
                    break;

                // Switch row: the label on the upper half, the on or off text right-aligned on the
                // lower half, and the switch image just left of that text.
                case 1: // '\001'
                    i = settingRowX + (screenWidth - selectedItemBg.getWidth()) / 2;
                    if (selectedItem == i3) {
                        AppUtils.drawImage(selectedItemBg, i, rowY, graphics);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    // The label is centred in the upper half: (half height - font height) / 2
                    // below the row top. For example, a half of 25 and a font of 15 gives 5.
                    graphics.drawString(settingsItem.text, i + 5, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 20);
                    rowY += selectedItemBg.getHeight() / 2;
                    int i4 = i + selectedItemBg.getWidth();
                    graphics.drawString(settingsItem.checked ? "已开启" : "已关闭", i4 -= 5, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 24);
                    // The offset is measured with the on text for both states, so the switch image
                    // keeps its place when the text changes.
                    i4 -= font.stringWidth("已开启");
                    graphics.drawImage(switchImages[settingsItem.checked ? 1 : 0], i4, rowY + (selectedItemBg.getHeight() / 2 - switchImages[settingsItem.checked ? 1 : 0].getHeight()) / 2, 24);
                    rowY += selectedItemBg.getHeight() / 2;
                    break;

                // Choice row: the lower half shows the selected option indexes[count] on the
                // darker bar.
                case 2: // '\002'
                    i = settingRowX + (screenWidth - selectedItemBg.getWidth()) / 2;
                    // On the display page with backlight mode 1, row 3 (the duration) is drawn
                    // grey with no highlight, to match the navigation that skips it.
                    if (menuState == 6 && lightModeIndex == 1 && i3 == 3) {
                        graphics.setColor(0xcccccc);
                    } else if (selectedItem == i3) {
                        AppUtils.drawImage(selectedItemBg, i, rowY, graphics);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(settingsItem.text, i + 5, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 20);
                    rowY += selectedItemBg.getHeight() / 2;
                    AppUtils.drawImage(dimSelectBg, settingRowX + (screenWidth - dimSelectBg.getWidth()) / 2, rowY + (selectedItemBg.getHeight() / 2 - dimSelectBg.getHeight()) / 2, graphics);
                    // A row without options, or with a count past the end, draws no value.
                    if (settingsItem.indexes != null && settingsItem.count < settingsItem.indexes.length) {
                        graphics.drawString(settingsItem.indexes[settingsItem.count], settingRowX + screenWidth / 2, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 17);
                    }
                    rowY += selectedItemBg.getHeight() / 2;
                    break;

                // Font row: shows the size name for AppState.lyricFontSize, plus the bold suffix
                // when bold is on. The values come from AppState, not from the row's fields.
                case 3: // '\003'
                    i = settingRowX + (screenWidth - selectedItemBg.getWidth()) / 2;
                    if (selectedItem == i3) {
                        AppUtils.drawImage(selectedItemBg, i, rowY, graphics);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(settingsItem.text, i + 5, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 20);
                    rowY += selectedItemBg.getHeight() / 2;
                    AppUtils.drawImage(dimSelectBg, settingRowX + (screenWidth - dimSelectBg.getWidth()) / 2, rowY + (selectedItemBg.getHeight() / 2 - dimSelectBg.getHeight()) / 2, graphics);
                    if (settingsItem.indexes != null && settingsItem.count < settingsItem.indexes.length) {
                        if (AppState.lyricBold)
                            graphics.drawString(settingsItem.indexes[AppState.lyricFontSize - 1] + "(粗体)", settingRowX + screenWidth / 2, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 17);
                        else
                            graphics.drawString(settingsItem.indexes[AppState.lyricFontSize - 1], settingRowX + screenWidth / 2, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 17);
                    }
                    rowY += selectedItemBg.getHeight() / 2;
                    break;
                // Brightness row: the value half shows AppState.backlightLevel as a percentage.
                case 4: // '\004'
                    i = settingRowX + (screenWidth - selectedItemBg.getWidth()) / 2;
                    if (menuState == 6 && lightModeIndex == 1 && i3 == 3) {
                        graphics.setColor(0xcccccc);
                    } else if (selectedItem == i3) {
                        AppUtils.drawImage(selectedItemBg, i, rowY, graphics);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(settingsItem.text, i + 5, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 20);
                    rowY += selectedItemBg.getHeight() / 2;
                    AppUtils.drawImage(dimSelectBg, settingRowX + (screenWidth - dimSelectBg.getWidth()) / 2, rowY + (selectedItemBg.getHeight() / 2 - dimSelectBg.getHeight()) / 2, graphics);
                    graphics.drawString(AppState.backlightLevel + "%", settingRowX + screenWidth / 2, rowY + (selectedItemBg.getHeight() / 2 - font.getHeight()) / 2, 17);
                    rowY += selectedItemBg.getHeight() / 2;
                    break;
            }

        }

        // Only one popup is drawn even if several flags are set; the earlier branch wins.
        if (sleepTimeEditing) {
            paintSleepTimer(graphics, Resources.fonts[Resources.dialogLayout[0]]);
        } else if (alarmEditing) {
            paintAlarmTimer(graphics, Resources.fonts[Resources.dialogLayout[0]]);
        } else if (listEditing) {
            // Option popup: the dialog is centred, the title sits 5 pixels below its top, and the
            // list starts 42 pixels down, after the slot for the up arrow.
            int dialogX = 0 + (screenWidth - dialogBg.getWidth()) / 2;
            int popupY = 0 + (screenHeight - dialogBg.getHeight()) / 2;
            AppUtils.drawImage(dialogBg, dialogX, popupY, graphics);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(optionPopup.getTitle(), screenWidth / 2, popupY + 5, 17);
            popupY += 32;

            if (optionPopup.getScrollOffset() != 0) {
                graphics.drawImage(pointerImages[0], screenWidth / 2, popupY, 17);
            }
            popupY += 10;
            // The list gets the dialog height minus 55 on screen type 1, or minus 50 otherwise.
            // The down arrow is placed right below that area.
            int i4 = dialogBg.getHeight() - (AppState.screenType == 1 ? 55 : 50);

            optionPopup.paint(dialogX, popupY, dialogBg.getWidth(), i4, graphics);
            popupY += i4;

            // The screen clip is set again before the down arrow, which lies outside the list area
            // just painted.
            graphics.setClip(0, 0, screenWidth, screenHeight - bottomMargin);
            // The down arrow shows while more options lie below the window. For example, offset 2
            // with 4 visible and 7 items gives 2 < 3, so it shows.
            if (optionPopup.getScrollOffset() < optionPopup.getItemCount() - optionPopup.getVisibleCount())
                graphics.drawImage(pointerImages[1], screenWidth / 2, popupY, 17);
        } else if (fontPicking) {
            // Font picker: one checkbox row per label, then one radio row per size. The cursor
            // outlines row popupCursor, counted across both groups.
            int dialogX = 0 + (screenWidth - dialogBg.getWidth()) / 2;
            int popupY = 0 + (screenHeight - dialogBg.getHeight()) / 2;
            AppUtils.drawImage(dialogBg, dialogX, popupY, graphics);
            graphics.setColor(0xFFFFFF);
            SettingsItem settingsItem = (SettingsItem) items.elementAt(selectedItem);
            graphics.drawString(settingsItem.text, screenWidth / 2, popupY + 5, 17);
            popupY += 32;

            for (int i3 = 0; i3 < settingsItem.labels.length; i3++) {
                if (i3 == popupCursor)
                    graphics.drawRect(dialogX + 5, popupY, dialogBg.getWidth() - 10, rowHeight);
                if (settingsItem.flags[i3])
                    graphics.drawImage(checkImages[1], dialogX + 30, popupY + 12, Graphics.VCENTER | Graphics.HCENTER);
                else
                    graphics.drawImage(checkImages[0], dialogX + 30, popupY + 12, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawString(settingsItem.labels[i3], screenWidth / 2, popupY + (30 - graphics.getFont().getHeight()) / 2, 17);
                popupY += rowHeight;
            }
            for (int i3 = 0; i3 < settingsItem.indexes.length; i3++) {
                // Size rows continue the cursor numbering after the label rows, so with one label,
                // size k sits at cursor k + 1.
                if (i3 + settingsItem.labels.length == popupCursor)
                    graphics.drawRect(dialogX + 5, popupY, dialogBg.getWidth() - 10, rowHeight);
                if (settingsItem.count == i3)
                    graphics.drawImage(radioImages[1], dialogX + 30, popupY + 12, Graphics.VCENTER | Graphics.HCENTER);
                else
                    graphics.drawImage(radioImages[0], dialogX + 30, popupY + 12, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawString(settingsItem.indexes[i3], screenWidth / 2, popupY + (30 - graphics.getFont().getHeight()) / 2, 17);
                popupY += rowHeight;
            }
        } else if (lightAdjusting) {
            // Brightness slider: a white bar 130 pixels tall, with a grey fill growing from the
            // bottom in proportion to backlightLevel over sliderValues[0].
            int dialogX = 0 + (screenWidth - dialogBg.getWidth()) / 2;
            int popupY = 0 + (screenHeight - dialogBg.getHeight()) / 2;
            AppUtils.drawImage(dialogBg, dialogX, popupY, graphics);
            graphics.setColor(0xFFFFFF);
            SettingsItem settingsItem = (SettingsItem) items.elementAt(selectedItem);
            graphics.drawString(settingsItem.text, screenWidth / 2, popupY + 5, 17);
            popupY += 32;
            graphics.setColor(0xFFFFFF);
            int x = (screenWidth - 10) / 2;
            int y = popupY + 15;
            graphics.fillRect(x, y, 10, 130);
            graphics.setColor(0x999999);
            // With scale 100 and level 60, the fill is 78 pixels high and starts 52 pixels below
            // the top of the bar.
            graphics.fillRect(x, y + 130 - 130 * AppState.backlightLevel / settingsItem.sliderValues[0], 10, 130 * AppState.backlightLevel / settingsItem.sliderValues[0]);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(AppState.backlightLevel + "%", screenWidth / 2 + 20, 120, 0);
        }
        if (resetConfirming)
            confirmDialog.paint(graphics, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());

    }

    /**
     * Runs each tick. A queued press is processed once right away. While the key stays down,
     * holdTicks counts; once it passes AppState.longPressTicks the key moves to releasedKey, and
     * every later tick repeats that key's action until release. The repeat branches cover moves,
     * digit changes, brightness steps and keys the custom equalizer handles.
     */
    public final void update() {
        if (lastReleasedKey != 0) {
            lastReleasedKey = 0;
        }
        if (queuedKey != 0) {
            processKey(queuedKey);
            queuedKey = 0;
        }
        // Example with longPressTicks 5: the post-increment compares 0 to 5 and fails six times,
        // so the seventh tick of holding starts the repeat.
        if (pendingKeyCode != 0) {
            // a key held long enough starts repeating
            if (holdTicks++ > AppState.longPressTicks) {
                releasedKey = pendingKeyCode;
                pendingKeyCode = 0;
                return;
            }
        } else {
            // A short release leaves holdKey set, and this tick only clears it.
            if (holdKey != 0) {
                holdKey = 0;
                return;
            }
            if (releasedKey != 0) {
                int key = releasedKey;
                // Same digit rules as the picker branch of processKey, repeated while a key is
                // held. Keys other than the four arrows go to inputDigit.
                if (sleepTimeEditing) {
                    if (key == -3) {
                        digitCursor = Math.max(0, digitCursor - 1);
                    } else if (key == -4) {
                        digitCursor = Math.min(timeDigits.length - 1, digitCursor + 1);
                    } else if (key == -1) {
                        int maxValue = 0;
                        // When the hour tens digit is below 2, case 1 falls through to case 3 so
                        // the hour units digit can reach 9.
                        switch (digitCursor) {
                            case 0:
                                maxValue = 2;
                                break;
                            case 1:
                                if (timeDigits[0] >= 2) {
                                    maxValue = 3;
                                    break;
                                }
                            case 3:
                                maxValue = 9;
                                break;
                            case 2:
                                maxValue = 5;
                                break;

                            default:
                                break;
                        }
                        timeDigits[digitCursor] = Math.min(maxValue, timeDigits[digitCursor] + 1);
                        // Raising the tens digit to 2 pulls the units digit down to 3, so 19
                        // stepped up at the tens becomes 23, not 29.
                        if (timeDigits[0] == 2) {
                            timeDigits[1] = Math.min(3, timeDigits[1]);
                        }
                    } else if (key == -2) {
                        timeDigits[digitCursor] = Math.max(0, timeDigits[digitCursor] - 1);
                    } else
                        inputDigit(key);
                } else if (alarmEditing) {

                } else if (lightAdjusting) {
                    // Each repeat steps by 20, clamps to sliderValues[3] or sliderValues[2], and
                    // applies the level to the display lights. From 90 with a maximum of 100, one
                    // step gives 100 and later steps do nothing.
                    if (key == -1) {
                        int maxValue = ((SettingsItem) items.elementAt(selectedItem)).sliderValues[3];
                        if (AppState.backlightLevel < maxValue) {
                            AppState.backlightLevel += 20;
                            if (AppState.backlightLevel > maxValue)
                                AppState.backlightLevel = maxValue;
                            DeviceControl.setLights(0, AppState.backlightLevel);
                        }
                    } else if (key == -2) {
                        int minValue = ((SettingsItem) items.elementAt(selectedItem)).sliderValues[2];
                        if (AppState.backlightLevel > minValue) {
                            AppState.backlightLevel -= 20;
                            if (AppState.backlightLevel < minValue)
                                AppState.backlightLevel = minValue;
                            DeviceControl.setLights(0, AppState.backlightLevel);
                        }
                    }
                    System.out.println("setLights" + AppState.backlightLevel);
                } else if (listEditing) {
                    if (key == -1) {
                        optionPopup.moveUp();
                    } else if (key == -2) {
                        optionPopup.moveDown();
                    }
                } else if (!fontPicking) {
                    if (AppState.menu.getActive()) {
                        if (key == -1) {
                            AppState.menu.moveUp();
                        } else if (key == -2) {
                            AppState.menu.moveDown();
                        }
                    } else if (customEqActive) {
                        AppState.equalizer.handleKey(key);
                    } else {

                        // Up in the list: step back one row, wrapping to the last row.
                        if (key == -1) {
                            selectedItem--;
                            if (selectedItem < 0) {
                                selectedItem = items.size() - 1;
                                // On a wrap, the scroll is recomputed from the bottom. Row heights
                                // are summed backwards until they reach the visible height (screen
                                // height minus 70 on type 2, minus 90 otherwise), and the row
                                // after that point becomes the first visible one. With a limit of
                                // 230 and rows of 50, rows 8 to 5 sum to 200 and row 4 makes 250,
                                // so rows 5 to 8 show.
                                int height = 0;
                                for (int i3 = selectedItem; i3 >= 0; i3--) {
                                    switch (((SettingsItem) items.elementAt(i3)).type) {
                                        case 0: // '\0'
                                            height += listItemBg.getHeight();
                                            break;

                                        case 1: // '\001'
                                            //fall through
                                        case 2: // '\002'
                                            //fall through
                                        case 3: // '\003'
                                            //fall through
                                        case 4: // '\004'
                                            height += selectedItemBg.getHeight();
                                            break;

                                        default:
                                            break;
                                    }
                                    if (height >= screenHeight - (AppState.screenType == 2 ? 70 : 90)) {
                                        firstVisibleItem = i3 + 1;
                                        break;
                                    }
                                }
                            }
                            if (selectedItem < firstVisibleItem)
                                firstVisibleItem = Math.max(0, firstVisibleItem - 1);
                            // Skips the greyed duration row while the backlight mode is 1.
                            if (menuState == 6 && lightModeIndex == 1 && selectedItem == 3) {
                                selectedItem--;
                                if (selectedItem < firstVisibleItem)
                                    firstVisibleItem = Math.max(0, firstVisibleItem - 1);
                            }
                            return;
                        }
                        if (key == -2) {
                            selectedItem++;
                            if (selectedItem >= items.size()) {
                                firstVisibleItem = 0;
                                selectedItem = 0;
                            }
                            if (menuState == 6 && lightModeIndex == 1 && selectedItem == 3) {
                                selectedItem++;
                                if (selectedItem >= items.size()) {
                                    firstVisibleItem = 0;
                                    selectedItem = 0;
                                }
                            }
                            // Down: sums heights from the first visible row through the selected
                            // one, and scrolls by one row when they reach the visible height. One
                            // row per step is enough because each press moves one row.
                            int height = 0;
                            for (int i3 = firstVisibleItem; i3 <= selectedItem; i3++) {
                                switch (((SettingsItem) items.elementAt(i3)).type) {
                                    case 0: // '\0'
                                        height += listItemBg.getHeight();
                                        break;

                                    case 1:
                                        height += selectedItemBg.getHeight();
                                        break;

                                    case 2: // '\002'
                                    case 3:
                                    case 4:
                                        height += selectedItemBg.getHeight();
                                        break;

                                    default:
                                        break;
                                }
                            }

                            if (height >= screenHeight - (AppState.screenType == 2 ? 70 : 90))
                                firstVisibleItem = Math.min(items.size() - 1, firstVisibleItem + 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one press. The first active mode wins, in this order: reset dialog, sleep picker,
     * alarm picker, option list, brightness slider, font picker, options menu, custom equalizer,
     * then the page itself. Keys seen here: -1 up, -2 down, -3 left, -4 right, -5 and -6 confirm,
     * -7 cancel, and codes 48 to 57 for digits.
     */
    private void processKey(int key) {
        if (resetConfirming) {
            // Confirming the reset restores the defaults and pushes each one to AppState or
            // applies it: random off with loop off, auto play off, access point 0, auto download
            // on, the default storage root, equalizer off, backlight mode 0 with the system delay
            // at level 80, avatar and spectrum on, automatic lyric format, and sleep off.
            if (key == -6) {
                randomPlay = false;
                loopMode = 2;
                applyPlayMode();
                autoPlayAtStart = false;
                AppState.autoPlay = autoPlayAtStart;
                apnIndex = 0;
                AppState.accessPoint = apnIndex;
                autoDownloadAvatar = true;
                AppState.autoDownload = true;
                // The display names had MusicBox appended in enter, so each is passed through
                // AppUtils.getParentPath before the comparison with AppState.defaultRoot.
                for (int i = 0; i < rootDirNames.length; i++) {
                    if (AppState.defaultRoot.startsWith(AppUtils.getParentPath(rootDirNames[i]))) {
                        selectStorageDir(i);
                        break;
                    }
                }
                equalizerIndex = 0;
                AppState.equalizerMode = equalizerIndex;
                applyEqualizer();
                lightModeIndex = 0;
                lightDelayIndex = 4;
                AppState.backlightLevel = 80;
                applyLightSettings();
                networkEnabled = true;
                AppState.spectrumEnabled = true;
                // applyLyricSource reloads the lyrics, so it is called only when the format
                // actually changes.
                if (lyricSourceIndex != 0) {
                    lyricSourceIndex = 0;
                    applyLyricSource();
                }
                sleepEnabled = false;
                AppState.sleepMode = false;
                resetConfirming = false;
            } else if (key == -7) {
                resetConfirming = false;
            }
        } else if (sleepTimeEditing) {
            if (key == -3) {
                digitCursor = Math.max(0, digitCursor - 1);
            } else if (key == -4) {
                digitCursor = Math.min(timeDigits.length - 1, digitCursor + 1);
            } else if (key == -1) {
                int maxValue = 0;
                switch (digitCursor) {
                    case 0:
                        maxValue = 2;
                        break;
                    case 1:
                        if (timeDigits[0] >= 2) {
                            maxValue = 3;
                            break;
                        }
                    case 3:
                        maxValue = 9;
                        break;
                    case 2:
                        maxValue = 5;
                        break;

                    default:
                        break;
                }
                timeDigits[digitCursor] = Math.min(maxValue, timeDigits[digitCursor] + 1);
                if (timeDigits[0] == 2) {
                    timeDigits[1] = Math.min(3, timeDigits[1]);
                }
            } else if (key == -2) {
                timeDigits[digitCursor] = Math.max(0, timeDigits[digitCursor] - 1);
            } else if (key == -6 || key == -5) {
                // sleep time in seconds of the day
                if ((AppState.sleepTime = (timeDigits[0] * 10 + timeDigits[1]) * 3600 + (timeDigits[2] * 10 + timeDigits[3]) * 60) <= AppUtils.secondsOfDay()) {
                    AppState.sleepTimePassed = true;
                } else {
                    AppState.sleepTimePassed = false;
                }
                sleepEnabled = true;
                AppState.sleepMode = true;
                // optionStates[16] mirrors the armed timer. openSleepTimer reads it to keep the
                // chosen digits instead of reloading the clock.
                AppState.optionStates[16] = sleepEnabled;
                sleepTimeEditing = false;
                AppState.repaintNeeded = true;
            } else if (key == -7) {
                // Cancel disarms the timer and unticks the sleep row, undoing the toggle that
                // opened the picker.
                sleepEnabled = false;
                AppState.sleepMode = false;
                AppState.sleepTimePassed = false;
                AppState.optionStates[16] = sleepEnabled;
                ((SettingsItem) items.elementAt(selectedItem)).checked = false;
                sleepTimeEditing = false;
                AppState.repaintNeeded = true;
            } else {
                inputDigit(key);
            }
        } else if (alarmEditing == true) {
            if (key == -3) {
                digitCursor = Math.max(0, digitCursor - 1);
            } else if (key == -4) {
                digitCursor = Math.min(timeDigits.length - 1, digitCursor + 1);
            } else if (key == -1) {
                int maxValue = 0;
                switch (digitCursor) {
                    case 0:
                        maxValue = 2;
                        break;
                    case 1:
                        if (timeDigits[0] >= 2) {
                            maxValue = 3;
                            break;
                        }
                    case 3:
                        maxValue = 9;
                        break;
                    case 2:
                        maxValue = 5;
                        break;

                    default:
                        break;
                }
                timeDigits[digitCursor] = Math.min(maxValue, timeDigits[digitCursor] + 1);
                if (timeDigits[0] == 2) {
                    timeDigits[1] = Math.min(3, timeDigits[1]);
                }
            } else if (key == -2) {
                timeDigits[digitCursor] = Math.max(0, timeDigits[digitCursor] - 1);
            } else if (key == -6 || key == -5) {
                int hour = timeDigits[0] * 10 + timeDigits[1];
                int minute = timeDigits[2] * 10 + timeDigits[3];
                int flag;
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // The alarm must lie later today: the difference from now in seconds must exceed
                // 1. At 08:00:30, a target of 08:05 gives 29100 - 28830 = 270, so alarmTime is now
                // plus 270000 ms. The largest difference, 86400 s, times 1000 still fits in an
                // int.
                if ((flag = hour * 60 * 60 + minute * 60 - (calendar.get(11) * 60 * 60 + calendar.get(12) * 60 + calendar.get(13))) > 1) {
                    AppState.alarmTime = System.currentTimeMillis() + flag * 1000;
                    AppState.alarmHour = hour;
                    AppState.alarmMinute = minute;
                    AppState.alarmEnabled = true;
                    // The alarm state is saved to the alarmClock record, and a push alarm is
                    // registered for the running instance's class so the platform can launch it at
                    // that time. Registration failures are only printed.
                    AlarmSetting alarmRecord = new AlarmSetting("alarmClock");
                    alarmRecord.save(AppState.alarmEnabled, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                    try {
                        PushRegistry.registerAlarm(KuGouPlayer.instance.getClass().getName(), AppState.alarmTime);
                    } catch (ConnectionNotFoundException exception) {
                        exception.printStackTrace();
                    } catch (ClassNotFoundException exception) {
                        exception.printStackTrace();
                    }
                    ((SettingsItem) items.elementAt(selectedItem)).checked = true;
                    alarmEditing = false;
                    AppState.repaintNeeded = true;
                } else {
                    // A time not later than now is rejected with a notice, and the picker stays
                    // open.
                    AppState.popups.show(new AlertDialog("提示", "闹钟只能设置当天内大于当前时间的时间", "确定", null, 26));
                }
            } else if (key == -7) {
                // Cancel turns the alarm off, clears its time, saves that state and unticks the
                // alarm row.
                alarmEditing = false;
                AppState.repaintNeeded = true;
                AppState.alarmEnabled = false;
                AppState.alarmTime = 0L;
                AlarmSetting alarmRecord = new AlarmSetting("alarmClock");
                alarmRecord.save(AppState.alarmEnabled, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                ((SettingsItem) items.elementAt(selectedItem)).checked = false;
            } else {
                inputDigit(key);
            }
        } else if (listEditing) {
            if (key == -1) {
                optionPopup.moveUp();
            } else if (key == -2) {
                optionPopup.moveDown();
            } else {
                // Only -5 or -6 commit. -7 closes without change, and other keys are ignored.
                if (key != -5 && key != -6) {
                    if (key == -7)
                        listEditing = false;
                    return;
                }
                listEditing = false;
                SettingsItem settingsItem = (SettingsItem) items.elementAt(selectedItem);
                // The row keeps the chosen index, and each page then applies it according to the
                // row's position.
                settingsItem.count = optionPopup.getSelectedIndex();
                switch (menuState) {
                    case 1: // '\001'
                        break;

                    case 2: // '\002'
                        if (selectedItem == 1) {
                            loopMode = settingsItem.count;
                            applyPlayMode();
                            return;
                        }
                        break;

                    case 3: // '\003'
                        break;

                    case 4: // '\004'
                        if (selectedItem == 0) {
                            apnIndex = settingsItem.count;
                            AppState.accessPoint = apnIndex;
                            System.out.println("联网设置:" + AppState.accessPoint);
                            return;
                        }
                        if (selectedItem == 3) {
                            // A different directory goes through selectStorageDir, which checks
                            // the folders before switching.
                            if (storageDirIndex != settingsItem.count) {
                                selectStorageDir(settingsItem.count);
                                return;
                            }
                            storageDirIndex = settingsItem.count;
                            return;
                        }
                        break;
                    case 5:
                        if (selectedItem == 0) {
                            equalizerIndex = settingsItem.count;
                            AppState.equalizerMode = equalizerIndex;
                            applyEqualizer();
                            return;
                        }
                        break;
                    case 6: // '\006'
                        if (selectedItem == 0) {
                            if (colorIndex != settingsItem.count) {
                                colorIndex = settingsItem.count;
                                AppState.colorTheme = colorIndex;
                                // Painting before and after setting themeChanging, each time
                                // flushed with serviceRepaints, makes both frames reach the screen
                                // before the reload below starts.
                                KuGouPlayer.mainCanvas.repaint();
                                KuGouPlayer.mainCanvas.serviceRepaints();
                                AppState.themeChanging = true;
                                KuGouPlayer.mainCanvas.repaint();
                                KuGouPlayer.mainCanvas.serviceRepaints();
                                try {
                                    Thread.sleep(5L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // applyColorTheme tints bitmaps in place, so bitmaps already
                                // tinted for another theme are reloaded from the skin first. When
                                // the loaded theme is -1 or 7, the current bitmaps are tinted as
                                // they stand.
                                if (AppState.loadedColorTheme != -1 && AppState.loadedColorTheme != 7) {
                                    loadImages();
                                }
                                applyColorTheme(colorIndex);
                                Painter.applyTheme(colorIndex);

                                AppState.loadedColorTheme = AppState.colorTheme;

                                AppState.repaintNeeded = true;
                                AppState.fullRepaint = true;
                                Resources.reloadSkin();
                            } else {
                                colorIndex = settingsItem.count;
                            }
                        }
                        if (selectedItem == 1) {
                            if (colorIndex != settingsItem.count) {
                                colorIndex = settingsItem.count;
                                break;
                            }
                            colorIndex = settingsItem.count;
                            break;
                        }
                        if (selectedItem == 2) {
                            // Mode and delay are both applied through applyLightSettings, which
                            // also forces the delay to the system entry while the mode is 1.
                            if (lightModeIndex != settingsItem.count) {
                                lightModeIndex = settingsItem.count;
                                applyLightSettings();
                                break;
                            }
                            lightModeIndex = settingsItem.count;
                            break;
                        }
                        if (selectedItem == 3) {
                            if (lightDelayIndex != settingsItem.count) {
                                lightDelayIndex = settingsItem.count;
                                applyLightSettings();
                                break;
                            }
                            lightDelayIndex = settingsItem.count;
                            break;
                        }
                        if (selectedItem == 5) {
                            if (lyricSourceIndex != settingsItem.count) {
                                lyricSourceIndex = settingsItem.count;
                                applyLyricSource();
                                break;
                            }
                            lyricSourceIndex = settingsItem.count;
                            break;
                        }
                        break;
                }
            }
        } else if (lightAdjusting) {
            if (key == -1) {
                // The check is made before the step, so one press can pass the limit by up to 19.
                // The update repeat path clamps, but this path does not.
                if (AppState.backlightLevel < ((SettingsItem) items.elementAt(selectedItem)).sliderValues[3])
                    AppState.backlightLevel += 20;
                DeviceControl.setLights(0, AppState.backlightLevel);
                System.out.println("setLights" + AppState.backlightLevel);
            } else if (key == -2) {
                if (AppState.backlightLevel > ((SettingsItem) items.elementAt(selectedItem)).sliderValues[2])
                    AppState.backlightLevel -= 20;
                DeviceControl.setLights(0, AppState.backlightLevel);
                System.out.println("setLights" + AppState.backlightLevel);
            } else if (key == -7) {
                lightAdjusting = false;
                AppState.backlightLevel = savedLightLevel;
                DeviceControl.setLights(0, AppState.backlightLevel);
            } else if (key == -6 || key == -5) {
                lightAdjusting = false;
            }
        } else if (fontPicking) {
            // Cancel leaves AppState unchanged. The row's edited flags and count are overwritten
            // from AppState the next time the picker opens.
            if (key == -7) {
                fontPicking = false;
            } else if (key == -6) {
                fontPicking = false;
                AppState.lyricBold = ((SettingsItem) items.elementAt(selectedItem)).flags[0];
                AppState.lyricFontSize = ((SettingsItem) items.elementAt(selectedItem)).count + 1;

                applyFontSize();
                // With no current song, a duration of 0 is passed to the lyric loader.
                LibrarySong song = navigator.getCurrentSong();
                AppState.lyricView.load(song, song == null ? 0L : song.getDuration(), AppState.lyricFormat, 1);
                SettingRecord fontRecord = new SettingRecord("font");
                boolean bold = AppState.lyricBold;
                int size = AppState.lyricFontSize;
                RecordStore store = null;
                try {
                    // Opening with false fails when the store does not exist. That failure, and
                    // any write failure, is only printed, and the choice then lives only in
                    // AppState.
                    store = RecordStore.openRecordStore(fontRecord.storeName, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(stream);
                    output.writeBoolean(bold);
                    output.writeInt(size);
                    byte[] data = stream.toByteArray();
                    output.close();
                    // setRecord replaces record 1, so the store must already hold a first record
                    // for this write to succeed.
                    store.setRecord(1, data, 0, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (store != null)
                            store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

            } else if (key == -1) {
                if (popupCursor > 0)
                    --popupCursor;
                else
                    return;
            } else if (key == -2) {
                // Four rows (one checkbox and three sizes), so the cursor stays within 0 to 3.
                if (popupCursor < 3)
                    ++popupCursor;
                else
                    return;
            } else if (key == -5) {
                // Row 0 flips bold; rows 1 to 3 select size index popupCursor - 1.
                if (popupCursor == 0) {
                    ((SettingsItem) items.elementAt(selectedItem)).flags[0] = ((SettingsItem) items.elementAt(selectedItem)).flags[0] == true ? false : true;
                } else {
                    ((SettingsItem) items.elementAt(selectedItem)).count = popupCursor - 1;
                }
            }
        } else if (AppState.menu.getActive()) {
            if (key == -1) {
                AppState.menu.moveUp();
            } else if (key == -2) {
                AppState.menu.moveDown();
            } else if (key == -5 || key == -6) {
                // Fire enters the current node. When nothing is entered and the node is
                // toggleable, its mark flips instead.
                MenuNode root = AppState.menu.getCurrentItem();
                if (!AppState.menu.enter() && root.isToggleable()) {
                    AppState.menu.toggleMark();
                }
            } else if (key == -7) {
                AppState.menu.setActive(false);
            } else if (key == -4 && AppState.menu.getCurrentItem().getItemCount() > 0) {
                AppState.menu.enter();
            } else if (key == -3) {
                AppState.menu.back();
            }
        } else if (customEqActive) {
            if (key == -6) {
                AppState.menu.setActive(true);
            } else {
                // Leaving the editor keeps the bands in customEqValues for saving on exit, and
                // restores the page's options menu.
                if (key == -7) {
                    customEqValues = AppState.equalizer.getBands();
                    showTip(menuState);
                    AppState.fullRepaint = true;
                    customEqActive = false;
                    return;
                }
                AppState.equalizer.handleKey(key);
            }
        } else {
            // On a sub-page, left and right move to the neighbouring page within 2 to 7, jumping
            // over 5 when the equalizer is unsupported: right from 4 goes to 6, and left from 6
            // goes to 4.
            if (menuState != 1) {
                if (key == -3) {
                    int menu = Math.max(2, menuState - 1);
                    if (menu == 5 && !AppState.eqSupported) {
                        menu = Math.max(2, menuState - 2);
                    }
                    changeMenu(menu);
                    return;
                }
                if (key == -4) {
                    int menu = Math.min(7, menuState + 1);
                    if (menu == 5 && !AppState.eqSupported) {
                        menu = Math.min(7, menuState + 2);
                    }
                    changeMenu(menu);
                    return;
                }
            }
            // Soft key -6 opens the options menu.
            if (key == -6) {
                AppState.menu.setActive(true);
                return;
            }
            // Same wrap and scroll rules as the repeat path in update, applied once for this
            // press.
            if (key == -1) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = items.size() - 1;
                    int height = 0;
                    for (int i4 = selectedItem; i4 >= 0; i4--) {
                        switch (((SettingsItem) items.elementAt(i4)).type) {
                            case 0: // '\0'
                                height += listItemBg.getHeight();
                                break;

                            case 1: // '\001'
                                //fall through
                            case 2: // '\002'
                                height += selectedItemBg.getHeight();
                                break;

                            case 3: // '\003'
                                //fall through
                            case 4: // '\004'
                                height += selectedItemBg.getHeight();
                                break;

                            default:
                                break;
                        }
                        if (height >= screenHeight - (AppState.screenType == 2 ? 70 : 90)) {
                            firstVisibleItem = i4 + 1;
                            break;
                        }
                    }

                }
                if (selectedItem < firstVisibleItem)
                    firstVisibleItem = Math.max(0, firstVisibleItem - 1);
                if (menuState == 6 && lightModeIndex == 1 && selectedItem == 3) {
                    selectedItem--;
                    if (selectedItem < firstVisibleItem)
                        firstVisibleItem = Math.max(0, firstVisibleItem - 1);
                }
                return;
            }
            if (key == -2) {
                selectedItem++;
                if (selectedItem >= items.size()) {
                    firstVisibleItem = 0;
                    selectedItem = 0;
                }
                if (menuState == 6 && lightModeIndex == 1 && selectedItem == 3) {
                    selectedItem++;
                    if (selectedItem >= items.size()) {
                        firstVisibleItem = 0;
                        selectedItem = 0;
                    }
                }
                // Sums heights from the first visible row through the new selection, and scrolls
                // one row when they reach the visible height.
                int height = 0;
                for (int i4 = firstVisibleItem; i4 <= selectedItem; i4++) {
                    switch (((SettingsItem) items.elementAt(i4)).type) {
                        case 0: // '\0'
                            height += listItemBg.getHeight();
                            break;

                        case 1:
                            height += selectedItemBg.getHeight();
                            break;

                        case 2: // '\002'
                            height += selectedItemBg.getHeight();
                            break;

                        case 3:
                            height += selectedItemBg.getHeight();
                            break;

                        case 4:
                            height += selectedItemBg.getHeight();
                            break;

                        default:
                            break;
                    }
                }

                if (height >= screenHeight - (AppState.screenType == 2 ? 70 : 90))
                    firstVisibleItem = Math.min(items.size() - 1, firstVisibleItem + 1);
                return;
            }
            // Fire acts by row kind: it opens a page, flips a switch, or opens the matching popup.
            if (key == -5) {
                SettingsItem settingsItem = (SettingsItem) items.elementAt(selectedItem);
                switch (settingsItem.type) {
                    case 0: // '\0'
                        if (menuState == 1) {
                            focusIndex = selectedItem;
                            // Main entry k opens page k + 2, shifted by one from page 5 on when
                            // there is no equalizer, so entry 3 then opens page 6.
                            int menu = selectedItem + 2;
                            if (menu >= 5 && !AppState.eqSupported) {
                                menu++;
                            }
                            changeMenu(menu);
                        }
                        break;

                    case 1: // '\001'
                        // The switch flips first; the cases below read the new state and act on it
                        // by page and row.
                        settingsItem.checked = settingsItem.checked ? false : true;
                        switch (menuState) {
                            case 1: // '\001'
                                break;

                            case 2: // '\002'
                                if (selectedItem == 0) {
                                    randomPlay = settingsItem.checked;
                                    applyPlayMode();
                                    return;
                                }
                                break;

                            case 3: // '\003'
                                if (selectedItem == 0) {
                                    autoPlayAtStart = settingsItem.checked;
                                    AppState.autoPlay = autoPlayAtStart;
                                    return;
                                }
                                break;

                            case 4: // '\004'
                                if (selectedItem == 1) {
                                    autoDownloadAvatar = settingsItem.checked;
                                    // The assignment stores the new auto-download state in every
                                    // case. Only turning it on while automatic connection is off
                                    // also turns connection on, ticks row 2 and saves that.
                                    if ((AppState.autoDownload = autoDownloadAvatar) && !AppState.autoConnect) {
                                        AppState.autoConnect = true;
                                        if (menuState == 4 && selectedItem == 1) {
                                            ((SettingsItem) items.elementAt(2)).checked = true;
                                        }
                                        AutoSetting autoSetting = new AutoSetting("automatic");
                                        autoSetting.save(AppState.autoConnect);
                                        return;
                                    }
                                } else if (selectedItem == 2) {
                                    // Turning automatic connection off while auto download is on
                                    // shows a warning first. The row is already unticked at this
                                    // point, and restoreAutoLoad can tick it back.
                                    if (!settingsItem.checked) {
                                        if (AppState.autoDownload) {
                                            AppState.popups.show(new AlertDialog("提示", "关闭自动联网后歌词头像下载服务将同时关闭", "确定", "取消", 26));
                                        } else {
                                            // With auto download already off there is nothing to
                                            // warn about, so the change applies at once.
                                            setAutoLoad(false);
                                        }
                                    } else {
                                        setAutoLoad(true);
                                    }
                                    return;
                                }
                                break;
                            case 5:
                                break;

                            case 6: // '\006'
                                if (selectedItem == 4) {
                                    // Only recorded here; saveAndLeave applies it.
                                    networkEnabled = settingsItem.checked;
                                    return;
                                }
                                if (selectedItem == 6) {
                                    AppState.spectrumEnabled = settingsItem.checked;
                                    AppState.barAnimator.reset();
                                    return;
                                }
                                if (selectedItem == 8) {
                                    // The row is a hide switch, so a ticked row means the panel is
                                    // not shown.
                                    showTitles = !settingsItem.checked;
                                    AppState.panelShown = showTitles;
                                    return;
                                }
                                break;

                            case 7: // '\007'
                                if (selectedItem == 0) {
                                    sleepEnabled = settingsItem.checked;
                                    // Turning sleep on opens the time picker. Turning it off
                                    // disarms the timer as the picker's cancel does.
                                    if (sleepEnabled) {
                                        openSleepTimer();
                                    } else {
                                        AppState.sleepMode = false;
                                        AppState.sleepTimePassed = false;
                                        AppState.optionStates[16] = false;
                                    }
                                    return;
                                }
                                if (selectedItem == 1) {
                                    // The new alarm state is saved at once. Switching it on then
                                    // opens the time picker with the cursor on the first digit.
                                    AppState.alarmEnabled = settingsItem.checked;
                                    AlarmSetting alarmRecord = new AlarmSetting("alarmClock");
                                    alarmRecord.save(AppState.alarmEnabled, AppState.alarmTime, AppState.alarmHour, AppState.alarmMinute);
                                    if (!(AppState.alarmEnabled)) {
                                        break;
                                    }
                                    digitCursor = 0;
                                    openAlarmTimer();
                                }
                            default:
                                break;
                        }
                        break;

                    case 2: // '\002'
                        // Choice row: opens the option popup preset to the row's current index,
                        // with a title for the page and row. The colour row also passes colour
                        // swatches and returns early.
                        listEditing = true;
                        String title = "";
                        switch (menuState) {
                            case 1: // '\001'
                                title = "主菜单";
                                break;

                            case 2: // '\002'
                                if (selectedItem == 1) {
                                    title = "播放模式设置";
                                }
                                break;

                            case 4: // '\004'
                                if (selectedItem == 0) {
                                    title = "接入点设置";
                                } else if (selectedItem == 3) {
                                    title = "歌词头像存放目录";
                                }
                                break;
                            case 5:
                                title = "音效设置";
                                break;

                            case 6: // '\006'
                                if (selectedItem == 0) {
                                    title = "更换颜色";
                                    Resources.prepareColors();
                                    optionPopup.setTitle(title);
                                    optionPopup.setItems(settingsItem.indexes, null, Resources.colorSwatches);
                                    optionPopup.setSelected(settingsItem.count, true);
                                    return;
                                } else if (selectedItem == 2) {
                                    title = "背光灯常亮";
                                } else if (selectedItem == 3) {
                                    title = "背光灯时间";
                                } else if (selectedItem == 5) {
                                    title = "歌词模式";
                                }
                                break;

                            case 7: // '\007'
                                break;
                        }
                        optionPopup.setTitle(title);
                        optionPopup.setItems(settingsItem.indexes, null, null);
                        optionPopup.setSelected(settingsItem.count, true);
                        break;

                    case 3: // '\003'
                        // Reloads bold and size from AppState each time the picker opens,
                        // discarding edits from a cancelled visit.
                        fontPicking = true;
                        settingsItem = (SettingsItem) items.elementAt(selectedItem);
                        settingsItem.flags = new boolean[]{AppState.lyricBold};
                        settingsItem.count = AppState.lyricFontSize - 1;
                        popupCursor = 0;
                        break;

                    case 4: // '\004'
                        // The current level is kept so that cancel can restore it.
                        lightAdjusting = true;
                        savedLightLevel = AppState.backlightLevel;
                        break;


                    default:
                        break;
                }
                return;
            }
            // Cancel on the main list stores the custom bands, leaves, and restores the canvas
            // state. On a page it returns to the main list with that page's entry selected; for
            // example, page 6 without the equalizer selects entry 3.
            if (key == -7) {
                if (menuState == 1) {
                    SettingsStore.setCustomEq(customEqValues);
                    saveAndLeave();
                    KuGouPlayer.mainCanvas.setState(savedState);
                } else {
                    if (!AppState.eqSupported && menuState > 5)
                        focusIndex = menuState - 3;
                    else
                        focusIndex = menuState - 2;
                    changeMenu(1);
                }
            }
        }
    }

    /**
     * Puts the automatic-connection tick back on row 2 of page 4 when that row is still selected,
     * undoing the untick made before the warning.
     */
    public final void restoreAutoLoad() {
        if (menuState == 4 && selectedItem == 2) {
            ((SettingsItem) items.elementAt(2)).checked = true;
        }
    }

    /**
     * Sets automatic connection, makes auto download follow it, and saves the connection flag to
     * the automatic record. It writes to row 1 of items, which is the auto-download row only while
     * page 4 is loaded.
     */
    public final void setAutoLoad(boolean flag) {
        AppState.autoConnect = flag;
        if (flag) {
            AppState.autoDownload = true;
            ((SettingsItem) items.elementAt(1)).checked = true;
        } else {
            AppState.autoDownload = false;
            ((SettingsItem) items.elementAt(1)).checked = false;
        }
        AutoSetting autoSetting = new AutoSetting("automatic");
        autoSetting.save(AppState.autoConnect);
    }

    /**
     * Maps the row index to AppState.lyricFormat and, when playingIndex is not -1, reloads the
     * current song's lyrics in the new format.
     */
    private void applyLyricSource() {
        switch (lyricSourceIndex) {
            case 0:
                AppState.lyricFormat = 2;
                break;
            case 1:
                AppState.lyricFormat = 0;
                break;
            case 2:
                AppState.lyricFormat = 1;
                break;
        }
        if (AppState.playingIndex != -1)
            AppState.lyricView.load(navigator.getCurrentSong(), navigator.getDuration(), AppState.lyricFormat, 1);
    }

    /**
     * Stores the mode and turns the duration index into milliseconds; for example, index 2 gives
     * 20000. Mode 1 forces index 4, a delay of 0.
     */
    private void applyLightSettings() {
        System.out.println("lightModeIndex=" + lightModeIndex);
        System.out.println("lightDelayIndex=" + lightDelayIndex);
        AppState.lightMode = lightModeIndex;
        if (lightModeIndex != 2) {
            if (lightModeIndex == 1) {
                lightDelayIndex = 4;
            }
        }
        switch (lightDelayIndex) {
            case 0:
                AppState.backlightDelay = 5000;
                break;
            case 1:
                AppState.backlightDelay = 10000;
                break;
            case 2:
                AppState.backlightDelay = 20000;
                break;
            case 3:
                AppState.backlightDelay = 30000;
                break;
            case 4:
                AppState.backlightDelay = 0;
                break;
            default:
                break;
        }
        System.out.println("$$" + lightDelayIndex);
    }

    /**
     * Ensures that MusicBox, MusicBox/lyrics and MusicBox/singerres exist under the chosen root.
     * All three checks run even after one fails. Only when every check succeeds does it switch
     * storageDirIndex and AppState.rootPath.
     */
    private void selectStorageDir(int index) {
        String root = AppState.roots[index];
        new FileUtil();
        boolean ok = true;
        //检测目录kugou
        if (!FileUtil.ensureDirectory(root + "MusicBox/")) {
            ok = false;
        }

        //检测目录lyrics
        if (!FileUtil.ensureDirectory(root + "MusicBox/lyrics/")) {
            ok = false;
        }

        //检测目录singerres
        if (!FileUtil.ensureDirectory(root + "MusicBox/singerres/")) {
            ok = false;
        }

        if (ok) {
            storageDirIndex = index;
            AppState.rootPath = AppState.roots[storageDirIndex];
            System.out.println(AppState.rootPath);
        }

    }

    /**
     * Does nothing without equalizer support. Indexes 1 to 6 enable the matching preset; index 7
     * enables custom bands and enters the editor.
     */
    private void applyEqualizer() {
        if (AppState.eqSupported) {
            switch (equalizerIndex) {
                case 0:
                    AppState.equalizer.setEnabled(false);
                    break;
                case 1:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(1);
                    break;
                case 2:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(2);
                    break;
                case 3:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(3);
                    break;
                case 4:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(4);
                    break;
                case 5:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(5);
                    break;
                case 6:
                    AppState.equalizer.setEnabled(true);
                    AppState.equalizer.setPreset(6);
                    break;
                case 7:
                    AppState.equalizer.setEnabled(true);

                    // Bands come from memory, or else from SettingsStore; with neither, preset 0
                    // is used.
                    if (customEqValues == null)
                        customEqValues = SettingsStore.getCustomEq();
                    if (customEqValues == null)
                        AppState.equalizer.setPreset(0);
                    else
                        AppState.equalizer.setBands(customEqValues);
                    // Custom mode swaps the options menu for the equalizer menu and hands painting
                    // and keys to the editor.
                    AppState.menu.buildMenu(AppState.equalizerMenu, 26);
                    AppState.fullRepaint = true;
                    customEqActive = true;
                    break;
            }
        }
    }

    /**
     * Encodes randomPlay and loopMode into the player's mode, the reverse of enter. For example,
     * random with loop 1 gives 5, and non-random with loop 2 gives 1.
     */
    private void applyPlayMode() {
        if (randomPlay) {
            switch (loopMode) {
                case 0:
                    navigator.setPlayMode(3);
                    break;
                case 1:
                    navigator.setPlayMode(5);
                    break;
                case 2:
                    navigator.setPlayMode(4);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (loopMode) {
            case 0:
                navigator.setPlayMode(2);
                break;
            case 1:
                navigator.setPlayMode(0);
                break;
            case 2:
                navigator.setPlayMode(1);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the digit under the cursor from a number key, with codes 48 to 57 giving 0 to 9, within
     * the limits of its position. Keys outside those limits are ignored, and the cursor does not
     * advance.
     */
    private void inputDigit(int n) {
        switch (digitCursor) {
            case 0:
                if (n == 48) {
                    timeDigits[digitCursor] = 0;
                } else if (n == 49) {
                    timeDigits[digitCursor] = 1;
                } else if (n == 50) {
                    timeDigits[digitCursor] = 2;
                }
                // Typing 2 for the hour tens pulls the units down to 3, so 18 becomes 23.
                if (timeDigits[digitCursor] == 2 && timeDigits[digitCursor + 1] > 3) {
                    timeDigits[digitCursor + 1] = 3;
                }
                break;
            case 1:
                if (n == 48) {
                    timeDigits[digitCursor] = 0;
                } else if (n == 49) {
                    timeDigits[digitCursor] = 1;
                } else if (n == 50) {
                    timeDigits[digitCursor] = 2;
                } else if (n == 51) {
                    timeDigits[digitCursor] = 3;
                } else if (timeDigits[0] < 2) {
                    if (n == 52) {
                        timeDigits[digitCursor] = 4;
                    } else if (n == 53) {
                        timeDigits[digitCursor] = 5;
                    } else if (n == 54) {
                        timeDigits[digitCursor] = 6;
                    } else if (n == 55) {
                        timeDigits[digitCursor] = 7;
                    } else if (n == 56) {
                        timeDigits[digitCursor] = 8;
                    } else if (n == 57) {
                        timeDigits[digitCursor] = 9;
                    }
                }
                break;
            case 2:
                if (n == 48) {
                    timeDigits[digitCursor] = 0;
                } else if (n == 49) {
                    timeDigits[digitCursor] = 1;
                } else if (n == 50) {
                    timeDigits[digitCursor] = 2;
                } else if (n == 51) {
                    timeDigits[digitCursor] = 3;
                } else if (n == 52) {
                    timeDigits[digitCursor] = 4;
                } else if (n == 53) {
                    timeDigits[digitCursor] = 5;
                }
                break;
            case 3:
                if (n == 48) {
                    timeDigits[digitCursor] = 0;
                } else if (n == 49) {
                    timeDigits[digitCursor] = 1;
                } else if (n == 50) {
                    timeDigits[digitCursor] = 2;
                } else if (n == 51) {
                    timeDigits[digitCursor] = 3;
                } else if (n == 52) {
                    timeDigits[digitCursor] = 4;
                } else if (n == 53) {
                    timeDigits[digitCursor] = 5;
                } else if (n == 54) {
                    timeDigits[digitCursor] = 6;
                } else if (n == 55) {
                    timeDigits[digitCursor] = 7;
                } else if (n == 56) {
                    timeDigits[digitCursor] = 8;
                } else if (n == 57) {
                    timeDigits[digitCursor] = 9;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key-down: queues the key for one immediate processKey, starts the hold count, and stops any
     * repeat left from an earlier key.
     */
    protected final void handleKey(int key) {
        queuedKey = key;
        pendingKeyCode = key;
        holdTicks = 0;
        releasedKey = 0;
    }

    /**
     * Key-up ends the hold and any repeat. A release after a long hold leaves holdKey untouched,
     * so no tick is skipped.
     */
    protected final void handleKeyReleased() {
        // a short press is swallowed once by update
        if (holdTicks < AppState.longPressTicks) {
            holdKey = pendingKeyCode;
        }
        lastReleasedKey = releasedKey;
        releasedKey = 0;
        holdTicks = 0;
        pendingKeyCode = 0;
    }

    /**
     * Switches to another page: resets selection and scroll, loads the page's title image and
     * rebuilds the rows. Asking for the current page does nothing.
     */
    private void changeMenu(int menu) {
        if (menu != menuState) {
            selectedItem = 0;
            firstVisibleItem = 0;
            switch (menu) {
                case 1: // '\001'
                    titleImage = Painter.loadImage(AppState.skinPath + "/mainTitle_sc");
                    break;
                case 2: // '\002'
                    titleImage = Painter.loadImage(AppState.skinPath + "/playModeTitle_sc");
                    break;
                case 3: // '\003'
                    titleImage = Painter.loadImage(AppState.skinPath + "/normalTitle_sc");
                    break;
                case 4: // '\004'
                    titleImage = Painter.loadImage(AppState.skinPath + "/connectNsaveTtitle_sc");
                    break;
                case 5:
                    titleImage = Painter.loadImage(AppState.skinPath + "/eqTitle_sc");
                    break;
                case 6: // '\006'
                    titleImage = Painter.loadImage(AppState.skinPath + "/displayTitle_sc");
                    break;
                case 7: // '\007'
                    titleImage = Painter.loadImage(AppState.skinPath + "/plusSettingTitle_sc");
                    break;
            }
            loadMenuItems(menu);
            menuState = menu;
            AppState.repaintNeeded = true;
        }
    }

    /**
     * Recolours the six tinted bitmaps in place from Painter.themeColors; theme 7 leaves them as
     * loaded. Because the change is in place, a second call on the same bitmaps tints them again,
     * which is why processKey reloads them before retinting.
     */
    private void applyColorTheme(int colorIndex) {
        if (colorIndex != 7) {
            float f = Painter.themeColors[colorIndex][0];
            float tintSaturation = (float) Painter.themeColors[colorIndex][2] / 3f;
            float tintBrightness = Painter.themeColors[colorIndex][1];
            mainTitleBg.setPixels(Painter.tint(mainTitleBg.getPixels(), f, tintSaturation, tintBrightness), mainTitleBg.getWidth(), mainTitleBg.getHeight());
            listItemBg.setPixels(Painter.tint(listItemBg.getPixels(), f, tintSaturation, tintBrightness), listItemBg.getWidth(), listItemBg.getHeight());
            topBg.setPixels(Painter.tint(topBg.getPixels(), f, tintSaturation, tintBrightness), topBg.getWidth(), topBg.getHeight());
            selectedItemBg.setPixels(Painter.tint(selectedItemBg.getPixels(), f, tintSaturation, tintBrightness), selectedItemBg.getWidth(), selectedItemBg.getHeight());
            dimSelectBg.setPixels(Painter.tint(dimSelectBg.getPixels(), f, tintSaturation, tintBrightness), dimSelectBg.getWidth(), dimSelectBg.getHeight());
            dialogBg.setPixels(Painter.tint(dialogBg.getPixels(), f, tintSaturation, tintBrightness), dialogBg.getWidth(), dialogBg.getHeight());
        }
    }

    /**
     * Rebuilds the rows for a menu. Handlers find rows by position, so changing the order here
     * breaks processKey, setAutoLoad, restoreAutoLoad and refresh.
     */
    private void loadMenuItems(int i) {
        // Registers this screen for menu events and rebuilds the options menu for the page before
        // the rows.
        AppState.menu.setListener(this);
        showTip(i);
        items.removeAllElements();
        selectedItem = 0;
        switch (i) {
            case 1: // '\001'
                for (int i1 = 0; i1 < mainMenuItems.length; i1++) {
                    items.addElement(new SettingsItem(mainMenuItems[i1], 0));
                }

                // The main list restores the entry of the page last left instead of row 0.
                selectedItem = focusIndex;
                return;

            case 2: // '\002'
                // Page 2: the random switch is row 0 and the loop choice row 1, the positions
                // processKey tests.
                items.addElement(SettingsItem.ofChecked(playModeNames[0], randomPlay));
                items.addElement(SettingsItem.ofList(playModeNames[1], loopModeNames, loopMode));
                return;


            case 3:
                items.addElement(SettingsItem.ofChecked("启动时自动播放", autoPlayAtStart));
                return;

            case 4: // '\004'
                // Page 4 rows: 0 access point, 1 auto download, 2 automatic connection, 3 storage
                // directory.
                items.addElement(SettingsItem.ofList(connectionItems[0], apnNames, apnIndex));
                items.addElement(SettingsItem.ofChecked(connectionItems[1], autoDownloadAvatar));
                items.addElement(SettingsItem.ofChecked("自动联网", AppState.autoConnect));
                items.addElement(SettingsItem.ofList(connectionItems[2], rootDirNames, storageDirIndex));
                return;
            case 5:
                items.addElement(SettingsItem.ofList("音效模式", equalizerNames, equalizerIndex));
                return;


            case 6: // '\006'
                // Page 6 rows: 0 colour, 1 brightness, 2 backlight mode, 3 duration, 4 avatar, 5
                // lyric format, 6 spectrum, 7 lyric font, 8 panel hide.
                items.addElement(SettingsItem.ofList(displaySettingNames[0], colorNames, colorIndex));
                // slider values: scale, current, minimum, maximum
                SettingsItem slider = new SettingsItem(displaySettingNames[1], 4);
                slider.sliderValues = new int[4];
                slider.sliderValues[0] = 100;
                slider.sliderValues[1] = AppState.backlightLevel;
                slider.sliderValues[2] = 20;
                slider.sliderValues[3] = 100;
                items.addElement(slider);
                items.addElement(SettingsItem.ofList(displaySettingNames[2], lyricModeNames, lightModeIndex));
                items.addElement(SettingsItem.ofList(displaySettingNames[3], durationNames, lightDelayIndex));
                items.addElement(SettingsItem.ofChecked(displaySettingNames[4], networkEnabled));
                items.addElement(SettingsItem.ofList(displaySettingNames[5], lrcFormatNames, lyricSourceIndex));
                items.addElement(SettingsItem.ofChecked(displaySettingNames[6], AppState.spectrumEnabled));
                // Font row: one bold checkbox from labels and flags, plus size radios from
                // indexes, with count 0 to 2 standing for sizes 1 to 3.
                boolean[] boldFlags = {AppState.lyricBold};
                SettingsItem fontItem = new SettingsItem(displaySettingNames[7], 3);
                fontItem.labels = boldNames;
                fontItem.flags = boldFlags;
                fontItem.indexes = fontSizeNames;
                fontItem.count = AppState.lyricFontSize - 1;
                items.addElement(fontItem);
                items.addElement(SettingsItem.ofChecked(displaySettingNames[8], !showTitles));
                return;

            case 7: // '\007'
                // Page 7 rows: 0 sleep, 1 alarm. refresh unticks row 1.
                items.addElement(SettingsItem.ofChecked("睡眠模式", sleepEnabled));
                items.addElement(SettingsItem.ofChecked("闹钟设置", AppState.alarmEnabled));
                break;
            default:
                break;
        }
    }

    /**
     * Handles options-menu commands. "into" closes the menu and acts on the node index: 56 leaves
     * settings as cancel does on the main list, 71 acts like fire, 72 asks to reset, and 73 to 79
     * apply presets 0 to 6.
     */
    public final void onMenuEvent(String command, MenuNode root) {
        resetKeys();
        if (command.equals("backto root"))
            return;
        if (command.equals("toggle mark")) {
            ImageFont.toggleSelection(root);
            return;
        }
        if (command.equals("into")) {
            AppState.menu.setActive(false);
            int type = root.getIndex();
            switch (type) {
                case 56:
                    SettingsStore.setCustomEq(customEqValues);
                    saveAndLeave();
                    KuGouPlayer.mainCanvas.setState(savedState);
                    break;
                case 71:
                    processKey(-5);
                    break;
                case 72:
                    confirmDialog = new AlertDialog("提示", "您确定要将所有选项都到默认的设置吗?", "确定", "否", 26);
                    resetConfirming = true;
                    break;
                case 73:
                    AppState.equalizer.setPreset(0);
                    break;
                case 74:
                    AppState.equalizer.setPreset(1);
                    break;
                case 75:
                    AppState.equalizer.setPreset(2);
                    break;
                case 76:
                    AppState.equalizer.setPreset(3);
                    break;
                case 77:
                    AppState.equalizer.setPreset(4);
                    break;
                case 78:
                    AppState.equalizer.setPreset(5);
                    break;
                case 79:
                    AppState.equalizer.setPreset(6);
                    break;
            }
            return;
        }
    }

    /**
     * Clears all press, hold and repeat state, so a key held during a change of screen or menu
     * does not act afterwards.
     */
    private void resetKeys() {
        holdTicks = 0;
        releasedKey = 0;
        holdKey = 0;
        queuedKey = 0;
        pendingKeyCode = 0;
    }

    /**
     * Opens the sleep picker. While a timer is armed (optionStates[16]), the digits already in
     * timeDigits are kept; otherwise they start at the current time, so 9:07 gives 0, 9, 0, 7. Box
     * positions are set for screen types 1 and 2 only.
     */
    private void openSleepTimer() {
        sleepTimeEditing = true;
        AppState.repaintNeeded = true;
        if (!AppState.optionStates[16]) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            timeDigits = new int[4];
            int hour;
            if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
                timeDigits[0] = 0;
                timeDigits[1] = hour;
            } else {
                timeDigits[0] = hour / 10;
                timeDigits[1] = hour % 10;
            }
            int minute;
            if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
                timeDigits[2] = 0;
                timeDigits[3] = minute;
            } else {
                timeDigits[2] = minute / 10;
                timeDigits[3] = minute % 10;
            }
        }
        switch (AppState.screenType) {
            case 1:
                digitBoxes[0][0] = 53;
                digitBoxes[0][1] = 145;
                digitBoxes[1][0] = 81;
                digitBoxes[1][1] = 145;
                digitBoxes[2][0] = 146;
                digitBoxes[2][1] = 145;
                digitBoxes[3][0] = 175;
                digitBoxes[3][1] = 145;
                for (int i = 0; i < 4; i++) {
                    digitBoxes[i][2] = 20;
                    digitBoxes[i][3] = 22;
                }
                return;
            case 2:
                digitBoxes[0][0] = 30;
                digitBoxes[0][1] = 105;
                digitBoxes[1][0] = 51;
                digitBoxes[1][1] = 105;
                digitBoxes[2][0] = 110;
                digitBoxes[2][1] = 105;
                digitBoxes[3][0] = 131;
                digitBoxes[3][1] = 105;
                for (int i = 0; i < 4; i++) {
                    digitBoxes[i][2] = 20;
                    digitBoxes[i][3] = 22;
                }
                break;
        }
    }

    /**
     * Draws the sleep picker: dialog, title, two dark panels for hours and minutes, each digit
     * centred in its box with the cursor digit highlighted, the colon, and arrows above and below
     * the pair being edited.
     */
    private void paintSleepTimer(Graphics graphics, Font font) {
        graphics.setFont(font);
        int dialogX = 0 + (screenWidth - dialogBg.getWidth()) / 2;
        int l = 0 + (screenHeight - dialogBg.getHeight()) / 2;
        AppUtils.drawImage(dialogBg, dialogX, l, graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(AppState.texts[56], screenWidth >> 1, l + font.getHeight() + 5, 33);
        graphics.setColor(0x4b4b4b);
        switch (AppState.screenType) {
            case 1:
                graphics.fillRect(43, 141, 70, 30);
                graphics.fillRect(136, 141, 70, 30);
                break;
            case 2:
                graphics.fillRect(25, 101, 50, 30);
                graphics.fillRect(105, 101, 50, 30);
                break;
        }
        String s;
        for (int j2 = 0; j2 < 4; j2++) {
            if (j2 == digitCursor) {
                graphics.setColor(0x808080);
                graphics.fillRect(digitBoxes[j2][0], digitBoxes[j2][1], digitBoxes[j2][2], digitBoxes[j2][3]);
                graphics.setColor(0x99ff33);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(s = "" + timeDigits[j2], digitBoxes[j2][0] + (digitBoxes[j2][2] - font.stringWidth(s)) / 2, digitBoxes[j2][1] + (digitBoxes[j2][3] - font.getHeight()) / 2, 20);
        }

        graphics.setColor(0xFFFFFF);
        switch (AppState.screenType) {
            case 1:
                graphics.drawString(":", screenWidth / 2, 165, 33);
                // Cursor 0 or 1 edits the hours, so the arrows sit over the hour pair; otherwise
                // they sit over the minutes.
                if (digitCursor < 2) {
                    graphics.fillTriangle(78, 132, 74, 138, 82, 138);
                    graphics.fillTriangle(78, 180, 74, 174, 82, 174);
                } else {
                    graphics.fillTriangle(170, 132, 166, 138, 174, 138);
                    graphics.fillTriangle(170, 180, 166, 174, 174, 174);
                }
                break;
            case 2:
                graphics.drawString(":", screenWidth / 2, 130, 33);
                if (digitCursor < 2) {
                    graphics.fillTriangle(50, 94, 46, 99, 54, 99);
                    graphics.fillTriangle(50, 138, 46, 133, 54, 133);
                } else {
                    graphics.fillTriangle(130, 94, 126, 99, 134, 99);
                    graphics.fillTriangle(130, 138, 126, 133, 134, 133);
                }
                break;
        }
    }

    /**
     * Opens the alarm picker with the last saved alarm hour and minute (7:30 gives 0, 7, 3, 0) and
     * the same box layout as the sleep picker.
     */
    private void openAlarmTimer() {
        alarmEditing = true;
        AppState.repaintNeeded = true;
        timeDigits = new int[4];
        if (AppState.alarmHour < 10) {
            timeDigits[0] = 0;
            timeDigits[1] = AppState.alarmHour;
        } else {
            timeDigits[0] = AppState.alarmHour / 10;
            timeDigits[1] = AppState.alarmHour % 10;
        }
        if (AppState.alarmMinute < 10) {
            timeDigits[2] = 0;
            timeDigits[3] = AppState.alarmMinute;
        } else {
            timeDigits[2] = AppState.alarmMinute / 10;
            timeDigits[3] = AppState.alarmMinute % 10;
        }
        switch (AppState.screenType) {
            case 1:
                digitBoxes[0][0] = 53;
                digitBoxes[0][1] = 145;
                digitBoxes[1][0] = 81;
                digitBoxes[1][1] = 145;
                digitBoxes[2][0] = 146;
                digitBoxes[2][1] = 145;
                digitBoxes[3][0] = 175;
                digitBoxes[3][1] = 145;
                for (int i = 0; i < 4; i++) {
                    digitBoxes[i][2] = 20;
                    digitBoxes[i][3] = 22;
                }
                return;
            case 2:
                digitBoxes[0][0] = 30;
                digitBoxes[0][1] = 105;
                digitBoxes[1][0] = 51;
                digitBoxes[1][1] = 105;
                digitBoxes[2][0] = 110;
                digitBoxes[2][1] = 105;
                digitBoxes[3][0] = 131;
                digitBoxes[3][1] = 105;
                for (int i = 0; i < 4; i++) {
                    digitBoxes[i][2] = 20;
                    digitBoxes[i][3] = 22;
                }
                break;
        }
    }

    /**
     * Same layout as paintSleepTimer, with a fixed alarm title instead of AppState.texts[56].
     */
    private void paintAlarmTimer(Graphics graphics, Font font) {
        graphics.setFont(font);
        int dialogX = 0 + (screenWidth - dialogBg.getWidth()) / 2;
        int l = 0 + (screenHeight - dialogBg.getHeight()) / 2;
        AppUtils.drawImage(dialogBg, dialogX, l, graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("设置闹钟时间", screenWidth >> 1, l + font.getHeight() + 5, 33);
        graphics.setColor(0x4b4b4b);
        switch (AppState.screenType) {
            case 1:
                graphics.fillRect(43, 141, 70, 30);
                graphics.fillRect(136, 141, 70, 30);
                break;
            case 2:
                graphics.fillRect(25, 101, 50, 30);
                graphics.fillRect(105, 101, 50, 30);
                break;
        }
        String s;
        for (int j2 = 0; j2 < 4; j2++) {
            if (j2 == digitCursor) {
                graphics.setColor(0x808080);
                graphics.fillRect(digitBoxes[j2][0], digitBoxes[j2][1], digitBoxes[j2][2], digitBoxes[j2][3]);
                graphics.setColor(0x99ff33);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(s = "" + timeDigits[j2], digitBoxes[j2][0] + (digitBoxes[j2][2] - font.stringWidth(s)) / 2, digitBoxes[j2][1] + (digitBoxes[j2][3] - font.getHeight()) / 2, 20);
        }

        graphics.setColor(0xFFFFFF);
        switch (AppState.screenType) {
            case 1:
                graphics.drawString(":", screenWidth / 2, 165, 33);
                if (digitCursor < 2) {
                    graphics.fillTriangle(78, 132, 74, 138, 82, 138);
                    graphics.fillTriangle(78, 180, 74, 174, 82, 174);
                } else {
                    graphics.fillTriangle(170, 132, 166, 138, 174, 138);
                    graphics.fillTriangle(170, 180, 166, 174, 174, 174);
                }
                break;
            case 2:
                graphics.drawString(":", screenWidth / 2, 130, 33);
                if (digitCursor < 2) {
                    graphics.fillTriangle(50, 94, 46, 99, 54, 99);
                    graphics.fillTriangle(50, 138, 46, 133, 54, 133);
                } else {
                    graphics.fillTriangle(130, 94, 126, 99, 134, 99);
                    graphics.fillTriangle(130, 138, 126, 133, 134, 133);
                }
                break;
        }
    }

    /**
     * Picks the lyric font for size 1 to 3 and the bold flag. Any other size leaves
     * LyricsEngine.font unchanged.
     */
    public static void applyFontSize() {
        if (AppState.lyricBold) {
            switch (AppState.lyricFontSize - 1) {
                case 0: // '\0'
                    LyricsEngine.font = Resources.fonts[20];
                    break;

                case 1: // '\001'
                    LyricsEngine.font = Resources.fonts[19];
                    break;

                case 2: // '\002'
                    LyricsEngine.font = Resources.fonts[18];
                    break;
            }
        } else {
            switch (AppState.lyricFontSize - 1) {
                case 0: // '\0'
                    LyricsEngine.font = Resources.fonts[26];
                    break;

                case 1: // '\001'
                    LyricsEngine.font = Resources.fonts[25];
                    break;

                case 2: // '\002'
                    LyricsEngine.font = Resources.fonts[24];
                    break;
            }
        }
    }

    /**
     * Unticks row 1, the alarm row, when page 7 is showing; other pages are left alone.
     */
    public final void refresh() {
        if (menuState == 7 && items.size() > 1) {
            ((SettingsItem) items.elementAt(1)).checked = false;
        }
    }
}
