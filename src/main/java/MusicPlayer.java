/*
 * Keeps a music library built by scanning the device's file roots, putting each found file into a
 * song list or a ringtone list by its duration and size, and derives artist, folder, playlist and
 * recent-play views from those lists. A list chosen through selectList becomes currentList, and
 * the playing index, the selection cursor, the shuffle order and every play-mode step refer to
 * positions in it. Local tracks play through an MMAPI Player created from a stream or a file URL.
 * http tracks are downloaded into a buffer file by a separate thread, which reaches private state
 * through the static helpers at the end. The library, the playlists as .m3u files and the recent
 * list are rewritten to disk after changes, using a tag-and-length record format that the matching
 * loaders read back.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	/**
	 * Main song list; tracks that the duration and size rule marks as ringtones go to ringtones
	 * instead. When list kind 0 is selected, currentList is this same object, so a change to one
	 * shows in the other.
	 */
	private Vector allSongs = new Vector();
	/**
	 * Playlist keys in creation order; each is also a key of playlists and is written into the
	 * library file as a playlist record.
	 */
	private Vector playlistNames;

	/**
	 * Points at one of the existing vectors (all songs, an artist, folder or playlist vector,
	 * ringtones or recent songs) rather than at a copy, so removing from it changes that source
	 * list.
	 */
	private Vector currentList;

	/**
	 * Null when nothing is loaded; for a stream it is created by playDownloaded rather than by
	 * loadTrack.
	 */
	private Player player;
	/**
	 * Within this class, set true only when playAt starts a local track and cleared when the
	 * player is released or playAt fails; togglePlayPause and playSelected decide by it.
	 */
	public boolean playing;
	/**
	 * Slot in shuffleOrder of the next entry to hand out in play mode 4; rebuildShuffle resets it
	 * to 0.
	 */
	private int shuffleIndex;
	/**
	 * A permutation of 0..n-1 for a current list of n songs, rebuilt by rebuildShuffle after list
	 * selection, removals and scans.
	 */
	private int[] shuffleOrder;

	/**
	 * Artist name to Vector of songs, built lazily by getArtistIndex and rebuilt when
	 * artistIndexDirty is set.
	 */
	private Hashtable artistIndex;
	private Hashtable playlists;
	/**
	 * Parent directory path to the songs in it, built lazily by getFolderIndex.
	 */
	private Hashtable folderIndex;
	/**
	 * Null when the file API is unsupported; the load and save methods check it and return at
	 * once.
	 */
	private FileUtil fileStore;
	private Random random;
	/**
	 * Set by additions and removals so that the next getArtistIndex or getFolderIndex call
	 * rebuilds from allSongs instead of returning the cached table.
	 */
	private boolean artistIndexDirty;
	private boolean folderIndexDirty;
	/**
	 * File roots that rescan walks and that every .m3u entry path must start with to be accepted.
	 */
	private String[] allowedRoots;
	/**
	 * Compared with the lower-cased file name, so only lower-case extensions here can match.
	 */
	private String[] audioExtensions;
	/**
	 * Index of the loaded track in currentList, or -1; copied into AppState.playingIndex each time
	 * it changes here.
	 */
	private int currentIndex;
	private LibrarySong currentSong;
	/**
	 * Selection cursor moved by selectNext and selectPrevious and acted on by playSelected; it can
	 * differ from currentIndex until then.
	 */
	private int nextIndex;
	private PlayerListener playerListener;
	private StreamLoader bufferManager = new StreamLoader();
	/**
	 * Replaced in loadTrack by rootPath + downloadDir + "buffer." + the song's format before each
	 * stream.
	 */
	private String bufferPath = "e:/buffer.mp3";

	private String bufferExtension = "mp3";
	/**
	 * True while the current track comes from an http path; getDuration and getPosition then use
	 * the stored values.
	 */
	private boolean streaming;
	private DownloadJob downloadTask;
	private boolean downloadReady;

	private Thread downloadThread;
	/**
	 * Media duration in microseconds as read from the player after prefetch.
	 */
	private long duration;
	/**
	 * Estimated playable time of a partial download, set by playDownloaded; getPlayableDuration
	 * returns it until the download completes.
	 */
	private long estimatedPosition;
	/**
	 * Written by the download thread through setDownloadedBytes; getBufferProgress reads it.
	 */
	private long downloadedBytes;
	/**
	 * Most recently played first, at most 10 entries.
	 */
	private Vector recentSongs;

	/**
	 * Set by pause and cleared by resume and stopPlayer; while it is set, showBufferProgress shows
	 * no message.
	 */
	private boolean stopped;
	/**
	 * Highest positive media time seen by updateLastPosition; while streaming, getPosition never
	 * reports less than this.
	 */
	private long lastPosition;
	private String charset = "UTF-8";
	/**
	 * .m3u file paths queued by scanning and by library loading; loadPendingPlaylists parses and
	 * then empties the queue.
	 */
	private Vector m3uPaths = new Vector();
	/**
	 * Short or small tracks, chosen by the same rule in addSong and loadLibraryFile.
	 */
	private Vector ringtones;


	/**
	 * Reads scan roots and audio extensions from AppUtils, seeds the shuffle source from the
	 * clock, and creates fileStore only when the file API is supported.
	 */
	public MusicPlayer() {
		allowedRoots = AppUtils.getFileRoots();
		audioExtensions = AppUtils.getFormatNames("audio");
		random = new Random(System.currentTimeMillis());
		if (AppState.fileApiSupported)
			fileStore = new FileUtil();
		resetState();
	}
	/**
	 * Replaces the vectors with fresh empty ones; anything still holding the old allSongs, such as
	 * currentList, keeps the old object.
	 */
	public final void initLists(){
		allSongs = new Vector(100);
		playlists = new Hashtable(5);
		playlistNames = new Vector(100);
	}
	/**
	 * Forgets the current track and list and zeroes every count in AppState; the lists themselves
	 * are left as they are.
	 */
	private void resetState() {
		AppState.lastListId = -1;
		AppState.playingIndex = -1;
		currentIndex = -1;
		currentSong = null;
		currentList = null;
		playing = false;
		AppState.songCount = 0;
		AppState.artistCount = 0;
		AppState.ringtoneCount = 0;
		AppState.folderCount = 0;
		AppState.playlistCount = 0;
	}
	/**
	 * Rebuilds the library from all allowed roots while keeping per-song data. allSongs is copied
	 * into v first because clearLibrary empties it in place. After the scan, each new song that
	 * equals an old one gets back its ringtone and singer name, and its old duration when the new
	 * one is 0. Matching compares every pair, so n new and m old songs take n*m equals calls.
	 */
	public final void rescan() {
		resetUi();
		releasePlayer();
		// A null allSongs gives an empty copy, so nothing is carried over.
		int size = allSongs == null ? 0 : allSongs.size();
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++)
			v.addElement(allSongs.elementAt(i));
		clearLibrary();
		AppState.scannedDirCount = 0;
		for (int i = 0; i < allowedRoots.length; i++) {
			// false means the scan was cancelled or addSong refused a song, so the remaining roots
			// are skipped.
			if (!scanDirectory(allowedRoots[i], 0)) {
				break;
			}
		}
		// When cancelled, queued .m3u paths are left unparsed and empty playlist tables are
		// installed instead.
		if (!AppState.scanCancelled) {
			loadPendingPlaylists();
		} else {
			playlists = new Hashtable(5);
			playlistNames = new Vector(100);
		}
		if (allSongs != null) {
			size = allSongs.size();
			for (int i = 0; i < size; i++) {
				int vSize = v.size();
				for (int j = 0; j < vSize; j++) {
					LibrarySong song = (LibrarySong) allSongs.elementAt(i);
					LibrarySong oldSong = (LibrarySong) v.elementAt(j);
					if (song.equals(oldSong)) {
						song.setRingtone(oldSong.getRingtone());
						song.setSingerName(oldSong.getSingerName());
						if (song.getDuration() == 0L)
							song.setDuration(oldSong.getDuration());
					}
				}
			}
		}
		v.removeAllElements();
		System.gc();
		// Saved only when every data directory exists; unlike scanPath, playlists are not
		// rewritten here.
		if (ensureDirectories()) {
			saveLibrary();
		}
		// clearLibrary left currentList null, so this yields an empty shuffle order.
		rebuildShuffle();
	}
	/**
	 * Scans one folder. pathCode 0 replaces the library and restores ringtone and singer name from
	 * matching old songs, but not duration, unlike rescan; any other value adds to the existing
	 * library. Ends by saving the library and every playlist.
	 */
	public final void scanPath(String path, int pathCode) {
		if (AppState.pathEncoder != null && AppState.encodedPath != null && AppState.encodedPath.startsWith(path)) {
			// depth of the path decides which original folder the encoded path stands for
			int count = 0;
			// Counts slashes that are not the last character: for "e:/Music/" the slash at 2
			// counts and the trailing one at 8 does not, giving 1.
			for (int offset = 0; (offset = path.indexOf('/', offset)) != -1 && offset + 1 < path.length(); offset++) {
				count++;
			}
			path = AppState.pathEncoder.source.getPath(count);
		}

		resetUi();
		releasePlayer();
		Vector v = null;
		// v is filled only for a full replace; it stays null otherwise and is read only under the
		// same pathCode test.
		if (pathCode == 0) {
			int size = allSongs.size();
			v = new Vector(size);
			for (int i = 0; i < size; i++)
				v.addElement(allSongs.elementAt(i));
			clearLibrary();
		}
		AppState.scannedDirCount = 0;
		scanDirectory(path, 0);
		loadPendingPlaylists();
		if (pathCode == 0 && allSongs != null) {
			int size = allSongs.size();
			for (int i = 0; i < size; i++) {
				int vSize = v.size();
				for (int j = 0; j < vSize; j++) {
					LibrarySong song = (LibrarySong) allSongs.elementAt(i);
					LibrarySong oldSong = (LibrarySong) v.elementAt(j);
					if (song.equals(oldSong)) {
						song.setRingtone(oldSong.getRingtone());
						song.setSingerName(oldSong.getSingerName());
					}
				}
			}
			v.removeAllElements();
		}
		System.gc();
		saveAll();
		rebuildShuffle();
	}

	/**
	 * The library file must load first; the playlist records in it have queued .m3u paths, which
	 * are parsed next, then the recent list is read. A missing or unreadable library returns false
	 * before playlists or recent songs are touched.
	 */
	public final boolean loadSavedLibrary() {
		if (!loadLibraryFile())
			return false;
		loadPendingPlaylists();
		loadRecentFile();
		return true;
	}

	public final void saveAll() {
		saveLibrary();
		savePlaylists();
	}

	/**
	 * A null name saves the library and every playlist; any other name rewrites only that
	 * playlist's .m3u file.
	 */
	public final void savePlaylist(String playlistName) {
		if (playlistName == null) {
			saveAll();
		} else {
			writePlaylistFile(playlistName);
		}
	}

	/**
	 * Adds only a song present in allSongs and not yet in the playlist, so a ringtone or a
	 * duplicate returns false. No file is written here.
	 */
	public final boolean addToPlaylist(LibrarySong song, String playlistName) {
		if (!playlists.containsKey(playlistName)) {
			return false;
		} else {
			if (allSongs.contains(song) && !((Vector) playlists.get(playlistName)).contains(song)) {
				((Vector) playlists.get(playlistName)).addElement(song);
				return true;
			}
			return false;
		}
	}

	/**
	 * The name is the key in playlists and is used as the .m3u path when saving; a name already
	 * present is rejected.
	 */
	public final boolean createPlaylist(String name) {
		if (playlists == null)
			playlists = new Hashtable(5);
		if (playlistNames == null)
			playlistNames = new Vector(100);
		if (playlists.containsKey(name)) {
			System.out.println("列表已存在!");
			return false;
		} else {
			playlists.put(name, new Vector());
			playlistNames.addElement(name);
			System.out.println((new StringBuffer("列表")).append(name).append("被创建").toString());
			AppState.playlistCount++;
			return true;
		}
	}

	/**
	 * Gives an empty vector when no table exists yet, but null for an unknown name because
	 * Hashtable.get returns null for a missing key. getArtistSongs and getFolderSongs follow the
	 * same rule and read the cached indexes without rebuilding dirty ones.
	 */
	public final Vector getPlaylist(String name) {
		if (playlists == null)
			return new Vector(0);
		else
			return (Vector) playlists.get(name);
	}

	/**
	 * Returns the live table, not a copy; changes made by callers act on this object's state.
	 */
	public final Hashtable getPlaylists() {
		return playlists;
	}

	public final Vector getArtistSongs(String artist) {
		if (artistIndex == null)
			return new Vector(0);
		else
			return (Vector) artistIndex.get(artist);
	}

	public final Vector getFolderSongs(String path) {
		if (folderIndex == null)
			return new Vector(0);
		else
			return (Vector) folderIndex.get(path);
	}

	/**
	 * Creates each data directory under AppState.rootPath in turn and stops at the first one
	 * FileUtil.createDirectory reports as failed, so a false result can leave earlier directories
	 * created.
	 */
	public final boolean ensureDirectories() {
		if (fileStore == null)
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/data/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/lyrics/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/singerres/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/musicboxplaylist/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append("MusicBox/splash/").toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append(AppState.downloadDir).toString()))
			return false;
		if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath))).append(AppState.listCacheDir).toString()))
			return false;
		else
			return true;
	}

	/**
	 * listKind picks the source: 0 all songs, 1 artist, 2 playlist, 3 folder, 4 ringtones, 5
	 * recent. Choosing the list already current returns true at once and keeps the shuffle order
	 * and scroll. An unknown key for kinds 1 to 3 falls back to all songs under the key
	 * "allmusic*" and returns false. Otherwise the choice is stored in AppState, the main canvas
	 * scroll is reset and a new shuffle order is built.
	 */
	public final boolean selectList(String selectedKey, int listKind) {
		boolean listFound = true;
		switch (listKind) {
		// An unrecognised kind leaves currentList unchanged but is still recorded and reshuffled.
		default:
			break;

		case 0:
			if (currentList != allSongs)
				currentList = allSongs;
			else
				return true;
			break;

		case 1:
			if (artistIndex == null)
				artistIndex = getArtistIndex();
			Vector artistEntries;
			if (artistIndex == null || !artistIndex.containsKey(selectedKey)) {
				currentList = allSongs;
				selectedKey = "allmusic*";
				listKind = 0;
				listFound = false;
				break;
			}
			artistEntries = (Vector) artistIndex.get(selectedKey);
			if (artistEntries == null) {
				break;
			}
			// Vector.equals compares elements, so another vector holding the same songs in the
			// same order also counts as already selected.
			if (!artistEntries.equals(currentList))
				currentList = artistEntries;
			else
				return true;
			break;

		case 3:
			if (folderIndex == null)
				folderIndex = getFolderIndex();
			Vector folderEntries;
			if (folderIndex == null || !folderIndex.containsKey(selectedKey)) {
				currentList = allSongs;
				selectedKey = "allmusic*";
				listKind = 0;
				listFound = false;
				break;
			}
			folderEntries = (Vector) folderIndex.get(selectedKey);
			if (!folderEntries.equals(currentList))
				currentList = folderEntries;
			else
				return true;
			break;

		case 2:
			Vector playlistEntries;
			if (playlists == null || !playlists.containsKey(selectedKey)) {
				currentList = allSongs;
				selectedKey = "allmusic*";
				listKind = 0;
				listFound = false;
				break;
			}
			playlistEntries = (Vector) playlists.get(selectedKey);
			if (!playlistEntries.equals(currentList))
				currentList = playlistEntries;
			else
				return true;
			break;

		case 4:
			if (currentList != ringtones)
				currentList = ringtones;
			else
				return true;
			break;
		case 5:
			if (currentList != recentSongs)
				currentList = recentSongs;
			else
				return true;
			break;
		}
		AppState.lastListId = listKind;
		AppState.lastList = selectedKey;
		KuGouPlayer.mainCanvas.resetScroll();
		rebuildShuffle();
		return listFound;
	}

	/**
	 * Removes a song from the library, from every playlist and from the current list. If it is the
	 * loaded track of an open player, lyrics and singer loading stop and the player is released,
	 * which clears currentIndex and currentSong. Otherwise currentIndex is looked up again,
	 * because positions after the removed song move down by one. Both indexes are marked dirty.
	 */
	public final boolean removeSong(LibrarySong songToBeRemoved) {
		if (!allSongs.contains(songToBeRemoved))
			return false;
		boolean removeSongOfNowPlaying = false;
		if (player != null && player.getState() != Player.CLOSED) {
			if (currentSong != null && currentSong.equals(songToBeRemoved)) {
				AppState.lyricView.setActive(false);
				AppState.singerLoader.reset(true);
				releasePlayer();
				removeSongOfNowPlaying = true;
			}
		}
		allSongs.removeElement(songToBeRemoved);
		saveLibrary();
		AppState.songCount = Math.max(0, AppState.songCount - 1);
		// Each removeFromPlaylist call rewrites that playlist's .m3u file when the song was in it.
		for (Enumeration e = playlists.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			removeFromPlaylist(songToBeRemoved, name);
		}
		// currentList may be another vector holding the song, such as an artist, folder or
		// playlist vector.
		if (currentList != null && currentList != allSongs)
			currentList.removeElement(songToBeRemoved);

		if (!removeSongOfNowPlaying && currentSong != null) {
			currentIndex = currentList.indexOf(currentSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
		rebuildShuffle();
		artistIndexDirty = true;
		folderIndexDirty = true;
		return true;
	}
	/**
	 * Same steps as removeSong for the ringtone list, without touching playlists or the artist and
	 * folder indexes.
	 */
	public final boolean removeRingtone(LibrarySong songToBeRemoved) {

		if (!ringtones.contains(songToBeRemoved))
			return false;
		boolean removeSongOfNowPlaying = false;
		if (player != null && player.getState() != Player.CLOSED) {
			if (currentSong != null && currentSong.equals(songToBeRemoved)) {
				AppState.lyricView.setActive(false);
				AppState.singerLoader.reset(true);
				releasePlayer();
				removeSongOfNowPlaying = true;
			}
		}
		ringtones.removeElement(songToBeRemoved);
		saveLibrary();
		if (currentList != null && currentList != ringtones)
			currentList.removeElement(songToBeRemoved);
		AppState.ringtoneCount = Math.max(0, AppState.ringtoneCount - 1);

		if (!removeSongOfNowPlaying && currentSong != null) {
			currentIndex = currentList.indexOf(currentSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
		rebuildShuffle();
		return true;
	}
	/**
	 * A null song counts as done. The player is released whenever the song is the current one,
	 * even with no open player, and any download is stopped too; the recent file is rewritten
	 * after the removal.
	 */
	public final boolean removeRecent(LibrarySong songToBeRemoved) {
		if(songToBeRemoved==null)
			return true;
		if (!recentSongs.contains(songToBeRemoved))
			return false;
		boolean removeSongOfNowPlaying = false;
		if ( currentSong != null && currentSong.equals(songToBeRemoved)) {
			AppState.lyricView.setActive(false);
			AppState.singerLoader.reset(true);
			releasePlayer();
			stopBuffering();
			removeSongOfNowPlaying = true;
		}

		recentSongs.removeElement(songToBeRemoved);
		if (currentList != null && currentList != recentSongs)
			currentList.removeElement(songToBeRemoved);

		if (!removeSongOfNowPlaying && currentSong != null) {
			currentIndex = currentList.indexOf(currentSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
		saveRecentFile();
		return true;
	}

	/**
	 * The name is mapped through AppUtils.buildPathName unless plainFileNames is set, and that
	 * path is deleted. The in-memory playlist is dropped whatever the deletion returns; when it is
	 * the list on show, all songs are selected first, so currentList does not point at a removed
	 * playlist.
	 */
	public final boolean deletePlaylist(String name) {
		System.out.println((new StringBuffer("删除文件")).append(name).toString());
		String filePath = name;
		if (!AppState.plainFileNames)
			filePath = AppUtils.buildPathName(name, true);
		boolean deleted = fileStore == null ? false : FileUtil.deleteFile(filePath);
		if (currentList == getPlaylist(name))
			selectList("", 0);
		playlists.remove(name);
		playlistNames.removeElement(name);
		AppState.playlistCount = Math.max(0, AppState.playlistCount - 1);
		return deleted;
	}

	public final Vector getPlaylistNames() {
		return playlistNames;
	}

	/**
	 * The old name's entry moves, with its songs, to the new name.
	 */
	public final boolean renamePlaylist(String originalName, String newBaseName) {
		System.out.println((new StringBuffer(String.valueOf(originalName))).append("重命名为").append(newBaseName).toString());
		String fileName = originalName;
		if (!AppState.plainFileNames)
			fileName = AppUtils.buildPathName(originalName, true);
		// The text after the last dot is passed to the rename as the extension; a name without a
		// dot yields the whole name here.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		boolean renamed = FileUtil.renameFile(fileName,
				newBaseName, ext);
		Vector songs = (Vector) playlists.remove(originalName);
		playlistNames.removeElement(originalName);
		String parentPath = AppUtils.getParentPath(fileName);
		// The new key is the file's parent directory plus newBaseName and ".m3u", whatever the old
		// extension was; it goes to the end of playlistNames, and the result reflects only the
		// file rename.
		fileName = (new StringBuffer(String.valueOf(parentPath))).append(newBaseName).append(".m3u").toString();
		playlists.put(fileName, songs);
		playlistNames.addElement(fileName);
		return renamed;
	}

	/**
	 * Empties the vectors in place rather than replacing them, so currentList and any other holder
	 * of allSongs see empty lists. recentSongs and m3uPaths are not among the fields cleared by
	 * name.
	 */
	public final void clearLibrary() {
		if (currentList != null)
			currentList.removeAllElements();
		if (allSongs != null)
			allSongs.removeAllElements();
		if (playlists != null)
			playlists.clear();
		if (playlistNames != null)
			playlistNames.removeAllElements();
		if (artistIndex != null)
			artistIndex.clear();
		if (folderIndex != null)
			folderIndex.clear();
		if (ringtones != null)
			ringtones.removeAllElements();
		resetState();
	}

	/**
	 * When the playlist kind is active and the song sits at currentIndex in currentList, the
	 * player is released first. After removal the current song's index is looked up again, the
	 * shuffle order is rebuilt and the .m3u file is rewritten.
	 */
	public final boolean removeFromPlaylist(LibrarySong song, String playlistName) {
		if (!playlists.containsKey(playlistName))
			return false;
		if (!((Vector) playlists.get(playlistName)).contains(song))
			return false;
		boolean removeSongOfNowPlaying = false;
		if (AppState.lastListId == 2 && currentList != null && currentIndex == currentList.indexOf(song)) {
			AppState.lyricView.setActive(false);
			AppState.singerLoader.reset(true);
			releasePlayer();
			removeSongOfNowPlaying = true;
		}
		((Vector) playlists.get(playlistName)).removeElement(song);
		if (!removeSongOfNowPlaying && currentSong != null) {
			currentIndex = currentList.indexOf(currentSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
		rebuildShuffle();
		writePlaylistFile(playlistName);
		return false;
	}

	/**
	 * Modes 3 and 4 get a fresh shuffle order before the mode is stored, so mode 4 starts at the
	 * first entry of a new permutation.
	 */
	public final void setPlayMode(int playMode) {
		if (playMode == 3 || playMode == 4)
			rebuildShuffle();
		AppState.playMode = playMode;
	}
	public final LibrarySong getCurrentSong() {
		return currentSong;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Derives currentSong from currentIndex; any index outside currentList, -1 included, gives
	 * null. currentList must not be null whenever currentIndex is 0 or more.
	 */
	private void updateCurrentSong() {
		if (currentIndex >= 0 && currentIndex < currentList.size())
			currentSong = (LibrarySong) currentList.elementAt(currentIndex);
		else
			currentSong = null;
	}
	/**
	 * Looks one step ahead from currentIndex under the current play mode without moving anything:
	 * shuffleIndex is saved and restored because mode 4 advances it. A result of -1 gives a song
	 * with an empty path instead of null.
	 */
	public final LibrarySong getNextSong() {
		int order = shuffleIndex;
		int nextIndex = nextIndexFor(currentIndex);
		shuffleIndex = order;
		if (nextIndex != -1)
			return (LibrarySong) currentList.elementAt(nextIndex);
		else
			return new LibrarySong("");

	}

	/**
	 * Loads the track; on result 0, the exception case of loadTrack, it retries once through a
	 * PathEncoder when AppState.encodePaths is set. Result -1 shows popup preset 0, and 1 passes
	 * straight through. A successful retry leaves AppState.encodedPath set until releasePlayer
	 * hands it back to the encoder.
	 */
	private boolean prepareAndPlay(int trackIndex) {
		int loadResult = loadTrack(trackIndex);
		switch (loadResult) {
		case -1:
			AppState.popups.showPreset(0);
			return false;
		case 0:
			if (AppState.encodePaths) {
				AppState.seekFwdShown = false;
				AppState.seekBackShown = false;
				releasePlayer();
				AppState.lyricView.setActive(false);
				if (trackIndex < 0 || trackIndex >= currentList.size())
					return false;
				LibrarySong song = (LibrarySong) currentList.elementAt(trackIndex);
				String songPath = song.getPath();

				AppState.pathEncoder = new PathEncoder();
				// The encoded path stands in for the song's path only for this player; the song
				// keeps its own path.
				AppState.encodedPath = AppState.pathEncoder.encode(songPath);

				try {
					if (!AppState.playByUrl) {
						InputStream is = FileUtil.readFile(AppState.encodedPath, null);
						if (is == null)
							return false;
						player = Manager.createPlayer(is, AppUtils
								.findContentType(song.getFormat()));
					} else {
						player = Manager.createPlayer((new StringBuffer("file:///")).append(AppState.encodedPath)
								.toString());
					}

					if (player == null || player.getState() == Player.CLOSED)
						return false;
					player.realize();
					player.prefetch();
					player.addPlayerListener(playerListener);
					setVolume(AppState.volume);

					// A stored duration of 0 or less is filled in from the player, and the library
					// is saved so the value is kept on disk.
					duration = player.getDuration();
					if (song.getDuration() <= 0L) {
						song.setDuration(duration);
						saveLibrary();
						KuGouPlayer.mainCanvas.refreshSearchList();
					}
					currentIndex = trackIndex;
					AppState.playingIndex = currentIndex;
					updateCurrentSong();
				} catch (Exception e) {
					e.printStackTrace();
					AppState.popups.showPreset(0);
					if (AppState.encodedPath != null && AppState.encodedPath != null && AppState.pathEncoder != null) {
						AppState.pathEncoder.release(AppState.encodedPath);
						AppState.encodedPath = null;
					}
					return false;
				}
				// Same AppState flags as a successful loadTrack, so both routes leave the screen
				// in the same state.
				AppState.waitingStream = true;
				AppState.resetList = true;
				AppState.streamWaitTicks = 0L;
				AppState.repaintNeeded = true;

				return true;
			}
			if (AppState.encodeUnsupported)
				AppState.popups.showPreset(19);
			else
				AppState.popups.showPreset(0);
			return false;
		case 1:
			return true;
		}
		return false;
	}


	/**
	 * Releases any previous player and download, then selects trackIndex in currentList and
	 * prepares it without starting. Returns -1 for a bad index, an unreadable file or an unusable
	 * player, 0 when player creation throws (after an alert) and 1 on success. For an http path no
	 * player is made here: a download into the buffer file starts, and the player is created later
	 * by playDownloaded through the download thread's helpers.
	 */
	public final int loadTrack(int trackIndex) {
		AppState.seekFwdShown = false;
		AppState.seekBackShown = false;
		releasePlayer();
		stopBuffering();
		AppState.lyricView.setActive(false);
		if (trackIndex < 0 || trackIndex >= currentList.size())
			return -1;
		currentIndex = trackIndex;
		AppState.playingIndex = currentIndex;
		updateCurrentSong();
		String absolutePath;
		LibrarySong song = (LibrarySong) currentList.elementAt(trackIndex);
		String songPath = song.getPath();
		if (songPath.startsWith("http://")) {
			bufferManager.close();
			bufferExtension = song.getFormat();
			bufferPath = (new StringBuffer(String.valueOf(AppState.rootPath))).append(AppState.downloadDir)
					.append("buffer.").append(bufferExtension).toString();
			// The buffer file is written with no data before the download; an error while marking
			// it hidden is ignored and only leaves it visible.
			FileUtil.writeFile(bufferPath, null);
			absolutePath=bufferPath;
			Connection connection = null;
			try {
				connection = Connector.open((new StringBuffer("file:///")).append(
						absolutePath).toString(),
						Connector.READ_WRITE);
				if (((FileConnection) connection).exists()) {
					((FileConnection) connection).setHidden(true);
				}
				connection.close();
			} catch (Exception hideError) {
				hideError.toString();
			}
			// The job fetches songPath into bufferPath; its downloadedSize and totalSize feed the
			// position and progress estimates.
			downloadTask = new DownloadJob(songPath, bufferPath, false);
			bufferManager.begin(downloadTask, 200 * 1024);

			releasePlayer();
			stopBuffering();
			downloadThread = new Thread(new DownloadRunnable(this));

			downloadThread.start();
			absolutePath = bufferPath;
			downloadReady = true;
			streaming = true;
		} else {
			absolutePath = songPath;
			streaming = false;
		}

		try{
			if (!streaming) {
				// playByUrl chooses between a file URL and an InputStream with a content type
				// looked up from the song's format.
				if (!AppState.playByUrl) {
					InputStream is = FileUtil.readFile(absolutePath, null);
					if (is == null) {
						return -1;
					}
					player = Manager.createPlayer(is, AppUtils
							.findContentType(song.getFormat()));
				} else {
					player = Manager.createPlayer((new StringBuffer("file:///")).append(
							absolutePath).toString());
				}
				if (player == null || player.getState() == Player.CLOSED) {
					return -1;
				}
				// Realizing and prefetching here means playAt only has to call start; getControl
				// for volume needs a realized player.
				player.realize();
				player.prefetch();
				player.addPlayerListener(playerListener);
				setVolume(AppState.volume);
				duration = player.getDuration();
				if (song.getDuration() <= 0L) {
					song.setDuration(duration);
					saveLibrary();
					KuGouPlayer.mainCanvas.refreshSearchList();
				}
			}
			currentIndex = trackIndex;
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}catch(Exception e){
			e.printStackTrace();
			AppState.popups.show(new AlertDialog("提示", "!!2"+e.toString(), "确定", null,
					26));
			return 0;
		}
		AppState.waitingStream = true;
		AppState.resetList = true;
		AppState.streamWaitTicks = 0L;
		AppState.repaintNeeded = true;

		return 1;
	}

	/**
	 * Does nothing for streams, for tracks with a known length of 1 to 59 seconds, or for files of
	 * 0x7d000 = 512000 bytes or less. Otherwise it makes sure track info is read, loads the lyric
	 * view with the player's duration, starts the singer loader in display mode 0 when no lyrics
	 * were found, and starts the background check only once.
	 */
	public final void cacheCurrent() {
		if (currentSong == null)
			return;
		if (streaming)
			return;
		if (AppUtils.microsToSeconds(currentSong.getDuration()) > 0L
				&& AppUtils.microsToSeconds(currentSong.getDuration()) < 60L)
			return;
		if (currentSong.getSize() <= 0x7d000L)
			return;
		AppState.listPending = true;
		PlayerScreen.ensureTrackInfo(currentSong);
		AppState.lyricView.load(currentSong, getDuration(),
				AppState.lyricFormat, 0);
		if (AppState.displayMode == 0 && !AppState.lyricsFound)
			AppState.singerLoader.startLoad(this, currentSong, false);
		if (!AppState.backgroundStarted && AppState.backgroundEnabled) {
			AppState.subjectImageChecker.checkDate(false);
			AppState.backgroundStarted = true;
		}
	}

	/**
	 * Clears lyric view and singer loader state before a new track or a scan.
	 */
	private static void resetUi() {
		AppState.lyricView.reset();
		AppState.singerLoader.reset(false);
	}

	/**
	 * Starts the player only when one is open; stopped is cleared either way, and a MediaException
	 * is shown in an alert.
	 */
	public final void resume() {
		try {
			if (player != null && player.getState() != Player.CLOSED) {
				player.start();
			}
			stopped = false;
		} catch (MediaException e) {
			e.printStackTrace();
			AppState.popups.show(new AlertDialog("提示", e.toString(), "确定", null,
					26));
		}
	}

	/**
	 * stopPlayer clears stopped, so it is set afterwards.
	 */
	public final void pause() {
		stopPlayer();
		stopped = true;
	}

	private void stopPlayer() {
		try {
			if (player != null && player.getState() != Player.CLOSED)
				player.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		stopped = false;
	}

	/**
	 * Stops, deallocates and closes an open player in that order, then forgets it and clears the
	 * current track. The finally block returns any encoded path to AppState.pathEncoder even when
	 * the player was null or stopping threw.
	 */
	public final void releasePlayer() {
		try {
			if (player != null) {
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
					player.close();
				}
				player = null;
				playing = false;
				currentIndex = -1;
				AppState.playingIndex = -1;
				updateCurrentSong();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			if (AppState.encodePaths || AppState.encodedPath != null) {
				if (AppState.encodedPath != null && AppState.encodedPath != null && AppState.pathEncoder != null) {
					AppState.pathEncoder.release(AppState.encodedPath);
					AppState.encodedPath = null;
				}
			}
		}
	}

	/**
	 * Plays entry songIndex of currentList from the start. A local track is started and the singer
	 * image or default image loaded; for a stream prepareAndPlay only starts the download, so true
	 * is returned with stopped cleared and playback begins later. Failures set
	 * AppState.playFailed, and a thrown exception also closes the player and clears playing.
	 */
	public final boolean playAt(int songIndex) {
		if (songIndex < 0 || songIndex >= currentList.size())
			return false;
		try {
			resetUi();
			if (prepareAndPlay(songIndex)) {
				if (!streaming) {
					if (player != null && player.getState() != Player.CLOSED) {
						player.start();
						playing = true;
						if (AppState.displayMode == 0) {
							AppState.lyricsFound = AppState.singerLoader.loadSingerImage(currentSong);
						}
						else
							Resources.setDefaultImage(true);
						return true;
					} else {
						return false;
					}
				} else {
					stopped = false;
				}
				return true;
			} else {
				AppState.lyricView.setActive(false);
				AppState.playFailed = true;
			}
		} catch (MediaException mediaexception) {
			mediaexception.printStackTrace();
			if (player != null && player.getState() != Player.CLOSED)
				player.close();
			playing = false;
			AppState.popups.showPreset(0);
			AppState.playFailed = true;
		} catch (Exception e) {
			if (player != null && player.getState() != Player.CLOSED)
				player.close();
			playing = false;
			AppState.popups.show(new AlertDialog("提示", "!!"+e.toString(), "确定", null,
					26));
			AppState.playFailed = true;
		}
		return false;
	}

	/**
	 * True only when a player exists and is in the STARTED state.
	 */
	public final boolean isStarted() {
		return player != null ? player.getState() == Player.STARTED : false;
	}

	/**
	 * Moves nextIndex one step back under the play mode: modes 0 and 1 stop at 0, mode 2 wraps to
	 * the last index, and modes 3 and 5 step back in shuffleOrder.
	 */
	public final void selectPrevious() {
		if (currentList == null)
			return;
		// only step back while the current track has just started
		if (AppUtils.millisToSeconds(getPosition()) < 6000L) {
			int pos = nextIndex;
			int newNextIndex = pos;
			switch (AppState.playMode) {
			case 0:
			case 1:
				newNextIndex = Math.max(0, pos - 1);
				break;

			case 2:
				newNextIndex = pos - 1 >= 0 ? pos - 1 : currentList.size() - 1;
				break;

			case 3:
				newNextIndex = shuffleStep(pos, -1);
				break;

			// Example: with shuffleIndex 3 the index drops to 2 and nextIndex takes
			// shuffleOrder[1]; below 2 nothing moves.
			case 4:
				// Mode 4 walks shuffleIndex backwards; the entry before it is the one playing.
				if (shuffleIndex >= 2 && shuffleOrder != null)
					newNextIndex = shuffleOrder[--shuffleIndex - 1];
				break;

			case 5:
				newNextIndex = shuffleStep(pos, -1);
				break;
			}
			nextIndex = newNextIndex;
		}
	}

	/**
	 * Steps from the selection cursor, not from the playing track.
	 */
	public final void selectNext() {
		if (currentList == null)
			return;
		else
			nextIndex = nextIndexFor(nextIndex);
	}

	/**
	 * Returns the index after index under AppState.playMode: modes 0 and 2 wrap to 0 after the
	 * last entry (with 5 songs, 4 gives 0), mode 1 stays on the last entry, modes 3 and 5 take the
	 * following entry in shuffleOrder or -1 when index is not in it, and mode 4 hands out the next
	 * shuffleOrder entry. Other modes, and mode 4 once the order is used up, return index
	 * unchanged.
	 */
	private int nextIndexFor(int index) {
		switch (AppState.playMode) {
		default:
			break;
		case 0:
			index = index + 1 < currentList.size() ? index + 1 : 0;
			break;
		case 1:
			index = Math.min(currentList.size() - 1, index + 1);
			break;
		case 2:
			index = index + 1 <= currentList.size() - 1 ? index + 1 : 0;
			break;
		case 3:
			if(index < currentList.size()){
				index = shuffleStep(index, 1);
			}
			break;
		case 4:
			// getNextSong puts shuffleIndex back after its look-ahead; selectNext moves on.
			if(shuffleOrder != null && shuffleIndex < shuffleOrder.length) {
				index = shuffleOrder[shuffleIndex++];
			}
			break;
		case 5:
			if (index < currentList.size())
				index = shuffleStep(index, 1);
			break;
		}
		return index;
	}

	/**
	 * Acts on nextIndex. If it is the loaded track, that track is rewound with seekTo(-1); under
	 * playByUrl the player is stopped around the seek and restarted only if it was playing.
	 * Otherwise a playing player switches through playAt, while with playing false the new track
	 * and its singer image are only loaded, not started.
	 */
	public final void playSelected() {
		if (nextIndex == currentIndex) {
			boolean playerIsStarted = playing;
			if (AppState.playByUrl)
				stopPlayer();
			seekTo(-1L);
			if (AppState.playByUrl && playerIsStarted)
				resume();
			AppState.lyricView.setActive(true);
			return;
		}
		System.out.println((new StringBuffer(String.valueOf(currentIndex)))
				.append(",").append(nextIndex).toString());
		if (playing) {
			playAt(nextIndex);
		} else {
			resetUi();
			if (prepareAndPlay(nextIndex)) {
				if(AppState.displayMode == 0){
					AppState.lyricsFound=AppState.singerLoader.loadSingerImage(currentSong);
				}
				else
					Resources.setDefaultImage(true);
			}
		}
	}
	/**
	 * Puts the selection cursor back on the playing track.
	 */
	public final void resetSelection() {
		nextIndex = currentIndex;
	}

	/**
	 * Moves to the following track by play mode: modes 0 and 5 replay the current track, mode 1
	 * does nothing after the last entry, mode 2 wraps to 0, mode 3 follows shuffleOrder and mode 4
	 * consumes the next shuffle entry. A target equal to the current track is replayed with
	 * startPlayer rather than reloaded, and a target that fails to play makes playNext call itself
	 * to try the next one.
	 */
	public final void playNext() {
		int upcomingIndex;
		switch (AppState.playMode) {
		default:
			break;
		case 0:
			startPlayer();
			break;

		case 1:
			upcomingIndex = Math.min(currentList.size() - 1, currentIndex + 1);
			// At the last song in mode 1, upcomingIndex equals currentIndex and playback just stops.
			if (upcomingIndex != currentIndex && !playAt(currentIndex + 1))
				playNext();
			return;

		case 2:
				upcomingIndex = currentIndex + 1 <= currentList.size() - 1 ? currentIndex + 1 : 0;
				if(upcomingIndex != currentIndex){
					if(!playAt(upcomingIndex)){
						playNext();
					}
				}
				else
					startPlayer();
				return;
		case 3:
			if(currentIndex < currentList.size()){
				upcomingIndex = shuffleStep(currentIndex, 1);
				if(upcomingIndex != currentIndex){
					if(!playAt(upcomingIndex)){
						playNext();
					}
				}
				else
					startPlayer();
				return;
			} else {
				// Reached when currentIndex is at or past the end of the list; the current track
				// is rewound instead.
				seekTo(-1L);
				AppState.lyricView.setActive(true);
				return;
			}

		case 4:
			// Mode 4 stops once the shuffle order is used up.
			if(shuffleOrder != null && shuffleIndex < shuffleOrder.length){
				upcomingIndex = shuffleOrder[shuffleIndex++];
				if(upcomingIndex != currentIndex){
					if(!playAt(upcomingIndex)){
						playNext();
					}
				}
				else
					startPlayer();
			}
			return;

		case 5:
			startPlayer();
			return;
		}
	}

	/**
	 * Clears the lyric view, seeks to media time -1 and starts again; a MediaException is only
	 * printed.
	 */
	private void startPlayer() {
		// In the CLOSED and UNREALIZED states, media time cannot be set.
		if (player == null || player.getState() == Player.CLOSED
				|| player.getState() == Player.UNREALIZED)
			return;
		AppState.lyricView.reset();
		try {
			player.setMediaTime(-1L);
			player.start();
		} catch (MediaException mediaexception) {
			mediaexception.printStackTrace();
		}
	}

	/**
	 * Decides by the playing flag, not by the player state; any exception is only printed.
	 */
	public final void togglePlayPause() {
		try {
			if (playing)
				pause();
			else
				resume();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Steps a fixed 4000000 microseconds (4 s) forward; the jump is skipped when it would land at
	 * or past the end, as at 57 s of a 60 s track.
	 */
	public final void seekForward(long offset) {
		if (player == null || player.getState() == Player.CLOSED
				|| player.getState() == Player.UNREALIZED)
			return;
		try {
			long time = player.getMediaTime();
			long duration = player.getDuration();
			if (time + 4000000L < duration)
				player.setMediaTime(time + 4000000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Steps 4 s back; within 4 s of the start, as at 2.5 s, it seeks to -1 instead of a negative
	 * time.
	 */
	public final void seekBackward(long offset) {
		if (player == null || player.getState() == Player.CLOSED
				|| player.getState() == Player.UNREALIZED)
			return;
		try {
			long time = player.getMediaTime();
			if (time - 4000000L < 0L)
				player.setMediaTime(-1L);
			else
				player.setMediaTime(time - 4000000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A player that cannot reposition throws MediaException, which is caught and logged; the lyric
	 * view is reset only after a successful seek.
	 */
	public final void seekTo(long mediaTime) {
		if (player == null)
			return;
		if (player.getState() == Player.CLOSED || player.getState() == Player.UNREALIZED)
			return;
		try {
			player.setMediaTime(mediaTime);
			AppState.lyricView.reset();
		} catch (MediaException mediaexception) {
			System.out.println("不支持时间定位!");
		}
	}

	/**
	 * getControl throws IllegalStateException on an unrealized or closed player, hence the state
	 * checks; a player without a VolumeControl is left as it is.
	 */
	public final void setVolume(int volumeLevel) {
		if (player == null || player.getState() == Player.CLOSED
				|| player.getState() == Player.UNREALIZED)
			return;
		VolumeControl volumecontrol = (VolumeControl) ((Controllable) player)
				.getControl("VolumeControl");
		if (volumecontrol == null)
			return;
		volumecontrol.setLevel(volumeLevel);
	}

	/**
	 * 0 stands for no player, no control or a real level of 0 alike.
	 */
	public final int getVolume() {
		if (player == null || player.getState() == Player.CLOSED
				|| player.getState() == Player.UNREALIZED)
			return 0;
		VolumeControl volumecontrol = (VolumeControl) ((Controllable) player)
				.getControl("VolumeControl");
		return volumecontrol != null ? volumecontrol.getLevel() : 0;
	}

	/**
	 * While streaming, the stored duration is returned even with no open player; otherwise 0 when
	 * no player is open.
	 */
	public final long getDuration() {
		if (streaming)
			return duration;
		else
			return player == null || player.getState() == Player.CLOSED ? 0L : duration;
	}

	/**
	 * Before a streamed download completes only estimatedPosition counts as playable; an exception
	 * while reading the task gives 0.
	 */
	public final long getPlayableDuration() {
		try {
			if (streaming && (downloadTask != null && !downloadTask.isComplete()))
				return estimatedPosition;
			else
				return getDuration();
		} catch (Exception e) {
			return 0L;
		}
	}

	public final long getPosition() {
		long position = 0L;
		try {
			position = player == null || player.getState() == Player.CLOSED ? 0L : player
					.getMediaTime();
		} catch (Exception ex) {
			position = 0L;
		}
		// Keeps the reported position from dropping below lastPosition while a stream is playing.
		if (streaming)
			position = Math.max(position, lastPosition);
		return position;
	}

	/**
	 * Raw media time without the streaming floor; updateLastPosition uses it.
	 */
	private long readPosition() {
		long position = 0L;
		try {
			position = player == null || player.getState() == Player.CLOSED ? 0L : player
					.getMediaTime();
		} catch (Exception ex) {
			position = 0L;
		}
		return position;
	}

	/**
	 * These getters hand out the live vectors, not copies.
	 */
	public final Vector getAllSongs() {
		return allSongs;
	}

	public final Vector getRingtones() {
		return ringtones;
	}

	public final Vector getRecentSongs() {
		return recentSongs;
	}

	public final Vector getCurrentList() {
		return currentList;
	}

	/**
	 * Returns the cached table unless it is dirty or missing. Otherwise it groups allSongs by
	 * singer name, falling back to the artist tag, and puts songs where that value is null or
	 * empty under AppState.unknownArtist. Ringtones are not indexed.
	 */
	public final Hashtable getArtistIndex() {
		if (!artistIndexDirty && artistIndex != null)
			return artistIndex;
		artistIndex = new Hashtable(5);
		if (allSongs != null) {
			int size = allSongs.size();
			for (int i = 0; i < size; i++) {
				LibrarySong song = (LibrarySong) allSongs.elementAt(i);
				String artist = song.getSingerName();
				if (artist == null)
					artist = song.getArtist();
				if (artist == null || artist.equals("")) {
					if (artistIndex.containsKey(AppState.unknownArtist))
						((Vector) artistIndex.get(AppState.unknownArtist)).addElement(song);
					else {
						artistIndex.put(AppState.unknownArtist, new Vector(5));
						((Vector) artistIndex.get(AppState.unknownArtist)).addElement(song);
					}
				} else if (artistIndex.containsKey(artist))
					((Vector) artistIndex.get(artist)).addElement(song);
				else {
					artistIndex.put(artist, new Vector(5));
					((Vector) artistIndex.get(artist)).addElement(song);
				}
			}

		}
		artistIndexDirty = false;
		return artistIndex;
	}

	/**
	 * Marks the index dirty so the next getArtistIndex rebuilds anyway, and also adds the song to
	 * the cached table at once. If the artist list is active and the song is the current one, that
	 * artist's list is selected and currentIndex found again. A song with neither singer name nor
	 * artist returns before the library is saved.
	 */
	public final void addToArtistIndex(LibrarySong songToAdd) {
		artistIndexDirty = true;
		if (artistIndex != null) {
			String artist = songToAdd.getSingerName();
			if (artist == null)
				artist = songToAdd.getArtist();
			if (artist == null)
				return;
			if (!artistIndex.containsKey(artist))
				artistIndex.put(artist, new Vector(5));
			((Vector) artistIndex.get(artist)).addElement(songToAdd);
			if (AppState.lastListId == 1 && currentSong != null
					&& currentSong.equals(songToAdd)) {
				selectList(artist, 1);
				currentIndex = currentList.indexOf(songToAdd);
				AppState.playingIndex = currentIndex;
				updateCurrentSong();
			}
		}
		saveLibrary();
	}

	/**
	 * Groups allSongs by parent path; songs whose parent path is null are left out.
	 */
	public final Hashtable getFolderIndex() {
		if (!folderIndexDirty && folderIndex != null)
			return folderIndex;
		folderIndex = new Hashtable(5);
		for (int i = 0; i < allSongs.size(); i++) {
			LibrarySong song = (LibrarySong) allSongs.elementAt(i);
			String parent = AppUtils.getParentPath(song.getPath());
			if (parent == null)
				continue;
			if (folderIndex.containsKey(parent))
				((Vector) folderIndex.get(parent)).addElement(song);
			else {
				folderIndex.put(parent, new Vector(5));
				((Vector) folderIndex.get(parent)).addElement(song);
			}
		}

		folderIndexDirty = false;
		return folderIndex;
	}

	/**
	 * Builds a new permutation of currentList positions for the shuffle modes and restarts
	 * shuffleIndex at 0; a null current list gives an empty order, for which shuffleStep always
	 * returns -1.
	 */
	private void rebuildShuffle() {
		if (currentList == null) {
			shuffleOrder = new int[0];
			return;
		}
		shuffleOrder = new int[currentList.size()];
		for (int i = 0; i < shuffleOrder.length; i++)
			shuffleOrder[i] = i;
		// swaps a random entry with the last one on each pass
		for (int i = 0; i < shuffleOrder.length; i++) {
			// The unsigned shift clears the sign bit, so t % length lies in 0..length-1, e.g. 0 to
			// 3 for four songs; with length 0 this loop does not run, so no division by zero
			// occurs.
			int t = random.nextInt() >>> 1;
			int r = t % shuffleOrder.length;
			int temp = shuffleOrder[r];
			shuffleOrder[r] = shuffleOrder[shuffleOrder.length - 1];
			shuffleOrder[shuffleOrder.length - 1] = temp;
		}
		shuffleIndex = 0;
	}

	/**
	 * Builds the one-based index, "/", the list size, a space and the song's getFormat value, e.g.
	 * "3/12 " followed by that value for index 2 of 12; empty when nothing is loaded.
	 */
	public final String getNowPlayingText() {
		String songName;
		if (currentSong == null)
			return "";
		songName = currentSong.getFormat();
		return (new StringBuffer(String.valueOf(currentIndex + 1))).append("/")
				.append(currentList.size()).append(" ").append(songName)
				.toString();
	}

	/**
	 * Finds where cursor sits in shuffleOrder and returns the entry step places away, wrapping at
	 * both ends. Example: for order [2, 0, 1], cursor 0 is at slot 1 and step 1 gives slot 2, so
	 * 1; cursor 2 with step -1 goes from slot 0 to slot (0 - 1 + 3) % 3 = 2, again 1. A cursor
	 * outside the order's range or absent from it gives -1.
	 */
	private int shuffleStep(int cursor, int step) {
		if (cursor < 0 || cursor >= shuffleOrder.length)
			return -1;
		int pos = -1;
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == cursor) {
				pos = i;
				break;
			}
		}
		if (pos == -1)
			return -1;
		int newPos = ((pos + step) + shuffleOrder.length)
				% shuffleOrder.length;
		return shuffleOrder[newPos];
	}

	// Each record is a 6-byte tag, followed for value tags by a 4-byte length and the UTF-8 value.
	private boolean loadLibraryFile() {
		// Reads the file saveLibrary writes and appends each record to allSongs or ringtones,
		// split again by the same duration and size rule as addSong. Playlist records only queue
		// .m3u paths in m3uPaths for loadPendingPlaylists. Any exception or running out of memory
		// returns false, and songs read before that point stay in the lists.
		AppState.songCount = 0;
		AppState.ringtoneCount = 0;
		if (fileStore == null)
			return false;
		InputStream is = null;
		try {
			String libPath = (new StringBuffer(String.valueOf(AppState.rootPath)))
					.append("MusicBox/data/").append("musicbox.db").toString();
			System.out.println(libPath);
			if (!FileUtil.fileExists(libPath))
				return false;
			int size[] = new int[1];
			is = FileUtil.readFile(libPath, size);
			if (is == null)
				return false;
			// These tags must match those saveLibrary writes byte for byte; a record with any
			// other tag is consumed and ignored.
			String strLib = "开端";
			String strLibEnd = "结束";
			String strPlaylist = "列表";
			String strPath = "路径";
			String strTitle = "歌名";
			String strArtist = "歌手";
			String strAlbum = "专辑";
			String strGenre = "流派";
			String strBitRate = "比率";
			String strSampleRate = "码率";
			String strTime = "时间";
			String strSize= "大小";
			String strPublisher = "发行";
			String strChannels ="声道";
			String strTrack = "曲号";
			String strAvatar = "头像";
			String strRingtone = "彩铃";

			byte strValueSize[] = new byte[6];
			byte valueSize[] = new byte[4];
			LibrarySong song = null;
			// size[0] starts as the byte count FileUtil.readFile reports, and each read subtracts
			// what it consumed, so the loop ends when the file is used up.
			while (size[0] > 0) {
				size[0] -= is.read(strValueSize);
				String tag = new String(strValueSize, charset);
				if (tag.equals(strLib)) {
					song = new LibrarySong();
				} else if (tag.equals(strLibEnd)) {
					// Example: 30 s is a ringtone; 0 s, meaning unknown, with 400000 bytes is a
					// ringtone, but 0 s with 3000000 bytes goes to allSongs, as does anything of
					// 60 s or more.
					long seconds = AppUtils.microsToSeconds(song.getDuration());
					if (seconds < 60L
							&& (seconds != 0L || song.getSize() <= 0x7d000L)) {
						if (ringtones == null)
							ringtones = new Vector(100);
						AppState.ringtoneCount++;
						ringtones.addElement(song);
					} else {
						if (allSongs == null)
							allSongs = new Vector(100);
						AppState.songCount++;
						allSongs.addElement(song);
					}
					song = null;
				} else if (tag.equals(strPlaylist)) {
					// Unlike the value tags below, the playlist value is read even when its length
					// is 0.
					size[0] -= is.read(valueSize);
					byte nameBuffer[] = new byte[(int) AppUtils.fromBytes(valueSize)];
					is.read(nameBuffer);
					size[0] -= nameBuffer.length;

					m3uPaths.addElement(new String(nameBuffer,
							charset));
				} else {
					size[0] -= is.read(valueSize);
					int bufferSize = (int) AppUtils.fromBytes(valueSize);
					// A zero length means no value bytes follow, so the field keeps the
					// LibrarySong default; an unrecognised tag with a value still has its bytes
					// read, which keeps later records aligned.
					if (bufferSize > 0) {
						byte buffer[] = new byte[bufferSize];
						is.read(buffer);
						size[0] -= buffer.length;
						if (tag.equals(strPath)) {
							if (song != null)
								song.setPath(new String(buffer, charset));
						} else if (tag.equals(strTitle)) {
							if (song != null)
								song.setTitle(new String(buffer, charset));
						} else if (tag.equals(strArtist)) {
							if (song != null)
								song.setArtist(new String(buffer, charset));
						} else if (tag.equals(strAlbum)) {
							if (song != null)
								song.setAlbum(new String(buffer, charset));
						} else if (tag.equals(strGenre)) {
							if (song != null)
								song.setGenre(new String(buffer, charset));
						} else if (tag.equals(strBitRate)) {
							if (song != null)
								song.setBitRate(Integer.parseInt(new String(buffer,
										charset)));
						} else if (tag.equals(strSampleRate)) {
							if (song != null)
								song.setSampleRate(Integer.parseInt(new String(buffer,
										charset)));
						} else if (tag.equals(strTime)) {
							if (song != null)
								song.setDuration(Long.parseLong(new String(buffer, charset)));
						} else if (tag.equals(strSize)) {
							if (song != null)
								song.setSize(Long.parseLong(new String(buffer, charset)));
						} else if (tag.equals(strPublisher)) {
							if (song != null)
								song.setPublisher(new String(buffer, charset));
						} else if (tag.equals(strChannels)) {
							if (song != null)
								song.setChannels(new String(buffer, charset));
						} else if (tag.equals(strTrack)) {
							if (song != null)
								song.setTrackNumber(new String(buffer, charset));
						} else if (tag.equals(strAvatar)) {
							if (song != null)
								song.setSingerName(new String(buffer, charset));
						} else if (tag.equals(strRingtone)) {
							if (song != null)
								song.setRingtone(new String(buffer, charset));
						}
					}
				}
			}
			is.close();
			return true;
		} catch (Exception e) {
			// A malformed or cut record: the file is closed before giving up.
			try {
				if (is != null)
					is.close();
			} catch (Exception e2) {
			}
			return false;
		} catch (OutOfMemoryError ex) {
			return false;
		}
	}

	/**
	 * Writes allSongs and then ringtones, one record per song between the start and end tags,
	 * followed by one playlist record per name in playlistNames, and replaces musicbox.db with the
	 * whole buffer in a single write. Being synchronized, two saves on this object cannot
	 * interleave; any exception is only printed.
	 */
	public final synchronized void saveLibrary() {
		if (fileStore == null)
			return;
		try {
			if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath)))
					.append("MusicBox/data/").toString()))
				return;
			String strLib = "开端";
			String strLibEnd = "结束";
			String strPlaylist = "列表";
			String strPath = "路径";
			String strTitle = "歌名";
			String strArtist = "歌手";
			String strAlbum = "专辑";
			String strGenre = "流派";
			String strBitRate = "比率";
			String strSampleRate = "码率";
			String strTime = "时间";
			String strSize= "大小";
			String strPublisher = "发行";
			String strChannels ="声道";
			String strTrack = "曲号";
			String strAvatar = "头像";
			String strRingtone = "彩铃";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Pass 0 writes allSongs and pass 1 ringtones; the loader does not rely on this order
			// but classifies each record again.
			for (int i = 0; i < 2; i++) {
				Vector listToWrite;
				if (i == 0) {
					listToWrite = allSongs;
				} else {
					listToWrite = ringtones;
				}
				if (listToWrite == null)
					continue;
				for (int j = 0; j < listToWrite.size(); j++) {
					LibrarySong song = (LibrarySong) listToWrite.elementAt(j);
					byte buffer[] = null;
					bos.write(strLib.getBytes(charset));
					// Empty or null text fields are skipped, so they are absent on reload and read
					// back as whatever LibrarySong defaults to.
					if (song.getPath() != null && song.getPath().length() != 0) {
						bos.write(strPath.getBytes(charset));
						buffer = song.getPath().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					// The title comes from readTitleTag rather than getTitle and is read back
					// through setTitle.
					if (song.readTitleTag() != null && song.readTitleTag().length() != 0) {
						bos.write(strTitle.getBytes(charset));
						buffer = song.readTitleTag().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getArtist() != null && song.getArtist().length() != 0) {
						bos.write(strArtist.getBytes(charset));
						buffer = song.getArtist().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getAlbum() != null && song.getAlbum().length() != 0) {
						bos.write(strAlbum.getBytes(charset));
						buffer = song.getAlbum().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getGenre() != null && song.getGenre().length() != 0) {
						bos.write(strGenre.getBytes(charset));
						buffer = song.getGenre().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					// Numbers are written as decimal text and parsed back by the loader; bit rate
					// and sample rate are skipped at -1, duration at 0 and size at -1.
					if (song.getBitRate() != -1) {
						bos.write(strBitRate.getBytes(charset));
						String bitRate = new StringBuffer().append(song.getBitRate())
								.toString();
						buffer = bitRate.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getSampleRate() != -1) {
						bos.write(strSampleRate.getBytes(charset));
						String sampleRate = new StringBuffer().append(
								song.getSampleRate()).toString();
						buffer = sampleRate.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getDuration() != 0L) {
						bos.write(strTime.getBytes(charset));
						String playlength = new StringBuffer().append(
								song.getDuration()).toString();
						buffer = playlength.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if(song.getSize() != -1L){
						bos.write(strSize.getBytes(charset));
						String sizeText = new StringBuffer().append(
								song.getSize()).toString();
						buffer = sizeText.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if(song.getChannels() != null){
						bos.write(strChannels.getBytes(charset));
						String channelsText = song.getChannels();
						buffer = channelsText.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if(song.getPublisher() != null){
						bos.write(strPublisher.getBytes(charset));
						String publisher = song.getPublisher();
						buffer = publisher.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if(song.getTrackNumber() != null){
						bos.write(strTrack.getBytes(charset));
						String track = song.getTrackNumber();
						buffer = track.getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					if (song.getSingerName() != null && song.getSingerName().length() != 0) {
						bos.write(strAvatar.getBytes(charset));
						buffer = song.getSingerName().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}

					if (song.getRingtone() != null && song.getRingtone().length() != 0) {
						bos.write(strRingtone.getBytes(charset));
						buffer = song.getRingtone().getBytes(charset);
						bos.write(AppUtils.toBytes(buffer.length));
						bos.write(buffer);
					}
					bos.write(strLibEnd.getBytes(charset));
				}

			}

			if (playlistNames != null) {
				int playlistTotal = playlistNames.size();
				for (int i = 0; i < playlistTotal; i++) {
					bos.write(strPlaylist.getBytes(charset));
					byte buffer[] = null;
					String playlist = (String) playlistNames.elementAt(i);
					// Stored through buildPathName unless plainFileNames is set; parsePlaylist
					// later opens that path and, under the same setting, maps it back with
					// fromCharCodes to get the playlist key.
					if (!AppState.plainFileNames)
						playlist = AppUtils.buildPathName(playlist, true);
					buffer = playlist.getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
				}
			}
			bos.flush();

			FileUtil.writeFile((new StringBuffer(String.valueOf(AppState.rootPath)))
					.append("MusicBox/data/").append("musicbox.db").toString(),
					bos.toByteArray());
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes sure the playlist directory exists, then rewrites every playlist's .m3u file; the loop
	 * does its work in the for update clause and has an empty body.
	 */
	private synchronized void savePlaylists() {
		if (playlists == null || fileStore == null)
			return;
		FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath)))
				.append("MusicBox/musicboxplaylist/").toString());
		for (Enumeration e = playlists.keys(); e.hasMoreElements(); writePlaylistFile((String) e
				.nextElement()))
			;
	}

	/**
	 * Writes "#EXTM3U" and then one song path per line, each ended by '\n', skipping songs without
	 * a path, and replaces the file at the playlist's path, mapped through buildPathName unless
	 * plainFileNames is set. I/O and security errors abandon the write.
	 */
	private void writePlaylistFile(String playlistName) {
		if (fileStore == null)
			return;
		Vector playlist = (Vector) playlists.get(playlistName);
		try	{
			if (!AppState.plainFileNames)
				playlistName = AppUtils.buildPathName(
						playlistName, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write("#EXTM3U".getBytes("UTF-8"));
			bos.write('\n');
			for (int i = 0; i < playlist.size(); i++) {
				LibrarySong song = (LibrarySong) playlist.elementAt(i);
				if (song.getPath() != null && song.getPath().length() != 0) {
					byte buffer[] = null;
					String songPath = song.getPath();
					buffer = songPath.getBytes("UTF-8");
					bos.write(buffer);
					bos.write('\n');
				}

			}
			bos.flush();

			FileUtil.writeFile(playlistName,
					bos.toByteArray());
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}catch (SecurityException se) {
			return;
		}

	}

	/**
	 * Reads audition.lst in the library's tag format, with format and file-name tags in place of
	 * the library's extra fields, and keeps at most 10 songs, stopping at the first end tag past
	 * that. Errors return false.
	 */
	private boolean loadRecentFile() {
		if (fileStore == null)
			return false;
		try {
			String musicPath = (new StringBuffer(String.valueOf(AppState.rootPath)))
			.append("MusicBox/data/").append("audition.lst").toString();
			System.out.println(musicPath);
			if (!FileUtil.fileExists(musicPath))
				return false;

			int size[] = new int[1];
			InputStream is = FileUtil.readFile(musicPath, size);
			if (is == null)
				return false;
			String strLib = "开端";
			String strLibEnd = "结束";
			String strPath = "路径";
			String strTitle = "歌名";
			String strArtist = "歌手";
			String strSize= "大小";
			String strTime = "时间";
			String strFormat = "格式";
			String strName = "名称";
			byte strValueSize[] = new byte[6];
			byte valueSize[] = new byte[4];
			LibrarySong song = null;
			while (size[0] > 0) {
				size[0] -= is.read(strValueSize);
				String tag = new String(strValueSize, charset);
				if (tag.equals(strLib)) {
					song = new LibrarySong();
				} else if (tag.equals(strLibEnd)) {
					if(recentSongs==null)
						recentSongs = new Vector(10);
					else if(recentSongs.size() >= 10)
						break;
					recentSongs.addElement(song);

					song = null;
				} else {
					size[0] -= is.read(valueSize);
					int bufferSize = (int) AppUtils.fromBytes(valueSize);
					if (bufferSize > 0) {
						byte buffer[] = new byte[bufferSize];
						is.read(buffer);
						size[0] -= buffer.length;
						if (tag.equals(strPath)) {
							if (song != null)
								song.setPath(new String(buffer, charset));
						} else if (tag.equals(strTitle)) {
							if (song != null)
								song.setTitle(new String(buffer, charset));
						} else if (tag.equals(strArtist)) {
							if (song != null)
								song.setArtist(new String(buffer, charset));
						} else if (tag.equals(strTime)) {
							if (song != null)
								song.setDuration(Long.parseLong(new String(buffer, charset)));
						} else if (tag.equals(strSize)) {
							if (song != null)
								song.setSize(Long.parseLong(new String(buffer, charset)));
						} else if (tag.equals(strFormat)) {
							if (song != null)
								song.setFormat(new String(buffer, charset));
						} else if (tag.equals(strName)) {
							if (song != null)
								song.setFileName(new String(buffer, charset));
						}
					}
				}
			}
			is.close();
		}catch (Exception e) {
			return false;
		}catch (OutOfMemoryError ex) {
			return false;
		}
		return true;

	}

	/**
	 * Creates the download directory, then writes the list through writeRecentEntries, which
	 * checks the data directory itself.
	 */
	private synchronized void saveRecentFile() {
		if (recentSongs == null || fileStore == null)
			return;
		FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath)))
				.append(AppState.downloadDir).toString());
		writeRecentEntries();
	}
	/**
	 * Fields written must match the tags loadRecentFile checks: path, title, artist, time, size,
	 * format and name; empty text, a duration of 0 and a size of -1 are left out.
	 */
	private void writeRecentEntries() {
		if (fileStore == null)
			return;
		try {
			if (!FileUtil.createDirectory((new StringBuffer(String.valueOf(AppState.rootPath)))
					.append("MusicBox/data/").toString()))
				return;

			String strLib = "开端";
			String strLibEnd = "结束";
			String strPath = "路径";
			String strTitle = "歌名";
			String strArtist = "歌手";
			String strSize= "大小";
			String strTime = "时间";
			String strFormat = "格式";
			String strName = "名称";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (recentSongs == null)
				return;
			for (int i = 0; i < recentSongs.size(); i++) {
				LibrarySong song = (LibrarySong) recentSongs.elementAt(i);
				byte buffer[] = null;
				bos.write(strLib.getBytes(charset));
				if (song.getPath() != null && song.getPath().length() != 0) {
					bos.write(strPath.getBytes(charset));
					buffer = song.getPath().getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);

				}

				if (song.getTitle() != null && song.getTitle().length() != 0) {
					bos.write(strTitle.getBytes(charset));
					buffer = song.getTitle().getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
				}
				if (song.getArtist() != null && song.getArtist().length() != 0) {
					bos.write(strArtist.getBytes(charset));
					buffer = song.getArtist().getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
						}
				if (song.getDuration() != 0L) {
					bos.write(strTime.getBytes(charset));
					String playlength = new StringBuffer().append(
							song.getDuration()).toString();
					buffer = playlength.getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
				}
				if(song.getSize() != -1L){
					bos.write(strSize.getBytes(charset));
					String sizeText = new StringBuffer().append(
							song.getSize()).toString();
					buffer = sizeText.getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
				}

				if(song.getFormat() != null && song.getFormat().length() != 0){
					bos.write(strFormat.getBytes(charset));
					String format = song.getFormat();
					buffer = format.getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
				}
				if(song.getFileName() != null && song.getFileName().length() != 0){
					bos.write(strName.getBytes(charset));
					String name = song.getFileName();
					buffer = name.getBytes(charset);
					bos.write(AppUtils.toBytes(buffer.length));
					bos.write(buffer);
						}
				bos.write(strLibEnd.getBytes(charset));
			}

			bos.flush();

			FileUtil.writeFile((new StringBuffer(String.valueOf(AppState.rootPath)))
					.append("MusicBox/data/").append("audition.lst").toString(),
					bos.toByteArray());
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Walks dirPath recursively to at most 10 levels (scanLevel 0 to 9), queuing .m3u files,
	 * adding files whose lower-cased name ends with an audio extension and descending into entries
	 * ending with "/". Returns false to stop the whole scan when scanning is cancelled or addSong
	 * refuses a song, and each caller passes that false up. An IOException or SecurityException on
	 * one directory returns true, so its siblings are still scanned.
	 */
	private boolean scanDirectory(String dirPath, int scanLevel) {
		if (scanLevel >= 10)
			return true;
		AppState.scannedDirCount++;
		try {
			FileConnection connectFile = (FileConnection) Connector
					.open(
							(new StringBuffer("file:///")).append(dirPath)
									.toString(), Connector.READ);
			Enumeration e = connectFile.list();
			connectFile.close();

			while (!AppState.scanCancelled) {
				if (!e.hasMoreElements()) {
					return true;
				}

				String entity = (String) e.nextElement();
				if (!entity.endsWith("/")) {
					// .m3u files are only queued here; they are parsed after the scan so their
					// songs can be matched against the scanned library.
					if(entity.toLowerCase().endsWith(".m3u")){
						m3uPaths.addElement((new StringBuffer(String.valueOf(
								dirPath))).append(entity).toString());
						continue;
					}
					for (int i = 0; i < audioExtensions.length; i++) {
						if (!entity.toLowerCase()
								.endsWith(audioExtensions[i]))
							continue;
						boolean added = addSong(new LibrarySong(
								(new StringBuffer(String.valueOf(dirPath)))
										.append(entity).toString()), true);
						if (!added)
							return added;
						// The first matching extension ends the search, so a file is added once
						// even when several extensions match.
						break;
					}
					continue;
				}
				boolean scanned = scanDirectory((new StringBuffer(String.valueOf(dirPath))).append(
						entity).toString(), scanLevel + 1);
				if (!scanned)
					return scanned;
			}
			return false;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			return true;
		} catch (SecurityException securityexception) {
			return true;
		}
	}

	/**
	 * Makes sure the playlist tables exist, parses every queued .m3u path, then empties the queue
	 * so the same files are not parsed again on a later call.
	 */
	private void loadPendingPlaylists() {
		if (playlists == null)
			playlists = new Hashtable(5);
		if (playlistNames == null)
			playlistNames = new Vector(100);
		if (m3uPaths == null || m3uPaths.size() == 0)
			return;
		for (int i = 0; i < m3uPaths.size(); i++)
			parsePlaylist((String) m3uPaths.elementAt(i));

		m3uPaths.removeAllElements();
	}

	/**
	 * Accepts only files starting with the 7 bytes "#EXTM3U" and creates a playlist keyed by the
	 * file path, mapped back with fromCharCodes unless plainFileNames is set. Every following line
	 * not starting with '#' is a song path, which must start with one of allowedRoots. Songs
	 * already in the library are added as the library's own object; new ones go through addSong
	 * first, and addToPlaylist then accepts them only if they landed in allSongs rather than in
	 * ringtones.
	 */
	private void parsePlaylist(String m3uPath) {
		if (fileStore == null)
			return;
		try {
			int size[] = new int[1];
			InputStream in = FileUtil.readFile(m3uPath, size);
			if (in == null)
				return;
			byte head[] = new byte[7];
			size[0] -= in.read(head);
			String headStr = new String(head, "UTF-8");
			if (!headStr.equals("#EXTM3U")) {
				in.close();
				return;
			}
			if (!AppState.plainFileNames)
				m3uPath = AppUtils.fromCharCodes(m3uPath);
			createPlaylist(m3uPath);
			// After the header, size[0] holds the remaining byte count, and the rest of the file
			// is read into buffer in one call.
			byte buffer[] = new byte[size[0]];

			in.read(buffer);
			in.close();
			// Starts at 1 to skip buffer[0], the byte right after "#EXTM3U", which is expected to
			// be its line break.
			int pos = 1;

			while (pos < size[0]) {
				if (buffer[pos] == '#') {
					pos++;
					while (buffer[pos++] != '\n')
						continue;
					continue;
				}
				int begin = pos;
				while (buffer[pos++] != '\n')
					continue;
				int end = pos;
				// Copies from begin to end - 2, leaving out the '\n' at end - 1: for "e:/a.mp3\n"
				// starting at 1, end is 10 and 8 bytes are copied.
				byte lineBuffer[] = new byte[(end - 2) - begin + 1];
				System.arraycopy(buffer, begin, lineBuffer, 0,
						lineBuffer.length);
				String songPath = new String(lineBuffer, "UTF-8");
				boolean validPath = false;
				for (int i = 0; i < allowedRoots.length; i++) {
					if (!songPath.startsWith(allowedRoots[i]))
						continue;
					validPath = true;
					break;
				}

				if (!validPath) {
					System.out.println((new StringBuffer("非法路径"))
							.append(songPath).toString());
					continue;
				}
				LibrarySong song = new LibrarySong(songPath);
				if (allSongs != null && allSongs.contains(song))
					addToPlaylist((LibrarySong) allSongs.elementAt(allSongs
							.indexOf(song)), m3uPath);
				else {
					addSong(song, true);
					addToPlaylist(song, m3uPath);
				}
				System.out.println((new StringBuffer(String.valueOf(songPath)))
						.append("已添加到列表").append(m3uPath).toString());
			}
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
			return;
		}
	}


	/**
	 * Adds a song to allSongs or ringtones unless allSongs already holds more than 1000 entries,
	 * which returns false, or an equal song is present, which returns true with nothing added.
	 * With parseTag, metadata is read through PlayerScreen and errors are ignored; under
	 * encodePaths the path is swapped for an encoded one during the read and restored afterwards.
	 * The main canvas then repaints at once and both indexes are marked dirty. A false result
	 * stops scanDirectory.
	 */
	public final boolean addSong(LibrarySong song, boolean parseTag
			) {
		if (allSongs == null)
			allSongs = new Vector();
		if (allSongs.size() > 1000)
			return false;
		if (allSongs.contains(song)) {
			System.out.println("已存在曲目!");
			return true;
		}
		if (parseTag) {
			if (AppState.encodePaths) {
				String songPath = song.getPath();
				AppState.pathEncoder = new PathEncoder();
				song.setPath(AppState.pathEncoder.encode(songPath));
				try {
					PlayerScreen.createPlayer(song,
							AppState.playByUrl ? 1 : 0, true);
					PlayerScreen.loadTrackInfo(song, false, false, true, false);
				} catch (Exception e) {
				}
				song.setPath(songPath);
				AppState.pathEncoder.close();
			} else
				try {
					PlayerScreen.createPlayer(song,
							AppState.playByUrl ? 1 : 0, true);
					PlayerScreen.loadTrackInfo(song, false, false, true, false);
				} catch (Exception e) {
				}
		}
		// Same rule as loadLibraryFile: under 60 s and either a known length or at most 512000
		// bytes makes a ringtone.
		long playtime = AppUtils.microsToSeconds(song.getDuration());
		if (playtime < 60L && (playtime != 0L || song.getSize() <= 0x7d000L)) {
			if (ringtones == null)
				ringtones = new Vector();
			if (ringtones.size() > 1000)
				return false;
			if (ringtones.contains(song)) {
				System.out.println("已存在铃声!");
				return true;
			}
			ringtones.addElement(song);
			AppState.ringtoneCount++;
		} else {
			allSongs.addElement(song);
			AppState.songCount++;
		}
		KuGouPlayer.mainCanvas.repaint();
		KuGouPlayer.mainCanvas.serviceRepaints();
		artistIndexDirty = true;
		folderIndexDirty = true;
		return true;

	}

	/**
	 * Keeps recentSongs most recent first with at most 10 entries: a song already there moves to
	 * the front, otherwise the tenth entry is dropped when the list is full and the song is
	 * inserted at index 0. Only a new insertion rewrites the recent file.
	 */
	public final boolean addRecent(LibrarySong song) {
		if (song == null)
			return false;
		if (recentSongs == null)
			recentSongs = new Vector(10);
		if (recentSongs.contains(song)){
			recentSongs.removeElement(song);
			recentSongs.insertElementAt(song, 0);
			return true;
		}
		if(recentSongs.size() >= 10){
			recentSongs.removeElementAt(9);
		}
		recentSongs.insertElementAt(song, 0);
		saveRecentFile();

		return true;
	}

	/**
	 * Shell sort of allSongs in place with gaps 1, 4, 13, 40, ...: the gap grows while it is at
	 * most size / 3, so 50 songs use 40, then 13, 4 and 1. Titles compare with String.compareTo,
	 * and a song without a title uses its path's base name. Only allSongs is reordered, so
	 * currentIndex is recomputed when it is the current list; other vectors keep their order.
	 */
	public final void sortByTitle() {
		LibrarySong selectedSong = currentSong;
		int stepValue = 1;
		int sortLength = allSongs.size();
		while (stepValue <= sortLength / 3){
			stepValue = stepValue * 3 + 1;
		}
		while (stepValue > 0) {
			for (int i = stepValue; i < sortLength; i++) {
				LibrarySong song = (LibrarySong) allSongs.elementAt(i);
				int j = i;
				while (j - stepValue >= 0) {
					LibrarySong other = (LibrarySong) allSongs.elementAt(j
							- stepValue);
					String otherKey = other.getTitle();
					if (otherKey == null)
						otherKey = AppUtils
								.getBaseName(other.getPath());
					String songKey = song.getTitle();
					if (songKey == null)
						songKey = AppUtils
								.getBaseName(song.getPath());
					if (otherKey.compareTo(songKey) > 0) {
						allSongs.setElementAt(other, j);
						j -= stepValue;
					} else
						break;
				}
				allSongs.setElementAt(song, j);
			}
			stepValue = (stepValue - 1) / 3;
		}
		if (currentList == allSongs) {
			currentIndex = allSongs.indexOf(selectedSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
	}

	/**
	 * Same shell sort keyed on singer name, then artist, then an empty string, so songs with
	 * neither sort first.
	 */
	public final void sortByArtist() {
		LibrarySong selectedSong = currentSong;
		int stepValue = 1;
		int sortLength = allSongs.size();
		while (stepValue <= sortLength / 3){
			stepValue = stepValue * 3 + 1;
		}
		while (stepValue > 0) {
			for (int i = stepValue; i < sortLength; i++) {

				LibrarySong song = (LibrarySong) allSongs.elementAt(i);
				int j = i;
				while (j - stepValue >= 0) {
					LibrarySong other = (LibrarySong) allSongs.elementAt(j
							- stepValue);
					String otherKey = other.getSingerName();
					if (otherKey == null) {
						otherKey = other.getArtist();
						if (otherKey == null)
							otherKey = "";
					}
					String value = song.getSingerName();
					if (value == null) {
						value = song.getArtist();
						if (value == null)
							value = "";
					}
					if (otherKey.compareTo(value) > 0) {
						allSongs.setElementAt(other, j);
						j -= stepValue;
					} else
						break;
				}
				allSongs.setElementAt(song, j);
			}
			stepValue = (stepValue - 1) / 3;
		}
		if (currentList == allSongs) {
			currentIndex = allSongs.indexOf(selectedSong);
			AppState.playingIndex = currentIndex;
			updateCurrentSong();
		}
	}

	/**
	 * Each player takes the listener that is set when it is created; a later change does not reach
	 * a player that already exists.
	 */
	public final void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	/**
	 * Interrupts the download thread, forgets it and closes the buffer manager; the thread is not
	 * waited for.
	 */
	private void stopBuffering() {
		if (downloadThread != null)
			downloadThread.interrupt();
		downloadThread = null;
		bufferManager.close();
	}

	/**
	 * Keeps the last positive media time; a reading of 0, as from a closed or fresh player, leaves
	 * it unchanged.
	 */
	public final void updateLastPosition() {
		long playPosition = readPosition();
		if (playPosition > 0L)
			lastPosition = playPosition;
	}

	/**
	 * While streaming, records the position and shows a message with bufferManager's progress
	 * percent only when the player is not started, pause has not set stopped and the buffer
	 * manager is reading.
	 */
	public final void showBufferProgress() {
		if (!streaming || downloadTask == null)
			return;
		updateLastPosition();
		if (!isStarted() && !stopped && bufferManager.isReading())
			AppUtils.showMessage("\u7f13\u51b2\u4e2d..." + bufferManager.getProgress() + "%", 30 );
	}

	/**
	 * When the download is complete, the buffer file is renamed to a unique name built from the
	 * song's file name in the download directory, added to the library with the task's total size
	 * and the library is saved; the player then opens that new file instead of tempFilePath.
	 * Either way a player is created from the file URL, realized and prefetched, and
	 * estimatedPosition is computed. Errors show an alert and return false.
	 */
	private boolean playDownloaded(String tempFilePath) {
		String fileName;
		AppUtils.showMessage("数据读取中...", 30);
		try {
			// a finished download is moved out of the buffer file and added to the library
			if (streaming && downloadTask.isComplete()) {
				fileName = FileUtil.uniqueFileName(
						(new StringBuffer(String.valueOf(AppState.rootPath)))
								.append(AppState.downloadDir).toString(), currentSong.getFileName(),
						bufferExtension);
				FileUtil.renameFile( bufferPath, fileName,
						bufferExtension);
				tempFilePath = (new StringBuffer(String.valueOf(AppState.rootPath)))
						.append(AppState.downloadDir).append(fileName).append(".").append(
								bufferExtension).toString();
				LibrarySong song = new LibrarySong(tempFilePath);
				song.setSize( downloadTask.totalSize);
				addSong(song, true);
				saveLibrary();
				MessageBox.show(AppState.texts[26]);
			}
			player = Manager
					.createPlayer((new StringBuffer("file:///"))
							.append(tempFilePath).toString());

			player.addPlayerListener(playerListener);
			player.realize();
			player.prefetch();
			setVolume(AppState.volume);
			duration = player.getDuration();
			// Example: 1126400 of 4096000 bytes downloaded for a 240000000 µs track gives (1024000
			// * 240000000) / 4096000 = 60000000 µs, or 60 s; 102400 bytes are subtracted from the
			// downloaded count, and Math.max keeps a total of 0 from dividing by zero.
			estimatedPosition = ((downloadTask.downloadedSize - 102400L) * duration
					/ Math.max(1L, downloadTask.totalSize));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			AppState.popups.show(new AlertDialog("提示", e.toString(), "确定", null,
					26));
			return false;
		}
	}

	/**
	 * 102400 bytes come off both counts: 614400 of 1126400 gives 512000 / 1024000 = 0.5, and while
	 * fewer than 102400 bytes are downloaded the result stays 0.
	 */
	public final float getBufferProgress() {
		float progress = 0.0F;
		if (streaming && downloadTask != null)
			progress = Math.max(0.0F, (float) (downloadedBytes - 102400L) / Math.max(1L, downloadTask.totalSize - 102400L));
		return progress;
	}

	public final boolean isStreaming() {
		return streaming;
	}

	// Helpers used by DownloadRunnable.

	static void markDownloadReady(MusicPlayer musicPlayer, boolean ready) {
		musicPlayer.downloadReady = true;
	}

	static void resetLastPosition(MusicPlayer musicPlayer, long position) {
		musicPlayer.lastPosition = 0L;
	}

	static void setDownloadedBytes(MusicPlayer musicPlayer, long bytes) {
		musicPlayer.downloadedBytes = bytes;
	}

	static StreamLoader getBufferManager(MusicPlayer musicPlayer) {
		return musicPlayer.bufferManager;
	}

	static DownloadJob getDownloadTask(MusicPlayer musicPlayer) {
		return musicPlayer.downloadTask;
	}

	static void clearStreaming(MusicPlayer musicPlayer, boolean value) {
		musicPlayer.streaming = false;
	}

	static boolean isDownloadReady(MusicPlayer musicPlayer) {
		return musicPlayer.downloadReady;
	}

	static long getDownloadedBytes(MusicPlayer musicPlayer) {
		return musicPlayer.downloadedBytes;
	}

	/**
	 * Detaches the listener before stopping, deallocating and closing the player; unlike
	 * releasePlayer it leaves the player field, currentIndex and the encoded path as they are.
	 */
	static void closePlayer(MusicPlayer musicPlayer) {
		try {
			if (musicPlayer.player == null)
				return;
			if (musicPlayer.player.getState() != Player.CLOSED) {
				musicPlayer.player.removePlayerListener(musicPlayer.playerListener);
				musicPlayer.player.stop();
				musicPlayer.player.deallocate();
				musicPlayer.player.close();
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean openDownloaded(MusicPlayer musicPlayer, String path) {
		return musicPlayer.playDownloaded(path);
	}

	static long getLastPosition(MusicPlayer musicPlayer) {
		return musicPlayer.lastPosition;
	}

	static boolean isStopped(MusicPlayer musicPlayer) {
		return musicPlayer.stopped;
	}

}
