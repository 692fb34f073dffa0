/*
 * Timer task for a singer image download that has run too long: it disconnects the owner's
 * downloader if one exists.
 */
import java.util.TimerTask;

// 下载超时时取消下载
final class SingerImageTimeoutTask
    extends TimerTask {
    private SingerImageTask owner;

    SingerImageTimeoutTask(SingerImageTask owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.owner.downloader != null) {
            owner.owner.downloader.disconnect();
        }
    }
}
