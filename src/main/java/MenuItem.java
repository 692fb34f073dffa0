import java.util.Vector;

/**
 * An entry of the browser's tool-bar menu: its label and its sub-menu entries.
 */
public final class MenuItem {
    public String label;
    /**
     * An empty list makes this a leaf, which MenuBar delivers instead of opening a sub-menu.
     */
    Vector children = new Vector();

    public final void addChild(MenuItem item) {
        children.addElement(item);
    }
}
