/**
 * One <option> of a browser page's <select>: the shown label and the value it submits.
 */
public final class Option {
    /**
     * In a browser page this starts empty and gains the option's text piece by piece. value falls
     * back to the label when the tag has none.
     */
    public String label;
    public String value;
}
