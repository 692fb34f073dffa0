/*
 * Listens to a TextBox opened for an InputField: on the OK command the box's text is copied into
 * the field, and on any command the previous displayable, which must be a Canvas, is made
 * full-screen and shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxCommandListener implements CommandListener {
    private final Displayable previous;
    private final TextBox textBox;
    private InputField owner;
    private final Command okCommand;

    TextBoxCommandListener(InputField owner, Command okCommand, TextBox textBox, Displayable previous) {
        this.owner = owner;
        this.okCommand = okCommand;
        this.textBox = textBox;
        this.previous = previous;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.owner.setText(this.textBox.getString());
        }
        ((Canvas) this.previous).setFullScreenMode(true);
        PageView.display.setCurrent(this.previous);
    }
}
