import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PainterTest {
    /** Records each drawRegion as "srcX,srcY,w,h@x,y" with the clip then in force. */
    static class Recorder extends Graphics {
        int cx, cy, cw = 1000, ch = 1000;
        Vector calls = new Vector();
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void clipRect(int x, int y, int w, int h) {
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
    }

    static class Blank extends Image {
        public int getWidth() { return 30; }
        public int getHeight() { return 30; }
    }

    @Test
    public void ninePatchKeepsCornersAndRepeatsTheMiddle() {
        Recorder g = new Recorder();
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
        assertTrue(g.calls.contains("5,0,20,5@95,20 clip 15,20,90,5"));
        // the caller's clip is restored
        assertEquals(1000, g.getClipWidth());
    }
}
