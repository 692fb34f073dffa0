import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the playback panel and turns raw key events into menu moves, play toggles and long-press
 * repeats.
 */
public final class PlaybackView implements MenuListener {

    private MusicPlayer player;
    private boolean animating = false;
    boolean paused = false;
    private int scrollOffset = 0;
    private int width;
    private int height;
    private int maxScrollOffset;
    private int pendingCommand;
    private int savedCommand;
    private int lastCommand;
    private int previousCommand;
    private int pendingKey;
    private int holdTicks;

    public PlaybackView(MusicPlayer player) {
        this.player = player;
        this.width = AppState.screenWidth;
        this.height = AppState.screenHeight;
    }

    public final void show() {
        AppState.menu.buildMenu(AppState.menuId, Resources.menuLayouts[0]);
        AppState.menu.setListener(this);
        
        FontHolder.setFontSize(3);
        this.pendingCommand = 0;
        this.savedCommand = 0;
        this.lastCommand = 0;
        
        // The panel slides down by this many pixels when paused.
        this.maxScrollOffset = AppState.screenType == 2 ? 20 : 30;
    }

    public final void hide() {
        resetState();
        AppState.menu.setActive(false);
    }

    public final void drawBackground(Graphics g, boolean bgOffscreen) {
        if (AppState.displayMode == 0){
            if (AppState.singerLoader.getImage() != null ){
                g.drawImage(AppState.singerLoader.getImage(), 0, 0, Graphics.TOP|Graphics.LEFT);
            }
            else {
                if (Resources.backgroundImage != null){
                    g.drawImage(Resources.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    if (Resources.defaultImage != null){
                        g.drawImage(Resources.defaultImage, width, height, 
                            Graphics.BOTTOM|Graphics.RIGHT);
                    }
                }
            }
        } else {
            if (Resources.defaultImage != null){
                g.drawImage(Resources.defaultImage, width, height,
                    Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
        
        // The panel is drawn shifted by scrollOffset, and the clip height is reduced by the same
        // amount so nothing goes past the panel's bottom edge.
        g.translate(0, scrollOffset);
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
            
        // The panel is drawn here only when the background is cached and still; otherwise
        // drawPlayback draws it every frame.
        if (!bgOffscreen && !animating) {
            AppUtils.drawImage(Resources.panel, Resources.panelPos[0], Resources.panelPos[1], g);
            g.drawImage(Resources.progressImages[0], Resources.progressPos[0], Resources.progressPos[1], Graphics.TOP|Graphics.LEFT);
        }

        g.translate(0, -scrollOffset);
        g.setClip(0, 0, width, height);
    }
    
    public final void drawPlayback(Graphics g, boolean bgOffscreen) {
        g.translate(0, scrollOffset);
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
        
        if (bgOffscreen || animating) {
            AppUtils.drawImage(Resources.panel, Resources.panelPos[0], Resources.panelPos[1], g);
            g.drawImage(Resources.progressImages[0], Resources.progressPos[0], Resources.progressPos[1], Graphics.TOP|Graphics.LEFT);
        }
        
        if (AppState.playHighlighted) {
            g.drawImage(Resources.buttonImages[4], Resources.buttonPos[2], Resources.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        }
        
        if (player.isStarted()) {
            g.drawImage(Resources.buttonImages[2], Resources.buttonPos[2], Resources.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        } else {
            g.drawImage(Resources.buttonImages[3], Resources.buttonPos[2], Resources.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        }
        
        if (AppState.leftHighlighted) {
            g.drawImage(Resources.buttonImages[4], Resources.buttonPos[0], Resources.buttonPos[1], Graphics.TOP|Graphics.LEFT);
        }
        
        g.drawImage(Resources.buttonImages[0], Resources.buttonPos[0], Resources.buttonPos[1], Graphics.TOP|Graphics.LEFT);
        
        if (AppState.rightHighlighted) {
            g.drawImage(Resources.buttonImages[4], Resources.buttonPos[4], Resources.buttonPos[5], Graphics.TOP|Graphics.LEFT);
        }
        
        g.drawImage(Resources.buttonImages[1], Resources.buttonPos[4], Resources.buttonPos[5], Graphics.TOP|Graphics.LEFT);
        AppState.buttonsDrawn = true;
        // During a seek the seek target is shown so the knob follows the user rather than the
        // playing position.
        long time = AppState.seeking ? AppState.seekPosition : Math.max(0L, player.getPosition());
        int offset = Resources.progressImages[2].getWidth();
        int freq = Resources.progressImages[2].getHeight();
        int left = Resources.progressPos[0] - (offset >> 1);
        int top = Resources.progressPos[1] + ((Resources.progressImages[0].getHeight() - freq) >> 1);
        long maxTime = player.getDuration();
        
        // Progress is only drawn for a known duration; e.g. 30 s of 120 s on a 200 px bar gives 50
        // px.
        if (time <= maxTime && maxTime > 0L) {
            int origWidth = Resources.progressImages[0].getWidth() ;
            // time * origWidth is computed in long, so long tracks do not overflow before the
            // division.
            int progress = (int)(time * origWidth / maxTime);
            
            g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
            
            // buffered part of the track
            int loaded = (int) (player.getBufferProgress() * origWidth);
            g.setColor(6191522);
            g.drawLine(Resources.progressPos[0], Resources.progressPos[1], Resources.progressPos[0] + loaded,  Resources.progressPos[1]);
            
            g.clipRect(Resources.progressPos[0], Resources.progressPos[1], progress, Resources.progressImages[0].getHeight());
            g.drawImage(Resources.progressImages[1], Resources.progressPos[0], Resources.progressPos[1], Graphics.TOP|Graphics.LEFT);
            
            offset = Resources.progressImages[2].getWidth();
            freq = Resources.progressImages[2].getHeight();
            // The knob is centred on the progress end, having started half its width left of the
            // bar.
            left += progress;
        }
        
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
        g.clipRect(left, top, offset, freq);
        g.drawImage(Resources.progressImages[2], left, top, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
        g.clipRect(0, Resources.elapsedPos[1], width, 20);
        AppState.textRenderer.drawText(AppUtils.formatTime(time, 0), Resources.elapsedPos[0], Resources.elapsedPos[1], Resources.elapsedPos[2], g);
        AppState.textRenderer.drawText(new StringBuffer(String.valueOf('-')).append(AppUtils.formatTime(Math.max(0L, player.getDuration() - time), 0)).toString(), Resources.remainingPos[0], Resources.remainingPos[1], Resources.remainingPos[2], g);
        
        FontHolder.setFontSize(3);
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
        g.clipRect(Resources.lyricsPos[2], Resources.lyricsPos[3], Resources.lyricsArea[2], Resources.fontHeights[Resources.lyricsArea[0]]);
        AppState.lyricView.draw(Resources.lyricsPos[2], Resources.lyricsPos[3], Resources.lyricsArea[2], FontHolder.font.getHeight(), 1, g, Resources.lyricsPos[1], Resources.lyricsPos[0]);
        
        if (AppState.spectrumEnabled) {
            g.setClip(0, 0, width, height);
            AppState.barAnimator.paintBars(g, 6, Resources.panelPos[1]);
        }
        
        int volumeLevel;
        // Maps volume 0 to 100 onto five icons: 0, 1 to 29, 30 to 59, 60 to 89, and 90 or more.
        if (AppState.volume >= 90) {
            volumeLevel = 4;
        } else if (AppState.volume >= 60) {
            volumeLevel = 3;
        } else if (AppState.volume >= 30) {
            volumeLevel = 2;
        } else if (AppState.volume > 0) {
            volumeLevel = 1;
        } else {
            volumeLevel = 0;
        }
        
        g.setClip(Resources.panelPos[0], Resources.panelPos[1], Resources.panel.getWidth(), Resources.panel.getHeight() - scrollOffset);
        g.clipRect(Resources.volumePos[0], Resources.volumePos[1], Resources.volumeIcons[volumeLevel].getWidth(), Resources.volumeIcons[volumeLevel].getHeight());
        g.drawImage(Resources.volumeIcons[volumeLevel], Resources.volumePos[0], Resources.volumePos[1], Graphics.TOP | Graphics.LEFT);
        
        // Undoes the translate from the start so later painting uses screen coordinates.
        g.translate(0, -scrollOffset);
        g.setClip(0, 0, width, height);
    }

    public final void setPaused(boolean paused) {
        if (this.paused != paused) {
            // Only a real change starts the slide animation.
            this.animating = true;
            this.paused = paused;
        }
    }
    
    public final void update() {
        if (previousCommand != 0) {
            previousCommand = 0;
        }
        
        // pendingKey is handled once per press; the negative values are key codes: -1 up, -2 down,
        // -3 left, -4 right, -5 fire, -6 left soft key.
        if (pendingKey != 0) {
            int key = pendingKey;
            if (AppState.menu.getActive()) {
                if (key == -1) {
                    AppState.menu.moveUp();
                } else if (key == -2) {
                    AppState.menu.moveDown();
                } else if (key == -5 || key == -6) {
                    MenuNode node = AppState.menu.getCurrentItem();
                    if (!AppState.menu.enter() && node.isToggleable()){
                        AppState.menu.toggleMark();
                    }
                } else if (key == -4 && AppState.menu.getCurrentItem().getItemCount() > 0) {
                    AppState.menu.enter();
                } else if (key == -3) {
                    AppState.menu.back();
                }
            } else if (key == -6) {
                AppState.menu.setActive(true);
            } else if (key == -5 || key == -23) {
                AppState.playKeyPressed = true;
                AppState.playKeyTime = System.currentTimeMillis();
                AppState.playHighlighted = true;
                AppState.highlightTicks = 0;
                ((Canvas) KuGouPlayer.mainCanvas).repaint();
                
                if (player.getCurrentSong() == null) {
                    // With nothing loaded, play starts the full-library list from its first song.
                    player.selectList("allmusic*", 0);
                    player.playAt(0);
                
                } else {
                    player.togglePlayPause();
                }
            }
            
            pendingKey = 0;
        }

        if (pendingCommand != 0) {
            // Once a key is held past longPressTicks it becomes lastCommand, which repeats menu
            // moves every tick until release.
            if (holdTicks++ > AppState.longPressTicks) {
                lastCommand = pendingCommand;
                pendingCommand = 0;
            }
        } else if (savedCommand != 0) {
            savedCommand = 0;
        } else if (lastCommand != 0) {
            int command = lastCommand;
            if (AppState.menu.getActive()) {
                if (command == -1) {
                    AppState.menu.moveUp();
                } else if (command == -2) {
                    AppState.menu.moveDown();
                }
            }
        }
        
        // The play button highlight lasts about six ticks after a press.
        if (AppState.playHighlighted && AppState.highlightTicks++ > 5) {
            AppState.highlightTicks = 0;
            AppState.playHighlighted = false;
        }
        
        if (AppState.buttonsDrawn) {
            AppState.leftHighlighted = false;
            AppState.rightHighlighted = false;
        }
    }
    
    public final void animateScroll() {
        if (animating) {
            AppState.repaintNeeded = true;
            if (paused) {
                // Slides 5 px per tick toward maxScrollOffset when paused or toward 0 when
                // playing, clamping and asking for a full repaint at the end.
                if ((scrollOffset += 5) >= maxScrollOffset) {
                    scrollOffset = maxScrollOffset;
                    animating = false;
                    AppState.repaintNeeded = true;
                    AppState.fullRepaint = true;
                }
            } else if ((scrollOffset -= 5) <= 0) {
                scrollOffset = 0;
                animating = false;
                AppState.repaintNeeded = true;
                AppState.fullRepaint = true;
            }
        }
    }
    
    protected final void queueCommand(int key) {
        // Sets both the one-shot key and the hold tracker, so a press acts once now and may repeat
        // later if held.
        pendingCommand = pendingKey = key;
        holdTicks = 0;
        lastCommand = 0;
    }

    protected final void commitCommand() {
        // Released before the long-press limit, so it counts as a short press.
        if (holdTicks < AppState.longPressTicks) {
            savedCommand = pendingCommand;
        }

        previousCommand = lastCommand;
        lastCommand = 0;
        holdTicks = 0;
        pendingCommand = 0;
    }

    public final void onMenuEvent(String command, MenuNode node) {
        // Any menu action clears pending key state so a press is not applied twice.
        resetState();
        if (!command.equals("backto root")) {
            if (command.equals("toggle mark")) {
                ImageFont.toggleSelection(node);
                return;
            } else if (command.equals("into")) {
                int index = node.getIndex();
                ImageFont.onKeyAction(index, player);
                ImageFont.onCommand(index, player);
                return;
            }
        }
    }

    private void resetState() {
        holdTicks = 0;
        lastCommand = 0;
        savedCommand = 0;
        pendingCommand = pendingKey = 0;
    }
}
