/*
 * Runs a help screen made of a four-entry menu and four content tabs: a picture, a list of
 * shortcut hints, an about page with an update check, and a scrolling page of wrapped help text.
 * enter loads skin icons and banner bitmaps, tints the banners for the colour theme, wraps the
 * help text once and measures its height; leaveScreen drops the icons and restores the singer
 * picture. handleKey and handleKeyReleased only record key state; update, called each frame,
 * consumes it, changes mode, selection or scroll offset and sets AppState.repaintNeeded.
 * paintForeground redraws from those fields only while that flag is set, and it reads images that
 * only enter loads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * mode is the current view: 1 is the menu, and 2 to 5 are the tabs opened by menu entries 0 to 3
 * in that order.
 */
public final class HelpScreen
{

    /**
     * mode is left at 0 here, so the first setMode(1) made by enter is never skipped by setMode's
     * same-mode check.
     */
    public HelpScreen(MusicPlayer owner)
    {
        savedMenuIndex = 0;
        menuItems = new Vector();
        selectedIndex = 0;
        scrollStart = 0;
        contentY = 0;
        heldKey = 0;
        queuedKey = 0;
        tapKey = 0;
        pendingHoldKey = 0;
        releasedKey = 0;
        holdFrames = 0;
        screenId = 0;
        helpLines = new Vector();
        scrollOffset = 0;
        parent = owner;
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
    }

    /**
     * i is kept as screenId and handed back to the main canvas when the user leaves from the menu.
     * The background and default pictures are dropped and the singer loader reset before the skin
     * images load.
     */
    public final void enter(int i)
    {
        screenId = i;
        Resources.backgroundImage = null;
        Resources.defaultImage = null;
        AppState.singerLoader.reset(false);
        // iconImages and bannerSprites are static, so each enter replaces arrays that every
        // instance shares.
        iconImages = new Image[iconNames.length];
        for(int j = 0; j < iconNames.length; j++)
            iconImages[j] = Painter.loadImage(new StringBuffer(String.valueOf(AppState.skinPath)).append("/").append(iconNames[j]).toString());

        bannerSprites = new Bitmap[bannerNames.length];
        for(int k = 0; k < bannerNames.length; k++)
            bannerSprites[k] = Painter.loadBitmap(new StringBuffer(String.valueOf(AppState.skinPath)).append("/").append(bannerNames[k]).toString());

        // For every theme except 7, each banner's pixels are recoloured: column 0 of the theme row
        // is the hue, column 2 divided by 3 is the saturation and column 1 is the brightness.
        if(AppState.colorTheme != 7)
        {
            float hue = Painter.themeColors[AppState.colorTheme][0];
            float saturation = Painter.themeColors[AppState.colorTheme][2] / 3F;
            float brightness = Painter.themeColors[AppState.colorTheme][1];
            for(int index = 0; index < bannerSprites.length; index++)
                bannerSprites[index].setPixels(Painter.tint(bannerSprites[index].getPixels(), hue, saturation, brightness), bannerSprites[index].getWidth(), bannerSprites[index].getHeight());

        }
        AppState.fullRepaint = true;
        // Leaving from the menu needs mode 1 and leaves mode at 1, so on the next enter this call
        // returns early and the previous menu selection is kept.
        setMode(1);
        // The help file is read and wrapped once per instance. Each paragraph becomes its own
        // Vector of line strings, wrapped to the screen width minus 30.
        if(helpLines.isEmpty())
        {
            String paragraphs[] = Resources.readLines("lang/help.txt", '\r');
            for(int p = 0; p < paragraphs.length; p++)
                helpLines.addElement(wrapText(paragraphs[p], Resources.fonts[26], AppState.screenWidth - 30));

        }
        if(!helpLines.isEmpty())
        {
            // totalHeight is the count of wrapped lines times the height of font 26; for example,
            // 40 lines at 16 px give 640.
            totalHeight = 0;
            for(int paragraph = 0; paragraph < helpLines.size(); paragraph++)
            {
                Vector vector = (Vector)helpLines.elementAt(paragraph);
                for(int line = 0; line < vector.size(); line++)
                    totalHeight += Resources.fonts[26].getHeight();

            }

        }
        // trackHeight is the space between the top banner and the soft key bar; for example, 320 -
        // 40 - 30 = 250. The scroll thumb is sized from it.
        trackHeight = AppState.screenHeight - bannerSprites[3].getHeight() - Resources.softKeyBar.getHeight();
        // Key state from before entry is discarded, so no earlier press acts on this screen.
        clearInput();
    }

    private void leaveScreen()
    {
        clearInput();
        AppState.menu.setActive(false);
        // The icon slots are nulled, and the array with them, so the images can be freed once the
        // screen is left. paintForeground must not run again before enter reloads them.
        int i = iconNames.length;
        for(int j = 0; j < i; j++)
            iconImages[j] = null;

        iconImages = null;
        // As SettingsScreen leaves: with singer pictures on (display mode 0) the current song's
        // picture is loaded again and the default picture shows only when none loads; otherwise
        // the default picture shows.
        if(AppState.displayMode == 0)
        {
            AppState.singerLoader.loadSingerImage(parent.getCurrentSong());
            if(!AppState.singerLoader.isLoaded())
                Resources.setDefaultImage(false);
        } else
        {
            Resources.setDefaultImage(true);
        }
    }

    /**
     * The whole screen is filled white before the foreground draws.
     */
    public final void paintBackground(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Everything inside the repaintNeeded check is drawn only after a state change. Status icon 3
     * at the end is drawn on every call.
     */
    public final void paintForeground(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(AppState.repaintNeeded)
        {
            int offsetX = 0;
            Font font = Font.getDefaultFont();
            graphics.setFont(font);
            // The menu uses banner 0 as its header and every tab uses banner 3.
            if(mode == 1)
                AppUtils.drawImage(bannerSprites[0], 0, 0, graphics);
            else
            if(bannerSprites[3] != null)
                AppUtils.drawImage(bannerSprites[3], 0, 0, graphics);
            // Anchor 17 (HCENTER|TOP) centres a title icon on the x given, and anchor 20
            // (TOP|LEFT) places the side icons. Modes 3 and 4 draw both side icons, mode 2 only
            // the right one and mode 5 only the left one.
            switch(mode)
            {
            case 1:
                if(bannerSprites[1] != null)
                    AppUtils.drawImage(bannerSprites[1], (screenWidth - bannerSprites[1].getWidth()) / 2, 3, graphics);
                break;

            case 2:
                if(iconImages[0] != null)
                    graphics.drawImage(iconImages[0], screenWidth >> 1, 3, 17);
                if(iconImages[4] != null)
                    graphics.drawImage(iconImages[4], screenWidth - iconImages[4].getWidth() - (screenWidth < 200 ? 5 : 20), 10, 20);
                break;

            case 3:
                if(iconImages[1] != null)
                    graphics.drawImage(iconImages[1], screenWidth >> 1, 3, 17);
                if(iconImages[3] != null)
                    graphics.drawImage(iconImages[3], screenWidth < 200 ? 5 : 20, 10, 20);
                if(iconImages[4] != null)
                    graphics.drawImage(iconImages[4], screenWidth - iconImages[4].getWidth() - (screenWidth < 200 ? 5 : 20), 10, 20);
                break;

            case 4:
                if(iconImages[2] != null)
                    graphics.drawImage(iconImages[2], screenWidth >> 1, 3, 17);
                if(iconImages[3] != null)
                    graphics.drawImage(iconImages[3], screenWidth < 200 ? 5 : 20, 10, 20);
                if(iconImages[4] != null)
                    graphics.drawImage(iconImages[4], screenWidth - iconImages[4].getWidth() - (screenWidth < 200 ? 5 : 20), 10, 20);
                break;

            case 5:
                if(iconImages[10] != null)
                    graphics.drawImage(iconImages[10], screenWidth >> 1, 3, 17);
                if(iconImages[3] != null)
                    graphics.drawImage(iconImages[3], screenWidth < 200 ? 5 : 20, 10, 20);
                break;

            default:
                break;
            }
            int y;
            // Tabs draw four dots starting at x 57 and y 35, stepping 35 px; below 200 px wide
            // they start at x 45 and y 25 and step 22 px. Dot mode - 2 uses the lit image, so mode
            // 4 lights the third dot. Tab content starts at y 90 (40 on narrow screens) and the
            // menu at y 60.
            if(mode != 1)
            {
                offsetX = 57;
                int tabY = 35;
                if(screenWidth < 200)
                {
                    offsetX = 45;
                    tabY = 25;
                }
                // tab indicator dots, the current tab drawn as "on"
                if(iconImages[6] != null && iconImages[5] != null)
                {
                    for(int tab = 0; tab < 4; tab++)
                    {
                        if(tab == mode - 2)
                            graphics.drawImage(iconImages[6], offsetX, tabY, 20);
                        else
                            graphics.drawImage(iconImages[5], offsetX, tabY, 20);
                        if(screenWidth < 200)
                            offsetX += 22;
                        else
                            offsetX += 35;
                    }

                }
                y = 90;
                if(screenWidth < 200)
                    y = 40;
            } else
            {
                y = 60;
            }
            graphics.setFont(Resources.fonts[26]);
            switch(mode)
            {
            case 1:
            {
                // offsetX stays 0 in the menu, so the highlight bar is centred. Rows start at
                // scrollStart, and each row is as tall as banner 2. Labels come from menuLabels
                // while menuItems only sets the row count. Each label is centred vertically using
                // the default font's height although it is drawn in font 26.
                int itemY = y;
                for(int k = scrollStart; k < menuItems.size(); k++)
                {
                    int highlightX = offsetX + (screenWidth - bannerSprites[2].getWidth()) / 2;
                    if(selectedIndex == k)
                    {
                        AppUtils.drawImage(bannerSprites[2], highlightX, itemY, graphics);
                        graphics.setColor(0xffffff);
                    } else
                    {
                        graphics.setColor(0);
                    }
                    graphics.drawString(menuLabels[k], offsetX + (screenWidth - offsetX) / 2, itemY + (bannerSprites[2].getHeight() - font.getHeight()) / 2, 17);
                    itemY += bannerSprites[2].getHeight();
                }

                break;
            }

            case 2:
                if(iconImages[7] != null)
                    graphics.drawImage(iconImages[7], screenWidth >> 1, screenWidth < 200 ? 50 : 60, 17);
                break;

            case 3:
            {
                // The widest hint sets a single left x, so every hint starts in the same column.
                int maxWidth = 0;
                for(int k = 0; k < AppState.shortcutHints.length; k++)
                {
                    int width;
                    if((width = Resources.fonts[26].stringWidth(AppState.shortcutHints[k])) > maxWidth)
                        maxWidth = width;
                }

                // The shift binds more loosely than the minus, so this is (screenWidth - maxWidth)
                // / 2; for example, 240 and 180 give 30.
                int textX = screenWidth - maxWidth >> 1;
                for(int k = 0; k < AppState.shortcutHints.length; k++)
                {
                    // Each hint is split after its first full-width colon: the part up to and
                    // including the colon is drawn in black and the rest in blue (255 is
                    // 0x0000FF). With no colon, indexOf returns -1, so the label is empty and the
                    // whole hint is drawn blue. Rows are 20 px apart.
                    int separator = AppState.shortcutHints[k].indexOf('\uFF1A');
                    String label = AppState.shortcutHints[k].substring(0, separator + 1);
                    graphics.setColor(0);
                    graphics.drawString(label, textX, y, 20);
                    String value = AppState.shortcutHints[k].substring(separator + 1);
                    graphics.setColor(255);
                    graphics.drawString(value, textX + Resources.fonts[26].stringWidth(label), y, 20);
                    y += 20;
                }

                if(iconImages[8] != null)
                    graphics.drawImage(iconImages[8], screenWidth >> 1, screenHeight - screenHeight / 3, 17);
                break;
            }

            case 4:
            {
                // The same colon split is used on this fixed string, with the part after the colon
                // drawn in red.
                String s = "\u4F60\u5F53\u524D\u7684\u7248\u672C\u4E3A\uFF1A2.32";
                int textX = screenWidth - Resources.fonts[26].stringWidth(s) >> 1;
                int separator = s.indexOf('\uFF1A');
                String label = s.substring(0, separator + 1);
                graphics.setColor(0);
                graphics.drawString(label, textX, y, 20);
                String value = s.substring(separator + 1);
                graphics.setColor(0xff0000);
                graphics.drawString(value, textX + Resources.fonts[26].stringWidth(label), y, 20);
                if(iconImages[9] != null)
                    graphics.drawImage(iconImages[9], screenWidth >> 1, screenHeight - screenHeight / 3, 17);
                break;
            }

            case 5:
            {
                if(helpLines != null)
                {
                    graphics.setColor(0);
                    contentX = 0;
                    // contentY restarts at the banner bottom on every paint and, once the loop
                    // ends, holds the bottom of the last line reached. update compares
                    // against it to decide whether Down may scroll further.
                    contentY = bannerSprites[3].getHeight();
                    // The caller's clip is saved, narrowed to the area below the banner for the
                    // text, and restored afterwards.
                    int clip[] = new int[4];
                    clip[0] = graphics.getClipX();
                    clip[1] = graphics.getClipY();
                    clip[2] = graphics.getClipWidth();
                    clip[3] = graphics.getClipHeight();
                    graphics.setClip(0, contentY, AppState.screenWidth, AppState.screenHeight);
                    graphics.setFont(Resources.fonts[26]);
                    for(int paragraph = 0; paragraph < helpLines.size(); paragraph++)
                    {
                        Vector lines = (Vector)helpLines.elementAt(paragraph);
                        for(int line = 0; line < lines.size(); line++)
                        {
                            // Each line is drawn at contentY + scrollOffset, and scrollOffset is
                            // never above 0. The break leaves only the current paragraph's loop,
                            // and every later paragraph breaks on its first line without adding
                            // height, so contentY stops growing just past the screen bottom.
                            if(contentY + scrollOffset >= 0)
                                graphics.drawString(lines.elementAt(line).toString(), 0, contentY + scrollOffset, 20);
                            if(contentY + scrollOffset > AppState.screenHeight)
                                break;
                            contentY += graphics.getFont().getHeight();
                        }

                    }

                    graphics.setFont(font);
                    graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                }
                // scroll bar track and thumb
                graphics.setColor(214, 214, 214);
                graphics.fillRect(AppState.screenWidth - 10, bannerSprites[3].getHeight(), 10, AppState.screenHeight - bannerSprites[3].getHeight() - Resources.softKeyBar.getHeight());
                graphics.setColor(200, 200, 200);
                graphics.drawLine(AppState.screenWidth - 10, bannerSprites[3].getHeight(), AppState.screenWidth - 10, AppState.screenHeight - Resources.softKeyBar.getHeight());
                graphics.drawLine(AppState.screenWidth - 1, bannerSprites[3].getHeight(), AppState.screenWidth - 1, AppState.screenHeight - Resources.softKeyBar.getHeight());
                graphics.setColor(112, 119, 131);
                // The thumb's share of the track matches the visible share of the text. With track
                // 250 and total 640 the thumb is 250*250/640 = 97 px; at scrollOffset -200 its top
                // is 200*(250-97)/(640-250) = 78 px below the banner.
                int thumbHeight = trackHeight * trackHeight / totalHeight;
                int thumbY = Math.abs(scrollOffset) * (trackHeight - thumbHeight) / (totalHeight - trackHeight);
                graphics.fillRect(AppState.screenWidth - 8, thumbY + bannerSprites[3].getHeight(), 7, thumbHeight);
                break;
            }

            default:
                break;
            }
            // The soft key area is cleared to white before the bar image is drawn again, so text
            // scrolled behind it does not show through.
            graphics.setColor(0xffffff);
            graphics.fillRect(Resources.softKeyBarPos[0], Resources.softKeyBarPos[1], Resources.softKeyBar.getWidth(), Resources.softKeyBar.getHeight());
            if(Resources.softKeyBar != null)
                AppUtils.drawImage(Resources.softKeyBar, Resources.softKeyBarPos[0], Resources.softKeyBarPos[1], graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The status icon is placed from the right edge by statusIconOffset[0] and from the top by
        // statusIconOffset[1].
        graphics.drawImage(Resources.statusIcons[3], screenWidth - Resources.statusIcons[3].getWidth() - Resources.statusIconOffset[0], Resources.statusIconOffset[1], 20);
    }

    /**
     * Each frame, a queued press is handled once, then the hold state decides whether to wait,
     * swallow a tap or repeat a held key.
     */
    public final void update()
    {
        if(releasedKey != 0)
            releasedKey = 0;
        if(queuedKey != 0)
        {
            int i = queuedKey;
handled:
            {
                // In the menu, -1 moves the selection back and wraps to the last entry, pulling
                // scrollStart back when the selection reaches it; -2 moves forward and wraps to 0;
                // -5 opens the tab for the selected entry (entry 1 opens mode 3).
                if(mode == 1)
                {
                    if(i == -1)
                    {
                        if(--selectedIndex < 0)
                            selectedIndex = menuItems.size() - 1;
                        if(selectedIndex <= scrollStart)
                            scrollStart = Math.max(0, scrollStart - 1);
                    } else
                    if(i == -2)
                    {
                        selectedIndex++;
                        if(selectedIndex >= menuItems.size())
                            selectedIndex = 0;
                    } else
                    if(i == -5)
                    {
                        switch(selectedIndex)
                        {
                        case 0:
                            setMode(2);
                            break;

                        case 1:
                            setMode(3);
                            break;

                        case 2:
                            setMode(4);
                            break;

                        case 3:
                            setMode(5);
                            break;
                        }
                    }
                } else
                if(i == -3)
                {
                    // switching tabs repaints through setMode only
                    setMode(Math.max(2, mode - 1));
                    break handled;
                } else
                if(i == -4)
                {
                    setMode(Math.min(5, mode + 1));
                    break handled;
                } else
                if(i == -5)
                {
                    switch(mode)
                    {
                    case 4:
                        // An update check is started only when none is already running.
                        if(!AppState.checkingUpdate)
                            ApiHelper.startUpdateCheck(23200, true);
                        break;

                    // Each confirm press on the shortcut tab builds new dialogs and shows the text
                    // box first. The text box allows any text up to 100 characters and the field
                    // allows a phone number up to 15. The command types are SCREEN, BACK, OK and
                    // EXIT. Each listener receives this instance and reaches the dialogs through
                    // the static accessors below.
                    case 3:
                        continueCommand = new Command("\u7EE7\u7EED", 1, 0);
                        backCommand = new Command("\u8FD4\u56DE", 2, 0);
                        sendCommand = new Command("\u53D1\u9001", 4, 0);
                        exitCommand = new Command("\u9000\u51FA", 7, 0);
                        okCommand = new Command("\u786E\u5B9A", 4, 0);
                        alert = new Alert(null);
                        alert.addCommand(okCommand);
                        alert.setCommandListener(new BackCommandListener(this));
                        messageBox = new TextBox("\u5185\u5BB9:", "\u661F\u6CB3\u97F3\u4E502.32\u53D1\u5E03\u5566,\u6709\u7A7A\u8BD5\u8BD5http://3g.player.example/down", 100, 0);
                        messageBox.addCommand(continueCommand);
                        messageBox.addCommand(exitCommand);
                        messageBox.setCommandListener(new MessageCommandListener(this));
                        phoneField = new TextField("\u8BF7\u8F93\u5165\u624B\u673A\u53F7:", null, 15, 3);
                        recipientForm = new Form("\u6536\u4EF6\u4EBA");
                        recipientForm.addCommand(sendCommand);
                        recipientForm.addCommand(backCommand);
                        recipientForm.setCommandListener(new RecipientCommandListener(this));
                        recipientForm.append(phoneField);
                        KuGouPlayer.display.setCurrent(messageBox);
                        break;

                    default:
                        break;
                    }
                } else
                if(i == -1)
                {
                    // A press scrolls 20 px. Scrolling back is allowed only while scrollOffset is
                    // below 0. Scrolling forward is allowed only while the text bottom, taken from
                    // the last paint's contentY, is still under the top of the soft key bar.
                    if(mode == 5 && scrollOffset < 0)
                        scrollOffset += 20;
                } else
                if(i == -2)
                {
                    if(mode == 5 && scrollOffset + contentY > AppState.screenHeight - Resources.softKeyBar.getHeight())
                        scrollOffset -= 20;
                }
                // -7 is checked in every mode because it is not part of the else chain. From the
                // menu it leaves the screen; from a tab it returns to the menu with that tab's
                // entry selected, so mode 4 restores entry 2.
                if(i == -7)
                    if(mode == 1)
                    {
                        leaveScreen();
                        KuGouPlayer.mainCanvas.setState(screenId);
                    } else
                    {
                        savedMenuIndex = mode - 2;
                        setMode(1);
                    }
                AppState.repaintNeeded = true;
            }
            // Clearing the queued code makes each press act once, whatever its branch did.
            queuedKey = 0;
        }
        if(heldKey != 0)
        {
            // A key counts as long-pressed after more than AppState.longPressTicks updates. Its code moves
            // to pendingHoldKey, and the repeat action runs on later frames once heldKey is
            // cleared.
            if(holdFrames++ > AppState.longPressTicks)
            {
                pendingHoldKey = heldKey;
                heldKey = 0;
                return;
            }
        } else
        {
            // A tap that was released before the hold threshold uses up one frame and does nothing
            // more, because the queued press already acted.
            if(tapKey != 0)
            {
                tapKey = 0;
                return;
            }
            // pendingHoldKey is not cleared here, so the held key repeats its step on every update
            // until handleKeyReleased, handleKey or clearInput clears it. Menu moves and mode 5
            // scrolling use the same bounds as single presses.
            if(pendingHoldKey != 0)
            {
                int j = pendingHoldKey;
                if(mode == 1)
                {
                    if(j == -1)
                    {
                        if(--selectedIndex < 0)
                            selectedIndex = menuItems.size() - 1;
                        if(selectedIndex <= scrollStart)
                            scrollStart = Math.max(0, scrollStart - 1);
                    } else
                    if(j == -2)
                    {
                        selectedIndex++;
                        if(selectedIndex >= menuItems.size())
                            selectedIndex = 0;
                    }
                } else
                if(mode == 5)
                {
                    if(j == -1)
                    {
                        if(scrollOffset < 0)
                            scrollOffset += 20;
                    } else
                    if(j == -2)
                        if(scrollOffset + contentY > AppState.screenHeight - Resources.softKeyBar.getHeight())
                            scrollOffset -= 20;
                }
                AppState.repaintNeeded = true;
                return;
            }
        }
    }

    /**
     * One key sets both the one-shot queued code and the held code used for timing, restarts the
     * hold count and cancels any repeat in progress.
     */
    protected final void handleKey(int i)
    {
        queuedKey = i;
        heldKey = i;
        holdFrames = 0;
        pendingHoldKey = 0;
    }

    protected final void handleKeyReleased()
    {
        // A release under the threshold is marked as a tap. releasedKey keeps any pending hold
        // code for one frame, and update zeroes it on the next call.
        if(holdFrames < AppState.longPressTicks)
            tapKey = heldKey;
        releasedKey = pendingHoldKey;
        pendingHoldKey = 0;
        holdFrames = 0;
        heldKey = 0;
    }

    /**
     * A request for the current mode does nothing, which keeps the menu selection when the screen
     * is entered again. Any real switch empties menuItems and resets the selection; only mode 1
     * refills the list and restores savedMenuIndex.
     */
    private void setMode(int i)
    {
        if(i == mode)
            return;
        menuItems.removeAllElements();
        selectedIndex = 0;
        switch(i)
        {
        case 1:
            for(int j = 0; j < menuLabels.length; j++)
                menuItems.addElement(menuLabels[j]);

            selectedIndex = savedMenuIndex;
            break;

        default:
            break;
        }
        mode = i;
        AppState.repaintNeeded = true;
    }

    /**
     * releasedKey is not reset here; update zeroes it on its next call.
     */
    private void clearInput()
    {
        holdFrames = 0;
        pendingHoldKey = 0;
        tapKey = 0;
        queuedKey = 0;
        heldKey = 0;
    }

    /**
     * Character widths are added up, and a line is cut once the sum reaches i, at the last
     * character, or after a carriage return. The character that reaches the limit stays on the
     * line, so with i = 210 and 12 px characters, 17 characters make 204 and the 18th makes 216,
     * and the cut comes after it. An empty string gives one empty line, so blank paragraphs still
     * take a row.
     */
    private static Vector wrapText(String s, Font font, int i)
    {
        Vector vector = new Vector();
        int j = 0;
        int k = 0;
        if(s.length() == 0)
        {
            vector.addElement("");
        } else
        {
            for(int l = 0; l < s.length(); l++)
            {
                k += font.charWidth(s.charAt(l));
                if(k >= i || l == s.length() - 1 || s.charAt(l) == '\r')
                {
                    vector.addElement(s.substring(j, l + 1));
                    j = l + 1;
                    k = 0;
                }
            }

        }
        return vector;
    }

    private int screenId;
    private MusicPlayer parent;
    private int screenWidth;
    private int screenHeight;
    private Vector helpLines;
    private int scrollOffset;
    private int totalHeight;
    private int trackHeight;
    private int mode;
    /**
     * The entries' order matches the tabs that confirm opens, from mode 2 to mode 5.
     */
    private static String menuLabels[] = {
        "\u5FEB\u6377\u952E\u63d0\u793a", "\u5173\u4E8E\u661F\u6CB3\u97F3\u4E50", "\u5728\u7EBF\u66F4\u65B0", "\u6E29\u99A8\u63D0\u793A"
    };
    private int savedMenuIndex;
    private Vector menuItems;
    private int selectedIndex;
    private int scrollStart;
    private int contentX;
    private int contentY;
    private int heldKey;
    private int queuedKey;
    private int tapKey;
    private int pendingHoldKey;
    private int releasedKey;
    private int holdFrames;
    String appName;
    String appVersion;
    /**
     * paintForeground reads these arrays by index, so the order of iconNames and bannerNames
     * decides which image each index draws.
     */
    private static Image iconImages[];
    private static Bitmap bannerSprites[];
    private static final String iconNames[] = {
        "helpTop_0", "helpTop_1", "helpTop_2", "helpTop_l", "helpTop_r", "helpTop_off", "helpTop_on", "help_0", "pushIcon", "updateIcon", 
        "helpTop_3"
    };
    private static final String bannerNames[] = {
        "mainTitle_bg", "mainTitle_hp", "mainListBg_sc", "TopBg"
    };
    private Form recipientForm;
    private TextField phoneField;
    private TextBox messageBox;
    private Alert alert;
    private Command okCommand;
    private Command continueCommand;
    private Command backCommand;
    private Command sendCommand;
    private Command exitCommand;

    /**
     * These static accessors give the command listener classes the dialogs and commands built in
     * update. They return null until confirm has first been pressed on the shortcut tab.
     */
    static Command getOkCommand(HelpScreen screen)
    {
        return screen.okCommand;
    }

    static Command getContinueCommand(HelpScreen screen)
    {
        return screen.continueCommand;
    }

    static TextBox getMessageBox(HelpScreen screen)
    {
        return screen.messageBox;
    }

    static Form getRecipientForm(HelpScreen screen)
    {
        return screen.recipientForm;
    }

    static Command getExitCommand(HelpScreen screen)
    {
        return screen.exitCommand;
    }

    static Command getSendCommand(HelpScreen screen)
    {
        return screen.sendCommand;
    }

    static TextField getPhoneField(HelpScreen screen)
    {
        return screen.phoneField;
    }

    static Alert getAlert(HelpScreen screen)
    {
        return screen.alert;
    }

    static Command getBackCommand(HelpScreen screen)
    {
        return screen.backCommand;
    }
}
