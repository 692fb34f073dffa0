import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A named RecordStore whose record 1 holds a few values written in a row (SplashScreen reads them
 * back in the same order). Subclasses write the values to out and call store().
 */
public class SettingRecord {
    public final String storeName;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected final DataOutputStream out = new DataOutputStream(bytes);

    public SettingRecord(String storeName) {
        this.storeName = storeName;
    }

    public boolean exists() {
        try {
            // Opened without create, so a missing store throws and reads as false.
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void store() throws Exception {
        byte[] data = bytes.toByteArray();
        // Reset so the next store() writes only the values written after this call.
        bytes.reset();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        // The first record added to an empty store gets id 1, which later calls overwrite.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
