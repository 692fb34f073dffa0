/**
 * Downloads an http song into MusicPlayer's buffer file while it plays. The player is opened on
 * the buffer once more than the reserve is in (or the whole song), and opened again on the longer
 * buffer whenever it has run out of data; when the download is complete the last opening moves
 * the buffer into the library.
 */
public final class DownloadRunnable implements Runnable {
    /** Bytes kept in hand before playing; MusicPlayer's estimates subtract the same reserve. */
    static final long RESERVE = 102400L;
    private MusicPlayer player;

    public DownloadRunnable(MusicPlayer player) {
        this.player = player;
    }

    /** The hand-over rule: playing may start once more than the reserve is in, or all of it. */
    static boolean canPlay(DownloadJob task) {
        // 102401 bytes in can play; exactly 102400 cannot.
        return task.isComplete() || task.downloadedSize > RESERVE;
    }

    public final void run() {
        MusicPlayer mp = this.player;
        StreamLoader loader = MusicPlayer.getBufferManager(mp);
        DownloadJob task = MusicPlayer.getDownloadTask(mp);
        Thread self = Thread.currentThread();
        try {
            loader.connect(AppState.accessPoint);
            while (!task.isComplete() && loader.readChunk() > 0) {
                // Checked before writing, so an interrupted thread, or one whose song has been
                // replaced, never writes into the buffer.
                if (self.isInterrupted() || MusicPlayer.getDownloadTask(mp) != task) {
                    return;
                }
                loader.writeChunk();
                task.downloadedSize = task.offset;
                MusicPlayer.setDownloadedBytes(mp, task.downloadedSize);
                // The player is (re)opened when it is not running and the user has not paused it,
                // and always once the song is complete, so the buffer moves into the library.
                if (canPlay(task) && (task.isComplete() || (!mp.isStarted() && !MusicPlayer.isStopped(mp)))) {
                    // The position is read before closing so the reopened player goes on from
                    // where it was.
                    long position = MusicPlayer.getLastPosition(mp);
                    MusicPlayer.closePlayer(mp);
                    if (MusicPlayer.openDownloaded(mp, task.path)) {
                        mp.seekTo(position);
                        if (!MusicPlayer.isStopped(mp)) {
                            mp.resume();
                        }
                    }
                }
                AppState.repaintNeeded = true;
            }
            // Only the thread of the current song marks the buffer ready and ends streaming.
            if (task.isComplete() && MusicPlayer.getDownloadTask(mp) == task) {
                MusicPlayer.markDownloadReady(mp, true);
                MusicPlayer.resetLastPosition(mp, 0L);
                MusicPlayer.clearStreaming(mp, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
