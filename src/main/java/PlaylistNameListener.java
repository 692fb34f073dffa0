/*
 * Handles the two commands on a playlist-name text field. The texts[17] command validates the
 * typed name, refuses a name that an existing playlist already uses, registers a new .m3u path
 * with the player and starts a CreatePlaylistTask thread for the song. The texts[53] command only
 * returns to the canvas. Each handled command restores the main canvas in full-screen mode.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class PlaylistNameListener implements ItemCommandListener {

    final MainCanvas canvas;
    private final TextField input;
    private final LibrarySong song;

    PlaylistNameListener(MainCanvas canvas, TextField input, LibrarySong song) {
        this.canvas = canvas;
        this.input = input;
        this.song = song;
    }

    public final void commandAction(Command command, Item item) {
        if (command.getLabel().equals(Globals.texts[17])) {
            String name = input.getString();
            System.out.println(name);
            boolean isValid;
            // The name must pass AppUtils.isValidFileName and must not be empty; otherwise an
            // alert shows the name followed by texts[55].
            if ((isValid = AppUtils.isValidFileName(name)) && name.length() > 0) {
                boolean exists = false;
                Hashtable playlists;
                Enumeration keys = (playlists = MainCanvas.getPlayer(canvas).getPlaylists()).keys();

                // Compares the base name of each playlist key with the typed name exactly, case
                // included, and stops at the first match.
                while (keys.hasMoreElements()) {
                    String key = AppUtils.getBaseName((String) keys.nextElement());
                    System.out.println(new StringBuffer("key:").append(key).toString());
                    if (key != null && key.equals(name)) {
                        exists = true;
                        break;
                    }
                }
                
                // The canvas is restored before the duplicate check so that both outcomes return
                // to it.
                KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
                canvas.setFullScreenMode(true);
                
                if (exists) {
                    Globals.popups.showPreset(3);
                    return;
                }
                
                // The new playlist file goes under rootPath in MusicBox/musicboxplaylist/, named
                // after the typed name.
                String filePath = Globals.rootPath + "MusicBox/musicboxplaylist/" + name + ".m3u";
                
                MainCanvas.getPlayer(canvas).createPlaylist(filePath);
                // Globals.taskType is set before the worker thread starts.
                Globals.taskType = 3;
                (new Thread(new CreatePlaylistTask(this, name, song, filePath))).start();
                
                return;
            } else {
                Globals.popups.show(new AlertDialog(Globals.texts[54],
                        new StringBuffer(String.valueOf(name)).append("\n").append(Globals.texts[55]).toString(),
                        Globals.texts[17], null, Skin.dialogLayout[0]));
                KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
                canvas.setFullScreenMode(true);
                return;
            }
        } else if (command.getLabel().equals(Globals.texts[53])) {
            KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
            canvas.setFullScreenMode(true);
            return;
        }
    }
}
