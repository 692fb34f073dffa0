/*
 * Handles the song-search text box. Any command returns to the main canvas in full-screen mode,
 * and only OK then switches the canvas to state 6 and runs the ring browser's search with the
 * field's text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Menu 40: the song's name, editable, is searched in the online music list.
 */
final class OnlineSearchListener implements CommandListener {
	private final MainCanvas canvas;
	private final TextField input;

	OnlineSearchListener(MainCanvas canvas, TextField input, LibrarySong song) {
		this.canvas = canvas;
		this.input = input;
	}

	public final void commandAction(Command command, Displayable displayable) {
		KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
		canvas.setFullScreenMode(true);
		// Any command other than OK just closes the box.
		if (command.getCommandType() != Command.OK)
			return;
		canvas.setState(6);
		AppState.ringBrowser.search(input.getString(), null, 3);
	}
}
