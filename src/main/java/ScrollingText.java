/*
 * Draws one line of text inside a fixed box, centred when it fits and scrolled leftward as a
 * marquee when it is wider. advance is called once per frame to move the text and count frames,
 * and draw paints the current position. setText sets text, font, color and frame limit, and
 * restarts the scroll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private String text;
    private int width;
    private int height;
    private Font font;
    private int color;
    private int gap;
    private int fontHeight;
    private int x;
    private int y;
    private int textWidth;
    private int scrollOffset;
    private int pauseFrames;
    private int frameCounter;
    private boolean scrolling;
    /**
     * Pixels the text moves left on each advance while scrolling.
     */
    private static int scrollStep = 2;

    public ScrollingText(int x, int y, int width, int height) {
        gap = 10;
        setFont(Resources.fonts[26]);
        color = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The gap between the end of the text and its following copy is a third of the box width;
        // reset runs again so the start offset uses this gap.
        gap = width / 3;
        reset();
    }

    public final void setText(String s, Font newFont, int i, int j) {
        text = s;
        setFont(newFont);
        textWidth = font.stringWidth(text);
        reset();
        color = i;
        pauseFrames = j;
    }

    private void setFont(Font newFont) {
        if (newFont != null) {
            font = newFont;
            fontHeight = font.getHeight();
            reset();
        }
    }

    public final void setPauseFrames(int i) {
        pauseFrames = i;
    }

    public final void draw(Graphics g, int x, int y) {
        if (text == null)
            return;
        g.translate(0, y);
        g.setColor(color);
        g.setFont(font);
        if (textWidth > width) {
            // Two copies are drawn, the second textWidth + gap to the right of the first, so the
            // text re-enters as the first copy leaves; a 20-pixel box with a 14-pixel font puts
            // the text 3 pixels down.
            g.drawString(text, this.x + scrollOffset, this.y + (height - fontHeight) / 2, 20);
            g.drawString(text, this.x + scrollOffset + textWidth + gap, this.y + (height - fontHeight) / 2, 20);
        } else {
            // Text that fits is centred: width 100 and textWidth 60 start it at x + 20.
            g.drawString(text, this.x + (width - textWidth) / 2, this.y + (height - fontHeight) / 2, 20);
        }
        // This undoes all translation, not just the y added above, so the Graphics origin is 0,0
        // afterwards.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Returns true once more calls than pauseFrames have been made since the last reset: with
     * pauseFrames 3 the fifth call returns true, and scrolling then freezes until reset.
     */
    public final boolean advance() {
        if (scrolling && textWidth > width)
            if (scrollOffset + textWidth + gap <= 0)
                reset();
            else
                scrollOffset -= scrollStep;
        if (frameCounter++ > pauseFrames) {
            scrolling = false;
            return true;
        }
        return false;
    }

    private void reset() {
        scrollOffset = gap;
        frameCounter = 0;
        scrolling = true;
    }
    
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
    
    public final String getText() {
        return text;
    }

}
