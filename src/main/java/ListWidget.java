import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of ListItems with one selected row. Rows are itemHeight px high; the title
 * is drawn on the left and the second line right-aligned.
 */
public final class ListWidget {
    private Vector items = new Vector();
    private int height;
    private int itemHeight;
    private int fontIndex;
    private int width;
    private int padX;
    private int padY;
    private int selected;
    private int top;
    private boolean changed;

    public ListWidget(int height, int itemHeight, int fontIndex) {
        this.height = height;
        // A zero or negative row height becomes 1, so getPageSize never divides by zero.
        this.itemHeight = itemHeight > 0 ? itemHeight : 1;
        this.fontIndex = fontIndex;
        this.width = AppState.screenWidth;
    }

    /** A snapshot of another list (rows, selection and scroll) for the slide animation. */
    public ListWidget(ListWidget other) {
        this(other.height, other.itemHeight, other.fontIndex);
        for (int i = 0; i < other.items.size(); i++) {
            // Only the references are copied, so both lists share the same ListItem objects.
            this.items.addElement(other.items.elementAt(i));
        }
        this.width = other.width;
        this.padX = other.padX;
        this.padY = other.padY;
        this.selected = other.selected;
        this.top = other.top;
    }

    public final void setSpacing(int x, int y) {
        this.padX = x;
        this.padY = y;
    }

    /** Marks the rows as rebuilt (true) or being rebuilt (false); a rebuilt list scrolls to its selection on the next paint. */
    public final void setReady(boolean changed) {
        this.changed = changed;
    }

    public final int getPageSize() {
        // A height of 100 with rows 30 high gives 3. The result is at least 1 even when the list
        // is shorter than one row.
        return Math.max(1, this.height / this.itemHeight);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final ListItem getSelectedItem() {
        // Add and insert do not move selected, so inserting before the selection changes which
        // item this returns.
        return this.items.isEmpty() ? null : (ListItem) this.items.elementAt(this.selected);
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final void setSelectedIndex(int index) {
        if (this.items.isEmpty()) {
            this.selected = 0;
        } else {
            // The index is clamped to 0..size-1, so removing the last row moves the selection to
            // the new last row.
            this.selected = Math.max(0, Math.min(index, this.items.size() - 1));
        }
        this.scrollToSelected();
    }

    public final void moveUp() {
        // Up from the first row wraps to the last, and down from the last wraps to the first. On
        // an empty list setSelectedIndex keeps 0.
        this.setSelectedIndex(this.selected > 0 ? this.selected - 1 : this.items.size() - 1);
    }

    public final void moveDown() {
        this.setSelectedIndex(this.selected < this.items.size() - 1 ? this.selected + 1 : 0);
    }

    public final void clear() {
        this.items.removeAllElements();
        this.selected = 0;
        this.top = 0;
    }

    public final void addItem(ListItem item) {
        this.items.addElement(item);
    }

    public final void insertItem(ListItem item, int index) {
        this.items.insertElementAt(item, index);
    }

    public final void removeItem(int index) {
        if (index >= 0 && index < this.items.size()) {
            this.items.removeElementAt(index);
            this.setSelectedIndex(this.selected);
        }
    }

    /** The screen rectangle {x, y, w, h} of row index when the list is painted at x,y. */
    public final int[] getItemClip(int index, int x, int y) {
        // With top 3 and itemHeight 20 at y 40, row 5 starts at 40 + 2*20 = 80. Rows above top get
        // a y above the list.
        return new int[] {x, y + (index - this.top) * this.itemHeight, this.width, this.itemHeight};
    }

    private void scrollToSelected() {
        int page = this.getPageSize();
        if (this.selected < this.top) {
            this.top = this.selected;
        } else if (this.selected >= this.top + page) {
            // This puts the selection on the last visible row: page 5 and selected 7 give top 3.
            this.top = this.selected - page + 1;
        }
    }

    /**
     * Paints the visible rows into x,y,w,h. The selected row gets a highlight bar; with a player,
     * the row whose key is the playing song's path is drawn in the highlight colour.
     */
    public final void paint(Graphics g, int x, int y, int w, int h, boolean full, MusicPlayer player) {
        this.width = w;
        // The list adopts the painted size, so the page size follows the last paint.
        this.height = h;
        if (this.changed) {
            this.changed = false;
            this.scrollToSelected();
        }
        Font font = Resources.fonts[this.fontIndex];
        String playing = null;
        if (player != null && player.getCurrentSong() != null) {
            playing = player.getCurrentSong().getPath();
        }
        int end = Math.min(this.items.size(), this.top + this.getPageSize());
        for (int i = this.top; i < end; i++) {
            ListItem item = (ListItem) this.items.elementAt(i);
            int rowY = y + (i - this.top) * this.itemHeight;
            g.setClip(x, rowY, w, this.itemHeight);
            if (i == this.selected) {
                g.setColor(Resources.colors[2]);
                // The bar is inset by padY at top and bottom: itemHeight 30 and padY 2 give a
                // rectangle height of 30 - 4 - 1 = 25.
                g.drawRect(x, rowY + this.padY, w - 1, this.itemHeight - (this.padY << 1) - 1);
            }
            g.setFont(font);
            int textX = x + this.padX;
            int textY = rowY + ((this.itemHeight - font.getHeight()) >> 1);
            Image icon = item.getIcon();
            if (icon != null) {
                g.drawImage(icon, textX, rowY + (this.itemHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                textX += icon.getWidth() + 4;
            }
            g.setColor(i == this.selected || (playing != null && playing.equals(item.getKey()))
                    ? Resources.colors[2] : Resources.colors[1]);
            int subWidth = 0;
            if (item.getSubtitle() != null) {
                subWidth = font.stringWidth(item.getSubtitle());
                g.drawString(item.getSubtitle(), x + w - this.padX, textY, Graphics.TOP | Graphics.RIGHT);
            }
            // The title clip ends 4 px before the right-aligned subtitle, so the two never
            // overlap. The width is kept at 0 or more.
            g.setClip(textX, rowY, Math.max(0, x + w - this.padX - subWidth - 4 - textX), this.itemHeight);
            g.drawString(item.getTitle(), textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        // The clip goes back to the whole screen for whatever is drawn next.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }
}
