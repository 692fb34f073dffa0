/**
 * Menu 38: saves the library in its new order after the sort by artist.
 */
final class ArtistSortSaveTask implements Runnable {
	private final PlaylistView view;

	ArtistSortSaveTask(PlaylistView view) {
		this.view = view;
	}

	public final void run() {
		// Writes whatever order the library has when the task runs, not when it was queued.
		PlaylistView.getStoreOf(view).saveLibrary();
	}
}
