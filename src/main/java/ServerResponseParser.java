/*
 * Parses the server.aspx XML reply into a new XmlServerResult on each parse call, which getResult
 * then returns. Each start tag's attributes are keyed as "tag.attr" in lower case and matched
 * against six known keys; other tags and attributes are skipped. If a key appears again later, its
 * value overwrites the earlier one. A malformed document ends parsing early and keeps what was
 * read so far. IO errors go to the caller.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server.aspx reply: <errcode val desc/> <iduser val/> <kgp ipaddr/> <krc ipaddr/>
 * <notify text/>. Tag and attribute names are compared in lower case; only start tags are read.
 */
public final class ServerResponseParser {
    private KXmlParser parser = new KXmlParser();
    private XmlServerResult result;

    public final void parse(InputStream input) throws IOException {
        // Replaced on every call, so getResult returns null until parse has run once.
        result = new XmlServerResult();
        try {
            // A null encoding lets the pull parser detect the encoding from the document itself.
            parser.setInput(input, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // next() runs before the START_TAG check, so the loop stops once next reaches
                // END_DOCUMENT.
                if (parser.next() != XmlPullParser.START_TAG) continue;
                String tag = parser.getName().toLowerCase();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // For example, <ErrCode Val="0"/> becomes the key errcode.val.
                    String name = tag + "." + parser.getAttributeName(i).toLowerCase();
                    String value = parser.getAttributeValue(i);
                    if (name.equals("errcode.val")) {
                        result.code = LyricsResponse.toInt(value);
                    } else if (name.equals("errcode.desc")) {
                        result.message = value;
                    } else if (name.equals("iduser.val")) {
                        result.idUser = value;
                    } else if (name.equals("kgp.ipaddr")) {
                        result.imgHost = value;
                    } else if (name.equals("krc.ipaddr")) {
                        result.krcHost = value;
                    } else if (name.equals("notify.text")) {
                        result.notice = value;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.toString();
        }
    }

    public final XmlServerResult getResult() {
        return result;
    }
}
