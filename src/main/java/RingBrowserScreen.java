/*
 * Drives a paged ringtone and music browser screen: a home page built from three server lists
 * cached as XML files, deeper lists opened by selecting rows, and order, download and audition
 * dialogs. Key presses are recorded by onKeyPressed and onKeyReleased and consumed by tick, which
 * calls handleKey and also runs the slide animation that startScroll begins. Opening a list either
 * parses a cached file at once or pushes a NavState onto pendingNav; the background loop in run
 * pops it, calls fetchPlaylist and shows the result with loadPage. The ints connectState,
 * resourceState and loadState use -1 while busy and -2 when idle, and the first two use -3 after a
 * failure. paint shows a toast for these states, and handleKey lets only a cancel or acknowledge
 * key through while one is set.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The MenuListener side is onMenuEvent. The Runnable side is the fetch loop that the constructor
 * starts on its own thread.
 */
public final class RingBrowserScreen extends BaseScreen implements MenuListener, Runnable {

    /**
     * Copied from the chosen Song's chargeType in onEvent. confirmOrder maps 0, 1 and 2 to three
     * order tasks, and 3 to adding the item directly without a server order.
     */
    private int purchaseMode;
    private TextBox inputBox;
    /**
     * Only the reference is kept. A cancel in handleKey drops it but does not stop the thread.
     */
    private Thread downloadThread;
    /**
     * Arms a 30-second ConnectionTimeoutTask for the item-detail request. It is cancelled and
     * nulled when the user aborts with key -7.
     */
    private Timer downloadTimer;
    private int screenWidth;
    private int screenHeight;
    private MusicPlayer songList;
    private FileUtil fileStore;
    /**
     * Index of the first playlist item on the current page. pageEnd is one past the last item
     * shown, so nextPage starts exactly there.
     */
    private int pageStart;
    private int pageEnd;
    /**
     * Rows a page may hold, counting the previous and next navigation rows. The constructor sets
     * it from listHeight.
     */
    private int pageSlots;
    private PlaylistParser playlistParser;
    /**
     * Source of the rows loadPage lays out. Before a replacement is assigned, the old list is
     * released.
     */
    private Playlist currentPlaylist;
    /**
     * Shared by every list fetch. A cancel disconnects it and sets it to null, and fetchPlaylist
     * creates a new one on its next call.
     */
    private HttpFetcher httpClient;
    private Timer listFetchTimer;
    /**
     * Used for item-detail requests. It is created once, and before each new request it is
     * disconnected and reused.
     */
    private HttpFetcher downloadClient;
    private SongInfoParser streamDetailParser;
    private OrderResult orderInfo;
    /**
     * Starts as a bare scheme prefix. showOrderDialog replaces it with the order address taken
     * from a successful reply.
     */
    private String orderUrl;
    private OrderResponseParser ringDetailParser;
    private OrderResponseParser songDetailParser;
    /**
     * Order detail currently being confirmed. confirmOrder checks its size against free storage,
     * and addRingToList saves and queues it.
     */
    private OrderDetail selectedItem;
    /**
     * Download URL resolved by showItemDialog, either taken plain or decoded from downloadAddress.
     */
    private String downloadUrl;
    private DownloadResultParser replyParser;
    private OrderReply orderReply;
    private AlertDialog dialog;
    /**
     * History of NavState entries for the pages left behind. goBack takes entries from the end,
     * and a size of 1 means the next back returns to the home page.
     */
    private Vector navHistory;
    /**
     * True until onShow first builds the parsers and the home page. openNextPage also uses it to
     * pick its root-list path.
     */
    private boolean firstLoad;
    /**
     * State of the page on screen. It is null on the home page and becomes non-null once a list is
     * entered.
     */
    private NavState currentNav;
    /**
     * Lists waiting to be fetched. Navigation pushes entries here, and run pops them last-in
     * first-out on its own thread.
     */
    private Stack pendingNav;
    private boolean dialogShown;
    /**
     * loadState covers order requests, resourceState covers item-detail requests, and connectState
     * covers list fetches. All three use -1 for busy and -2 for idle.
     */
    private int loadState;
    private int resourceState;
    private int connectState;
    /**
     * Set when the user aborts a list fetch. fetchPlaylist returns null while it is set, and run
     * clears it after handling a pending entry.
     */
    private boolean cancelled;
    /**
     * Selects how handleKey treats keys while the dialog is shown: 0 confirms an order, 1 starts
     * ProbeTask, and 2 only dismisses.
     */
    private int dialogAction;
    /**
     * Shared page-navigation rows. onEvent recognises them by their text, and each new screen
     * replaces them because their width depends on the screen.
     */
    private static TextRow prevPageItem;
    private static TextRow nextPageItem;
    /**
     * Total taken from the root list. run passes it to NavState.buildUrl when fetching any pending
     * list.
     */
    private int totalCount;

    // Key state: pressed key, released key, repeating key and how long it has been held
    private int pendingKey;
    /**
     * Key pressed since the last tick. tick hands it to handleKey once and then clears it, so each
     * press acts exactly once.
     */
    private int readyKey;
    /**
     * Set by a release that came before the repeat began. tick clears it on the following tick.
     */
    private int lastKey;
    private int heldKey;
    private int holdCount;
    /**
     * True during the horizontal slide between pages. New presses are ignored while it is set, and
     * tick runs the slide to its end.
     */
    private boolean scrolling;
    private boolean scrollForward;
    /**
     * Slide progress in pixels. It moves toward plus or minus the list frame width, depending on
     * scrollForward.
     */
    private int scrollOffset;
    /**
     * When currentNav is null, this flag tells openNextPage to build a root NavState for listMode.
     * It also makes getNavLevel report -1.
     */
    private boolean needsRefresh = false;
    /**
     * Set once a list has been entered from the home page. After a cancelled or failed fetch it
     * makes the code drop currentNav and set needsRefresh again.
     */
    private boolean enteredSubPage = false;
    /**
     * Running row counts written by showHomePage, one per home section.
     */
    private int secondRowY;
    private int thirdRowY;
    private int firstRowY;
    /**
     * Kind of list open: 0 is the home page, 1 to 4 are chosen by the home section entered (see
     * onEvent), and 5 is search results. It selects the URLs, page headers, dialog titles and
     * order handling.
     */
    private int listMode;
    /**
     * A single NavState reused as the first history entry when a list is opened from the root path
     * or from a search.
     */
    private final NavState searchNav;
    private int headerHeight;
    private int listHeight;
    private int itemHeight;
    private int titleHeight;
    /**
     * While true, the search panel replaces the list sections both when painting and when handling
     * keys.
     */
    private boolean searchPanelOpen;
    private Image panelBackground;
    TextRow searchItem;
    private String searchText;
    private ListSection searchPanel;
    /**
     * One extra row is added under the search entry row for each hint.
     */
    private String[] searchHints;
    private Form searchForm;
    private Command okCommand;
    private Command cancelCommand;
    private TextField searchField;
    /**
     * Shows the three-option popup used in modes 3 and 4. auditionIndex is the highlighted option
     * and auditionItem is the Song it applies to.
     */
    private boolean auditionMenuOpen;
    private static final String[] auditionOptions;
    private int auditionIndex;
    private Song auditionItem;

    static {
        new Song("\u4e3b\u5217\u8868");
        new Song("\u8fd4\u56de");
        prevPageItem = null;
        nextPageItem = null;
        new Song("\u66f4\u591a\u94c3\u58f0");
        new Song("\u66f4\u591a\u7cbe\u54c1\u5f69\u94c3");
        new Song("\u70ed\u95e8\u5f69\u94c3");
        new Song("\u94c3\u58f0\u4e0b\u8f7d");
        // Option order matters: index 0 auditions, 1 downloads and 2 closes, which is how
        // handleKey and addRingToList read auditionIndex.
        auditionOptions = new String[]{"\u8bd5\u542c", "\u4e0b\u8f7d", "\u8fd4\u56de"};
    }

    /**
     * Reads the screen size from AppState, sets the layout sizes and creates the shared page rows.
     * Starting run only after pendingNav exists keeps the loop from reading a null stack.
     */
    public RingBrowserScreen(MusicPlayer player) {
        this.searchNav = new NavState();
        this.headerHeight = 30;
        this.listHeight = 260;
        this.orderUrl = "http://";
        this.downloadUrl = "http://";
        this.pageSlots = 10;
        this.searchHints = new String[]{"\u641c\u7d22\u94c3\u58f0"};
        this.screenWidth = AppState.screenWidth;
        this.screenHeight = AppState.screenHeight;
        this.headerHeight = 30;
        this.listHeight = 260;
        this.titleHeight = 30;
        this.itemHeight = 25;
        // Integer division: a listHeight of 260 gives 8 slots, which overrides the 10 set above.
        this.pageSlots = this.listHeight / 30;
        RingBrowserScreen.prevPageItem = new TextRow("\u4e0a\u4e00\u9875", null, this.screenWidth, this.itemHeight);
        RingBrowserScreen.nextPageItem = new TextRow("\u4e0b\u4e00\u9875", null, this.screenWidth, this.itemHeight);
        this.songList = player;
        // All three states start idle, so paint shows no toast and handleKey accepts every key.
        this.connectState = -2;
        this.resourceState = -2;
        this.loadState = -2;
        this.dialogShown = false;
        this.firstLoad = true;
        this.pendingNav = new Stack();
        Resources.loadImages();
        new Thread(this).start();
    }

    /**
     * Downloads the three home lists one after another into their cache files and then rebuilds
     * the home page from those files. The return values are ignored because the written files are
     * the result. It runs on a helper thread started by onShow or by menu command 69. Setting
     * connectState to -1 keeps the progress toast up and blocks other keys until the lists are
     * done.
     */
    public final void preloadLists() {
        this.playlistParser = new PlaylistParser();
        this.streamDetailParser = new SongInfoParser();
        this.fileStore = new FileUtil();
        this.connectState = -1;
        // The cache file is named after the list id plus ".xml", the same name addHomeSection
        // reads for that id.
        this.fetchPlaylist("http://m.ringtones.example/EntCenter/Player/MsgRingList.aspx?targetid=111111111111111111&num=5",
                String.valueOf(AppState.rootPath) + AppState.listCacheDir + "111111111111111111.xml");
        this.fetchPlaylist("http://m.ringtones.example/EntCenter/MusicRing.aspx?targetId=0",
                String.valueOf(AppState.rootPath) + AppState.listCacheDir + "0.xml");
        this.fetchPlaylist("http://m.ringtones.example/EntCenter/musicdown/musiclist.aspx?targetid=333333333333333333",
                String.valueOf(AppState.rootPath) + AppState.listCacheDir + "333333333333333333.xml");
        // A cancel during these lists ends with them; the next navigation fetches again.
        this.cancelled = false;
        this.connectState = -2;
        this.showHomePage();
    }

    /**
     * On the first show it creates the parsers, the file helper and the history, and draws the
     * home page from whatever is cached. It then starts preloadLists, so fresh lists replace that
     * page afterwards. On every show it rebuilds the list menu, registers this screen as its
     * listener and clears stale key state.
     */
    public final void onShow() {
        if (this.firstLoad) {
            this.playlistParser = new PlaylistParser();
            this.streamDetailParser = new SongInfoParser();
            this.songDetailParser = new OrderResponseParser();
            this.ringDetailParser = new OrderResponseParser();
            this.fileStore = new FileUtil();
            this.navHistory = new Vector();
            this.showHomePage();
            this.firstLoad = false;
            new Thread() {
                public void run() {
                    preloadLists();
                }
            }.start();
        }
        AppState.menu.buildMenu(AppState.listMenuItems, Resources.menuLayouts[0]);
        AppState.menu.setListener(this);
        this.resetKeys();
    }

    /**
     * Rebuilds the home page: a search banner section followed by three sections read from cached
     * list files. The first history entry is restored before clearNav empties the history, so
     * coming home puts the focus back where the first list was opened.
     */
    private void showHomePage() {
        AppState.menu.buildMenu(AppState.listMenuItems, Resources.menuLayouts[0]);
        this.clearSections();
        this.needsRefresh = true;
        this.currentNav = null;
        this.setViewport(0, this.headerHeight, this.screenWidth, this.listHeight);
        ItemContainer sectionRows = new ItemContainer(this.screenWidth, this.screenHeight);
        sectionRows.setBackground(Resources.itemBackground);
        sectionRows.addItem(new TextRow("", Resources.searchBanner, Resources.searchBanner.getWidth(), Resources.searchBanner.getHeight() + 10));
        final ListSection listSection = new ListSection(null, sectionRows, this.screenWidth, this.screenHeight);
        listSection.setFrame(Resources.frameImage, Resources.frameHighlight);
        this.addSection(listSection);
        // Each count starts one past the previous one to allow for a title row, then adds the rows
        // that addHomeSection returns. For example, the banner gives 1, and a first section with
        // five items plus a "more" row returns 6, so thirdRowY becomes 7.
        int n = this.thirdRowY = 0 + 1;
        this.thirdRowY = n + this.addHomeSection("\u70ed\u95e8\u94c3\u58f0", "111111111111111111");
        int n2 = this.secondRowY = this.thirdRowY + 1;
        this.secondRowY = n2 + this.addHomeSection("\u70ed\u95e8\u5f69\u94c3", "0");
        int n3 = this.firstRowY = this.secondRowY + 1;
        this.firstRowY = n3 + this.addHomeSection("\u8bd5\u542c\u4e13\u533a", "333333333333333333");
        if (this.navHistory != null && this.navHistory.size() > 0) {
            this.restoreNav((NavState)this.navHistory.elementAt(0));
        }
        this.clearNav();
        AppState.repaintNeeded = true;
        AppState.fullRepaint = true;
    }

    /**
     * Builds one home section from the cached file named after id. Without a usable cache the
     * section keeps only its title row and 0 is returned. The return value is the number of item
     * rows added.
     */
    private int addHomeSection(final String title, final String id) {
        int rowCount = 0;
        ItemContainer sectionRows = null;
        TextRow titleRow = new TextRow(title, Resources.titleBar, this.screenWidth, this.titleHeight);
        titleRow.setTextColor(16777215);
        titleRow.setAlign(3);
        final Playlist list = this.fetchPlaylistFile(String.valueOf(AppState.rootPath) + AppState.listCacheDir + id + ".xml");
        if (list != null) {
            sectionRows = new ItemContainer(this.screenWidth, this.screenHeight);
            sectionRows.setBackground(Resources.itemBackground);
            // The section shows at most five items. A list of 12 shows 5 plus a "more" row and
            // returns 6, while a list of 3 shows 3 and returns 3.
            final int m = Math.min(list.items.size(), 5);
            for (int j = 0; j < m; ++j) {
                final Song ms = (Song)list.items.elementAt(j);
                // The Song objects themselves are resized, so they take on this screen's row size
                // wherever else they are shown.
                ms.width = this.screenWidth;
                ms.height = this.itemHeight;
                sectionRows.addItem(ms);
            }
            if (list.items.size() > 5) {
                // A row of kind 1 carrying the list id makes onEvent open the full list instead of
                // ordering an item.
                final Song ms = new Song("\u66f4\u591a>>");
                ms.id = id;
                ms.kind = 1;
                ms.width = this.screenWidth;
                ms.height = this.itemHeight;
                sectionRows.addItem(ms);
                rowCount = m + 1;
            }
            else {
                rowCount = m;
            }
        }
        final ListSection listSection = new ListSection(titleRow, sectionRows, this.screenWidth, this.screenHeight);
        listSection.setFrame(Resources.frameImage, Resources.frameHighlight);
        this.addSection(listSection);
        return rowCount;
    }

    /**
     * Opens the list behind the focused row. The first branch runs once the home page has been
     * left, when either needsRefresh is set or a nav already exists. It saves the current view and
     * opens the focused Song's list one level deeper. Otherwise the root list for listMode opens
     * with searchNav as the history entry. Either way, a cached file opens at once and a missing
     * one is queued for run.
     */
    private void openNextPage() {
        final NavState nav = new NavState();
        if (!this.firstLoad && (this.needsRefresh || this.currentNav != null)) {
            // On the first entry from the home page no nav exists yet, so one is made for the root
            // list of listMode. It becomes the history entry the new page returns to, and clearing
            // needsRefresh makes this happen only once.
            if (this.needsRefresh && this.currentNav == null) {
                this.needsRefresh = false;
                this.currentNav = new NavState();
                switch (this.listMode) {
                    case 1: {
                        this.currentNav.level = 0;
                        this.currentNav.cacheDir = String.valueOf(AppState.rootPath) + AppState.listCacheDir;
                        this.currentNav.id = "0";
                        this.currentNav.version = "";
                        this.currentNav.baseUrl = "http://m.ringtones.example/EntCenter/MusicRing.aspx?";
                        break;
                    }
                    case 2: {
                        this.currentNav.level = 0;
                        this.currentNav.cacheDir = String.valueOf(AppState.rootPath) + AppState.listCacheDir;
                        this.currentNav.id = "111111111111111111";
                        this.currentNav.version = "";
                        this.currentNav.baseUrl = "http://m.ringtones.example/EntCenter/Player/MsgRingList.aspx?";
                        break;
                    }
                }
            }
            // Saving the section, view state, focus, scroll and page start lets goBack restore the
            // same view through restoreNav.
            this.currentNav.sectionIndex = this.getSelectedIndex();
            this.currentNav.viewState = this.getCurrentSection().getViewState();
            this.currentNav.focusIndex = this.getCurrentSection().getFocusIndex();
            this.currentNav.scrollValue = this.getScrollTop();
            this.currentNav.pageStart = this.pageStart;
            // The new level is one more than the current history depth. run compares levels to
            // decide whether to push the current nav before showing a fetched list.
            nav.level = this.navHistory.size() + 1;
            final Song focusedSong = (Song)this.getCurrentSection().getFocusedItem();
            if (focusedSong != null) {
                nav.cacheDir = String.valueOf(AppState.rootPath) + AppState.listCacheDir;
                nav.id = focusedSong.id;
                nav.version = "";
                nav.title = focusedSong.text;
                // A cached file is looked up first. If it exists, the page opens immediately; if
                // not, the nav is marked pending and run fetches it while the connect toast is
                // shown.
                final Playlist loadedList = this.fetchPlaylistFile(nav.getCachePath());
                nav.baseUrl = focusedSong.url;
                if (loadedList != null) {
                    nav.id = loadedList.id;
                    nav.version = loadedList.version;
                    // The old list is released before it is replaced, so only one parsed playlist
                    // is held at a time.
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.release();
                        this.currentPlaylist = null;
                    }
                    this.currentPlaylist = loadedList;
                    this.navHistory.addElement(this.currentNav);
                    this.currentNav = nav;
                    // reverse is false, so the page slides in as forward navigation, starting at
                    // item 0.
                    this.loadPage(nav.title, false, 0);
                }
                else {
                    // Nothing changes on screen until run pops this entry. The current nav stays
                    // in place, so a failed fetch leaves the previous page showing.
                    nav.pending = true;
                    this.pendingNav.push(nav);
                }
            }
            return;
        }
        // Root path: the current view goes into history through searchNav, so back returns to it.
        // Any listMode other than 1 or 2 finds no list and queues a nav without an id.
        this.firstLoad = false;
        this.currentNav = this.searchNav;
        this.currentNav.sectionIndex = this.getSelectedIndex();
        this.currentNav.viewState = this.getCurrentSection().getViewState();
        this.currentNav.focusIndex = this.getCurrentSection().getFocusIndex();
        this.currentNav.scrollValue = this.getScrollTop();
        this.navHistory.addElement(this.currentNav);
        Playlist rootList = null;
        switch (this.listMode) {
            case 1: {
                nav.level = 0;
                nav.cacheDir = String.valueOf(AppState.rootPath) + AppState.listCacheDir;
                nav.id = "0";
                nav.version = "";
                rootList = this.fetchPlaylistFile(nav.getCachePath());
                nav.baseUrl = "http://m.ringtones.example/EntCenter/MusicRing.aspx?";
                break;
            }
            case 2: {
                nav.level = 0;
                nav.cacheDir = String.valueOf(AppState.rootPath) + AppState.listCacheDir;
                nav.id = "111111111111111111";
                nav.version = "";
                rootList = this.fetchPlaylistFile(nav.getCachePath());
                nav.baseUrl = "http://m.ringtones.example/EntCenter/Player/MsgRingList.aspx?";
                break;
            }
        }
        this.currentNav = nav;
        if (rootList != null) {
            // totalCount is taken only from a root list read here. run later passes it to buildUrl
            // for every queued fetch.
            this.totalCount = rootList.total;
            nav.id = rootList.id;
            nav.version = rootList.version;
            if (this.currentPlaylist != null) {
                this.currentPlaylist.release();
                this.currentPlaylist = null;
            }
            this.currentPlaylist = rootList;
            this.loadPage(nav.title, false, 0);
        }
        else {
            nav.pending = true;
            this.pendingNav.push(nav);
        }
    }

    /**
     * When the history has exactly one entry, the page was opened from home, so the slide plays
     * and the home page is rebuilt, which also restores the saved focus. With a deeper history,
     * the last entry's cached list is shown again at its saved pageStart and then removed from
     * history. If its cache file is gone, history is cleared and openNextPage reopens the root
     * list. With an empty history nothing happens.
     */
    private void goBack() {
        if (this.navHistory.size() == 1) {
            this.startScroll(true);
            this.showHomePage();
        }
        else if (this.navHistory.size() > 1) {
            final NavState nav = (NavState)this.navHistory.lastElement();
            final Playlist loadedList = this.fetchPlaylistFile(nav.getCachePath());
            if (loadedList != null) {
                nav.id = loadedList.id;
                nav.version = loadedList.version;
                this.currentPlaylist.release();
                this.currentPlaylist = null;
                this.currentPlaylist = loadedList;
                this.navHistory.removeElementAt(this.navHistory.size() - 1);
                this.currentNav = nav;
                // reverse is true so the page slides back. restoreNav runs after loadPage because
                // loadPage resets the selection to section 0.
                this.loadPage(nav.title, true, nav.pageStart);
                this.restoreNav(nav);
            }
            else {
                this.clearNav();
                this.openNextPage();
            }
        }
    }

    /**
     * Reapplies the four saved view values in order, with the section first, so the view state and
     * focus go to the right section.
     */
    private void restoreNav(final NavState nav) {
        this.setSelectedIndex(nav.sectionIndex);
        this.getCurrentSection().setViewState(nav.viewState);
        this.getCurrentSection().setFocusIndex(nav.focusIndex);
        this.setScrollTop(nav.scrollValue);
    }

    /**
     * Returns to the home-page state: no nav, first page, listMode 0 and an empty history.
     * navHistory is null until onShow first runs, hence the null check.
     */
    private void clearNav() {
        this.currentNav = null;
        this.pageStart = 0;
        this.pageEnd = 0;
        this.listMode = 0;
        if (this.navHistory != null) {
            this.navHistory.removeAllElements();
        }
    }

    /**
     * The title is taken from currentNav, so this must only be called while a list is open, as
     * onMenuEvent checks.
     */
    private void nextPage() {
        this.loadPage(this.currentNav.title, false, this.pageEnd);
    }

    private void prevPage() {
        // A middle page shows pageSlots - 2 items and the first page pageSlots - 1, so the previous page starts
        // pageSlots - 2 back, or at 0 from the second page.
        this.loadPage(this.currentNav.title, true, this.pageStart < this.pageSlots ? 0 : this.pageStart - (this.pageSlots - 2));
    }

    /**
     * In display mode 0 the singer image is drawn first if present, otherwise the background
     * image, and otherwise the default image anchored bottom-right (anchor 40 is BOTTOM|RIGHT).
     * Other modes use only the default image. The overlay is drawn here when flag is false and in
     * paint when flag is true, so it appears once either way.
     */
    public final void paintBackground(final Graphics graphics, final boolean flag) {
        if (AppState.displayMode == 0) {
            if (AppState.singerLoader.getImage() != null) {
                graphics.drawImage(AppState.singerLoader.getImage(), 0, 0, 20);
            }
            else if (Resources.backgroundImage != null) {
                graphics.drawImage(Resources.backgroundImage, 0, 0, 20);
            }
            else if (Resources.defaultImage != null) {
                graphics.drawImage(Resources.defaultImage, this.screenWidth, this.screenHeight, 40);
            }
        }
        else if (Resources.defaultImage != null) {
            graphics.drawImage(Resources.defaultImage, this.screenWidth, this.screenHeight, 40);
        }
        if (!flag && AppState.overlayImage != null) {
            Painter.drawImageRegion(graphics, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
    }

    public final void paint(final Graphics graphics, final boolean flag) {
        graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        if (flag && AppState.overlayImage != null) {
            Painter.drawImageRegion(graphics, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
        // During the slide the sections are drawn shifted. Forward starts one screen width to the
        // left of listLayout[5] and moves right as scrollOffset grows. Backward starts one screen
        // width to the right and moves left. With a frame as wide as the screen, both end at
        // listLayout[5].
        if (this.scrolling) {
            int offset;
            if (this.scrollForward) {
                offset = Resources.listLayout[5] - AppState.screenWidth;
            }
            else {
                offset = AppState.screenWidth + Resources.listLayout[5];
            }
            graphics.translate(this.scrollOffset + offset, 0);
            if (this.searchPanelOpen) {
                this.paintSearchPanel(graphics);
            }
            else {
                this.paintSections(graphics, 0);
            }
            // Only the x translation is undone, so the dialog, toast and popup below draw at their
            // own coordinates.
            graphics.translate(-graphics.getTranslateX(), 0);
        }
        else if (this.searchPanelOpen) {
            this.paintSearchPanel(graphics);
        }
        else {
            this.paintSections(graphics, 0);
        }
        if (this.dialogShown) {
            this.dialog.paint(graphics, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
        }
        final int toastX = Resources.infoLayout[3];
        final int toastY = Resources.infoLayout[4];
        graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        // While any state is -1, a progress toast is shown with its message chosen in the order
        // resource, connect, load. Otherwise a failure toast appears only when resourceState or
        // connectState is -3.
        if (this.loadState != -1 && this.resourceState != -1 && this.connectState != -1) {
            if (this.resourceState == -3 || this.connectState == -3) {
                graphics.setClip(toastX, toastY, Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
                AppUtils.drawImage(Resources.dialogBackground, toastX, toastY, graphics);
                graphics.setColor(16777215);
                graphics.drawString("\u63d0\u793a", Resources.infoLayout[5], Resources.infoLayout[6], 33);
                graphics.drawString("\u83b7\u53d6\u6570\u636e\u5931\u8d25!", this.screenWidth / 2, toastY + Resources.dialogBackground.getHeight() / 2, 17);
            }
        }
        else {
            String message = "";
            if (this.resourceState == -1) {
                message = "\u6b63\u5728\u83b7\u53d6\u8d44\u6e90\u4fe1\u606f";
            }
            else if (this.connectState == -1) {
                message = "\u6b63\u5728\u8fde\u63a5\u8bf7\u7a0d\u540e...";
            }
            else if (this.loadState == -1) {
                message = "\u8bf7\u6c42\u5904\u7406\u4e2d";
            }
            graphics.setClip(toastX, toastY, Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
            AppUtils.drawImage(Resources.dialogBackground, toastX, toastY, graphics);
            graphics.setColor(16777215);
            graphics.drawString("\u63d0\u793a", Resources.infoLayout[5], Resources.infoLayout[6], 33);
            graphics.drawString(message, this.screenWidth / 2, toastY + Resources.dialogBackground.getHeight() / 2, 17);
        }
        if (this.auditionMenuOpen) {
            // The audition popup is a 140 by 100 box centred on screen. Its options are drawn 25
            // pixels apart starting 10 pixels below the top, and the highlighted one is green
            // (65280 is 0x00FF00).
            final int x = (this.screenWidth - 140) / 2;
            int y = (this.screenHeight - 100) / 2;
            graphics.setClip(x, y, 140, 100);
            Painter.drawNinePatch(Resources.frameImage, 5, 5, 5, 5, x, y, 140, 100, graphics);
            y += 10;
            for (int i = 0; i < RingBrowserScreen.auditionOptions.length; i++) {
                if (i == this.auditionIndex) {
                    graphics.setColor(65280);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(RingBrowserScreen.auditionOptions[i], x + 70, y + i * 25, 17);
            }
        }
    }

    /**
     * Centres the header text for the current listMode. If the mode has an icon, the icon plus a
     * 4-pixel gap is counted into the centred width. For example, a 240-pixel screen, a 20-pixel
     * icon and 80-pixel text place the icon at (240 - 104) / 2 = 68 and the text at 92. Mode 0
     * draws an empty string.
     */
    public final void paintTitle(final Graphics graphics) {
        graphics.setFont(Resources.fonts[26]);
        final int y = Resources.headerFrame.getHeight() / 2;
        graphics.setColor(16777215);
        String text = "";
        Image image = null;
        switch (this.listMode) {
            case 5: {
                text = "\u8d44\u6e90\u641c\u7d22";
                break;
            }
            case 1: {
                text = "\u70ed\u95e8\u5f69\u94c3";
                image = Resources.colorRingIcon;
                break;
            }
            case 2: {
                text = "\u94c3\u58f0\u4e0b\u8f7d";
                image = Resources.ringtoneIcon;
                break;
            }
            case 4: {
                text = "\u6709\u58f0\u8bfb\u7269";
                break;
            }
            case 3: {
                text = "\u8bd5\u542c\u4e13\u533a";
                break;
            }
        }
        int x;
        if (image != null) {
            final int n = 4 + image.getWidth();
            graphics.drawImage(image, x = (this.screenWidth - (n + Resources.fonts[26].stringWidth(text))) / 2, y, 6);
            x += n;
        }
        else {
            x = (this.screenWidth - Resources.fonts[26].stringWidth(text)) / 2;
        }
        graphics.drawString(text, x, (Resources.headerFrame.getHeight() - Resources.fontHeights[26]) / 2, 20);
    }

    /**
     * Routes one key to whatever is on top, checked in this order: busy toast, failure toast,
     * options menu, audition popup, dialog, search panel, then the list. Each layer consumes the
     * key, so the list never sees keys while a toast or popup is showing.
     */
    private void handleKey(final int n) {
        // While busy only key -7 does anything. It aborts the item-detail request if resourceState
        // is busy, and otherwise aborts the list fetch.
        if (this.resourceState == -1 || this.loadState == -1 || this.connectState == -1) {
            if (n == -7) {
                if (this.resourceState == -1) {
                    if (this.downloadTimer != null) {
                        this.downloadTimer.cancel();
                        this.downloadTimer = null;
                    }
                    if (this.downloadClient != null) {
                        this.downloadClient.disconnect();
                    }
                    if (this.downloadThread != null) {
                        this.downloadThread = null;
                    }
                    this.resourceState = -2;
                    AppState.repaintNeeded = true;
                }
                else if (this.connectState == -1) {
                    // Setting cancelled makes fetchPlaylist and run discard whatever the
                    // interrupted fetch returns. Once a list has been entered, the nav is dropped
                    // so the next entry rebuilds it.
                    this.cancelled = true;
                    if (this.listFetchTimer != null) {
                        this.listFetchTimer.cancel();
                        this.listFetchTimer = null;
                    }
                    if (this.httpClient != null) {
                        this.httpClient.disconnect();
                        this.httpClient = null;
                    }
                    if (this.enteredSubPage) {
                        this.needsRefresh = true;
                        this.currentNav = null;
                    }
                    this.connectState = -2;
                    AppState.repaintNeeded = true;
                }
                AppState.repaintNeeded = true;
            }
            return;
        }
        // The failure toast stays until key -6. Each press clears one failed state, checking
        // resourceState before connectState.
        if (this.resourceState == -3 || this.connectState == -3) {
            if (n == -6) {
                if (this.resourceState == -3) {
                    this.resourceState = -2;
                }
                else if (this.connectState == -3) {
                    this.connectState = -2;
                }
                AppState.repaintNeeded = true;
            }
            return;
        }
        if (AppState.menu.getActive()) {
            if (n == -1) {
                AppState.menu.moveUp();
            }
            else if (n == -2) {
                AppState.menu.moveDown();
            }
            else if (n == -5 || n == -6) {
                final MenuNode curNode = AppState.menu.getCurrentItem();
                if (!AppState.menu.enter() && !curNode.hasItems() && curNode.getIndex() != 86) {
                    AppState.menu.setActive(false);
                    AppState.menu.buildMenu(AppState.itemMenuItems, Resources.menuLayouts[0]);
                }
            }
            else if (n == -4 && AppState.menu.getCurrentItem().getItemCount() > 0) {
                AppState.menu.enter();
            }
            else if (n == -3) {
                AppState.menu.back();
            }
        }
        else if (this.auditionMenuOpen) {
            if (n == -1) {
                --this.auditionIndex;
                if (this.auditionIndex < 0) {
                    this.auditionIndex = RingBrowserScreen.auditionOptions.length - 1;
                }
            }
            else if (n == -2) {
                this.auditionIndex = (this.auditionIndex + 1) % RingBrowserScreen.auditionOptions.length;
            }
            else if (n == -5 || n == -6) {
                if (this.auditionItem == null) {
                    return;
                }
                this.auditionMenuOpen = false;
                // Option 1 (download) is refused with preset popup 25 when the download list is
                // full, and option 2 only closes the popup. Option 0, and option 1 when allowed,
                // go on to the charge-type request.
                switch (this.auditionIndex) {
                    case 1: {
                        if (AppState.downloadList.isFull()) {
                            AppState.popups.showPreset(25);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        this.auditionMenuOpen = false;
                        return;
                    }
                }
                // chargeType 0 uses the stream-detail request and 1 to 3 use the order-detail
                // request. Any other value only closes the popup.
                switch (this.auditionItem.chargeType) {
                    case 0: {
                        this.streamDownload(this.auditionItem);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        this.downloadSong(this.auditionItem);
                        break;
                    }
                }
            }
            else {
                this.auditionMenuOpen = false;
            }
        }
        else if (this.dialogShown) {
            // Keys -6 and -5 confirm and -7 closes, depending on dialogAction. After that switch,
            // up and down still scroll the dialog text, whatever the action was.
            switch (this.dialogAction) {
                case 0: {
                    if (n == -7) {
                        this.dialogShown = false;
                        AppState.repaintNeeded = true;
                        break;
                    }
                    if (n == -6 || n == -5) {
                        this.confirmOrder();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (n == -6 || n == -5) {
                        this.loadState = -1;
                        this.dialogShown = false;
                        AppState.repaintNeeded = true;
                        // The busy state is painted synchronously before the thread starts, so the
                        // toast is on screen while ProbeTask runs.
                        KuGouPlayer.mainCanvas.repaint();
                        KuGouPlayer.mainCanvas.serviceRepaints();
                        new Thread(new ProbeTask(this)).start();
                    }
                    else if (n == -7) {
                        this.dialogShown = false;
                        AppState.repaintNeeded = true;
                    }
                    break;
                }
                case 2: {
                    if (n == -6 || n == -5) {
                        this.dialogShown = false;
                        AppState.repaintNeeded = true;
                        break;
                    }
                    break;
                }
            }
            if (n == -1) {
                this.dialog.scrollUp();
            }
            else if (n == -2) {
                this.dialog.scrollDown();
            }
        }
        else if (this.searchPanelOpen) {
            if (n == -7) {
                this.toggleSearchPanel(false);
            }
            else {
                this.searchPanel.handleKey(n);
            }
        }
        else if (n == -6) {
            KuGouPlayer.mainCanvas.redraw();
            AppState.dialogOverlay = true;
            AppState.menu.setActive(true);
        }
        else if (n == -5) {
            this.getCurrentSection().handleKey(n);
            AppState.menu.buildMenu(AppState.itemMenuItems, Resources.menuLayouts[0]);
        }
        else if (n == -1) {
            this.getCurrentSection().handleKey(n);
        }
        else if (n == -2) {
            this.getCurrentSection().handleKey(n);
        }
        else if (n == -7) {
            this.goBack();
        }
    }

    /**
     * Runs when the order dialog is confirmed, either from handleKey or directly from
     * showItemDialog in modes 3 and 4. Mode 1 always starts the colour-ring order task. Modes 2 to
     * 5 first check download capacity and storage, then choose a task from purchaseMode. Each task
     * path sets loadState to busy and repaints before starting its thread, so the progress toast
     * is visible while the task runs.
     */
    private void confirmOrder() {
        switch (this.listMode) {
            case 1: {
                this.dialogShown = false;
                this.loadState = -1;
                AppState.repaintNeeded = true;
                KuGouPlayer.mainCanvas.repaint();
                KuGouPlayer.mainCanvas.serviceRepaints();
                new Thread(new ColorRingOrderTask(this)).start();
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                // The full-list check applies in modes 3 and 4 only when downloading
                // (auditionIndex 1), because an audition goes to the player and not the download
                // list. Mode 2 is always checked and mode 5 never is.
                if (((this.listMode == 3 || this.listMode == 4) && this.auditionIndex == 1 && AppState.downloadList.isFull()) || (this.listMode == 2 && AppState.downloadList.isFull())) {
                    AppState.popups.showPreset(25);
                    break;
                }
                // An item at least as large as the free space under rootPath is refused with
                // preset 27. When selectedItem is null the size check is skipped.
                if (this.selectedItem != null && this.selectedItem.size >= FileUtil.getAvailableSize(AppState.rootPath)) {
                    AppState.popups.showPreset(27);
                    return;
                }
                switch (this.purchaseMode) {
                    case 0: {
                        this.dialogShown = false;
                        this.loadState = -1;
                        AppState.repaintNeeded = true;
                        KuGouPlayer.mainCanvas.repaint();
                        KuGouPlayer.mainCanvas.serviceRepaints();
                        new Thread(new BrowserUrlOrderTask(this)).start();
                        break;
                    }
                    case 1: {
                        this.dialogShown = false;
                        this.loadState = -1;
                        AppState.repaintNeeded = true;
                        KuGouPlayer.mainCanvas.repaint();
                        KuGouPlayer.mainCanvas.serviceRepaints();
                        new Thread(new BrowserSmsOrderTask(this)).start();
                        break;
                    }
                    case 2: {
                        this.dialogShown = false;
                        this.loadState = -1;
                        AppState.repaintNeeded = true;
                        KuGouPlayer.mainCanvas.repaint();
                        KuGouPlayer.mainCanvas.serviceRepaints();
                        new Thread(new BrowserTwoStepOrderTask(this)).start();
                        break;
                    }
                    // purchaseMode 3 places no server order: the item is added at once, and one of
                    // two confirmation texts is chosen by mode and auditionIndex. If addRingToList
                    // returns false no popup appears. dialogAction 2 leaves only dismissal.
                    case 3: {
                        this.dialogShown = false;
                        if (this.addRingToList(this.selectedItem)) {
                            if (this.listMode == 3 || this.listMode == 4) {
                                if (this.auditionIndex == 0) {
                                    AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u514d\u8d39\u97f3\u4e50\u300c" + this.selectedItem.songName + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u8bd5\u542c\u5217\u8868", "\u786e\u5b9a", null, 26));
                                }
                                else {
                                    AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u514d\u8d39\u97f3\u4e50\u300c" + this.selectedItem.songName + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868", "\u786e\u5b9a", null, 26));
                                }
                            }
                            else {
                                AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u514d\u8d39\u97f3\u4e50\u300c" + this.selectedItem.songName + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868", "\u786e\u5b9a", null, 26));
                            }
                        }
                        this.dialogAction = 2;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * If a Download record already exists for this song id and charge type, its saved URL and path
     * are queued again and no request is made. Otherwise an order-detail request starts on a new
     * thread. resourceState goes busy before the lookup, and the cached path sets it back to idle.
     * An exception from the lookup is printed and the request path is taken.
     */
    private void downloadSong(final Song song) {
        this.resourceState = -1;
        final Download download = new Download();
        try {
            if (download.findCached(song.id, String.valueOf(song.chargeType))) {
                System.out.println("\u76f4\u63a5\u4e0b\u8f7d\u4e86");
                this.resourceState = -2;
                AppState.repaintNeeded = true;
                final Download cached = download.cached;
                final String savePath = cached.savePath;
                System.out.println("save_" + savePath);
                final DownloadJob task = new DownloadJob(cached.url, savePath, true);
                if (AppUtils.handleResult(AppState.downloadList, task)) {
                    AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u300c" + cached.name + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868(\u4e00\u5929\u5185\u591a\u6b21\u4e0b\u8f7d\u540c\u4e00\u94c3\u58f0\u5c06\u4e0d\u4f1a\u91cd\u590d\u6263\u8d39,\u672c\u6b21\u4e0b\u8f7d\u514d\u8d39)", "\u786e\u5b9a", null, 26));
                }
                return;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        // An existing client is disconnected and reused, so a new detail request ends any earlier
        // one on the same connection.
        if (this.downloadClient != null) {
            this.downloadClient.disconnect();
        }
        else {
            this.downloadClient = new HttpFetcher();
        }
        final ConnectionTimeoutTask timeoutWatch = new ConnectionTimeoutTask(this);
        this.downloadTimer = new Timer();
        // The 30-second watchdog task holds this screen. handleKey cancels the timer when the user
        // aborts.
        this.downloadTimer.schedule(timeoutWatch, 30000L);
        // The same fixed device and version parameters are appended here as in fetchPlaylist.
        final String fullUrl = String.valueOf(song.url) + "&imei=" + AppState.imei + "&ver=" + 23200 + "&os=" + 12 + "&rptc=" + 143 + "&sp=" + 1;
        (this.downloadThread = new Thread(new ResponseParseTask(this, fullUrl))).setPriority(10);
        this.downloadThread.start();
    }

    /**
     * Shows selectedItem's order message in a TextBox of at most 100 characters. Constraint 131072
     * is TextField.UNEDITABLE, so the text cannot be changed. Command types 2 and 4 are BACK and
     * OK, and OrderListener receives both together with the handler. selectedItem must be set
     * before this is called.
     */
    public final void showOrderEditor(final SmsSender handler) {
        this.cancelCommand = new Command("\u53d6\u6d88", 2, 0);
        this.okCommand = new Command("\u8ba2\u8d2d", 4, 0);
        this.inputBox = new TextBox("\u5185\u5bb9:", this.selectedItem.message, 100, 131072);
        this.inputBox.addCommand(this.cancelCommand);
        this.inputBox.addCommand(this.okCommand);
        this.inputBox.setCommandListener(new OrderListener(this, handler));
        KuGouPlayer.display.setCurrent(this.inputBox);
    }

    /**
     * Saves a Download record for the item, then either queues the file or, for an audition, hands
     * it to the player. Mode 2 saves under ringtoneDir and other modes under musicDir, as
     * songName.format with both parts passed through fileNamePart. Returns true when the download
     * job was accepted or the audition started.
     */
    private boolean addRingToList(final OrderDetail doc) {
        final String listPath = (this.listMode == 2) ? AppState.ringtoneDir : AppState.musicDir;
        final String savePath = String.valueOf(AppState.rootPath) + listPath + fileNamePart(doc.songName) + "." + fileNamePart(doc.format);
        String downloadUrl;
        // Without downloadAddress the plain url is used. Otherwise the characters after the first
        // eight are hex-decoded and XOR-ed with AppState.imei.
        if (doc.downloadAddress == null) {
            downloadUrl = doc.url;
        }
        else {
            final String temp = doc.downloadAddress.substring(8);
            downloadUrl = xorDecode(AppState.imei, hexToBytes(temp));
        }
        try {
            // The record id is the text between "ID=" and "&packid" in the URL. If "&packid" is
            // missing, substring throws and no record is saved, but queuing below still happens.
            final Download record = new Download(downloadUrl.substring(downloadUrl.indexOf("ID=") + 3, downloadUrl.indexOf("&packid")), new StringBuffer(String.valueOf(doc.msgCode)).toString(), downloadUrl, doc.songName, savePath);
            record.save(record);
            System.out.println("id=" + downloadUrl.substring(downloadUrl.indexOf("ID=") + 3, downloadUrl.indexOf("&packid")));
            System.out.println("stat:" + doc.status);
            System.out.println("price:" + doc.price);
            System.out.println("msg=" + doc.msgCode);
            System.out.println("downloadUrl=" + downloadUrl);
        }
        catch (final Exception ex) {}
        // In modes 3 and 4 the popup choice decides. Option 1 queues the download. Option 0 adds
        // the song to the recent list, switches to the "auditions*" list and restarts playback at
        // index 0, unless that entry is already the current song. Other option values return
        // false.
        if (this.listMode == 3 || this.listMode == 4) {
            switch (this.auditionIndex) {
                case 1: {
                    final DownloadJob queuedDownload = new DownloadJob(downloadUrl, savePath, true);
                    queuedDownload.setInfo(doc.songName, doc.singerName, doc.price, doc.size);
                    if (AppUtils.handleResult(AppState.downloadList, queuedDownload)) {
                        return true;
                    }
                    return false;
                }
                case 0: {
                    final LibrarySong auditionSong = new LibrarySong(downloadUrl);
                    auditionSong.setTitle(doc.songName);
                    auditionSong.setFormat(doc.format);
                    auditionSong.setFileName(doc.songName);
                    auditionSong.setArtist(doc.singerName);
                    this.songList.addRecent(auditionSong);
                    this.songList.selectList("auditions*", 5);
                    final LibrarySong firstAudition = (LibrarySong)this.songList.getCurrentList().elementAt(0);
                    if (!firstAudition.equals(this.songList.getCurrentSong())) {
                        this.songList.releasePlayer();
                        this.songList.playAt(0);
                    }
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
        else {
            final DownloadJob queuedDownload = new DownloadJob(downloadUrl, savePath, true);
            queuedDownload.setInfo(doc.songName, doc.singerName, doc.price, doc.size);
            if (AppUtils.handleResult(AppState.downloadList, queuedDownload)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Ignored during the slide. The key is recorded twice: readyKey for a single handleKey call,
     * and pendingKey so tick can turn a long hold into a repeat.
     */
    protected final void onKeyPressed(final int n) {
        if (this.scrolling) {
            return;
        }
        this.readyKey = n;
        this.pendingKey = n;
        this.holdCount = 0;
        this.heldKey = 0;
    }

    /**
     * Releasing before longPressTicks have passed records the key in lastKey. A release always
     * stops any repeat.
     */
    protected final void onKeyReleased() {
        if (this.holdCount < AppState.longPressTicks) {
            this.lastKey = this.pendingKey;
        }
        this.heldKey = 0;
        this.holdCount = 0;
        this.pendingKey = 0;
    }

    /**
     * The offset starts at 0 and the full repaint redraws the whole screen for the slide. tick
     * moves the offset forward or backward according to dir.
     */
    private void startScroll(final boolean dir) {
        AppState.fullRepaint = true;
        this.scrollOffset = 0;
        this.scrolling = true;
        this.scrollForward = dir;
    }

    /**
     * Replaces the screen with one page of currentPlaylist starting at pageNumber, sliding in from
     * the side that reverse selects. A negative pageNumber is clamped to 0. currentPlaylist must
     * be set before this is called.
     */
    private void loadPage(String pageTitle, final boolean reverse, int pageNumber) {
        if (pageTitle != null) {
            // Titles longer than 10 characters keep their first 8 plus "...": a 12-character title
            // becomes 11 characters.
            pageTitle = pageTitle.length() > 10 ? (pageTitle.substring(0, 8) + "...") : pageTitle;
        }
        this.startScroll(reverse);
        this.pageStart = Math.max(0, pageNumber);
        this.clearSections();
        int slotsLeft = this.pageSlots;
        boolean havePrevItem = false;
        // Each navigation row uses up one of the pageSlots. Example: pageSlots 8, pageStart 8, 20 items.
        // The previous row leaves 7 slots. 20 > 15 adds a next row and leaves 6. So pageEnd is 14
        // and the page shows items 8 to 13.
        if (this.pageStart != 0) {
            havePrevItem = true;
            --slotsLeft;
        }
        boolean showPageInfo = false;
        if (this.currentPlaylist.items.size() > this.pageStart + slotsLeft) {
            showPageInfo = true;
            --slotsLeft;
        }
        this.pageEnd = Math.min(this.currentPlaylist.items.size(), this.pageStart + slotsLeft);
        this.setViewport(0, this.headerHeight, this.screenWidth, this.listHeight);
        TextRow header = null;
        // Modes 1 to 4 get the page title as a header. Mode 5 adds the search banner section first
        // and uses a fixed header. Mode 0 gets no header.
        switch (this.listMode) {
            case 1: {
                header = new TextRow(pageTitle, Resources.titleBar, this.screenWidth, this.titleHeight);
                header.setAlign(3);
                break;
            }
            case 2: {
                header = new TextRow(pageTitle, Resources.titleBar, this.screenWidth, this.titleHeight);
                header.setAlign(3);
                break;
            }
            case 3:
            case 4: {
                header = new TextRow(pageTitle, Resources.titleBar, this.screenWidth, this.titleHeight);
                header.setAlign(3);
                break;
            }
            case 5: {
                final ItemContainer bannerRows = new ItemContainer(this.screenWidth, this.screenHeight);
                bannerRows.setBackground(Resources.itemBackground);
                bannerRows.addItem(new TextRow("", Resources.searchBanner, Resources.searchBanner.getWidth(), Resources.searchBanner.getHeight() + 10));
                final ListSection listSection = new ListSection(null, bannerRows, this.screenWidth, this.screenHeight);
                listSection.setFrame(Resources.frameImage, Resources.frameHighlight);
                this.addSection(listSection);
                header = new TextRow("\u641c\u7d22\u7ed3\u679c", Resources.titleBar, this.screenWidth, this.titleHeight);
                header.setAlign(3);
                break;
            }
        }
        final ItemContainer sectionRows = new ItemContainer(this.screenWidth, this.screenHeight);
        sectionRows.setBackground(Resources.itemBackground);
        if (havePrevItem) {
            sectionRows.addItem(RingBrowserScreen.prevPageItem);
        }
        for (int i = this.pageStart; i < this.pageEnd; ++i) {
            final Song ms = (Song)this.currentPlaylist.items.elementAt(i);
            ms.width = this.screenWidth;
            ms.height = this.itemHeight;
            sectionRows.addItem(ms);
        }
        if (showPageInfo) {
            sectionRows.addItem(RingBrowserScreen.nextPageItem);
        }
        final ListSection listSection = new ListSection(header, sectionRows, this.screenWidth, this.screenHeight);
        listSection.setFrame(Resources.frameImage, Resources.frameHighlight);
        // Every page except search results uses view state 2, the same view state the search panel
        // sets.
        if (this.listMode != 5) {
            listSection.setViewState(2);
        }
        this.addSection(listSection);
        // Selecting section 0 resets focus, which is why goBack restores its saved view only after
        // this call.
        this.setSelectedIndex(0);
        AppState.repaintNeeded = true;
    }

    /**
     * Reads and parses a cached list file. Returns null if the path is null, the file cannot be
     * opened or read, parsing fails, the status is non-zero or the list is empty. Callers treat
     * null as a reason to fetch from the server.
     */
    private Playlist fetchPlaylistFile(final String listFile) {
        if (listFile == null) {
            return null;
        }
        // readFile reports the file length in len[0], and that sizes the read buffer.
        final int[] len = new int[1];
        final InputStream stream = FileUtil.readFile(listFile, len);
        if (stream == null) {
            return null;
        }
        final byte[] xml = new byte[len[0]];
        try {
            stream.read(xml);
            stream.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(xml);
        try {
            final Playlist list = PlaylistParser.parse(inputStream);
            if (list == null) {
                return null;
            }
            if (list.status != 0) {
                return null;
            }
            if (list.items.size() > 0) {
                return list;
            }
        }
        catch (final Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so preloadLists and run never use httpClient at the same time. It appends fixed
     * query parameters, arms a 30-second ConnectionCloseTask, fetches and parses. cancelled is
     * checked before and after the blocking fetch, so an abort discards the result. Any exception
     * cancels the timer and returns null.
     */
    public final synchronized Playlist fetchPlaylist(final String url, final String cacheFile) {
        final String fullUrl = String.valueOf(url) + "&imei=" + AppState.imei + "&ver=" + 23200 + "&os=" + 12 + "&rptc=" + 143 + "&sp=" + 1;
        if (this.httpClient == null) {
            this.httpClient = new HttpFetcher();
        }
        if (this.cancelled) {
            return null;
        }
        final ConnectionCloseTask timeoutWatch = new ConnectionCloseTask(this);
        this.listFetchTimer = new Timer();
        this.listFetchTimer.schedule(timeoutWatch, 30000L);
        if (this.cancelled) {
            return null;
        }
        try {
            this.httpClient.fetch(fullUrl, AppState.accessPoint);
            this.listFetchTimer.cancel();
            if (this.cancelled) {
                return null;
            }
            if (!this.httpClient.isLoaded()) {
                return null;
            }
            final ByteArrayInputStream in = new ByteArrayInputStream(this.httpClient.getData());
            final Playlist loadedList = PlaylistParser.parse(in);
            in.close();
            if (loadedList == null) {
                return null;
            }
            new StringBuffer("old:").append((this.currentNav == null) ? "" : this.currentNav.version).toString();
            // A list with non-zero status is returned without being cached, so run can react to
            // its status.
            if (loadedList.status != 0) {
                return loadedList;
            }
            // Only lists with items are written to the cache. A list with extras but no items is
            // returned uncached, and one with neither is released and null is returned.
            if (loadedList.items != null && loadedList.items.size() > 0) {
                FileUtil.writeFile(cacheFile, this.httpClient.getData());
            }
            else if (loadedList.extras == null || loadedList.extras.size() <= 0) {
                if (loadedList != null) {
                    loadedList.release();
                }
                return null;
            }
            // The buffered response is cleared only after a successful parse and any cache write,
            // because writeFile needs that data.
            this.httpClient.clear();
            new StringBuffer("new:").append(loadedList.version).toString();
            new StringBuffer("ID:").append(loadedList.id).toString();
            return loadedList;
        }
        catch (final Exception e) {
            e.printStackTrace();
            if (this.listFetchTimer != null) {
                this.listFetchTimer.cancel();
            }
            return null;
        }
    }

    /**
     * Follows the same cache-then-request flow as downloadSong. Here the request goes to
     * SongStreamTask, exceptions from the lookup are ignored, and the URL gets mType 1 in mode 1
     * or 2 otherwise, plus type=2, instead of the device parameters.
     */
    private void streamDownload(final Song song) {
        this.resourceState = -1;
        final Download download = new Download();
        try {
            if (download.findCached(song.id, String.valueOf(song.chargeType))) {
                System.out.println("\u76f4\u63a5\u4e0b\u8f7d\u4e86");
                this.resourceState = -2;
                AppState.repaintNeeded = true;
                final Download cached = download.cached;
                final String savePath = cached.savePath;
                System.out.println("save_" + savePath);
                final DownloadJob task = new DownloadJob(cached.url, savePath, true);
                if (AppUtils.handleResult(AppState.downloadList, task)) {
                    AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u97f3\u4e50\u300c" + cached.name + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868(\u672c\u6b21\u4e0b\u8f7d\u514d\u8d39)", "\u786e\u5b9a", null, 26));
                }
                return;
            }
        }
        catch (final Exception ex) {}
        if (this.downloadClient != null) {
            this.downloadClient.disconnect();
        }
        else {
            this.downloadClient = new HttpFetcher();
        }
        final ConnectionTimeoutTask timeoutWatch = new ConnectionTimeoutTask(this);
        this.downloadTimer = new Timer();
        this.downloadTimer.schedule(timeoutWatch, 30000L);
        final String fullUrl = String.valueOf(song.url) + "&mType=" + ((this.listMode == 1) ? "1" : "2") + "&type=2";
        (this.downloadThread = new Thread(new SongStreamTask(this, fullUrl))).setPriority(10);
        this.downloadThread.start();
    }

    public final void tick() {
        // The queued press is handled before any repeat tracking, so a press always acts once
        // before it can start repeating.
        if (this.readyKey != 0) {
            this.handleKey(this.readyKey);
            this.readyKey = 0;
        }
        // A key held past the repeat delay becomes a repeating key
        if (this.pendingKey != 0) {
            // The post-increment means the repeat starts on the tick after holdCount passes
            // longPressTicks. With a delay of 3, the fifth tick of holding turns the key into
            // heldKey.
            if (this.holdCount++ > AppState.longPressTicks) {
                this.heldKey = this.pendingKey;
                this.pendingKey = 0;
            }
        }
        else if (this.lastKey != 0) {
            this.lastKey = 0;
        }
        else if (this.heldKey != 0) {
            // Repeats only scroll. Up and down move the menu, the dialog or the popup, or the list
            // when no list fetch is running. The search panel gets any repeating key except -7.
            int key = this.heldKey;
            if (AppState.menu.getActive()) {
                if (key == -1) {
                    AppState.menu.moveUp();
                }
                else if (key == -2) {
                    AppState.menu.moveDown();
                }
            }
            else if (this.dialogShown) {
                if (key == -1) {
                    this.dialog.scrollUp();
                }
                else if (key == -2) {
                    this.dialog.scrollDown();
                }
            }
            else if (this.auditionMenuOpen) {
                if (key == -1) {
                    --this.auditionIndex;
                    if (this.auditionIndex < 0) {
                        this.auditionIndex = RingBrowserScreen.auditionOptions.length - 1;
                    }
                }
                else if (key == -2) {
                    this.auditionIndex = (this.auditionIndex + 1) % RingBrowserScreen.auditionOptions.length;
                }
            }
            else if (this.connectState == -2) {
                if (this.searchPanelOpen) {
                    if (key != -7) {
                        this.searchPanel.handleKey(key);
                    }
                }
                else if (key == -1) {
                    this.getCurrentSection().handleKey(key);
                }
                else if (key == -2) {
                    this.getCurrentSection().handleKey(key);
                }
            }
        }
        // The whole slide runs inside this call, repainting synchronously on every step. Each step
        // moves width / slideSteps pixels, so a 240-pixel frame and 8 steps take 8 repaints of 30
        // pixels. The step must be at least 1 pixel for the loop to end.
        while (this.scrolling) {
            final int width = Resources.listFrame.getWidth();
            if (this.scrollForward) {
                this.scrollOffset += width / AppState.slideSteps;
                if (this.scrollOffset >= width) {
                    AppState.fullRepaint = true;
                    this.scrolling = false;
                    this.scrollOffset = width;
                }
            }
            else {
                this.scrollOffset -= width / AppState.slideSteps;
                if (this.scrollOffset <= -width) {
                    AppState.fullRepaint = true;
                    this.scrolling = false;
                    this.scrollOffset = -width;
                }
            }
            AppState.repaintNeeded = true;
            KuGouPlayer.mainCanvas.repaint();
            KuGouPlayer.mainCanvas.serviceRepaints();
        }
    }

    /**
     * Returns -1 on the home page before a list has been entered, and otherwise the depth stored
     * in currentNav.
     */
    public final int getNavLevel() {
        if (this.needsRefresh && this.currentNav == null) {
            return -1;
        }
        return this.currentNav.level;
    }

    /**
     * Background loop: it sleeps one second while nothing is queued, otherwise pops the newest
     * NavState and fetches its list. Only entries still marked pending change the screen; any
     * other result is just released. It runs forever on the thread started by the constructor.
     */
    @Override
    public final void run() {
        while (true) {
            if (this.pendingNav.isEmpty()) {
                try {
                    Thread.sleep(1000L);
                    continue;
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            final NavState nav = (NavState)this.pendingNav.pop();
            if (nav.pending) {
                this.connectState = -1;
            }
            KuGouPlayer.mainCanvas.repaint();
            KuGouPlayer.mainCanvas.serviceRepaints();
            final Playlist fetchedList = this.fetchPlaylist(nav.buildUrl(this.totalCount), nav.getCachePath());
            if (nav.pending) {
                if (fetchedList != null) {
                    // Status 0 with items shows page 0 of the new list, pushing the current nav to
                    // history only if it is shallower, so reloading the same level adds no entry.
                    // Status 0 without items, and status 1, just end the busy state. Any other
                    // status, or a null result, shows the failure toast unless the fetch was
                    // cancelled.
                    switch (fetchedList.status) {
                        case 0: {
                            if (fetchedList.items.size() > 0) {
                                nav.id = fetchedList.id;
                                nav.version = fetchedList.version;
                                if (this.currentPlaylist != null) {
                                    this.currentPlaylist.release();
                                    this.currentPlaylist = null;
                                }
                                this.currentPlaylist = fetchedList;
                                if (this.currentNav != null && this.currentNav.level < nav.level) {
                                    this.navHistory.addElement(this.currentNav);
                                }
                                this.currentNav = nav;
                                this.loadPage(nav.title, true, 0);
                            }
                            this.connectState = -2;
                            break;
                        }
                        case 1: {
                            fetchedList.release();
                            this.connectState = -2;
                            break;
                        }
                        default: {
                            if (nav.pending) {
                                this.connectState = -3;
                            }
                            if (this.cancelled) {
                                this.connectState = -2;
                            }
                            if (this.enteredSubPage) {
                                this.needsRefresh = true;
                                this.currentNav = null;
                            }
                            break;
                        }
                    }
                }
                else {
                    if (nav.pending) {
                        this.connectState = -3;
                    }
                    if (this.cancelled) {
                        this.connectState = -2;
                    }
                    if (this.enteredSubPage) {
                        this.needsRefresh = true;
                        this.currentNav = null;
                    }
                }
                // cancelled is cleared only after a pending entry has been handled, so one abort
                // discards exactly one fetch result.
                this.cancelled = false;
            }
            else if (fetchedList != null) {
                fetchedList.release();
            }
            // Clearing pending here lets a later reload push the same NavState again.
            nav.pending = false;
            AppState.repaintNeeded = true;
        }
    }

    /**
     * Clears key state first, so a key that opened the menu does not carry over. "into" closes the
     * menu and dispatches on the item index: 86 switches the canvas to state 10, and 84, 85 and 87
     * act as the fire key on the list. Any other index goes to ImageFont.onCommand with the
     * player.
     */
    public final void onMenuEvent(final String s, final MenuNode menuNode) {
        this.resetKeys();
        if (s.equals("backto root")) {
            return;
        }
        if (s.equals("toggle mark")) {
            ImageFont.toggleSelection(menuNode);
            return;
        }
        if (s.equals("into")) {
            AppState.menu.setActive(false);
            final int id = menuNode.getIndex();
            switch (id) {
                case 86: {
                    KuGouPlayer.mainCanvas.setState(10);
                    break;
                }
                case 85: {
                    this.handleKey(-5);
                    break;
                }
                case 87: {
                    this.handleKey(-5);
                    break;
                }
                case 84: {
                    this.handleKey(-5);
                    break;
                }
                case 66: {
                    // The home page (no current list) is a single page: paging leaves it as it is.
                    if (this.currentNav != null) {
                        this.nextPage();
                    }
                    break;
                }
                case 67: {
                    if (this.currentNav != null) {
                        this.prevPage();
                    }
                    break;
                }
                case 69: {
                    // Command 69 reloads the current list by queuing it as a pending entry. On the
                    // home page it fetches the home lists again.
                    if (this.currentNav == null) {
                        new Thread() {
                            public void run() {
                                preloadLists();
                            }
                        }.start();
                        break;
                    }
                    this.currentNav.pending = true;
                    this.pendingNav.push(this.currentNav);
                    break;
                }
                default:
                    ImageFont.onCommand(id, this.songList);
                    break;
            }
        }
    }

    public final boolean isRefreshNeeded() {
        return this.needsRefresh;
    }

    /**
     * True only when nothing is fetching or ordering and no dialog, search panel or audition popup
     * is open.
     */
    public final boolean isIdle() {
        return this.connectState == -2 && this.resourceState == -2 && this.loadState == -2 && !this.dialogShown && !this.searchPanelOpen && !this.auditionMenuOpen;
    }

    public final boolean hasError() {
        return this.connectState == -3 || this.resourceState == -3;
    }

    public final boolean isDialogShown() {
        return this.dialogShown;
    }

    public final boolean isLoading() {
        return this.loadState == -1;
    }

    /**
     * Forgets every key state, so a press made before a menu or a form neither fires again nor
     * repeats afterwards.
     */
    private void resetKeys() {
        this.holdCount = 0;
        this.heldKey = 0;
        this.lastKey = 0;
        this.readyKey = 0;
        this.pendingKey = 0;
    }

    /**
     * Handles scrolling and selection events from the list sections.
     */
    public final void onEvent(final Widget widget, final String action, final Object anObject) {
        // Section 0 is the banner. Moving down past it selects the next section, and moving up
        // from it scrolls the view to headerHeight.
        if (this.getSelectedIndex() == 0) {
            if (action.equals("none_next")) {
                this.sectionIndex = Math.min(this.sections.size() - 1, 1 + this.sectionIndex);
            }
            else if (action.equals("none_prev")) {
                this.setScrollTop(this.headerHeight);
            }
        }
        else if (this.getSelectedIndex() == this.sections.size() - 1) {
            if (action.equals("none_prev")) {
                this.sectionIndex = Math.max(0, this.sectionIndex - 1);
                this.getCurrentSection().focusLast();
            }
        }
        else {
            if (action.equals("none_prev")) {
                this.sectionIndex = Math.max(0, this.sectionIndex - 1);
                this.getCurrentSection().focusLast();
            }
            else if (action.equals("none_next")) {
                // After moving into the next section, the view scrolls by however far its focused
                // row hangs below the list. With a header of 30, a list height of 260 and a row
                // ending at 300, it scrolls by -10.
                this.sectionIndex = Math.min(this.sections.size() - 1, this.sectionIndex + 1);
                final Widget next = ((ListSection)this.sections.elementAt(this.sectionIndex)).getFocusedItem();
                if (next.y + next.height > headerHeight + listHeight) {
                    this.scrollBy(headerHeight + listHeight - (next.y + next.height));
                }
            }
        }
        if (action.equals("over_screen")) {
            // The section sends the scroll amount it needs as an Integer.
            this.scrollBy(((Integer)anObject).intValue());
        }
        else if (action.equals("enter")) {
            final TextRow it = this.getCurrentSection().getFocusedItem();
            if (it == null) {
                return;
            }
            if (it instanceof Song) {
                final Song ms = (Song)it;
                this.purchaseMode = ms.chargeType;
                // A row of kind 1 is a "more" row. The selected home section sets listMode:
                // section 1 gives 2, section 2 gives 1, and sections 3 and 4 keep their own
                // number.
                if (ms.kind == 1) {
                    this.enteredSubPage = true;
                    switch (this.getSelectedIndex()) {
                        case 1:
                            this.listMode = 2;
                            break;
                        case 2:
                            this.listMode = 1;
                            break;
                        case 3:
                            this.listMode = 3;
                            break;
                        case 4:
                            this.listMode = 4;
                            break;
                        default:
                            break;
                    }
                    this.openNextPage();
                }
                else {
                    if (this.listMode == 0) {
                        this.enteredSubPage = true;
                        switch (this.getSelectedIndex()) {
                            case 1:
                                this.listMode = 2;
                                break;
                            case 2:
                                this.listMode = 1;
                                break;
                            case 3:
                                this.listMode = 3;
                                break;
                            case 4:
                                this.listMode = 4;
                                break;
                            default:
                                break;
                        }
                    }
                    // Free .mp3 rows in modes 2 and 5 are queued straight away with no order step.
                    // The file name is the row text after its first separator character; when
                    // there is none, indexOf gives -1 and the whole text is used.
                    if ((this.listMode == 2 || this.listMode == 5) && ms.url.endsWith(".mp3")) {
                        String name = ms.text.substring(ms.text.indexOf("\u3001") + 1);
                        final String savePath = String.valueOf(AppState.rootPath) + AppState.ringtoneDir + fileNamePart(name) + ".mp3";
                        final String downloadUrl = ms.url;
                        final DownloadJob freeRingTask = new DownloadJob(downloadUrl, savePath, true);
                        if (AppUtils.handleResult(AppState.downloadList, freeRingTask)) {
                            AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u514d\u8d39\u94c3\u58f0\u300c" + name + "\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868", "\u786e\u5b9a", null, 26));
                        }
                    }
                    else if (this.listMode == 3 || this.listMode == 4) {
                        this.auditionMenuOpen = true;
                        this.auditionIndex = 0;
                        this.auditionItem = ms;
                    }
                    else {
                        // Any other Song is requested by its charge type, the same way as the
                        // audition popup: 0 uses the stream request and 1 to 3 the order request.
                        switch (this.purchaseMode) {
                            case 0:
                                this.streamDownload(ms);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                this.downloadSong(ms);
                                break;
                        }
                    }
                }
            }
            else if (it.text.equals("")) {
                this.toggleSearchPanel(true);
            }
            else if (it.text.equals(RingBrowserScreen.prevPageItem.text)) {
                this.prevPage();
            }
            else if (it.text.equals(RingBrowserScreen.nextPageItem.text)) {
                this.nextPage();
            }
        }
    }

    /**
     * Builds a Form with one 50-character TextField filled with the last search text. Command
     * types 4 and 2 are OK and BACK. SearchCommandListener receives both commands along with the
     * display and the screen to return to.
     */
    public final void showSearchForm(final Display display, final Displayable returnScreen) {
        this.resetKeys();
        this.searchForm = new Form("\u8bf7\u8f93\u5165\u8981\u641c\u7d22\u7684\u5185\u5bb9");
        this.okCommand = new Command("\u786e\u5b9a", 4, 0);
        this.cancelCommand = new Command("\u53d6\u6d88", 2, 1);
        this.searchForm.addCommand(this.okCommand);
        this.searchForm.addCommand(this.cancelCommand);
        this.searchForm.setCommandListener(new SearchCommandListener(this, display, returnScreen));
        this.searchField = new TextField(null, this.searchText, 50, 0);
        this.searchForm.append(this.searchField);
        display.setCurrent(this.searchForm);
    }

    /**
     * Opening builds the panel: a title, an entry row showing searchText, and one row per hint,
     * placed 40 pixels down and 250 high with its own listener. Closing also clears the nav and
     * rebuilds the home page, so leaving search always returns home.
     */
    private void toggleSearchPanel(final boolean open) {
        this.searchPanelOpen = open;
        if (open) {
            final TextRow titleRow = new TextRow("\u641c\u7d22", Resources.titleBar, this.screenWidth, this.titleHeight);
            titleRow.setAlign(3);
            final ItemContainer sectionRows = new ItemContainer(this.screenWidth, this.screenHeight);
            sectionRows.setBackground(Resources.itemBackground);
            (this.searchItem = new TextRow(null, Resources.searchBox, this.screenWidth, 40)).setSubText(this.searchText);
            this.searchItem.setArrowType(0);
            this.searchItem.setAlign(3);
            sectionRows.addItem(this.searchItem);
            for (int i = 0; i < this.searchHints.length; ++i) {
                final TextRow hint = new TextRow(this.searchHints[i], null, this.screenWidth, 40);
                hint.setAlign(3);
                sectionRows.addItem(hint);
            }
            (this.searchPanel = new ListSection(titleRow, sectionRows, this.screenWidth, this.screenHeight)).setFrame(Resources.frameImage, Resources.frameHighlight);
            this.searchPanel.setBounds(0, 40, this.screenWidth, 250);
            this.searchPanel.y = 40;
            this.searchPanel.setActive(true);
            this.searchPanel.setScrollBar(false);
            this.searchPanel.setViewState(2);
            this.searchPanel.setListener(new SearchPanelListener(this));
        }
        else {
            this.panelBackground = null;
            this.clearNav();
            this.showHomePage();
        }
    }

    private void paintSearchPanel(final Graphics graphics) {
        this.searchPanel.paint(graphics);
    }

    /**
     * Blank or null text is rejected with a popup. Type 2 and type 3 pick between two search
     * endpoints; for any other type searchUrl stays null when passed to SearchTask. The history
     * restarts with searchNav holding the current view, so back from the results returns to it.
     */
    public final void search(final String text, final String s, final int type) {
        if (text == null || text.trim().equals("")) {
            AppState.popups.show(new AlertDialog("\u63d0\u793a", "\u8bf7\u8f93\u5165\u5173\u952e\u5b57", "\u786e\u5b9a", null, 26));
            return;
        }
        final String suffix = "";
        String searchUrl = null;
        switch (type) {
            case 2: {
                searchUrl = "http://m.ringtones.example/EntCenter/Player/RingSearch.aspx?keyword=" + UrlEncoder.encode(text, "UTF-8") + suffix;
                break;
            }
            case 3: {
                searchUrl = "http://m.ringtones.example/EntCenter/MusicDown/MusicList.aspx?keyword=" + UrlEncoder.encode(text, "UTF-8") + suffix;
                break;
            }
        }
        this.navHistory.removeAllElements();
        this.currentNav = this.searchNav;
        this.currentNav.title = "\u641c\u7d22\u7ed3\u679c";
        this.currentNav.sectionIndex = this.getSelectedIndex();
        this.currentNav.viewState = this.getCurrentSection().getViewState();
        this.currentNav.focusIndex = this.getCurrentSection().getFocusIndex();
        this.currentNav.scrollValue = this.getScrollTop();
        this.navHistory.addElement(this.currentNav);
        this.connectState = -1;
        KuGouPlayer.mainCanvas.repaint();
        KuGouPlayer.mainCanvas.serviceRepaints();
        new Thread(new SearchTask(this, searchUrl, type)).start();
    }

    // Decodes the obfuscated download URL by XOR-ing it with the key
    private static String xorDecode(final String key, final byte[] data) {
        String out = null;
        // A null or empty key or data gives null.
        if (key == null || data == null || key.length() <= 0 || data.length <= 0) {
            return out;
        }
        try {
            final byte[] keys = key.getBytes();
            final byte[] buf = data;
            int kidx = 0;
            // The key repeats over the data: with a 3-byte key, data byte 3 uses key byte 0 again.
            // The data array itself is overwritten.
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) (buf[i] ^ keys[kidx++ % keys.length]);
            }
            return new String(buf, "UTF-8");
        } catch (final Exception ex) {
            ex.printStackTrace();
            return out;
        }
    }

    // Keeps a name received from the server to a single path component
    private static String fileNamePart(final String name) {
        if (name == null) {
            return name;
        }
        // Both kinds of slash become underscores, so "a/b\c" becomes "a_b_c".
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Turns pairs of hex digits into bytes, in either case: "A0ff" gives 0xA0 and 0xFF. An odd
     * final digit is dropped. A character outside 0-9 and a-f makes indexOf return -1, which
     * changes that byte without raising an exception.
     */
    private static byte[] hexToBytes(final String hex) {
        byte[] out = null;
        if (hex == null || hex.length() <= 0) {
            return out;
        }
        try {
            final String hlower = hex.toLowerCase();
            final int hlen = hlower.length();
            final byte[] bout = new byte[hlen / 2];
            final char[] chars = hlower.toCharArray();
            for (int i = 0; i < bout.length; ++i) {
                bout[i] = (byte) (("0123456789abcdef".indexOf(chars[i << 1]) << 4) | "0123456789abcdef".indexOf(chars[(i << 1) + 1]));
            }
            return bout;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return out;
        }
    }

    /**
     * These static accessors let helper tasks and listeners reach this screen's private fields.
     * Several setters ignore their argument and store a fixed value.
     */
    static OrderReply getOrderReply(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.orderReply;
    }

    static void setDialog(final RingBrowserScreen ringBrowserScreen, final AlertDialog dialog) {
        ringBrowserScreen.dialog = dialog;
    }

    static void setDialogAction(final RingBrowserScreen ringBrowserScreen, final int dialogAction) {
        ringBrowserScreen.dialogAction = dialogAction;
    }

    /**
     * Always sets the state to idle, whatever value is passed.
     */
    static void resetLoadState(final RingBrowserScreen ringBrowserScreen, final int loadState) {
        ringBrowserScreen.loadState = -2;
    }

    static HttpFetcher getDownloadClient(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.downloadClient;
    }

    static void setResourceState(final RingBrowserScreen ringBrowserScreen, final int resourceState) {
        ringBrowserScreen.resourceState = resourceState;
    }

    static Thread getDownloadThread(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.downloadThread;
    }

    static Timer getDownloadTimer(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.downloadTimer;
    }

    static int getListMode(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.listMode;
    }

    static OrderResponseParser getRingDetailParser(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.ringDetailParser;
    }

    static void setSelectedItem(final RingBrowserScreen ringBrowserScreen, final OrderDetail doc) {
        ringBrowserScreen.selectedItem = doc;
    }

    static OrderResponseParser getSongDetailParser(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.songDetailParser;
    }

    static OrderDetail getSelectedItem(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.selectedItem;
    }

    /**
     * Turns an order-detail reply into the confirm dialog. For error codes other than "000000" and
     * "0": "999999" opens wapPath through ApiHelper, or shows errDesc if there is no path; 900001,
     * 900002 and 102 show errDesc; any other code shows a fixed failure text. On success, modes 3
     * and 4 store the URL and call confirmOrder with no dialog. Modes 1, 2 and 5 store the URL and
     * list the item fields. dialogAction 0 makes the confirm key call confirmOrder.
     */
    static void showItemDialog(final RingBrowserScreen ringBrowserScreen, final OrderDetail doc) {
        final OrderDetail itemDetail = doc;
        final RingBrowserScreen browserScreen = ringBrowserScreen;
        if (itemDetail != null) {
            String title = "";
            final StringBuffer content = new StringBuffer();
            String buttonLabel = null;
            if (!itemDetail.errCode.equals("000000") && !itemDetail.errCode.equals("0")) {
                if (itemDetail.errCode.equals("999999")) {
                    try {
                        if (itemDetail.wapPath != null) {
                            ApiHelper.showWebPage(itemDetail.wapPath, KuGouPlayer.instance);
                        }
                        else if (itemDetail.errDesc != null) {
                            content.append(itemDetail.errDesc);
                        }
                    }
                    catch (final ConnectionNotFoundException ex) {}
                }
                else if (itemDetail.errCode.equals("900001")) {
                    content.append(itemDetail.errDesc);
                }
                else if (itemDetail.errCode.equals("900002")) {
                    content.append(itemDetail.errDesc);
                }
                else if (itemDetail.errCode.equals("102")) {
                    content.append(itemDetail.errDesc);
                }
                else {
                    content.append("\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
            }
            else {
                switch (browserScreen.listMode) {
                    case 1: {
                        // A price that does not parse as a float throws NumberFormatException out
                        // of this method, and no dialog is shown.
                        title = ((Float.parseFloat(itemDetail.price) == 0.0f) ? "- \u514d\u8d39\u5f69\u94c3 -" : "- \u5f69\u94c3\u8ba2\u8d2d -");
                        String downloadUrl = null;
                        if (itemDetail.downloadAddress == null) {
                            downloadUrl = itemDetail.url;
                        }
                        else {
                            final String temp = itemDetail.downloadAddress.substring(8);
                            downloadUrl = xorDecode(AppState.imei, hexToBytes(temp));
                        }
                        browserScreen.downloadUrl = downloadUrl;
                        content.append("\u6b4c\u66f2\u540d:\n");
                        content.append(itemDetail.songName);
                        content.append("\n\u6b4c\u624b\u540d:\n");
                        content.append(itemDetail.singerName);
                        content.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                        content.append(itemDetail.price);
                        buttonLabel = "\u8ba2\u8d2d";
                        break;
                    }
                    case 2:
                    case 5: {
                        // In this branch listMode is 2 or 5, so the title depends only on whether
                        // the price parses as zero.
                        title = ((browserScreen.listMode == 3) ? "- \u5168\u66f2\u4e0b\u8f7d -" : ((browserScreen.listMode == 4) ? "- \u6709\u58f0\u8bfb\u7269 -" : ((Float.parseFloat(itemDetail.price) == 0.0f) ? "- \u514d\u8d39\u94c3\u58f0 -" : "- \u94c3\u58f0\u4e0b\u8f7d -")));
                        String downloadUrl = null;
                        if (itemDetail.downloadAddress == null) {
                            downloadUrl = itemDetail.url;
                        }
                        else {
                            final String temp = itemDetail.downloadAddress.substring(8);
                            downloadUrl = xorDecode(AppState.imei, hexToBytes(temp));
                        }
                        browserScreen.downloadUrl = downloadUrl;
                        if (itemDetail.explain != null) {
                            content.append(String.valueOf(itemDetail.explain) + "\n");
                        }
                        content.append("\u6b4c\u66f2\u540d:\n");
                        content.append(itemDetail.songName);
                        content.append("\n\u6b4c\u624b\u540d:\n");
                        content.append(itemDetail.singerName);
                        content.append("\n\u97f3\u9891\u683c\u5f0f:\n");
                        content.append(itemDetail.format);
                        if (itemDetail.duration > 0L) {
                            content.append("\n\u6574\u66f2\u65f6\u957f:\n");
                            content.append(AppUtils.formatTime(itemDetail.duration, 0));
                        }
                        if (itemDetail.size > 0L) {
                            content.append("\n\u6574\u66f2\u5927\u5c0f:\n");
                            final long len = itemDetail.size;
                            // One decimal place using integer arithmetic. 1536 bytes gives "1.5
                            // kb" (1536 / 1024 = 1 and 512 * 10 / 1024 = 5), and 3,407,872 bytes
                            // gives "3.2 mb".
                            content.append((len < 1024L) ? (String.valueOf(len) + " bytes") : ((len < 1048576L) ? (String.valueOf(len / 1024L) + "." + len % 1024L * 10L / 1024L + " kb") : (String.valueOf(len / 1024L / 1024L) + "." + len % 1048576L * 10L / 1048576L + " mb")));
                        }
                        content.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                        content.append(itemDetail.price);
                        buttonLabel = "\u786e\u5b9a";
                        break;
                    }
                    case 3:
                    case 4: {
                        String downloadUrl = null;
                        if (itemDetail.downloadAddress == null) {
                            downloadUrl = itemDetail.url;
                        }
                        else {
                            final String temp = itemDetail.downloadAddress.substring(8);
                            downloadUrl = xorDecode(AppState.imei, hexToBytes(temp));
                        }
                        browserScreen.downloadUrl = downloadUrl;
                        browserScreen.confirmOrder();
                        return;
                    }
                }
            }
            // On error paths the title is empty and the confirm label is null, so only the second
            // label is set.
            browserScreen.dialog = new AlertDialog(title, content.toString(), buttonLabel, "\u8fd4\u56de", 26);
            browserScreen.dialogShown = true;
            browserScreen.dialogAction = 0;
        }
    }

    static boolean addToList(final RingBrowserScreen ringBrowserScreen, final OrderDetail doc) {
        return ringBrowserScreen.addRingToList(doc);
    }

    static void showDialog(final RingBrowserScreen ringBrowserScreen, final boolean dialogShown) {
        ringBrowserScreen.dialogShown = true;
    }

    static Command getCancelCommand(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.cancelCommand;
    }

    static Command getOkCommand(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.okCommand;
    }

    static String getOrderUrl(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.orderUrl;
    }

    static DownloadResultParser getReplyParser(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.replyParser;
    }

    static void setReplyParser(final RingBrowserScreen ringBrowserScreen, final DownloadResultParser replyParser) {
        ringBrowserScreen.replyParser = replyParser;
    }

    static void setOrderReply(final RingBrowserScreen ringBrowserScreen, final OrderReply orderReply) {
        ringBrowserScreen.orderReply = orderReply;
    }

    static OrderResult getOrderInfo(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.orderInfo;
    }

    static String getDownloadUrl(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.downloadUrl;
    }

    static HttpFetcher getHttpClient(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.httpClient;
    }

    static SongInfoParser getStreamDetailParser(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.streamDetailParser;
    }

    static void setOrderInfo(final RingBrowserScreen ringBrowserScreen, final OrderResult orderInfo) {
        ringBrowserScreen.orderInfo = orderInfo;
    }

    /**
     * Same shape as showItemDialog, but for the stream-detail reply. On "000000", mode 1 stores
     * orderAddress and modes 2 to 5 store climaxMp3OrderAddress into orderUrl before listing the
     * name, singer and price. Error codes are handled as in showItemDialog, except that "0" is not
     * treated as success here.
     */
    static void showOrderDialog(final RingBrowserScreen ringBrowserScreen, final OrderResult orderResult) {
        final OrderResult streamReply = orderResult;
        final RingBrowserScreen browserScreen = ringBrowserScreen;
        if (streamReply != null) {
            String title = "";
            final StringBuffer content = new StringBuffer();
            String buttonLabel = null;
            if (streamReply.returnCode.equals("000000")) {
                switch (browserScreen.listMode) {
                    case 1: {
                        title = ((Float.parseFloat(streamReply.price) == 0.0f) ? "- \u514d\u8d39\u5f69\u94c3 -" : "- \u5f69\u94c3\u8ba2\u8d2d -");
                        browserScreen.orderUrl = streamReply.orderAddress;
                        content.append("\u6b4c\u66f2\u540d:\n");
                        content.append(streamReply.songName);
                        content.append("\n\u6b4c\u624b\u540d:\n");
                        content.append(streamReply.singerName);
                        content.append("\n\u5f69\u94c3\u6709\u6548\u671f\u81f3:\n");
                        content.append(streamReply.validDate);
                        content.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                        content.append(streamReply.price);
                        buttonLabel = "\u8ba2\u8d2d";
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // Here modes 3 and 4 get their own titles, and modes 2 and 5 choose by
                        // whether the price parses as zero.
                        title = ((browserScreen.listMode == 3) ? "- \u5168\u66f2\u4e0b\u8f7d -" : ((browserScreen.listMode == 4) ? "- \u6709\u58f0\u8bfb\u7269 -" : ((Float.parseFloat(streamReply.price) == 0.0f) ? "- \u514d\u8d39\u94c3\u58f0 -" : "- \u94c3\u58f0\u4e0b\u8f7d -")));
                        browserScreen.orderUrl = streamReply.climaxMp3OrderAddress;
                        content.append("\u6b4c\u66f2\u540d:\n");
                        content.append(streamReply.songName);
                        content.append("\n\u6b4c\u624b\u540d:\n");
                        content.append(streamReply.singerName);
                        content.append("\n\u4ea7\u54c1\u4ef7\u683c(\u5143):\n");
                        content.append(streamReply.price);
                        buttonLabel = "\u786e\u5b9a";
                        break;
                    }
                }
            }
            else if (streamReply.returnCode.equals("999999")) {
                try {
                    if (streamReply.wapPath != null) {
                        ApiHelper.showWebPage(streamReply.wapPath, KuGouPlayer.instance);
                    }
                    else if (streamReply.returnDesc != null) {
                        content.append(streamReply.returnDesc);
                    }
                }
                catch (final ConnectionNotFoundException ex) {}
            }
            else if (streamReply.returnCode.equals("900001")) {
                content.append(streamReply.returnDesc);
            }
            else if (streamReply.returnCode.equals("900002")) {
                content.append(streamReply.returnDesc);
            }
            else if (streamReply.returnCode.equals("102")) {
                content.append(streamReply.returnDesc);
            }
            else {
                content.append("\u8ba2\u8d2d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            browserScreen.dialog = new AlertDialog(title, content.toString(), buttonLabel, "\u8fd4\u56de", 26);
            browserScreen.dialogShown = true;
            browserScreen.dialogAction = 0;
        }
    }

    static TextField getSearchField(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.searchField;
    }

    static void setSearchText(final RingBrowserScreen ringBrowserScreen, final String searchText) {
        ringBrowserScreen.searchText = searchText;
    }

    static String getSearchText(final RingBrowserScreen ringBrowserScreen) {
        return ringBrowserScreen.searchText;
    }

    static void closeSearchPanel(final RingBrowserScreen ringBrowserScreen, final boolean searchPanelOpen) {
        ringBrowserScreen.searchPanelOpen = false;
    }

    static void setCurrentPlaylist(final RingBrowserScreen ringBrowserScreen, final Playlist currentPlaylist) {
        ringBrowserScreen.currentPlaylist = currentPlaylist;
    }

    static void setListMode(final RingBrowserScreen ringBrowserScreen, final int listMode) {
        ringBrowserScreen.listMode = listMode;
    }

    /**
     * Always shows page 0 sliding forward, whatever flag and page number are passed.
     */
    static void showFirstPage(final RingBrowserScreen ringBrowserScreen, final String s, final boolean b, final int n) {
        ringBrowserScreen.loadPage(s, false, 0);
    }

    static void clearCancelled(final RingBrowserScreen ringBrowserScreen, final boolean cancelled) {
        ringBrowserScreen.cancelled = false;
    }

    static void resetConnectState(final RingBrowserScreen ringBrowserScreen, final int connectState) {
        ringBrowserScreen.connectState = -2;
    }
}
