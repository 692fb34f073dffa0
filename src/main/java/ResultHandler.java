/**
 * Receives a finished DownloadTask2.
 */
public interface ResultHandler {
    void handle(DownloadTask2 downloadTask);
}
