/*
 * Runs the music library browser. One ListWidget shows either the category menu or a song or group
 * list taken from the MusicPlayer store. setKeyPending and releaseKey only record key codes; tick
 * then acts on them once per frame, sending each to the playlist popup, the search panel, the
 * context menu or the per-mode list logic, in that order of priority. switchMode and refresh both
 * lead to buildMode, which starts a slide from the old list and refills the list from the store.
 * Context menu commands arrive through onMenuEvent, and longer jobs run on threads that take this
 * view. The first call to open creates the list and the selection stack that the other methods
 * use.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The main music browsing UI with navigation between playlists,
 * artists, folders, ringtones and auditions.
 */
public final class PlaylistView implements MenuListener {
    /**
     * Form opened by menu command 22. It edits a fresh LibrarySong built from the selected song's
     * path.
     */
    EditForm editForm;

    /**
     * Set by command 22 to whether the store had started playing the edited song when it was
     * paused. It is false when that song was not current or when deviceType is 1.
     */
    boolean reloadAfterEdit = false;

    /**
     * Source of every list shown and the target of play, remove, sort and playlist calls.
     */
    private MusicPlayer store;
    private int screenWidth, screenHeight;

    /**
     * Stays 0 until the first open, which is how open knows to build the widget. buildMode reads
     * the old value to pick the slide direction, so switchMode assigns the new mode only after the
     * build.
     */
    private int mode; //0=init,1=category,2=all,3=artists,4=playlist,5=folders,6=ringtones,7=auditions
    /**
     * The single widget reused for every mode. buildMode clears and refills it, and in every mode
     * except 1 row 0 is the back entry.
     */
    private ListWidget list;

    // the transition list of the previous panel
    private ListWidget transitionList;
    /**
     * In modes 2, 6 and 7 this is a fixed key set by buildMode. In modes 3 to 5 it is the key of
     * the open group. songAt and selectSong use it to find the store list.
     */
    private String listKey; //current list key

    /**
     * Only meaningful in modes 3, 4 and 5. When set, the list shows the songs of the group named
     * by listKey instead of the group names. Building mode 1 clears all three.
     */
    private boolean artistOpen, playlistOpen, folderOpen;
    /**
     * Non-null while the search overlay is open. paintOverlay draws it and tick sends keys to it.
     */
    private SearchPanel searchPanel;
    /**
     * Playlist picker built by command 33. Keys go to it while AppState.coverOpen is set, and back
     * or confirm ends that state.
     */
    private OptionMenu optionMenu;

    /**
     * Shared by all instances and read once on the first open. Each label gives one row of the
     * category list, so its length fixes the number of rows.
     */
    private static String[] menuLabels;

    /**
     * Saved row indexes for back navigation, at most three deep. Extra pushes are dropped.
     */
    private int[] selectionStack; //for back navigation
    private int stackDepth;

    /**
     * pendingCommand is acted on once by tick. pendingKey counts holdTicks until it becomes
     * heldKey, which then repeats every tick. tapKey marks a short release. prevHeldKey marks a
     * release that ended a hold, so the next tick can clear hintShown.
     */
    private int pendingKey, pendingCommand, tapKey, heldKey, prevHeldKey, holdTicks;

    // scroll animation state
    private boolean scrolling, scrollForward;
    /**
     * Horizontal translation of both panels during a slide. Each loop step moves it by the panel
     * width divided by AppState.slideSteps.
     */
    private int scrollOffset;

    /**
     * Fast-press window. Each single up or down press in a list mode reopens it and adds to
     * repeatCount. The window closes after a few ticks without a press, and six presses within it
     * show the scroll hint.
     */
    private boolean repeating;
    private int repeatCount, repeatTicks;

    /**
     * Keeps a held key from showing the scroll hint more than once per hold. It is cleared on the
     * tick after a release that ended a hold.
     */
    private boolean hintShown;

    /**
     * Only stores the player and the screen size. The list and selection stack are created later,
     * by the first open.
     */
    public PlaylistView(MusicPlayer store) {
        super();
        this.store = store;
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
    }

    /**
     * Makes this view the menu listener and shows it. The first call builds the category list.
     * Later calls rebuild the current mode from the store, so changes made on other screens
     * appear. Input state is cleared last, so a key pressed on the previous screen does not act
     * here.
     */
    public final void open() {
        if (menuLabels == null)
            menuLabels = Resources.readLines("lang/list.txt", '\r');
        AppState.menu.setListener(this);
        if (mode == 0) {
            // The widget's construction arguments come from the list layout table.
            list = new ListWidget(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);
            list.setSpacing(10, 2);
            // The depth of three matches the limit in pushSelection.
            selectionStack = new int[3];
            // Coming from mode 0, buildMode starts no slide and fills the category rows.
            switchMode(1);
        } else
            refresh();
        AppState.fullRepaint = true;
        // mode - 2 turns a view mode into the store's list type; for example, mode 4 (playlists)
        // becomes type 2. The row is the play index plus one because row 0 is the back entry, and
        // Math.max keeps an index below 0 on row 1.
        if (mode != 1 && isCurrentPlaylist(listKey, mode - 2))
            list.setSelectedIndex(Math.max(1, store.getCurrentIndex() + 1));
        // Any key still recorded from before the view was opened is dropped.
        resetInput();
    }

    /**
     * Chooses which menu tree the context menu will show, based on the mode, the open-group flags
     * and whether the back row is selected. All trees use the same menu layout.
     */
    private void showStateMessage(int newMode) {
        if (newMode == 1) {
            AppState.menu.buildMenu(AppState.basicMenu, Resources.menuLayouts[0]);
        } else if (list.getSelectedIndex() == 0) {
            if (newMode == 2)
                AppState.menu.buildMenu(AppState.emptyAllMenu, Resources.menuLayouts[0]);
            else
                AppState.menu.buildMenu(AppState.basicMenu, Resources.menuLayouts[0]);
        } else if (newMode == 4) {
            // With no playlist open, the row titled texts[0] is the create entry that buildMode
            // adds last. It gets the basic menu, and real playlists get the playlist menu.
            if (playlistOpen)
                AppState.menu.buildMenu(AppState.playlistSongsMenu, Resources.menuLayouts[0]);
            else if (!list.getSelectedItem().getTitle().equals(AppState.texts[0]))
                AppState.menu.buildMenu(AppState.playlistMenu, Resources.menuLayouts[0]);
            else
                AppState.menu.buildMenu(AppState.basicMenu, Resources.menuLayouts[0]);
        } else if (newMode == 6) {
            // Ringtones and auditions each have their own menu whenever a song row is selected.
            AppState.menu.buildMenu(AppState.ringtonesMenu, Resources.menuLayouts[0]);
        } else if (newMode == 7) {
            AppState.menu.buildMenu(AppState.auditionsMenu, Resources.menuLayouts[0]);
        } else if (newMode == 2)
            AppState.menu.buildMenu(AppState.allSongsMenu, Resources.menuLayouts[0]);
        else if (artistOpen || playlistOpen || folderOpen)
            AppState.menu.buildMenu(AppState.groupSongsMenu, Resources.menuLayouts[0]);
        else
            AppState.menu.buildMenu(AppState.basicMenu, Resources.menuLayouts[0]);
    }

    /**
     * Clears recorded keys so a press made while leaving has no effect on return, and closes the
     * context menu.
     */
    public final void close() {
        resetInput();
        AppState.menu.setActive(false);
    }

    /**
     * In display mode 0 this draws the first available image among the singer picture, the
     * background and the default image. Other display modes draw the default image only. Anchor 20
     * is TOP|LEFT at the origin, and 40 is BOTTOM|RIGHT at the screen corner.
     */
    public final void paintBackground(Graphics g, boolean paintWallpaper) {
        if (AppState.displayMode == 0) {
            if (AppState.singerLoader.getImage() != null)
                g.drawImage(AppState.singerLoader.getImage(), 0, 0, 20);
            else if (Resources.backgroundImage != null)
                g.drawImage(Resources.backgroundImage, 0, 0, 20);
            else if (Resources.defaultImage != null)
                g.drawImage(Resources.defaultImage, screenWidth, screenHeight, 40);
        } else if (Resources.defaultImage != null)
            g.drawImage(Resources.defaultImage, screenWidth, screenHeight, 40);
        //draw header background
        if (!paintWallpaper && AppState.overlayImage != null)
            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3],
                    AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2],
                    Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
    }

    /**
     * Without a slide, the list is painted in place and only repaints fully when
     * AppState.fullRepaint is set. During a slide, both panels are painted through a shared
     * translation so they move together.
     */
    public final void paintList(Graphics g, boolean freshPaint) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        //redraw header
        if (freshPaint && AppState.overlayImage != null)
            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3],
                    AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2],
                    Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);

        //draw scroll animation
        if (!this.scrolling) {
            this.list.paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                    Resources.listLayout[8], AppState.fullRepaint, this.store);
            return;
        }
        // The whole graphics origin shifts by scrollOffset, so the old and new panels move by the
        // same amount.
        g.translate(this.scrollOffset, 0);

        // The old panel stays at its usual x, so the translation moves it off the screen.
        if (this.transitionList != null) {
            this.transitionList.paint(g, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7],
                    Resources.listLayout[8], true, this.store);
        }

        int startX;

        // Forward slides are used when going back. The new list starts one screen width to the
        // left, and the growing offset brings it right to listLayout[5]. A backward slide starts
        // it one screen width to the right and moves it left.
        if (scrollForward) {
            startX = Resources.listLayout[5] - AppState.screenWidth;
        } else {
            startX = AppState.screenWidth + Resources.listLayout[5];
        }

        this.list.paint(g, startX, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true,
                this.store);
        // Subtracting the current x translation returns the origin to x 0 for later drawing.
        g.translate(-g.getTranslateX(), 0);
    }

    /**
     * Draws nothing unless a search panel exists.
     */
    public final void paintOverlay(Graphics g) {
        if (this.searchPanel == null)
            return;
        this.searchPanel.paint(g, Resources.popupLayout[4], Resources.popupLayout[5], Resources.popupLayout[13]);
    }

    /**
     * Draws the popup frame, then the option popup's title and rows if one exists, then the two
     * corner icons.
     */
    public final void paintHeader(Graphics g) {
        AppUtils.drawImage(Resources.popupFrame, Resources.popupLayout[4], Resources.popupLayout[5], g);

        //draw option menu
        if (this.optionMenu != null) {
            g.setColor(Resources.popupLayout[1]);
            g.drawString(this.optionMenu.getTitle(), Resources.popupLayout[6], Resources.popupLayout[7],
                    Resources.popupLayout[8]);
            this.optionMenu.paint(Resources.popupLayout[9], Resources.popupLayout[10], Resources.popupLayout[11],
                    Resources.popupLayout[12], g);
        }

        //draw corner icons
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.drawImage(Resources.buttonIcons[1], Resources.iconLayout[0], Resources.iconLayout[1], 20);

        // The right icon keeps the same edge margin as the left one: screen width minus icon width
        // minus iconLayout[0].
        g.drawImage(Resources.buttonIcons[2], screenWidth - Resources.buttonIcons[2].getWidth() - Resources.iconLayout[0],
                Resources.iconLayout[1], 20);
    }

    /**
     * Passes the index straight to the widget. Row 0 is the back entry in every mode except 1.
     */
    public final void setSelected(int idx) {
        this.list.setSelectedIndex(idx);
    }

    /**
     * Per-frame logic update.
     */
    public final void tick() {

        // Each tick runs in order: one recorded command, then hold repeat, then any slide run to
        // the end, then cleanup of the fast-press window. A hold that ended on the last release
        // lets the next hold show its hint again.
        if (this.prevHeldKey != 0) {
            this.hintShown = false;
            this.prevHeldKey = 0;
        }

        // A command is sent to the first open target: the playlist popup, then the search overlay,
        // then the context menu or the list.
        if (this.pendingCommand != 0) {
            int cmd = this.pendingCommand;

            if (AppState.coverOpen) {
                // In the playlist popup, -1 and -2 move the selection, -7 drops the popup, and -6
                // or -5 confirm the choice.
                if (cmd == -1)
                    this.optionMenu.moveUp();
                else if (cmd == -2)
                    this.optionMenu.moveDown();
                else if (cmd == -7) {
                    this.optionMenu = null;
                    AppState.coverOpen = false;
                    AppState.fullRepaint = true;
                } else if (cmd == -6 || cmd == -5) {
                    AppState.coverOpen = false;
                    AppState.fullRepaint = true;

                    // On confirm the popup object is kept. Only coverOpen is cleared, which stops
                    // keys from reaching it.
                    int selIdx = this.optionMenu.getSelectedIndex();

                    // The last popup row is the create-playlist entry added by command 33. It
                    // opens the name input with the selected song, which is found at list row
                    // minus one because row 0 is the back entry.
                    if (selIdx == this.optionMenu.getItemCount() - 1) {
                        resetInput();
                        KuGouPlayer.mainCanvas.showTextInput(AppState.texts[1], songAt(list.getSelectedIndex() - 1));
                    } else {
                        // Every other popup row carries the full playlist name as its key, while
                        // the row itself shows the base name.
                        String playlistName = this.optionMenu.getItemKey(selIdx);

                        this.store.addToPlaylist(songAt(list.getSelectedIndex() - 1), playlistName);
                        // The song is added in memory first. The save then runs on a thread, with
                        // taskType 3 set for that job.
                        AppState.taskType = 3;
                        new Thread(new SavePlaylistTask(this, playlistName)).start();
                    }
                }
            } else if (AppState.overlayOpen) {
                if (cmd == -1) {
                    this.searchPanel.moveUp();
                } else if (cmd == -2) {
                    this.searchPanel.moveDown();
                } else if (cmd == -4) {
                    this.searchPanel.moveRight();
                } else if (cmd == -3) {
                    // When deleteChar returns false, the overlay closes and the panel is dropped.
                    if (!this.searchPanel.deleteChar()) {
                        this.searchPanel = null;
                        AppState.overlayOpen = false;
                        AppState.fullRepaint = true;
                    }
                } else if (cmd == -5) {
                    // Submitting stores the text in AppState.searchText and returns to the
                    // category view. It then searches on a thread with taskType 1.
                    AppState.overlayOpen = false;
                    AppState.fullRepaint = true;
                    AppState.searchText = this.searchPanel.getText();
                    AppState.taskType = 1;
                    switchMode(1);
                    new Thread(new LibrarySearchTask(this)).start();
                } else if (cmd == -6)
                    this.searchPanel.switchInput();
                else if (cmd == -7) {
                    // -7 leaves the panel open and only sets barState to 3.
                    AppState.fullRepaint = true;
                    AppState.barState = 3;
                }
            } else if (cmd == -1) {

                //navigate up in list
                if (AppState.menu.getActive()) {
                    // While the context menu is open, up moves within it and not in the list.
                    AppState.menu.moveUp();
                } else {
                    // In every list mode, a single press reopens the fast-press window and counts
                    // toward the hint. The category mode is left out.
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        this.repeatCount++;
                        this.repeating = true;
                        this.repeatTicks = 0;
                    }

                    this.list.moveUp();
                }
            } else if (cmd == -2) {

                //navigate down in list
                if (AppState.menu.getActive()) {
                    AppState.menu.moveDown();
                } else {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        this.repeatCount++;
                        this.repeating = true;
                        this.repeatTicks = 0;
                    }

                    this.list.moveDown();
                }
            } else if (cmd == 49) {
                if (!AppState.menu.getActive()) {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        // Moves up by a page with the selection kept centred. For example, with
                        // page 6, half 3 and 20 rows: from row 10 it goes to max(3, 4) = 4; from
                        // row 18 it is first clamped to 16 and goes to 10; from row 3 or lower it
                        // goes to row 0.
                        int half = this.list.getPageSize() >> 1;
                        int sel = this.list.getSelectedIndex();

                        if (sel > half) {
                            if (sel >= this.list.getItemCount() - half)
                                sel = this.list.getItemCount() - half - 1;
                            this.list.setSelectedIndex(Math.max(half, sel - this.list.getPageSize()));
                            this.repeating = true;
                            this.repeatTicks = 0;
                        } else {
                            this.list.setSelectedIndex(0);
                            this.repeating = true;
                            this.repeatTicks = 0;
                        }
                    }
                }
            } else if (cmd == 51) {
                if (!AppState.menu.getActive()) {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        // Moves down by a page. With page 6, half 3 and 20 rows: from row 5 it
                        // goes to min(16, 11) = 11; row 1 counts as row 3 and goes to 9; from row
                        // 16 or higher it goes to the last row, 19.
                        int half = this.list.getPageSize() >> 1;
                        int sel = this.list.getSelectedIndex();

                        if (sel < this.list.getItemCount() - half - 1) {
                            if (sel < half)
                                sel = half;
                            this.list.setSelectedIndex(Math.min(this.list.getItemCount() - half - 1, sel + this.list.getPageSize()));
                            this.repeating = true;
                            this.repeatTicks = 0;
                        } else {
                            this.list.setSelectedIndex(this.list.getItemCount() - 1);
                            this.repeating = true;
                            this.repeatTicks = 0;
                        }
                    }
                }
            } else if (cmd == -8) {
                if (!AppState.menu.getActive()) {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        // In the artist, playlist and folder views only an open group lists songs.
                        if (this.list.getSelectedIndex() > 0
                                && (this.mode < 3 || this.mode > 5 || this.artistOpen || this.playlistOpen || this.folderOpen)) {
                            System.out.println("remove song");
                            // The store song matches the list row minus one, because row 0 is the
                            // back entry.
                            LibrarySong song = songAt(this.list.getSelectedIndex() - 1);

                            AppState.menu.setActive(false);

                            // If the playing song is removed, the lyric view and singer image are
                            // reset and the lyric view is deactivated.
                            if (this.store.getCurrentSong() == song) {
                                AppState.lyricView.reset();
                                AppState.singerLoader.reset(false);
                                AppState.lyricView.setActive(false);
                                AppState.singerLoader.reset(true);
                            }

                            // listKey is set from these same literals in buildMode, so the
                            // reference comparison matches in modes 6 and 7.
                            if (this.listKey == "rings*") {
                                this.store.removeRingtone(song);
                                this.list.removeItem(this.list.getSelectedIndex());
                            } else if (this.listKey == "auditions*") {
                                this.store.removeRecent(song);
                                this.list.removeItem(this.list.getSelectedIndex());
                            } else {
                                // Songs in any other mode are removed from the library itself, and
                                // the row is removed from the list.
                                this.store.removeSong(song);
                                this.list.removeItem(this.list.getSelectedIndex());
                                if (this.mode == 3)
                                    this.store.getArtistIndex();
                                else if (this.mode == 5)
                                    this.store.getFolderIndex();
                            }

                            // When only the back row is left, an open artist or folder is closed
                            // and the list is rebuilt. In mode 4 no flag is cleared here, so
                            // refresh rebuilds the same playlist.
                            if (this.list.getItemCount() <= 1) {
                                if (this.mode == 3)
                                    this.artistOpen = false;
                                else if (this.mode == 5)
                                    this.folderOpen = false;
                                this.refresh();
                            }

                            AppState.fullRepaint = true;
                            // Confirms the removal with a dialog whose message is the song title
                            // followed by texts[19].
                            AppState.popups.show(new AlertDialog(AppState.texts[15],
                                    new StringBuffer(String.valueOf(song.getTitle())).append('\n').append(AppState.texts[19]).toString(),
                                    AppState.texts[17], null, Resources.dialogLayout[0]));
                        }
                    }
                }
            } else if (cmd == -6 && !AppState.menu.getActive()) {
                // The menu tree is chosen for the current mode and selection before the menu is
                // shown. The canvas is redrawn first so the menu opens over an up-to-date list.
                showStateMessage(this.mode);
                KuGouPlayer.mainCanvas.redraw();
                AppState.dialogOverlay = true;
                AppState.menu.setActive(true);
            } else {
                if (AppState.menu.getActive()) {
                    if (cmd == -5 || cmd == -6) {
                        // -5 or -6 enters the item. When enter returns false and the node can be
                        // toggled, its mark is toggled. -4 enters only items with children, and -3
                        // goes back one level.
                        MenuNode selected = AppState.menu.getCurrentItem();

                        if (!AppState.menu.enter() && selected.isToggleable())
                            AppState.menu.toggleMark();
                    } else if (cmd == -4 && AppState.menu.getCurrentItem().getItemCount() > 0)
                        AppState.menu.enter();
                    else if (cmd == -3)
                        AppState.menu.back();
                } else {
                    //main logic
                    switch (this.mode) {
                        case 1: //top category menu
                            if (cmd == -5) {
                                // The row is saved before leaving, so back restores it. Row 5
                                // takes the save back, because the list does not change.
                                this.pushSelection(this.list.getSelectedIndex());

                                // Rows 0 to 6 lead to modes 2, 6, 3, 4, 5, a separate canvas
                                // state, then 7. This order matches the labels built in buildMode
                                // case 1.
                                switch (this.list.getSelectedIndex()) {
                                    case 0:
                                        this.switchMode(2);
                                        break;
                                    case 1:
                                        this.switchMode(6);
                                        break;
                                    case 2:
                                        this.switchMode(3);
                                        break;
                                    case 3:
                                        this.switchMode(4);
                                        break;
                                    case 4:
                                        this.switchMode(5);
                                        break;
                                    case 5:
                                        // Another screen opens and the list stays; the row pushed above is taken back.
                                        this.popSelection();
                                        // The canvas moves to its state 5. Nothing in the view
                                        // changes.
                                        KuGouPlayer.mainCanvas.setState(5);
                                        break;
                                    case 6:
                                        this.switchMode(7);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 2: //all songs mode
                            if (cmd == -7) {
                                // popSelection runs after the rebuild, so the saved row is applied
                                // to the category list and not to the list being left.
                                this.switchMode(1);
                                this.popSelection();
                            } else if (cmd == -5) {
                                // Selecting the back row acts like -7.
                                if (this.hasSelection())
                                    this.selectSong(this.listKey, 0);
                                else {
                                    this.switchMode(1);
                                    this.popSelection();
                                }
                            }
                            break;
                        case 3: //artists
                        case 5: //folders
                            // Artists and folders share this logic. With no group open, the list
                            // shows group names.
                            if (!this.artistOpen && !this.folderOpen) {
                                if (cmd == -5) {
                                    if (this.hasSelection()) {
                                        if (this.mode == 3)
                                            this.artistOpen = true;
                                        else
                                            this.folderOpen = true;
                                        // The row's key becomes listKey, which picks the group
                                        // buildMode fills. The row is saved before the refresh, so
                                        // closing the group returns to it.
                                        this.listKey = this.list.getSelectedItem().getKey();
                                        this.pushSelection(this.list.getSelectedIndex());
                                        this.refresh();
                                    } else {
                                        this.switchMode(1);
                                        this.popSelection();
                                    }
                                } else if (cmd == -7) {//back
                                    this.switchMode(1);
                                    this.popSelection();
                                }
                            } else if (cmd == -7) {
                                // Closing the group rebuilds the name list, then restores the
                                // saved row in it.
                                if (this.mode == 3)
                                    this.artistOpen = false;
                                else
                                    this.folderOpen = false;
                                this.refresh();
                                this.popSelection();
                            } else if (cmd == -5) {
                                if (this.hasSelection())
                                    this.selectSong(this.listKey, this.mode == 3 ? 1 : 3);
                                else {
                                    if (this.mode == 3)
                                        this.artistOpen = false;
                                    else
                                        this.folderOpen = false;
                                    this.refresh();
                                    this.popSelection();
                                }
                            }
                            break;
                        case 4: //playlists
                            if (this.playlistOpen) {
                                if (cmd == -7) {
                                    // Leaving an open playlist returns to the name list and
                                    // restores the playlist's row.
                                    this.playlistOpen = false;
                                    this.refresh();
                                    this.popSelection();
                                } else if (cmd == -5) {
                                    if (this.hasSelection())
                                        this.selectSong(this.listKey, 2);
                                    else {
                                        this.playlistOpen = false;
                                        this.refresh();
                                        this.popSelection();
                                    }
                                }
                            } else if (cmd == -7) {
                                this.switchMode(1);
                                this.popSelection();
                            } else if (this.list.getSelectedIndex() == this.list.getItemCount() - 1) {
                                if (cmd == -5) {
                                    Hashtable playlists;

                                    // Creation stops at 50 playlists with an alert. Below that,
                                    // the name input opens with no song attached.
                                    if ((playlists = this.store.getPlaylists()).size() >= 50) {
                                        AppState.popups.show(new AlertDialog("\u63d0\u793a",
                                                "\u64ad\u653e\u5217\u8868\u5df2\u6ee1", "\u786e\u5b9a", null, 26));
                                    } else {
                                        this.resetInput();
                                        KuGouPlayer.mainCanvas.showTextInput(AppState.texts[1], null);
                                    }
                                }
                            } else if (cmd == -5) {
                                if (this.hasSelection()) {
                                    this.playlistOpen = true;
                                    // Playlist rows carry the full name as their key and show only
                                    // the base name, so the key is what the store looks up.
                                    this.listKey = this.list.getSelectedItem().getKey();
                                    System.out.println("??:" + this.listKey);
                                    this.pushSelection(this.list.getSelectedIndex());
                                    this.refresh();
                                } else {
                                    this.switchMode(1);
                                    this.popSelection();
                                }
                            }
                            break;
                        // Ringtones play as list type 4 and auditions as type 5. In both, -7 and
                        // the back row return to the category view.
                        case 6: //ringtones
                            if (cmd == -7) {
                                this.switchMode(1);
                                this.popSelection();
                            } else if (cmd == -5) {
                                if (this.hasSelection())
                                    this.selectSong(this.listKey, 4);
                                else {
                                    this.switchMode(1);
                                    this.popSelection();
                                }
                            }
                            break;
                        case 7: //auditions
                            if (cmd == -7) {
                                this.switchMode(1);
                                this.popSelection();
                            } else if (cmd == -5) {
                                if (this.hasSelection())
                                    this.selectSong(this.listKey, 5);
                                else {
                                    this.switchMode(1);
                                    this.popSelection();
                                }
                            }
                            break;
                    }
                }
            }

            // Cleared once handled, so each press acts exactly once here. Repeats come only from
            // heldKey below.
            this.pendingCommand = 0;
        }

        // key press repeat
        if (this.pendingKey != 0) {
            // The counter is post-incremented, so a press becomes a held key on the call after
            // holdTicks passes AppState.longPressTicks. For example, with a threshold of 5, this happens on
            // the seventh tick. From then on, the held-key branch repeats the action every tick.
            if (this.holdTicks++ > AppState.longPressTicks) {
                // From here on, the key repeats every tick until releaseKey clears heldKey.
                this.heldKey = this.pendingKey;
                this.pendingKey = 0;
            }
        } else if (this.tapKey != 0) {
            // A short tap has already acted through pendingCommand. This only clears its mark.
            this.tapKey = 0;
        } else if (this.heldKey != 0) {
            // A held key repeats its move every tick. In list modes it also shows the scroll hint
            // once per hold.
            int key = this.heldKey;

            if (AppState.coverOpen) {
                if (key == -1)
                    this.optionMenu.moveUp();
                else if (key == -2)
                    this.optionMenu.moveDown();
            } else if (AppState.overlayOpen) {
                if (key == -1)
                    this.searchPanel.moveUp();
                else if (key == -2)
                    this.searchPanel.moveDown();
            } else if (key == -1) {
                if (AppState.menu.getActive()) {
                    AppState.menu.moveUp();
                } else {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        // A held key keeps the fast-press window open but does not add to
                        // repeatCount, so holds never trigger the six-press hint.
                        this.repeating = true;
                        this.repeatTicks = 0;
                        if (!this.hintShown) {
                            this.hintShown = true;
                            MessageBox.show(AppState.messages[12]);
                        }
                    }
                    this.list.moveUp();
                }
            } else if (key == -2) {
                if (AppState.menu.getActive()) {
                    AppState.menu.moveDown();
                } else {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        this.repeating = true;
                        this.repeatTicks = 0;
                        if (!this.hintShown) {
                            this.hintShown = true;
                            MessageBox.show(AppState.messages[12]);
                        }
                    }
                    this.list.moveDown();
                }
            } else if (key == 49) {
                // Held page keys repeat the same centred page jumps as single presses, once per
                // tick.
                if (!AppState.menu.getActive()) {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        int half = this.list.getPageSize() >> 1;
                        int sel = this.list.getSelectedIndex();

                        if (sel > half) {
                            if (sel >= this.list.getItemCount() - half)
                                sel = this.list.getItemCount() - half - 1;
                            this.list.setSelectedIndex(Math.max(half, sel - this.list.getPageSize()));
                            this.repeating = true;
                            this.repeatTicks = 0;
                        } else {
                            this.list.setSelectedIndex(0);
                            this.repeating = true;
                            this.repeatTicks = 0;
                        }
                    }
                }
            } else if (key == 51) {
                if (!AppState.menu.getActive()) {
                    if (this.mode == 2 || this.mode == 6 || this.mode == 7 || this.mode == 3 || this.mode == 4 || this.mode == 5) {
                        int half = this.list.getPageSize() >> 1;
                        int sel = this.list.getSelectedIndex();

                        if (sel < this.list.getItemCount() - half - 1) {
                            if (sel < half)
                                sel = half;
                            this.list.setSelectedIndex(Math.min(this.list.getItemCount() - half - 1, sel + this.list.getPageSize()));
                            this.repeating = true;
                            this.repeatTicks = 0;
                        } else {
                            this.list.setSelectedIndex(this.list.getItemCount() - 1);
                            this.repeating = true;
                            this.repeatTicks = 0;
                        }
                    }
                }
            }
        }

        // slide animation between panels
        while (this.scrolling) {
            int panelWidth = Resources.listFrame.getWidth();

            if (this.scrollForward) {
                this.scrollOffset += panelWidth / AppState.slideSteps;
                // The offset is clamped to exactly the panel width in case the steps overshoot.
                // For example, 240 / 7 is 34, and 8 steps reach 272, which is set back to 240.
                if (this.scrollOffset >= panelWidth) {
                    AppState.fullRepaint = true;
                    this.scrolling = false;
                    this.scrollOffset = panelWidth;
                }
            } else {
                this.scrollOffset -= panelWidth / AppState.slideSteps;
                if (this.scrollOffset <= -panelWidth) {
                    AppState.fullRepaint = true;
                    this.scrolling = false;
                    this.scrollOffset = -panelWidth;
                }
            }

            AppState.fullRepaint = true;
            KuGouPlayer.mainCanvas.repaint();
            KuGouPlayer.mainCanvas.serviceRepaints();
        }

        ListWidget prevList;

        // Once the slide is over, the old panel is cleared and dropped.
        if ((prevList = this.transitionList) != null) {
            prevList.clear();
            this.transitionList = null;
        }

        // fast-scroll window expires after 4 ticks
        if (this.repeating) {
            // A press sets repeatTicks to 0, and this same tick raises it to 1. Four later ticks
            // take it to 5, which is above 4, so the window closes and repeatCount is reset.
            this.repeatTicks++;

            if (this.repeatTicks > 4) {
                this.repeating = false;
                this.repeatCount = 0;
                this.repeatTicks = 0;
            }
        }

        // many quick presses show the scroll hint
        if (this.repeatCount >= 6) {
            // On the sixth counted press the hint is shown and the counter starts again. The
            // window stays open.
            MessageBox.show(AppState.messages[12]);
            this.repeating = true;
            this.repeatCount = 0;
            this.repeatTicks = 0;
        }

    }

    /**
     * Plays the selected song, or toggles playback if it is already current.
     */
    private void selectSong(String listName, int listType) {
        // Always works on the song at list row minus one, so the back row must not be selected.
        LibrarySong current = this.store.getCurrentSong();

        // When this list is already the store's current list, the same song toggles play and
        // pause, and any other song plays at its index.
        if (isCurrentPlaylist(listName, listType)) {
            if (current != null && current.equals(songAt(this.list.getSelectedIndex() - 1))) {
                this.store.togglePlayPause();
                return;
            }
            this.store.playAt(this.list.getSelectedIndex() - 1);
            return;
        }

        // In another list, an equal song toggles play and pause only if the store has started
        // playing. Otherwise, the store switches to this list before playAt, so the index refers
        // to the new list.
        if (current != null && current.equals(songAt(this.list.getSelectedIndex() - 1)) && this.store.isStarted()) {
            this.store.togglePlayPause();
            return;
        }

        this.store.selectList(listName, listType);
        this.store.playAt(this.list.getSelectedIndex() - 1);
    }

    /**
     * Records a key press as a pending command.
     */
    protected final void setKeyPending(int cmd) {
        // Records the code both as a one-time command and as a possible hold. It restarts the hold
        // count and cancels any key still repeating.
        this.pendingCommand = cmd;
        this.pendingKey = cmd;
        this.holdTicks = 0;
        this.heldKey = 0;
    }

    /**
     * Records a key release.
     */
    protected final void releaseKey() {
        // A release before AppState.longPressTicks ticks marks a tap. Every release ends the hold
        // and keeps the held code for the next tick.
        if (this.holdTicks < AppState.longPressTicks)
            this.tapKey = this.pendingKey;

        this.prevHeldKey = this.heldKey;
        this.heldKey = 0;
        this.holdTicks = 0;
        this.pendingKey = 0;
    }

    private void switchMode(int newMode) {
        // Asking for the current mode does nothing. buildMode runs while mode still holds the old
        // value, because it picks the slide direction from it. The menu listener is set again in
        // case another screen took it.
        if (newMode == this.mode)
            return;

        this.buildMode(newMode);
        AppState.menu.setListener(this);
        this.showStateMessage(newMode);
        this.mode = newMode;
        AppState.fullRepaint = true;
    }

    /**
     * Rebuilds the list of the current mode.
     */
    public final void refresh() {
        // Rebuilds the current mode. In modes 3 to 5 this also slides, in the direction set by the
        // open flag, so it is used when a group opens or closes.
        if (this.list != null) // made on the first open
            this.buildMode(this.mode);
    }

    /**
     * Rebuilds the list for the given mode.
     *
     * @param newMode 目标界面（1=首页,2=全部歌曲,3=艺术家,4=播放列表,5=文件夹,6=铃声,7=试听）
     */
    private void buildMode(int newMode) {
        // Going deeper slides backward: from the category view into a list, or from a list of
        // groups into one group. Returning to the category view, or closing a group, slides
        // forward. Coming from mode 0 there is no slide, and rebuilding mode 2, 6 or 7 in place
        // has none.
        switch (newMode) {
            case 1:
                if (this.mode == 0 || this.mode == 1)
                    break;
                this.startScroll(true);
                break;
            case 2:
                if (this.mode == 2)
                    break;
                if (this.mode == 1)
                    this.startScroll(false);
                else
                    this.startScroll(true);
                break;
            case 3:
                if (this.mode != 3) {
                    if (this.mode == 1)
                        this.startScroll(false);
                    else
                        this.startScroll(true);
                } else if (this.artistOpen)
                    this.startScroll(false);
                else
                    this.startScroll(true);
                break;
            case 4:
                if (this.mode != 4) {
                    if (this.mode == 1)
                        this.startScroll(false);
                    else
                        this.startScroll(true);
                } else if (this.playlistOpen)
                    this.startScroll(false);
                else
                    this.startScroll(true);
                break;
            case 5:
                if (this.mode != 5) {
                    if (this.mode == 1)
                        this.startScroll(false);
                    else
                        this.startScroll(true);
                } else if (this.folderOpen)
                    this.startScroll(false);
                else
                    this.startScroll(true);
                break;
            case 6:
                if (this.mode == 6)
                    break;
                if (this.mode == 1)
                    this.startScroll(false);
                else
                    this.startScroll(true);
                break;
            case 7:
                if (this.mode == 7)
                    break;
                if (this.mode == 1)
                    this.startScroll(false);
                else
                    this.startScroll(true);
        }

        // The list is marked not ready while it is refilled, and fillList marks it ready again.
        this.list.setReady(false);
        // idx is the store's list type for this mode. The check at the end uses it.
        int idx = 0;

        switch (newMode) {
            case 1:
                // Going to the category view closes any open group, so the next entry into modes 3
                // to 5 shows the group names again.
                this.artistOpen = this.playlistOpen = this.folderOpen = false;
                this.list.clear();

                // Each label row gets a subtitle built from texts and a count. Rows 4 and 5 get
                // fixed text.
                for (int i = 0; i < menuLabels.length; i++) {
                    StringBuffer sb = new StringBuffer();

                    switch (i) {
                        case 0:
                            sb.append(AppState.texts[4]).append(AppState.songCount).append(AppState.texts[5]);
                            break;
                        case 1:
                            sb.append(AppState.texts[4]).append(AppState.ringtoneCount).append(AppState.texts[5]);
                            break;
                        case 2:
                            // A null artist index counts as zero artists.
                            int artistCnt = this.store.getArtistIndex() == null ?
                                    0 : this.store.getArtistIndex().size();

                            sb.append(AppState.texts[4]).append(artistCnt).append(AppState.texts[6]);
                            break;
                        case 3:
                            sb.append(AppState.texts[4]).append(AppState.playlistCount).append(AppState.texts[7]);
                            break;
                        case 4:
                            sb.append(AppState.texts[8]);
                            break;
                        case 5:
                            sb.append(AppState.texts[9]);
                            break;
                        case 6:
                            int recentCnt = this.store.getRecentSongs() == null ?
                                    0 : this.store.getRecentSongs().size();

                            sb.append(AppState.texts[4]).append(recentCnt).append(AppState.texts[5]);
                            break;
                    }

                    this.list.addItem(new ListItem(menuLabels[i], sb.toString(), null, null, null, null, null, null));
                }
                break;

            case 2:
                idx = 0;
                // Fixed keys such as this one are also what tick compares by reference when
                // removing songs.
                this.listKey = "allmusic*";
                Vector allSongs;
                fillList(allSongs = this.store.getAllSongs(), this.list);
                // The back row is added after filling, so list row i is store song i - 1, as
                // songAt expects.
                this.addBackItem();
                break;

            case 3:
                idx = 1;
                Hashtable artistIndex = this.store.getArtistIndex();

                Vector artistSongs;

                // With no artist open, artist names are listed from the index keys. Songs without
                // an artist are moved to the end of the list.
                if (!this.artistOpen) {
                    this.list.clear();
                    artistSongs = AppUtils.keysToVector(artistIndex);
                    boolean hasUnknown = false;
                    int unknownCnt = 0;
                    int artistCnt = artistSongs.size();

                    for (int i = 0; i < artistCnt; i++) {
                        String artistName = (String) artistSongs.elementAt(i);
                        // The subtitle count is the size of that artist's song vector in the
                        // index.
                        int songCnt = ((Vector) artistIndex.get(artistName)).size();

                        // The unknown artist is held back in the loop and added after all named
                        // artists.
                        if (artistName.equals(AppState.unknownArtist)) {
                            hasUnknown = true;
                            unknownCnt = songCnt;
                        } else
                            this.list.addItem(new ListItem(artistName,
                                    new StringBuffer(String.valueOf(AppState.texts[4])).append(":").append(songCnt)
                                            .append(AppState.texts[5]).toString(), null, null, null, null, null, null));
                    }

                    if (hasUnknown)
                        this.list.addItem(new ListItem(AppState.unknownArtist,
                                new StringBuffer(String.valueOf(AppState.texts[4])).append(":").append(unknownCnt)
                                        .append(AppState.texts[5]).toString(), null, null, null, null, null, null));
                } else {
                    System.out.println(this.listKey);
                    // An open artist lists the index's own vector for listKey.
                    fillList(artistSongs = (Vector) artistIndex.get(this.listKey), this.list);
                }

                this.addBackItem();
                // Only the key vector from keysToVector is emptied. When an artist is open,
                // artistSongs is the index's own vector and must keep its songs.
                if (!this.artistOpen)
                    artistSongs.removeAllElements();
                break;

            case 4:
                idx = 2;
                Hashtable playlists = this.store.getPlaylists();
                Vector playlistSongs;

                if (!this.playlistOpen) {
                    this.list.clear();
                    Vector playlistNames = this.store.getPlaylistNames();
                    int plCnt = 0;

                    if (playlistNames != null)
                        plCnt = playlistNames.size();

                    // Names are listed from the last to the first. Each row shows the base name
                    // and keeps the full name as its key.
                    for (int i = plCnt - 1; i >= 0; i--) {
                        String plName = (String) playlistNames.elementAt(i);
                        int songCnt = ((Vector) playlists.get(plName)).size();

                        this.list.addItem(new ListItem(AppUtils.getBaseName(plName),
                                new StringBuffer(String.valueOf(AppState.texts[4])).append(":").append(songCnt)
                                        .append(AppState.texts[5]).toString(), plName, null, null, null, null, null));
                    }

                    // The create entry goes last, and tick finds it by that position.
                    this.list.addItem(new ListItem(AppState.texts[0], null, null, null, null, null, null, null));
                } else
                    fillList(playlistSongs = (Vector) playlists.get(this.listKey), this.list);

                this.addBackItem();
                break;

            case 5:
                idx = 3;
                Hashtable folderIndex = this.store.getFolderIndex();
                Vector folderList;

                if (!this.folderOpen) {
                    this.list.clear();
                    // Folders follow the same pattern as artists, but with no unknown-name
                    // handling. Only the key vector is emptied afterwards.
                    folderList = AppUtils.keysToVector(folderIndex);
                    int folderCnt = folderList.size();

                    for (int i = 0; i < folderCnt; i++) {
                        String folderName = (String) folderList.elementAt(i);
                        int songCnt = ((Vector) folderIndex.get(folderName)).size();

                        this.list.addItem(new ListItem(folderName,
                                new StringBuffer(String.valueOf(AppState.texts[4])).append(":").append(songCnt)
                                        .append(AppState.texts[5]).toString(), null, null, null, null, null, null));
                    }
                } else
                    fillList(folderList = (Vector) folderIndex.get(this.listKey), this.list);

                this.addBackItem();
                if (!this.folderOpen)
                    folderList.removeAllElements();
                break;

            case 6:
                idx = 4;
                // listKey is set here so songAt, selectSong and the removal checks see the
                // ringtone list.
                this.listKey = "rings*";
                Vector ringList;
                fillList(ringList = this.store.getRingtones(), this.list);
                this.addBackItem();
                break;

            case 7:
                idx = 5;
                this.listKey = "auditions*";
                Vector recentList;
                fillList(recentList = this.store.getRecentSongs(), this.list);
                this.addBackItem();
        }

        // If the rebuilt list is the one playing, its playing song is selected instead of row 1.
        if (newMode != 1 && isCurrentPlaylist(this.listKey, idx))
            this.list.setSelectedIndex(Math.max(1, store.getCurrentIndex() + 1));

        System.gc();
    }

    /**
     * Adds one row per song: the title, a subtitle of formatted duration, a space and the
     * upper-cased format, and the path as the key. For example, a subtitle reads as the formatted
     * time followed by " MP3". A null vector leaves the list empty but still ready.
     */
    private static void fillList(Vector songs, ListWidget listWidget) {
        listWidget.clear();
        if (songs != null) {
            int songCount = songs.size();
            System.out.println("listNums:" + songCount);
            for (int i = 0; i < songCount; i++) {
                LibrarySong song = (LibrarySong) songs.elementAt(i);
                String title = song.getTitle();
                String path = song.getPath();
                String format = song.getFormat();
                long duration = song.getDuration();
                String fmtLabel = format.toUpperCase();
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(AppUtils.formatTime(duration, 1));
                stringBuffer.append(' ');
                stringBuffer.append(fmtLabel);
                listWidget.addItem(new ListItem(title, stringBuffer.toString(), path, null, null, null, null, null));
            }
        } else {
            System.out.println("v==null");
        }
        listWidget.setReady(true);
    }

    /**
     * Resets input first, so a press that closed the menu does not act again. "into" commands are
     * chosen by the node index, and any index without a case here goes to ImageFont.onCommand.
     */
    public final void onMenuEvent(String commandId, MenuNode selectedNode) {
        resetInput();
        if (commandId.equals("backto root")) {

        } else if (commandId.equals("toggle mark")) {
            // A toggle just passes the node on to ImageFont.
            ImageFont.toggleSelection(selectedNode);
        } else if (commandId.equals("into")) {
            int selectedIndex = selectedNode.getIndex();
            switch (selectedIndex) {
                case 7:
                    // Loads lyrics for the selected song. The playing song uses the player's
                    // duration and mode 1, and any other song uses its stored duration and mode 2.
                    LibrarySong song = songAt(this.list.getSelectedIndex() - 1);
                    PlayerScreen.ensureTrackInfo(song);
                    if (this.store.getCurrentSong() == song) {
                        AppState.lyricView.load(song, this.store.getDuration(), AppState.lyricFormat, 1);
                    } else {
                        AppState.lyricView.load(song, song.getDuration(), AppState.lyricFormat, 2);
                    }
                    AppState.menu.setActive(false);
                    break;
                case 11:
                    AppState.menu.setActive(false);
                    // Clears the library, resets the lyric and singer views, and returns to the
                    // category view. It then rescans on a thread with taskType 1.
                    this.store.clearLibrary();
                    AppState.lyricView.reset();
                    AppState.singerLoader.reset(false);
                    AppState.lyricView.setActive(false);
                    AppState.singerLoader.reset(true);
                    AppState.taskType = 1;
                    this.switchMode(1);
                    new Thread(new RescanTask(this)).start();
                    break;
                case 15:
                    this.resetInput();
                    AppState.menu.setActive(false);
                    // Opens an edit dialog seeded with the selected row's key. Input is cleared
                    // first so no key carries over.
                    KuGouPlayer.mainCanvas.showEditDialog(AppState.texts[11], this.list.getSelectedItem().getKey());
                    break;
                case 16:
                    AppState.menu.setActive(false);
                    // The key is read before the thread starts, and deletion runs in the
                    // background with taskType 4.
                    String playlistKey = this.list.getSelectedItem().getKey();
                    AppState.taskType = 4;
                    new Thread(new DeletePlaylistTask(this, playlistKey)).start();
                    break;
                case 22:
                    AppState.menu.setActive(false);
                    LibrarySong editSong = songAt(this.list.getSelectedIndex() - 1);
                    final LibrarySong editTarget = editSong;
                    // The form edits this new object, which has the same path and duration as the
                    // listed song.
                    LibrarySong editCopy = new LibrarySong(editTarget.getPath());
                    editCopy.setDuration(editTarget.getDuration());
                    this.reloadAfterEdit = false;
                    // The playing song is paused while it is edited, except on deviceType 1.
                    // Whether it had started is kept in reloadAfterEdit.
                    if (this.store.getCurrentSong() != null && editCopy.equals(this.store.getCurrentSong()) &&
                            AppState.deviceType != 1) {
                        this.reloadAfterEdit = this.store.isStarted();
                        this.store.pause();
                    }
                    PlayerScreen.loadTrackInfo(editCopy, true, false, true, false);
                    // The form edits a fresh LibrarySong built from the path. The loaded tag title and
                    // artist are copied back to the listed song so that it shows them too.
                    editTarget.infoLoaded = true;
                    editTarget.cachedTitle = editCopy.getTitle();
                    editTarget.cachedArtist = editCopy.getArtist();
                    // The callback gets both the edited copy and the listed song.
                    this.editForm = new EditForm("- \u4fee\u6539\u6b4c\u66f2\u4fe1\u606f -", new EditCallback(this, editCopy, editTarget));
                    this.editForm.setSong(editCopy);
                    this.editForm.show(KuGouPlayer.display);
                    break;
                case 28:
                    AppState.menu.setActive(false);
                    // Opens the search overlay, shows a help message and sets the bar level from
                    // the popup frame height minus 20. Command 45 does the same with a different
                    // prompt.
                    AppState.overlayOpen = true;
                    AppState.fullRepaint = true;
                    this.searchPanel = new SearchPanel(AppState.texts[3]);
                    MessageBox.show(AppState.messages[13]);
                    AppState.barLevel = Resources.popupFrame.getHeight() - 20;
                    AppState.barState = 1;
                    break;
                case 33:
                    AppState.menu.setActive(false);
                    // Builds the playlist picker with names in the same reversed order as
                    // buildMode and the create entry last. coverOpen then sends keys to it.
                    this.optionMenu = new OptionMenu(AppState.texts[13], 3);
                    Vector playlistNames = this.store.getPlaylistNames();
                    int plCount = 0;
                    if (playlistNames != null) {
                        plCount = playlistNames.size();
                    }
                    for (int i = plCount - 1; i >= 0; i--) {
                        String plName = (String) playlistNames.elementAt(i);
                        this.optionMenu.addItem(AppUtils.getBaseName(plName), plName, null);
                    }
                    this.optionMenu.addItem(AppState.texts[14], null, null);
                    this.optionMenu.setReady(true);
                    AppState.coverOpen = true;
                    AppState.fullRepaint = true;
                    break;
                case 34:
                    this.resetInput();
                    AppState.menu.setActive(false);
                    // Opens the playlist name input with no song attached.
                    KuGouPlayer.mainCanvas.showTextInput(AppState.texts[1], null);
                    break;
                case 38:
                    AppState.menu.setActive(false);
                    // Sorts in memory, saves on a thread with taskType 3 and refreshes at once,
                    // without waiting for the save. Command 39 sorts by title the same way.
                    this.store.sortByArtist();
                    AppState.taskType = 3;
                    new Thread(new ArtistSortSaveTask(this)).start();
                    this.refresh();
                    break;
                case 39:
                    AppState.menu.setActive(false);
                    this.store.sortByTitle();
                    AppState.taskType = 3;
                    new Thread(new TitleSortSaveTask(this)).start();
                    this.refresh();
                    break;
                case 40:
                    // Without network access a preset popup is shown and the command ends.
                    if (!AppState.networkEnabled) {
                        AppState.popups.showPreset(6);
                        break;
                    }
                    LibrarySong searchSong = songAt(this.list.getSelectedIndex() - 1);
                    this.resetInput();
                    KuGouPlayer.mainCanvas.showTextInputFor(AppState.texts[10], searchSong);
                    break;
                case 45:
                    AppState.menu.setActive(false);
                    AppState.overlayOpen = true;
                    AppState.fullRepaint = true;
                    this.searchPanel = new SearchPanel(AppState.texts[20]);
                    MessageBox.show(AppState.messages[13]);
                    AppState.barLevel = Resources.popupFrame.getHeight() - 20;
                    AppState.barState = 1;
                    break;
                case 47:
                    AppState.menu.setActive(false);
                    // The alert names the selected row's title and the playlist's base name. The
                    // song is taken from the store playlist at row minus one before its row is
                    // removed.
                    String plName = this.list.getSelectedItem().getTitle();
                    this.store.removeFromPlaylist((LibrarySong) this.store.getPlaylist(this.listKey).elementAt(this.list.getSelectedIndex() - 1), this.listKey);
                    this.list.removeItem(this.list.getSelectedIndex());
                    AppState.popups.show(new AlertDialog(AppState.texts[15],
                            new StringBuffer(String.valueOf(plName)).append("\n").append(AppState.texts[16]).append(AppUtils.getBaseName(this.listKey)).toString(), AppState.texts[17], null, Resources.dialogLayout[0]));
                    break;
                case 48:
                    // Same removal as key -8 in tick, but without its check for a group mode or a
                    // song row.
                    LibrarySong removedSong = songAt(this.list.getSelectedIndex() - 1);
                    AppState.menu.setActive(false);
                    if (this.store.getCurrentSong() == removedSong) {
                        AppState.lyricView.reset();
                        AppState.singerLoader.reset(false);
                        AppState.lyricView.setActive(false);
                        AppState.singerLoader.reset(true);
                    }
                    if (this.listKey == "rings*") {
                        this.store.removeRingtone(removedSong);
                        this.list.removeItem(this.list.getSelectedIndex());
                    } else if (this.listKey == "auditions*") {
                        this.store.removeRecent(removedSong);
                        this.list.removeItem(this.list.getSelectedIndex());
                    } else {
                        this.store.removeSong(removedSong);
                        this.list.removeItem(this.list.getSelectedIndex());
                        if (this.mode == 3) {
                            this.store.getArtistIndex();
                        } else if (this.mode == 5) {
                            this.store.getFolderIndex();
                        }
                    }
                    if (this.list.getItemCount() <= 1) {
                        if (this.mode == 3) {
                            this.artistOpen = false;
                        } else if (this.mode == 5) {
                            this.folderOpen = false;
                        }
                        this.refresh();
                    }
                    AppState.fullRepaint = true;
                    AppState.popups.show(new AlertDialog(AppState.texts[15],
                            new StringBuffer(String.valueOf(removedSong.getTitle())).append("\n").append(AppState.texts[19]).toString(), AppState.texts[17], null, Resources.dialogLayout[0]));
                    break;
                case 55:
                    AppState.menu.setActive(false);
                    AppState.orderScreen.open(songAt(this.list.getSelectedIndex() - 1), this.store);
                    break;
                case 93:
                    AppState.menu.setActive(false);
                    // Removes the song from the recent list and queues a download. The target path
                    // is root, download directory, a unique base name, a dot and the format. For
                    // example, root R/, directory D/, name Song and format mp3 give R/D/Song.mp3.
                    LibrarySong recentSong = songAt(this.list.getSelectedIndex() - 1);
                    this.store.removeRecent(recentSong);
                    String title = recentSong.getTitle();
                    String ext = recentSong.getFormat();
                    String sep = AppState.fileSeparator;
                    String target = new StringBuffer(String.valueOf(AppState.rootPath)).append(AppState.downloadDir).append(FileUtil.uniqueFileName(new StringBuffer(String.valueOf(AppState.rootPath)).append(AppState.downloadDir).toString(), title, ext)).append(".").append(ext).toString();
                    DownloadJob recentDownload;
                    (recentDownload = new DownloadJob(recentSong.getPath(), target, true)).setInfo(recentSong.getArtist(), recentSong.getHash(), "0", recentSong.getSize());
                    // The job goes to the shared download list, and the list is rebuilt so the
                    // removed song disappears.
                    AppUtils.handleResult(AppState.downloadList, recentDownload);
                    this.refresh();
                    break;
                default:
                    ImageFont.onCommand(selectedIndex, this.store);
                    break;
            }
        }
    }

    /**
     * Maps an index to the song in the store list for the current mode, so list rows and store
     * order must match one to one. Modes 0 and 1 return null. Callers pass the row minus one, so
     * the index must be 0 or more.
     */
    private LibrarySong songAt(int selectedIdx) {
        switch (this.mode) {
            case 2:
                return (LibrarySong) this.store.getAllSongs().elementAt(selectedIdx);
            case 3:
                return (LibrarySong) this.store.getArtistSongs(this.listKey).elementAt(selectedIdx);
            case 4:
                return (LibrarySong) this.store.getPlaylist(this.listKey).elementAt(selectedIdx);
            case 5:
                return (LibrarySong) this.store.getFolderSongs(this.listKey).elementAt(selectedIdx);
            case 6:
                return (LibrarySong) this.store.getRingtones().elementAt(selectedIdx);
            case 7:
                return (LibrarySong) this.store.getRecentSongs().elementAt(selectedIdx);
            default:
                return null;
        }
    }

    /**
     * True when an item other than the back entry is selected.
     */
    private boolean hasSelection() {
        // The back entry is recognised by its title, texts[18]. An empty list has no selection.
        if (this.list.getItemCount() > 0 && !this.list.getSelectedItem().getTitle().equals(AppState.texts[18]))
            return true;

        return false;
    }

    /**
     * Inserts the back entry at the top and selects the first real item.
     */
    private void addBackItem() {
        // Inserts the back entry at row 0, which moves every other row down by one, and selects
        // row 1.
        ImageHolder emptyIcon = new ImageHolder(Resources.backIcon);

        this.list.insertItem(new ListItem(AppState.texts[18], null, null, null, null, null, emptyIcon, null), 0);
        this.list.setSelectedIndex(1);
    }

    /**
     * Remembers the selection before entering a sub list.
     */
    private void pushSelection(int selIdx) {
        // Pushes beyond three are dropped, so deep paths do not restore their outer rows.
        if (this.stackDepth < 3)
            this.selectionStack[this.stackDepth++] = selIdx;
    }

    /**
     * Restores the selection saved by pushSelection.
     */
    private void popSelection() {
        // Restores the saved row and clears the slot. With nothing saved, the list selection is
        // left alone.
        if (this.stackDepth > 0) {
            this.list.setSelectedIndex(this.selectionStack[--this.stackDepth]);
            this.selectionStack[this.stackDepth] = 0;
        } else
            this.stackDepth = 0;
    }

    /**
     * Whether the given list is the one currently being played.
     */
    private static boolean isCurrentPlaylist(String plName, int listType) {
        // AppState.lastList must not be null here. listType uses the store's numbering: 0 all, 1
        // artist, 2 playlist, 3 folder, 4 ringtones, 5 auditions.
        if (AppState.lastList.equals(plName) && AppState.lastListId == listType)
            return true;

        return false;
    }

    /**
     * Starts the slide animation between panels.
     */
    private void startScroll(boolean forward) {
        // Unless deviceType is 2, the old panel is kept as a new ListWidget built from the current
        // list before buildMode refills it. On deviceType 2 only the new list slides.
        AppState.fullRepaint = true;
        if (AppState.deviceType != 2) {
            this.transitionList = new ListWidget(this.list);
        }

        this.scrollOffset = 0;
        this.scrolling = true;
        this.scrollForward = forward;
    }

    public final int getMode() {
        return this.mode;
    }

    public final ListWidget getList() {
        return this.list;
    }

    /**
     * Clears all key and fast-press state, but leaves the slide, the selection stack and the mode
     * untouched.
     */
    private void resetInput() {
        holdTicks = 0;
        heldKey = 0;
        tapKey = 0;
        pendingCommand = 0;
        pendingKey = 0;
        repeating = false;
        repeatCount = 0;
        repeatTicks = 0;
    }

    /**
     * Static accessors give the task and callback classes access to private state of a given view.
     */
    static MusicPlayer getStoreOf(PlaylistView p) {
        return p.store;
    }

    static SearchPanel getSearchPanelOf(PlaylistView p) {
        return p.searchPanel;
    }

    static void setStackDepthOf(PlaylistView p, int val) {
        p.stackDepth = 1;
    }

    static ListWidget getListOf(PlaylistView p) {
        return p.list;
    }
}
