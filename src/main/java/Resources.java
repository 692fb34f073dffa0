import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The skin and language resources: the font table, the layout of a 240x320 screen, the skin
 * pictures and the text tables.
 */
public class Resources {
    /** Index = face * 9 + style * 3 + size, faces {system, monospace, proportional}, styles {bold, italic, plain}, sizes {large, medium, small}; [26] is the default font. */
    public static Font[] fonts = new Font[27];
    /**
     * Filled by loadResources, not the static block; all zero until then.
     */
    public static int[] fontHeights = new int[27];

    static {
        int[] faces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
        int[] styles = {Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_PLAIN};
        int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        // Worked index: 26 gives face 26/9 = 2 proportional, style 26/3%3 = 2 plain, size 26%3 = 2
        // small. Index 10 gives monospace, bold, medium.
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(faces[i / 9], styles[i / 3 % 3], sizes[i % 3]);
        }
    }

    // ==================== layout (240x320) ====================
    /** Soft-key labels: x margin, y. */
    public static int[] iconLayout = {4, 292};
    public static int[] softKeyBarPos = {0, 285};
    /** Clock: x, y (bottom-centre anchor). */
    public static int[] timePos = {120, 318};
    /** "i/N" title: font, colour, right margin, y. */
    public static int[] titleLayout = {26, 0xffffff, 6, 8};
    /** Song ticker of the playback screen: font, colour, x, y, width. */
    public static int[] songTextLayout = {26, 0xffffff, 10, 34, 220};
    /** [5..8] list x, y, width, height; ListWidget(height [8], row height [9], font [10]). */
    public static int[] listLayout = {0, 0, 0, 0, 0, 0, 32, 240, 250, 26, 26};
    /** [2], [3] overlay strip x, y; [4], [5] width, height. */
    public static int[] overlayLayout = {0, 0, 0, 30, 240, 255};
    /** Dialogs: [0] font, [3], [4] box x, y. */
    public static int[] dialogLayout = {26, 0, 0, 20, 105};
    /** Info box: font, title colour, text colour, box x, y, title x, y, anchor, text clip x, y, w, h. */
    public static int[] infoLayout = {26, 0xffffff, 0xffffff, 20, 105, 120, 131, 33, 24, 135, 192, 76};
    /** Menus: [0] font, [3] extra row height. */
    public static int[] menuLayouts = {26, 0, 0, 6};
    /** Option popup: [1] title colour, [4], [5] frame x, y, [6..8] title x, y, anchor, [9..12] list x, y, w, h, [13] search panel width. */
    public static int[] popupLayout = {26, 0xffffff, 0, 0, 20, 60, 120, 86, 33, 30, 94, 180, 110, 200};
    public static int[] colors = {0xffffff, 0xffffff, 0xffcc00};
    /** Lyric screen: normal colour, current colour, x, y, height, lines; lyricBounds[2] width. */
    public static int[] lyricLayout = {0xffffff, 0x66ccff, 20, 40, 240, 9};
    public static int[] lyricBounds = {0, 0, 200};
    public static int[] lyricColors = {0xffffff, 0x66ccff, 0x66ccff};
    /** Playback panel and its parts. */
    public static int[] panelPos = {0, 185};
    public static int[] progressPos = {20, 193};
    /** Times in the digit font: x, y, advance per character. */
    public static int[] elapsedPos = {20, 203, 7};
    public static int[] remainingPos = {178, 203, 7};
    public static int[] lyricsPos = {0xffffff, 0x66ccff, 20, 221};
    public static int[] lyricsArea = {26, 0, 200};
    /** Previous, play, next buttons: x, y each. */
    public static int[] buttonPos = {50, 245, 100, 245, 150, 245};
    public static int[] volumePos = {210, 252};
    /** Volume bar: segments, pitch, empty x, y, full x, y, 0 horizontal / 1 stacked upward. */
    public static int[] volumeLayout = {10, 12, 210, 196, 210, 196, 1};
    public static int[] volumePanelPos = {200, 70};
    public static int[] volumeBadgePos = {210, 74, 210, 206};
    public static int[] statusIconOffset = {4, 7};

    // ==================== pictures ====================
    public static Bitmap splashBitmap;
    public static Image[] splashIcons;
    public static Image[] spinFrames0;
    public static Image[] spinFrames1;
    public static Image[] spinFrames2;
    public static Image playIcon;
    public static Image pauseIcon;
    public static Bitmap statusImage;
    public static Bitmap softKeyBar;
    public static Bitmap dialogBackground;
    public static Bitmap popupBitmap;
    public static Image[] volumeImages;
    public static Image[] volumeBadges;
    public static Image countdownImage;
    public static Image[] statusIcons;
    public static Bitmap menuFrame;
    public static Image backgroundTile;
    public static Image arrow;
    public static Bitmap pointer;
    public static Bitmap[] checkIcons;
    public static Image[] buttonIcons;
    public static Image[] barImages;
    public static Bitmap panel;
    public static Image[] progressImages;
    public static Image[] buttonImages;
    public static Image[] volumeIcons;
    public static Bitmap popupFrame;
    public static Image listFrame;
    public static Image backIcon;
    /** Full-screen background, and the logo drawn in the lower-right corner. */
    public static Image backgroundImage;
    public static Image defaultImage;
    public static Image[] colorSwatches;
    public static Image itemBackground;
    public static Image searchBanner;
    public static Image frameImage;
    public static Image frameHighlight;
    public static Image titleBar;
    public static Image searchBox;
    public static Image headerFrame;
    public static Image colorRingIcon;
    public static Image ringtoneIcon;

    /** The singer picture kept between loads. */
    public static byte[] cachedData;
    public static String cachedKey;

    /**
     * Skin pictures are looked up under AppState.skinPath, so it must be set before any load call.
     */
    private static Image image(String name) {
        return Painter.loadImage(AppState.skinPath + "/" + name);
    }

    private static Bitmap bitmap(String name) {
        return Painter.loadBitmap(AppState.skinPath + "/" + name);
    }

    /**
     * Names run from name0 to name(count-1), e.g. spinA0..spinA3 for count 4.
     */
    private static Image[] images(String name, int count) {
        Image[] list = new Image[count];
        for (int i = 0; i < count; i++) {
            list[i] = image(name + i);
        }
        return list;
    }

    /** Font heights and the pictures the canvas draws itself: splash, status, soft keys, dialogs, menu, volume. */
    public static void loadResources() {
        // The fonts already exist from the static block; only their heights are read here.
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
        splashBitmap = bitmap("splash");
        splashIcons = images("splashIcon", 4);
        spinFrames0 = images("spinA", 4);
        spinFrames1 = images("spinB", 4);
        spinFrames2 = images("spinC", 4);
        playIcon = image("playIcon");
        pauseIcon = image("pauseIcon");
        statusIcons = images("statusIcon", 4);
        countdownImage = image("countdown");
        volumeImages = images("volume", 2);
        volumeBadges = images("volumeBadge", 4);
        backgroundTile = image("menuTile");
        arrow = image("arrow");
        pointer = bitmap("pointer");
        checkIcons = new Bitmap[] {bitmap("check0"), bitmap("check1")};
        // Called last, so the themed bitmaps are loaded and tinted after the fixed pictures.
        reloadSkin();
    }

    /** The soft-key and title labels of the language, then the pictures and digit font of the screens. */
    public static void loadImages(String dir) {
        // These labels come from the language directory dir, not the skin: button0..button9 and
        // title0..title3.
        buttonIcons = new Image[10];
        for (int i = 0; i < buttonIcons.length; i++) {
            buttonIcons[i] = Painter.loadImage(dir + "/button" + i);
        }
        barImages = new Image[4];
        for (int i = 0; i < barImages.length; i++) {
            barImages[i] = Painter.loadImage(dir + "/title" + i);
        }
        progressImages = images("progress", 3);
        buttonImages = images("control", 5);
        volumeIcons = images("volumeLevel", 5);
        // The elapsed and remaining times use this font; its characters are the digits, ':' and
        // '-'.
        AppState.textRenderer = new ImageFont(image("digits"), 7, 11, "0123456789:-".toCharArray());
        listFrame = image("listFrame");
        backIcon = image("backIcon");
        setDefaultImage(true);
    }

    /** The pictures of the ring and music shop. */
    public static void loadImages() {
        itemBackground = image("itemBg");
        searchBanner = image("searchBanner");
        frameImage = image("frame");
        frameHighlight = image("frameFocus");
        titleBar = image("sectionBar");
        searchBox = image("searchBox");
        headerFrame = image("shopTitle");
        colorRingIcon = image("colorRingIcon");
        ringtoneIcon = image("ringtoneIcon");
    }

    /** Loads the skin bitmaps afresh and tints them with the current colour theme. */
    public static void reloadSkin() {
        statusImage = bitmap("status");
        softKeyBar = bitmap("softKeyBar");
        dialogBackground = bitmap("dialog");
        popupBitmap = bitmap("volumePanel");
        panel = bitmap("panel");
        popupFrame = bitmap("popup");
        menuFrame = bitmap("menuFrame");
        Painter.applyTheme(Painter.theme);
    }

    /**
     * Brings back the skin's background pictures once they were freed (suspend, settings, help),
     * or when no singer picture is shown.
     */
    public static void setDefaultImage(boolean noSinger) {
        // The null checks keep pictures that are still in memory; only freed ones are read again.
        if (backgroundImage == null) {
            backgroundImage = image("background");
        }
        if (defaultImage == null) {
            defaultImage = image("logo");
        }
        // The whole screen is redrawn so the restored background replaces what was drawn before.
        AppState.fullRepaint = true;
    }

    /** One swatch per colour theme for the theme picker. */
    public static void prepareColors() {
        colorSwatches = new Image[Painter.themeColors.length];
        for (int i = 0; i < colorSwatches.length; i++) {
            // 24 x 12 = 288 pixels, all starting as opaque 0xff6080a0.
            int[] pixels = new int[24 * 12];
            for (int j = 0; j < pixels.length; j++) {
                pixels[j] = 0xff6080a0;
            }
            // Theme 7 keeps the untinted base colour.
            if (i != 7) {
                Painter.tint(pixels, Painter.themeColors[i][0], Painter.themeColors[i][2] / 3F, Painter.themeColors[i][1]);
            }
            // false means alpha is ignored, so the swatches are drawn opaque.
            colorSwatches[i] = Image.createRGBImage(pixels, 24, 12, false);
        }
    }

    public static void refresh() {
        AppState.repaintNeeded = true;
    }

    /** Reads a UTF-8 text resource and splits it at sep; a trailing separator adds no entry. */
    public static String[] readLines(String path, char sep) {
        StringBuffer text = new StringBuffer();
        try {
            // A leading '/' is added so the path is read from the JAR root rather than relative to
            // the class's package.
            InputStream in = Resources.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[512];
            int n;
            // read returns -1 at the end of the stream; a 0 also stops the loop.
            while ((n = reader.read(buffer)) > 0) {
                text.append(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String all = text.toString();
        Vector lines = new Vector();
        int start = 0;
        // With sep '\n', "a\n\nb\n" gives {"a", "", "b"} and empty text gives an empty array. A
        // '\r' before a separator stays in the entry.
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == sep) {
                lines.addElement(all.substring(start, i));
                start = i + 1;
            }
        }
        // Text after the last separator becomes the final entry.
        if (start < all.length()) {
            lines.addElement(all.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** One entry per line; "\n" in an entry stands for a line break. */
    private static String[] readTable(String path) {
        String[] lines = readLines(path, '\n');
        for (int i = 0; i < lines.length; i++) {
            StringBuffer s = new StringBuffer();
            String line = lines[i];
            for (int j = 0; j < line.length(); j++) {
                // Only a backslash followed by 'n' is replaced. Other backslashes, including a
                // lone one at the end, are kept.
                if (line.charAt(j) == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n') {
                    s.append('\n');
                    j++;
                } else {
                    s.append(line.charAt(j));
                }
            }
            lines[i] = s.toString();
        }
        return lines;
    }

    /**
     * Fills the text tables from dir: texts, messages, msgStrings, shortcuts and menuTexts one
     * entry per line; menuText one dialog preset per line, its fields (title, text, left button,
     * right button) split by '|', an empty field meaning none.
     */
    public static void loadLanguage(String dir) {
        AppState.texts = readTable(dir + "/texts.txt");
        AppState.messages = readTable(dir + "/messages.txt");
        AppState.msgStrings = readTable(dir + "/msgStrings.txt");
        AppState.shortcutHints = readTable(dir + "/shortcuts.txt");
        AppState.menuTexts = readTable(dir + "/menuTexts.txt");
        String[] presets = readTable(dir + "/menuText.txt");
        AppState.menuText = new String[presets.length][];
        for (int i = 0; i < presets.length; i++) {
            String[] fields = new String[4];
            String line = presets[i];
            // "Title|Text||Back" gives {"Title", "Text", null, "Back"}, and "Title" alone gives
            // {"Title", null, null, null}. The fourth field takes the rest of the line, any '|'
            // included.
            for (int f = 0; f < 4; f++) {
                int end = f < 3 ? line.indexOf('|') : -1;
                String field = end < 0 ? line : line.substring(0, end);
                fields[f] = field.length() == 0 ? null : field;
                line = end < 0 ? "" : line.substring(end + 1);
            }
            AppState.menuText[i] = fields;
        }
    }
}
