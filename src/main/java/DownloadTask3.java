import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Image;

final class DownloadTask3
    implements Runnable {
    final SingerImageLoader owner;
    private final Song2 request;
    private final MusicPlayer store;
    private final boolean checkLocal;

	DownloadTask3(SingerImageLoader owner, Song2 request, MusicPlayer store, boolean checkLocal) {
		this.owner = owner;
		this.request = request;
		this.store = store;
		this.checkLocal = checkLocal;
	}

	public final void run() {
        Thread thisThread;
        SingerVo singerVo;
        NamedValue link;
        int imageCount;
        int imageIndex;
        String singerName;
        InputStream inputStream;
        byte[] imageData;
        byte[] downloadedData;

        AppState.loadMode = 1;
        AppState.singerLoading = true;

        thisThread = Thread.currentThread();
        synchronized (SingerImageLoader.getLoadThread(owner)) {
            if (thisThread != SingerImageLoader.getLoadThread(owner)) {
                return;
            }

            if (AppState.silentMode || AppState.loadMode == 1) {
                AppUtils.setState(0);
            }

            singerVo = SingerImageLoader.fetchInfo(owner, request);
            if (singerVo == null) {
                if (SingerImageLoader.getDownloader(owner) != null) {
                    if (AppState.silentMode) {
                        AppState.pendingMessage = AppState.messages[5];
                    } else {
                        MessageBox.show(AppState.messages[5]);
                    }
                }
                AppState.loadDone = true;
                AppState.singerLoading = false;
                return;
            }

            SingerImageLoader.log("获取列表成功");

            ApiHelper.setIdUser(singerVo.getUserId());
            if (singerVo.getNotice() != null &&
                !AppState.noticeShown) {
                if (singerVo.getNoticeType() == 1) {
                    AppState.noticeText = singerVo.getNotice();
                    AppState.noticeShown = true;
                    AppState.mainCanvas.changeState(17);
                } else if (singerVo.getNoticeType() == 2) {
                    AppState.forceNotice = true;
                    AppState.noticeText = singerVo.getNotice();
                    AppState.noticeShown = true;
                    AppState.mainCanvas.changeState(17);
                }

                if (AppState.forceNotice) {
                    AppState.singerLoading = false;
                    return;
                }
            }

            if (AppState.silentMode || AppState.loadMode == 1) {
                AppUtils.setState(1);
            }

            switch (singerVo.getResult()) {
            case 100:
                break;

            case 0:
                if (thisThread != SingerImageLoader.getLoadThread(owner)) {
                    return;
                }

                imageCount = singerVo.getLinkCount();
                imageIndex = (SingerImageLoader.getRandom(owner).nextInt()
                    >>> 1) % imageCount;

                link = singerVo.getLink(imageIndex);
                if (link.name != null) {
                    singerName = AppUtils.getBaseName(link.name);

                    System.out.println("" + singerVo.getDescription());

                    request.setDescription( singerVo.getDescription() );

                    request.setSingerName(singerName);

                    store.addToArtistIndex(request);

                    new FileUtil();
                    if (checkLocal == false) {
                        for (int i = 0; i < AppState.imageExtensions.length; ++ i) {
                            if (AppState.plainFileNames) {
                                SingerImageLoader.setImagePath(owner, AppState.rootPath + "KuGou/singerres/" +
                                    singerName + AppState.imageExtensions[i]);
                            } else {
                                SingerImageLoader.setImagePath(owner, AppState.rootPath + "KuGou/singerres/" +
                                    AppUtils.toCharCodes(singerName) +
                                        AppState.imageExtensions[i]);
                            }

                            if (FileUtil.fileExists(SingerImageLoader.getImagePath(owner))) {
                                try {
                                    if (AppState.memoryMode == 2) {
                                    	SingerImageLoader.clearImage(owner);
                                        SingerImageLoader.resetCache(owner);
                                    }

                                    if (AppState.imageExtensions[i].toLowerCase().equals(".jpg" )) {
                                        inputStream = FileUtil.readFile(SingerImageLoader.getImagePath(owner), null);
                                        if (inputStream == null) {
                                            Resources.setErrorState(true);
                                            MessageBox.show(AppState.messages[7]);
                                            AppState.singerLoading = false;
                                            return;
                                        }

                                        SingerImageLoader.setImage(owner, Image.createImage(inputStream));
                                        inputStream.close();
                                    } else {
                                        int[] fileSize = new int[1];
                                        inputStream = FileUtil.readFile(SingerImageLoader.getImagePath(owner), fileSize);
                                        if (inputStream == null) {
                                            Resources.setErrorState(true);
                                            MessageBox.show(AppState.messages[7]);
                                            AppState.singerLoading = false;
                                            return;
                                        }

                                        byte[] inputData = new byte[fileSize[0]];
                                        inputStream.read(inputData);
                                        inputStream.close();
                                        imageData = SingerImageLoader.getDecoder(owner).decode(inputData);

                                        SingerImageLoader.setImage(owner, Image.createImage(imageData, 0, imageData.length));
                                    }
                                    if (AppState.memoryMode != 2) {
                                        SingerImageLoader.resetCache(owner);
                                    }

                                    SingerImageLoader.setLoaded(owner, true);

                                    AppState.singerImageReady = true;
                                    AppState.needRepaint = true;
                                    SingerImageLoader.setSinger(owner, singerName);
                                    AppState.singerChanged = true;
                                    AppState.loadDone = true;
                                    AppState.singerLoading = false;

                                    return;
                                } catch (Exception ex) {
                                    Resources.setErrorState(true);
                                    MessageBox.show(AppState.messages[7]);
                                    AppState.singerLoading = false;
                                    return;
                                } catch (OutOfMemoryError ex) {
                                    Resources.setErrorState(true);
                                    MessageBox.show(AppState.messages[7]);
                                    AppState.singerLoading = false;
                                    return;
                                }
                            }
                        }
                    }

                    if (thisThread != SingerImageLoader.getLoadThread(owner)) {
                        return;
                    }

                    if (AppState.silentMode ||
                        AppState.loadMode == 1) {
                        AppUtils.setState(2);
                    }

                    // 图片不存在，准备从服务器下载
                    int index;
                    String path;
                    String name;
                    String ext;
            
                    try {
                        index = link.name.lastIndexOf((int) '/') + 1;
                        path = link.name.substring(0, index);
                        name = link.name.substring(index,
                            link.name.lastIndexOf((int) '.'));
                        ext = link.name.substring(link.name.lastIndexOf((int) '.'));

                        link.name = path + UrlEncoder.encode(name, "UTF-8") + ext;
                        SingerImageLoader.log("" + link.name);

                        TimeoutTask2 timeoutTask = new TimeoutTask2(this);
                        SingerImageLoader.setTimer(owner, new Timer());
                        SingerImageLoader.getTimer(owner).schedule(timeoutTask, 30000L);

                        if (thisThread != SingerImageLoader.getLoadThread(owner)) {
                            return;
                        }

                    	if (AppState.memoryMode == 2) {
                            SingerImageLoader.clearImage(owner);
                            SingerImageLoader.resetCache(owner);
                        }

                        SingerImageLoader.getDownloader(owner).fetch(link.name, AppState.connectionMode);
                        if (thisThread != SingerImageLoader.getLoadThread(owner)) {
                            return;
                        }

                        if (SingerImageLoader.getDownloader(owner).isSucceeded()) {
                            downloadedData = SingerImageLoader.getDownloader(owner).getData();

                            SingerImageLoader.getDownloader(owner).close();

                            imageData = SingerImageLoader.getDecoder(owner).decode( downloadedData );
                            SingerImageLoader.setImage(owner, Image.createImage(imageData, 0, imageData.length));
                            if (AppState.memoryMode != 2) {
                                SingerImageLoader.resetCache(owner);
                            }
                            AppState.needRepaint = true;
                            SingerImageLoader.setSinger(owner, singerName);
                            AppState.singerChanged = true;
                            if (thisThread == SingerImageLoader.getLoadThread(owner)) {
                                if (AppState.plainFileNames) {
                                    SingerImageLoader.setImagePath(owner, AppState.rootPath + "KuGou/singerres/" +
                                        singerName + ext);
                                } else {
                                    SingerImageLoader.setImagePath(owner, AppState.rootPath + "KuGou/singerres/" +
                                        AppUtils.toCharCodes(singerName) + ext);
                                }    
                                FileUtil.writeFile(SingerImageLoader.getImagePath(owner), downloadedData);
                                SingerImageLoader.setLoaded(owner, true);
                                AppState.singerImageReady = true;
                            } else {
                                return;
                            }
                        } else {
                            if (AppState.silentMode) {
                                AppState.pendingMessage = AppState.messages[8];
                            } else {
                                MessageBox.show(AppState.messages[8]);
                            }
                        }
                    } catch (NullPointerException ex) {
                        Resources.setErrorState(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.loadDone = true;
                        AppState.singerLoading = false;
                        return;
                    } catch (OutOfMemoryError ex) {
                        Resources.setErrorState(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.loadDone = true;
                        AppState.singerLoading = false;
                        return;
                    } catch (Exception ex) {
                        Resources.setErrorState(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.loadDone = true;
                        AppState.singerLoading = false;
                        return;
                    }
                }
                break;

            case 1:
                if (AppState.silentMode) {
                    AppState.pendingMessage = AppState.messages[23];
                } else {
                    MessageBox.show(AppState.messages[23]);
                }
                break;

            default:
                // 其他错误
                if (AppState.silentMode) {
                    AppState.pendingMessage = singerVo.getMessage();
                } else {
                    MessageBox.show(singerVo.getMessage());
                }
                break;
            }
        }

        AppState.loadDone = true;
        AppState.singerLoading = false;
    }
}
