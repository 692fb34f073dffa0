/**
 * Holds one row of a settings screen. The row has its text, a type, and per-type data in public
 * fields. ofChecked builds type 1 with a checked flag. ofList builds type 2, storing the labels
 * array in indexes and the selected value in count. getInstance lazily creates one shared instance
 * through the private no-argument constructor, with every field left at its default.
 */
final class SettingsItem {
    public static SettingsItem getInstance() {
        if (instance == null) {
            return instance = new SettingsItem();
        }

        return instance;
    }

	public SettingsItem(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public static SettingsItem ofChecked(String text, boolean checked) {
		SettingsItem item = new SettingsItem(text, 1);
		item.checked = checked;
		return item;
	}
	
	public static SettingsItem ofList(String text, String[] labels, int value) {
		SettingsItem item = new SettingsItem(text, 2);
		item.indexes = labels;
		item.count = value;
		return item;
	}
	
	private SettingsItem() {
	}
	
    private static SettingsItem instance;
    
    public String text;
    public int type;
    public int count;
    public boolean checked;
    public String[] labels;
    public boolean[] flags;
    public String[] indexes;
    public int[] sliderValues;
    public String[] items;
}
