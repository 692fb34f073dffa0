/*
 * Runs the whole player UI on one full-screen canvas. The constructor builds the shared screens
 * and services, stores most of them in Globals and starts a frame thread. run() then loops at
 * Globals.frameRate: it turns the key fields that keyPressed and keyReleased fill into short
 * presses, long-press seeks and screen slides, services alarm, sleep, volume, popups and lyrics,
 * ticks the screen picked by the integer state, and requests a repaint. paint() puts the back
 * buffer, which holds the current screen's background, under that screen's foreground, then draws
 * the status and soft-key icons, popups and overlays on top. setState() and enterState() switch
 * screens, and playerUpdate, onDialogResult and handle bring player events, dialog answers and
 * finished downloads back in, sharing state with the frame thread mostly through static Globals
 * fields.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Acts as dialog owner (onDialogResult), frame thread body (run), listener on the shared
 * MusicPlayer (playerUpdate) and result handler for Globals.downloadList (handle). All four
 * callbacks feed the same fields and Globals state.
 */
public final class MainCanvas extends Canvas implements DialogOwner, Runnable, PlayerListener, ResultHandler {
    private KuGouPlayer player;
    /**
     * Counts frames in run() that began with under 204800 bytes of free heap; it only grows.
     */
    private int lowMemoryCount;
    /**
     * Cleared by every keyPressed. While it is true under the keypad lock, paint starts no
     * DelayTask, and it lowers the backlight to level 5 instead of Globals.backlightLevel, but
     * only when lightActive is set.
     */
    boolean fetching = false;
    /**
     * Lets paint start at most one DelayTask thread while Globals.keyLocked is set and fetching is
     * false; once it is true, further starts are blocked until something resets it.
     */
    boolean dimTimerStarted = false;
    /**
     * Set by lifecycleEnd to whether Globals.displayMode was 0. restore uses it to return to mode
     * 0 and reload the singer image, or else to fall back to mode 2 with the default image.
     */
    private boolean wasNetworkMode = false;
    /**
     * True from lifecycleEnd until a restore that manages to rebuild the back buffer; paint
     * returns at once while it is set, so no drawing touches the released buffer.
     */
    private boolean destroyed = false;
    /**
     * Frames the playback screen's overlong song line waits at each end before scrolling. The
     * vertical switch to the next line waits twice this, 40 frames at the default of 20.
     */
    private int scrollDelay = 20;
    /**
     * Pixels the overlong song line moves per frame while scrolling.
     */
    private int scrollStep = 1;
    /**
     * Direction of the horizontal song-line scroll: true moves text left (the offset grows
     * negative), false moves it back toward 0.
     */
    private boolean scrollForward;
    /**
     * Frames counted since the horizontal scroll last reversed; the text moves again once this
     * passes scrollDelay.
     */
    private int scrollWaitTicks;
    /**
     * Horizontal pixel shift of the song line that is scrolling, kept between -(textWidth -
     * clipWidth + 10) and 0.
     */
    private int scrollOffsetX;
    /**
     * Vertical pixel shift while the song lines roll upward, from 0 up to one font height.
     */
    private int lineOffset;
    /**
     * Which of the three song lines is at the top of the clip; wraps from 2 back to 0.
     */
    private int lineIndex;
    /**
     * Frames since the last vertical line change. The roll starts once this reaches 2 *
     * scrollDelay and the horizontal shift is back at 0.
     */
    private int lineTicks;
    /**
     * Now-playing text drawn right-aligned on the playback screen; null when there is no current
     * song, and then it is not drawn.
     */
    private String currentTitle;
    private int screenWidth;
    private int screenHeight;
    /**
     * Current screen: 1 splashScreen, 2 listScreen, 3 playScreen, 4 playlistView, 5
     * Globals.scrollScreen, 6 Globals.ringBrowser, 7 settingsScreen, 8 helpScreen, 10
     * downloadManager. It starts at 0, so the constructor's setState(1) leaves through the default
     * case.
     */
    private int state;
    /**
     * Set by keyPressed and consumed once by the next run() frame, which picks the neighbouring
     * screen and starts the slide, so the state change happens on the frame thread.
     */
    private boolean transitionPending;
    /**
     * 0 steps backward through the screen ring (keys -3 and KEY_NUM7); 1 steps forward (keys -4
     * and KEY_NUM9).
     */
    private int transitionDirection;
    /**
     * The Graphics handed to the first paint call, kept and drawn through by every later paint.
     */
    private Graphics screenGraphics;
    /**
     * Full-screen off-screen image holding the current screen's static layer from renderScreen.
     * lifecycleEnd drops it and restore recreates it.
     */
    private Image backBuffer;
    private Graphics backBufferGraphics;
    private MusicPlayer bgPlayer;
    private SplashScreen splashScreen;
    private PlayerScreen listScreen;
    private PlaybackView playScreen;
    private PlaylistView playlistView;
    private SettingsScreen settingsScreen;
    private HelpScreen helpScreen;
    private Form inputForm;
    /**
     * True while a screen slide is animating. run() steps it in a blocking loop, and paint draws
     * the current screen shifted over the back buffer.
     */
    private boolean transitioning;
    /**
     * Slide direction chosen by startSlide: true for the forward step, in which slideOffset
     * decreases.
     */
    private boolean slideLeft;
    /**
     * Horizontal slide position. It starts at plus or minus half the screen width and moves by
     * (screenWidth / 2) / Globals.slideSteps per step until it passes a full width.
     */
    private int slideOffset;
    /**
     * Vertical slide position. It is reset to 0 and only compared with the screen height, so
     * slides end on slideOffset alone.
     */
    private int slideY;
    /**
     * Key held that has not yet reached the long-press limit; cleared when it becomes releasedKey
     * or when the key is released.
     */
    private int pressedKey;
    /**
     * Set to each pressed key and cleared at the start of the next frame that is not exiting.
     */
    private int heldKey;
    /**
     * Key released before the long-press limit, that is, a short press. run() handles its
     * KEY_NUM4/KEY_NUM6 and -13/-14 song-step cases once and then clears it.
     */
    private int commandKey;
    /**
     * Key held past the long-press limit. run() applies its volume or seek action every frame
     * until keyReleased moves it to lastKey.
     */
    private int releasedKey;
    /**
     * Long-pressed key that was just released; the next frame finishes a pending seek for it and
     * clears it.
     */
    private int lastKey;
    /**
     * Frames the current key has been held; compared with Globals.longPressTicks both by run() and
     * by keyReleased.
     */
    private int keyHoldTicks;
    /**
     * Set by playerUpdate on END_OF_MEDIA for media that is not streamed; updateLights then starts
     * the next song on the frame thread.
     */
    private boolean mediaEnded = false;
    /**
     * Set by every key press so updateLights can restart the backlight timer.
     */
    private boolean keyTouched = false;
    /**
     * True while the backlight timeout is running; it turns false when the timeout expires and the
     * light is switched off.
     */
    private boolean lightActive = false;
    /**
     * Time in ms of the last key press seen by updateLights; the start of the backlight timeout.
     */
    private long lastLightTime = 0L;
    private ListScreen downloadManager;

    public MainCanvas() {
        // Screen size and skin settings go into Globals before any screen object is built, so they
        // are in place when the screens below are constructed.
        this.player = KuGouPlayer.instance;
        this.setFullScreenMode(true);
        // Width and height are read once, after full-screen mode is set. The back buffer, slide
        // distances and layout positions all use these values.
        this.screenWidth = Globals.screenWidth = this.getWidth();
        this.screenHeight = Globals.screenHeight = this.getHeight();
        Globals.skinPath = "max";
        Globals.screenType = 1;
        // The back buffer is one full-screen image. Its Graphics is kept for paint and for run(),
        // which draws the outgoing screen into it before a slide.
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backBufferGraphics = this.backBuffer.getGraphics();
        this.bgPlayer = new MusicPlayer();
        // The canvas listens to the shared MusicPlayer, so its events arrive in playerUpdate.
        this.bgPlayer.setPlayerListener(this);
        Globals.lyricView = new LyricsEngine();
        Globals.singerLoader = new SingerImageLoader();
        Globals.subjectImageChecker = new SubjectImageChecker();
        // The download queue gets the canvas as its listener, so finished jobs reach handle().
        // load() restores the saved list, which run() writes back on exit when Globals.saveOnExit
        // is set.
        Globals.downloadList = new DownloadQueue(3, 5, "kugoudownloadlist");
        Globals.downloadList.setListener(this);
        Globals.downloadList.load();
        // Every screen shares the one MusicPlayer. The ring browser, scroll screen and order
        // screen are stored in Globals rather than in fields, and this class always reaches them
        // through Globals.
        this.splashScreen = new SplashScreen(this.bgPlayer);
        this.listScreen = new PlayerScreen(this.bgPlayer);
        this.playScreen = new PlaybackView(this.bgPlayer);
        this.playlistView = new PlaylistView(this.bgPlayer);
        this.settingsScreen = new SettingsScreen(this.bgPlayer);
        this.helpScreen = new HelpScreen(this.bgPlayer);
        this.downloadManager = new ListScreen(this.bgPlayer);
        Globals.ringBrowser = new RingBrowserScreen(this.bgPlayer);
        Globals.scrollScreen = new ScreenController();
        Globals.orderScreen = new RingtoneOrderScreen();
        // The equalizer panel is created, sized to the screen and loaded with images only when
        // Globals.eqSupported is set.
        if (Globals.eqSupported) {
            Globals.equalizer = new EqualizerPanel();
            Globals.equalizer.setSize(this.screenWidth, this.screenHeight);
            Globals.equalizer.initImages();
        }
        Globals.barAnimator = new BarAnimator(this.screenWidth, this.screenHeight);
        Globals.popups = new PopupManager(this);
        Globals.menu = new MenuTree("\u4e3b\u83dc\u5355");
        // The popup-tips background sets where MessageBox draws: horizontally centred at the top,
        // e.g. x = (240 - 200) / 2 = 20 for a 200-pixel image on a 240-pixel screen.
        Image tipsBackground = Painter.loadImage(Globals.skinPath + "/popupTips_bg");
        MessageBox.show(tipsBackground, (this.screenWidth - tipsBackground.getWidth()) / 2, 0);

        // The scrolling-text rectangle comes from row Globals.screenType - 1 of Globals.edgeRects,
        // which is row 0 here because screenType was just set to 1.
        Globals.scrollText = new ScrollingText(Globals.edgeRects[Globals.screenType - 1][0],
                Globals.edgeRects[Globals.screenType - 1][1],
                Globals.edgeRects[Globals.screenType - 1][2],
                Globals.edgeRects[Globals.screenType - 1][3]);
        // Entering the splash state through setState runs enterState(1), which starts the splash
        // screen, and records 1 as Globals.lastSource.
        this.setState(1);
        Globals.volumeVisible = false;
        Globals.volumeTicks = 0;
        // The frame thread starts last, once every object run() touches exists.
        new Thread(this).start();
    }

    public final void run() {
        // Tracks whether System.gc() was already requested in the current low-memory spell, so it
        // is asked for once per spell rather than every frame.
        int gcRequested = 0;
        Globals.running = true;
        // Loops until Globals.running is cleared, for example by an exit dialog, or until the
        // sleep timer breaks out. Saving and destroy follow the loop in both cases.
        while (Globals.running) {
            long frameStart = System.currentTimeMillis();
            // Sleep timer. With sleepTimePassed false, the loop ends once the second of the day
            // reaches Globals.sleepTime. With it true, the loop first waits for the clock to drop
            // below sleepTime; for example, a 3600 (01:00) timer seen at 82800 (23:00) waits until
            // just after midnight, then clears the flag so that 01:00 ends the loop.
            if (Globals.sleepMode) {
                if (!Globals.sleepTimePassed) {
                    if (Globals.sleepTime <= AppUtils.getSecondsOfDay()) {
                        break;
                    }
                } else if (Globals.sleepTime > AppUtils.getSecondsOfDay()) {
                    Globals.sleepTimePassed = false;
                }
            }
            // The alarm fires only outside the splash screen and once its absolute time in ms has
            // passed. It then clears itself and is saved as disabled, so it rings once.
            if (Globals.alarmEnabled && this.state != 1 && Globals.alarmTime > 0L && System.currentTimeMillis() > Globals.alarmTime) {
                Globals.alarmTime = 0L;
                Globals.alarmEnabled = false;
                // The saved record gets enabled = false and time 0, keeping the hour and minute.
                AlarmSetting alarmRecord = new AlarmSetting("alarmClock");
                alarmRecord.save(Globals.alarmEnabled, Globals.alarmTime, Globals.alarmHour, Globals.alarmMinute);
                // The message text here is the same literal that onDialogResult matches to close
                // Globals.alarmPlayer when this dialog is confirmed.
                Globals.popups.show(new AlertDialog("\u63d0\u793a", "\u65f6\u95f4\u5230\u4e86", "\u786e\u5b9a", null, 26));
                // Music playback is released before the alarm sound starts, and an earlier alarm
                // player is closed so only one loops at a time.
                if (this.bgPlayer.playing) {
                    this.bgPlayer.releasePlayer();
                }
                if (Globals.alarmPlayer != null) {
                    Globals.alarmPlayer.close();
                }
                try {
                    // Plays the bundled /login.mp3 as the alarm with a loop count of 90. If the
                    // resource or media fails, the error is printed and no sound plays, but the
                    // dialog is still shown.
                    Globals.alarmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/login.mp3"), "audio/mpeg");
                    Globals.alarmPlayer.setLoopCount(90);
                    Globals.alarmPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
                // The settings screen is refreshed if it is open, since it shows the alarm state
                // that just changed.
                if (this.state == 7) {
                    this.settingsScreen.refresh();
                }
            }
            // Below 204800 free bytes, the frame asks for one GC per low spell and sleeps an extra
            // 30 ms, slowing the loop until memory recovers. The GC flag resets as soon as free
            // memory is back above the limit.
            if (Runtime.getRuntime().freeMemory() < 204800L) {
                ++this.lowMemoryCount;
                if (gcRequested == 0) {
                    System.gc();
                    gcRequested = 1;
                }
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                gcRequested = 0;
            }
            // While exiting, only updateLights runs; input, animation and repaint are skipped.
            if (!KuGouPlayer.exiting) {
                // a held seek key was released: apply the pending seek position
                if (this.lastKey != 0) {
                    int key = this.lastKey;
                    // Only a released long press of KEY_NUM4, KEY_NUM6, -13 or -14 during a seek
                    // commits Globals.seekPosition. seekState 1 means the player was started and
                    // then paused for the seek; 2 means it was not started. With keyMode 0 the
                    // player is resumed so seekTo can act, then paused again for state 2 or paused
                    // and resumed for state 1; other key modes only resume for state 1.
                    if (Globals.seeking && (key == 52 || key == 54 || key == -13 || key == -14)) {
                        if (Globals.keyMode == 0) {
                            this.bgPlayer.resume();
                        }
                        this.bgPlayer.seekTo(Globals.seekPosition);
                        if (Globals.keyMode == 0) {
                            if (Globals.seekState == 2) {
                                this.bgPlayer.pause();
                            } else {
                                this.bgPlayer.pause();
                                this.bgPlayer.resume();
                            }
                        } else if (Globals.seekState == 1) {
                            this.bgPlayer.resume();
                        }

                        // Clears the seek so later frames and lyric updates use the real position
                        // again. The lyric view is reset because the position jumped.
                        Globals.seekPosition = -1L;
                        Globals.seeking = false;
                        Globals.lyricView.reset();
                        Globals.seekState = 0;
                    }

                    this.lastKey = 0;
                }
                if (this.heldKey != 0) {
                    this.heldKey = 0;
                }
                if (this.pressedKey != 0) {
                    // Once a key has been held for more than Globals.longPressTicks frames it moves to
                    // releasedKey. From then on the long-press branch runs every frame until
                    // keyReleased clears it.
                    if (this.keyHoldTicks++ > Globals.longPressTicks) {
                        this.releasedKey = this.pressedKey;
                        this.pressedKey = 0;
                    }
                } else if (this.commandKey != 0) {
                    int key = this.commandKey;
                    if (!Globals.overlayOpen && !Globals.coverOpen && !Globals.menu.getActive()) {
                        // KEY_NUM4 (except on settings, which handles that key itself) and -13
                        // step the selection back. The first press of a burst resets the selection
                        // and holdTicks; later presses only move the selection, so the song plays
                        // about four frames after the first press of the burst, however many
                        // presses came in between.
                        if (key == 52 && this.state != 7 || key == -13) {
                            if (!Globals.holdActive) {
                                this.bgPlayer.resetSelection();
                                Globals.holdTicks = 0;
                            }

                            Globals.holdDir = 0;
                            this.bgPlayer.selectPrevious();
                            Globals.holdActive = true;
                        } else if (key == 54 && this.state != 7 || key == -14) {
                            if (!Globals.holdActive) {
                                this.bgPlayer.resetSelection();
                                Globals.holdTicks = 0;
                            }

                            Globals.holdDir = 1;
                            this.bgPlayer.selectNext();
                            Globals.holdActive = true;
                        }
                    }

                    this.commandKey = 0;
                } else if (this.releasedKey != 0) {
                    // key held past the limit: repeats every frame until released
                    int key = this.releasedKey;
                    // Long-press actions are skipped during a slide or while an info page is
                    // shown. A visible popup takes the key instead of volume or seek.
                    if (!this.transitioning && Globals.infoPage == 0) {
                        if (Globals.popups.isShowing()) {
                            Globals.popups.handleKey(key);
                        } else if (!Globals.menu.getActive()) {
                            if (Globals.volumeVisible) {
                                // With the volume bar up, a held key changes the volume by 10
                                // every frame, clamped to 0..100; for example, 95 + 10 gives 100.
                                // On screen 4 the codes -1 and -2 are not volume keys here, so
                                // only -36/-37 and KEY_NUM2/KEY_NUM8 are.
                                if (this.state == 4 ? key == -37 || key == 56 : key == -2 || key == -37 || key == 56) {
                                    Globals.volume = Math.max(0, Globals.volume - 10);
                                    this.bgPlayer.setVolume(Globals.volume);
                                    Globals.volumeDir = 1;
                                } else if (this.state == 4 ? key == -36 || key == 50 : key == -1 || key == -36 || key == 50) {
                                    Globals.volume = Math.min(100, Globals.volume + 10);
                                    this.bgPlayer.setVolume(Globals.volume);
                                    Globals.volumeDir = 2;
                                }
                            } else if (key != 52 && key != -13) {
                                if (key == 54 || key == -14) {
                                    // The first seek frame records whether playback was running: 2
                                    // if not, or 1 if it was, in which case it is paused now.
                                    // Committing the seek on release restores that state.
                                    if (Globals.seekState == 0) {
                                        Globals.seekState = 2;
                                        if (this.bgPlayer.isStarted()) {
                                            Globals.seekState = 1;
                                            this.bgPlayer.pause();
                                        }
                                    }

                                    if (this.state == 3) {
                                        Globals.seekFwdShown = true;
                                        Globals.seekIdle = false;
                                    }

                                    // The seek starts from the player's current position the first
                                    // time, then each frame adds 4000000 microseconds (4 s); held
                                    // for 10 frames, the target is 40 s ahead.
                                    if (!Globals.seeking) {
                                        Globals.seekPosition = this.bgPlayer.getPosition();
                                        Globals.seeking = true;
                                        if (this.state == 3) {
                                            resetIdleTimer();
                                        }
                                    }
                                    Globals.seekPosition += 4000000L;

                                    // Caps the target at 1000 below getPlayableDuration(); for
                                    // example, a playable duration of 180000000 caps it at
                                    // 179999000.
                                    if (Globals.seekPosition > this.bgPlayer.getPlayableDuration() - 1000L) {
                                        Globals.seekPosition = this.bgPlayer.getPlayableDuration() - 1000L;
                                    }

                                    Globals.lastActionTime = System.currentTimeMillis();
                                }
                            } else {
                                if (Globals.seekState == 0) {
                                    Globals.seekState = 2;
                                    if (this.bgPlayer.isStarted()) {
                                        Globals.seekState = 1;
                                        this.bgPlayer.pause();
                                    }
                                }

                                if (this.state == 3) {
                                    Globals.seekBackShown = true;
                                    Globals.seekIdle = false;
                                }

                                if (!Globals.seeking) {
                                    Globals.seekPosition = this.bgPlayer.getPosition();
                                    Globals.seeking = true;
                                    if (this.state == 3) {
                                        resetIdleTimer();
                                    }
                                }
                                Globals.seekPosition -= 4000000L;

                                if (Globals.seekPosition < 0L) {
                                    Globals.seekPosition = 0L;
                                }
                                Globals.seekDisplayPos = Globals.seekPosition;
                                Globals.lastActionTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                if (Globals.running) {
                    // Everything in this block is skipped on the splash screen.
                    if (this.state != 1) {
                        this.bgPlayer.showBufferProgress();
                        // A web page requested from a dialog callback is opened here on the frame
                        // thread. The flag is cleared first, so a failure does not retry every
                        // frame.
                        if (Globals.hasUrlPending) {
                            Globals.hasUrlPending = false;

                            try {
                                ApiHelper.showWebPage(Globals.pendingUrl, KuGouPlayer.instance);
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        // A second * press must come within Globals.longPressTicks frames of the first, or
                        // the press count resets and the double press does not count.
                        if (Globals.starPresses != 0 && Globals.starTicks++ >= Globals.longPressTicks) {
                            Globals.starPresses = 0;
                        }

                        // After a song-step burst, the selected song is played once holdTicks
                        // exceeds 3. On the playback screen the matching seek indicator is shown
                        // and the controls' idle timer is restarted before playing.
                        if (Globals.holdActive) {
                            if (Globals.holdTicks++ > 3) {
                                Globals.holdActive = false;
                                if (this.state == 3) {
                                    if (Globals.holdDir == 0) {
                                        Globals.seekBackShown = true;
                                    } else {
                                        Globals.seekFwdShown = true;
                                    }

                                    resetIdleTimer();
                                    Globals.seekIdle = false;
                                    this.repaint();
                                }

                                this.bgPlayer.playSelected();
                                if (Globals.spectrumEnabled) {
                                    Globals.barAnimator.reset();
                                }
                            }
                        }

                        // Waits up to about four frames for the player to report streaming; if it
                        // never does, the current song is cached instead.
                        if (Globals.waitingStream) {
                            if (this.bgPlayer.isStreaming()) {
                                Globals.waitingStream = false;
                            } else if (Globals.streamWaitTicks++ > 3L) {
                                this.bgPlayer.cacheCurrent();
                                Globals.waitingStream = false;
                            }
                        }

                        // Once the lyric lookup finishes, a fresh queue collects up to two
                        // notices: one if no lyrics were found and one if the singer image did not
                        // load, skipping empty texts. msgIndex 0 makes the first notice show on
                        // the next frame.
                        if (Globals.listPending) {
                            if (Globals.lyricView.isFinished()) {
                                Globals.listPending = false;
                                boolean hasMessages = false;
                                Globals.msgQueue = new Vector();
                                if (!Globals.lyricView.isFound() && !"".equals(Globals.lyricsMessage)) {
                                    Globals.msgQueue.addElement(Globals.lyricsMessage);
                                    hasMessages = true;
                                }

                                if (!Globals.singerLoader.isLoaded() && !"".equals(Globals.singerMessage)) {
                                    Globals.msgQueue.addElement(Globals.singerMessage);
                                    hasMessages = true;
                                }

                                if (hasMessages) {
                                    Globals.msgIndex = 0;
                                    Globals.animTick = 0;
                                }
                            }
                        } else if (Globals.msgQueue != null && Globals.msgIndex < Globals.msgQueue.size() && (Globals.msgIndex == 0 || Globals.animTick++ >= 30)) {
                            MessageBox.add((String) Globals.msgQueue.elementAt(Globals.msgIndex++));
                            Globals.animTick = 0;
                        }

                        // updateLights also starts the next song after end of media, so it runs
                        // every frame here and also while exiting.
                        this.updateLights();
                        if (Globals.spectrumEnabled) {
                            Globals.barAnimator.step();
                        }

                        MessageBox.tick();
                        if (Globals.scrollingTitle) {
                            AppUtils.handlePending();
                        }

                        // The volume bar forces repaints while it is up and hides itself after
                        // about 30 frames without a key press (keyPressed zeroes volumeTicks). On
                        // hiding, the real player volume is read back if playback is started.
                        if (Globals.volumeVisible) {
                            Globals.repaintNeeded = true;
                            if (Globals.volumeTicks++ > 30) {
                                if (this.bgPlayer.isStarted()) {
                                    Globals.volume = this.bgPlayer.getVolume();
                                }

                                Globals.volumeTicks = 0;
                                Globals.volumeVisible = false;
                            }
                        }

                        // hide the playback controls after five idle seconds
                        if (!Globals.panelShown) {
                            // The controls stay shown for 5000 ms after Globals.lastActionTime,
                            // and a seek that restarted the timer (seekPending) shows them again
                            // if they were hidden. When Globals.panelShown is set, the controls
                            // are kept visible and the timer is cleared.
                            if (Globals.lastActionTime != 0L && System.currentTimeMillis() - Globals.lastActionTime < 5000L) {
                                if (this.playScreen.paused && Globals.seekPending) {
                                    Globals.seekPending = false;
                                    Globals.lastActionTime = System.currentTimeMillis();
                                    this.playScreen.setPaused(false);
                                }
                            } else if (!this.playScreen.paused) {
                                this.playScreen.setPaused(true);
                            }
                        } else if (this.playScreen.paused) {
                            Globals.seekPending = false;
                            Globals.lastActionTime = 0L;
                            this.playScreen.setPaused(false);
                        }

                        // seekPending only counts in the frame it was set, so it is cleared after
                        // the idle check.
                        this.playScreen.animateScroll();
                        Globals.seekPending = false;
                        if (this.transitionPending) {
                            // The outgoing screen's foreground is drawn into the back buffer
                            // before setState changes the state, because renderCurrent always
                            // draws the screen that state names.
                            this.renderCurrent(this.backBufferGraphics);
                            // Screens form a ring 2 → 3 → 4 or 5 → 6 → 2 for direction 1, walked
                            // in reverse for direction 0; Globals.recentMode picks 5 instead of 4.
                            // For example, direction 0 on screen 6 goes to 4 (or 5 in recent mode)
                            // and slides with an increasing offset.
                            switch (this.state) {
                                case 2:
                                    if (this.transitionDirection == 0) {
                                        this.setState(6);
                                        this.startSlide(false);
                                    } else {
                                        this.setState(3);
                                        this.startSlide(true);
                                    }
                                    break;
                                case 3:
                                    if (this.transitionDirection == 0) {
                                        this.setState(2);
                                        this.startSlide(false);
                                    } else {
                                        if (Globals.recentMode) {
                                            this.setState(5);
                                        } else {
                                            this.setState(4);
                                        }
                                        this.startSlide(true);
                                    }
                                    break;
                                case 4:
                                    if (this.transitionDirection == 0) {
                                        this.setState(3);
                                        this.startSlide(false);
                                    } else {
                                        this.setState(6);
                                        this.startSlide(true);
                                    }
                                    break;
                                case 5:
                                    if (this.transitionDirection == 0) {
                                        this.setState(3);
                                        this.startSlide(false);
                                    } else {
                                        this.setState(6);
                                        this.startSlide(true);
                                    }
                                    break;
                                case 6:
                                    if (this.transitionDirection == 0) {
                                        if (Globals.recentMode) {
                                            this.setState(5);
                                        } else {
                                            this.setState(4);
                                        }
                                        this.startSlide(false);
                                    } else {
                                        this.setState(2);
                                        this.startSlide(true);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            this.transitionPending = false;
                        }

                        // The whole slide runs inside this frame: each pass moves slideOffset one
                        // step and forces a synchronous paint with serviceRepaints.
                        // Globals.screenWidth equals this.screenWidth, both set in the
                        // constructor. With a 240-pixel screen and Globals.slideSteps 4 the step
                        // is 30, so a forward slide goes -120, -150, ..., -270 and stops after
                        // five paints.
                        while (this.transitioning) {
                            int step = (Globals.screenWidth >> 1) / Globals.slideSteps;
                            if (this.transitioning) {
                                if (this.slideLeft) {
                                    this.slideOffset -= step;
                                    this.slideY = this.slideY;
                                    // Ending the slide sets fullRepaint, so the next paint
                                    // rebuilds the back buffer for the new screen.
                                    if (this.slideOffset < -this.screenWidth || this.slideY < -this.screenHeight) {
                                        this.transitioning = false;
                                        Globals.repaintNeeded = true;
                                        Globals.fullRepaint = true;
                                    }
                                } else {
                                    this.slideOffset += step;
                                    this.slideY = this.slideY;
                                    if (this.slideOffset > this.screenWidth || this.slideY > this.screenHeight) {
                                        this.transitioning = false;
                                        Globals.repaintNeeded = true;
                                        Globals.fullRepaint = true;
                                    }
                                }
                            }

                            this.repaint();
                            this.serviceRepaints();
                        }

                        // Lyrics follow the player position except on the splash screen, during a
                        // seek, and on screen 2 in layout mode 2 while the menu is open.
                        if ((Globals.layoutMode != 2 || this.state != 2 || !Globals.menu.getActive())
                                && this.state != 1 && !Globals.seeking) {
                            Globals.lyricView.update(this.bgPlayer.getPosition());
                        }
                    }

                    // The current screen gets its per-frame tick; state 1 is ticked here even
                    // though the block above skips it.
                    switch (this.state) {
                        case 1:
                            this.splashScreen.tick();
                            break;
                        case 2:
                            this.listScreen.update();
                            break;
                        case 3:
                            this.playScreen.update();
                            break;
                        case 4:
                            this.playlistView.tick();
                            break;
                        case 5:
                            Globals.scrollScreen.update();
                            break;
                        case 6:
                            Globals.ringBrowser.tick();
                            break;
                        case 7:
                            this.settingsScreen.update();
                            break;
                        case 8:
                            this.helpScreen.update();
                            break;
                        case 10:
                            this.downloadManager.processKeys();
                            break;
                        default:
                            break;
                    }
                }

                // A repaint is requested every frame; paint decides how much to redraw from
                // Globals.repaintNeeded and fullRepaint.
                this.repaint();
            } else {
                this.updateLights();
            }

            // Frame pacing: the loop sleeps for the rest of 1000 / Globals.frameRate ms, or 5 ms
            // if the frame overran. At frameRate 20 the budget is 50 ms, so a 30 ms frame sleeps
            // 20 ms and a 60 ms frame sleeps 5 ms.
            long elapsed = System.currentTimeMillis() - frameStart;

            try {
                if (elapsed < (long) (1000 / Globals.frameRate)) {
                    Thread.sleep((long) (1000 / Globals.frameRate) - elapsed);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Settings, the playback position and the download list are saved only when
        // Globals.saveOnExit is set. destroy follows in every case, including the sleep-timer
        // break.
        if (Globals.saveOnExit) {
            SettingsStore.saveSettings();
            SettingsStore.saveLastPlayback(this.bgPlayer.getPosition());
            Globals.downloadList.save();
        }

        this.player.destroy();
    }

    /**
     * Stops lyric loading, singer-image loading and subject-image checks, and releases the music
     * player; it does not change Globals.running.
     */
    public final void releaseResources() {
        Globals.lyricView.stop();
        Globals.singerLoader.cancel();
        Globals.subjectImageChecker.stop();
        this.bgPlayer.releasePlayer();
    }

    /**
     * Besides the backlight, this per-frame helper plays the next song after end of media and
     * keeps Globals.seekDisplayPos at or above the player position. It does nothing once
     * Globals.running is false.
     */
    private void updateLights() {
        if (!Globals.running) {
            return;
        }
        // The next song is started here on the frame thread, not inside playerUpdate, and the
        // lyric view is reset before it starts.
        if (this.mediaEnded) {
            Globals.lyricView.reset();
            this.bgPlayer.playNext();
            this.mediaEnded = false;
        }

        Globals.seekDisplayPos = Math.max(Globals.seekDisplayPos, this.bgPlayer.getPosition());
        // lightMode 1 keeps the backlight on at all times, and mode 0 does so only on screen 2.
        // Otherwise, when Globals.backlightDelay is positive, a key press restarts a timer of that
        // many ms and the light turns off when it expires.
        if ((this.state == 2 && Globals.lightMode == 0) || Globals.lightMode == 1) {
            DeviceControl.setLights(0, Globals.backlightLevel);
            return;
        }
        // A key press only restarts the timer in that frame. On later frames the light is set to
        // Globals.backlightLevel, and it is turned off once backlightDelay ms pass with no key.
        // For example, with a delay of 10000 and a press at time t, the light stays on until t +
        // 10000, then DeviceControl.setLights(0, 0) turns it off.
        if (Globals.backlightDelay > 0) {
            if (this.keyTouched) {
                this.lastLightTime = System.currentTimeMillis();
                this.keyTouched = false;
                this.lightActive = true;
                return;
            }
            if (this.lightActive) {
                if (System.currentTimeMillis() - this.lastLightTime >= (long) Globals.backlightDelay) {
                    DeviceControl.setLights(0, 0);
                    this.lightActive = false;
                    return;
                }
                DeviceControl.setLights(0, Globals.backlightLevel);
            }
        }
    }

    /**
     * Marks a seek action for the playback controls: seekPending lets the idle check show hidden
     * controls again, and lastActionTime restarts their 5000 ms timeout.
     */
    private static void resetIdleTimer() {
        Globals.seekPending = true;
        Globals.lastActionTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while the loop is stopped or after lifecycleEnd has released the back
        // buffer.
        if (!Globals.running || this.destroyed) {
            return;
        }

        // Only the first Graphics is kept; later calls draw through that stored one, not through
        // their argument.
        if (this.screenGraphics == null) {
            this.screenGraphics = g;
        }
        MainCanvas self = this;
        if (self.screenGraphics == null) {
            return;
        }
        // seekIdle is set on every paint, and run() clears it when it shows a seek indicator.
        Globals.seekIdle = true;
        self.screenGraphics.setClip(0, 0, self.screenWidth, self.screenHeight);
        // The first paint only draws the splash bitmap centred, with its icon 10 pixels in from
        // the bitmap's left edge and centred vertically on it. For example, a 200x100 bitmap on a
        // 240x320 screen lands at (20, 110).
        if (Globals.splashFirst) {
            Globals.splashFirst = false;
            int ax = (self.screenWidth - Skin.splashBitmap.getWidth()) >> 1;
            int ay = (self.screenHeight - Skin.splashBitmap.getHeight()) >> 1;
            self.screenGraphics.drawRGB(Skin.splashBitmap.getPixels(), 0, Skin.splashBitmap.getWidth(), ax, ay,
                    Skin.splashBitmap.getWidth(), Skin.splashBitmap.getHeight(), true);
            int iconY = ay + ((Skin.splashBitmap.getHeight() - Skin.splashIcons[Globals.splashIndex].getHeight()) >> 1);
            self.screenGraphics.drawImage(Skin.splashIcons[Globals.splashIndex], ax + 10, iconY, Graphics.LEFT | Graphics.TOP);
            return;
        }

        // During a slide, the back buffer is drawn first, then the current screen's foreground
        // shifted by slideOffset plus or minus one screen width. The final translate cancels the x
        // translation so later drawing is not shifted. Going forward on a 240-pixel screen, the
        // first shift is -120 + 240 = 120.
        if (self.transitioning) {
            if (Globals.fullRepaint) {
                Globals.fullRepaint = false;
                self.renderScreen(self.backBufferGraphics);
            }
            self.screenGraphics.drawImage(self.backBuffer, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            if (self.slideLeft) {
                self.screenGraphics.translate(self.slideOffset
                        + self.screenWidth, 0);
                self.renderCurrent(self.screenGraphics);
                self.screenGraphics.translate(-self.screenGraphics
                        .getTranslateX(), 0);
            } else {
                self.screenGraphics.translate(self.slideOffset
                        - self.screenWidth, 0);
                self.renderCurrent(self.screenGraphics);
                self.screenGraphics.translate(-self.screenGraphics
                        .getTranslateX(), 0);
            }

        } else {
            // fullRepaint rebuilds the back buffer from the screen's background. With a dialog
            // overlay, the foreground is also drawn into it, because it is not drawn live below.
            if (Globals.fullRepaint) {
                Globals.fullRepaint = false;
                self.renderScreen(self.backBufferGraphics);
                if (Globals.dialogOverlay) {
                    self.redraw();
                }
            }
            // Partial update for list screens. With no overlay and no repaintNeeded, only the
            // selected row's rectangle (screens 4 and 5) and the soft-key bar are copied from the
            // back buffer before the foreground is drawn; on screens 2 and 6 the clip stays
            // full-screen.
            if (!Globals.dialogOverlay && !Globals.repaintNeeded
                    && (self.state == 2 || self.state == 4 || self.state == 5
                    || self.state == 6)) {
                int[] clip = null;
                switch (self.state) {
                    case 4:
                        clip = self.playlistView.getList().getItemClip(
                                self.playlistView.getList().getSelectedIndex(), Skin.listLayout[5], Skin.listLayout[6]);
                        break;
                    case 5:
                        clip = Globals.scrollScreen.getMenu().getItemClip(
                                Globals.scrollScreen.getMenu().getSelectedIndex(), Skin.listLayout[5], Skin.listLayout[6]);
                        break;
                    default:
                        break;
                }
                if (clip != null) {
                    self.screenGraphics.setClip(clip[0], clip[1], clip[2],
                            clip[3]);
                }

                self.screenGraphics.drawImage(self.backBuffer, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
                self.screenGraphics.setClip(Skin.softKeyBarPos[0], Skin.softKeyBarPos[1], Skin.softKeyBar.getWidth(),
                        Skin.softKeyBar.getHeight());
                self.screenGraphics.drawImage(self.backBuffer, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                // Otherwise the whole back buffer is copied, except on the help screen (8) when no
                // repaint was requested.
                if (self.state != 8 || Globals.repaintNeeded) {
                    self.screenGraphics.drawImage(self.backBuffer, 0, 0,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            // With a dialog overlay, the foreground is already in the back buffer, so it is not
            // drawn again and the repaint request is consumed.
            if (!Globals.dialogOverlay) {
                self.renderCurrent(self.screenGraphics);
            } else {
                Globals.repaintNeeded = false;
            }
        }

        // Status icons, soft keys, popups and overlays are drawn on every screen except the
        // splash; there, only a popup is drawn, at a fixed y of 90.
        if (self.state != 1) {
            self.screenGraphics.setClip(0, 0, self.screenWidth,
                    self.screenHeight);
            // The spinner or play/pause icon goes at (10, 5), or at (5, 1) on screens under 200
            // pixels wide. For the spinner, in any layout mode other than 1, it moves to (15, 5)
            // or (10, 1). The settings and help screens get no icon.
            if (self.state != 8 && self.state != 7) {
                int rx = 10;
                int ry = 5;
                if (self.screenWidth < 200) {
                    rx = 5;
                    ry = 1;
                }

                if (Globals.iconVisible) {
                    Globals.repaintNeeded = true;
                    if (Globals.layoutMode != 1) {
                        rx = 15;
                        ry = 5;
                        if (self.screenWidth < 200) {
                            rx = 10;
                            ry = 1;
                        }
                    }

                    // Each spinner frame is held for two paints (animTick / 2 % length), so 8
                    // frames make a 16-paint cycle. This animTick is the same counter run() uses
                    // to space queued notices.
                    Globals.animTick++;
                    switch (Globals.iconType) {
                        case 0:
                            self.screenGraphics.drawImage(
                                    Skin.spinFrames0[Globals.animTick / 2
                                            % Skin.spinFrames0.length],
                                    rx, ry, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                            self.screenGraphics.drawImage(
                                    Skin.spinFrames1[Globals.animTick / 2
                                            % Skin.spinFrames1.length],
                                    rx, ry, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 2:
                            self.screenGraphics.drawImage(
                                    Skin.spinFrames2[Globals.animTick / 2
                                            % Skin.spinFrames2.length],
                                    rx, ry, Graphics.LEFT | Graphics.TOP);
                            break;
                        default:
                            break;
                    }

                } else {
                    self.screenGraphics
                            .drawImage(Globals.playIconOn ? Skin.playIcon : Skin.pauseIcon, rx,
                                    ry, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Soft-key icons go on the left at Skin.iconLayout[0] and on the right the same
            // distance from the right edge. The pair shown follows the first open layer: overlay;
            // then, with no cover or popup, the order screen or the current screen and its
            // sub-state. A cover or popup gets icons 1 and 2. Nothing is drawn while the menu is
            // active or an info page is up.
            if (Globals.overlayOpen) {
                self.screenGraphics.drawImage(Skin.buttonIcons[7],
                        Skin.iconLayout[0], Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                self.screenGraphics.drawImage(Skin.buttonIcons[3],
                        self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0], Skin.iconLayout[1],
                        Graphics.LEFT | Graphics.TOP);
            } else if (!Globals.coverOpen && !Globals.popups.isShowing()) {
                if (!Globals.menu.getActive()) {
                    if (Globals.infoPage == 0) {
                        if (Globals.orderScreen.visible) {
                            if (!Globals.orderScreen.busy && !Globals.orderScreen.dialogVisible) {
                                self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                        Skin.iconLayout[0], Skin.iconLayout[1],
                                        Graphics.LEFT | Graphics.TOP);
                                self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                        self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                        Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                            } else if (Globals.orderScreen.isIdle()) {
                                self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                        self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                        Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            // Screens 2 and 3 always get icons 0 and 6; the other screens choose
                            // from their own state.
                            switch (self.state) {
                                case 2:
                                case 3:
                                    self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                            Skin.iconLayout[0], Skin.iconLayout[1],
                                            Graphics.LEFT | Graphics.TOP);
                                    self.screenGraphics.drawImage(Skin.buttonIcons[6],
                                            self.screenWidth - Skin.buttonIcons[6].getWidth() - Skin.iconLayout[0],
                                            Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    break;

                                case 4:
                                    if (self.playlistView.getMode() == 1) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                                Skin.iconLayout[0], Skin.iconLayout[1],
                                                Graphics.LEFT | Graphics.TOP);
                                        self.screenGraphics.drawImage(Skin.buttonIcons[6],
                                                self.screenWidth - Skin.buttonIcons[6].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                                Skin.iconLayout[0], Skin.iconLayout[1],
                                                Graphics.LEFT | Graphics.TOP);
                                        self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                                self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    }
                                    break;

                                case 5:
                                    if (Globals.scrollScreen.isReady()) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                                self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    } else if (Globals.scrollScreen.isFailed()) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                Skin.iconLayout[0], Skin.iconLayout[1],
                                                Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    }
                                    break;
                                case 6:
                                    // Screen 6 chooses the same way at every navigation level.
                                    // When idle, it shows icon 0 with 3 below the top level and 0
                                    // with 6 at the top level (a negative level). On error it
                                    // shows only icon 4, and when no dialog or load is under way
                                    // it shows only icon 2.
                                    if (Globals.ringBrowser.getNavLevel() >= 0) {
                                        if (Globals.ringBrowser.isIdle()) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                                    self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        } else if (Globals.ringBrowser.hasError()) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                        } else if (!Globals.ringBrowser.isDialogShown()
                                                && !Globals.ringBrowser.isLoading()) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                    self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        }
                                    } else if (Globals.ringBrowser.isIdle()) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                                Skin.iconLayout[0], Skin.iconLayout[1],
                                                Graphics.LEFT | Graphics.TOP);
                                        self.screenGraphics.drawImage(Skin.buttonIcons[6],
                                                self.screenWidth - Skin.buttonIcons[6].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    } else if (Globals.ringBrowser.hasError()) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                Skin.iconLayout[0], Skin.iconLayout[1],
                                                Graphics.LEFT | Graphics.TOP);
                                    } else if (!Globals.ringBrowser.isDialogShown()
                                            && !Globals.ringBrowser.isLoading()) {
                                        self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    }

                                    break;

                                case 7:
                                    // While the reset confirmation is up, no soft-key icon is
                                    // drawn here. Alarm, sleep-time and list editing, and light or
                                    // font picking, all show icons 4 and 2; the plain settings
                                    // list shows 9 and 3.
                                    if (!self.settingsScreen.resetConfirming) {
                                        if (self.settingsScreen.alarmEditing) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                    self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        } else if (self.settingsScreen.sleepTimeEditing) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                    self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        } else if (self.settingsScreen.listEditing) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                    self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        } else if (!self.settingsScreen.lightAdjusting
                                                && !self.settingsScreen.fontPicking) {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[9],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                                    self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        } else {
                                            self.screenGraphics.drawImage(Skin.buttonIcons[4],
                                                    Skin.iconLayout[0], Skin.iconLayout[1],
                                                    Graphics.LEFT | Graphics.TOP);
                                            self.screenGraphics.drawImage(Skin.buttonIcons[2],
                                                    self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                                    Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                    break;
                                case 10:
                                    self.screenGraphics.drawImage(Skin.buttonIcons[0],
                                            Skin.iconLayout[0], Skin.iconLayout[1],
                                            Graphics.LEFT | Graphics.TOP);
                                    self.screenGraphics.drawImage(Skin.buttonIcons[3],
                                            self.screenWidth - Skin.buttonIcons[3].getWidth() - Skin.iconLayout[0],
                                            Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    self.screenGraphics.drawImage(Skin.buttonIcons[1],
                            Skin.iconLayout[0], Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                    self.screenGraphics.drawImage(Skin.buttonIcons[2],
                            self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                            Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                }
            }
            self.screenGraphics.setFont(Skin.fonts[26]);
            if (Globals.eqEditing) {
                // blink between the hint image and the "press 5" text
                if (++Globals.hintTicks <= 5) {
                    self.screenGraphics.drawImage(Skin.countdownImage,
                            self.screenWidth / 2, self.screenHeight
                                    - Skin.statusImage.getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    self.screenGraphics.setColor(0xffffff);
                    self.screenGraphics.drawString("\u6309\"5\"",
                            self.screenWidth / 2, self.screenHeight
                                    - (Skin.statusImage.getHeight() + Skin.fontHeights[26])
                                    / 2, Graphics.TOP
                                    | Graphics.HCENTER);
                }
                if (Globals.hintTicks >= 10) {
                    Globals.hintTicks = 0;
                }
            } else if (Globals.scrollingTitle) {
                Globals.scrollText.draw(self.screenGraphics, 0, 0);
            } else if (self.bgPlayer.getCurrentList() != null
                    && self.bgPlayer.getDuration() > 0L
                    && (AppUtils.microsToSeconds(self.bgPlayer.getPosition()) == 5L
                    || AppUtils.microsToSeconds(self.bgPlayer.getPosition())
                    == AppUtils.microsToSeconds(self.bgPlayer.getDuration()) - 15L
                    || AppUtils.microsToSeconds(self.bgPlayer.getPosition())
                    == AppUtils.microsToSeconds(self.bgPlayer.getDuration()) / 2L)) {
                AppUtils.showMessage(Globals.msgStrings[10], 150);
            } else {
                self.screenGraphics.setClip(0, 0, self.screenWidth, self.screenHeight);
                self.screenGraphics.setColor(0xffffff);
                self.screenGraphics.drawString(AppUtils.getCurrentTime(),
                        Skin.timePos[0], Skin.timePos[1],
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            self.screenGraphics.setClip(0, 0, self.screenWidth, self.screenHeight);
            // The menu is painted just above the soft-key bar on every screen except the splash.
            Globals.menu.paint(self.screenGraphics, 0, self.screenHeight
                    - Skin.softKeyBar.getHeight(), Skin.menuLayouts[3], 1);
            // Only one of these layers is painted: the popup first, then the order screen, the
            // cover header, the playlist overlay, or the info box.
            if (Globals.popups.isShowing()) {
                if (Globals.layoutMode != 2) {
                    Globals.repaintNeeded = true;
                }
                Globals.popups.draw(self.screenGraphics, Skin.dialogLayout[3],
                        Skin.dialogLayout[4], Skin.dialogBackground.getWidth(), Skin.dialogBackground.getHeight());
                // phase 1: slide the popup in, phase 3: slide it out
                if (Globals.popups.getCurrent().phase == 1) {
                    // level is the popup's hidden height. While sliding in, it drops by 80% of the
                    // dialog height while at least that large, then by 3 per paint, floored at 0.
                    // For a 100-pixel dialog starting at 100: 20, 17, 14, ..., 2, 0, then phase 2.
                    if (Globals.popups.getCurrent().level > 0) {
                        int slideStep = Skin.dialogBackground.getHeight() * 80 / 100;
                        if (Globals.popups.getCurrent().level >= slideStep) {
                            Globals.popups.getCurrent().level -= slideStep;
                        } else {
                            Globals.popups.getCurrent().level -= 3;
                        }
                        if (Globals.popups.getCurrent().level < 0) {
                            Globals.popups.getCurrent().level = 0;
                        }
                        Globals.repaintNeeded = true;
                    } else {
                        Globals.popups.getCurrent().phase = 2;
                    }
                }
                if (Globals.popups.getCurrent().phase == 3) {
                    // Sliding out reverses this: add 80% while level is below that amount, then 20
                    // per paint, until level reaches the full height; then phase 4 and close().
                    // For a 100-pixel dialog: 0, 80, 100, then closed on the next paint.
                    if (Globals.popups.getCurrent().level < Skin.dialogBackground.getHeight()) {
                        int slideStep = Skin.dialogBackground.getHeight() * 80 / 100;
                        if (Globals.popups.getCurrent().level < slideStep) {
                            Globals.popups.getCurrent().level += slideStep;
                        } else {
                            Globals.popups.getCurrent().level += 20;
                        }
                        Globals.repaintNeeded = true;
                    } else {
                        Globals.popups.getCurrent().phase = 4;
                        Globals.popups.close();
                    }
                }
            } else if (Globals.orderScreen.visible) {
                Globals.orderScreen.paint(self.screenGraphics, 0,
                        self.screenHeight - Skin.softKeyBar.getHeight()
                                - 60, self.screenWidth, 60);
            } else if (Globals.coverOpen) {
                if (Globals.layoutMode != 2) {
                    Globals.repaintNeeded = true;
                }
                self.playlistView.paintHeader(self.screenGraphics);
            } else if (Globals.infoPage == 0 && !Globals.subMenuOpen) {
                if (Globals.overlayOpen) {
                    if (Globals.layoutMode != 2) {
                        Globals.repaintNeeded = true;
                    }
                    self.screenGraphics.setClip(0, 0, self.screenWidth,
                            Globals.screenHeight - Skin.softKeyBar.getHeight());
                    self.playlistView.paintOverlay(self.screenGraphics);
                    self.screenGraphics.setClip(0, 0, self.screenWidth, self.screenHeight);
                    // The playlist overlay's bar uses the same slide rules on Globals.barLevel
                    // with barState 1 to 4. When it has slid out, overlayOpen is cleared.
                    if (Globals.barState == 1) {
                        if (Globals.barLevel > 0) {
                            int slideStep = Skin.dialogBackground.getHeight() * 80 / 100;
                            if (Globals.barLevel >= slideStep) {
                                Globals.barLevel -= slideStep;
                            } else {
                                Globals.barLevel -= 3;
                            }
                            if (Globals.barLevel < 0) {
                                Globals.barLevel = 0;
                            }
                            Globals.repaintNeeded = true;
                        } else {
                            Globals.barState = 2;
                        }
                    }
                    if (Globals.barState == 3) {
                        if (Globals.barLevel < Skin.dialogBackground.getHeight()) {
                            int slideStep = Skin.dialogBackground.getHeight() * 80 / 100;
                            if (Globals.barLevel < slideStep) {
                                Globals.barLevel += slideStep;
                            } else {
                                Globals.barLevel += 20;
                            }
                            Globals.repaintNeeded = true;
                        } else {
                            Globals.barState = 4;
                            Globals.overlayOpen = false;
                        }
                    }
                }
            } else {
                // Info box: a title and message picked by Globals.infoPage 1 to 4, plus three
                // count lines on page 1. repaintNeeded keeps the whole screen redrawn while it is
                // up.
                Globals.repaintNeeded = true;
                Graphics ig = self.screenGraphics;
                int boxWidth = Skin.dialogBackground.getWidth();
                int boxHeight = Skin.dialogBackground.getHeight();
                int boxX = Skin.infoLayout[3];
                int boxY = Skin.infoLayout[4];
                AppUtils.drawImage(Skin.dialogBackground, boxX, boxY, ig);
                Font font = Skin.fonts[Skin.infoLayout[0]];
                int height = font.getHeight();
                ig.setFont(font);
                int centerX = boxX + (boxWidth >> 1);
                ig.setColor(Skin.infoLayout[1]);
                String title = "";
                switch (Globals.infoPage) {
                    case 1:
                        title = Globals.texts[36];
                        break;
                    case 2:
                        title = Globals.texts[37];
                        break;
                    case 3:
                        title = Globals.texts[38];
                        break;
                    case 4:
                        title = Globals.texts[39];
                        break;
                    default:
                        break;
                }
                ig.drawString(title, Skin.infoLayout[5], Skin.infoLayout[6], Skin.infoLayout[7]);
                // Shift binds looser than minus, so this is boxY + (boxHeight - height) / 2; for
                // example, a 120-high box at y 100 with 20-pixel text puts the message's bottom at
                // 150.
                int textY = boxY + (boxHeight - height >> 1);
                ig.setColor(Skin.infoLayout[2]);
                ig.setClip(Skin.infoLayout[8], Skin.infoLayout[9], Skin.infoLayout[10], Skin.infoLayout[11]);
                String message = "";
                switch (Globals.infoPage) {
                    case 1:
                        if (Globals.subMenuOpen) {
                            if (Globals.subMenuFlag) {
                                message = Globals.texts[41];
                                break;
                            }
                            message = Globals.texts[42];
                            break;
                        }
                        message = Globals.texts[43];
                        break;
                    case 2:
                        message = Globals.texts[44];
                        break;
                    case 3:
                        message = Globals.texts[45];
                        break;
                    case 4:
                        message = Globals.texts[46];
                        break;
                    default:
                        break;
                }
                ig.drawString(message, centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
                int lineY = textY + height;
                if (Globals.infoPage == 1) {
                    // Centres the two middle count lines in the space below the message. With the
                    // numbers above, lineY is 170 and firstY = 170 + (100 + 120 - 170 - 40) / 2 =
                    // 175.
                    int firstY = lineY + (Skin.infoLayout[4] + boxHeight - lineY - (height << 1) >> 1);
                    ig.drawString(Globals.texts[63] + Globals.totalCount,
                            centerX, firstY, Graphics.BOTTOM | Graphics.HCENTER);
                    int secondY = firstY + height;
                    // The done and failed counts are the widths of the ranges
                    // Globals.doneStart..doneEnd and failStart..failEnd.
                    ig.drawString(Globals.texts[64] + (Globals.doneEnd - Globals.doneStart),
                            centerX, secondY, Graphics.BOTTOM | Graphics.HCENTER);
                    lineY = secondY + height;
                    ig.drawString(Globals.texts[65] + (Globals.failEnd - Globals.failStart),
                            centerX, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The clip starts at the last text line, so the page-1 soft-key icon shows only
                // where it falls inside that area.
                ig.setClip(boxX, lineY, self.screenWidth, self.screenHeight);
                if (Globals.infoPage == 1) {
                    if (Globals.subMenuOpen) {
                        ig.drawImage(Skin.buttonIcons[4], Skin.iconLayout[0], Skin.iconLayout[1],
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        ig.drawImage(Skin.buttonIcons[2],
                                self.screenWidth - Skin.buttonIcons[2].getWidth() - Skin.iconLayout[0],
                                Skin.iconLayout[1], Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            MessageBox.paint(self.screenGraphics);
        } else if (Globals.popups.isShowing()) {
            if (Globals.layoutMode != 2) {
                Globals.repaintNeeded = true;
            }

            Globals.popups.draw(self.screenGraphics, 0, 90,
                    Skin.dialogBackground.getWidth(), Skin.dialogBackground.getHeight());
        }

        // Under the keypad lock, a single DelayTask thread is started unless fetching is set, and
        // the banner image is drawn when no slide is running. The backlight is kept at
        // Globals.backlightLevel, or at 5 while fetching with the timer active.
        if (Globals.keyLocked) {
            if (!self.dimTimerStarted && !self.fetching) {
                self.dimTimerStarted = true;
                (new Thread(new DelayTask(self))).start();
            }
            if (!self.transitioning && Globals.bannerImage != null) {
                Painter.drawImageRegion(self.screenGraphics, Globals.bannerImage,
                        0, 0, Globals.bannerX, Globals.bannerY,
                        16, 20, 0, 0, Globals.screenWidth, Globals.screenHeight);
            }

            if (self.fetching) {
                if (self.lightActive) {
                    DeviceControl.setLights(0, 5);
                }
            } else {
                DeviceControl.setLights(0, Globals.backlightLevel);
            }
        }

        MessageBox.paint(self.screenGraphics);
    }

    /**
     * Rebuilds the static layer for the current state into g, normally the back buffer. It clears
     * to black and draws the screen's background, then the status image and title bar (except on
     * splash, settings and help) and the soft-key bar (except on splash).
     */
    private void renderScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 1:
                this.splashScreen.paintBackground(g);
                break;
            case 2:
                this.listScreen.paintBackground(g, this.transitioning);
                break;
            case 3:
                this.playScreen.drawBackground(g, this.transitioning);
                break;
            case 4:
                this.playlistView.paintBackground(g, this.transitioning);
                break;
            case 5:
                Globals.scrollScreen.drawBackground(g, this.transitioning);
                break;
            case 6:
                Globals.ringBrowser.paintBackground(g, this.transitioning);
                break;
            case 7:
                this.settingsScreen.paintBackground(g);
                break;
            case 8:
                this.helpScreen.paintBackground(g);
                break;
            case 10:
                this.downloadManager.paintBackground(g, this.transitioning);
                break;
            default:
                break;
        }

        if (this.state != 1) {
            if (this.state != 7 && this.state != 8) {
                AppUtils.drawImage(Skin.statusImage, 0, 0, g);
                // Screen 6 draws its own title unless it reports that a refresh is needed, in
                // which case bar image 3 is used.
                if (this.state == 6 && !Globals.ringBrowser.isRefreshNeeded()) {
                    Globals.ringBrowser.paintTitle(g);
                } else {
                    switch (this.state) {
                        case 2:
                            g.drawImage(Skin.barImages[0], 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        case 3:
                            g.drawImage(Skin.barImages[1], 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        case 4:
                        case 5:
                            g.drawImage(Skin.barImages[2], 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        case 6:
                            g.drawImage(Skin.barImages[3], 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        // The download screen has no bar image; its title is drawn as text,
                        // bottom-centred at y 25.
                        case 10:
                            g.setColor(0xffffff);
                            g.drawString("\u4e0b\u8f7d\u7ba1\u7406",
                                    this.screenWidth / 2, 25,
                                    Graphics.BOTTOM
                                            | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                }
            }

            AppUtils.drawImage(Skin.softKeyBar,
                    Skin.softKeyBarPos[0], Skin.softKeyBarPos[1], g);
        }
    }

    /**
     * Draws the per-frame layer for the current state over whatever g already holds, then draws
     * the volume bar last so it sits on top of every screen.
     */
    private void renderCurrent(Graphics g) {
        switch (this.state) {
            case 1:
                this.splashScreen.paintText(g);
                break;
            case 2:
                this.listScreen.paint(g, this.transitioning);
                break;
            case 3:
                this.playScreen.drawPlayback(g, this.transitioning);
                // Globals.resetList restarts the song-line marquee from the first line with no
                // shift.
                if (Globals.resetList) {
                    Globals.resetList = false;
                    this.lineOffset = 0;
                    this.scrollOffsetX = 0;
                    this.scrollForward = true;
                    this.lineTicks = 0;
                    this.scrollWaitTicks = 0;
                    this.lineIndex = 0;
                }
                if (this.bgPlayer.getCurrentSong() != null) {
                    String currentName = this.bgPlayer.getCurrentSong().getName();
                    String nextName = this.bgPlayer.getNextSong().getName();
                    String currentLine = Globals.texts[49] + currentName;
                    String nextLine = Globals.texts[50] + nextName;
                    // the first line is repeated so the vertical scroll wraps smoothly
                    String[] lines = {currentLine, nextLine, currentLine};
                    Font font = Skin.fonts[Skin.songTextLayout[0]];
                    g.setFont(font);
                    g.setColor(Skin.songTextLayout[1]);
                    int cx = Skin.songTextLayout[2];
                    int cy = Skin.songTextLayout[3];
                    int cw = Skin.songTextLayout[4];
                    int h = font.getHeight();
                    // The clip is one font height, inset by one pixel at the top, so only the line
                    // at lineIndex (moved up by lineOffset) shows.
                    g.setClip(cx, cy + 1, cw, h - 1);
                    for (int line = 0; line < 3; line++) {
                        int tw = font.stringWidth(lines[line]);
                        // Only lines wider than the clip scroll horizontally, and only the one at
                        // lineIndex moves. For example, text 200 wide in a 150 clip scrolls left
                        // to -60 (200 - 150 + 10), one scrollStep per frame, after a wait of
                        // scrollDelay frames; it then waits again and returns to 0.
                        if (tw > cw) {
                            if (line == this.lineIndex && this.scrollWaitTicks++ > this.scrollDelay) {
                                if (this.scrollForward) {
                                    this.scrollOffsetX -= this.scrollStep;
                                    if (-this.scrollOffsetX >= tw - cw + 10) {
                                        this.scrollOffsetX = -(tw - cw + 10);
                                        this.scrollForward = !this.scrollForward;
                                        this.scrollWaitTicks = 0;
                                    }
                                } else {
                                    this.scrollOffsetX += this.scrollStep;
                                    if (this.scrollOffsetX >= 0) {
                                        this.scrollOffsetX = 0;
                                        this.scrollForward = !this.scrollForward;
                                        this.scrollWaitTicks = 0;
                                    }
                                }
                            }
                            g.drawString(lines[line], cx + 2 + this.scrollOffsetX,
                                    cy + (line - this.lineIndex) * h
                                            - this.lineOffset,
                                    Graphics.LEFT | Graphics.TOP);

                        } else {
                            // Lines that fit are centred on the screen and anchored by their
                            // bottom edge one line lower, which gives them the same top as the
                            // scrolled lines.
                            g.drawString(lines[line],
                                    this.screenWidth >> 1, cy + (line - this.lineIndex + 1)
                                    * h - this.lineOffset, Graphics.HCENTER | Graphics.BOTTOM);

                        }
                    }
                    if (this.lineTicks++ >= (this.scrollDelay << 1) && this.scrollOffsetX == 0) {
                        this.scrollForward = true;
                        this.scrollWaitTicks = 0;
                        this.scrollOffsetX = 0;
                        if (this.lineOffset++ >= h) {
                            this.lineTicks = 0;
                            this.lineOffset = 0;
                            this.lineIndex++;
                        }
                        if (this.lineIndex >= 2) {
                            this.lineIndex = 0;
                        }
                    }
                    // The title is read from the player again on every paint.
                    this.currentTitle = this.bgPlayer.getNowPlayingText();
                } else {
                    this.currentTitle = null;
                }
                if (this.currentTitle != null) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setFont(Skin.fonts[Skin.titleLayout[0]]);
                    g.setColor(Skin.titleLayout[1]);
                    // Right-aligned: x = screenWidth - titleLayout[2] - textWidth.
                    g.drawString(this.currentTitle, this.screenWidth
                            - Skin.titleLayout[2]
                            - Skin.fonts[Skin.titleLayout[0]]
                            .stringWidth(this.currentTitle), Skin.titleLayout[3],
                            Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 4:
                this.playlistView.paintList(g, this.transitioning);
                break;
            case 5:
                Globals.scrollScreen.paint(g, this.transitioning);
                break;
            case 6:
                Globals.ringBrowser.paint(g, this.transitioning);
                break;
            case 7:
                this.settingsScreen.paintForeground(g);
                break;
            case 8:
                this.helpScreen.paintForeground(g);
                break;
            case 10:
                this.downloadManager.paint(g, this.transitioning);
                break;
            default:
                break;
        }

        this.drawVolumeBar(g);
    }

    /**
     * Coming back to the foreground makes the next paint copy the whole back buffer rather than
     * doing the partial list update.
     */
    protected final void showNotify() {
        System.out.println("showNotify");
        Globals.repaintNeeded = true;
    }

    protected final void hideNotify() {
        System.out.println("hideNotify");
    }

    /**
     * Remembers whether playback was running before pausing, so resume() only restarts music that
     * was playing.
     */
    public final void pause() {
        KuGouPlayer.wasPlaying = this.bgPlayer.isStarted();
        this.bgPlayer.pause();
    }

    /**
     * Requests both a back-buffer rebuild and a full copy on the next paint.
     */
    public final void resume() {
        if (KuGouPlayer.wasPlaying) {
            this.bgPlayer.resume();
        }
        Globals.repaintNeeded = true;
        Globals.fullRepaint = true;
    }

    /**
     * Records the key for run() and routes it: first the keypad lock and the * toggle, then a
     * popup, the info page, the order screen, the main menu, volume and global shortcuts, and
     * finally the screen named by state. Several shortcuts (KEY_NUM5, KEY_NUM7/KEY_NUM9 and -3/-4)
     * fall through, so the screen also receives the key.
     */
    protected final void keyPressed(int keyCode) {
        // keyTouched restarts the backlight timer, and fetching is cleared, on any key, even one
        // the lock swallows.
        this.keyTouched = true;
        this.fetching = false;
        // While locked, every key except * only shows the locked notice, and only when no notice
        // is queued.
        if (Globals.keyLocked && keyCode != KEY_STAR) {
            if (MessageBox.count() == 0) {
                MessageBox.clear();
                MessageBox.add("\u952e\u76d8\u5df2\u9501,\u8bf7\u53cc\u51fb*\u952e\u89e3\u9501");
            }
            return;
        }
        // a double press on * toggles the key lock
        if (keyCode == KEY_STAR) {
            // Each press of * restarts starTicks, and run() forgets the count after
            // Globals.longPressTicks frames, so two presses within that window toggle the lock.
            // The count is not reset here, so a third quick press toggles it again.
            if (++Globals.starPresses >= 2) {
                if (Globals.keyLocked) {
                    Globals.keyLocked = false;
                    MessageBox.add("\u952e\u76d8\u5df2\u89e3\u9501");
                    DeviceControl.setLights(0, Globals.backlightLevel);
                } else {
                    Globals.keyLocked = true;
                    MessageBox.clear();
                    MessageBox.add("\u952e\u76d8\u5df2\u9501,\u8bf7\u53cc\u51fb*\u952e\u89e3\u9501");
                }
            }
            Globals.starTicks = 0;
            return;
        }
        // A new press starts the hold count from 0 and clears any long-press key still pending.
        this.heldKey = keyCode;
        this.pressedKey = keyCode;
        this.keyHoldTicks = 0;
        this.releasedKey = 0;
        // Zeroing volumeTicks keeps the volume bar up for about another 30 frames.
        Globals.volumeTicks = 0;
        if (Globals.popups.isShowing()) {
            Globals.popups.handleKey(keyCode);
            return;
        }
        // On info page 1 with its sub menu open, -6 or -5 closes the page and resets
        // Globals.doneStart. On page 1, -7 only sets subMenuFlag, which changes the message text.
        if (Globals.infoPage == 1 && Globals.subMenuOpen
                && (keyCode == -6 || keyCode == -5)) {
            Globals.infoPage = 0;
            Globals.subMenuFlag = false;
            Globals.subMenuOpen = false;
            Globals.doneStart = 0;
            return;
        }
        if (Globals.infoPage == 1 && keyCode == -7) {
            Globals.subMenuFlag = true;
            return;
        }
        if (!this.transitioning && Globals.infoPage == 0) {
            // While the order screen is visible it takes every key. When it is busy, -7 resets it;
            // otherwise -6/-5 request the price, -7 hides it, and any other key opens its edit
            // form.
            if (Globals.orderScreen.visible) {
                if (Globals.orderScreen.busy) {
                    if (keyCode == -7) {
                        Globals.orderScreen.reset();
                        Globals.repaintNeeded = true;
                        return;
                    }
                    Globals.orderScreen.keyPressed(keyCode);
                    return;
                }
                if (keyCode != -6 && keyCode != -5) {
                    if (keyCode == -7) {
                        Globals.orderScreen.hide();
                        return;
                    }
                    Globals.orderScreen.showEditForm(KuGouPlayer.display, this);
                    return;
                }
                Globals.orderScreen.requestPrice();
                return;
            }
            // Global shortcuts apply only on screens 2 to 6 and 10 with no overlay or cover open.
            // While the menu is active, only -7 is handled (closing it with a full redraw), and
            // other keys fall through to the screen.
            if (!Globals.overlayOpen && !Globals.coverOpen && this.state != 1 && this.state != 7 && this.state != 8) {
                if (Globals.menu.getActive()) {
                    if (keyCode == -7) {
                        Globals.dialogOverlay = false;
                        Globals.fullRepaint = true;
                        Globals.menu.setActive(false);
                        return;
                    }
                } else {
                    // Volume down. On screens 4, 5, 6 and 10 the code -2 is left to the screen, so
                    // only -37 and KEY_NUM8 count there. The first press only shows the bar; later
                    // presses lower the volume by 10, e.g. from 30 to 20.
                    if (this.state != 4 && this.state != 5 && this.state != 6 && this.state != 10
                            ? keyCode == -2 || keyCode == -37 || keyCode == 56
                            : keyCode == -37 || keyCode == 56) {
                        if (!Globals.volumeVisible) {
                            Globals.volumeVisible = true;
                            return;
                        }
                        Globals.volume = Math.max(0, Globals.volume - 10);
                        this.bgPlayer.setVolume(Globals.volume);
                        Globals.volumeDir = 1;
                        return;
                    }
                    // Volume up mirrors this with -1, -36 and KEY_NUM2, clamped at 100.
                    if (this.state != 4 && this.state != 5 && this.state != 6 && this.state != 10
                            ? keyCode == -1 || keyCode == -36 || keyCode == 50
                            : keyCode == -36 || keyCode == 50) {
                        if (!Globals.volumeVisible) {
                            Globals.volumeVisible = true;
                            return;
                        }
                        Globals.volume = Math.min(100, Globals.volume + 10);
                        this.bgPlayer.setVolume(Globals.volume);
                        Globals.volumeDir = 2;
                        return;
                    }
                    // Any other key hides the volume bar, reading back the real player volume when
                    // playback is started.
                    if (Globals.volumeVisible) {
                        if (this.bgPlayer.isStarted()) {
                            Globals.volume = this.bgPlayer.getVolume();
                        }
                        Globals.volumeVisible = false;
                    }
                    // KEY_POUND opens the order screen for the current song when a list is loaded.
                    if (keyCode == KEY_POUND) {
                        if (this.bgPlayer.getCurrentList() != null) {
                            Globals.orderScreen.open(this.bgPlayer.getCurrentSong(), this.bgPlayer);
                        }
                    } else if (keyCode == 53) {
                        if (Globals.eqEditing) {
                            Globals.popups.show(Globals.pendingDialog);
                            Globals.hintTicks = 0;
                            SettingsStore.setCustomEq(Globals.customEq);
                            Globals.eqEditing = false;
                            return;
                        }
                        if (this.state == 3) {
                            Globals.searchRequest = true;
                            Globals.searchTicks = 0;
                            this.repaint();
                        }
                        if (this.bgPlayer.getCurrentSong() == null) {
                            this.bgPlayer.selectList("allmusic*", 0);
                            this.bgPlayer.playAt(0);
                        } else {
                            this.bgPlayer.togglePlayPause();
                        }
                        resetIdleTimer();
                        Globals.repaintNeeded = true;
                    } else if (keyCode != -3 && keyCode != 55) {
                        if (keyCode != -4 && keyCode != 57) {
                            if ((this.state != 4 || this.playlistView.getMode() == 1) && this.state != 5
                                    && (this.state != 6 || Globals.ringBrowser.getNavLevel() < 0 && Globals.ringBrowser.isIdle())
                                    && this.state != 10 && keyCode == -7) {
                                Globals.popups.showPreset(12);
                                return;
                            }
                        } else if (this.state != 10) {
                            this.transitionDirection = 1;
                            this.transitionPending = true;
                        }
                    } else if (this.state != 10) {
                        this.transitionDirection = 0;
                        this.transitionPending = true;
                    }
                }
            }

            // KEY_NUM0 opens preset popup 24 on every screen except settings and help, including
            // the splash screen, and the screen does not see the key.
            if (keyCode == KEY_NUM0 && this.state != 7 && this.state != 8) {
                Globals.popups.showPreset(24);
                return;
            }

            // Screen dispatch; the splash screen ignores keys.
            switch (this.state) {
                case 1:
                    return;
                case 2:
                    this.listScreen.setPendingCommand(keyCode);
                    return;
                case 3:
                    this.playScreen.queueCommand(keyCode);
                    return;
                case 4:
                    this.playlistView.setKeyPending(keyCode);
                    return;
                case 5:
                    Globals.scrollScreen.queueCommand(keyCode);
                    return;
                case 6:
                    Globals.ringBrowser.onKeyPressed(keyCode);
                    return;
                case 7:
                    this.settingsScreen.handleKey(keyCode);
                    return;
                case 8:
                    this.helpScreen.handleKey(keyCode);
                    return;
                case 10:
                    this.downloadManager.queueKey(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Repeats are ignored; holds are timed by run() through keyHoldTicks.
     */
    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Turns the press into a short press (commandKey) or ends a long press (lastKey), resets the
     * hold state, lets the current screen finish its key, and resets the volume direction.
     */
    protected final void keyReleased(int keyCode) {
        // a release before the hold limit counts as a short press
        if (this.keyHoldTicks < Globals.longPressTicks) {
            // Example with longPressTicks 10: a key released while keyHoldTicks is 6 becomes
            // commandKey. A key held until run() moved it to releasedKey has keyHoldTicks 12 by
            // then, so it goes to lastKey instead.
            this.commandKey = this.pressedKey;
        }

        this.lastKey = this.releasedKey;
        this.releasedKey = 0;
        this.keyHoldTicks = 0;
        this.pressedKey = 0;

        switch (this.state) {
            case 2:
                this.listScreen.commitCommand();
                break;
            case 3:
                this.playScreen.commitCommand();
                break;
            case 4:
                this.playlistView.releaseKey();
                break;
            case 5:
                Globals.scrollScreen.resetCounters();
                break;
            case 6:
                Globals.ringBrowser.onKeyReleased();
                break;
            case 7:
                this.settingsScreen.handleKeyReleased();
                break;
            case 8:
                this.helpScreen.handleKeyReleased();
                break;
            case 10:
                this.downloadManager.endKey();
                break;
            default:
                break;
        }

        // volumeDir 0 selects the neutral badge pair (2 and 0) in drawVolumeBar.
        Globals.volumeDir = 0;
    }

    /**
     * Switches screens. It does nothing for the current state; otherwise it leaves the old screen,
     * hides the volume bar, enters the new one and requests a full back-buffer rebuild.
     */
    public final void setState(int state) {
        if (state != this.state) {
            switch (this.state) {
                case 1:
                    this.splashScreen.reset();
                    break;
                case 2:
                    this.listScreen.onShow();
                    break;
                case 3:
                    this.playScreen.hide();
                    break;
                case 4:
                    this.playlistView.close();
                    break;
                case 5:
                    Globals.scrollScreen.leave();
                    break;
                case 10:
                    this.downloadManager.close();
                    break;
                default:
                    break;
            }

            Globals.volumeVisible = false;
            // enterState runs before this.state is updated, so screens 7, 8 and 10 receive the
            // previous state as their argument.
            this.enterState(state);
            this.state = state;
            // Screens 5, 7, 8 and 10 are not stored in Globals.lastSource.
            if (this.state != 7 && this.state != 5 && this.state != 8 && this.state != 10) {
                Globals.lastSource = this.state;
            }

            Globals.fullRepaint = true;
        }
    }

    /**
     * Registers the canvas again as the download listener on every entry, then runs the screen's
     * own setup. Screen 2 also gives the menu to listScreen as its listener, rebuilds the menu
     * from Globals.menuRootId and applies the lyric font size.
     */
    private void enterState(int state) {
        Globals.downloadList.setListener(this);

        switch (state) {
            case 1:
                this.splashScreen.start();
                return;
            case 2:
                Globals.menu.setListener(this.listScreen);
                Globals.menu.buildMenu(Globals.menuRootId, Skin.menuLayouts[0]);
                LyricsEngine.setFontSize(Globals.lyricFontSize);
                return;
            case 3:
                this.playScreen.show();
                return;
            case 4:
                this.playlistView.open();
                return;
            case 5:
                Globals.scrollScreen.enter();
                return;
            case 6:
                Globals.ringBrowser.onShow();
                return;
            case 7:
                this.settingsScreen.enter(this.state);
                return;
            case 8:
                this.helpScreen.enter(this.state);
                return;
            case 10:
                this.downloadManager.setIndex(this.state);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the canvas into a dormant state: run() skips input and drawing (exiting), paint stops
     * (destroyed), lyric and singer work is turned off, and the back buffer and two skin images
     * are dropped before a GC. restore() reverses this.
     */
    public final void lifecycleEnd() {
        KuGouPlayer.exiting = true;
        this.destroyed = true;
        Globals.lyricView.setActive(false);
        Globals.singerLoader.reset(false);
        Skin.backgroundImage = null;
        Skin.defaultImage = null;
        this.backBuffer = null;
        this.backBufferGraphics = null;
        System.gc();
        // Remembered so restore can put the display mode back.
        this.wasNetworkMode = Globals.displayMode == 0;
    }

    /**
     * Recreates the back buffer, re-enters the current screen, restores display mode 0 (with the
     * singer image) or 2 (with the default image) according to wasNetworkMode, and reloads lyrics
     * for the current song. An OutOfMemoryError stops these steps partway.
     */
    public final void restore() {
        try {
            KuGouPlayer.exiting = false;
            this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
            this.backBufferGraphics = this.backBuffer.getGraphics();
            this.enterState(this.state);
            // A full repaint is requested only when the display mode actually changes.
            if (this.wasNetworkMode) {
                if (Globals.displayMode != 0) {
                    Globals.fullRepaint = true;
                }

                Globals.displayMode = 0;
                Globals.singerLoader.loadSingerImage(this.bgPlayer.getCurrentSong());
                if (!Globals.singerLoader.isLoaded()) {
                    Skin.setDefaultImage(false);
                }
            } else {
                if (Globals.displayMode != 2) {
                    Globals.fullRepaint = true;
                }

                Globals.displayMode = 2;
                Globals.singerLoader.reset(true);
                Skin.setDefaultImage(true);
            }

            Globals.lyricView.load(this.bgPlayer.getCurrentSong(),
                    this.bgPlayer.getDuration(), Globals.lyricFormat, 0);
        } catch (OutOfMemoryError e) {
        }

        KuGouPlayer.exiting = false;
        // Without a back buffer painting stays stopped until a later restore rebuilds it.
        this.destroyed = this.backBufferGraphics == null;
    }

    /**
     * Starts a slide unless one is already running. Forward starts at minus half a screen width
     * and backward at plus half, e.g. -120 or 120 on a 240-pixel screen; run() then moves it a
     * full width further.
     */
    private void startSlide(boolean left) {
        if (!this.transitioning) {
            this.slideLeft = left;
            this.slideOffset = left ? -(this.screenWidth >> 1) : this.screenWidth >> 1;
            this.slideY = 0;
            this.transitioning = true;
        }
    }

    /**
     * Handles a dialog answer by the dialog's title or text: -6 or -5 confirms a positive dialog,
     * and -7 declines a negative one. Key state and the play and playlist screens are cleared
     * first.
     */
    public final void onDialogResult(AlertDialog dialog, int button) {
        this.clearInput();
        String title = dialog.getTitle();
        // For the dialog with this title, a negative dialog answered with -6/-5 just closes. -7
        // opens the order screen without a song, requests its price, clears Globals.pendingFile
        // and requests a repaint.
        if (title.equals("\u4e0b\u8f7d\u5b8c\u6210")) {
            if (dialog.isNegative()) {
                if (button == -6 || button == -5) {
                    Globals.popups.close();
                    return;
                }
                if (button == -7) {
                    Globals.popups.close();
                    Globals.orderScreen.open((String) null);
                    Globals.orderScreen.requestPrice();
                    Globals.pendingFile = null;
                    Globals.repaintNeeded = true;
                    return;
                }
            }
        } else {
            if (dialog.isPositive() && (button == -6 || button == -5)) {
                Globals.popups.close();
                // A dialog carrying an action URL hands it to run() through Globals.pendingUrl
                // instead of opening it here.
                if (dialog.hasAction && dialog.actionUrl != null) {
                    Globals.pendingUrl = dialog.actionUrl;
                    Globals.hasUrlPending = true;
                } else if (dialog.toString().equals(
                        Globals.menuText[8][1])) {
                    SettingsStore.setSignCheck(false);
                } else if (dialog.toString().equals(
                        Globals.menuText[12][1])) {
                    Globals.running = false;
                } else if (dialog.toString().equals(
                        Globals.menuText[7][1])) {
                    this.showAccountForm(this.bgPlayer.getCurrentSong());
                } else if (dialog.toString().equals(
                        Globals.menuText[11][1])) {
                    // Compares Globals.initialSettings with currentSettings element by element. If
                    // all match, the splash screen goes to its state 2; otherwise the app ends.
                    boolean unchanged = true;
                    for (int i = 0; i < Globals.initialSettings.length; i++) {
                        if (Globals.initialSettings[i] != Globals.currentSettings[i]) {
                            unchanged = false;
                            break;
                        }
                    }
                    if (unchanged) {
                        this.splashScreen.setState(2);
                    } else {
                        Globals.running = false;
                    }
                } else if (dialog.toString().equals(
                        Globals.menuText[14][1])) {
                    // Both answers to menuText[14] clear waitingUpdate and save settings before
                    // opening a page; a missing connection shows preset popup 9.
                    Globals.waitingUpdate = false;
                    SettingsStore.saveSettings();
                    try {
                        ApiHelper.openAdvice();
                    } catch (ConnectionNotFoundException cnfe) {
                        Globals.popups.showPreset(9);
                    }
                } else if (dialog.toString().equals(
                        Globals.menuText[17][1])) {
                    // Confirming opens the update page and clears updateNotified and forceUpdate
                    // whether or not the page opens. Declining instead exits when forceUpdate is
                    // set.
                    try {
                        if (Globals.updateUrl != null) {
                            ApiHelper.showWebPage(Globals.updateUrl, KuGouPlayer.instance);
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        Globals.popups.showPreset(9);
                    }
                    Globals.updateNotified = false;
                    Globals.forceUpdate = false;
                } else if (dialog.toString().equals(
                        Globals.menuText[18][1])) {
                    Globals.running = false;
                } else if (dialog.toString().equals(
                        Globals.menuText[23][1])) {
                    Globals.running = false;
                } else if (dialog.toString().equals("\u65f6\u95f4\u5230\u4e86")) {
                    if (Globals.alarmPlayer != null) {
                        Globals.alarmPlayer.close();
                    }
                } else if (dialog.toString().equals(Globals.menuText[24][1])) {
                    // Setting a null current Displayable asks the device to move the app to the
                    // background.
                    KuGouPlayer.display.setCurrent(null);
                } else if (dialog.toString().equals("\u5173\u95ed\u81ea\u52a8\u8054\u7f51\u540e\u6b4c\u8bcd\u5934\u50cf\u4e0b\u8f7d\u670d\u52a1\u5c06\u540c\u65f6\u5173\u95ed")) {
                    System.out.println("\u5173\u95ed\u81ea\u52a8\u8054\u7f51\u540e\u6b4c\u8bcd\u5934\u50cf\u4e0b\u8f7d\u670d\u52a1\u5c06\u540c\u65f6\u5173\u95ed--confirm");
                    this.settingsScreen.setAutoLoad(false);
                } else if (dialog.toString().equals("\u53ee\u549a2.32\u70ed\u70b9\u66f4\u65b0:\n1.\u65b0\u589e\u5728\u7ebf\u97f3\u4e50\u8bd5\u542c\u4e0e\u4e0b\u8f7d\n2.\u65b0\u589e\u8282\u65e5LOGO\u95ea\u5c4f")) {
                    try {
                        ApiHelper.showWebPage("http://3g.portal.example/info/Info.aspx", KuGouPlayer.instance);
                    } catch (ConnectionNotFoundException cnfe) {
                        cnfe.printStackTrace();
                    }
                } else if (dialog.toString().equals(Globals.menuText[28][1])) {
                    Globals.scrollScreen.loadAsync(true);
                }
            } else if (dialog.isNegative() && button == -7) {
                Globals.popups.close();
                if (dialog.toString().equals(Globals.menuText[8][1])) {
                    SettingsStore.setSignCheck(true);
                } else if (dialog.toString().equals(
                        Globals.menuText[14][1])) {
                    Globals.waitingUpdate = false;
                    SettingsStore.saveSettings();
                    try {
                        // pendingLinkType picks what the decline button opens: 0 the ad URL, 1
                        // ApiHelper.openUcWebPage, 2 an update check, 4 a fixed page. Any other
                        // value opens nothing.
                        switch (Globals.pendingLinkType) {
                            case 0:
                                ApiHelper.openAd(Globals.adUrl);
                                break;
                            case 1:
                                ApiHelper.openUcWebPage();
                                break;
                            case 2:
                                ApiHelper.startUpdateCheck(23200, true);
                                break;
                            case 4:
                                ApiHelper.showWebPage("http://3g.music.example/CommonInterface/Musiconline.aspx", KuGouPlayer.instance);
                                break;
                            default:
                                break;
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        Globals.popups.showPreset(9);
                    }
                } else if (dialog.toString().equals(Globals.menuText[17][1])) {
                    Globals.updateNotified = false;
                    if (Globals.forceUpdate) {
                        Globals.running = false;
                    }
                } else if (dialog.toString().equals("\u5173\u95ed\u81ea\u52a8\u8054\u7f51\u540e\u6b4c\u8bcd\u5934\u50cf\u4e0b\u8f7d\u670d\u52a1\u5c06\u540c\u65f6\u5173\u95ed")) {
                    System.out.println("\u5173\u95ed\u81ea\u52a8\u8054\u7f51\u540e\u6b4c\u8bcd\u5934\u50cf\u4e0b\u8f7d\u670d\u52a1\u5c06\u540c\u65f6\u5173\u95ed--cancel");
                    this.settingsScreen.restoreAutoLoad();
                }
            }
            // Every answer outside the first title's branch ends with a repaint request.
            Globals.repaintNeeded = true;
        }
    }

    /**
     * Resets the song-line marquee with scrollForward false. The first scroll step therefore snaps
     * to 0 and reverses, so the text starts moving left only after a second wait of scrollDelay
     * frames. lineIndex is kept.
     */
    public final void resetScroll() {
        this.scrollOffsetX = 0;
        this.lineOffset = 0;
        this.scrollWaitTicks = 0;
        this.lineTicks = 0;
        this.scrollForward = false;
    }

    /**
     * Replaces the canvas with a one-field form of up to 30 characters, prefilled from
     * Globals.texts[52]. OK and Back are item commands handled by PlaylistNameListener with the
     * song.
     */
    public final void showTextInput(String title, LibrarySong song) {
        this.inputForm = new Form(title);
        TextField field = new TextField(Globals.texts[51],
                Globals.texts[52], 30, TextField.ANY);
        field.addCommand(new Command(Globals.texts[17], Command.OK, 0));
        field.addCommand(new Command(Globals.texts[53], Command.BACK, 0));
        field.setItemCommandListener(new PlaylistNameListener(this, field,
                song));
        this.inputForm.append(field);
        this.clearInput();
        KuGouPlayer.display.setCurrent(this.inputForm);
    }

    /**
     * Rename form for filePath. The field shows AppUtils.getBaseName(filePath), and its maximum
     * size grows past 30 to fit a longer name, e.g. 42 for a 42-character name.
     */
    public final void showEditDialog(String title, String filePath) {
        this.inputForm = new Form(title);
        String display = AppUtils.getBaseName(filePath);
        int width = (display == null || display.length() < 30) ? 30
                : display.length();
        TextField field = new TextField(Globals.texts[51], display, width,
                TextField.ANY);
        field.addCommand(new Command(Globals.texts[17], Command.OK, 0));
        field.addCommand(new Command(Globals.texts[53], Command.BACK, 0));
        field.setItemCommandListener(new PlaylistRenameListener(this, field,
                display, filePath));

        this.inputForm.append(field);
        this.clearInput();
        KuGouPlayer.display.setCurrent(this.inputForm);
    }

    /**
     * Builds the same kind of form around the song's name, with the commands on the Form rather
     * than the field. A null song shows nothing.
     */
    public final void showTextInputFor(String title, LibrarySong song) {
        if (song == null) {
            return;
        }
        this.inputForm = new Form(title);
        int width = (song.getName() == null || song.getName()
                .length() < 30) ? 30 : song.getName().length();
        TextField field = new TextField(Globals.texts[51],
                song.getName(), width, TextField.ANY);
        this.inputForm.addCommand(new Command(Globals.texts[17], Command.OK, 0));
        this.inputForm.addCommand(new Command(Globals.texts[53], Command.BACK, 0));
        this.inputForm.setCommandListener(new OnlineSearchListener(this, field, song));
        this.inputForm.append(field);
        this.clearInput();
        KuGouPlayer.display.setCurrent(this.inputForm);
    }

    /**
     * Runs before any form replaces the canvas. It hides the playback and playlist screens and
     * zeroes all key fields, so a key held when the form appeared is not treated as a short or
     * long press on return.
     */
    private void clearInput() {
        this.playScreen.hide();
        this.playlistView.close();
        this.heldKey = 0;
        this.pressedKey = 0;
        this.commandKey = 0;
        this.releasedKey = 0;
        this.keyHoldTicks = 0;
    }

    /**
     * Two-field form for the title and artist from PlayerScreen.readTitleAndArtist, each sized to
     * at least 15 characters. Constraint 0 is TextField.ANY, and command types 4 and 2 are
     * Command.OK and Command.BACK.
     */
    public final void showAccountForm(LibrarySong song) {
        String[] parts = PlayerScreen.readTitleAndArtist(song, true);
        Form form = new Form(Globals.texts[57]);
        int width = Math.max(parts[0].length(), 15);
        TextField titleField = new TextField(Globals.texts[58], parts[0],
                width, 0);
        form.append(titleField);
        width = Math.max(parts[1].length(), 15);
        TextField artistField = new TextField(Globals.texts[59], parts[1],
                width, 0);
        form.append(artistField);
        form.addCommand(new Command(Globals.texts[17], 4, 0));
        form.addCommand(new Command(Globals.texts[53], 2, 0));
        form.setCommandListener(new SongInfoListener(this, song, titleField,
                artistField));
        this.clearInput();
        KuGouPlayer.display.setCurrent(form);
    }

    /**
     * Draws the volume panel when it is visible: Skin.volumeLayout[0] segments, lit ones with
     * volumeImages[1] and the rest with volumeImages[0]. They are laid out rightward when
     * volumeLayout[6] is 0 and upward otherwise.
     */
    private void drawVolumeBar(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (Globals.volumeVisible) {
            if (Skin.popupBitmap != null) {
                AppUtils.drawImage(Skin.popupBitmap, Skin.volumePanelPos[0],
                        Skin.volumePanelPos[1], g);
            }

            // Rounds up to whole segments: with 10 segments the step is 10, so volume 35 lights 3
            // + 1 = 4 segments and volume 0 lights none.
            int step = 100 / Skin.volumeLayout[0];
            int value = Globals.volume / step + (Globals.volume % step != 0 ? 1 : 0);
            int offset = Skin.volumeLayout[1];

            for (int i = 0; i < Skin.volumeLayout[0]; ++i) {
                if (value > i) {
                    if (Skin.volumeImages[1] != null) {
                        if (Skin.volumeLayout[6] == 0) {
                            g.drawImage(Skin.volumeImages[1], Skin.volumeLayout[4] + i * offset,
                                    Skin.volumeLayout[5], Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawImage(Skin.volumeImages[1], Skin.volumeLayout[4], Skin.volumeLayout[5]
                                    - i * offset, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else if (Skin.volumeImages[0] != null) {
                    if (Skin.volumeLayout[6] == 0) {
                        g.drawImage(Skin.volumeImages[0],
                                Skin.volumeLayout[2] + i * offset,
                                Skin.volumeLayout[3], Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(Skin.volumeImages[0], Skin.volumeLayout[2],
                                Skin.volumeLayout[3] - i * offset, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            int downBadge = 0;
            int upBadge = 0;
            // Badge indexes: direction 0 shows 2 and 0; volume down (1) uses 3 in place of 2;
            // volume up (2) uses 1 in place of 0. keyReleased sets the direction back to 0.
            switch (Globals.volumeDir) {
                case 0:
                    downBadge = 2;
                    upBadge = 0;
                    break;
                case 1:
                    downBadge = 3;
                    upBadge = 0;
                    break;
                case 2:
                    downBadge = 2;
                    upBadge = 1;
                    break;
                default:
                    break;
            }

            // Both badges must exist; the vertical layout swaps their positions. 20 is
            // Graphics.TOP | Graphics.LEFT.
            if (Skin.volumeBadges[downBadge] != null && Skin.volumeBadges[upBadge] != null) {
                if (Skin.volumeLayout[6] == 0) {
                    g.drawImage(Skin.volumeBadges[downBadge], Skin.volumeBadgePos[0], Skin.volumeBadgePos[1],
                            20);
                    g.drawImage(Skin.volumeBadges[upBadge], Skin.volumeBadgePos[2], Skin.volumeBadgePos[3],
                            20);
                    return;
                }
                g.drawImage(Skin.volumeBadges[upBadge], Skin.volumeBadgePos[0], Skin.volumeBadgePos[1],
                        20);
                g.drawImage(Skin.volumeBadges[downBadge], Skin.volumeBadgePos[2], Skin.volumeBadgePos[3],
                        20);
            }
        }
    }

    /**
     * Reloads the playlist view on screen 4 and puts the selection back at the same index.
     */
    public final void refreshSearchList() {
        if (this.state == 4 && this.playlistView != null) {
            int focusIdx = this.playlistView.getList().getSelectedIndex();
            this.playlistView.refresh();
            this.playlistView.setSelected(focusIdx);
        }
    }

    /**
     * Draws the current foreground into the back buffer and requests a full copy. paint calls it
     * after a rebuild while a dialog overlay stops live foreground drawing.
     */
    public final void redraw() {
        Globals.repaintNeeded = true;
        this.renderCurrent(this.backBufferGraphics);
    }

    /**
     * Mirrors player events into MusicPlayer.playing and the bar animator; events are compared by
     * identity with the PlayerListener constants.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            this.bgPlayer.playing = false;
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            this.bgPlayer.resume();
            this.bgPlayer.seekTo(Globals.seekDisplayPos);
        } else if (event == PlayerListener.STARTED) {
            this.bgPlayer.playing = true;
        } else if (event == PlayerListener.STOPPED) {
            this.bgPlayer.playing = false;
            Globals.seekDisplayPos = 0L;
        } else if (event == PlayerListener.END_OF_MEDIA) {
            this.bgPlayer.playing = false;
            Globals.seekDisplayPos = 0L;
            if (!this.bgPlayer.isStreaming()) {
                this.mediaEnded = true;
            }
        } else if (event == PlayerListener.CLOSED) {
            this.bgPlayer.playing = false;
            Globals.lyricView.setActive(false);
            Globals.singerLoader.reset(true);
        }

        Globals.barAnimator.setActive(this.bgPlayer.playing);
    }

    /**
     * Adds each finished download to the library as a LibrarySong built from its path, refreshes
     * the playlist view and saves the library.
     */
    public final void handle(DownloadJob result) {
        LibrarySong song = new LibrarySong(result.path);
        this.bgPlayer.addSong(song, true);
        this.playlistView.refresh();
        this.bgPlayer.saveLibrary();
    }

    /**
     * Static accessors for the player and playlist view of a given canvas.
     */
    static MusicPlayer getPlayer(MainCanvas app) {
        return app.bgPlayer;
    }

    static PlaylistView getPlaylistView(MainCanvas app) {
        return app.playlistView;
    }
}
