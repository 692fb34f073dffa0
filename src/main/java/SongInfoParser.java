/*
 * Reads a song order reply from an XML stream into an OrderResult. The kept fields are return code
 * and description, song and singer name, price, valid date, order address, the climax MP3 order
 * address and the WAP path. A recognised start tag sets currentKey, the next text event is trimmed
 * and stored under it, and every end tag clears it. The returnaddress, songlength, hash, stat and
 * fullscreen elements are matched so their text is read, but none reaches the result. Errors are
 * printed rather than thrown, and the stream is closed before returning.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SongInfoParser {
    /**
     * Holds the key of the element whose text is being read: 0 to 13 in the order the tags are
     * tested below, or -1 between elements. parse does not reset it. After a complete document it
     * ends at -1 because the last end tag clears it.
     */
    private int currentKey;

    public SongInfoParser() {
        currentKey = -1;
    }

    public final OrderResult parse(InputStream stream) {
        OrderResult result = new OrderResult();
        KXmlParser xmlParser = new KXmlParser();
        try {
            xmlParser.setInput(stream, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // 0 is START_DOCUMENT, so the loop is still entered if setInput or getEventType fails.
        int state = 0;
        try {
            state = xmlParser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        String lowerTag;
        // Events other than start tag, text and end tag are skipped.
        while (state != XmlPullParser.END_DOCUMENT) {
            switch (state) {
                default:
                    break;

                case XmlPullParser.START_TAG:
                    // Lowercasing makes the match case-insensitive: SongName, songname and
                    // SONGNAME all select key 2. Tags not listed leave currentKey unchanged, so
                    // text inside an unknown child of price is stored as the price.
                    lowerTag = xmlParser.getName().toLowerCase();
                    if (lowerTag == null) break;
                    if (lowerTag.equals("returncode"))
                        currentKey = 0;
                    else if (lowerTag.equals("returndesc"))
                        currentKey = 1;
                    else if (lowerTag.equals("songname"))
                        currentKey = 2;
                    else if (lowerTag.equals("singername"))
                        currentKey = 3;
                    else if (lowerTag.equals("price"))
                        currentKey = 4;
                    else if (lowerTag.equals("validdate"))
                        currentKey = 5;
                    else if (lowerTag.equals("orderaddress"))
                        currentKey = 6;
                    else if (lowerTag.equals("returnaddress"))
                        currentKey = 7;
                    else if (lowerTag.equals("orderclimaxmp3address"))
                        currentKey = 8;
                    else if (lowerTag.equals("songlength"))
                        currentKey = 9;
                    else if (lowerTag.equals("hash"))
                        currentKey = 10;
                    else if (lowerTag.equals("stat"))
                        currentKey = 11;
                    else if (lowerTag.equals("fullscreen"))
                        currentKey = 12;
                    else if (lowerTag.equals("wappath"))
                        currentKey = 13;
                    break;

                case XmlPullParser.TEXT:
                    // Only text that follows a recognised start tag is stored, since the next end
                    // tag resets the key. Values are trimmed, so " 3.00 " becomes "3.00".
                    switch (currentKey) {
                        default:
                            break;

                        case 0: // '\000'
                            result.returnCode = xmlParser.getText().trim();
                            break;

                        case 1: // '\001'
                            result.returnDesc = xmlParser.getText().trim();
                            break;

                        case 2: // '\002'
                            result.songName = xmlParser.getText().trim();
                            break;

                        case 3: // '\003'
                            result.singerName = xmlParser.getText().trim();
                            break;

                        case 4: // '\004'
                            result.price = xmlParser.getText().trim();
                            break;

                        case 5: // '\005'
                            result.validDate = xmlParser.getText().trim();
                            break;

                        case 6: // '\006'
                            result.orderAddress = xmlParser.getText().trim();
                            break;

                        case 7: // '\007'
                            String returnAddress = xmlParser.getText().trim();
                            break;

                        // The orderclimaxmp3address tag fills the climaxMp3OrderAddress field,
                        // whose words are in a different order from the tag.
                        case 8: // '\b'
                            result.climaxMp3OrderAddress = xmlParser.getText().trim();
                            break;

                        case 9: // '\t'
                            // songlength and fullscreen are not kept, so blank or non-numeric
                            // text is skipped rather than ending the parse.
                            try {
                                long songLength = Long.parseLong(xmlParser.getText().trim());
                            } catch (NumberFormatException e) {
                            }
                            break;

                        case 10: // '\n'
                            String hash = xmlParser.getText().trim();
                            break;

                        case 11: // '\013'
                            String stat = xmlParser.getText().trim();
                            break;

                        case 12: // '\f'
                            try {
                                int fullScreen = Integer.parseInt(xmlParser.getText().trim());
                            } catch (NumberFormatException e) {
                            }
                            break;

                        case 13: // '\r'
                            result.wapPath = xmlParser.getText().trim();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Without this reset, the whitespace between the closing price tag and the
                    // next tag would be trimmed to an empty string and overwrite the stored price.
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
            // The stream is closed here whatever happened above, so the caller hands ownership of
            // it to parse.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fields whose element never appeared are returned as the new OrderResult left them.
        return result;
    }
}
