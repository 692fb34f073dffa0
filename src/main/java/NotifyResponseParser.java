/*
 * Reads a platform notify reply from XML into one reusable ResponseData. A pull loop walks the
 * start tags and reads only attributes, never element text. It fills the error code and
 * description, user id, notify text and title, and content url, cmd and desc. Parse or IO errors
 * end the loop quietly. getInfo hands out the same object, so each parse overwrites what earlier
 * callers hold.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NotifyResponseParser {
    /**xml解析器*/
    private KXmlParser parser;

    /**平台解析返回的基本数据*/
    private ResponseData info;

    public NotifyResponseParser() {
        parser = new KXmlParser();
        info = new ResponseData();
    }

    /**
     * Returns without touching info when input is null; otherwise the parsed values replace those
     * in the shared info object.
     */
    public final void parse(InputStream input) {
        if (parser == null) return;
        if (info == null) return;
        if (input == null) return;

        // Clearing first stops fields missing from this document from keeping values from an
        // earlier parse.
        info.reset();

        try {
            // A null encoding makes the pull parser detect the encoding from the stream itself.
            parser.setInput(input, null);

            while (true) {
                // The end check runs before next(), so the loop stops on the pass after next()
                // returns END_DOCUMENT.
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;

                switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    // Element and attribute names are lower-cased, so matching ignores case. For
                    // example, <ErrCode VAL="1"> is read like <errcode val="1">.
                    String elementName = parser.getName().toLowerCase();
                    if (elementName == null) break;

                    // Unrecognised attributes are skipped. Repeated elements overwrite earlier
                    // values, so the last one in the document wins.
                    if (elementName.equals("errcode")) {
                        int attrCount = parser.getAttributeCount();
                        if (attrCount > 0) {
                            for (int index = 0; index < attrCount; ++ index) {
                                String attrName = parser.getAttributeName(index).toLowerCase();
                                if (attrName.equals("val")) {
                                    info.setErrorCode(parser.getAttributeValue(index));
                                } else if (attrName.equals("desc")) {
                                    info.setErrorDesc(parser.getAttributeValue(index));
                                }
                            }
                        }
                    } else if (elementName.equals("iduser")) {
                        int attrCount = parser.getAttributeCount();
                        if (attrCount > 0) {
                            for (int index = 0; index < attrCount; ++ index) {
                                String attrName = parser.getAttributeName(index).toLowerCase();
                                if (attrName.equals("val")) {
                                    info.setUserId(parser.getAttributeValue(index));
                                }
                            }
                        }
                        break;
                    } else if (elementName.equals("notify")) {
                        int attrCount = parser.getAttributeCount();
                        if (attrCount > 0) {
                            for (int index = 0; index < attrCount; ++ index) {
                                String attrName = parser.getAttributeName(index).toLowerCase();
                                if (attrName.equals("")) {
                                    info.setNotifyText(parser.getAttributeValue(index));
                                } else if (attrName.equals("title")) {
                                    info.setNotifyTitle(parser.getAttributeValue(index));
                                }
                            }
                        }
                        break;
                    } else if (elementName.equals("content")) {
                        int attrCount = parser.getAttributeCount();
                        if (attrCount > 0) {
                            for (int index = 0; index < attrCount; ++ index) {
                                String attrName = parser.getAttributeName(index).toLowerCase();
                                if (attrName.equals("url")) {
                                    info.setContentUrl(parser.getAttributeValue(index));
                                } else if (attrName.equals("cmd")) {
                                    info.setContentCmd(parser.getAttributeValue(index));
                                } else if (attrName.equals("desc")) {
                                    info.setContentDesc(parser.getAttributeValue(index));
                                }
                            }
                        }
                        break;
                    }
                    break;
                default:
                    break;
                }
            }

        } catch (XmlPullParserException ex) {
            ex.toString();

        } catch (IOException ex) {
            ex.toString();
        }
    }

    /**
     * Returns the same instance on every call; a later parse resets and refills it.
     */
    public final ResponseData getInfo() {
        return info;
    }
}
