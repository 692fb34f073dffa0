import java.util.TimerTask;

// 超时后中止下载
final class TimeoutTask4 extends TimerTask {
	private DownloadTask4 owner;

	TimeoutTask4(DownloadTask4 owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.owner.getDownloader(owner.owner) == null) {
			return;
		}

		owner.owner.getDownloader(owner.owner).close3();
	}
}
