import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The search form: OK keeps the typed keyword in the search row; both commands return to the
 * screen the form came from.
 */
final class SearchCommandListener implements CommandListener {
    private RingBrowserScreen owner;
    private Display display;
    private Displayable back;

    SearchCommandListener(RingBrowserScreen owner, Display display, Displayable back) {
        this.owner = owner;
        this.display = display;
        this.back = back;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingBrowserScreen.getOkCommand(owner)) {
            // The keyword is stored untrimmed and also shown as the search row's subtext.
            RingBrowserScreen.setSearchText(owner, RingBrowserScreen.getSearchField(owner).getString());
            owner.searchItem.setSubText(RingBrowserScreen.getSearchText(owner));
        }
        // Runs for every command, so cancelling keeps the earlier keyword.
        display.setCurrent(back);
    }
}
