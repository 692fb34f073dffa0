/**
 * One row of a shop list: the row text plus the item's id, kind (1 opens a sub-list), url and
 * charge type.
 */
public class Song extends TextRow {
    public String id;
    public int kind;
    public String url;
    public int chargeType;

    /**
     * id, kind, url and chargeType start as null or 0.
     */
    public Song(String text) {
        super(text, null, 0, 0);
    }
}
