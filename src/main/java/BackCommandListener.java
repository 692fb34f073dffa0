/*
 * Switches the display back to the main canvas when the fired command is the help screen's OK
 * command, and ignores every other command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
    private HelpScreen menu;
    
    BackCommandListener(HelpScreen menu) {
        this.menu = menu;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == HelpScreen.getOkCommand(menu))
        	KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
    }
}
