import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The recommendation text box: continue asks for the recipient, exit returns to the canvas.
 */
final class MessageCommandListener implements CommandListener {
    private HelpScreen menu;

    MessageCommandListener(HelpScreen menu) {
        this.menu = menu;
    }

    /**
     * Commands are matched by identity against HelpScreen's instances; any other command is
     * ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == HelpScreen.getContinueCommand(menu))
            KuGouPlayer.display.setCurrent(HelpScreen.getRecipientForm(menu));
        else if (c == HelpScreen.getExitCommand(menu))
            KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
    }
}
