/*
 * Drives LyricsEngine.parse with LRC and KRC text, then moves the play position with update and
 * reads the current line index to see which lyric is shown. setPosition shifts the lyrics in time
 * relative to the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The lyrics engine's parser and timing: the line at a play position, and the menu offset. */
public class LyricsTest {
    /**
     * update takes microseconds, so the millisecond position is scaled by 1000; a negative line
     * index means no line has started yet.
     */
    private static String lineAt(LyricsEngine lyrics, long ms) {
        lyrics.update(ms * 1000L);
        return lyrics.line < 0 ? null : lyrics.texts[lyrics.line];
    }

    @Test
    public void lrcLineAtTimeAndOffset() {
        LyricsEngine lyrics = new LyricsEngine();
        lyrics.setActive(true);
        // One input mixes a leading BOM, a tag line, CRLF endings and a line with two time stamps;
        // the second stamp makes "two" show again at 1:00.5.
        lyrics.parse("\uFEFF[ti:song]\n[00:01.00]one\r\n[00:03.50][01:00.5]two\n[00:05.25]three\n");
        assertNull(lineAt(lyrics, 900));
        assertEquals("one", lineAt(lyrics, 3499));
        assertEquals("two", lineAt(lyrics, 3500));
        assertEquals("three", lineAt(lyrics, 59000));
        assertEquals("two", lineAt(lyrics, 60500));
        // Going back from 60.5 s to 1.2 s checks that seeking backwards finds the right line, not
        // only forward playback.
        assertEquals("one", lineAt(lyrics, 1200));
        lyrics.setPosition(lyrics.getPosition() + 500); // menu 89: the lyrics come 0.5 s earlier
        assertEquals("two", lineAt(lyrics, 3000));
        // The net offset is now -500 ms, so "two" starts at 4.0 s and 3.9 s still shows "one".
        lyrics.setPosition(lyrics.getPosition() - 1000); // menu 90 twice
        assertEquals("one", lineAt(lyrics, 3900));
        lyrics.setPosition(0); // menu 91
        assertEquals("two", lineAt(lyrics, 3500));
    }

    @Test
    public void krcLinesAndLrcOffsetTag() {
        LyricsEngine lyrics = new LyricsEngine();
        lyrics.setActive(true);
        // KRC lines give a start and a length in ms: "b" starts at 1000 and lasts 2500, so it is
        // still current at 3400.
        lyrics.parse("[0,1000]a\n[1000,2500]b\n");
        assertEquals("a", lineAt(lyrics, 999));
        assertEquals("b", lineAt(lyrics, 3400));
        assertEquals(2500L, lyrics.lengths[1]);
        // Reparsing replaces the earlier lines; the +500 offset tag moves "x" from 2.0 s to 1.5 s.
        lyrics.parse("[offset:+500]\n[00:02.00]x\n");
        assertNull(lineAt(lyrics, 1400));
        assertEquals("x", lineAt(lyrics, 1500));
    }
}
