/*
 * Checks two AppUtils helpers: selectStorageRoot, run against a temporary home whose only
 * file-system root is not a drive letter, and wrapText, on a word wider than several lines. The
 * first test saves the AppState statics and the user.home property it changes and restores them in
 * finally, since other tests read the same static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Shared helpers: the storage root chosen from the file system, and text wrapped to a width. */
public class AppUtilsTest {
    @Test
    public void noLetterRootLeavesTheDefault() {
        String home = System.getProperty("user.home");
        String[] roots = AppState.roots;
        String rootPath = AppState.rootPath;
        boolean fileApi = AppState.fileApiSupported;
        // The nanoTime suffix gives each run a new directory, so no root left by an earlier run is
        // found.
        File dir = new File(System.getProperty("java.io.tmpdir"), "rootstest" + System.nanoTime());
        new File(dir, ".microemulator/filesystem/1").mkdirs();
        System.setProperty("user.home", dir.getPath());
        AppState.fileApiSupported = true;
        String before = AppState.defaultRoot;
        try {
            AppUtils.selectStorageRoot();
            // The only root directory, "1", yields no roots, and defaultRoot must stay what it was
            // before the call.
            assertEquals(0, AppState.roots.length);
            assertEquals(before, AppState.defaultRoot);
        } finally {
            System.setProperty("user.home", home);
            AppState.roots = roots;
            AppState.rootPath = rootPath;
            AppState.fileApiSupported = fileApi;
        }
    }

    @Test
    public void wordLongerThanTwoLinesIsCutAtEachLine() throws Exception {
        TestDevice.init();
        String text = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        Vector lines = AppUtils.wrapText(text, Font.getDefaultFont(), 40, "");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
            joined.append(lines.elementAt(i));
        // More than two lines, joined back into exactly the input, shows the unbroken word was cut
        // at line ends with no character lost or added.
        assertTrue(lines.size() > 2);
        assertEquals(text, joined.toString());
    }
}
