/**
 * Store "alarmClock": record 1 = enabled, alarm time (ms), hour, minute.
 */
public class AlarmSetting extends SettingRecord {
    public AlarmSetting(String storeName) {
        super(storeName);
    }

    /**
     * Writes the fields in record order, so reading must use the same order. Failures are only
     * printed.
     */
    public void save(boolean enabled, long time, int hour, int minute) {
        try {
            out.writeBoolean(enabled);
            out.writeLong(time);
            out.writeInt(hour);
            out.writeInt(minute);
            store();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
