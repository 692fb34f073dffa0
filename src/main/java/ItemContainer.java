import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The rows of one list section, drawn over a row background.
 */
public class ItemContainer {
    Vector rows = new Vector();
    Image background;

    public ItemContainer(int width, int height) {
    }

    public void setBackground(Image image) {
        this.background = image;
    }

    /**
     * A row whose size was set through width/height keeps that size.
     */
    public void addItem(TextRow row) {
        // A zero preferred height means no size was set, so the row's current width and height
        // become its preferred size.
        if (row.prefHeight == 0) {
            row.prefWidth = row.width;
            row.prefHeight = row.height;
        }
        this.rows.addElement(row);
    }
}
