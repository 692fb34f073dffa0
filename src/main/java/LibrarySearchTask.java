import java.util.Vector;

/**
 * Library search: every song whose title, artist or file name contains the search text (case
 * ignored) goes into the playlist named after the text, which is written and shown under the
 * playlists.
 */
final class LibrarySearchTask implements Runnable {
	private final PlaylistView view;

	LibrarySearchTask(PlaylistView view) {
		this.view = view;
	}

	public final void run() {
		String text = AppState.searchText;
		// Without this check an empty text would match every song, because indexOf("") is 0.
		if (text == null || text.length() == 0)
			return;
		MusicPlayer store = PlaylistView.getStoreOf(view);
		String path = AppState.rootPath + "MusicBox/musicboxplaylist/" + text + ".m3u";
		store.createPlaylist(path);
		// The text is lowered only after the path is built, so the playlist name keeps the text as
		// typed.
		text = text.toLowerCase();
		Vector songs = store.getAllSongs();
		// A null song list leaves the new playlist empty, but it is still saved.
		for (int i = 0; songs != null && i < songs.size(); i++) {
			LibrarySong song = (LibrarySong) songs.elementAt(i);
			if (contains(song.getTitle(), text) || contains(song.getArtist(), text) || contains(song.getFileName(), text))
				store.addToPlaylist(song, path);
		}
		store.savePlaylist(path);
		store.saveLibrary();
		view.refresh();
	}

	private static boolean contains(String field, String text) {
		return field != null && field.toLowerCase().indexOf(text) != -1;
	}
}
