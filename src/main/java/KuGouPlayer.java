import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It sets the device facts, builds the canvas on the first start and hands the
 * lifecycle calls to it.
 */
public final class KuGouPlayer extends MIDlet {
    public static KuGouPlayer instance;
    public static Display display;
    public static boolean exiting;
    public static boolean wasPlaying;
    public static HttpFetcher activeFetcher;
    public static MainCanvas mainCanvas;

    public KuGouPlayer() {
        instance = this;
    }

    protected final void startApp() {
        if (mainCanvas != null) {
            // A later start resumes what pauseApp suspended.
            if (exiting) {
                mainCanvas.restore();
                mainCanvas.resume();
            }
            display.setCurrent(mainCanvas);
            return;
        }
        // This is the first start. The device facts go into AppState and ApiHelper before
        // Resources and the canvas are built. display is set here, so the branch above always has
        // it.
        display = Display.getDisplay(this);
        AppState.eqSupported = AppUtils.hasEqualizer();
        AppState.fileApiSupported = AppUtils.supportsFileConnection();
        ApiHelper.setModel(System.getProperty("microedition.platform"));
        // An absent or empty application property falls back to "0".
        ApiHelper.setOemId(property("OemId", "0"));
        ApiHelper.setChannel(property("Channel", "0"));
        AppState.imei = imei();
        Resources.loadResources();
        mainCanvas = new MainCanvas();
        display.setCurrent(mainCanvas);
    }

    protected final void pauseApp() {
        if (mainCanvas != null) {
            mainCanvas.pause();
            mainCanvas.lifecycleEnd();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        AppState.running = false;
        if (mainCanvas != null) {
            mainCanvas.releaseResources();
        }
    }

    /** The exit path of the canvas loop. */
    public final void destroy() {
        // destroyApp is called by hand because the platform does not call it after
        // notifyDestroyed.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /** Stops the network fetch in progress, if any. */
    public final void stop() {
        if (activeFetcher != null) {
            activeFetcher.disconnect();
        }
    }

    private String property(String name, String fallback) {
        String value = this.getAppProperty(name);
        return value == null || value.length() == 0 ? fallback : value;
    }

    /** The phone's IMEI where the platform tells it, else 15 digits made from the clock. */
    private static String imei() {
        // These are vendor system properties, tried in order. The first non-empty value wins.
        String[] keys = {"phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.siemens.IMEI"};
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        // The zero padding keeps 15 digits for any clock value: 1234567890123 ms gives
        // "001234567890123".
        String digits = "000000000000000" + System.currentTimeMillis();
        return digits.substring(digits.length() - 15);
    }
}
