/**
 * Fills a playlist just created by the name dialog with its song, if any, writes the .m3u file
 * and the library, and shows the playlists again.
 */
final class CreatePlaylistTask implements Runnable {
	private final PlaylistNameListener listener;
	private final LibrarySong song;
	private final String path;

	CreatePlaylistTask(PlaylistNameListener listener, String name, LibrarySong song, String path) {
		this.listener = listener;
		this.song = song;
		this.path = path;
	}

	public final void run() {
		MusicPlayer store = MainCanvas.getPlayer(listener.canvas);
		// With no song the playlist is still saved and the library written.
		if (song != null)
			store.addToPlaylist(song, path);
		// The song is added first so the saved file already holds it.
		store.savePlaylist(path);
		store.saveLibrary();
		MainCanvas.getPlaylistView(listener.canvas).refresh();
	}
}
