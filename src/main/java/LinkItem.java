/**
 * Holds a name; the constructor keeps only the first argument and does not store the second.
 */
final class LinkItem {
    String name;
    public LinkItem(String pName, String pValue){
        name = pName;
    }
}
