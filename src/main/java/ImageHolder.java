import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image handed to a list row as its icon; statically, the loader of pictures kept on the
 * phone's storage (the downloaded splash logo).
 */
public final class ImageHolder {
    private Image image;

    public ImageHolder(Image image) {
        this.image = image;
    }

    public final Image getImage() {
        return image;
    }

    /** Storage pictures can only be read when the phone has the file API. */
    public static boolean isAvailable() {
        return AppUtils.supportsFileConnection();
    }

    /** Reads a picture from storage; null when it is missing. */
    public static Image load(String path) throws java.io.IOException {
        InputStream in = FileUtil.readFile(path, null);
        if (in == null) {
            return null;
        }
        // A file that is not a decodable image makes createImage throw IOException to the caller.
        Image image = Image.createImage(in);
        in.close();
        return image;
    }
}
