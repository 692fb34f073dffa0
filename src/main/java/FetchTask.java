/**
 * Menu 39: saves the library in its new order after the sort by title.
 */
final class FetchTask implements Runnable {
	private final PlaylistView view;

	FetchTask(PlaylistView view) {
		this.view = view;
	}

	public final void run() {
		PlaylistView.getStoreOf(view).saveLibrary();
	}
}
