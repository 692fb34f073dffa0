import java.util.TimerTask;

// 下载超时时取消下载
final class TimeoutTask2
    extends TimerTask {
    private SingerImageTask owner;

    TimeoutTask2(SingerImageTask owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.owner.downloader != null) {
            owner.owner.downloader.close3();
        }
    }
}
