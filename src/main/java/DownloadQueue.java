import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The download list: keeps its DownloadJob jobs in a record store across runs, downloads up to
 * maxRunning of them at a time (each worker thread takes the next waiting job) and hands every
 * finished job to its ResultHandler, which adds the file to the library.
 */
public final class DownloadQueue implements Runnable {
    private int maxRunning;
    private int capacity;
    private String storeName;
    private Vector tasks = new Vector();
    /**
     * The selected row; fetch leaves it at tasks.size(), one past the end.
     */
    private int index;
    /**
     * Live worker threads; changed only under the queue's lock, in schedule and take.
     */
    private int workers;
    private ResultHandler listener;

    public DownloadQueue(int maxRunning, int capacity, String storeName) {
        this.maxRunning = maxRunning;
        this.capacity = capacity;
        this.storeName = storeName;
    }

    public final void setListener(ResultHandler listener) {
        this.listener = listener;
    }

    public final boolean isFull() {
        return this.tasks.size() >= this.capacity;
    }

    /**
     * Queues a job: 1 added, -3 the same file had failed and is queued again, -2 the same file is
     * already in the list, -1 the list is full. The cursor is left just after the job.
     */
    public final synchronized int fetch(DownloadJob task) {
        int result = 1;
        for (int i = 0; i < this.tasks.size(); ++i) {
            DownloadJob old = (DownloadJob) this.tasks.elementAt(i);
            // Jobs match by path, not by url.
            if (old.path.equals(task.path)) {
                if (old.state != 3) {
                    return -2;
                }
                // The failed copy leaves first, so the re-queued job takes its slot and skips the
                // capacity check below.
                this.tasks.removeElementAt(i);
                result = -3;
                break;
            }
        }
        if (result == 1 && this.isFull()) {
            return -1;
        }
        // Reset here so a job passed in with an old state still starts out waiting.
        task.state = 0;
        this.tasks.addElement(task);
        this.index = this.tasks.size();
        // Saved before schedule so the job is on record before any worker can take it.
        this.save();
        this.schedule();
        return result;
    }

    /** True when the cursor is past the last job, as fetch leaves it; the caller steps it back. */
    public final boolean cursorPastEnd() {
        return this.index >= this.tasks.size();
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getListSize() {
        return this.tasks.size();
    }

    private DownloadJob selected() {
        // null when the index is outside the list, as after fetch or on an empty list.
        return this.index >= 0 && this.index < this.tasks.size() ? (DownloadJob) this.tasks.elementAt(this.index) : null;
    }

    /** State of the selected job: 1 waiting, downloading or paused, 3 failed; 0 with no job. */
    public final int getState() {
        DownloadJob task = this.selected();
        if (task == null) {
            return 0;
        }
        return task.state == 3 ? 3 : 1;
    }

    /** True while the selected job is waiting or downloading (not paused). */
    public final boolean isSelectedActive() {
        DownloadJob task = this.selected();
        return task != null && (task.state == 0 || task.state == 2);
    }

    public final void previous() {
        if (this.index > 0) {
            --this.index;
        }
    }

    public final void next() {
        // On an empty list size()-1 is -1 and the index stays put.
        if (this.index < this.tasks.size() - 1) {
            ++this.index;
        }
    }

    /** Download: a paused job goes back into the queue and resumes from its offset. */
    public final synchronized void restart() {
        DownloadJob task = this.selected();
        // Only a paused job restarts; a failed one goes through fetch or redownloadSelected.
        if (task != null && task.state == 1) {
            task.state = 0;
            this.schedule();
        }
    }

    /** Pause: the job keeps its offset; a running one stops after its current chunk. */
    public final synchronized void stop() {
        DownloadJob task = this.selected();
        if (task != null && (task.state == 0 || task.state == 2)) {
            // A worker on this job checks the state after every read and leaves it paused with its
            // offset, so restart resumes there.
            task.state = 1;
            this.save();
        }
    }

    /** Download again: the job is replaced by a fresh one that starts at byte 0. */
    public final synchronized void redownloadSelected() {
        DownloadJob task = this.selected();
        if (task != null) {
            // Marking the old object paused stops a worker still downloading it; finish then finds
            // it out of the list and calls no handler.
            task.state = 1;
            // The fresh job's state is 0 from the field default, so it waits with offset 0.
            DownloadJob fresh = new DownloadJob(task.url, task.path, false);
            fresh.name = task.name;
            this.tasks.setElementAt(fresh, this.index);
            this.save();
            this.schedule();
        }
    }

    /** Delete a failed job from the list. */
    public final synchronized void removeAt(int n) {
        if (n >= 0 && n < this.tasks.size()) {
            this.tasks.removeElementAt(n);
            // Keeps the index in range; an empty list leaves it at 0.
            this.index = Math.max(0, Math.min(this.index, this.tasks.size() - 1));
            this.save();
        }
    }

    /** Delete a job that is not finished: it stops and its partial file is removed. */
    public final synchronized void deleteUnfinished(int n) {
        if (n >= 0 && n < this.tasks.size()) {
            DownloadJob task = (DownloadJob) this.tasks.elementAt(n);
            // Paused first so a worker running it stops; removeAt reenters this object's lock,
            // which Java monitors allow.
            task.state = 1;
            this.removeAt(n);
            FileUtil.deleteFile(task.path);
        }
    }

    private synchronized void schedule() {
        int pending = 0;
        for (int i = 0; i < this.tasks.size(); ++i) {
            int state = ((DownloadJob) this.tasks.elementAt(i)).state;
            if (state == 0 || state == 2) {
                ++pending;
            }
        }
        // Waiting and downloading jobs both count: with maxRunning 2, one job downloading, one
        // waiting and one worker, a second worker starts. No more workers start than there are
        // pending jobs.
        while (this.workers < this.maxRunning && this.workers < pending) {
            ++this.workers;
            new Thread(this).start();
        }
    }

    private synchronized DownloadJob take() {
        for (int i = 0; i < this.tasks.size(); ++i) {
            DownloadJob task = (DownloadJob) this.tasks.elementAt(i);
            // Marked downloading under the lock, so two workers never take the same job.
            if (task.state == 0) {
                task.state = 2;
                return task;
            }
        }
        // The count drops in the same locked step that finds nothing waiting, so schedule never
        // counts a worker that is about to exit.
        --this.workers;
        return null;
    }

    public final void run() {
        DownloadJob task;
        while ((task = this.take()) != null) {
            StreamLoader loader = new StreamLoader();
            loader.begin(task, 204800);
            loader.connect(AppState.accessPoint);
            // The state is checked again after the blocking read, so a pause or delete during it
            // drops that chunk unwritten.
            while (task.state == 2 && !task.isComplete() && loader.readChunk() > 0 && task.state == 2) {
                loader.writeChunk();
                task.downloadedSize = task.offset;
                AppState.repaintNeeded = true;
            }
            loader.close();
            this.finish(task);
        }
    }

    private void finish(DownloadJob task) {
        ResultHandler handler = null;
        synchronized (this) {
            // A finished job reaches the handler only if it is still in the list; a deleted or
            // replaced one does not.
            if (task.isComplete()) {
                if (this.tasks.removeElement(task)) {
                    handler = this.listener;
                }
                this.index = Math.max(0, Math.min(this.index, this.tasks.size() - 1));
            } else if (task.state == 2) {
                task.state = 3;
            }
            this.save();
        }
        // The handler runs outside the lock, so library work there does not hold up the queue.
        if (handler != null) {
            handler.handle(task);
        }
        AppState.repaintNeeded = true;
    }

    /**
     * Record format, one record per job: UTF url, UTF path, UTF name ("" for none), long offset,
     * long totalSize, int state.
     */
    public final synchronized void save() {
        try {
            try {
                // The store is dropped and rewritten whole, so record ids run 1 to n in list
                // order; load relies on this when it reads every id with no gaps.
                RecordStore.deleteRecordStore(this.storeName);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            for (int i = 0; i < this.tasks.size(); ++i) {
                DownloadJob task = (DownloadJob) this.tasks.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(task.url);
                out.writeUTF(task.path);
                // A null name is kept as "", which load turns back into null.
                out.writeUTF(task.name == null ? "" : task.name);
                out.writeLong(task.offset);
                out.writeLong(task.totalSize);
                out.writeInt(task.state);
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void load() {
        this.tasks.removeAllElements();
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // A record that fails to read stops the load; jobs read before it stay in the list.
            for (int id = 1; id < store.getNextRecordID(); ++id) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                DownloadJob task = new DownloadJob(in.readUTF(), in.readUTF(), false);
                task.name = in.readUTF();
                if (task.name.length() == 0) {
                    task.name = null;
                }
                task.offset = in.readLong();
                task.downloadedSize = task.offset;
                task.totalSize = in.readLong();
                // An unfinished job comes back paused; the download entry resumes it.
                task.state = in.readInt() == 3 ? 3 : 1;
                this.tasks.addElement(task);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.index = 0;
    }

    /** One row per job: name, state or percent, and a progress bar. */
    public final void paint(Graphics g, int x, int y, int w, int h) {
        Font font = g.getFont();
        int rowHeight = font.getHeight() + 8;
        // At least one row, even when h is below one row height.
        int rows = Math.max(1, h / rowHeight);
        // Scrolls so the selected job is the last visible row: with 5 rows and index 7 the rows
        // shown are 3 to 7.
        int first = Math.max(0, this.index - rows + 1);
        for (int i = first; i < this.tasks.size() && i < first + rows; ++i) {
            DownloadJob task;
            // paint takes no lock, so a worker may remove a job after the size check; the loop
            // then stops for this frame.
            try {
                task = (DownloadJob) this.tasks.elementAt(i);
            } catch (Exception e) {
                break;
            }
            int top = y + (i - first) * rowHeight;
            // With no name, the part after the last '/' is shown; a path without '/' shows whole.
            String name = task.name != null ? task.name : task.path.substring(task.path.lastIndexOf('/') + 1);
            // Long arithmetic, so offset*100 does not overflow for large files; 0% while the size
            // is unknown.
            int percent = task.totalSize > 0L ? (int) (task.offset * 100L / task.totalSize) : 0;
            String status;
            switch (task.state) {
                case 0: {
                    status = "\u7b49\u5f85";
                    break;
                }
                case 1: {
                    status = "\u6682\u505c " + percent + "%";
                    break;
                }
                case 3: {
                    status = "\u5931\u8d25";
                    break;
                }
                default: {
                    status = percent + "%";
                }
            }
            g.setColor(i == this.index ? 65280 : 16777215);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so name and status sit on opposite edges.
            g.drawString(name, x + 4, top, 20);
            g.drawString(status, x + w - 4, top, 24);
            g.setColor(13421772);
            g.drawRect(x + 4, top + font.getHeight() + 2, w - 9, 3);
            // The fill scales with percent: with w 109 the bar is 100 px wide and 37% fills 37 px.
            g.fillRect(x + 4, top + font.getHeight() + 2, (w - 9) * percent / 100, 4);
        }
    }
}
