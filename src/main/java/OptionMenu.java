/*
 * Holds the rows as three parallel vectors (labels, keys and icons), kept the same length by
 * addItem, plus a cursor (selected), a chosen row for the radio marks (checked) and the first
 * shown row (scrollOffset). Cursor moves wrap around and call scrollToSelected, which uses
 * visibleCount. paint recomputes visibleCount from the height it gets and scrolls again, so the
 * view fits the cursor from the next paint on. The radio images are static and shared by all
 * menus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup list of options with a cursor. Mode 1 shows a radio mark on the chosen row (the
 * settings choices); other modes list the rows only (the playlist picker). Rows may carry a
 * key and an icon (a colour swatch).
 */
public final class OptionMenu {
    /**
     * Index 0 is drawn for rows that are not chosen, and index 1 for the chosen row.
     */
    private static Image[] radioImages;
    private String title;
    private int mode;
    private Vector labels = new Vector();
    private Vector keys = new Vector();
    private Vector icons = new Vector();
    private Image highlight;
    private int selected;
    /**
     * Stays -1 until setSelected is called with check, so no radio shows as chosen.
     */
    private int checked = -1;
    private int scrollOffset;
    /**
     * Stays 1 until the first paint, so moves made before that keep the cursor as the only row in
     * view.
     */
    private int visibleCount = 1;
    /**
     * While false, paint draws nothing.
     */
    private boolean ready = true;

    public OptionMenu(String title, int mode) {
        this.title = title;
        this.mode = mode;
    }

    public static void setRadioImages(Image[] images) {
        radioImages = images;
    }

    public final void setHighlight(Image image) {
        this.highlight = image;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setItems(String[] labels, String[] keys, Image[] icons) {
        this.labels.removeAllElements();
        this.keys.removeAllElements();
        this.icons.removeAllElements();
        for (int i = 0; labels != null && i < labels.length; i++) {
            // keys, when given, must be at least as long as labels; icons may be shorter, and the
            // missing ones become null.
            this.addItem(labels[i], keys == null ? null : keys[i], icons == null || i >= icons.length ? null : icons[i]);
        }
        // The cursor and scroll go back to the top; the chosen row is kept.
        this.selected = 0;
        this.scrollOffset = 0;
    }

    public final void addItem(String label, String key, Image icon) {
        // A null label is stored as an empty string so paint can draw it.
        this.labels.addElement(label == null ? "" : label);
        this.keys.addElement(key);
        this.icons.addElement(icon);
    }

    public final String getItemKey(int index) {
        return (String) this.keys.elementAt(index);
    }

    public final int getItemCount() {
        return this.labels.size();
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    /** Moves the cursor to index; with check, the row also becomes the chosen one. */
    public final void setSelected(int index, boolean check) {
        if (index < 0 || index >= this.labels.size()) {
            // An index out of range falls back to row 0.
            index = 0;
        }
        this.selected = index;
        if (check) {
            this.checked = index;
        }
        this.scrollToSelected();
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void moveUp() {
        if (this.labels.size() > 0) {
            this.selected = this.selected > 0 ? this.selected - 1 : this.labels.size() - 1;
            this.scrollToSelected();
        }
    }

    public final void moveDown() {
        if (this.labels.size() > 0) {
            this.selected = this.selected < this.labels.size() - 1 ? this.selected + 1 : 0;
            this.scrollToSelected();
        }
    }

    private void scrollToSelected() {
        // A cursor above the view becomes the first row. With 4 rows in view at offset 0, a cursor
        // on row 5 moves the offset to 2, showing rows 2 to 5.
        if (this.selected < this.scrollOffset) {
            this.scrollOffset = this.selected;
        } else if (this.selected >= this.scrollOffset + this.visibleCount) {
            this.scrollOffset = this.selected - this.visibleCount + 1;
        }
    }

    public final void paint(int x, int y, int w, int h, Graphics g) {
        if (!this.ready) {
            return;
        }
        Font font = Resources.fonts[26];
        // Rows are 8 pixels taller than the font, or 4 pixels taller than the radio image when
        // that is larger.
        int rowHeight = font.getHeight() + 8;
        if (radioImages != null && radioImages[0] != null) {
            rowHeight = Math.max(rowHeight, radioImages[0].getHeight() + 4);
        }
        // With a 100-pixel area and 24-pixel rows, 4 rows show.
        this.visibleCount = Math.max(1, h / rowHeight);
        this.scrollToSelected();
        g.setClip(x, y, w, h);
        g.setFont(font);
        int end = Math.min(this.labels.size(), this.scrollOffset + this.visibleCount);
        for (int i = this.scrollOffset; i < end; i++) {
            int rowY = y + (i - this.scrollOffset) * rowHeight;
            int textX = x + 10;
            if (i == this.selected) {
                if (this.highlight != null) {
                    // The highlight image is centred on the row; without one, a white outline
                    // inset 5 pixels marks it.
                    g.drawImage(this.highlight, x + (w >> 1), rowY + (rowHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0xffffff);
                    g.drawRect(x + 5, rowY, w - 10, rowHeight - 1);
                }
            }
            if (this.mode == 1 && radioImages != null) {
                Image radio = radioImages[i == this.checked ? 1 : 0];
                if (radio != null) {
                    g.drawImage(radio, textX, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                    // Text starts 10 pixels in and moves right past the radio and the icon, with 6
                    // pixels after each.
                    textX += radio.getWidth() + 6;
                }
            }
            Image icon = (Image) this.icons.elementAt(i);
            if (icon != null) {
                g.drawImage(icon, textX, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                textX += icon.getWidth() + 6;
            }
            g.setColor(0xffffff);
            g.drawString((String) this.labels.elementAt(i), textX, rowY + ((rowHeight - font.getHeight()) >> 1),
                    Graphics.LEFT | Graphics.TOP);
        }
    }
}
