/*
 * Skips all work when the stored date equals today. Otherwise checkDate starts a
 * SubjectImageDownloadTask thread if the image folder has no matching files. loadConfig fetches
 * and parses the server reply and returns null on failure. The static accessors expose the private
 * thread, timer, downloader and text to code outside the instance.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

public final class SubjectImageChecker {
	private String text;
	private Thread thread;
	private Timer timer;
	private SubjectImageReplyParser parser = new SubjectImageReplyParser();
	private HttpFetcher downloader = new HttpFetcher();

	public final void checkDate(boolean showAlert) {
		int[] dateParts = SettingsStore.getUpdate2();
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int currentYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so the stored month must use the same 0..11 range to
		// match.
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentDay = calendar.get(Calendar.DATE);
		if (currentYear == dateParts[0] && currentMonth == dateParts[1]
				&& currentDay == dateParts[2]) {
			return;
		}
		// Any earlier timer, connection and thread reference are cleared before a new check.
		stop();
		FileUtil fileUtil = new FileUtil();
		String path = Globals.rootPath + Globals.folderName;
		String[] files = fileUtil.findFiles(path, Globals.imageExtensions, 1);
		// A download starts only when no image file is found under the folder and the app is
		// online; while a forced update is pending, a message is shown instead.
		if (files.length <= 0 && Globals.autoConnect) {
			if (Globals.forceUpdate) {
				MessageBox.show(Globals.messages[11]);
			} else {
				thread = new Thread(new SubjectImageDownloadTask(this, false));
				if (thread != null) {
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			}
		}
	}

	/**
	 * synchronized, so the single downloader and parser serve one request at a time; the
	 * downloader is disconnected on success and failure alike.
	 */
	private synchronized SubjectImageReply loadConfig() {
		InputStream stream = null;
		SubjectImageReply result = null;
		String url = ApiHelper.buildUpdateUrl(23200, Globals.screenWidth,
				Globals.screenHeight);
		try {
				stream = downloader.openRangeStream(url, 0L,
						null, Globals.accessPoint);
				if (stream != null) {
					parser.parse(stream);
					result = parser.getResult();
					stream.close();
				}
		} catch (Exception e) {
			if (downloader != null)
				downloader.disconnect();
			return result;
		}
		if (downloader != null)
			downloader.disconnect();
		return result;
	}

	public final void stop() {
		AppUtils.resetPending();
		MessageBox.dismiss();
		Globals.singerDone = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (downloader != null) {
			downloader.disconnect();
		}
		// Only the reference is dropped; a running download thread keeps going.
		if (thread != null) {
			thread = null;
		}
	}

	static Thread getThread(SubjectImageChecker o) {
		return o.thread;
	}

	static SubjectImageReply loadConfig(SubjectImageChecker o) {
		return o.loadConfig();
	}

	static Timer getTimer(SubjectImageChecker o) {
		return o.timer;
	}

	static void setTimer(SubjectImageChecker o, Timer timer) {
		o.timer = timer;
	}

	static HttpFetcher getDownloader(SubjectImageChecker o) {
		return o.downloader;
	}

	static String getText(SubjectImageChecker o) {
		return o.text;
	}

	static void setText(SubjectImageChecker o, String text) {
		o.text = text;
	}
}
