/*
 * Loads the language files from AppState.langDir into the AppState text tables and checks entries
 * at fixed indexes, then checks Resources.readLines on files split at carriage returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageLoaderTest {
    @Test
    public void fillsTheTablesFromTheLanguageFiles() {
        Resources.loadLanguage(AppState.langDir);
        assertEquals("\u786e\u5b9a", AppState.texts[17]);
        assertEquals("\u8fd4\u56de", AppState.texts[53]);
        assertTrue(AppState.texts.length > 65);
        assertEquals("\u6b63\u5728\u68c0\u67e5\u66f4\u65b0...", AppState.messages[14]);
        // a preset is title, text, left and right button; an empty field is no button
        assertEquals("\u786e\u5b9a\u8981\u9000\u51fa\u7a0b\u5e8f\u5417?", AppState.menuText[12][1]);
        assertNull(AppState.menuText[0][3]);
        assertNull(AppState.menuText[1][0]);
        assertEquals("\u64ad\u653e\u63a7\u5236", AppState.menuTexts[31]);
        assertTrue(AppState.shortcutHints[0].indexOf('\uff1a') > 0);
    }

    @Test
    public void splitsCarriageReturnFilesWithoutATrailingEntry() {
        // Splitting is at '\r' only; a non-empty last entry shows a trailing separator adds no
        // empty entry at the end.
        String[] lines = Resources.readLines("lang/logo.txt", '\r');
        assertTrue(lines.length >= 5);
        assertEquals(7, Resources.readLines("lang/list.txt", '\r').length);
        assertTrue(lines[lines.length - 1].length() > 0);
    }
}
