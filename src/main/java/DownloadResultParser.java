/*
 * Reads an XML reply from a stream into an OrderReply: the return code goes to first, the register
 * address to second and the download URL to third. A recognised start tag sets currentKey, the
 * next text event is trimmed and stored under that key, and any end tag clears it. Errors are
 * printed rather than thrown, and the stream is closed before the result is returned.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pulls return code, register address and download URL out of an XML reply into an OrderReply,
 * matching tag names case-insensitively.
 */
final class DownloadResultParser {
    /**
     * Says which element the next text event belongs to: 0 to 4 for the recognised tags, or -1
     * between elements. An unrecognised start tag leaves it unchanged, so text inside an unknown
     * child of a recognised element is still stored under the outer key.
     */
    private int currentKey;

    public DownloadResultParser() {
        currentKey = -1;
    }

    public final OrderReply parse(InputStream stream) {
        OrderReply result = new OrderReply();
        KXmlParser xmlParser = new KXmlParser();
        try {
            // A null encoding lets the pull parser detect the encoding from the document itself.
            xmlParser.setInput(stream, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // 0 is START_DOCUMENT, so the loop is still entered if getEventType fails.
        int state = 0;
        try {
            state = xmlParser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        String lowerTag;
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {
                default:
                    break;

                case XmlPullParser.START_TAG:
                    // Lowercasing makes the match case-insensitive, so DownUrl and DOWNURL both
                    // select key 3; the whole name must match.
                    lowerTag = xmlParser.getName().toLowerCase();
                    if (lowerTag == null) break;
                    if (lowerTag.equals("returncode"))
                        currentKey = 0;
                    else if (lowerTag.equals("returndesc"))
                        currentKey = 1;
                    else if (lowerTag.equals("registeraddress"))
                        currentKey = 2;
                    else if (lowerTag.equals("downurl"))
                        currentKey = 3;
                    else if (lowerTag.equals("filesize"))
                        currentKey = 4;
                    break;

                case XmlPullParser.TEXT:
                    switch (currentKey) {
                        default:
                            break;

                        case 0: // '\000'
                            // Surrounding whitespace is trimmed, so a value of " 0000 " is stored
                            // as "0000".
                            result.first = xmlParser.getText().trim();
                            break;

                        case 1: // '\001'
                            String returnDesc = xmlParser.getText().trim();
                            break;

                        case 2: // '\002'
                            result.second = xmlParser.getText().trim();
                            break;

                        case 3: // '\003'
                            result.third = xmlParser.getText().trim();
                            break;

                        case 4: // '\004'
                            // filesize is not kept, so blank or non-numeric text is skipped
                            // rather than ending the parse.
                            try {
                                int fileSize = Integer.parseInt(xmlParser.getText().trim());
                            } catch (NumberFormatException e) {
                            }
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Without this reset, the whitespace after a closing tag such as downurl would
                    // be trimmed to an empty string and overwrite the stored URL.
                    currentKey = -1;
                    break;
            }
            try {
                // A parse error is skipped (the parser moves on past it); a read error means the
                // connection broke, every further read fails too, so the parse ends there.
                state = xmlParser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        try {
            xmlParser.next();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The caller's stream is closed here on every path, so the caller must not read it
            // afterwards.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
