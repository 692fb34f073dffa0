/*
 * Draws the now-playing screen: the background, a sliding panel, transport buttons, a progress bar
 * with a buffered line and a knob, elapsed and remaining times, a lyric line, optional spectrum
 * bars and a volume icon. It also turns key input into menu navigation or play control.
 * queueCommand and commitCommand only record key state; update, called once per tick, acts once on
 * pendingKey and repeats menu moves while a key is held past Globals.longPressTicks. setPaused
 * starts a slide that animateScroll advances, and scrollOffset shifts and clips all panel drawing.
 * The panel is painted by drawBackground when it is still and by drawPlayback otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class PlaybackView implements MenuListener {

    private MusicPlayer player;
    /**
     * True while the panel is sliding; during that time drawPlayback, not drawBackground, paints
     * the panel.
     */
    private boolean animating = false;
    /**
     * Sets the slide target: true moves the panel down to maxScrollOffset, and false moves it back
     * to 0.
     */
    boolean paused = false;
    private int scrollOffset = 0;
    private int width;
    private int height;
    private int maxScrollOffset;
    /**
     * Key being held; update moves it to lastCommand once the hold passes the long-press
     * threshold, and release clears it.
     */
    private int pendingCommand;
    /**
     * Set on a short release and cleared again by the next update.
     */
    private int savedCommand;
    /**
     * Key that update repeats each tick while it is held past the threshold.
     */
    private int lastCommand;
    /**
     * lastCommand as it was at release; the next update clears it.
     */
    private int previousCommand;
    /**
     * Key waiting for the one-time handling in update, cleared once that handling runs.
     */
    private int pendingKey;
    /**
     * Number of updates since the key was pressed, compared with Globals.longPressTicks.
     */
    private int holdTicks;

    public PlaybackView(MusicPlayer player) {
        this.player = player;
        this.width = Globals.screenWidth;
        this.height = Globals.screenHeight;
        this.maxScrollOffset = Globals.screenType == 2 ? 20 : 30;
    }

    public final void show() {
        // Registering as listener routes menu events to onMenuEvent.
        Globals.menu.buildMenu(Globals.menuId, Skin.menuLayouts[0]);
        Globals.menu.setListener(this);
        
        LyricsEngine.setFontSize(3);
        this.pendingCommand = 0;
        this.savedCommand = 0;
        this.lastCommand = 0;
    }

    public final void hide() {
        resetState();
        Globals.menu.setActive(false);
    }

    /**
     * In displayMode 0 it prefers the singer image, then the skin background, then the default
     * image anchored bottom-right; other modes use only the default image.
     */
    public final void drawBackground(Graphics g, boolean bgOffscreen) {
        if (Globals.displayMode == 0){
            if (Globals.singerLoader.getImage() != null ){
                g.drawImage(Globals.singerLoader.getImage(), 0, 0, Graphics.TOP|Graphics.LEFT);
            }
            else {
                if (Skin.backgroundImage != null){
                    g.drawImage(Skin.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    if (Skin.defaultImage != null){
                        g.drawImage(Skin.defaultImage, width, height, 
                            Graphics.BOTTOM|Graphics.RIGHT);
                    }
                }
            }
        } else {
            if (Skin.defaultImage != null){
                g.drawImage(Skin.defaultImage, width, height,
                    Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
        
        // The panel is shifted down by scrollOffset, and the clip height shrinks by the same
        // amount, so the part that slides past the original bottom edge is hidden. For example,
        // with offset 30 and a 100-px panel at y 200, pixels 230 to 300 show.
        g.translate(0, scrollOffset);
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
            
        // This condition is the exact opposite of the one in drawPlayback, so only one of the two
        // passes paints the panel and the empty bar.
        if (!bgOffscreen && !animating) {
            AppUtils.drawImage(Skin.panel, Skin.panelPos[0], Skin.panelPos[1], g);
            g.drawImage(Skin.progressImages[0], Skin.progressPos[0], Skin.progressPos[1], Graphics.TOP|Graphics.LEFT);
        }

        // Undoing the shift and restoring the full clip keeps later drawing from being offset or
        // cut.
        g.translate(0, -scrollOffset);
        g.setClip(0, 0, width, height);
    }
    
    public final void drawPlayback(Graphics g, boolean bgOffscreen) {
        g.translate(0, scrollOffset);
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
        
        if (bgOffscreen || animating) {
            AppUtils.drawImage(Skin.panel, Skin.panelPos[0], Skin.panelPos[1], g);
            g.drawImage(Skin.progressImages[0], Skin.progressPos[0], Skin.progressPos[1], Graphics.TOP|Graphics.LEFT);
        }
        
        // buttonImages[4] is the highlight drawn under a button; the play slot then shows [2]
        // while playing and [3] otherwise.
        if (Globals.playHighlighted) {
            g.drawImage(Skin.buttonImages[4], Skin.buttonPos[2], Skin.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        }
        
        if (player.isStarted()) {
            g.drawImage(Skin.buttonImages[2], Skin.buttonPos[2], Skin.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        } else {
            g.drawImage(Skin.buttonImages[3], Skin.buttonPos[2], Skin.buttonPos[3], Graphics.TOP|Graphics.LEFT);
        }
        
        if (Globals.leftHighlighted) {
            g.drawImage(Skin.buttonImages[4], Skin.buttonPos[0], Skin.buttonPos[1], Graphics.TOP|Graphics.LEFT);
        }
        
        g.drawImage(Skin.buttonImages[0], Skin.buttonPos[0], Skin.buttonPos[1], Graphics.TOP|Graphics.LEFT);
        
        if (Globals.rightHighlighted) {
            g.drawImage(Skin.buttonImages[4], Skin.buttonPos[4], Skin.buttonPos[5], Graphics.TOP|Graphics.LEFT);
        }
        
        g.drawImage(Skin.buttonImages[1], Skin.buttonPos[4], Skin.buttonPos[5], Graphics.TOP|Graphics.LEFT);
        // Lets update clear the left and right highlights after they have been shown once.
        Globals.buttonsDrawn = true;
        // Uses the seek target while seeking; otherwise it uses the player position, floored at 0.
        long time = Globals.seeking ? Globals.seekPosition : Math.max(0L, player.getPosition());
        int offset = Skin.progressImages[2].getWidth();
        int freq = Skin.progressImages[2].getHeight();
        // The knob starts centred on the bar's left end and vertically centred on the bar, and it
        // moves only if a valid progress is computed below.
        int left = Skin.progressPos[0] - (offset >> 1);
        int top = Skin.progressPos[1] + ((Skin.progressImages[0].getHeight() - freq) >> 1);
        long maxTime = player.getDuration();
        
        // Needs a positive duration, which also keeps the division below from dividing by zero; a
        // time beyond the duration leaves the knob at the start.
        if (time <= maxTime && maxTime > 0L) {
            int origWidth = Skin.progressImages[0].getWidth() ;
            // For example, time 90000 of 180000 on a 120-px bar gives 60.
            int progress = (int)(time * origWidth / maxTime);
            
            g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
            
            // buffered part of the track
            int loaded = (int) (player.getBufferProgress() * origWidth);
            g.setColor(6191522);
            g.drawLine(Skin.progressPos[0], Skin.progressPos[1], Skin.progressPos[0] + loaded,  Skin.progressPos[1]);
            
            // Narrowing the clip to the first progress pixels shows only the played part of the
            // full-width fill image.
            g.clipRect(Skin.progressPos[0], Skin.progressPos[1], progress, Skin.progressImages[0].getHeight());
            g.drawImage(Skin.progressImages[1], Skin.progressPos[0], Skin.progressPos[1], Graphics.TOP|Graphics.LEFT);
            
            offset = Skin.progressImages[2].getWidth();
            freq = Skin.progressImages[2].getHeight();
            // Moves the knob right by the played width.
            left += progress;
        }
        
        // clipRect only intersects with the current clip, so the clip is reset to the panel before
        // each element to drop the narrowing done for the previous one.
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
        g.clipRect(left, top, offset, freq);
        g.drawImage(Skin.progressImages[2], left, top, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
        g.clipRect(0, Skin.elapsedPos[1], width, 20);
        Globals.textRenderer.drawText(AppUtils.formatTime(time, 0), Skin.elapsedPos[0], Skin.elapsedPos[1], Skin.elapsedPos[2], g);
        // Remaining time is the duration minus time, floored at 0 and prefixed with '-'.
        Globals.textRenderer.drawText(new StringBuffer(String.valueOf('-')).append(AppUtils.formatTime(Math.max(0L, player.getDuration() - time), 0)).toString(), Skin.remainingPos[0], Skin.remainingPos[1], Skin.remainingPos[2], g);
        
        LyricsEngine.setFontSize(3);
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
        // Limits the lyric to one line at the height of the configured font.
        g.clipRect(Skin.lyricsPos[2], Skin.lyricsPos[3], Skin.lyricsArea[2], Skin.fontHeights[Skin.lyricsArea[0]]);
        Globals.lyricView.draw(Skin.lyricsPos[2], Skin.lyricsPos[3], Skin.lyricsArea[2], LyricsEngine.font.getHeight(), 1, g, Skin.lyricsPos[1], Skin.lyricsPos[0]);
        
        if (Globals.spectrumEnabled) {
            // The spectrum bars use a full-screen clip, but the scrollOffset shift is still
            // active.
            g.setClip(0, 0, width, height);
            Globals.barAnimator.paintBars(g, 6, Skin.panelPos[1]);
        }
        
        int volumeLevel;
        // Maps volume to an icon index, e.g. 75 gives 3 and 0 gives 0.
        if (Globals.volume >= 90) {
            volumeLevel = 4;
        } else if (Globals.volume >= 60) {
            volumeLevel = 3;
        } else if (Globals.volume >= 30) {
            volumeLevel = 2;
        } else if (Globals.volume > 0) {
            volumeLevel = 1;
        } else {
            volumeLevel = 0;
        }
        
        g.setClip(Skin.panelPos[0], Skin.panelPos[1], Skin.panel.getWidth(), Skin.panel.getHeight() - scrollOffset);
        g.clipRect(Skin.volumePos[0], Skin.volumePos[1], Skin.volumeIcons[volumeLevel].getWidth(), Skin.volumeIcons[volumeLevel].getHeight());
        g.drawImage(Skin.volumeIcons[volumeLevel], Skin.volumePos[0], Skin.volumePos[1], Graphics.TOP | Graphics.LEFT);
        
        g.translate(0, -scrollOffset);
        g.setClip(0, 0, width, height);
    }

    public final void setPaused(boolean paused) {
        // Starts a slide only when the state changes, so repeated calls with the same value do not
        // restart it.
        if (this.paused != paused) {
            this.animating = true;
            this.paused = paused;
        }
    }
    
    /**
     * Runs once per tick, after any key press has been recorded by queueCommand.
     */
    public final void update() {
        if (previousCommand != 0) {
            previousCommand = 0;
        }
        
        // When the menu is active, -1 and -2 move, -5 and -6 enter (toggling the mark when enter
        // returns false on a toggleable item), -4 enters only items that have children, and -3
        // goes back. When the menu is closed, -6 opens it.
        if (pendingKey != 0) {
            int key = pendingKey;
            if (Globals.menu.getActive()) {
                if (key == -1) {
                    Globals.menu.moveUp();
                } else if (key == -2) {
                    Globals.menu.moveDown();
                } else if (key == -5 || key == -6) {
                    MenuNode node = Globals.menu.getCurrentItem();
                    if (!Globals.menu.enter() && node.isToggleable()){
                        Globals.menu.toggleMark();
                    }
                } else if (key == -4 && Globals.menu.getCurrentItem().getItemCount() > 0) {
                    Globals.menu.enter();
                } else if (key == -3) {
                    Globals.menu.back();
                }
            } else if (key == -6) {
                Globals.menu.setActive(true);
            } else if (key == -5 || key == -23) {
                Globals.playKeyPressed = true;
                Globals.playKeyTime = System.currentTimeMillis();
                Globals.playHighlighted = true;
                Globals.highlightTicks = 0;
                KuGouPlayer.mainCanvas.repaint();
                
                if (player.getCurrentSong() == null) {
                    player.selectList("allmusic*", 0);
                    player.playAt(0);
                
                } else {
                    player.togglePlayPause();
                }
            }
            
            pendingKey = 0;
        }

        if (pendingCommand != 0) {
            // The key counts as held once the count passes the threshold. For example, with
            // longPressTicks 10 it switches on the 12th update, since the values 0 to 11 are
            // compared.
            if (holdTicks++ > Globals.longPressTicks) {
                lastCommand = pendingCommand;
                pendingCommand = 0;
            }
        } else if (savedCommand != 0) {
            savedCommand = 0;
        } else if (lastCommand != 0) {
            int command = lastCommand;
            if (Globals.menu.getActive()) {
                if (command == -1) {
                    Globals.menu.moveUp();
                } else if (command == -2) {
                    Globals.menu.moveDown();
                }
            }
        }
        
        // Counting the press tick, which resets the counter, the play highlight clears on the
        // seventh update.
        if (Globals.playHighlighted && Globals.highlightTicks++ > 5) {
            Globals.highlightTicks = 0;
            Globals.playHighlighted = false;
        }
        
        if (Globals.buttonsDrawn) {
            Globals.leftHighlighted = false;
            Globals.rightHighlighted = false;
        }
    }
    
    /**
     * Moves the panel 5 px per call toward its target and clamps it there, e.g. 6 calls for a
     * 30-px slide; at the end it requests a full repaint.
     */
    public final void animateScroll() {
        if (animating) {
            Globals.repaintNeeded = true;
            if (paused) {
                if ((scrollOffset += 5) >= maxScrollOffset) {
                    scrollOffset = maxScrollOffset;
                    animating = false;
                    Globals.repaintNeeded = true;
                    Globals.fullRepaint = true;
                }
            } else if ((scrollOffset -= 5) <= 0) {
                scrollOffset = 0;
                animating = false;
                Globals.repaintNeeded = true;
                Globals.fullRepaint = true;
            }
        }
    }
    
    /**
     * Press handler: the same key feeds both the one-shot handling and the hold logic, and any
     * repeat from an earlier hold stops.
     */
    protected final void queueCommand(int key) {
        pendingCommand = pendingKey = key;
        holdTicks = 0;
        lastCommand = 0;
    }

    /**
     * Release handler: a release before the threshold is recorded as a short press, and all hold
     * state is cleared.
     */
    protected final void commitCommand() {
        if (holdTicks < Globals.longPressTicks) {
            savedCommand = pendingCommand;
        }

        previousCommand = lastCommand;
        lastCommand = 0;
        holdTicks = 0;
        pendingCommand = 0;
    }

    /**
     * Clears key state first; "toggle mark" toggles the node through ImageFont, "into" passes the
     * node index to ImageFont.onKeyAction and then to onCommand, and every other command, "backto
     * root" included, does nothing further.
     */
    public final void onMenuEvent(String command, MenuNode node) {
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
