/*
 * Keeps paid downloads in the "download" record store so that an (id, type) pair bought today can
 * be found again. save appends one record per call; findCached reads every record, deletes those
 * stamped on another day and leaves today's match in cached. Each call opens and closes the store
 * itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * A paid download, kept so that the same item (id and charge type) is downloaded again free on the
 * day it was bought.
 */
public class Download {
    public String id;
    public String type;
    public String url;
    public String name;
    public String savePath;
    long time;
    public Download cached;

    public Download() {
    }

    public Download(String id, String type, String url, String name, String savePath) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.name = name;
        this.savePath = savePath;
        this.time = System.currentTimeMillis();
    }

    /**
     * Writes d, not this. A null name or savePath is stored as the text "null", while a null id,
     * type or url makes writeUTF throw, and then nothing is added.
     */
    public void save(Download d) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(d.id);
            out.writeUTF(d.type);
            out.writeUTF(d.url);
            out.writeUTF(String.valueOf(d.name));
            out.writeUTF(String.valueOf(d.savePath));
            out.writeLong(d.time);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("download", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when (id, type) was bought today; the record is then in cached. Records of other days
     * are dropped.
     */
    public boolean findCached(String id, String type) {
        this.cached = null;
        try {
            RecordStore store = RecordStore.openRecordStore("download", true);
            int today = day(System.currentTimeMillis());
            // Record IDs start at 1 and are never reused, so deleting inside the loop keeps this
            // bound valid. getRecord throws for an ID that was already deleted, and that ID is
            // skipped.
            for (int i = 1; i < store.getNextRecordID(); i++) {
                byte[] data;
                try {
                    data = store.getRecord(i);
                } catch (Exception e) {
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                Download d = new Download(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                d.time = in.readLong();
                // When several records from today match, the one with the highest record ID ends
                // up in cached.
                if (day(d.time) != today) {
                    store.deleteRecord(i);
                } else if (d.id.equals(id) && d.type.equals(type)) {
                    this.cached = d;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.cached != null;
    }

    private static int day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // MONTH runs from 0 to 11, so month*32 + day is at most 11*32 + 31 = 383, which is below
        // 400, and two different local dates never give the same value.
        return c.get(Calendar.YEAR) * 400 + c.get(Calendar.MONTH) * 32 + c.get(Calendar.DAY_OF_MONTH);
    }
}
