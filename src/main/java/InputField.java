/*
 * A bordered text-entry box drawn on a page. It keeps the full text and a copy cut to fit its
 * width. On a key press it hands editing to a full-screen TextBox, passing the screen that was
 * showing to the listener. setText is the path that keeps the shown copy in step with the text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class InputField extends ScreenComponent{
    public String text;
    public String label;
    public String maxLength;
    private String displayText;

    public final void handleKey(int i) {
        Displayable displayable = PageView.display.getCurrent();
        // Maximum length used when maxLength is null or empty; a non-numeric maxLength makes
        // parseInt throw.
        int j = 20;
        if (maxLength != null && maxLength.length() > 0)
            j = Integer.parseInt(maxLength);
        TextBox textbox = new TextBox(null, text, j, 0);
        // Command type 4 is Command.OK and 2 is Command.BACK; the listener gets the OK command,
        // the TextBox and the screen to restore.
        Command command = new Command("\u786E\u5B9A", 4, 1);
        Command cancelCommand = new Command("\u53D6\u6D88", 2, 1);
        textbox.addCommand(command);
        textbox.addCommand(cancelCommand);
        textbox.setCommandListener(new TextBoxCommandListener(this, command, textbox, displayable));
        PageView.display.setCurrent(textbox);
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.drawRect(x, y, width, height);
        if (displayText != null)
            g.drawString(displayText, x + 2, y + 1, 20);
    }

    public final void setText(String s) {
        text = s;
        // Four pixels of padding, since the text is drawn two pixels in from the left border;
        // empty text is never passed to truncation.
        if (PageView.textWidth(s) > width - 4) {
            if (s.length() > 0)
                displayText = TextUtil.truncateToWidth(s, width - 4);
            else
                displayText = s;
        } else {
            displayText = s;
        }
    }

    public final void paintOverlay(Graphics g) {
        if (visible) {
            // When visible the box is filled and its text drawn in white; otherwise it draws just
            // as paint does.
            g.setColor(21414);
            g.fillRect(x, y, width, height);
        }
        g.setColor(0);
        g.drawRect(x, y, width, height);
        if (visible)
            g.setColor(0xffffff);
        if (displayText != null)
            g.drawString(displayText, x + 2, y + 1, 20);
    }


}
