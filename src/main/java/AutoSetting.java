/**
 * Store "automatic": record 1 = the auto-connect flag.
 */
public class AutoSetting extends SettingRecord {
    public AutoSetting(String storeName) {
        super(storeName);
    }

    public void save(boolean autoConnect) {
        // Failures are only printed, so the flag can stay unsaved without notice.
        try { out.writeBoolean(autoConnect); store(); } catch (Exception e) { e.printStackTrace(); }
    }
}
