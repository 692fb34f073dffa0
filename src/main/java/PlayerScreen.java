/*
 * Drives the player screen. It paints the background, overlay and lyrics, turns key commands into
 * menu moves or playback actions, and handles menu choices such as shifting lyric timing. A press
 * is recorded by setPendingCommand, acted on by repeated update calls that also count hold ticks,
 * and ended by commitCommand. These three share the command and tick fields, which clearState
 * zeroes. The static methods fill a LibrarySong: loadTrackInfo reads tags chosen by file
 * extension, createPlayer opens a media player only to read the duration, and readTitleAndArtist
 * falls back to the file name when the tags are empty.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PlayerScreen implements MenuListener {

    /**
     * Hides the menu and drops any half-handled key state, so a key held on the previous screen
     * does nothing here.
     */
    public final void onShow() {
        AppState.menu.setActive(false);
        this.clearState();
    }

    /**
     * In displayMode 0, the first image present among the singer image, the background image and
     * the default image is drawn. In any other mode, only the default image is drawn. Anchor 20 is
     * TOP|LEFT at the origin. Anchor 40 is BOTTOM|RIGHT, so the default image's bottom-right
     * corner sits at the view's bottom-right corner.
     */
    public final void paintBackground(Graphics g, boolean paintLyrics) {

        if (AppState.displayMode == 0) {
            if (AppState.singerLoader.getImage() != null) {
                g.drawImage(AppState.singerLoader.getImage(), 0, 0, 20);
            } else if (Resources.backgroundImage != null) {
                g.drawImage(Resources.backgroundImage, 0, 0, 20);
            } else if (Resources.defaultImage != null) {

                g.drawImage(Resources.defaultImage, this.viewWidth, this.viewHeight, 40);
            }
        } else if (Resources.defaultImage != null) {

            g.drawImage(Resources.defaultImage, this.viewWidth, this.viewHeight, 40);
        }

        // The background goes here only when lyrics are not painted. paint draws it in
        // the opposite case, so it is drawn exactly once either way.
        if (!paintLyrics && AppState.overlayImage != null) {

            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3],
                    Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
    }

    /**
     * The clip covers the whole view. When a lyric is found, it is drawn at the configured font
     * size and the method returns. Otherwise a fixed white title is drawn, and anchor 33
     * (HCENTER|BOTTOM) puts the bottom centre of the text at the middle of the view.
     */
    public final void paint(Graphics g, boolean paintLyrics) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        if (paintLyrics && AppState.overlayImage != null) {
            Painter.drawImageRegion(g, AppState.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], AppState.overlayX, AppState.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3],
                    Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }

        if (AppState.lyricView.isFound()) {
            LyricsEngine.setFontSize(AppState.lyricFontSize);
            AppState.lyricView.draw(Resources.lyricLayout[2], Resources.lyricLayout[3], Resources.lyricBounds[2], Resources.lyricLayout[4], Resources.lyricLayout[5], g, Resources.lyricLayout[1],
                    Resources.lyricLayout[0]);
            return;
        }
        g.setColor(0xffffff);
        g.setFont(Resources.fonts[26]);
        g.drawString("掌上乐盒", this.viewWidth >> 1, this.viewHeight >> 1, 33);
    }

    /**
     * Meant to be called repeatedly. The one-shot action of a new press is handled first, then the
     * hold-and-repeat logic.
     */
    public final void update() {
        if (this.previousCommand != 0) {
            this.previousCommand = 0;
        }

        // setPendingCommand sets pendingAction, and it is zeroed at the end of this block, so each
        // press acts here once however long the key is held. With the menu open, -1 and -2 move,
        // -5 and -6 select, -4 opens a submenu and -3 goes back.
        if (this.pendingAction != 0) {
            int action = this.pendingAction;
            PlayerScreen self = this;

            if (AppState.menu.getActive()) {
                if (action == -1) {
                    AppState.menu.moveUp();
                } else if (action == -2) {
                    AppState.menu.moveDown();
                } else if (action == -5 || action == -6) {
                    MenuNode selected = AppState.menu.getCurrentItem();
                    // When enter() reports false and the item is toggleable, the press toggles the
                    // item's mark instead.
                    if (!AppState.menu.enter() && selected.isToggleable()) {
                        AppState.menu.toggleMark();
                    }
                } else if (action == -4) {
                    // -4 opens the item only if it has children. On a leaf item it does nothing.
                    if (AppState.menu.getCurrentItem().getItemCount() > 0) {
                        AppState.menu.enter();
                    }
                } else if (action == -3) {
                    AppState.menu.back();
                }
            } else if (action == -6) {
                // With the menu closed, -6 opens it, and in playerState 2 it first stops the track
                // and sets stopRequested. -5 toggles play and pause through the owner.
                if (AppState.playerState == 2) {
                    KuGouPlayer.instance.stop();
                    AppState.stopRequested = true;
                }
                AppState.menu.setActive(true);
            } else if (action == -5) {
                self.owner.togglePlayPause();
            }

            this.pendingAction = 0;
        }

        // a held key repeats its command once the hold threshold is passed
        if (this.pendingCommand != 0) {
            // holdTicks counts update calls. Once it passes AppState.longPressTicks, the command becomes
            // lastCommand, and the next updates repeat it for as long as it stays set.
            if (this.holdTicks++ > AppState.longPressTicks) {
                this.lastCommand = this.pendingCommand;
                this.pendingCommand = 0;
                return;
            }
        } else if (this.queuedCommand != 0) {
            this.queuedCommand = 0;
            return;
        } else if (this.lastCommand != 0) {
            int history = this.lastCommand;
            if (AppState.menu.getActive()) {
                if (history == -1) {
                    AppState.menu.moveUp();
                } else if (history == -2) {
                    AppState.menu.moveDown();
                }
            }
        }
    }

    /**
     * Starts a new press. The hold command and the one-shot action both get the code, and any
     * repeat left from an earlier hold is cancelled.
     */
    protected final void setPendingCommand(int command) {
        this.pendingCommand = command;
        this.lastCommand = 0;
        this.holdTicks = 0;
        this.pendingAction = command;
    }

    /**
     * Ends a press. A release before longPressTicks updates counts as a short press and is kept in
     * queuedCommand. The command that was repeating is kept in previousCommand, which the next
     * update clears, and all hold state is zeroed.
     */
    protected final void commitCommand() {
        if (this.holdTicks < AppState.longPressTicks) {
            this.queuedCommand = this.pendingCommand;
        }
        this.previousCommand = this.lastCommand;
        this.lastCommand = 0;
        this.holdTicks = 0;
        this.pendingCommand = 0;
    }

    /**
     * Every menu event first drops pending key state. "toggle mark" passes the item to ImageFont.
     * "into" dispatches on the item index: 89 to 91 adjust lyric timing here, and every other
     * index goes to ImageFont's key and command handlers in that order.
     */
    public final void onMenuEvent(String command, MenuNode selected) {
        this.clearState();
        if (command.equals("backto root")) {
            return;
        }
        if (command.equals("toggle mark")) {
            ImageFont.toggleSelection(selected);
            return;
        }

        if (command.equals("into")) {
            int uiCmdId = selected.getIndex();
            switch (uiCmdId) {

                default:
                    ImageFont.onKeyAction(uiCmdId, this.owner);
                    ImageFont.onCommand(uiCmdId, this.owner);
                    break;
                case 89:
                    AppState.menu.setActive(false);
                    // 0x1f4 is 500, so the lyric position moves by half a second. 90 subtracts the
                    // same amount, and 91 resets the position to 0.
                    AppState.lyricView.setPosition(AppState.lyricView.getPosition() + 0x1f4L);
                    MessageBox.show("歌词已提前0.5秒");
                    return;
                case 90:
                    AppState.menu.setActive(false);
                    AppState.lyricView.setPosition(AppState.lyricView.getPosition() - 0x1f4L);
                    MessageBox.show("歌词已延后0.5秒");
                    return;
                case 91:
                    AppState.menu.setActive(false);
                    AppState.lyricView.setPosition(0L);
                    return;
            }
        }
    }

    private void clearState() {
        this.lastCommand = 0;
        this.queuedCommand = 0;
        this.pendingCommand = 0;
        this.pendingAction = 0;
        this.holdTicks = 0;
    }

    private MusicPlayer owner;
    private int viewWidth;
    private int viewHeight;
    /**
     * lastCommand is the command repeating while held, and pendingCommand is a held command not
     * yet promoted. holdTicks counts updates since the press.
     */
    private int lastCommand;
    private int previousCommand;
    private int queuedCommand;
    private int pendingCommand;
    private int pendingAction;
    private int holdTicks;

    /**
     * The view size is copied once here, so later changes to AppState's screen size are not picked
     * up.
     */
    public PlayerScreen(MusicPlayer owner) {
        this.owner = owner;
        this.viewWidth = AppState.screenWidth;
        this.viewHeight = AppState.screenHeight;
    }

    public PlayerScreen() {
    }

    /**
     * Returns false for null info or a null path. Otherwise it returns the load result of the last
     * reader used. Readers are chosen by lowercased extension: mp3 uses Mp3FileReader, wma and wav
     * first try ID3v1 and then their own format reader, and any other extension uses ID3v1 alone.
     */
    public static boolean loadTrackInfo(LibrarySong info, boolean isFirstScan, boolean source, boolean quiet, boolean background) {
        if (!isValidSource(info)) {
            return false;
        }
        boolean hasTags = true;
        String ext = info.getExtension().toLowerCase();
        if (ext.equals("mp3")) {
            Mp3FileReader reader = new Mp3FileReader();

            // Fields are copied even when loadFile reports false. isFirstScan is passed to the
            // reader and also gates the extra fields below.
            hasTags = reader.loadFile(info.getPath(), isFirstScan, 1, false);
            info.setArtist(reader.artist);
            info.setTitle(reader.title);
            info.setAlbum(reader.album);
            info.setGenre(reader.genre);
            info.setTrackNumber(reader.trackNumber);
            info.setYear(reader.year);
            info.setDurationText(reader.durationText);
            info.setFileSize(reader.fileSize);
            info.setBitRate(reader.bitRate);
            if (isFirstScan) {
                info.setComposer(reader.composer);
                info.setCopyright(reader.copyright);
                info.setComment(reader.comment);
                info.setChannels(reader.channels);
                info.setBand(reader.band);
                info.setLyrics(reader.lyrics);
                info.setDiscNumber(reader.discNumber);
            }
            info.setSampleRate(reader.sampleRate);
        } else if (ext.equals("wma")) {
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            boolean id3Loaded = id3v1Reader.loadFile(info.getPath());
            if (id3Loaded) {
                info.setArtist(id3v1Reader.artist);
                info.setTitle(id3v1Reader.title);
                info.setAlbum(id3v1Reader.album);
                info.setGenre(id3v1Reader.genre);
                info.setTrackNumber(id3v1Reader.trackNumber);
                info.setYear(id3v1Reader.year);
                info.setDurationText(id3v1Reader.durationText);
                info.setSampleRate(id3v1Reader.sampleRate);
            }
            WmaFileReader wmaFileReader = new WmaFileReader();
            hasTags = wmaFileReader.loadFile(info.getPath());
            // The WMA reader's basic tags are copied only when info.isTagged() is false. Size,
            // comment, channels, band and lyrics always come from the WMA reader.
            if (!info.isTagged()) {
                info.setArtist(wmaFileReader.artist);
                info.setTitle(wmaFileReader.title);
                info.setAlbum(wmaFileReader.album);
                info.setGenre(wmaFileReader.genre);
                info.setTrackNumber(wmaFileReader.trackNumber);
                info.setYear(wmaFileReader.year);
                info.setDurationText(wmaFileReader.durationText);
            }
            info.setFileSize(wmaFileReader.fileSize);
            info.setComment(wmaFileReader.comment);
            info.setChannels(wmaFileReader.channels);
            info.setBand(wmaFileReader.band);
            info.setLyrics(wmaFileReader.lyrics);
        } else if (ext.equals("wav")) {
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            boolean id3Loaded = id3v1Reader.loadFile(info.getPath());
            if (id3Loaded) {
                info.setArtist(id3v1Reader.artist);
                info.setTitle(id3v1Reader.title);
                info.setAlbum(id3v1Reader.album);
                info.setGenre(id3v1Reader.genre);
                info.setTrackNumber(id3v1Reader.trackNumber);
                info.setYear(id3v1Reader.year);
                info.setDurationText(id3v1Reader.durationText);
                info.setSampleRate(id3v1Reader.sampleRate);
            }
            WavFileReader wavFileReader = new WavFileReader();
            hasTags = wavFileReader.loadFile(info.getPath());
            info.setFileSize(wavFileReader.fileSize);
            info.setChannels(wavFileReader.channels);
            info.setBand(wavFileReader.band);
            info.setLyrics(wavFileReader.lyrics);
        } else {

            Id3v1Reader id3v1Reader = new Id3v1Reader();

            hasTags = id3v1Reader.loadFile(info.getPath());
            info.setArtist(id3v1Reader.artist);
            info.setTitle(id3v1Reader.title);
            info.setAlbum(id3v1Reader.album);
            info.setGenre(id3v1Reader.genre);
            info.setTrackNumber(id3v1Reader.trackNumber);
            info.setYear(id3v1Reader.year);
            info.setDurationText(id3v1Reader.durationText);
            info.setFileSize(id3v1Reader.fileSize);
            info.setSampleRate(id3v1Reader.sampleRate);
        }
        return hasTags;
    }

    /**
     * Opens a player only to learn the duration: it realizes and prefetches it, stores
     * getDuration, then deallocates and closes it. Source 0 streams the file's bytes with a
     * content type taken from the extension, and 1 passes a file URL. Any other value leaves
     * player null, which leads to the failure path. On failure the duration is not set.
     */
    public static void createPlayer(LibrarySong info, int sourceType, boolean quiet) {

        if (!isValidSource(info)) {
            return;
        }

        Player player = null;
        InputStream source = null;

        try {
            switch (sourceType) {
                case 0: {
                    source = FileUtil.readFile(info.getPath(), null);
                    if (source == null) {
                        throw new Exception("读取文件失败!");
                    }
                    player = Manager.createPlayer(source, AppUtils.findContentType(info.getExtension()));
                    break;
                }
                case 1: {

                    player = Manager.createPlayer(AppUtils.toFileUrl(info.getPath()));
                    break;

                }

            }

            if (player == null) {
                throw new Exception("播放器创建失败!");
            }
            player.realize();
            player.prefetch();
            info.setDuration(player.getDuration());
            player.deallocate();
            player.close();
        } catch (Exception exception) {

            exception.printStackTrace();
            // A damaged or unsupported file: what was opened before the failure is closed.
            if (player != null) {
                player.close();
            }
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Null info or a null path gives false. MP3 files are checked with Mp3EncodingChecker and
     * other extensions with GenericEncodingChecker, both against GB2312.
     */
    public static boolean checkEncoding(LibrarySong info, boolean checkCharset, boolean quiet) {
        if (!isValidSource(info)) {
            return false;
        }
        boolean result = true;
        String ext = info.getExtension().toLowerCase();
        if (ext.equals("mp3")) {
            Mp3EncodingChecker checker = new Mp3EncodingChecker();
            // only the charset validity check is enabled
            boolean checkValid = true;
            boolean checkMatch = false;
            result = (!checkValid || Mp3EncodingChecker.isCharsetValid(info, "GB2312")) && (!checkMatch || checker.isCharsetMatch(info, "GB2312"));
        } else {
            result = GenericEncodingChecker.isCharsetValid(info, "GB2312");
        }
        return result;
    }

    /**
     * Artist and title are read from the file at most once per LibrarySong, because infoLoaded
     * short-circuits later calls. If the read fails, nothing is cached and the next call tries
     * again.
     */
    public static boolean ensureTrackInfo(LibrarySong info) {
        if (info.infoLoaded) {
            return true;
        }
        LibrarySong tempInfo = new LibrarySong(info.getPath());
        // Tags are read into a temporary LibrarySong, so only the artist and title from that read are
        // cached on info.
        if (loadTrackInfo(tempInfo, false, false, true, false)) {
            info.cachedArtist = tempInfo.readArtistTag();
            // A title already on info is preferred over the one just read from the file.
            if (info.readTitleTag() != null) {
                info.cachedTitle = info.readTitleTag();
            } else {
                info.cachedTitle = tempInfo.readTitleTag();
            }

            info.infoLoaded = true;
            return true;
        }
        return false;
    }

    private static boolean isValidSource(LibrarySong info) {
        if (info == null) {
            return false;
        }

        if (info.getPath() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns {artist, title}. Neither element is ever null, and an empty string stands for
     * missing.
     */
    public static String[] readTitleAndArtist(LibrarySong info, boolean deepScan) {
        String artistName = info.getArtist();
        String songName = info.readTitleTag();
        // If the stored artist or title is missing, both come from a fresh tag read, or from the
        // cache once ensureTrackInfo has filled it.
        if (artistName == null || songName == null) {
            if (!info.infoLoaded) {
                LibrarySong tempInfo = new LibrarySong(info.getPath());
                loadTrackInfo(tempInfo, false, false, true, false);
                artistName = tempInfo.readArtistTag();
                songName = tempInfo.readTitleTag();
            } else {
                artistName = info.cachedArtist;
                songName = info.cachedTitle;
            }
        }
        // The file name is used only when both values are empty. The first of '-', full-width
        // hyphen or space splits it, with the part after the separator as artist. For example,
        // "Song - Singer" gives artist "Singer" and title "Song". With no separator, the whole
        // name becomes the artist and the title is empty.
        if ((artistName == null || artistName.length() == 0) && (songName == null || songName.length() == 0)) {
            String fileName = AppUtils.getBaseName(info.getPath());
            int separatorIndex = fileName.indexOf('-');
            if (separatorIndex == -1) {
                separatorIndex = fileName.indexOf('\uff0d');
            }
            if (separatorIndex == -1) {
                separatorIndex = fileName.indexOf(' ');
            }
            if (separatorIndex != -1) {
                artistName = fileName.substring(separatorIndex + 1).trim();
                songName = fileName.substring(0, separatorIndex).trim();
            } else {
                artistName = fileName;
                songName = "";
            }
        }
        if (artistName == null) {
            artistName = "";
        }
        if (songName == null) {
            songName = "";
        }
        String[] result = new String[] { artistName, songName };
        return result;
    }

}
