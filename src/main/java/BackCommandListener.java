import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
    private MenuForm menu;
    
    BackCommandListener(MenuForm menu) {
        this.menu = menu;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == MenuForm.getOkCommand(menu))
        	KuGouPlayer.display.setCurrent(KuGouPlayer.mainScreen);
    }
}
