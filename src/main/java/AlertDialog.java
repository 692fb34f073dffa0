import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup dialog: a title, a message (its toString), a positive button label and an optional
 * negative one (null = none). phase 1 slides in, 2 is shown, 3 slides out, 4 is done; level is
 * the slide offset in px.
 */
public final class AlertDialog {
    public boolean hasAction;
    public String actionUrl;
    public int phase = 1;
    public int level;
    private String title;
    private String text;
    private String positive;
    private String negative;
    private int fontIndex;
    private Vector lines;
    private int firstLine;

    public AlertDialog(String title, String text, String positive, String negative, int fontIndex) {
        // A null title or text becomes empty, so painting and wrapping never see null. Null
        // buttons stay null, which means no button.
        this.title = title == null ? "" : title;
        this.text = text == null ? "" : text;
        this.positive = positive;
        this.negative = negative;
        this.fontIndex = fontIndex;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String toString() {
        return this.text;
    }

    public final boolean isPositive() {
        return this.positive != null;
    }

    public final boolean isNegative() {
        return this.negative != null;
    }

    public final void scrollUp() {
        if (this.firstLine > 0) {
            this.firstLine--;
        }
    }

    public final void scrollDown() {
        // Stops at the last line, so at least one line stays visible. Before the first paint,
        // lines is null and this does nothing.
        if (this.lines != null && this.firstLine < this.lines.size() - 1) {
            this.firstLine++;
        }
    }

    /**
     * Draws the dialog background at x,y, the title on top, the wrapped message from the
     * scrolled line on, and the button labels at the bottom corners (left = positive).
     */
    public final void paint(Graphics g, int x, int y, int w, int h) {
        Font font = Resources.fonts[this.fontIndex];
        int fh = font.getHeight();
        AppUtils.drawImage(Resources.dialogBackground, x, y, g);
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(Resources.infoLayout[1]);
        g.drawString(this.title, x + (w >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
        // Wrapped once, on first paint, and then cached. The width leaves an 8 px margin on each
        // side.
        if (this.lines == null) {
            this.lines = AppUtils.wrapText(this.text, font, w - 16, "");
        }
        g.setColor(Resources.infoLayout[2]);
        // The message starts one font line below the title, which sits 4 px from the top.
        int ty = y + 8 + fh;
        // Lines stop above the bottom row kept for the buttons. For example, with h = 100 and fh =
        // 16, a line may end at y + 80 at the latest.
        for (int i = this.firstLine; i < this.lines.size() && ty + fh <= y + h - fh - 4; i++) {
            g.drawString((String) this.lines.elementAt(i), x + 8, ty, Graphics.TOP | Graphics.LEFT);
            ty += fh;
        }
        if (this.positive != null) {
            g.drawString(this.positive, x + 8, y + h - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.negative != null) {
            g.drawString(this.negative, x + w - 8, y + h - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
