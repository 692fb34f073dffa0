/*
 * Lays out and paints one list section: the header row, then each container row, every row centred
 * across the width and stacked down from the section's y. Key -1 moves focus up, -2 down and -5
 * reports "enter". A move past the first or last row reports "none_prev" or "none_next" instead.
 * After each move the section lays itself out again and, if the focused row leaves the clip band,
 * reports "over_screen" with the vertical shift needed. paint() also lays out first, then draws
 * the frame, header, rows and an optional scroll bar, each clipped to the band.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One list section: an optional header row above the rows of an ItemContainer, with one focused
 * row. The section lies at y and is drawn inside the band clipY..clipY+clipH.
 */
public class ListSection extends Widget {
    private TextRow header;
    private ItemContainer items;
    private Image frame;
    private Image highlight;
    private int viewState;
    private int focusIndex;
    private boolean active;
    private boolean scrollBar;
    int clipY;
    int clipH;

    public ListSection(TextRow header, ItemContainer items, int width, int height) {
        this.header = header;
        this.items = items;
        setBounds(0, 0, width, height);
    }

    /**
     * Resets the clip band to the new y and height, so a different band must be set on clipY and
     * clipH after this call.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.clipY = y;
        this.clipH = height;
    }

    public void setFrame(Image frame, Image highlight) {
        this.frame = frame;
        this.highlight = highlight;
    }

    public int getViewState() {
        return this.viewState;
    }

    public void setViewState(int state) {
        this.viewState = state;
    }

    public int getFocusIndex() {
        return this.focusIndex;
    }

    public void setFocusIndex(int index) {
        this.focusIndex = index;
    }

    /**
     * An absent container counts as zero rows.
     */
    private int count() {
        return this.items == null ? 0 : this.items.rows.size();
    }

    /**
     * The header stands in for the focused row of a section with no rows.
     */
    public TextRow getFocusedItem() {
        // If focusIndex is past the last row (for example 0 on an empty section), the header is
        // returned, and that may be null.
        if (this.focusIndex < count()) {
            return (TextRow) this.items.rows.elementAt(this.focusIndex);
        }
        return this.header;
    }

    public void focusLast() {
        // An empty section gives 0 here, so the header stands in as the focused item.
        this.focusIndex = Math.max(0, count() - 1);
        showFocused();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setScrollBar(boolean show) {
        this.scrollBar = show;
    }

    public void handleKey(int key) {
        if (key == -1) {
            if (this.focusIndex > 0) {
                this.focusIndex--;
                showFocused();
            } else {
                notifyListener("none_prev", null);
            }
        } else if (key == -2) {
            // On an empty section count() - 1 is -1, so Down always reports none_next there.
            if (this.focusIndex < count() - 1) {
                this.focusIndex++;
                showFocused();
            } else {
                notifyListener("none_next", null);
            }
        } else if (key == -5) {
            notifyListener("enter", null);
        }
    }

    // Asks the listener to scroll by the distance that brings the focused row into the band
    private void showFocused() {
        // Layout runs first so row positions match the section's current y before they are
        // compared with the band.
        layout();
        TextRow row = getFocusedItem();
        if (row == null) {
            return;
        }
        int dy = 0;
        // Example with clipY 100 and clipH 100: a row at y 190, height 30, ends at 220, so dy =
        // 200 - 220 = -20. A row at y 80 instead gives dy = 100 - 80 = 20.
        if (row.y + row.height > this.clipY + this.clipH) {
            dy = this.clipY + this.clipH - (row.y + row.height);
        } else if (row.y < this.clipY) {
            dy = this.clipY - row.y;
        }
        if (dy != 0) {
            notifyListener("over_screen", new Integer(dy));
        }
    }

    private static int place(TextRow row, int x, int y, int width) {
        // Centres the row: for a width of 240 and a prefWidth of 200, prefX is x + 20. A row wider
        // than the section gets a negative offset.
        row.prefX = x + (width - row.prefWidth) / 2;
        row.prefY = y;
        row.setBounds(row.prefX, y, row.prefWidth, row.prefHeight);
        return row.prefHeight;
    }

    /**
     * Places the header and rows from y down and returns the section's height.
     */
    int layout() {
        // The header's height counts even when there are no rows.
        int top = this.y;
        if (this.header != null) {
            top += place(this.header, this.x, top, this.width);
        }
        for (int i = 0; i < count(); i++) {
            top += place((TextRow) this.items.rows.elementAt(i), this.x, top, this.width);
        }
        return top - this.y;
    }

    private void paintRow(Graphics g, TextRow row, Image back) {
        // Paints only where the row overlaps the band, and returns if they do not overlap.
        int top = Math.max(row.y, this.clipY);
        int bottom = Math.min(row.y + row.height, this.clipY + this.clipH);
        if (bottom <= top) {
            return;
        }
        int y = row.y;
        int h = row.height;
        g.setClip(row.x, top, row.width, bottom - top);
        if (back != null) {
            g.drawImage(back, row.x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The row is shrunk to its visible slice while it paints, then given its full bounds back
        // so later layout and scroll sums use its real height.
        row.setBounds(row.x, top, row.width, bottom - top);
        row.paint(g);
        row.setBounds(row.x, y, row.width, h);
    }

    public void paint(Graphics g) {
        int height = layout();
        if (this.frame != null) {
            g.setClip(this.x, this.clipY, this.width, this.clipH);
            // A nine-patch with 5 px edges, stretched over the whole laid-out height but clipped
            // to the band.
            Painter.drawNinePatch(this.frame, 5, 5, 5, 5, this.x, this.y, this.width, height, g);
        }
        if (this.header != null) {
            paintRow(g, this.header, null);
        }
        for (int i = 0; i < count(); i++) {
            TextRow row = (TextRow) this.items.rows.elementAt(i);
            // Rows show focus only while the section is active; otherwise every row paints with
            // the container background.
            boolean focused = this.active && i == this.focusIndex;
            row.setFocused(focused);
            paintRow(g, row, focused ? this.highlight : this.items.background);
        }
        if (this.scrollBar && height > this.clipH) {
            g.setClip(this.x, this.clipY, this.width, this.clipH);
            g.setColor(0xCCCCCC);
            // A 3 px bar at the right edge. With clipH 100 and height 400 the thumb is 100*100/400
            // = 25 px high, and a section moved 200 px above clipY puts its top 200*100/400 = 50
            // px down.
            g.fillRect(this.x + this.width - 3, this.clipY + (this.clipY - this.y) * this.clipH / height, 3, this.clipH * this.clipH / height);
        }
    }
}
