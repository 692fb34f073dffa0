import javax.microedition.lcdui.Image;

/**
 * One row of a ListWidget: a title, an optional second line, the key it stands for (a path or
 * URL) and an optional icon.
 */
public final class ListItem {
    private String title;
    private String subtitle;
    private String key;
    private ImageHolder icon;

    public ListItem(String title, String subtitle) {
        this(title, subtitle, null);
    }

    public ListItem(String title, String subtitle, String key) {
        // A null title becomes "", so getKey never returns null for a row without a key.
        this.title = title == null ? "" : title;
        this.subtitle = subtitle;
        this.key = key;
    }

    /**
     * Only the title, subtitle, key and icon are kept; the other arguments are ignored.
     */
    public ListItem(String title, String subtitle, String key, Object unused1, Object unused2, Object unused3,
            ImageHolder icon, Object unused4) {
        this(title, subtitle, key);
        this.icon = icon;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    /** The key given, else the row's own text (artist and folder rows are opened by their name). */
    public final String getKey() {
        return this.key == null ? this.title : this.key;
    }

    public final Image getIcon() {
        // With no holder there is no icon, and ListWidget then starts the text at the padding.
        return this.icon == null ? null : this.icon.getImage();
    }
}
