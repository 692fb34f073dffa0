/*
 * Handles the commands of the system List that a SelectField shows for picking options. On OK it
 * walks the list rows and, for each selected row, takes the Option at the same index in the
 * field's items, building the value and label strings side by side. It then refreshes the field's
 * display text. Other commands leave the field unchanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Copies the chosen option(s) of the system List into the SelectField only on OK (several are
 * joined with ','); any command returns to the previous canvas.
 */
final class SelectListListener implements CommandListener {
    private final SelectField owner;
    private final Command okCommand;
    private final List list;
    private final Displayable previous;

    SelectListListener(SelectField owner, Command okCommand, List list, Displayable previous) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.list = list;
        this.previous = previous;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            StringBuffer value = new StringBuffer();
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                if (list.isSelected(i)) {
                    // Row i of the List must correspond to element i of owner.items, so the List
                    // has to be filled from items in the same order.
                    Option option = (Option) owner.items.elementAt(i);
                    // The separator goes before every selected option except the first. For
                    // example, picking rows 0 and 2 with values a, b, c gives "a,c".
                    if (value.length() > 0) {
                        value.append(',');
                        text.append(',');
                    }
                    value.append(option.value);
                    text.append(option.label);
                }
            }
            owner.value = value.toString();
            owner.text = text.toString();
            owner.updateDisplayText();
        }
        ((Canvas) this.previous).setFullScreenMode(true);
        PageView.display.setCurrent(this.previous);
    }
}
