/*
 * Implements a drop-down field on the custom-drawn form: paint and paintOverlay draw a box with a
 * down arrow and the current text, and handleKey opens a system List of the options. The List
 * replaces the current screen and takes two commands. A SelectListListener gets that List, its
 * confirm command and the screen that was showing before. updateDisplayText computes the possibly
 * truncated text that both paint methods draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * 下拉选择框控件
 * 继承 ScreenComponent，选择时弹出系统 List 界面
 */
public final class SelectField extends ScreenComponent {
    /**
     * Cached text actually drawn; it changes only through updateDisplayText, so it must be
     * recomputed after text or width changes.
     */
    private String displayText;
    public String title;
    public Vector items = new Vector();
    public boolean multiSelect;
    public String value;
    // 显示的文本
    public String text;

    public final void handleKey(final int n) {
        final Displayable current = PageView.display.getCurrent();
        // List type 2 is List.MULTIPLE and 1 is List.EXCLUSIVE, following multiSelect.
        final int listType = multiSelect ? 2 : 1;
        final List list = new List("", listType);
        // Command types 4 and 2 are Command.OK and Command.BACK.
        final Command command = new Command("\u786e\u5b9a", 4, 1);
        final Command cancelCommand = new Command("\u53d6\u6d88", 2, 1);
        list.addCommand(command);
        list.addCommand(cancelCommand);
        for (int i = 0; i < items.size(); ++i) {
            // Every element of items is cast to Option, so anything else stored there throws here.
            list.append(((Option) items.elementAt(i)).label, null);
        }
        // The previously shown Displayable is passed to the listener so the form can be shown
        // again once the List is closed.
        list.setCommandListener(new SelectListListener(this, command, list, current));
        PageView.display.setCurrent(list);
    }

    // 常规显示
    public final void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        // The arrow sits 9 pixels in from the right edge and is 6 wide and height / 3 tall: for
        // height 20 it spans y + 5 to y + 11.
        final int arrowLeft = x + width - 9;
        final int arrowTop = y + height / 4;
        graphics.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + height / 3);
        graphics.setColor(0);
        if (displayText != null) {
            graphics.drawString(displayText, x + 1, y + 1, 20);
        }
    }

    public final void updateDisplayText() {
        // Leaves 10 pixels for the arrow; an empty text is used as is and is never truncated.
        if (PageView.stringWidth(text) > width - 10) {
            if (text.length() > 0) {
                displayText = TextUtil.truncateToWidth(text, width - 10);
            } else {
                displayText = text;
            }
        } else {
            displayText = text;
        }
    }

    // 聚焦显示，多了颜色
    public final void paintOverlay(final Graphics graphics) {
        // The visible branch uses a different fill colour and draws the text in the colour paint
        // uses for its fill; the other branch draws exactly what paint draws.
        if (visible) {
            graphics.setColor(21414);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
            final int arrowLeft = x + width - 9;
            final int arrowTop = y + height / 4;
            graphics.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + height / 3);
            graphics.setColor(16777215);
            if (displayText != null) {
                graphics.drawString(displayText, x + 1, y + 1, 20);
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
            final int arrowLeft = x + width - 9;
            final int arrowTop = y + height / 4;
            graphics.fillTriangle(arrowLeft, arrowTop, arrowLeft + 6, arrowTop, arrowLeft + 3, arrowTop + height / 3);
            graphics.setColor(0);
            if (displayText != null) {
                graphics.drawString(displayText, x + 1, y + 1, 20);
            }
        }
    }
}
