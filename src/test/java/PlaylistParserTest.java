/*
 * Parses list XML from a byte stream with PlaylistParser and checks the list attributes, each
 * item's attributes and text, and the extras kept after the items. A non-numeric status or input
 * that is not XML makes parse return null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PlaylistParserTest {

    private static Playlist parse(String xml) throws Exception {
        return PlaylistParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsListAndItems() throws Exception {
        // Item text keeps its non-ASCII characters, and the newline between the two items must not
        // become a third item.
        Playlist list = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<list status=\"0\" id=\"111\" version=\"v2\" total=\"12\">"
                + "<item id=\"7\" kind=\"0\" url=\"http://h/RingInfo.aspx?ID=7\" chargeType=\"1\">1\u3001\u6b4c</item>\n"
                + "<item id=\"20\" kind=\"1\" url=\"http://h/MsgRingList.aspx?\" chargeType=\"0\">more</item>"
                + "<extras>note</extras></list>");
        assertEquals(0, list.status);
        assertEquals("111", list.id);
        assertEquals("v2", list.version);
        assertEquals(12, list.total);
        assertEquals(2, list.items.size());
        Song first = (Song) list.items.elementAt(0);
        assertEquals("1\u3001\u6b4c", first.text);
        assertEquals("7", first.id);
        assertEquals(0, first.kind);
        assertEquals("http://h/RingInfo.aspx?ID=7", first.url);
        assertEquals(1, first.chargeType);
        assertEquals(1, ((Song) list.items.elementAt(1)).kind);
        assertEquals("note", list.extras.elementAt(0));
    }

    @Test
    public void failureStatusAndBadReply() throws Exception {
        // A non-zero status still yields a list; unparseable input yields null.
        assertEquals(2, parse("<list status=\"2\" id=\"x\" version=\"\" total=\"0\"></list>").status);
        assertNull(parse("<list status=\"zero\"></list>"));
        assertNull(parse("not xml"));
    }
}
