import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * OK copies the edited tags to the listed song and saves the library; both commands return to
 * the canvas and resume the song if the edit paused it.
 */
final class EditCallback implements CommandListener {
	private final PlaylistView view;
	private final LibrarySong edited;
	private final LibrarySong target;

	EditCallback(PlaylistView view, LibrarySong edited, LibrarySong target) {
		this.view = view;
		this.edited = edited;
		this.target = target;
	}

	public final void commandAction(Command command, Displayable displayable) {
		EditForm form = view.editForm;
		MusicPlayer store = PlaylistView.getStoreOf(view);
		// Any other command, the cancel one, skips the copy and only closes the form.
		if (command == EditForm.OK) {
			edited.setTitle(form.title.getString());
			edited.setArtist(form.artist.getString());
			edited.setAlbum(form.album.getString());
			edited.setGenre(form.genre.getString());
			target.setTitle(edited.getTitle());
			target.setArtist(edited.getArtist());
			target.setAlbum(edited.getAlbum());
			target.setGenre(edited.getGenre());
			// The singer name follows the artist too.
			target.setSingerName(edited.getArtist());
			// The cached texts are updated alongside so the list shows the new tags on refresh.
			target.cachedTitle = edited.getTitle();
			target.cachedArtist = edited.getArtist();
			store.addToArtistIndex(target);
			view.refresh();
		}
		// Cleared on both paths, so the next edit builds a new form.
		view.editForm = null;
		KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
		KuGouPlayer.mainCanvas.setFullScreenMode(true);
		if (view.reloadAfterEdit)
			store.resume();
	}
}
