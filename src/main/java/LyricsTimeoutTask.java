import java.util.TimerTask;

// Cancels the lyrics download when it times out.
final class LyricsTimeoutTask extends TimerTask {
    private LyricsDownloadTask owner;

    LyricsTimeoutTask(LyricsDownloadTask owner) {
        this.owner = owner;
    }

    /**
     * A null downloader is skipped, so a timer that fires with no request open does nothing.
     */
    public final void run() {
        if (LyricsEngine.getDownloader(owner.owner) != null) {
            LyricsEngine.getDownloader(owner.owner).disconnect();
        }
    }
}
