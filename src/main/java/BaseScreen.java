/*
 * Keeps an ordered Vector of ListSections inside a viewport and stacks them from the scroll top.
 * layout gives each section the viewport's x (shifted by dx), its width and its clip band, and
 * marks only the section at sectionIndex active. paintSections lays out, then paints every section
 * and restores the caller's clip. scrollBy and setScrollTop move the whole stack at once, while
 * setViewport and clearSections put it back at the viewport top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen made of list sections stacked in a viewport and scrolled together; one section holds
 * the focus. The screen receives its sections' events.
 */
public abstract class BaseScreen implements WidgetListener {
    /**
     * Also serves as the lock in snapshot, so a copy is never taken while another thread holding
     * the same lock changes the list.
     */
    protected Vector sections = new Vector();
    protected int sectionIndex;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int scrollValue;

    /**
     * The scroll goes back to the viewport top, so sections added next start there again.
     */
    public void clearSections() {
        this.sections.removeAllElements();
        this.sectionIndex = 0;
        this.scrollValue = this.viewY;
    }

    public void addSection(ListSection section) {
        // The screen registers itself as each section's listener, so section events reach it.
        section.setListener(this);
        this.sections.addElement(section);
    }

    public void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        this.scrollValue = y;
    }

    public int getSelectedIndex() {
        return this.sectionIndex;
    }

    public void setSelectedIndex(int index) {
        this.sectionIndex = index;
    }

    /**
     * The y at which the first section starts.
     */
    public int getScrollTop() {
        return this.scrollValue;
    }

    public void setScrollTop(int value) {
        this.scrollValue = value;
    }

    public ListSection getCurrentSection() {
        // Lays out first so the returned section's position matches the current scroll; with no
        // sections, elementAt throws ArrayIndexOutOfBoundsException.
        layout(0);
        return (ListSection) this.sections.elementAt(this.sectionIndex);
    }

    public void scrollBy(int dy) {
        // A positive dy moves every section down, since each y is computed from this value.
        this.scrollValue += dy;
    }

    // The sections as they are now: workers rebuild them while the screen paints
    private ListSection[] snapshot() {
        synchronized (this.sections) {
            ListSection[] all = new ListSection[this.sections.size()];
            this.sections.copyInto(all);
            return all;
        }
    }

    private void layout(int dx) {
        // Example: with scrollValue 40 and sections whose layout returns 60 and 30, they get y 40
        // and 100.
        int top = this.scrollValue;
        ListSection[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            ListSection section = all[i];
            section.x = this.viewX + dx;
            section.y = top;
            section.width = this.viewWidth;
            section.clipY = this.viewY;
            section.clipH = this.viewHeight;
            section.setActive(i == this.sectionIndex);
            // The value returned by layout() is added as the section's height, so the next section
            // starts right below it.
            top += section.layout();
        }
    }

    public void paintSections(Graphics g, int dx) {
        // The clip is saved because each section paints with its own clip band.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        layout(dx);
        ListSection[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].paint(g);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
