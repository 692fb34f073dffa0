import java.io.DataInputStream;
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
        FetchResult singerVo;
        NamedValue link;
        int imageCount;
        int imageIndex;
        String singerName;
        InputStream inputStream = null;
        byte[] imageData;
        byte[] downloadedData;

        AppState.loadMode = 1;
        AppState.iconVisible = true;

        thisThread = Thread.currentThread();
        synchronized (owner.loadThread) {
            if (thisThread != owner.loadThread) {
                return;
            }

            if (AppState.deferMessages || AppState.loadMode == 1) {
                AppUtils.setState(0);
            }

            singerVo = owner.fetchSingerInfo(request);
            if (singerVo == null) {
                if (owner.downloader != null) {
                    if (AppState.deferMessages) {
                        AppState.singerMessage = AppState.messages[5];
                    } else {
                        MessageBox.show(AppState.messages[5]);
                    }
                }
                AppState.singerDone = true;
                AppState.iconVisible = false;
                return;
            }

            SingerImageLoader.log("获取列表成功");

            ApiHelper.setIdUser(singerVo.getUserId());
            if (singerVo.getNotice() != null &&
                !AppState.updateNotified) {
                if (singerVo.getNoticeType() == 1) {
                    AppState.updateText = singerVo.getNotice();
                    AppState.updateNotified = true;
                    AppState.popups.showPreset(17);
                } else if (singerVo.getNoticeType() == 2) {
                    AppState.forceUpdate = true;
                    AppState.updateText = singerVo.getNotice();
                    AppState.updateNotified = true;
                    AppState.popups.showPreset(17);
                }

                if (AppState.forceUpdate) {
                    AppState.iconVisible = false;
                    return;
                }
            }

            if (AppState.deferMessages || AppState.loadMode == 1) {
                AppUtils.setState(1);
            }

            switch (singerVo.getResult()) {
            case 100:
                break;

            case 0:
                if (thisThread != owner.loadThread) {
                    return;
                }

                imageCount = singerVo.getLinkCount();
                imageIndex = (owner.random.nextInt()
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
                                owner.imagePath = AppState.rootPath + "MusicBox/singerres/" +
                                    singerName + AppState.imageExtensions[i];
                            } else {
                                owner.imagePath = AppState.rootPath + "MusicBox/singerres/" +
                                    AppUtils.toCharCodes(singerName) +
                                        AppState.imageExtensions[i];
                            }

                            if (FileUtil.fileExists(owner.imagePath)) {
                                try {
                                    if (AppState.displayMode == 2) {
                                    	owner.singerImage = null;
                                        SingerImageLoader.clearCache();
                                    }

                                    if (AppState.imageExtensions[i].toLowerCase().equals(".jpg" )) {
                                        inputStream = FileUtil.readFile(owner.imagePath, null);
                                        if (inputStream == null) {
                                            Resources.setDefaultImage(true);
                                            MessageBox.show(AppState.messages[7]);
                                            AppState.iconVisible = false;
                                            return;
                                        }

                                        owner.singerImage = Image.createImage(inputStream);
                                        inputStream.close();
                                    } else {
                                        int[] fileSize = new int[1];
                                        inputStream = FileUtil.readFile(owner.imagePath, fileSize);
                                        if (inputStream == null) {
                                            Resources.setDefaultImage(true);
                                            MessageBox.show(AppState.messages[7]);
                                            AppState.iconVisible = false;
                                            return;
                                        }

                                        byte[] inputData = new byte[fileSize[0]];
                                        new DataInputStream(inputStream).readFully(inputData);
                                        inputStream.close();
                                        imageData = owner.decoder.decode(inputData);

                                        owner.singerImage = Image.createImage(imageData, 0, imageData.length);
                                    }
                                    if (AppState.displayMode != 2) {
                                        SingerImageLoader.clearCache();
                                    }

                                    owner.loaded = true;

                                    AppState.singerVisible = true;
                                    AppState.repaintNeeded = true;
                                    owner.singerName = singerName;
                                    AppState.fullRepaint = true;
                                    AppState.singerDone = true;
                                    AppState.iconVisible = false;

                                    return;
                                } catch (Exception ex) {
                                    try {
                                        if (inputStream != null) {
                                            inputStream.close();
                                        }
                                    } catch (Exception e) {
                                    }
                                    Resources.setDefaultImage(true);
                                    MessageBox.show(AppState.messages[7]);
                                    AppState.iconVisible = false;
                                    return;
                                } catch (OutOfMemoryError ex) {
                                    Resources.setDefaultImage(true);
                                    MessageBox.show(AppState.messages[7]);
                                    AppState.iconVisible = false;
                                    return;
                                }
                            }
                        }
                    }

                    if (thisThread != owner.loadThread) {
                        return;
                    }

                    if (AppState.deferMessages ||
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
                        owner.timer = new Timer();
                        owner.timer.schedule(timeoutTask, 30000L);

                        if (thisThread != owner.loadThread) {
                            return;
                        }

                    	if (AppState.displayMode == 2) {
                            owner.singerImage = null;
                            SingerImageLoader.clearCache();
                        }

                        owner.downloader.fetch(link.name, AppState.accessPoint);
                        if (thisThread != owner.loadThread) {
                            return;
                        }
                        // The download has ended, so its timeout must not fire on a later one.
                        owner.timer.cancel();
                        owner.timer = null;

                        if (owner.downloader.isLoaded()) {
                            downloadedData = owner.downloader.getData();

                            owner.downloader.close3();

                            imageData = owner.decoder.decode( downloadedData );
                            owner.singerImage = Image.createImage(imageData, 0, imageData.length);
                            if (AppState.displayMode != 2) {
                                SingerImageLoader.clearCache();
                            }
                            AppState.repaintNeeded = true;
                            owner.singerName = singerName;
                            AppState.fullRepaint = true;
                            if (thisThread == owner.loadThread) {
                                if (AppState.plainFileNames) {
                                    owner.imagePath = AppState.rootPath + "MusicBox/singerres/" +
                                        singerName + ext;
                                } else {
                                    owner.imagePath = AppState.rootPath + "MusicBox/singerres/" +
                                        AppUtils.toCharCodes(singerName) + ext;
                                }    
                                FileUtil.writeFile(owner.imagePath, downloadedData);
                                owner.loaded = true;
                                AppState.singerVisible = true;
                            } else {
                                return;
                            }
                        } else {
                            if (AppState.deferMessages) {
                                AppState.singerMessage = AppState.messages[8];
                            } else {
                                MessageBox.show(AppState.messages[8]);
                            }
                        }
                    } catch (NullPointerException ex) {
                        Resources.setDefaultImage(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.singerDone = true;
                        AppState.iconVisible = false;
                        return;
                    } catch (OutOfMemoryError ex) {
                        Resources.setDefaultImage(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.singerDone = true;
                        AppState.iconVisible = false;
                        return;
                    } catch (Exception ex) {
                        Resources.setDefaultImage(true);
                        MessageBox.show(AppState.messages[7]);
                        AppState.singerDone = true;
                        AppState.iconVisible = false;
                        return;
                    }
                }
                break;

            case 1:
                if (AppState.deferMessages) {
                    AppState.singerMessage = AppState.messages[23];
                } else {
                    MessageBox.show(AppState.messages[23]);
                }
                break;

            default:
                // 其他错误
                if (AppState.deferMessages) {
                    AppState.singerMessage = singerVo.getMessage();
                } else {
                    MessageBox.show(singerVo.getMessage());
                }
                break;
            }
        }

        AppState.singerDone = true;
        AppState.iconVisible = false;
    }
}
