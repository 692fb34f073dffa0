/*
 * Fires after the 30-second delay set for each item and disconnects the owner checker's
 * downloader, if one exists.
 */
import java.util.TimerTask;

// 超时后中止下载
final class SubjectImageTimeoutTask extends TimerTask {
	private SubjectImageDownloadTask owner;

	SubjectImageTimeoutTask(SubjectImageDownloadTask owner) {
		this.owner = owner;
	}

	public final void run() {
		if (owner.owner.getDownloader(owner.owner) == null) {
			return;
		}

		owner.owner.getDownloader(owner.owner).disconnect();
	}
}
