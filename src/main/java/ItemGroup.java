/*
 * Holds a title and an ordered Vector of MenuNode entries. addItem appends and get reads by
 * position. getNodes returns the live Vector itself, so changes made through it show in size and
 * get.
 */
import java.util.Vector;

/**
 * One level of a MenuTree: a titled group of MenuNodes.
 */
public final class ItemGroup {
    public boolean multiSelect;
    private String title;
    private Vector nodes = new Vector();

    public ItemGroup(String title) {
        this.title = title;
    }

    public final Vector getNodes() {
        return this.nodes;
    }

    public final int size() {
        return this.nodes.size();
    }

    public final MenuNode get(int index) {
        return (MenuNode) this.nodes.elementAt(index);
    }

    public final void addItem(MenuNode node) {
        this.nodes.addElement(node);
    }

    public final String getTitle() {
        return this.title;
    }
}
