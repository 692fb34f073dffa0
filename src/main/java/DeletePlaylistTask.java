/**
 * Menu 16: deletes the selected playlist and its .m3u file, saves the library and shows the
 * playlists without it.
 */
final class DeletePlaylistTask implements Runnable {
	private final PlaylistView view;
	private final String playlist;

	DeletePlaylistTask(PlaylistView view, String playlist) {
		this.view = view;
		this.playlist = playlist;
	}

	public final void run() {
		MusicPlayer store = PlaylistView.getStoreOf(view);
		// Deleted before the library is saved, so the saved library no longer lists it; the view
		// refreshes last.
		store.deletePlaylist(playlist);
		store.saveLibrary();
		view.refresh();
	}
}
