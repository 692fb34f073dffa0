/*
 * Handles the song and singer entry form. OK copies both trimmed field texts into the page's
 * songName and singerName; both OK and Back return to the stored canvas in full-screen mode and
 * flag a repaint. Back leaves the page's names unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class RingtoneNamesListener implements CommandListener {
    private RingtoneOrderScreen page;
    private final Display appDisplay;
    private final MainCanvas returnCanvas;

    RingtoneNamesListener(RingtoneOrderScreen page, Display appDisplay, MainCanvas returnCanvas) {
        this.page = page;
        this.appDisplay = appDisplay;
        this.returnCanvas = returnCanvas;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneOrderScreen.getOkCommand()) {
            // Trimming means input of only spaces is stored as an empty string.
            this.page.songName = RingtoneOrderScreen.getSongField(this.page).getString().trim();
            this.page.singerName = RingtoneOrderScreen.getSingerField(this.page).getString().trim();
            this.appDisplay.setCurrent(this.returnCanvas);
            this.returnCanvas.setFullScreenMode(true);
            AppState.repaintNeeded = true;
        } else if (command == RingtoneOrderScreen.getBackCommand()) {
            this.appDisplay.setCurrent(this.returnCanvas);
            this.returnCanvas.setFullScreenMode(true);
            AppState.repaintNeeded = true;
        }
    }
}
