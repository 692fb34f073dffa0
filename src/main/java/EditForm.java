/*
 * Builds a form of four text fields, each up to 64 characters, for title, artist, album and genre.
 * Its OK and back commands both go to the given EditCallback, which spots OK by comparing with the
 * static OK. Call setSong before show.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Menu 22: the form that edits a song's title, artist, album and genre.
 */
final class EditForm extends Form {
	final TextField title = new TextField("\u6b4c\u540d", null, 64, TextField.ANY);
	final TextField artist = new TextField("\u6b4c\u624b", null, 64, TextField.ANY);
	final TextField album = new TextField("\u4e13\u8f91", null, 64, TextField.ANY);
	final TextField genre = new TextField("\u6d41\u6d3e", null, 64, TextField.ANY);
	static final Command OK = new Command("\u786e\u5b9a", Command.OK, 0);

	EditForm(String formTitle, EditCallback callback) {
		super(formTitle);
		append(title);
		append(artist);
		append(album);
		append(genre);
		addCommand(OK);
		addCommand(new Command("\u53d6\u6d88", Command.BACK, 0));
		setCommandListener(callback);
	}

	final void setSong(LibrarySong song) {
		title.setString(song.getTitle());
		// Null tags show as empty fields; the title needs no such check because getTitle falls
		// back to the file's base name.
		artist.setString(song.getArtist() == null ? "" : song.getArtist());
		album.setString(song.getAlbum() == null ? "" : song.getAlbum());
		genre.setString(song.getGenre() == null ? "" : song.getGenre());
	}

	final void show(Display display) {
		display.setCurrent(this);
	}
}
