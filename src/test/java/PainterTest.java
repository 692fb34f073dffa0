/*
 * Tests Painter.drawNinePatch and ScrollingText against Recorder, a Graphics subclass that keeps
 * the clip rectangle and logs each drawRegion and drawString as a string. Tests can then assert on
 * the exact draw calls and the clip in force for each. Blank supplies a 30 by 30 image with no
 * pixel data.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PainterTest {
    /** Records each drawRegion as "srcX,srcY,w,h@x,y" with the clip then in force, and each drawString as "text@x". */
    static class Recorder extends Graphics {
        int cx, cy, cw = 1000, ch = 1000;
        Vector calls = new Vector();
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void clipRect(int x, int y, int w, int h) {
            // Intersects the requested rectangle with the current clip; the right and bottom edges
            // are computed before cx and cy change, so they use the old origin.
            int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
            cx = Math.max(cx, x); cy = Math.max(cy, y); cw = x2 - cx; ch = y2 - cy;
        }
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            calls.addElement(sx + "," + sy + "," + w + "," + h + "@" + x + "," + y + " clip " + cx + "," + cy + "," + cw + "," + ch);
        }
        int color;
        Font font;
        public void setColor(int rgb) { color = rgb; }
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
        public void drawString(String s, int x, int y, int a) { calls.addElement(s + "@" + x); }
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { }
    }

    static class Blank extends Image {
        public int getWidth() { return 30; }
        public int getHeight() { return 30; }
    }

    @Test
    public void ninePatchKeepsCornersAndRepeatsTheMiddle() {
        Recorder g = new Recorder();
        // 5 px borders on the 30 px image leave a 20 px middle; drawn 100 by 50 at (10,20), the
        // bottom-right corner lands at (105,65).
        Painter.drawNinePatch(new Blank(), 5, 5, 5, 5, 10, 20, 100, 50, g);
        // corners as they are
        assertTrue(g.calls.contains("0,0,5,5@10,20 clip 10,20,5,5"));
        assertTrue(g.calls.contains("25,25,5,5@105,65 clip 105,65,5,5"));
        // the 20 px middle of the top edge repeats across 90 px: 5 copies clipped to the edge
        int top = 0;
        for (int i = 0; i < g.calls.size(); i++) {
            if (((String) g.calls.elementAt(i)).startsWith("5,0,20,5@")) {
                top++;
            }
        }
        assertEquals(5, top);
        // The top copies start at 15, 35, 55, 75 and 95; the last would reach 115, so the top
        // edge's clip from 15 to 105 cuts it to 10 px.
        assertTrue(g.calls.contains("5,0,20,5@95,20 clip 15,20,90,5"));
        // the caller's clip is restored
        assertEquals(1000, g.getClipWidth());
    }

    @Test
    public void scrollingTextMeasuresWithItsNewFontAndColour() throws Exception {
        TestDevice.init();
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        String text = "Scrolling title text";
        // The box width lies halfway between the two text widths, so the text fits in the small
        // font but not the large one, and only the second setText should make it scroll.
        ScrollingText line = new ScrollingText(0, 0, (small.stringWidth(text) + large.stringWidth(text)) / 2, 20);
        line.setText(text, small, 0xffffff, 10);
        line.setText(text, large, 0xff0000, 10);
        Recorder g = new Recorder();
        line.draw(g, 0, 0);
        assertEquals(2, g.calls.size()); // too wide in the large font: drawn twice to scroll
        // The colour from the later setText must be the one in force when drawing.
        assertEquals(0xff0000, g.color);
    }
}
