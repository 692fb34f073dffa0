import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Saves the trimmed song and artist names on confirm; either command returns to the canvas.
 */
final class RingtoneNamesListener implements CommandListener {
    private RingtoneOrderScreen page;
    private final Display nameField;
    private final MainCanvas form;

    RingtoneNamesListener(RingtoneOrderScreen page, Display nameField, MainCanvas form) {
        this.page = page;
        this.nameField = nameField;
        this.form = form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneOrderScreen.getOkCommand()) {
            // trim keeps surrounding spaces out of the saved names.
            this.page.songName = RingtoneOrderScreen.getSongField(this.page).getString().trim();
            this.page.singerName = RingtoneOrderScreen.getSingerField(this.page).getString().trim();
            // Full-screen mode is set again after switching back, and a refresh is requested for
            // both commands.
            this.nameField.setCurrent(this.form);
            ((Canvas) this.form).setFullScreenMode(true);
            AppState.repaintNeeded = true;
        } else if (command == RingtoneOrderScreen.getBackCommand()) {
            this.nameField.setCurrent(this.form);
            ((Canvas) this.form).setFullScreenMode(true);
            AppState.repaintNeeded = true;
        }
    }
}
