/**
 * Holds one mutable pair of name and value strings. The constructor calls reset, so a new instance
 * starts with an empty name and the value "0", and reset later restores that pair.
 */
public final class NameValue
{
    private String name;
    private String value;
    
    public NameValue() {
        this.reset();
    }
    
    final void reset() {
        this.name = "";
        this.value = "0";
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getValue() {
        return this.value;
    }
    
    public final void setValue(final String value) {
        this.value = value;
    }
}
