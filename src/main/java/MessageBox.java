/*
 * Holds one shared, static toast. add queues messages, tick counts frames for the head message,
 * dismiss drops it, and paint draws only the head. Every change sets AppState.repaintNeeded.
 * show(Image, int, int) sets the background and its top-left corner; without it, the box is as
 * wide as the screen and one font line plus 4 pixels high, placed at x and y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The toast: queued one-line messages shown one after another on a background image for a
 * fixed number of frames each.
 */
public final class MessageBox {
    private static final int SHOW_FRAMES = 40;
    private static Image background;
    private static int x;
    private static int y;
    private static Vector queue = new Vector();
    /**
     * Counts the frames the head message has been shown; it restarts at 0 for each new head.
     */
    private static int ticks;

    public static void show(Image image, int left, int top) {
        background = image;
        x = left;
        y = top;
    }

    /** Shows the message at once, replacing what is queued. */
    public static void show(String message) {
        clear();
        add(message);
    }

    public static void add(String message) {
        if (message == null) {
            return;
        }
        // The count restarts only when the queue was empty, so adding behind a showing message
        // does not extend its time.
        if (queue.isEmpty()) {
            ticks = 0;
        }
        queue.addElement(message);
        AppState.repaintNeeded = true;
    }

    public static void tick() {
        // Counting starts from 0, so the head goes after its 41st tick.
        if (!queue.isEmpty() && ++ticks > SHOW_FRAMES) {
            dismiss();
        }
    }

    public static int count() {
        return queue.size();
    }

    public static void clear() {
        queue.removeAllElements();
        ticks = 0;
        AppState.repaintNeeded = true;
    }

    /** Drops the message on show; the next one, if any, starts its time. */
    public static void dismiss() {
        if (!queue.isEmpty()) {
            queue.removeElementAt(0);
        }
        ticks = 0;
        AppState.repaintNeeded = true;
    }

    public static void paint(Graphics g) {
        if (queue.isEmpty()) {
            return;
        }
        String message = (String) queue.elementAt(0);
        Font font = Resources.fonts[26];
        int w = background != null ? background.getWidth() : AppState.screenWidth;
        int h = background != null ? background.getHeight() : font.getHeight() + 4;
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        if (background != null) {
            g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(font);
        g.setColor(0xffffff);
        // Text is centred in the box: with a box 30 pixels high and a 14-pixel font, it starts 8
        // pixels below y.
        g.drawString(message, x + (w >> 1), y + ((h - font.getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
    }
}
