/*
 * Holds one menu entry: its index, icon, the ItemGroup it belongs to, an optional child ItemGroup
 * and its own item group. The item group's label is taken from AppState.menuTexts at the node's
 * index. Parent and child can be relinked after construction, so nodes form a tree through
 * ItemGroup links. The toggled flag can change only on nodes created as toggleable.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuNode {

    /**
     * 节点序号
     */
    private int index;
    /**
     * 节点图标
     */
    private Image image;

    /**
     * 上一级项目组
     */
    private ItemGroup parent;
    
    /**
     * 下一级项目组
     */
    private ItemGroup child;
    
    /**
     * 子项目
     */
    private ItemGroup items;

    private boolean toggleable;
    
    private boolean toggled;

    /** Creates a new instance of MenuNode */
    public MenuNode(int index, Image image, boolean toggleable, ItemGroup parent) {
        this.index = index;
        this.image = image;
        this.parent = parent;
        // index must be a valid position in AppState.menuTexts, or construction throws.
        items = new ItemGroup(AppState.menuTexts[this.index]);
        this.toggleable = toggleable;
        this.toggled = false;
    }

    public final int getIndex() {
        return index;
    }

    public final Image getImage() {
        return image;
    }

    public final Vector getItemList() {
        return items.getNodes();
    }

    public final boolean hasItems() {
        if (items != null && items.getNodes().size() > 0) {
            return true;
        }
        return false;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final ItemGroup getParent() {
        return parent;
    }

    public final void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    public final ItemGroup getChild() {
        return child;
    }

    public final void setChild(ItemGroup child) {
        this.child = child;
    }

    public final ItemGroup getItems() {
        return items;
    }

    public final boolean isToggleable() {
        return toggleable;
    }

    public final boolean isToggled() {
        return toggled;
    }

    /**
     * On non-toggleable nodes the flag stays false, because it starts false and only this branch
     * changes it. The return value is the state after the call.
     */
    public final boolean toggle() {
        if (toggleable) {
            toggled = !toggled;
        }
        return toggled;
    }
}
