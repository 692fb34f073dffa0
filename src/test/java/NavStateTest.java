/*
 * Checks that NavState appends targetid, start and a fixed page size of 10 to its base URL, and
 * names its cache file after the id inside cacheDir.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavStateTest {

    @Test
    public void pagedUrlAndCacheFile() {
        NavState nav = new NavState();
        nav.baseUrl = "http://m.ringtones.example/EntCenter/MusicRing.aspx?";
        nav.id = "42";
        nav.cacheDir = "e:/cache/";
        // start is an item offset, not a page number: 20 is passed through unchanged.
        assertEquals("http://m.ringtones.example/EntCenter/MusicRing.aspx?targetid=42&start=0&num=10", nav.buildUrl(0));
        assertEquals("http://m.ringtones.example/EntCenter/MusicRing.aspx?targetid=42&start=20&num=10", nav.buildUrl(20));
        assertEquals("e:/cache/42.xml", nav.getCachePath());
    }
}
