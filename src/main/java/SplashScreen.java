/*
 * Drives the start-up splash and, through it, the application's staged initialisation. State 1
 * shows a logo and counts ticks; state 2 begins after more than 30 ticks when networking is
 * enabled, or when a player reports end of media. In state 2 each tick runs one loading step
 * chosen by lineIndex: stored settings, storage folders and the version check, resources, language
 * and theme, and finally restoring the library and playback. Meanwhile paintText shows the
 * matching line read from lang/logo.txt. start must be called first, then tick repeatedly, with
 * the paint methods called between ticks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class SplashScreen implements PlayerListener {
	private MusicPlayer host;
	private int width;
	private int height;
	/**
	 * 0 before start, 1 while the logo shows, 2 while loading.
	 */
	private int state;
	private Image logoImage;
	private int stateTicks;
	/**
	 * Serves as both the current loading step and the index of the splash line on display.
	 */
	private int lineIndex;
	/**
	 * Static, so the lines are read once and shared by every instance.
	 */
	private static String[] lines;

	public SplashScreen(MusicPlayer host) {
		this.host = host;
		this.width = AppState.screenWidth;
		this.height = AppState.screenHeight;
	}

	public final void start() {
		if (lines == null) {
			// Lines are split on '\r'.
			lines = Resources.readLines("lang/logo.txt", '\r');
		}
		this.setState(1);
	}

	/**
	 * Releases the current state's image but leaves the state value unchanged.
	 */
	public final void reset() {
		this.releaseState(this.state);
	}

	public final void paintBackground(Graphics graphics) {
		graphics.setColor(16777215);
		// The clip is reset to the whole screen before the white fill, so earlier clipping cannot
		// leave parts unpainted.
		graphics.setClip(0, 0, this.width, this.height);
		graphics.fillRect(0, 0, this.width, this.height);
		switch (this.state) {
		case 1: {
			graphics.drawImage(this.logoImage, 0, 0, 20);
			break;
		}
		}
	}

	public final void paintText(Graphics graphics) {
		switch (this.state) {
		case 1: {
			return;
		}
		case 2: {
			if (lines != null) {
				// Lines are drawn at the bottom centre (anchor 33 = BOTTOM|HCENTER), black on the
				// white background.
				if (this.lineIndex < lines.length) {
					graphics.setColor(0);
					graphics.setFont(Resources.fonts[26]);
					graphics.drawString(lines[this.lineIndex], this.width >> 1,
							this.height, 33);
				}
			}
			break;
		}
		}
	}

	public final void tick() {
		switch (this.state) {
		case 1: {
			// The post-increment compares before counting, so the check first passes on the 32nd
			// tick; without networking the logo stays and the ticks keep counting.
			if (this.stateTicks++ > 30 && AppState.networkEnabled) {
				this.setState(2);
				break;
			}
			break;
		}
		case 2: {
			// one loading step per tick while the splash text advances
			switch (this.lineIndex) {
			case 0: {
				SettingsStore.loadSettings();
				SettingsStore.loadLastPlayback();
				SettingsStore.loadSignCheck();
				// If the record store exists, record 1 is read as a boolean followed by an int;
				// otherwise the current defaults are written in the same order. Both sides must
				// keep that order.
				final SettingRecord fontRecord = new SettingRecord("font");
				if (fontRecord.exists()) {
					try {
						final RecordStore store = RecordStore.openRecordStore(
								fontRecord.storeName, false);
						final DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(store.getRecord(1)));
						AppState.lyricBold = in.readBoolean();
						AppState.lyricFontSize = in.readInt();
						in.close();
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					final boolean customFont = AppState.lyricBold;
					final int fontSize = AppState.lyricFontSize;
					try {
						final RecordStore store = RecordStore.openRecordStore(
								fontRecord.storeName, true);
						final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						final DataOutputStream out = new DataOutputStream(bytesOut);
						out.writeBoolean(customFont);
						out.writeInt(fontSize);
						final byte[] data = bytesOut.toByteArray();
						out.close();
						store.addRecord(data, 0, data.length);
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The automatic setting is a single boolean stored in record 1.
				final AutoSetting autoSetting = new AutoSetting("automatic");
				if (autoSetting.exists()) {
					try {
						final RecordStore store = RecordStore.openRecordStore(
								autoSetting.storeName, false);
						final DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(store.getRecord(1)));
						AppState.autoConnect = in.readBoolean();
						in.close();
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					final boolean autoUpdate = AppState.autoConnect;
					try {
						final RecordStore store = RecordStore.openRecordStore(
								autoSetting.storeName, true);
						final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						final DataOutputStream out = new DataOutputStream(bytesOut);
						out.writeBoolean(autoUpdate);
						final byte[] data = bytesOut.toByteArray();
						out.close();
						store.addRecord(data, 0, data.length);
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The alarm record is a boolean, a long and two ints, read and written in the same
				// order.
				final AlarmSetting alarmRecord = new AlarmSetting(
						"alarmClock");
				if (alarmRecord.exists()) {
					try {
						final RecordStore store = RecordStore.openRecordStore(
								alarmRecord.storeName, false);
						final DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(store.getRecord(1)));
						AppState.alarmEnabled = in.readBoolean();
						AppState.alarmTime = in.readLong();
						AppState.alarmHour = in.readInt();
						AppState.alarmMinute = in.readInt();
						in.close();
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					final boolean alarmEnabled = AppState.alarmEnabled;
					final long alarmTime = AppState.alarmTime;
					final int alarmMode = AppState.alarmHour;
					final int alarmOption = AppState.alarmMinute;
					try {
						final RecordStore store = RecordStore.openRecordStore(
								alarmRecord.storeName, true);
						final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
						final DataOutputStream out = new DataOutputStream(bytesOut);
						out.writeBoolean(alarmEnabled);
						out.writeLong(alarmTime);
						out.writeInt(alarmMode);
						out.writeInt(alarmOption);
						final byte[] data = bytesOut.toByteArray();
						out.close();
						store.addRecord(data, 0, data.length);
						store.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after the font record is loaded so the stored size is the one applied.
				SettingsScreen.applyFontSize();
				final String s = "UTF-8";
				// Any exception in this block is swallowed, so a failure only skips the date
				// check.
				try {
					final Calendar instance = Calendar.getInstance(TimeZone
							.getDefault());
					final String string = String.valueOf(instance.get(Calendar.YEAR));
					// Month is 0-based, hence the +1. Month and day are padded to two digits, so
					// 2024-1-15 gives "20240115" and 2024-11-5 "20241105".
					final String monthDigits = (instance.get(Calendar.MONTH) < 9 ? "0" : "") + (instance.get(Calendar.MONTH) + 1);
					final String dayDigits = (instance.get(Calendar.DATE) < 10 ? "0" : "") + instance.get(Calendar.DATE);
					final String todayDate = String.valueOf(string) + monthDigits
							+ dayDigits;
					// When the stored date is today the file is kept. Otherwise music.db is
					// deleted and recreated, holding the tag, a length and today's date as UTF-8
					// bytes.
					if (todayDate.equals(readStoredDate())) {
						System.out.println("当天的!!!!");
					} else {
						final String musicDbPath = String
								.valueOf(AppState.rootPath) + "MusicBox/data/"
								+ "music.db";
						System.out.println(musicDbPath);
						new FileUtil();
						FileUtil.deleteFile(musicDbPath);
						System.out.println("删除!!!!");
						FileUtil.createDirectory(String
								.valueOf(AppState.rootPath) + "MusicBox/data/");
						FileUtil.createFile(musicDbPath);
						final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// The two-character tag encodes to 6 UTF-8 bytes, which is the tag size
						// readStoredDate reads.
						byteArrayOutputStream.write("时间".getBytes(s));
						final byte[] bytes = todayDate.getBytes(s);
						byteArrayOutputStream.write(AppUtils.toBytes(bytes.length));
						byteArrayOutputStream.write(bytes);
						FileUtil.writeFile(musicDbPath,
								byteArrayOutputStream.toByteArray());
						byteArrayOutputStream.close();
						System.out.println("创建并写入!!!!");
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 1: {
				// The storage root is chosen before any folder is created. The three subfolders
				// are created only when creating MusicBox/ reports success.
				AppUtils.selectStorageRoot();
				this.host.ensureDirectories();
				new FileUtil();
				if (FileUtil.createDirectory(String
						.valueOf(AppState.rootPath) + "MusicBox/")) {
					FileUtil.createDirectory(String.valueOf(AppState.rootPath)
							+ AppState.musicDirName);
					FileUtil.createDirectory(String.valueOf(AppState.rootPath)
							+ AppState.lyricDirName);
					FileUtil.createDirectory(String.valueOf(AppState.rootPath)
							+ AppState.imageDirName);
				}
				// The version check and deviceSign both depend on networking being enabled.
				if (AppState.networkEnabled) {
					SettingsStore.checkVersion();
					AppState.deviceSign = ApiHelper
							.decodeBase31(ApiHelper.getUid(), 31);
				}
				break;
			}
			case 2: {
				// Resources load one step before language, images and theme, which run on the next
				// tick.
				Resources.loadResources();
				break;
			}
			case 3: {
				Resources.loadLanguage(AppState.langDir);
				Resources.loadImages(AppState.langDir);
				Painter.applyTheme(AppState.colorTheme);
				Resources.setDefaultImage(true);
				break;
			}
			case 4: {
				new PathEncoder().apply();
				// Without songMode, only the lists are initialised and the main canvas is switched
				// to lastSource and then to state 8.
				if (!AppState.songMode) {
					this.host.initLists();
					KuGouPlayer.mainCanvas.setState(AppState.lastSource);
					KuGouPlayer.mainCanvas.setState(8);
				} else {
					// uiState 2 is painted at once through serviceRepaints, so it shows before the
					// library load blocks this tick.
					AppState.uiState = 2;
					KuGouPlayer.mainCanvas.repaint();
					KuGouPlayer.mainCanvas.serviceRepaints();
					// If no saved library loads, uiState 1 is shown during a full rescan.
					if (!this.host.loadSavedLibrary()) {
						KuGouPlayer.mainCanvas.setState(AppState.lastSource);
						AppState.uiState = 1;
						KuGouPlayer.mainCanvas.repaint();
						KuGouPlayer.mainCanvas.serviceRepaints();
						this.host.rescan();
						AppState.autoPlayed = true;
					} else {
						KuGouPlayer.mainCanvas.setState(AppState.lastSource);
						// A list that cannot be selected, or the audition list, clears the saved
						// track so it is not restored.
						if (!this.host.selectList(AppState.lastList,
								AppState.lastListId)) {
							AppState.playingIndex = -1;
						}
						if ("auditions*".equals(AppState.lastList)) {
							AppState.playingIndex = -1;
						}
						// The saved index must be inside the current list before loadTrack is
						// tried.
						if (AppState.playingIndex >= 0
								&& AppState.playingIndex < this.host
										.getCurrentList().size()) {
							if (this.host.loadTrack(AppState.playingIndex) != 1) {
								// A saved song that can't be loaded is not restored; the screen lastSource opened stays.
								AppState.playingIndex = -1;
							} else {
								// loadTrack has the track ready: play at start starts it, else it waits for the play key.
								if (AppState.autoPlay) {
									this.host.resume();
								}
								// The assignment only runs when displayMode is 0, because ||
								// short-circuits.
								if (AppState.displayMode != 0
										|| (AppState.lyricsFound = AppState.singerLoader.loadSingerImage(this.host.getCurrentSong()))) {
									Resources.setDefaultImage(true);
								}
							}
						}
						AppState.uiState = 0;
						AppState.repaintNeeded = true;
					}
					if (AppState.eqSupported) {
						// Mode 0 turns the equalizer off, modes 1 to 6 use the preset with the
						// same number, and mode 7 applies saved custom bands or falls back to
						// preset 0 when none are saved.
						switch (AppState.equalizerMode) {
						case 0: {
							AppState.equalizer.setEnabled(false);
							break;
						}
						case 1: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(1);
							break;
						}
						case 2: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(2);
							break;
						}
						case 3: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(3);
							break;
						}
						case 4: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(4);
							break;
						}
						case 5: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(5);
							break;
						}
						case 6: {
							AppState.equalizer.setEnabled(true);
							AppState.equalizer.setPreset(6);
							break;
						}
						case 7: {
							AppState.equalizer.setEnabled(true);
							final int[] customEq = SettingsStore.getCustomEq();
							if (customEq == null) {
								AppState.equalizer.setPreset(0);
							} else {
								AppState.equalizer.setBands(customEq);
							}
							break;
						}
						}
					}
					// The background checks run only in songMode with autoConnect set; the version
					// file is root + music folder + "version".
					if (AppState.autoConnect) {
						ApiHelper.startServerSwitch(23200);
						ApiHelper.startNotifyCheck(23200);
						final String versionFile = String
								.valueOf(AppState.rootPath)
								+ AppState.musicDirName + "version";
						new Thread(new SplashLogoLoader(this, versionFile)).start();
						ApiHelper.startUpdateCheck(23200, false);
						AppState.subjectImageChecker.checkDate(false);
					}
				}
				break;
			}
			}
			// The index is capped at the last line so paintText never reads past the array.
			this.lineIndex = Math.min(lines.length - 1, this.lineIndex + 1);
			break;
		}
		}
	}

	/**
	 * Setting the current state again does nothing; otherwise the old state's resources are
	 * released first.
	 */
	public final void setState(final int n) {
		if (n != this.state) {
			this.releaseState(this.state);
			switch (n) {
			case 1: {
				try {
					// A splash image on storage is tried first. If it is missing, or loading
					// throws, the bundled logo for the language folder is used, and logoImage
					// stays null only if that also fails.
					if (ImageHolder.isAvailable()) {
						AppUtils.selectStorageRoot();
						this.logoImage = ImageHolder.load(String
								.valueOf(AppState.rootPath)
								+ "MusicBox/splash/" + "splash_logo.jpg");
					}
					if (this.logoImage == null) {
						this.logoImage = Image.createImage("/"
								+ AppState.langDir + "/kugou_logo.jpg");
					}
				} catch (Exception ex2) {
					try {
						this.logoImage = Image.createImage("/"
								+ AppState.langDir + "/kugou_logo.jpg");
					} catch (IOException ex) {
					}
				}
				this.stateTicks = 0;
				break;
			}
			}
			this.state = n;
		}
	}

	private void releaseState(final int n) {
		switch (n) {
		case 1: {
			this.logoImage = null;
			break;
		}
		}
		// Runs after each release so the dropped image can be collected.
		System.gc();
	}

	@Override
	public final void playerUpdate(final Player player, final String s,
			final Object o) {
		// When playback ends, the player is closed and loading starts if networking is enabled.
		if (s == "endOfMedia") {
			player.close();
			if (AppState.networkEnabled) {
				this.setState(2);
			}
		}
	}

	/**
	 * Returns the date payload of the first record with the date tag, or "" when the file is
	 * missing or unreadable, no such record exists, or an exception or OutOfMemoryError occurs.
	 */
	private static String readStoredDate() {
		final String s = "UTF-8";
		new FileUtil();
		try {
			final String string = String.valueOf(AppState.rootPath)
					+ "MusicBox/data/" + "music.db";
			System.out.println(string);
			if (!FileUtil.fileExists(string)) {
				return "";
			}
			// FileUtil.readFile fills remaining with the byte count, which the loop reduces as it
			// reads.
			final int[] remaining = new int[1];
			final InputStream fileStream;
			if ((fileStream = FileUtil.readFile(string, remaining)) == null) {
				return "";
			}
			// records: 6-byte tag, 4-byte length, payload
			final byte[] array = new byte[6];
			final byte[] lengthBytes = new byte[4];
			while (remaining[0] > 0) {
				remaining[0] -= fileStream.read(array);
				final String recordTag = new String(array, s);
				System.out.println("mark_" + recordTag);
				remaining[0] -= fileStream.read(lengthBytes);
				final int recordLength;
				// A record with a length of zero or less has no payload, and the loop goes on to
				// the next tag.
				if ((recordLength = (int) AppUtils.fromBytes(lengthBytes)) > 0) {
					final byte[] recordPayload = new byte[recordLength];
					fileStream.read(recordPayload);
					remaining[0] -= recordLength;
					if (recordTag.equals("时间")) {
						final String storedDate = new String(recordPayload, s);
						System.out.println("loadtime_" + storedDate);
						fileStream.close();
						return storedDate;
					}
				}
			}
			fileStream.close();
			return "";
		} catch (Exception ex) {
		} catch (OutOfMemoryError outOfMemoryError) {
			return "";
		}
		return "";
	}
}
