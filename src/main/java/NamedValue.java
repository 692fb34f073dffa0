final class NamedValue {
    String name;
    public NamedValue(String pName, String pValue){
        name = pName;
    }
}
