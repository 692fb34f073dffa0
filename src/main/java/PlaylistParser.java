/*
 * Reads one list reply from the stream with a kXML pull parser into a Playlist, walking the events
 * once. A list tag creates the result and fills its header fields; each item tag after it becomes
 * a Song that is appended at once; text goes to the open item or, inside extras, into the extras
 * vector. Any exception, such as a number that does not parse, makes the whole reply null, and a
 * reply with no list tag also gives null.
 */
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads one shop list reply:
 * <list status id version total><item id kind url chargeType>text</item>...<extras>text</extras></list>
 */
public class PlaylistParser {

    /**
     * Returns null when the reply is not a list or a number does not parse.
     */
    public static Playlist parse(InputStream in) {
        // Stays null until a list tag is seen, so item tags before it are skipped and a document
        // without one returns null.
        Playlist list = null;
        Song item = null;
        boolean inExtras = false;
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(in, null);
            // The first event is START_DOCUMENT; the loop moves on only through parser.next() at
            // its end.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("list")) {
                        // A second list tag replaces the first Playlist, dropping the items read
                        // so far.
                        list = new Playlist();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("status")) {
                                // A value that is not a number throws NumberFormatException; the
                                // catch below turns the whole reply into null.
                                list.status = Integer.parseInt(value);
                            } else if (name.equals("id")) {
                                list.id = value;
                            } else if (name.equals("version")) {
                                list.version = value;
                            } else if (name.equals("total")) {
                                list.total = Integer.parseInt(value);
                            }
                        }
                    } else if (tag.equals("item") && list != null) {
                        // The Song is added before its text arrives, so an item with no text keeps
                        // what the Song("") constructor gave it; unknown attributes are ignored.
                        item = new Song("");
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("id")) {
                                item.id = value;
                            } else if (name.equals("kind")) {
                                item.kind = Integer.parseInt(value);
                            } else if (name.equals("url")) {
                                item.url = value;
                            } else if (name.equals("chargeType")) {
                                item.chargeType = Integer.parseInt(value);
                            }
                        }
                        list.items.addElement(item);
                    } else if (tag.equals("extras")) {
                        inExtras = true;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Any end tag clears both, so in an item like a<b/>c only "a" is kept.
                    item = null;
                    inExtras = false;
                } else if (event == XmlPullParser.TEXT) {
                    if (item != null) {
                        // A later TEXT event for the same item replaces the earlier text.
                        item.text = parser.getText();
                    } else if (inExtras && list != null) {
                        // Each TEXT event inside extras becomes its own entry.
                        list.extras.addElement(parser.getText());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly filled list is discarded.
            return null;
        }
        return list;
    }
}
