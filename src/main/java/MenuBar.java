/*
 * Keeps the tool bar's menu state and turns key codes into menu moves: handleKey opens the list,
 * moves the cursor in the top list or the open sub-menu, or hands the chosen MenuItem to callback.
 * paint draws the two bar labels and, while menuOpen, the top list with the sub-menu beside it.
 * selected indexes items and subSelected indexes openParent.children, and a null openParent means
 * the top list has the keys. Layout uses PageView's shared font and fontHeight, so menu rows match
 * the page text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The browser's bottom tool bar. The left soft key or '#' opens the menu of the side-0 items
 * (drawn upwards from the bar, the first added lowest); an entry with children opens its sub-menu.
 * The right soft key runs the side-1 item. The chosen entry goes to callback.onComplete.
 */
public final class MenuBar {
    public int barX;
    public int barY;
    public int barWidth;
    public int barHeight;
    /**
     * Must be set before a key chooses an entry; handleKey calls it directly.
     */
    public Callback callback;
    public boolean menuOpen;
    private Vector items = new Vector();
    /**
     * Any non-zero side replaces it, so only the last such entry is kept.
     */
    private MenuItem rightItem;
    /**
     * Only a top-level entry is ever stored here, so menus nest one level deep; an entry with
     * children inside a sub-menu is chosen like a leaf.
     */
    private MenuItem openParent;
    private int selected;
    private int subSelected;

    public final void addItem(MenuItem item, int side) {
        if (side == 0) {
            items.addElement(item);
        } else {
            rightItem = item;
        }
    }

    public final void handleKey(int key) {
        if (!menuOpen) {
            if ((key == -6 || key == 35) && items.size() > 0) {
                menuOpen = true;
                openParent = null;
                // The cursor starts on the last entry, which is drawn topmost.
                selected = items.size() - 1;
            } else if (key == -7 && rightItem != null) {
                callback.onComplete(rightItem);
            }
            return;
        }
        // n is never zero here: the menu opens only when there are entries, and a sub-menu opens
        // only for an entry with children, so the modulo steps are defined.
        Vector list = openParent == null ? items : openParent.children;
        int n = list.size();
        int sel = openParent == null ? selected : subSelected;
        switch (key) {
        case -1:
        case 50:
            // A larger index sits higher on screen because entry 0 is drawn lowest. The index
            // wraps, so with 3 entries, 2 goes to 0, and 0 goes back to 2 on the way down.
            sel = (sel + 1) % n;
            break;
        case -2:
        case 56:
            sel = (sel + n - 1) % n;
            break;
        case -4:
        case -5:
        case -6:
        case 53:
            MenuItem item = (MenuItem) list.elementAt(sel);
            if (openParent == null && item.children.size() > 0) {
                openParent = item;
                subSelected = item.children.size() - 1;
                return;
            }
            menuOpen = false;
            openParent = null;
            callback.onComplete(item);
            return;
        case -3:
        case -7:
            if (openParent != null) {
                openParent = null;
            } else {
                menuOpen = false;
            }
            return;
        case 35:
            menuOpen = false;
            openParent = null;
            return;
        default:
            return;
        }
        // Only the move cases reach here; they store the new cursor in the list it came from.
        if (openParent == null) {
            selected = sel;
        } else {
            subSelected = sel;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(PageView.font);
        g.setColor(0xffffff);
        int textY = barY + (barHeight - PageView.fontHeight) / 2;
        g.drawString(menuOpen ? "\u9009\u62e9" : "\u83dc\u5355", barX + 3, textY, 20);
        String right = menuOpen ? "\u8fd4\u56de" : rightItem == null ? null : rightItem.label;
        if (right != null) {
            g.drawString(right, barX + barWidth - 3, textY, 24);
        }
        if (!menuOpen) {
            return;
        }
        // The top list's bottom edge is the bar's top, and its returned width places the sub-menu.
        int w = paintList(g, items, selected, barX, barY);
        if (openParent != null) {
            int row = PageView.fontHeight + 4;
            // The sub-menu sits right of the top list with its bottom level with its parent's row.
            // For a parent at index 2 and 16-pixel rows, its bottom is barY - 32, so its entry 0
            // lines up with the parent.
            paintList(g, openParent.children, subSelected, barX + w, barY - items.indexOf(openParent) * row);
        }
    }

    /** Draws a list upwards from bottom (entry 0 lowest) and returns its width. */
    private int paintList(Graphics g, Vector list, int sel, int x, int bottom) {
        int row = PageView.fontHeight + 4;
        int w = 0;
        for (int i = 0; i < list.size(); i++) {
            w = Math.max(w, PageView.stringWidth(((MenuItem) list.elementAt(i)).label));
        }
        // The extra 20 pixels beyond the widest label leave room for the 4-pixel text inset and
        // the '>' marker.
        w += 20;
        int top = bottom - list.size() * row;
        g.setColor(0xffffff);
        g.fillRect(x, top, w, list.size() * row);
        for (int i = 0; i < list.size(); i++) {
            MenuItem item = (MenuItem) list.elementAt(i);
            // Entry i takes the band from bottom-(i+1)*row to bottom-i*row.
            int y = bottom - (i + 1) * row;
            if (i == sel) {
                g.setColor(21414);
                g.fillRect(x, y, w, row);
            }
            g.setColor(i == sel ? 0xffffff : 0);
            g.drawString(item.label, x + 4, y + 2, 20);
            if (item.children.size() > 0) {
                g.drawString(">", x + w - 4, y + 2, 24);
            }
        }
        g.setColor(0);
        g.drawRect(x, top, w, list.size() * row);
        return w;
    }
}
