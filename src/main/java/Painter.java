import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the skin pictures and draws them: clipped regions, nine-patch frames, tiles, scaling and
 * the colour themes.
 */
public final class Painter {
    /** Per colour theme: hue (degrees), brightness factor, saturation times three. Theme 7 keeps the skin's own colours. */
    public static float[][] themeColors = {
        {210F, 1.0F, 2.4F}, {210F, 1.2F, 0.4F}, {270F, 1.1F, 2.1F}, {150F, 1.0F, 2.1F},
        {30F, 1.1F, 2.4F}, {0F, 1.0F, 2.4F}, {330F, 1.1F, 2.1F}, {0F, 1.0F, 0F}
    };

    /**
     * Starts at 7, so the skin keeps its own colours until applyTheme picks another theme.
     */
    public static int theme = 7;

    /** Loads "/" + name + ".png"; null when the picture is missing. */
    public static Image loadImage(String name) {
        try {
            // A leading slash is added only when missing, and ".png" is always appended, so names
            // are given without the extension.
            return Image.createImage((name.startsWith("/") ? name : "/" + name) + ".png");
        } catch (IOException e) {
            // Only IOException is caught; callers must handle the null.
            return null;
        }
    }

    public static Bitmap loadBitmap(String name) {
        Image image = loadImage(name);
        return image == null ? null : new Bitmap(image);
    }

    /**
     * Draws the image so that its point (srcX, srcY) lands on (x, y), clipped to the rectangle
     * (clipX, clipY, clipW, clipH). The clip is restored afterwards.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int valign, int anchor,
            int clipX, int clipY, int clipW, int clipH) {
        // The clip is saved first because clipRect can only narrow it, and restoring it lets later
        // drawing use the caller's full area.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        g.drawImage(image, x - srcX, y - srcY, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws a w x h frame from the image: the corners as they are (left, top, right, bottom
     * borders), the edges and the middle repeated.
     */
    public static void drawNinePatch(Image image, int left, int top, int right, int bottom, int x, int y, int w, int h,
            Graphics g) {
        int iw = image.getWidth(), ih = image.getHeight();
        int mw = iw - left - right, mh = ih - top - bottom;
        int[] srcX = {0, left, iw - right};
        int[] srcW = {left, mw, right};
        // The right column starts at x + w - right so the right border ends exactly at x + w.
        int[] dstX = {x, x + left, x + w - right};
        int[] dstW = {left, w - left - right, right};
        int[] srcY = {0, top, ih - bottom};
        int[] srcH = {top, mh, bottom};
        int[] dstY = {y, y + top, y + h - bottom};
        int[] dstH = {top, h - top - bottom, bottom};
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Empty cells are skipped; this also keeps the repeat loops below from stepping by
                // zero and never ending.
                if (srcW[col] <= 0 || srcH[row] <= 0 || dstW[col] <= 0 || dstH[row] <= 0) {
                    continue;
                }
                // The caller's clip is restored before each cell, because clipRect would otherwise
                // intersect with the previous cell's rectangle.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(dstX[col], dstY[row], dstW[col], dstH[row]);
                for (int py = dstY[row]; py < dstY[row] + dstH[row]; py += srcH[row]) {
                    // The last copy may run past the cell; the clip cuts it at the cell edge.
                    // Example: a 30-wide image with left = right = 10 and w = 100 gives an 80-wide
                    // middle filled by 8 copies of its 10-pixel centre.
                    for (int px = dstX[col]; px < dstX[col] + dstW[col]; px += srcW[col]) {
                        g.drawRegion(image, srcX[col], srcY[row], srcW[col], srcH[row], 0, px, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Repeats the image over rows x cols cells of tileW x tileH from (x, y), within the clip rectangle. */
    public static void tile(Graphics g, Image image, int x, int y, int rows, int cols, int tileW, int tileH,
            int clipX, int clipY, int clipW, int clipH) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.drawImage(image, x + c * tileW, y + r * tileH, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Scales the image to w x h by nearest pixel, keeping its alpha. */
    public static Image scaleImage(Image image, int w, int h, int mode) {
        // A zero or negative size returns the original image unchanged.
        if (w <= 0 || h <= 0) {
            return image;
        }
        int iw = image.getWidth(), ih = image.getHeight();
        int[] src = new int[iw * ih];
        image.getRGB(src, 0, iw, 0, 0, iw, ih);
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Each target pixel takes source pixel floor(i * iw / w); with iw = 10 and w = 20,
                // target column 5 reads source column 2.
                dst[j * w + i] = src[(j * ih / h) * iw + i * iw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /**
     * Recolours ARGB pixels: each keeps its alpha and lightness and takes the given hue and
     * saturation; the lightness is multiplied by brightness.
     */
    public static int[] tint(int[] pixels, float hue, float saturation, float brightness) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Lightness uses the 0.3 / 0.59 / 0.11 luma weights, is scaled by brightness and
            // capped at 1.
            float l = (((p >> 16) & 0xff) * 0.3F + ((p >> 8) & 0xff) * 0.59F + (p & 0xff) * 0.11F) / 255F * brightness;
            if (l > 1F) {
                l = 1F;
            }
            // Saturation above 1 counts as 1.
            float c = (1F - Math.abs(2F * l - 1F)) * Math.min(saturation, 1F);
            float h = (hue % 360F) / 60F;
            float xx = c * (1F - Math.abs(h % 2F - 1F));
            float r = 0F, gr = 0F, b = 0F;
            switch ((int) h) {
                case 0: r = c; gr = xx; break;
                case 1: r = xx; gr = c; break;
                case 2: gr = c; b = xx; break;
                case 3: gr = xx; b = c; break;
                case 4: r = xx; b = c; break;
                // The default covers sector 5, hues 300 to 360.
                default: r = c; b = xx; break;
            }
            float m = l - c / 2F;
            // With l in 0..1, each of r + m, gr + m and b + m stays within 0..1, so every channel
            // lands in 0..255 and needs no clamp.
            pixels[i] = (p & 0xff000000) | ((int) ((r + m) * 255F) << 16) | ((int) ((gr + m) * 255F) << 8) | (int) ((b + m) * 255F);
        }
        return pixels;
    }

    /** Makes the theme current and tints the shared skin bitmaps with it (theme 7 leaves them as loaded). */
    public static void applyTheme(int index) {
        theme = index;
        // Every call tints the bitmaps' current pixels, so a later theme works on the previous
        // theme's output, and choosing theme 7 leaves them as they are.
        if (index == 7) {
            return;
        }
        Bitmap[] skin = {Resources.statusImage, Resources.softKeyBar, Resources.dialogBackground, Resources.popupBitmap,
            Resources.panel, Resources.popupFrame, Resources.menuFrame};
        for (int i = 0; i < skin.length; i++) {
            if (skin[i] != null) {
                // The table stores hue, brightness, saturation times three, while tint takes hue,
                // saturation, brightness; theme 0 passes saturation 2.4 / 3 = 0.8.
                skin[i].setPixels(tint(skin[i].getPixels(), themeColors[index][0], themeColors[index][2] / 3F,
                        themeColors[index][1]), skin[i].getWidth(), skin[i].getHeight());
            }
        }
    }
}
