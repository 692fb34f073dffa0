/**
 * Menu 11: scans every file root again into the library, then shows the new counts.
 */
final class RescanTask implements Runnable {
	private final PlaylistView view;

	RescanTask(PlaylistView view) {
		this.view = view;
	}

	public final void run() {
		PlaylistView.getStoreOf(view).rescan();
		// Refresh runs after rescan returns, so the view shows the new counts.
		view.refresh();
	}
}
