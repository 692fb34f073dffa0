/*
 * Downloads lyrics for one song in the background and hands them to the owner. run first gets an
 * answer from LyricsEngine.requestLyrics and handles any update notice in it. It then acts on the
 * status: for status 0 it rewrites the returned address, fetches the file under a 30-second timer,
 * saves it into the shared lyrics folder or beside the song, and passes the saved path to the
 * owner for loading. The task keeps working only while its thread is the owner's lyricsThread, and
 * it reports through shared AppState flags and messages rather than a return value.
 */
import java.util.Timer;

/**
 * Runnable meant to run on the thread held in owner.lyricsThread; once that field points at
 * another thread, the ownership checks inside run make this task stop at its next check.
 */
final class LyricsDownloadTask implements Runnable {
    /**
     * Package-visible, unlike the other fields; run reads the owner's lyricsThread, timeoutTimer
     * and downloader through it.
     */
    final LyricsEngine owner;
    private final LibrarySong song;
    /**
     * 0 fetches krc only, 2 tries krc and falls back to lrc, and any other value fetches lrc only.
     */
    private final int format;
    /**
     * Mode 0 refuses to download while AppState.networkEnabled is false, and mode 2 saves the file
     * without loading it; other values download and load.
     */
    private final int mode;
    /**
     * Sent as the i parameter of the download address after AppUtils.formatId.
     */
    private final long songId;

    LyricsDownloadTask(LyricsEngine owner, LibrarySong song, int format, int mode, long songId) {
        this.owner = owner;
        this.song = song;
        this.format = format;
        this.mode = mode;
        this.songId = songId;
    }

    public final void run() {
        AppState.iconVisible = true;
        // The counter is reset before the state checks below, which set a state only while
        // messages are deferred or the counter is still zero.
        AppState.lyricsRequestCount = 0;
        Thread currentThread = Thread.currentThread();
        // A task whose thread is no longer the owner's lyricsThread has been superseded and stops
        // before any request.
        if (currentThread != this.owner.lyricsThread) {
            return;
        }
        synchronized (this.owner.lyricsThread) {
            if (AppState.deferMessages || AppState.lyricsRequestCount == 0) {
                AppUtils.setState(0);
            }
            // A null response skips all handling and goes straight to the closing flags.
            LyricsResponse response = LyricsEngine.requestLyrics(this.owner, this.song);
            if (response != null) {
                LyricsEngine.log("获取列表成功");
                ApiHelper.setIdUser(response.getIdUserValue());
                // Once updateNotified is set, later notices are skipped. Type 1 only shows the
                // notice, type 2 also sets forceUpdate, and any other type is ignored.
                if (response.getNotice() != null && !AppState.updateNotified) {
                    if (response.getNoticeType() == 1) {
                        AppState.updateText = response.getNotice();
                        AppState.updateNotified = true;
                        AppState.popups.showPreset(17);
                    } else if (response.getNoticeType() == 2) {
                        AppState.forceUpdate = true;
                        AppState.updateText = response.getNotice();
                        AppState.updateNotified = true;
                        AppState.popups.showPreset(17);
                    }
                    // A forced update stops the task here, before any download, and leaves
                    // lyricsUpdated unset.
                    if (AppState.forceUpdate) {
                        AppState.iconVisible = false;
                        return;
                    }
                }
                if (AppState.deferMessages || AppState.lyricsRequestCount == 0) {
                    AppUtils.setState(2);
                }
                switch (response.getStatus()) {
                    case 0:
                        // Ownership is checked again after the network request, since the owner
                        // may have moved to another thread while it ran.
                        if (currentThread != this.owner.lyricsThread) {
                            return;
                        }
                        LyricsEngine.log(new StringBuffer("下载地址:").append(response.getUrl()).toString());
                        // A null address ends status 0 without a message.
                        if (response.getUrl() != null) {
                            boolean useKrc = false;
                            if (this.format == 0 || this.format == 2) {
                                useKrc = true;
                            }
                            String savedPath;
                            // Each pass tries one format; a failed krc pass under format 2 loops
                            // again with useKrc false, and every other outcome breaks out or
                            // returns.
                            while (true) {
                                // Both candidate paths keep the song's file name with the lyrics
                                // extension: one sits beside the song, the other in the lyrics
                                // folder under rootPath.
                                String localPath = AppUtils.replaceExtension(this.song.getPath(), useKrc ? "krc" : "lrc");
                                String lyricsDirPath = AppUtils.replaceFileName(localPath, new StringBuffer(String.valueOf(AppState.rootPath)).append("MusicBox/lyrics/").toString());
                                if (this.mode == 0 && !AppState.networkEnabled) {
                                    if (AppState.deferMessages) {
                                        AppState.lyricsMessage = AppState.messages[9];
                                    } else {
                                        MessageBox.show(AppState.messages[9]);
                                    }
                                    AppState.iconVisible = false;
                                    return;
                                }
                                if (currentThread != this.owner.lyricsThread) {
                                    return;
                                }
                                try {
                                    LyricsEngine.log("联网下载歌词");
                                    // The timer is kept on the owner, and every exit from this try
                                    // cancels and nulls it, including the krc retry, so each pass
                                    // starts a fresh 30-second limit.
                                    LyricsTimeoutTask timeoutTask = new LyricsTimeoutTask(this);
                                    this.owner.timeoutTimer = new Timer();
                                    this.owner.timeoutTimer.schedule(timeoutTask, 30000L);
                                    int lastIndexOf = response.getUrl().lastIndexOf('=');
                                    int dotIndex = response.getUrl().lastIndexOf('.');
                                    String prefix = response.getUrl().substring(0, lastIndexOf + 1);
                                    String encode = UrlEncoder.encode(response.getUrl().substring(lastIndexOf + 1, dotIndex), "UTF-8");
                                    String extension = response.getUrl().substring(dotIndex);
                                    String idParam = new StringBuffer("&i=").append(AppUtils.formatId(this.songId)).toString();
                                    String krcParam = new StringBuffer("&k=").append(useKrc ? 1 : 0).toString();
                                    String requestUrl = new StringBuffer(String.valueOf(prefix)).append(encode).append(extension).append(idParam).append(krcParam).toString();
                                    LyricsEngine.log(new StringBuffer("联网下载:").append(requestUrl).toString());
                                    // The outcome is read back from the same downloader object
                                    // through isLoaded and getData.
                                    LyricsEngine.getDownloader(this.owner).fetch(requestUrl, AppState.accessPoint);
                                    if (LyricsEngine.getDownloader(this.owner).isLoaded()) {
                                        LyricsEngine.log("下载歌词成功!");
                                        // Saves into the shared lyrics directory when the data folder
                                        // exists. If that write fails, or the directory is absent,
                                        // the file goes next to the song instead.
                                        if (FileUtil.fileExists(new StringBuffer(String.valueOf(AppState.rootPath)).append("MusicBox/data/").toString())) {
                                            if (!AppState.plainFileNames) {
                                                lyricsDirPath = AppUtils.buildPathName(lyricsDirPath, true);
                                            }
                                            // krc data is written as fetched; lrc data is first
                                            // decoded with the platform default charset and
                                            // converted by toLyricsBytes.
                                            if (FileUtil.writeFile(lyricsDirPath, useKrc ? LyricsEngine.getDownloader(this.owner).getData() : LyricsEngine.toLyricsBytes(new String(LyricsEngine.getDownloader(this.owner).getData())))) {
                                                savedPath = lyricsDirPath;
                                            } else {
                                                if (!AppState.plainFileNames) {
                                                    localPath = AppUtils.buildPathName(localPath, true);
                                                }
                                                FileUtil.writeFile(localPath, useKrc ? LyricsEngine.getDownloader(this.owner).getData() : LyricsEngine.toLyricsBytes(new String(LyricsEngine.getDownloader(this.owner).getData())));
                                                savedPath = localPath;
                                            }
                                        } else {
                                            if (!AppState.plainFileNames) {
                                                localPath = AppUtils.buildPathName(localPath, true);
                                            }
                                            FileUtil.writeFile(localPath, useKrc ? LyricsEngine.getDownloader(this.owner).getData() : LyricsEngine.toLyricsBytes(new String(LyricsEngine.getDownloader(this.owner).getData())));
                                            savedPath = localPath;
                                        }
                                        LyricsEngine.log(new StringBuffer("保存歌词到").append(savedPath).toString());
                                        // Clears the downloader's data and stops the timer before
                                        // leaving the loop with savedPath set.
                                        LyricsEngine.getDownloader(this.owner).clear();
                                        this.owner.timeoutTimer.cancel();
                                        this.owner.timeoutTimer = null;
                                        break;
                                    }
                                    // retry once with the lrc format
                                    if (this.format == 2 && useKrc) {
                                        this.owner.timeoutTimer.cancel();
                                        this.owner.timeoutTimer = null;
                                        useKrc = false;
                                        continue;
                                    }
                                    // Neither format loaded: message 8 is shown or deferred and
                                    // the task ends without marking lyrics updated.
                                    this.owner.timeoutTimer.cancel();
                                    this.owner.timeoutTimer = null;
                                    if (AppState.deferMessages) {
                                        AppState.lyricsMessage = AppState.messages[8];
                                    } else {
                                        MessageBox.show(AppState.messages[8]);
                                    }
                                    AppState.iconVisible = false;
                                    return;
                                } catch (NullPointerException e) {
                                    if (this.owner.timeoutTimer != null) {
                                        this.owner.timeoutTimer.cancel();
                                        this.owner.timeoutTimer = null;
                                    }
                                    if (LyricsEngine.getDownloader(this.owner) != null) {
                                        LyricsEngine.getDownloader(this.owner).disconnect();
                                    }
                                    AppState.iconVisible = false;
                                    return;
                                } catch (Exception e2) {
                                    if (this.owner.timeoutTimer != null) {
                                        this.owner.timeoutTimer.cancel();
                                        this.owner.timeoutTimer = null;
                                    }
                                    if (LyricsEngine.getDownloader(this.owner) != null) {
                                        LyricsEngine.getDownloader(this.owner).disconnect();
                                    }
                                    if (AppState.deferMessages) {
                                        AppState.lyricsMessage = AppState.messages[8];
                                    } else {
                                        MessageBox.show(AppState.messages[8]);
                                    }
                                    AppState.iconVisible = false;
                                    return;
                                }
                            }
                            // savedPath is definitely assigned here, because the loop only exits
                            // through the success break. Mode 2 stops after saving; the others
                            // load the file with Resources.lyricColors[2] and 20.
                            if (this.mode != 2) {
                                this.owner.loadLyrics(savedPath, Resources.lyricColors[2], 20);
                            }
                        }
                        break;
                    // Status 1 shows a fixed message, status 100 is silent, and any other status
                    // shows the server's message. Messages are deferred to AppState.lyricsMessage when
                    // deferMessages is set.
                    case 1:
                        if (AppState.deferMessages) {
                            AppState.lyricsMessage = AppState.messages[25];
                            break;
                        }
                        MessageBox.show(AppState.messages[25]);
                        break;
                    case 100:
                        break;
                    default:
                        if (AppState.deferMessages) {
                            AppState.lyricsMessage = response.getMessage();
                            break;
                        }
                        MessageBox.show(response.getMessage());
                        break;
                }
            }
        }
        // Reached after a null response or any handled status. Every early return skips
        // lyricsUpdated; a replaced task's returns also leave iconVisible as it is.
        AppState.lyricsUpdated = true;
        AppState.iconVisible = false;
    }
}
