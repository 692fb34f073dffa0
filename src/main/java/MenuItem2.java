final class MenuItem2 {
    public static MenuItem2 getInstance() {
        if (instance == null) {
            return instance = new MenuItem2();
        }

        return instance;
    }

	public MenuItem2(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public static MenuItem2 ofChecked(String text, boolean checked) {
		MenuItem2 item = new MenuItem2(text, 1);
		item.checked = checked;
		return item;
	}
	
	public static MenuItem2 ofList(String text, String[] labels, int value) {
		MenuItem2 item = new MenuItem2(text, 2);
		item.indexes = labels;
		item.count = value;
		return item;
	}
	
	private MenuItem2() {
	}
	
    private static MenuItem2 instance;
    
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
