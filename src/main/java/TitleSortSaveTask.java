/**
 * Menu 39: saves the library in its new order after the sort by title.
 */
final class TitleSortSaveTask implements Runnable {
	private final PlaylistView view;

	TitleSortSaveTask(PlaylistView view) {
		this.view = view;
	}

	/**
	 * Only saves, so the view must already hold its new order.
	 */
	public final void run() {
		PlaylistView.getStoreOf(view).saveLibrary();
	}
}
