/*
 * Draws text from a bitmap font and holds the static handlers for player key actions, menu
 * commands and menu option toggles. The font is a single horizontal strip image of equal-sized
 * glyph cells, and drawText shows one cell at a time by clipping to it. The handlers share their
 * state through Globals: display mode, repaint flag, lyric format, hold-to-scroll state, volume
 * and the option state arrays. onKeyAction and onCommand map numeric codes to player calls, screen
 * changes or popups, and toggleSelection keeps Globals.optionStates in step with the toggled state
 * of menu nodes.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont {
  private Image image;
  private int charWidth;
  private int charHeight;
  /**
   * Maps a character code (0 to 127) to its cell's position in the strip; -1 marks characters the
   * strip lacks.
   */
  private int[] charIndex;

  /**
   * The position of each character in chars is its cell number in the strip, so chars[2] is drawn
   * from pixels 2*charWidth to 3*charWidth-1. Every character in chars must have a code below 128,
   * or the array store throws.
   */
  public ImageFont(Image image, int charWidth, int charHeight, char[] chars) {
    this.charIndex = new int[128];
    this.image = image;
    this.charWidth = charWidth;
    this.charHeight = charHeight;
    for (int i = 0; i < this.charIndex.length; i++)
      this.charIndex[i] = -1;
    int i = 0;
    while (i < chars.length) {
      Character character = new Character(chars[i]);
      // Character.hashCode returns the char's own code, so 'A' fills slot 65.
      this.charIndex[character.hashCode()] = i;
      i++;
    }
  }

  /**
   * Each character gets a cell spacing pixels to the right of the previous one, and the caller's
   * clip is restored after every glyph.
   */
  public final void drawText(String text, int x, int y, int spacing, Graphics g) {
    int ch = 0;
    int drawY = y;
    int drawX = x;
    int index = 0;
    while (index < text.length()) {
      // a colon is drawn one pixel closer to its neighbours on both sides
      if (ch == 58)
        drawX--;
      ch = text.charAt(index);
      Graphics graphics = g;
      int cellY = drawY;
      int cellX = drawX;
      int current = ch;
      ImageFont font = this;
      // The clip is saved before it is narrowed to one cell, because clipRect can only shrink it.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int code = current;
      // A space draws nothing but still advances drawX by spacing.
      if (code != 32) {
        if ((code = new Character((char) code).hashCode()) >= 0) {
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          graphics.clipRect(cellX, cellY, font.charWidth, font.charHeight);
          // the glyph strip is shifted so that only the wanted cell lies inside the clip
          graphics.drawImage(font.image, cellX
              - font.charIndex[code] * font.charWidth,
              cellY, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      drawX += spacing;
      // Together with the check at the top of the loop, this pulls a colon one pixel closer on
      // each side: with spacing 6 and "1:2", '1' is at x, ':' at x+5 and '2' at x+10.
      if ((index + 1 < text.length())
          && (text.charAt(index + 1) == ':'))
        drawX--;
      index++;
    }
  }

  public ImageFont() {
  }

  /**
   * Runs the action chosen by a numeric code against the player's current song; any other code is
   * ignored.
   */
  public static void onKeyAction(int action,MusicPlayer player)
  {
    Object song;
    switch (action)
    {
    case 5:    
      Globals.menu.setActive(false);
      Globals.singerLoader.reset(true);
      Globals.fullRepaint = true;
      song = player.getCurrentSong();
      if (song != null)
      {
        PlayerScreen.ensureTrackInfo((LibrarySong)song);
        Globals.displayMode = 0;
        Globals.singerLoader.startLoad(player, (LibrarySong)song, true);
      }
      break;
    case 6:    
      Globals.menu.setActive(false);
      song = player.getCurrentSong();
      if (song != null)
      {
        PlayerScreen.ensureTrackInfo((LibrarySong)song);
        Globals.lyricView.load((LibrarySong)song, player.getDuration(), Globals.lyricFormat, 1);
      }
      break;
    case 8:
      // A full repaint is requested only when the display mode actually changes.
      if (Globals.displayMode != 2) {
        Globals.fullRepaint = true;
      }
      Globals.displayMode = 2;
      Globals.singerLoader.reset(true);
      break;
    case 29: 
      Globals.menu.setActive(false);
      song = player.getCurrentSong();
      if (song != null) {
        KuGouPlayer.mainCanvas.showAccountForm((LibrarySong)song);
      }
      break;
    case 35:
      if (Globals.displayMode != 0) {
        Globals.fullRepaint = true;
      }
      Globals.displayMode = 0;
      Globals.singerLoader.loadSingerImage(player.getCurrentSong());
      break;
    // Changing lyricFormat hides the lyrics view and reloads the lyrics only while a song is
    // playing, that is playingIndex is not -1.
    case 37:
      if (Globals.lyricFormat != 1)
      {
        Globals.lyricFormat =1;
        Globals.lyricView.setActive(false);
        if (Globals.playingIndex != -1)
          Globals.lyricView.load(player.getCurrentSong(), player.getDuration(), Globals.lyricFormat, 1);
      }
      break;
    case 49:
      if (Globals.lyricFormat != 0)
      {
        Globals.lyricFormat =0;
        Globals.lyricView.setActive(false);
        if (Globals.playingIndex != -1)
          Globals.lyricView.load(player.getCurrentSong(), player.getDuration(), Globals.lyricFormat, 1);
      }
      break;
    case 54:
      if (Globals.lyricFormat != 2)
      {
        Globals.lyricFormat =2;
        Globals.lyricView.setActive(false);
        if (Globals.playingIndex != -1)
          Globals.lyricView.load(player.getCurrentSong(), player.getDuration(), Globals.lyricFormat, 1);
      }
      break;
    }
  }

  /**
   * Dispatches a command code to selection moves, seeking, screen states, link opening, popups or
   * volume; any other code is ignored.
   */
  public static void onCommand(int command,MusicPlayer player)
  {
    switch (command)
    {
    case 2:
      // holdTicks and the selection are reset only when a hold starts, so repeated commands during
      // one hold keep counting.
      if (!Globals.holdActive)
      {
    	player.resetSelection();
        Globals.holdTicks = 0;
      }
      Globals.holdDir = 0;
      player.selectPrevious();
      Globals.holdActive = true;
      break;
    case 4:
      if (!Globals.holdActive)
      {
         player.resetSelection();
        Globals.holdTicks = 0;
      }
      Globals.holdDir = 1;
    	player.selectNext();
      Globals.holdActive = true;
      break;
    case 23:
      KuGouPlayer.mainCanvas.setState(8);
      break;
    case 30:
      player.togglePlayPause();
      break;
    case 50:
      Globals.menu.setActive(false);
      KuGouPlayer.mainCanvas.setState(5);
      break;
    case 24:
    	player.seekForward(4000000L);
      break;
    case 25:
    	player.seekBackward(4000000L);
      // Only backward seeks copy the new position into seekDisplayPos.
      Globals.seekDisplayPos =player.getPosition();
      break;
    case 58:
      Globals.menu.setActive(false);
      KuGouPlayer.mainCanvas.setState(7);
      break;
    case 82:
      Globals.menu.setActive(false);
      if (player.getCurrentList() != null)
        Globals.orderScreen.open(player.getCurrentSong(), player);
      break;
    case 9:
      Globals.menu.setActive(false);
      try
      {
        // With Globals.signCheck set, the link is remembered and a confirm dialog opens instead of
        // connecting now.
        if (Globals.signCheck)
        {
          Globals.pendingLinkType = 0;
          Globals.adUrl = "top2";
          Globals.popups.showPreset(14);
        }
        else
          ApiHelper.openAd("top2");
      }
      catch (ConnectionNotFoundException e)
      {
        Globals.popups.showPreset(9);
      }
      break;
    case 56:
      Globals.menu.setActive(false);
      Globals.popups.showPreset(12);
      break;
    case 92:
      Globals.menu.setActive(false);
      Globals.overlayShown = true;
      Globals.overlayTop = 0;
      Globals.overlayCursor = 0;
      break;
    case 3:
      Globals.menu.setActive(false);
      try
      {
        if (Globals.signCheck)
        {
        	Globals.pendingLinkType = 0;
        	Globals.adUrl = "yicha";
        	Globals.popups.showPreset(14);
        }
        else
        {
          ApiHelper.openAd("yicha");
        }
      }
      catch (ConnectionNotFoundException e)
      {
    	  Globals.popups.showPreset(9);
      }
      break;
    case 81:
      Globals.menu.setActive(false);
      try
      {
        if (Globals.signCheck)
        {
        	// This link type stores no adUrl; the page is opened only after the confirm dialog.
        	Globals.pendingLinkType = 4;
        	Globals.popups.showPreset(14);
        }
        else
        {
          ApiHelper.showWebPage("http://3g.musicsite.example/CommonInterface/Musiconline.aspx", KuGouPlayer.instance);
        }
      }
      catch (ConnectionNotFoundException e)
      {
    	  Globals.popups.showPreset(9);
      }
      break;
    case 62:
    	// Volume moves in steps of 10 and is clamped to 0..100, so 95 becomes 100 and 5 becomes 0.
    	Globals.volume = Math.min(100,Globals.volume + 10);
    	player.setVolume(Globals.volume);
    	Globals.volumeVisible = true;
      break;
    case 63:
    	Globals.volume = Math.max(0,Globals.volume - 10);
    	player.setVolume(Globals.volume);
    	Globals.volumeVisible = true;
      break;
    default:
      break;
    }
  }

  /**
   * Flips a menu option and mirrors it into Globals.optionStates, whose slot for a node is the
   * position of that node's index in Globals.optionIds. Nothing happens for a node with no child
   * group.
   */
  public static void toggleSelection(MenuNode node)
  {
    ItemGroup group = node.getChild();

    if (group != null)
    {
      int count;
      int index = 0;
      if (group.multiSelect)
      {
        for (int j = 0; j < Globals.optionIds.length; j++)
          if (Globals.optionIds[j] == node.getIndex())
          {
            index = j;
            break;
          }
        // In a multi-select group only this option's slot is flipped; the other options keep their
        // states.
        Globals.optionStates[index] = !Globals.optionStates[index];
      }
      else
      {
        // single choice: switch the other entries off and this one on
        count = 0;
        Vector items = group.getNodes();
        int size = items.size();
        for (int n = 0; n < size; n++)
        {
          MenuNode other = (MenuNode)items.elementAt(n);
          if ((other != node) && other.isToggleable())
          {
            count++;
            // The same pass clears the slot of each other option and records the slot that belongs
            // to this node.
            for (int slot = 0; slot < Globals.optionIds.length; slot++)
            {
              if (Globals.optionIds[slot] == other.getIndex())
                Globals.optionStates[slot] = false;
              if (Globals.optionIds[slot] != node.getIndex())
                continue;
              index = slot;
            }
            // toggle is called until the node reports off, so the result does not depend on its
            // starting state.
            while (other.isToggled())
              other.toggle();
          }
        }
        if (count != 0)
        {
          Globals.optionStates[index] = true;
          while (!node.isToggled())
            node.toggle();
        }
        else
        {
          // With no other toggleable entry in the group, this node's slot is searched for
          // separately and takes the node's current toggled state instead of being forced on.
          for (int slot = 0; slot < Globals.optionIds.length; slot++)
          {
            if (Globals.optionIds[slot] != node.getIndex())
              continue;
            index = slot;
          }
          Globals.optionStates[index] = node.isToggled();
        }
      }
    }
  }
}
