/**
 * One download job: the source url, the local path, and how far it has come. The queue (DownloadQueue)
 * and the audition stream (DownloadRunnable) both download it through StreamLoader, which asks
 * the server for the bytes from offset on (HTTP Range) and writes them at offset.
 */
public final class DownloadJob {
    public String url;
    public String path;
    /** Bytes already in the file; the next request starts here. */
    public long offset;
    /** Whole length of the file, known once the server has answered. */
    public long totalSize;
    /**
     * Copy of offset for display; it is not saved, and load rebuilds it from offset.
     */
    public long downloadedSize;
    /** In the queue: 0 waiting, 1 paused, 2 downloading, 3 failed. */
    public int state;
    public String name;

    public DownloadJob(String url, String path, boolean flag) {
        this.url = url;
        this.path = path;
    }

    public final void setInfo(String name, String singer, String price, long size) {
        this.name = name;
    }

    public final boolean isComplete() {
        // While totalSize is still 0, before the server has answered, a job is never complete.
        return this.totalSize > 0L && this.offset >= this.totalSize;
    }
}
