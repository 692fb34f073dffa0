import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The form that corrects the playing song's artist and title: OK stores them in the library and
 * asks for the lyrics again with them.
 */
final class SongInfoListener implements CommandListener {
	private final MainCanvas canvas;
	private final LibrarySong song;
	private final TextField artist;
	private final TextField title;

	/** The first field holds the artist and the second the title, as readTitleAndArtist gives them. */
	SongInfoListener(MainCanvas canvas, LibrarySong song, TextField artist, TextField title) {
		this.canvas = canvas;
		this.song = song;
		this.artist = artist;
		this.title = title;
	}

	/**
	 * The main canvas comes back for every command, before the OK check, so any other command just
	 * closes the form.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
		canvas.setFullScreenMode(true);
		if (command.getCommandType() != Command.OK || song == null)
			return;
		MusicPlayer store = MainCanvas.getPlayer(canvas);
		song.setArtist(artist.getString());
		song.setTitle(title.getString());
		// Runs after both setters so the index sees the corrected names, which the lyrics load
		// then uses.
		store.addToArtistIndex(song);
		AppState.lyricView.load(song, store.getDuration(), AppState.lyricFormat, 0);
	}
}
