/*
 * Holds images and a position for a box whose image is rescaled vertically to a level. setLevel is
 * the only behaviour: a positive level rescales the first image given to a height proportional to
 * the level, and a level of zero or below disables the box.
 */
import javax.microedition.lcdui.Image;

public final class ScaledImageBox {
    public int left;
    public int top;
    public Image disabledImage;
    public boolean enabled;
    public boolean visible;
    public Image scaledImage;
    public Image normalImage;
    public Image pressedImage;
    public int baseMax;
    public int level;
    public int scaleMax;
    public int offset;
    private Image sourceImage;

    public ScaledImageBox() {
        baseMax = 220;
        level = 50;
        scaleMax = 100;
        offset = 0;
        visible = false;
        normalImage = null;
        pressedImage = null;
        disabledImage = null;
        scaledImage = null;
        enabled = true;
    }

    public final void setLevel(int i) {
        level = i;
        // Nothing is rescaled in this case, so scaledImage keeps its previous picture.
        if (level <= 0)
            enabled = false;
        else {
            // always scale the fill image as first given, not the last result
            if (sourceImage == null)
                sourceImage = scaledImage;
            if (sourceImage != null)
                scaledImage = Painter.scaleImage(sourceImage, sourceImage.getWidth(), i * baseMax / scaleMax, 0);
            enabled = true;
        }
    }
}
