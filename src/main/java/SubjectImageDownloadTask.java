/*
 * Runs one subject image download pass for SubjectImageChecker, using its thread, timer,
 * downloader and text through owner accessors. It locks on the owner's current thread object and
 * exits if another thread has replaced that thread. It then loads the server reply, records
 * today's date unless told not to, stores the user id and shows any update notice, stopping when
 * the update is forced. For result code 0, each item is downloaded under a 30-second timeout and
 * written under rootPath + folderName.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

// 根据服务器返回的配置下载文件
final class SubjectImageDownloadTask implements Runnable {
	final SubjectImageChecker owner;
	/**
	 * When true, the daily check date is not written, so startUpdateCheck's once-a-day test is
	 * unaffected by this pass.
	 */
	private final boolean skipDate;

	SubjectImageDownloadTask(SubjectImageChecker owner, boolean skip) {
		this.owner = owner;
		this.skipDate = skip;
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		// 取得锁后开始处理
		synchronized (owner.getThread(owner)) {
			if (currentThread != owner.getThread(owner)) {
				return;
			}
			SubjectImageReply version;
			if ((version = owner.loadConfig(owner)) != null) {
				if (!skipDate) {

					TimeZone tzm;
					Calendar cal = Calendar
							.getInstance(tzm = TimeZone.getDefault());

					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					int day = cal.get(Calendar.DATE);

					SettingsStore.setUpdate2(year, month, day);
				}

				ApiHelper.setIdUser(version.getUserId());

				// 处理命令
				if (version.getUpdateText() != null && !AppState.updateNotified) {
					// updateNotified limits the notice to one popup; only types 1 and 2 show it,
					// and type 2 also sets forceUpdate.
					if (version.getUpdateType() == 1) {
						AppState.updateText = version.getUpdateText();
						new StringBuffer("更新:").append(AppState.updateText)
								.toString();
						AppState.updateNotified = true;
						AppState.popups.showPreset(17);
					} else if (version.getUpdateType() == 2) {
						AppState.forceUpdate = true;
						AppState.updateText = version.getUpdateText();
						new StringBuffer("更新:").append(AppState.updateText)
								.toString();
						AppState.updateNotified = true;
						AppState.popups.showPreset(17);
					}

					if (AppState.forceUpdate) {
						return;
					}
				}

				new StringBuffer("val:")
						.append(version.getResultCode()).toString();
				switch (version.getResultCode()) {
					case 0 : {
						int itemCount = version.getItemCount();
						LinkItem item;

						for (int i = 0; i < itemCount; i++) {

							// The previous item's timer is cancelled first, so at most one timeout
							// is pending at a time.
							if (owner.getTimer(owner) != null) {
								owner.getTimer(owner).cancel();
								owner.setTimer(owner, null);
							}

							if ((item = version.getItem(i)).name != null) {
								new StringBuffer("url:")
										.append(item.name).toString();
								try {

									int nameStart;
									// A name dir/a b.jpg splits into dir/, a b and .jpg, and only
									// the middle part is URL-encoded. A name without a dot throws
									// here, and that item is skipped.
									String folderUrl = item.name.substring(0,
											nameStart=item.name.lastIndexOf(
													'/') + 1);
									String pictureName = item.name.substring(nameStart,
											item.name.lastIndexOf('.'));
									String pictureExt = item.name
											.substring(item.name
													.lastIndexOf('.'));

									item.name = folderUrl
											+ UrlEncoder.encode(pictureName,
													"UTF-8") + pictureExt;
									new StringBuffer("联网下载:")
											.append(item.name).toString();

									SubjectImageTimeoutTask timeoutTask = new SubjectImageTimeoutTask(this);

									owner.setTimer(owner, new Timer());
									owner.getTimer(owner).schedule(timeoutTask,
											30000);
									// Checked again after the timer is armed, so a replaced thread
									// stops before it fetches.
									if (currentThread != owner
											.getThread(owner)) {
										return;
									}

									owner.getDownloader(owner).fetch(
											item.name, AppState.accessPoint);
									
									//如果已不是当前下载线程，退出
									if (currentThread!=owner.getThread(owner)) return;
									
									//如果加载好了
									if (owner.getDownloader(owner)
											.isLoaded()) {
										byte[] loadedData = owner.getDownloader(owner)
												.getData();
										//按设置决定文件名是否转换
										if (AppState.plainFileNames) {
											owner.setText(
													owner,
													new StringBuffer(
															String.valueOf(AppState.rootPath))
															.append(AppState.folderName)
															.append(pictureName)
															.append(pictureExt)
															.toString());
										} else {
											owner.setText(
													owner,
													new StringBuffer(
															String.valueOf(AppState.rootPath))
															.append(AppState.folderName)
															.append(AppUtils
																	.toCharCodes(pictureName))
															.append(pictureExt)
															.toString());
										}
										new FileUtil();
										// 保存到本地文件
										FileUtil.writeFile(
												owner.getText(owner),
												loadedData);
										owner.getDownloader(owner).clear();
									}

								} catch (NullPointerException e) {
									// 这一项出错时跳过，继续下载其余各项
								} catch (Exception e) {
								}
							}
						}
						// 最后一项的超时任务随下载结束一起取消
						if (owner.getTimer(owner) != null) {
							owner.getTimer(owner).cancel();
							owner.setTimer(owner, null);
						}
					}
					default : {

					}
				}
			}
		}
	}
}
