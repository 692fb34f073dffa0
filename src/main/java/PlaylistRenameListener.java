/*
 * Handles both commands of the rename text field. It always returns to the main canvas in
 * full-screen mode. Only for the command labelled texts[17] does it rename: names that are
 * invalid, empty or in use by another playlist are refused with a dialog, an unchanged name does
 * nothing, and otherwise the store renames the file, the library is saved and the playlist view
 * refreshed.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * The rename dialog of a playlist (menu 15): checked like a new playlist name, then the .m3u file
 * and the library entry take the new name.
 */
final class PlaylistRenameListener implements ItemCommandListener {
	private final MainCanvas canvas;
	private final TextField input;
	private final String shownName;
	private final String filePath;

	PlaylistRenameListener(MainCanvas canvas, TextField input, String shownName, String filePath) {
		this.canvas = canvas;
		this.input = input;
		this.shownName = shownName;
		this.filePath = filePath;
	}

	public final void commandAction(Command command, Item item) {
		// Switching back comes first, so any other command simply closes the form.
		KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
		canvas.setFullScreenMode(true);
		if (!command.getLabel().equals(AppState.texts[17]))
			return;
		String name = input.getString();
		// The alert quotes the refused name; nothing is renamed.
		if (!AppUtils.isValidFileName(name) || name.length() == 0) {
			AppState.popups.show(new AlertDialog(AppState.texts[54],
					new StringBuffer(String.valueOf(name)).append("\n").append(AppState.texts[55]).toString(),
					AppState.texts[17], null, Resources.dialogLayout[0]));
			return;
		}
		if (name.equals(shownName))
			return;
		MusicPlayer store = MainCanvas.getPlayer(canvas);
		// Compared with each playlist key's base name, exact and case-sensitive; a match shows
		// preset 3.
		for (Enumeration keys = store.getPlaylists().keys(); keys.hasMoreElements();) {
			if (name.equals(AppUtils.getBaseName((String) keys.nextElement()))) {
				AppState.popups.showPreset(3);
				return;
			}
		}
		store.renamePlaylist(filePath, name);
		// Saved right after the rename so the stored library holds the new name.
		store.saveLibrary();
		MainCanvas.getPlaylistView(canvas).refresh();
	}
}
