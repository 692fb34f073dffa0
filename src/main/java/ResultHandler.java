/**
 * Receives a finished DownloadJob.
 */
public interface ResultHandler {
    void handle(DownloadJob downloadTask);
}
