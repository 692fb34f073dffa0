/*
 * Feeds XML replies from in-memory streams to the order, download-result and song-info parsers.
 * Prices arrive in fen and must come out as yuan text. A stream that fails partway must still
 * yield the fields read before the failure. Tags the parsers skip may hold any text without
 * breaking the parse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class OrderResponseParserTest {

    /**
     * Wraps the given price in a full reply so that only the price varies between cases; the URL
     * attribute carries an escaped &amp; that the parser must unescape.
     */
    private static OrderDetail parse(String price) throws Exception {
        OrderResponseParser parser = new OrderResponseParser();
        parser.parse(new ByteArrayInputStream(("<response><errcode val=\"0\" desc=\"\"/>"
                + "<orderinfo url=\"http://h/Order.aspx?ID=1&amp;packid=1\" price=\"" + price + "\" name=\"n\"/>"
                + "<msg val=\"2\"/></response>").getBytes("UTF-8")));
        return parser.getResult();
    }

    @Test
    public void priceInFenBecomesYuanText() throws Exception {
        assertEquals("2.05", parse("205").price);
        assertEquals("2.50", parse("250").price);
        // Below 100 fen the yuan part is padded, so 5 becomes "0.05", while zero comes out as a
        // plain "0" with no decimals.
        assertEquals("0.05", parse("5").price);
        assertEquals("0", parse("0").price);
        OrderDetail result = parse("200");
        assertEquals("0", result.errCode);
        assertEquals(2, result.msgCode);
        assertEquals("http://h/Order.aspx?ID=1&packid=1", result.url);
    }

    private static ByteArrayInputStream reply(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    /** A reply whose connection breaks mid-way ends the parse with what came before the break. */
    @Test(timeout = 5000)
    public void brokenRepliesKeepWhatCameBefore() throws Exception {
        // The stream breaks inside the filesize tag; the return code and download URL read before
        // it must survive.
        OrderReply down = new DownloadResultParser().parse(broken(
                "<response><returncode>000000</returncode><downurl>http://h/a.mp3</downurl><filesi"));
        assertEquals("000000", down.first);
        assertEquals("http://h/a.mp3", down.third);
        // Here the break falls inside the singer tag, so singerName stays null while songName is
        // kept.
        OrderResult song = new SongInfoParser().parse(broken("<response><returncode>000000</returncode><songname>s</songname><singern"));
        assertEquals("000000", song.returnCode);
        assertEquals("s", song.songName);
        assertNull(song.singerName);
    }

    /** The reply's bytes, then a connection that fails on every further read. */
    private static InputStream broken(String xml) throws Exception {
        // SequenceInputStream serves the reply bytes first and then switches to the throwing
        // stream, so the parser meets an IOException instead of end of stream.
        return new SequenceInputStream(reply(xml), new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
    }

    /** Numbers the parsers do not keep (song length, full screen, file size) may be blank or not numeric. */
    @Test
    public void unreadNumbersMayBeBlankOrText() throws Exception {
        // "3:20" and a single space would make Integer.parseInt throw if these tags were read as
        // numbers.
        OrderResult song = new SongInfoParser().parse(reply("<response><returncode>000000</returncode>"
                + "<songlength>3:20</songlength><fullscreen> </fullscreen><songname>s</songname></response>"));
        assertEquals("000000", song.returnCode);
        assertEquals("s", song.songName);
        OrderReply down = new DownloadResultParser().parse(reply(
                "<response><returncode>000000</returncode><filesize>1.2M</filesize><downurl>http://h/a.mp3</downurl></response>"));
        assertEquals("http://h/a.mp3", down.third);
    }
}
