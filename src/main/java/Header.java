/**
 * One extra HTTP request header (name and value) that HttpLoader.open sets.
 */
public class Header {
    /**
     * Plain holder with no constructor; the caller sets both fields.
     */
    public String name;
    public String value;
}
