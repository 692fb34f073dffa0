import java.util.Vector;

/**
 * One shop list reply: status (0 ok, 1 no change), list id, version, the total item count and the
 * items (Song).
 */
public class Playlist {
    public Vector items = new Vector();
    public int status;
    public String id;
    public String version;
    public int total;
    public Vector extras = new Vector();

    /**
     * Empties both vectors; status, id, version and total keep their values.
     */
    public void release() {
        this.items.removeAllElements();
        this.extras.removeAllElements();
    }
}
