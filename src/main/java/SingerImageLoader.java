/*
 * Finds and shows a singer picture for a song and reports progress through Globals flags.
 * loadSingerImage looks for a local file under MusicBox/singerres named after the song's singer,
 * or after the part of the file name before a separator, and decodes the first one it finds.
 * startLoad may instead launch a SingerImageTask thread. fetchSingerInfo requests singer data from
 * the server and parses the reply. loaded and singerName remember the last success so the same
 * singer is not reloaded, and reset or cancel clear that state.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Image;

public final class SingerImageLoader {
	/**
	 * Name of the last singer handled, whether or not a picture was found; later requests are
	 * compared against it.
	 */
	String singerName = "";
	Image singerImage = null;
	String imagePath;
	boolean loaded = false;
	Thread loadThread;
	Timer timer;
	Random random;
	ByteDecoder decoder;
	private SingerResponseParser parser;
	HttpFetcher downloader;

	public SingerImageLoader() {
		parser = new SingerResponseParser();
		random = new Random(System.currentTimeMillis());
		downloader = new HttpFetcher();
		decoder = new ByteDecoder();
	}

	public final Image getImage() {
		return singerImage;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Both branches clear the same state; they differ only in whether the image is dropped before
	 * or after the default image is applied.
	 */
	public final void reset(boolean releaseResources) {
		loaded = false;
		Globals.singerVisible = false;
		singerName = "";
		if (Globals.displayMode == 2) {
			singerImage = null;
			if (releaseResources) {
				Resources.setDefaultImage(releaseResources);
			}
		} else {
			if (releaseResources) {
				Resources.setDefaultImage(releaseResources);
			}
			singerImage = null;
		}
	}

	public final boolean loadSingerImage(LibrarySong song) {
		if (song == null)
			return false;
		String name = song.getSingerName();
		if (name != null) {
			log("已存在歌手信息:" + name);
			if (loaded && name.equals(singerName)) {
				Globals.singerDone = true;
				loaded = true;
				Globals.singerVisible = true;
				Globals.repaintNeeded = true;
				return true;
			}
			loaded = false;
			Globals.singerVisible = false;
			Globals.repaintNeeded = true;
			singerImage = null;
			int length = Globals.imageExtensions.length;
			for (int i = 0; i < length; i++) {
				// Globals.plainFileNames picks between the plain name and its AppUtils.toCharCodes form in the
				// path.
				if (Globals.plainFileNames) {
					imagePath = Globals.rootPath + "MusicBox/singerres/"
							+ name
							+ Globals.imageExtensions[i];
				} else {
					imagePath = Globals.rootPath + "MusicBox/singerres/"
							+ AppUtils.toCharCodes(name)
							+ Globals.imageExtensions[i];
				}
				if (FileUtil.fileExists(imagePath)) {
					log("找到歌手头像!");
					try {
						clearCache();
						// Any extension other than .jpg is read whole into memory and passed
						// through decoder.decode before Image.createImage; .jpg files are decoded
						// straight from the stream.
						if (!Globals.imageExtensions[i].toLowerCase().equals(".jpg")) {
							int[] fileInfo = new int[1];
							InputStream inputStream;
							if ((inputStream = FileUtil.readFile(imagePath,
									fileInfo)) == null) {
								Resources.setDefaultImage(true);
								MessageBox.show(Globals.messages[7]);
								return false;
							}
							// readFile reports the byte count in fileInfo[0], which sizes the
							// read.
							byte[] data = new byte[fileInfo[0]];
							new DataInputStream(inputStream).readFully(data);
							inputStream.close();
							byte[] decoded = decoder.decode(data);
							singerImage = Image.createImage(decoded, 0,
									decoded.length);
						} else {
							InputStream inputStream;
							if ((inputStream = FileUtil.readFile(imagePath,
									null)) == null) {
								Resources.setDefaultImage(true);
								MessageBox.show(Globals.messages[7]);
								return false;
							}
							singerImage = Image.createImage(inputStream);
							inputStream.close();
						}

						loaded = true;
						Globals.singerVisible = true;
						Globals.fullRepaint = true;
						singerName = name;
						Globals.repaintNeeded = true;
						Globals.singerDone = true;
						return true;
					} catch (Exception e) {
						Resources.setDefaultImage(true);
						MessageBox.show(Globals.messages[7]);
						return false;
					}
				}
				log("没找到歌手头像!");
			}
			// Nothing found: the default image is applied only when the singer changes, so
			// repeated calls for the same singer do not re-apply it.
			if (!singerName.equals(name)) {
				singerName = name;
				Resources.setDefaultImage(true);
			}
		} else {
			singerImage = null;
			log("通过文件名获取歌手名");
			String fileName = AppUtils.getBaseName(song
					.getFileName());

			// The singer is taken as the text before the first ASCII hyphen, else a full-width
			// hyphen, else a space: "Singer - Title" gives "Singer". With none of these the lookup
			// is skipped and the whole base name is kept as singerName.
			int index = fileName.indexOf('-');
			if (index == -1) {
				index = fileName.indexOf('－');
			}
			if (index == -1) {
				index = fileName.indexOf(' ');
			}
			if (index != -1) {
				fileName = fileName.substring(0, index).trim();
				int length = Globals.imageExtensions.length;
				for (int i = 0; i < length; i++) {
					if (Globals.plainFileNames) {
						imagePath = Globals.rootPath + "MusicBox/singerres/" + fileName
								+ Globals.imageExtensions[i];
					} else {
						imagePath = Globals.rootPath + "MusicBox/singerres/"
								+ AppUtils.toCharCodes(fileName)
								+ Globals.imageExtensions[i];
					}
					if (FileUtil.fileExists(imagePath)) {
						log("找到歌手头像!");
						try {
							clearCache();
							// Here the choice goes by position, not by name: the first extension
							// is read straight from the stream, and every other one goes through
							// decoder.decode.
							if (i == 0) {
								InputStream inputStream;
								if ((inputStream = FileUtil.readFile(imagePath,
										null)) == null) {
									Resources.setDefaultImage(true);
									MessageBox.show(Globals.messages[7]);
									return false;
								}
								singerImage = Image.createImage(inputStream);
								inputStream.close();
							} else {
								int[] fileInfo = new int[1];
								InputStream inputStream;
								if ((inputStream = FileUtil.readFile(imagePath,
										fileInfo)) == null) {
									Resources.setDefaultImage(true);
									MessageBox.show(Globals.messages[7]);
									return false;
								}
								byte[] data = new byte[fileInfo[0]];
								new DataInputStream(inputStream).readFully(data);
								inputStream.close();
								byte[] decoded = decoder.decode(data);
								singerImage = Image.createImage(decoded, 0,
										decoded.length);
							}
							loaded = true;
							Globals.singerVisible = true;
							Globals.fullRepaint = true;
							singerName = fileName;
							Globals.repaintNeeded = true;
							Globals.singerDone = true;
							return true;
						} catch (OutOfMemoryError e) {
							Resources.setDefaultImage(true);
							MessageBox.show(Globals.messages[7]);
							return false;
						} catch (Exception e) {
							Resources.setDefaultImage(true);
							MessageBox.show(Globals.messages[7]);
							return false;
						}
					}
				}
			}
			 if (!singerName.equals(fileName)) {
				singerName = fileName;
				Resources.setDefaultImage(true);
			}
		}
		Globals.repaintNeeded = true;
		return false;
	}

	/**
	 * Shows an update notice when forceUpdate is set. Otherwise it marks the step done without a
	 * network load, unless autoDownload and autoConnect are both set or the load is manual. In
	 * those cases it runs SingerImageTask on a maximum-priority thread.
	 */
	public final void startLoad(MusicPlayer player, LibrarySong song,
			boolean manualLoad) {
		if (song == null)
			return;
		// Messages of an automatic load wait for MainCanvas, as the lyrics engine's do.
		Globals.deferMessages = !manualLoad;
		loaded = false;
		Globals.singerVisible = false;
		Globals.repaintNeeded = true;
		if (Globals.autoDownload && Globals.autoConnect || manualLoad) {
			if (Globals.forceUpdate) {
				MessageBox.show("请及时更新软件");
				return;
			}
		} else {
			Globals.singerDone = true;
			Globals.singerVisible = true;
			Globals.repaintNeeded = true;
			return;
		}
		loadThread = new Thread(new SingerImageTask(this, song, player, manualLoad));
		if (loadThread != null) {
			loadThread.setPriority(Thread.MAX_PRIORITY);
			loadThread.start();
		}
	}

	/**
	 * synchronized, so each loader runs one request at a time. When the song lacks a singer name
	 * or hash, both come from the fallback fields and the request is flagged as not simple.
	 * Returns null if no stream opens or anything throws, and the downloader is disconnected
	 * either way.
	 */
	synchronized SingerResponse fetchSingerInfo(LibrarySong song) {
		InputStream stream = null;
		SingerResponse result = null;
		boolean isSimpleRequest = true;
		String fileName = song.getFileName();
		String singerName = song.getSingerName();
		String hash = song.getHash();

		if (singerName == null || hash == null) {
			singerName = song.fallbackSinger;
			hash = song.fallbackHash;
			isSimpleRequest = false;
		}
		String url = ApiHelper.buildSingerUrl(
				AppUtils.getBaseName(fileName), singerName, hash,
				23200, Globals.screenWidth, Globals.screenHeight, isSimpleRequest);
		log(url);
		try {
			stream = downloader.openRangeStream(url, 0L,
					null, Globals.accessPoint);
			if (stream != null) {
				log("解析XML");
				parser.parse(stream);
				result = parser.getResult();
				stream.close();
			} else {
				log("连接失败");
			}
		} catch (Exception e) {
			if (downloader != null) {
				downloader.disconnect();
			}
			return result;
		}
		if (downloader != null) {
			downloader.disconnect();
		}
		return result;

	}

	/**
	 * Stops the timer, disconnects the downloader and forgets the thread reference; the thread
	 * itself is not interrupted.
	 */
	public final void cancel() {
		AppUtils.resetPending();
		MessageBox.dismiss();
		Globals.pendingSinger = "";
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (downloader != null) {
			downloader.disconnect();
		}
		if (loadThread != null) {
			loadThread = null;
		}
		Globals.iconVisible = false;
		Globals.singerDone = false;
	}

	static void clearCache() {
		Resources.cachedData = null;
		Resources.cachedKey = null;
	}

	static void log(String msg) {
		System.out.println("@Singer - " + msg);
	}
}
