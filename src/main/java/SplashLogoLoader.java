/*
 * Refreshes the splash logo. It reads the stored SplashLogoInfo from path and sends its logo id to
 * the splash url. If the reply names a picture url, it downloads that picture and writes the
 * picture and then the new info. Any exception is swallowed, leaving the stored info as it was.
 * Finally, the current info is checked against today's date.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The holiday splash logo: asks ImgSplash.aspx with the stored splash id (SplashResponseReader),
 * saves a new picture as <root>MusicBox/splash/splash_logo.jpg (which SplashScreen shows) and the
 * reply as SplashLogoInfo in the version file. Outside the reply's days (yyyyMMdd) both are removed.
 */
final class SplashLogoLoader implements Runnable {
    private final String path;

    SplashLogoLoader(SplashScreen owner, String path) {
        this.path = path;
    }

    public final void run() {
        String dir = AppState.rootPath + "MusicBox/splash/";
        SplashLogoInfo stored = null;
        HttpFetcher fetcher = new HttpFetcher();
        try {
            // A one-element array that receives the file size from readFile.
            int[] size = new int[1];
            InputStream in = FileUtil.readFile(path, size);
            if (in != null) {
                byte[] data = new byte[size[0]];
                new DataInputStream(in).readFully(data);
                in.close();
                stored = SplashLogoInfo.fromBytes(data);
            }
            // Math.max clamps a negative parsed id to 0, the same id that is sent when nothing is
            // stored.
            int id = stored == null ? 0 : Math.max(0, LyricsResponse.toInt(stored.getLogoId()));
            InputStream reply = fetcher.openRangeStream(ApiHelper.getSplashUrl(id), 0L, null, AppState.accessPoint);
            if (reply != null) {
                SplashResponseReader reader = new SplashResponseReader();
                reader.parse(reply);
                SplashLogoInfo info = reader.getInfo();
                fetcher.disconnect();
                if (info.getPictureUrl().length() > 0) {
                    fetcher.fetch(info.getPictureUrl(), AppState.accessPoint);
                    if (fetcher.isLoaded()) {
                        FileUtil.writeFile(dir + "splash_logo.jpg", fetcher.getData());
                        // The info is written only after the picture is saved, so a failed
                        // download leaves the old picture and info together.
                        FileUtil.writeFile(path, info.toBytes());
                        stored = info;
                    }
                }
            }
        } catch (Exception e) {
            e.toString();
        }
        fetcher.disconnect();
        if (stored != null) {
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            // year*10000 + month*100 + day gives a yyyyMMdd number. As strings, it orders
            // correctly against stored days that also have eight digits.
            String today = String.valueOf(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE));
            // The range is inclusive: a day equal to either end keeps the logo.
            if (today.compareTo(stored.getFirstDay()) < 0 || today.compareTo(stored.getLastDay()) > 0) {
                FileUtil.deleteFile(dir + "splash_logo.jpg");
                FileUtil.deleteFile(path);
            }
        }
    }
}
