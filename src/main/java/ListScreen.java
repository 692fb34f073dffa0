/*
 * Drives the download list screen. It paints the background, the overlay image, the download list
 * and, when open, a small centred action menu, and turns key codes into actions on the shared
 * download list or the shared pop-up menu. setIndex registers this screen as listener of both, so
 * handle and onMenuEvent receive their callbacks. Keys arrive through queueKey and endKey and are
 * consumed by processKeys, which handles a fresh press once and then, while the key is held past
 * the long-press limit, repeats up and down movement. updateMenu enables the action menu's four
 * entries according to the selected job's state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListScreen implements MenuListener, ResultHandler {
    /**
     * Screen state to return to, passed to the main canvas's setState when the list is left with
     * key -7 or through menu node 95.
     */
    private int index;
    private MusicPlayer parent;
    private int width;
    private int height;
    /**
     * Key state: keyCode is a fresh press handled once, repeatKey is the held key waiting for the
     * long-press limit, queuedKey is the key repeated on later processKeys calls, holdTicks counts
     * calls while held, and lastKey and lastQueued are set on release.
     */
    private int queuedKey;
    private int keyCode;
    private int lastKey;
    private int repeatKey;
    private int lastQueued;
    private int holdTicks;
    /**
     * Labels of the action menu, indexed 0 to 3 like the actions under key -5 in processKeys;
     * enabled holds one flag per entry and must keep the same length.
     */
    private String[] items = new String[] {"\u4e0b\u8f7d", "\u6682\u505c", "\u91cd\u4e0b", "\u5220\u9664"};
    private boolean[] enabled = new boolean[] {true, true, true, true};
    /**
     * Index of the highlighted action menu entry; menuOpen tells paint and processKeys that the
     * action menu is shown.
     */
    private int selected;
    private boolean menuOpen;

    public ListScreen(MusicPlayer player) {
        this.parent = player;
        this.width = AppState.screenWidth;
        this.height = AppState.screenHeight;
    }

    /**
     * Stores the return state, registers this screen with the shared download list and menu, and
     * rebuilds the menu from the first layout, so it must run before the screen receives keys.
     */
    public final void setIndex(int n) {
        this.index = n;
        AppState.downloadList.setListener(this);
        AppState.menu.setListener(this);
        AppState.menu.buildMenu(AppState.menuTitle, Resources.menuLayouts[0]);
    }

    /**
     * Hides the shared menu and clears pending key state, so a key still held while leaving does
     * not act on return.
     */
    public final void close() {
        AppState.menu.setActive(false);
        this.reset();
    }

    /**
     * In display mode 0 the singer image is preferred, then the background image, each anchored
     * top-left (20 = TOP|LEFT); otherwise, or when both are missing, the default image is anchored
     * bottom-right (40 = BOTTOM|RIGHT) at the screen's corner.
     */
    public final void paintBackground(Graphics g, boolean showControls) {
        if (AppState.displayMode == 0) {
            if (AppState.singerLoader.getImage() != null) {
                g.drawImage(AppState.singerLoader.getImage(), 0, 0, 20);
            } else if (Resources.backgroundImage != null) {
                g.drawImage(Resources.backgroundImage, 0, 0, 20);
            } else if (Resources.defaultImage != null) {
                g.drawImage(Resources.defaultImage, this.width, this.height, 40);
            }
        } else if (Resources.defaultImage != null) {
            g.drawImage(Resources.defaultImage, this.width, this.height, 40);
        }
        // The overlay is drawn here only when showControls is false; paint draws the same overlay
        // under its own flag.
        if (!showControls && AppState.overlayImage != null) {
            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
    }

    /**
     * Clips to the whole screen, then draws the download list in a fixed area at x 0, y 30, 240 by
     * 260 pixels, and the action menu on top when it is open.
     */
    public final void paint(Graphics g, boolean menuEnabled) {
        g.setClip(0, 0, this.width, this.height);
        if (menuEnabled && AppState.overlayImage != null) {
            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
        AppState.downloadList.paint(g, 0, 30, 240, 260);
        if (this.menuOpen) {
            Graphics g2 = g;
            ListScreen listScreen = this;
            Font font;
            // Each entry takes the font height plus 5 pixels, with 20 pixels of frame padding:
            // with a 16-pixel font and four entries the frame is 4 × 21 + 20 = 104 pixels high,
            // centred vertically, and 80 pixels narrower than the screen starting at x 40.
            int lineHeight = (font = g2.getFont()).getHeight();
            int menuWidth = listScreen.width - 80;
            int menuHeight = (lineHeight + 5) * listScreen.items.length + 20;
            int y = (listScreen.height - menuHeight) / 2;
            Painter.drawNinePatch(Resources.frameImage, 5, 5, 5, 5, 40, y, menuWidth, menuHeight, g2);
            // Text starts 10 pixels below the frame top.
            y += 10;
            int i = 0;
            while (i < listScreen.items.length) {
                // The highlighted entry is green (0x00FF00), enabled ones white (0xFFFFFF),
                // disabled ones light grey (0xCCCCCC).
                if (listScreen.selected == i) {
                    g2.setColor(65280);
                } else if (listScreen.enabled[i]) {
                    g2.setColor(16777215);
                } else {
                    g2.setColor(13421772);
                }
                // Anchor 17 (TOP|HCENTER) centres each label on the screen's middle.
                g2.drawString(listScreen.items[i], listScreen.width / 2, y, 17);
                y += lineHeight + 5;
                ++i;
            }
        }
    }

    /**
     * Runs in two stages: a fresh press in keyCode is acted on once and cleared, then a held key
     * is checked for long-press repeat. Only -1 and -2, which move up and down, repeat.
     */
    public final void processKeys() {
        ListScreen screen = this;
        if (screen.lastQueued != 0) {
            screen.lastQueued = 0;
        }
        if (screen.keyCode != 0) {
            int key = screen.keyCode;
            ListScreen listScreen = this;
            // While the shared pop-up menu is active it takes all keys: -1 and -2 move, -5 and -6
            // enter a node or toggle its mark when enter does not open it, -4 enters only a node
            // with children, and -3 goes back.
            if (AppState.menu.getActive()) {
                if (key == -1) {
                    AppState.menu.moveUp();
                } else if (key == -2) {
                    AppState.menu.moveDown();
                } else if (key == -5 || key == -6) {
                    MenuNode menuNode = AppState.menu.getCurrentItem();
                    if (!AppState.menu.enter() && menuNode.isToggleable()) {
                        AppState.menu.toggleMark();
                    }
                } else if (key == -4 && AppState.menu.getCurrentItem().getItemCount() > 0) {
                    AppState.menu.enter();
                } else if (key == -3) {
                    AppState.menu.back();
                }
            } else if (listScreen.menuOpen) {
                // Inside the action menu, -1 and -2 wrap around and skip disabled entries, -5
                // closes the menu and runs the highlighted action, and -7 or any other key only
                // closes it.
                switch (key) {
                    case -2: {
                        ++listScreen.selected;
                        if (listScreen.selected >= listScreen.items.length) {
                            listScreen.selected = 0;
                        }
                        // skip disabled entries
                        while (!listScreen.enabled[listScreen.selected]) {
                            ++listScreen.selected;
                            if (listScreen.selected < listScreen.items.length) continue;
                            listScreen.selected = 0;
                        }
                        break;
                    }
                    case -1: {
                        --listScreen.selected;
                        if (listScreen.selected < 0) {
                            listScreen.selected = listScreen.items.length - 1;
                        }
                        while (!listScreen.enabled[listScreen.selected]) {
                            --listScreen.selected;
                            if (listScreen.selected >= 0) continue;
                            listScreen.selected = listScreen.items.length - 1;
                        }
                        break;
                    }
                    case -5: {
                        listScreen.menuOpen = false;
                        // Entry numbers match items: 0 restarts the selected job, 1 stops it, 2
                        // downloads it again, 3 deletes it.
                        switch (listScreen.selected) {
                            case 0: {
                                AppState.downloadList.restart();
                                break;
                            }
                            case 1: {
                                AppState.downloadList.stop();
                                break;
                            }
                            case 2: {
                                AppState.downloadList.redownloadSelected();
                                break;
                            }
                            case 3: {
                                // A failed job (state 3) is only removed from the list; any other is also
                                // stopped and its partial file deleted.
                                if (AppState.downloadList.getState() == 3) {
                                    AppState.downloadList.removeAt(AppState.downloadList.getIndex());
                                    break;
                                }
                                AppState.downloadList.deleteUnfinished(AppState.downloadList.getIndex());
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        listScreen.menuOpen = false;
                        break;
                    }
                    default: {
                        listScreen.menuOpen = false;
                    }
                }
            } else {
                // With no menu open, -1 and -2 move the selection in the download list.
                switch (key) {
                    case -1: {
                        AppState.downloadList.previous();
                        break;
                    }
                    case -2: {
                        AppState.downloadList.next();
                        break;
                    }
                    case -5: {
                        // Select acts on the selected job by its state: 0 restarts it, 1 and 3
                        // open the action menu through updateMenu, 2 stops it.
                        switch (AppState.downloadList.getState()) {
                            case 0: {
                                AppState.downloadList.restart();
                                break;
                            }
                            case 1: 
                            case 3: {
                                this.updateMenu();
                                break;
                            }
                            case 2: {
                                AppState.downloadList.stop();
                            }
                        }
                        break;
                    }
                    case -6: {
                        // Opening the pop-up menu while playState is 2 first asks the main canvas
                        // to redraw and sets resumeRequested.
                        if (AppState.playState == 2) {
                            KuGouPlayer.mainCanvas.redraw();
                            AppState.resumeRequested = true;
                        }
                        AppState.menu.setActive(true);
                        break;
                    }
                    case -7: {
                        // The menu is hidden and key state cleared before the main canvas switches
                        // back to the stored state.
                        this.close();
                        KuGouPlayer.mainCanvas.setState(this.index);
                    }
                }
            }
            // Clearing keyCode keeps the press from acting again on later calls while the key
            // stays down.
            screen.keyCode = 0;
        }
        // a held key turns into a repeating key after longPressTicks
        if (screen.repeatKey != 0) {
            // Example: with longPressTicks 10, holdTicks is compared as 0 through 11, so the 12th
            // call after the press copies repeatKey into queuedKey and clears repeatKey; later
            // calls then reach the repeat branch below.
            if (screen.holdTicks++ > AppState.longPressTicks) {
                screen.queuedKey = screen.repeatKey;
                screen.repeatKey = 0;
            }
            return;
        }
        // lastKey, set by endKey for a press released before the long-press limit, is cleared on
        // the next call and ends that call.
        if (screen.lastKey != 0) {
            screen.lastKey = 0;
            return;
        }
        // Below, queuedKey acts on every call while the key stays down: the pop-up menu, the
        // action menu or the download list moves up or down.
        if (screen.queuedKey == 0) return;
        int key = screen.queuedKey;
        ListScreen listScreen = this;
        if (AppState.menu.getActive()) {
            if (key == -1) {
                AppState.menu.moveUp();
            } else if (key == -2) {
                AppState.menu.moveDown();
            }
        } else if (listScreen.menuOpen) {
            switch (key) {
                case -1: {
                    --listScreen.selected;
                    if (listScreen.selected < 0) {
                        listScreen.selected = listScreen.items.length - 1;
                    }
                    while (!listScreen.enabled[listScreen.selected]) {
                        --listScreen.selected;
                        if (listScreen.selected >= 0) continue;
                        listScreen.selected = listScreen.items.length - 1;
                    }
                    break;
                }
                case -2: {
                    ++listScreen.selected;
                    if (listScreen.selected >= listScreen.items.length) {
                        listScreen.selected = 0;
                    }
                    while (!listScreen.enabled[listScreen.selected]) {
                        ++listScreen.selected;
                        if (listScreen.selected < listScreen.items.length) continue;
                        listScreen.selected = 0;
                    }
                }
            }
        } else {
            switch (key) {
                case -1: {
                    AppState.downloadList.previous();
                    break;
                }
                case -2: {
                    AppState.downloadList.next();
                }
            }
        }
    }

    /**
     * Enables entries by the selected download's state: while it is active, download is disabled and
     * pause is selected; a failed one (state 3) allows only delete.
     */
    private void updateMenu() {
        switch (AppState.downloadList.getState()) {
            case 1: {
                // State 1 opens the menu only when the list has jobs; an empty list leaves it
                // closed.
                if (AppState.downloadList.getListSize() > 0) {
                    this.menuOpen = true;
                    if (AppState.downloadList.isSelectedActive()) {
                        this.enabled = new boolean[]{false, true, true, true};
                        this.selected = 1;
                        break;
                    }
                    // An inactive job allows download and delete, with download highlighted.
                    this.enabled = new boolean[]{true, false, false, true};
                    this.selected = 0;
                }
                break;
            }
            case 3: {
                this.menuOpen = true;
                this.enabled = new boolean[]{false, false, false, true};
                this.selected = 3;
            }
        }
    }

    /**
     * Called on key press: the key becomes both the one-shot keyCode and the candidate for
     * repeating, and the hold counter restarts.
     */
    protected final void queueKey(int n) {
        this.keyCode = n;
        this.repeatKey = n;
        this.holdTicks = 0;
        this.queuedKey = 0;
    }

    /**
     * Called on release: a press shorter than longPressTicks is recorded in lastKey, and all
     * repeat state is cleared so the key stops repeating.
     */
    protected final void endKey() {
        if (this.holdTicks < AppState.longPressTicks) {
            this.lastKey = this.repeatKey;
        }
        this.lastQueued = this.queuedKey;
        this.queuedKey = 0;
        this.holdTicks = 0;
        this.repeatKey = 0;
    }

    /**
     * Pending keys are cleared first so the key that caused the event does not act again on this
     * screen. Node 94 hides the menu and opens the action menu, node 95 hides it and leaves the
     * screen, and any other node index goes to ImageFont's key and command handlers with the
     * player.
     */
    public final void onMenuEvent(String string, MenuNode menuNode) {
        this.reset();
        if (string.equals("backto root")) {
            return;
        }
        if (string.equals("toggle mark")) {
            ImageFont.toggleSelection(menuNode);
            return;
        }
        if (string.equals("into")) {
            int nodeIndex;
            switch (nodeIndex = menuNode.getIndex()) {
                case 94: {
                    AppState.menu.setActive(false);
                    this.updateMenu();
                    break;
                }
                case 95: {
                    AppState.menu.setActive(false);
                    KuGouPlayer.mainCanvas.setState(this.index);
                    break;
                }
                default: {
                    ImageFont.onKeyAction(nodeIndex, this.parent);
                    ImageFont.onCommand(nodeIndex, this.parent);
                }
            }
        }
    }

    private void reset() {
        this.holdTicks = 0;
        this.queuedKey = 0;
        this.lastKey = 0;
        this.keyCode = 0;
        this.repeatKey = 0;
    }

    /**
     * Called with a finished job: the action menu closes, a LibrarySong for the job's saved path
     * is added to the player with true, and the library is saved at once.
     */
    @Override
    public final void handle(DownloadJob finishedJob) {
        this.menuOpen = false;
        LibrarySong downloadedSong = new LibrarySong(finishedJob.path);
        this.parent.addSong(downloadedSong, true);
        this.parent.saveLibrary();
    }
}
