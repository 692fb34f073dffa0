/*
 * Builds a small library of generated WAV and MP3 files under the emulator's file-system folder
 * for drive e:, then checks MusicPlayer scanning and play modes, the .m3u and library files,
 * PlaylistView key handling and the tag readers against it. setUp runs once and sets AppState
 * statics and the main canvas, so every test shares the same four files and settings; scanned()
 * gives each test a fresh MusicPlayer over them. Keys reach the view through press(), which sets a
 * pending key, runs one tick and releases it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The local library: scan, play modes, .m3u and musicbox.db round trips, tag readers. */
public class LibraryTest {
	/**
	 * The e: drive folder inside the temporary home; write() and read() paths are relative to it.
	 */
	private static File root;

	@BeforeClass
	public static void setUp() throws Exception {
		// The nanoTime suffix keeps the home new per run, so no files from an earlier run join the
		// scan.
		File home = new File(System.getProperty("java.io.tmpdir"), "librarytest" + System.nanoTime());
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem/e:");
		root.mkdirs();
		AppState.fileApiSupported = true;
		AppState.rootPath = "e:/";
		TestDevice.init();
		Resources.loadResources();
		Resources.loadLanguage(AppState.langDir);
		Resources.loadImages(AppState.langDir);
		KuGouPlayer.mainCanvas = new MainCanvas();
		AppState.displayMode = 1;
		// Four files: 61- and 5-second WAVs in a/, a tagged 61-second and an untagged 70-second
		// MP3 in b/; the scan test expects three songs and one ringtone from them.
		write("a/one.wav", wav(61, null));
		write("a/short.wav", wav(5, null));
		write("b/two.mp3", mp3(61, "Two", "Singer"));
		write("b/three.mp3", mp3(70, null, null));
	}

	private static MusicPlayer scanned() {
		MusicPlayer store = new MusicPlayer();
		// The lists are set up before rescan fills them from the files under the root.
		store.initLists();
		store.rescan();
		return store;
	}

	@Test
	public void scanSortsSongsRingtonesArtistsAndFolders() {
		MusicPlayer store = scanned();
		assertEquals(3, store.getAllSongs().size());
		assertEquals(1, store.getRingtones().size());
		assertEquals(1, ((Vector) store.getArtistIndex().get("Singer")).size());
		// Only two.mp3 carries an artist tag, so the other two songs, one.wav and three.mp3, fall
		// under AppState.unknownArtist.
		assertEquals(2, ((Vector) store.getArtistIndex().get(AppState.unknownArtist)).size());
		assertEquals(2, ((Vector) store.getFolderIndex().get("e:/b/")).size());
		assertEquals(1, ((Vector) store.getFolderIndex().get("e:/a/")).size());
	}

	@Test
	public void playAndAdvanceByMode() {
		MusicPlayer store = scanned();
		store.selectList("allmusic*", 0);
		assertTrue(store.playAt(2));
		assertTrue(store.isStarted());
		// Every song lasts at least 61 s, so a value over 60,000,000 means the duration is counted
		// in microseconds.
		assertTrue(store.getDuration() > 60000000L);
		store.setPlayMode(1);
		store.playNext();
		assertEquals(2, store.getCurrentIndex()); // the last song: mode 1 stops
		store.setPlayMode(2);
		store.playNext();
		assertEquals(0, store.getCurrentIndex()); // mode 2 wraps
		store.setPlayMode(0);
		store.playNext();
		assertEquals(0, store.getCurrentIndex()); // mode 0 repeats
		store.setPlayMode(4);
		// In shuffle mode 4 the next song is read twice to show reading it does not move the order
		// on; selecting next and playing must then reach that same song.
		LibrarySong next = store.getNextSong();
		assertEquals(next, store.getNextSong()); // the next-song label does not use up the shuffle order
		store.resetSelection();
		store.selectNext();
		store.playSelected();
		assertEquals(next, store.getCurrentSong());
		// seen is indexed by position in the three-song list; the starting song plus two playNext
		// calls must cover all three.
		boolean[] seen = new boolean[3];
		seen[store.getCurrentIndex()] = true;
		for (int i = 0; i < 2; i++) {
			store.playNext();
			seen[store.getCurrentIndex()] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]); // mode 4 plays each song once
		int last = store.getCurrentIndex();
		store.playNext();
		assertEquals(last, store.getCurrentIndex()); // then stops
		store.selectPrevious();
		store.playSelected();
		assertTrue(store.getCurrentIndex() != last); // previous is the song before, not the same
	}

	/** A singer row and a folder row of the library screen open their songs, and confirm plays one. */
	@Test
	public void singerAndFolderRowsOpenAndPlay() {
		MusicPlayer store = scanned();
		PlaylistView view = new PlaylistView(store);
		view.open();
		String[] rows = { "Singer", "e:/b/" };
		for (int i = 0; i < 2; i++) {
			// Root rows 2 and 4 open the artist and folder groups; inside, rows are selected from
			// 0 up until the selected title is the wanted singer or folder.
			view.setSelected(2 + 2 * i); // root rows: artists, folders
			press(view, -5);
			for (int row = 0; !view.getList().getSelectedItem().getTitle().equals(rows[i]); row++)
				view.setSelected(row);
			press(view, -5);
			// An open group lists a back row then its songs: one song for Singer and two for
			// e:/b/, hence i + 2 rows.
			assertEquals(i + 2, view.getList().getItemCount()); // the back row and the songs
			// Row i + 1 is song i of the group, row 0 being the back row, so the played path must
			// equal element i of the matching index vector.
			view.setSelected(i + 1);
			press(view, -5);
			assertEquals(((LibrarySong) ((Vector) (i == 0 ? store.getArtistIndex() : store.getFolderIndex()).get(rows[i])).elementAt(i)).getPath(),
					store.getCurrentSong().getPath());
			// Two -7 presses leave the group and then the group list, back to the root rows for
			// the next round.
			press(view, -7);
			press(view, -7);
		}
	}

	/** The delete key on a singer row of the closed singer list removes no song, also after a group was open. */
	@Test
	public void deleteKeyOnAGroupRowRemovesNoSong() {
		MusicPlayer store = scanned();
		PlaylistView view = new PlaylistView(store);
		view.open();
		view.setSelected(2);
		press(view, -5);
		view.setSelected(1);
		press(view, -8); // no group opened yet
		press(view, -5);
		press(view, -7);
		view.setSelected(1);
		press(view, -8); // the group just closed
		// Neither -8 press removed a song: all three are still in the library.
		assertEquals(3, store.getAllSongs().size());
	}

	private static void press(PlaylistView view, int key) {
		// A key takes effect on tick, so it is set pending first and released after.
		view.setKeyPending(key);
		view.tick();
		view.releaseKey();
	}

	@Test
	public void playlistRoundTripThroughM3u() throws Exception {
		MusicPlayer store = scanned();
		String list = "e:/MusicBox/musicboxplaylist/mine.m3u";
		LibrarySong song = (LibrarySong) store.getAllSongs().elementAt(1);
		// savePlaylist writes the .m3u as a header line then one path per line; saveLibrary writes
		// what loadSavedLibrary reads back into a new player.
		assertTrue(store.createPlaylist(list));
		assertTrue(store.addToPlaylist(song, list));
		store.savePlaylist(list);
		store.saveLibrary();
		assertTrue(read(list).startsWith("#EXTM3U\n" + song.getPath() + "\n"));
		MusicPlayer again = new MusicPlayer();
		assertTrue(again.loadSavedLibrary());
		assertEquals(song, again.getPlaylist(list).elementAt(0));
		// After selectList makes this playlist current, removeSong takes the song out and the .m3u
		// is rewritten with only its header.
		again.selectList(list, 2);
		again.removeSong((LibrarySong) again.getPlaylist(list).elementAt(0));
		assertEquals("#EXTM3U\n", read(list));
	}

	/** With nothing played since the scan, a song removed from a playlist leaves the list and its .m3u. */
	@Test
	public void removeFromPlaylistWithNothingPlayed() throws Exception {
		MusicPlayer store = scanned();
		String list = "e:/MusicBox/musicboxplaylist/unplayed.m3u";
		LibrarySong song = (LibrarySong) store.getAllSongs().elementAt(0);
		store.createPlaylist(list);
		store.addToPlaylist(song, list);
		store.savePlaylist(list);
		// The list and its file both change at once, with no save call between the removal and the
		// checks.
		store.removeFromPlaylist(song, list);
		assertEquals(0, store.getPlaylist(list).size());
		assertEquals("#EXTM3U\n", read(list));
	}

	@Test
	public void libraryRoundTripThroughMusicboxDb() {
		MusicPlayer store = scanned();
		LibrarySong song = (LibrarySong) store.getAllSongs().elementAt(0);
		// Title and singer are changed only in memory; saveLibrary must carry them into the saved
		// file for the new player to read.
		song.setTitle("\u6b4c");
		song.setSingerName("Avatar");
		store.saveLibrary();
		MusicPlayer again = new MusicPlayer();
		assertTrue(again.loadSavedLibrary());
		assertEquals(3, again.getAllSongs().size());
		LibrarySong loaded = (LibrarySong) again.getAllSongs().elementAt(0);
		assertEquals(song.getPath(), loaded.getPath());
		assertEquals("\u6b4c", loaded.getTitle());
		assertEquals("Avatar", loaded.getSingerName());
		assertEquals(song.getDuration(), loaded.getDuration());
		assertEquals(song.getSize(), loaded.getSize());
		// The ringtone list is restored from the saved file too, not only the songs.
		assertEquals(1, again.getRingtones().size());
	}

	@Test
	public void tagReadersOnBuiltBytes() throws Exception {
		LibrarySong mp3 = new LibrarySong("e:/b/two.mp3");
		// The ID3v2 tag built by mp3() gives title, artist in UTF-16 with a byte order mark, and
		// genre code (13), read as Pop; bit rate and sample rate come from the frame header.
		assertTrue(PlayerScreen.loadTrackInfo(mp3, true, false, true, false));
		assertEquals("Two", mp3.getTitle());
		assertEquals("Singer", mp3.getArtist());
		assertEquals("Pop", mp3.getGenre());
		assertEquals(128, mp3.getBitRate());
		assertEquals(44100, mp3.getSampleRate());
		write("c/tagged.wav", wav(1, "Song"));
		LibrarySong wav = new LibrarySong("e:/c/tagged.wav");
		assertTrue(PlayerScreen.loadTrackInfo(wav, true, false, true, false));
		// The tagged file is deleted right after reading so it does not join the library that
		// other tests scan.
		new File(root, "c/tagged.wav").delete();
		assertEquals("Song", wav.getTitle());
		assertEquals("Mono", wav.getChannels());
		assertFalse(new Id3v1Reader().loadFile("e:/a/one.wav")); // no "TAG": not tagged
	}

	private static void write(String name, byte[] data) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static String read(String path) throws Exception {
		// No length array is passed, as the size is not needed here.
		java.io.InputStream in = FileUtil.readFile(path, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;)
			out.write(c);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/** 8 kHz 8-bit mono silence, with an ID3v1 tag titled title when it is not null. */
	private static byte[] wav(int seconds, String title) throws Exception {
		// One byte per sample at 8000 Hz gives n data bytes; the RIFF size 36 + n is 4 for "WAVE",
		// 24 for the fmt chunk and 8 for the data chunk header.
		int n = seconds * 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes());
		le(out, 36 + n);
		out.write("WAVEfmt ".getBytes());
		le(out, 16);
		le(out, 1 | 1 << 16); // PCM, 1 channel
		// Sample rate 8000, then byte rate 8000; WavFileReader turns the byte rate into 8000 * 8 /
		// 1000 = 64 kbit/s.
		le(out, 8000);
		le(out, 8000);
		le(out, 1 | 8 << 16); // block align 1, 8 bits
		out.write("data".getBytes());
		le(out, n);
		for (int i = 0; i < n; i++)
			out.write(128);
		if (title != null) {
			// An ID3v1 tag is 128 bytes starting with "TAG", the title from byte 3; the last byte
			// is the genre, 255 meaning none.
			byte[] tag = new byte[128];
			System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
			// title.length() serves as the byte count, which holds only for single-byte text such
			// as the ASCII titles used here.
			System.arraycopy(title.getBytes(), 0, tag, 3, title.length());
			tag[127] = (byte) 255;
			out.write(tag);
		}
		return out.toByteArray();
	}

	/** MPEG-1 layer III 128 kbit/s 44.1 kHz silent frames, after an ID3v2.3 tag when title is set. */
	private static byte[] mp3(int seconds, String title, String artist) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (title != null) {
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			frame(frames, "TIT2", new byte[] { 0 }, title.getBytes("ISO-8859-1"));
			// TPE1 uses text encoding 1, UTF-16, with the little-endian byte order mark FF FE
			// before UTF-16LE text; TIT2 and TCON use encoding 0, ISO-8859-1.
			frame(frames, "TPE1", new byte[] { 1, (byte) 0xff, (byte) 0xfe }, artist.getBytes("UTF-16LE"));
			frame(frames, "TCON", new byte[] { 0 }, "(13)".getBytes());
			int size = frames.size();
			// Ten-byte header: "ID3", version 3.0, no flags, then a syncsafe size of which only
			// the low two 7-bit bytes are set, so sizes up to 16383 fit.
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) });
			frames.writeTo(out);
		}
		// A frame holds 1152 samples at 44100 Hz, so 61 s gives 2690100 / 1152 = 2335 frames.
		for (int i = 0; i < seconds * 44100 / 1152; i++) {
			// A 128 kbit/s 44.1 kHz frame is 144 * 128000 / 44100 = 417 bytes rounded down, with
			// no padding byte.
			byte[] frame = new byte[417];
			// FF FB is the sync with MPEG-1 layer III and no CRC; 90 sets bit-rate index 9 (128
			// kbit/s), 44.1 kHz and no padding; 44 sets joint stereo.
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x90;
			frame[3] = 0x44;
			out.write(frame);
		}
		return out.toByteArray();
	}

	private static void frame(ByteArrayOutputStream out, String id, byte[] head, byte[] text) throws Exception {
		out.write(id.getBytes());
		int size = head.length + text.length;
		// Frame header after the id: a four-byte big-endian size with only the low two bytes set,
		// then two zero flag bytes.
		out.write(new byte[] { 0, 0, (byte) (size >> 8), (byte) size, 0, 0 });
		out.write(head);
		out.write(text);
	}

	private static void le(ByteArrayOutputStream out, int v) {
		// Writes v little-endian, lowest byte first; write keeps only the low 8 bits of each
		// shifted value.
		for (int i = 0; i < 4; i++)
			out.write(v >> (8 * i));
	}
}
