import javax.microedition.lcdui.Image;

/** The bar background of the built-in browser, drawn behind its title strip and tool bar. */
public final class BrowserBarImage {
    /**
     * Loaded once, when the class is first used, and shared by every user.
     */
    public static Image image = Painter.loadImage("/browser/bar");
}
