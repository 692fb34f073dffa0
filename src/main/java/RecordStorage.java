/*
 * Keeps typed values in one RecordStore, one value per record, written and read with Data streams.
 * open must come first: it opens or creates the store and adds the marker record when it is empty.
 * Each setter writes into the shared buffer, then write takes its bytes, empties it, pads the
 * store with empty records up to size and overwrites record id + 1. Getters read record id + 1 and
 * give 0, false or null when it is missing, empty or unreadable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One named RecordStore of numbered values. Record 1 is a marker, so a store with nothing saved
 * holds exactly one record; value id n lives in record n + 1, and open(size) gives ids 1 to
 * size - 1.
 */
public class RecordStorage {
    public RecordStore store;
    private final String name;
    private int size;
    /**
     * Shared by all setters; write empties it each time, so a record holds only the one value just
     * written.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public RecordStorage(String name) {
        this.name = name;
    }

    public boolean open(int size) {
        this.size = size;
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
            // Only a new, empty store gets the marker, so reopening keeps its records.
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private DataInputStream read(int id) throws Exception {
        // The + 1 skips the marker: id 3 reads record 4. A record that was padded but never set
        // holds no data, so reading it throws and the getter returns its default.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id + 1)));
    }

    private void write(int id) throws Exception {
        byte[] data = bytes.toByteArray();
        bytes.reset();
        // Padding lets setRecord find the record: with size 4, setInt(3, v) grows the store to 4
        // records and writes record 4. An id of size or more finds no record, and the setter only
        // prints the exception.
        while (store.getNumRecords() < size) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(id + 1, data, 0, data.length);
    }

    public int getInt(int id) {
        try { return read(id).readInt(); } catch (Exception e) { return 0; }
    }

    public boolean getBoolean(int id) {
        try { return read(id).readBoolean(); } catch (Exception e) { return false; }
    }

    public long getLong(int id) {
        try { return read(id).readLong(); } catch (Exception e) { return 0L; }
    }

    public char[] getChars(int id) {
        // Reads the format setChars writes with writeUTF.
        try { return read(id).readUTF().toCharArray(); } catch (Exception e) { return null; }
    }

    public void setInt(int id, int value) {
        try { out.writeInt(value); write(id); } catch (Exception e) { e.printStackTrace(); }
    }

    public void setBoolean(int id, boolean value) {
        try { out.writeBoolean(value); write(id); } catch (Exception e) { e.printStackTrace(); }
    }

    public void setLong(int id, long value) {
        try { out.writeLong(value); write(id); } catch (Exception e) { e.printStackTrace(); }
    }

    public void setChars(int id, char[] value) {
        // writeUTF throws for text over 65535 encoded bytes, so such a value is not stored.
        try { out.writeUTF(new String(value)); write(id); } catch (Exception e) { e.printStackTrace(); }
    }
}
