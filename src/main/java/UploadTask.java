/**
 * Menu 38: saves the library in its new order after the sort by artist.
 */
final class UploadTask implements Runnable {
	private final PlaylistView view;

	UploadTask(PlaylistView view) {
		this.view = view;
	}

	public final void run() {
		PlaylistView.getStoreOf(view).saveLibrary();
	}
}
