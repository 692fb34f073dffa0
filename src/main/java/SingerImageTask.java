/*
 * Finds a singer image for a song. It asks the server for singer info through the owner, records
 * the user id and any update notice, then picks one returned image link at random. It stores the
 * description and singer name on the song and indexes it. Unless told to skip, it looks for a
 * cached file under rootPath/MusicBox/singerres/ before downloading, decoding, showing and caching
 * the image. Only the thread registered as owner.loadThread does any work, and checks after each
 * slow step end a superseded task early. Progress is reported through AppUtils.setState 0, 1 and
 * 2.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Image;

final class SingerImageTask
    implements Runnable {
    final SingerImageLoader owner;
    private final LibrarySong request;
    private final MusicPlayer store;
    /**
     * When true, the cached-file lookup is skipped and a found link goes straight to download.
     */
    private final boolean checkLocal;

	SingerImageTask(SingerImageLoader owner, LibrarySong request, MusicPlayer store, boolean checkLocal) {
		this.owner = owner;
		this.request = request;
		this.store = store;
		this.checkLocal = checkLocal;
	}

	public final void run() {
        Thread thisThread;
        SingerResponse singerReply;
        LinkItem link;
        int imageCount;
        int imageIndex;
        String singerName;
        InputStream inputStream = null;
        byte[] imageData;
        byte[] downloadedData;

        // Loading mode and the busy icon are set before the lock is taken, so they are set even
        // when this task proves stale.
        AppState.loadMode = 1;
        AppState.iconVisible = true;

        thisThread = Thread.currentThread();
        // Holding the load-thread object's lock for the whole run serialises the tasks that use
        // it. A task whose thread is no longer owner.loadThread returns at once.
        synchronized (owner.loadThread) {
            if (thisThread != owner.loadThread) {
                return;
            }

            if (AppState.deferMessages || AppState.loadMode == 1) {
                AppUtils.setState(0);
            }

            // A null reply means the request failed. The error is reported only when a downloader
            // exists, and is held in singerMessage instead of a message box when deferMessages is
            // set.
            singerReply = owner.fetchSingerInfo(request);
            if (singerReply == null) {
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

            ApiHelper.setIdUser(singerReply.getUserId());
            // updateNotified limits notice handling to the first notice. Type 1 shows update popup
            // 17, and type 2 also sets forceUpdate.
            if (singerReply.getNotice() != null &&
                !AppState.updateNotified) {
                if (singerReply.getNoticeType() == 1) {
                    AppState.updateText = singerReply.getNotice();
                    AppState.updateNotified = true;
                    AppState.popups.showPreset(17);
                } else if (singerReply.getNoticeType() == 2) {
                    AppState.forceUpdate = true;
                    AppState.updateText = singerReply.getNotice();
                    AppState.updateNotified = true;
                    AppState.popups.showPreset(17);
                }

                // forceUpdate may also have been set earlier; either way the task stops here and
                // leaves singerDone unchanged.
                if (AppState.forceUpdate) {
                    AppState.iconVisible = false;
                    return;
                }
            }

            if (AppState.deferMessages || AppState.loadMode == 1) {
                AppUtils.setState(1);
            }

            // Result 100 ends with no image and no message, 0 takes the image path, 1 reports
            // messages[23], and any other value reports the server's own message.
            switch (singerReply.getResult()) {
            case 100:
                break;

            case 0:
                if (thisThread != owner.loadThread) {
                    return;
                }

                imageCount = singerReply.getLinkCount();
                // The unsigned shift clears the sign bit, so the remainder is never negative. For
                // example, nextInt 9 gives 4, and with 3 links 4 % 3 picks link 1. At least one
                // link is needed for the division.
                imageIndex = (owner.random.nextInt()
                    >>> 1) % imageCount;

                link = singerReply.getLink(imageIndex);
                // A link without a name ends the success case with no image.
                if (link.name != null) {
                    singerName = AppUtils.getBaseName(link.name);

                    System.out.println("" + singerReply.getDescription());

                    request.setDescription( singerReply.getDescription() );

                    request.setSingerName(singerName);

                    store.addToArtistIndex(request);

                    if (checkLocal == false) {
                        // Extensions are tried in array order and the first existing file is used.
                        for (int i = 0; i < AppState.imageExtensions.length; ++ i) {
                            // plainFileNames chooses the raw singer name or its toCharCodes form.
                            // The download path saves with the same rule, so a saved image is
                            // found here next time.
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
                                    // In display mode 2, the current image and the cache are
                                    // dropped before decoding. In other modes the cache is cleared
                                    // only after the new image exists.
                                    if (AppState.displayMode == 2) {
                                    	owner.singerImage = null;
                                        SingerImageLoader.clearCache();
                                    }

                                    // .jpg files become an Image directly. Any other extension
                                    // holds bytes that owner.decoder must turn into image data
                                    // first.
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
                                        // readFile reports the file length in fileSize[0], which
                                        // sizes the buffer that readFully must fill completely.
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

                    // State 2 marks the move from the local lookup to downloading.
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
                        // The name is split at the last '/' and the last '.'. For example,
                        // "a/b/Name.jpg" gives index 4, path "a/b/", name "Name" and ext ".jpg". A
                        // name without a dot throws, and the generic catch below handles it.
                        index = link.name.lastIndexOf('/') + 1;
                        path = link.name.substring(0, index);
                        name = link.name.substring(index,
                            link.name.lastIndexOf('.'));
                        ext = link.name.substring(link.name.lastIndexOf('.'));

                        // Only the file-name part is URL-encoded as UTF-8, so path separators and
                        // the extension stay as they are.
                        link.name = path + UrlEncoder.encode(name, "UTF-8") + ext;
                        SingerImageLoader.log("" + link.name);

                        // After 30 seconds the timeout task disconnects the downloader, so a
                        // stalled fetch cannot hold this thread indefinitely.
                        SingerImageTimeoutTask timeoutTask = new SingerImageTimeoutTask(this);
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

                        // isLoaded tells whether the fetch produced data. If not, messages[8] is
                        // reported and the run ends normally.
                        if (owner.downloader.isLoaded()) {
                            downloadedData = owner.downloader.getData();

                            owner.downloader.disconnect();

                            // The bytes are decoded for display, but they are written to the cache
                            // below exactly as received.
                            imageData = owner.decoder.decode( downloadedData );
                            owner.singerImage = Image.createImage(imageData, 0, imageData.length);
                            if (AppState.displayMode != 2) {
                                SingerImageLoader.clearCache();
                            }
                            AppState.repaintNeeded = true;
                            owner.singerName = singerName;
                            AppState.fullRepaint = true;
                            // Only the task that is still current writes the cache file and marks
                            // the image as loaded and visible.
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
                    AppState.singerMessage = singerReply.getMessage();
                } else {
                    MessageBox.show(singerReply.getMessage());
                }
                break;
            }
        }

        // The common ending marks the singer step done and hides the busy icon.
        AppState.singerDone = true;
        AppState.iconVisible = false;
    }
}
