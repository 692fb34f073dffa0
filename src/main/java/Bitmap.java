import javax.microedition.lcdui.Image;

/**
 * A skin image kept as ARGB pixels, so it can be tinted in place and drawn with alpha by
 * AppUtils.drawImage.
 */
public final class Bitmap {
    private int[] pixels;
    private int width;
    private int height;

    public Bitmap(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        // Reads all pixels with scan length = width, so pixel (x, y) sits at index y * width + x.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
    }

    public final int[] getPixels() {
        return pixels;
    }

    public final void setPixels(int[] pixels, int width, int height) {
        // Keeps the caller's array itself rather than a copy, and its length is meant to be width
        // * height.
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
