/*
 * Parses the ImgSubject.aspx XML reply into a new SubjectImageReply on each parse call, which
 * getResult returns. Each start tag's attributes are keyed as "tag.attr" in lower case. The
 * errcode, iduser and update values overwrite any earlier value, while every item url appends one
 * LinkItem, so items keep document order. The errcode desc and item md5 attributes are not stored.
 * A malformed document stops parsing with what was read kept, and IO errors go to the caller.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the ImgSubject.aspx reply: <errcode val desc/> <iduser val/> <update val url/>
 * <item url md5/>... Tag and attribute names are compared in lower case; only start tags are read.
 */
public final class SubjectImageReplyParser {
    private KXmlParser parser = new KXmlParser();
    private SubjectImageReply result;

    public final void parse(InputStream input) throws IOException {
        // A new result each time, so items from an earlier parse never accumulate, and the object
        // returned by an earlier getResult is left untouched.
        result = new SubjectImageReply();
        try {
            parser.setInput(input, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // next() runs before the START_TAG check, so the loop ends once next reaches
                // END_DOCUMENT.
                if (parser.next() != XmlPullParser.START_TAG) continue;
                String tag = parser.getName().toLowerCase();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = tag + "." + parser.getAttributeName(i).toLowerCase();
                    String value = parser.getAttributeValue(i);
                    if (name.equals("errcode.val")) {
                        result.resultCode = LyricsResponse.toInt(value);
                    } else if (name.equals("iduser.val")) {
                        result.userId = value;
                    } else if (name.equals("update.val")) {
                        result.updateType = LyricsResponse.toInt(value);
                    } else if (name.equals("update.url")) {
                        result.updateText = value;
                    } else if (name.equals("item.url")) {
                        // The md5 is passed as null; only the picture url is kept for each item.
                        result.items.addElement(new LinkItem(value, null));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.toString();
        }
    }

    public final SubjectImageReply getResult() {
        return result;
    }
}
