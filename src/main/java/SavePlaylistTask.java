/**
 * Writes the playlist a song was just added to.
 */
final class SavePlaylistTask implements Runnable {
	private final PlaylistView view;
	private final String playlist;

	SavePlaylistTask(PlaylistView view, String playlist) {
		this.view = view;
		this.playlist = playlist;
	}

	public final void run() {
		// Only the named playlist is passed to the store for writing.
		PlaylistView.getStoreOf(view).savePlaylist(playlist);
	}
}
