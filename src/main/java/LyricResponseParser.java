/*
 * Reads an XML reply from a stream with a pull parser and copies chosen start-tag attributes into
 * one reusable LyricsResponse. parse clears that response and then walks the events until the end
 * of the document. Tag and attribute names are lowercased before they are compared, so matching
 * ignores case. The errcode, krc, update and iduser tags fill the response's code, description,
 * KRC URL, update version and URL, and user ID. getHandler returns that same object, so a caller
 * should read it after one parse and before the next.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LyricResponseParser {

    /**
     * If the parser, the response or the stream is null, the method returns before clearing
     * anything. A parse or I/O error ends the walk without a signal and keeps whatever fields were
     * set before it. When a tag repeats an attribute, the last value wins.
     */
    public final void parse(InputStream stream) {
        if (this.reader == null || this.handler == null || stream == null) {
            return;
        }
        this.handler.clear();
        try {
            this.reader.setInput(stream, null);

            // The loop test reads the current event, and next() advances inside the body, so the
            // END_DOCUMENT returned by the last next() ends the loop at the following check.
            while (this.reader.getEventType() != XmlPullParser.END_DOCUMENT) {
                int event;

                // Only a start tag is handled. Every other event just moves on to the
                // next one.
                switch (event = this.reader.next()) {
                    default:
                        continue;
                    case XmlPullParser.START_TAG:
                        String tagName;

                        if ((tagName = this.reader.getName().toLowerCase()) == null) {
                            continue;
                        }
                        int attrCount;
                        int i;
                        String attrName;

                        // On errcode, "val" becomes the response code and "desc" its description.
                        // Any other attribute is ignored.
                        if (tagName.equals("errcode")) {

                            if ((attrCount = this.reader.getAttributeCount()) <= 0) {
                                continue;
                            }
                            for (i = 0; i < attrCount; i++) {
                                if ((attrName = this.reader.getAttributeName(i).toLowerCase()).equals("val")) {
                                    this.handler.setCode(this.reader.getAttributeValue(i));
                                } else if (attrName.equals("desc")) {
                                    this.handler.setDesc(this.reader.getAttributeValue(i));
                                }
                            }
                            continue;
                        }

                        if (tagName.equals("imgsinger")) {
                            if ((attrCount = this.reader.getAttributeCount()) <= 0) {
                                continue;
                            }
                            for (i = 0; i < attrCount; i++) {

                                if ((attrName = this.reader.getAttributeName(i).toLowerCase()).equals("singer")) {
                                    this.reader.getAttributeValue(i);
                                } else if (attrName.equals("song")) {
                                    this.reader.getAttributeValue(i);
                                }

                            }

                            continue;
                        }

                        if (tagName.equals("krc")) {
                            if ((attrCount = this.reader.getAttributeCount()) <= 0) {
                                continue;
                            }
                            for (i = 0; i < attrCount; i++) {
                                if ((attrName = this.reader.getAttributeName(i).toLowerCase()).equals("url")) {
                                    this.handler.setKrcUrl(this.reader.getAttributeValue(i));
                                }
                            }

                            continue;
                        }
                        // On update, "val" is stored as the update version and "url" as the update
                        // URL.
                        if (tagName.equals("update")) {

                            if ((attrCount = this.reader.getAttributeCount()) <= 0) {
                                continue;
                            }
                            for (i = 0; i < attrCount; i++) {
                                if ((attrName = this.reader.getAttributeName(i).toLowerCase()).equals("val")) {
                                    this.handler.setUpdateVersion(this.reader.getAttributeValue(i));
                                } else if (attrName.equals("url")) {
                                    this.handler.setUpdateUrl(this.reader.getAttributeValue(i));
                                }
                            }
                            continue;
                        }

                        // Every start tag not matched above reaches this point. Only an iduser tag
                        // that has attributes goes on, and its "val" attribute sets the user ID.
                        if (!tagName.equals("iduser") || (attrCount = this.reader.getAttributeCount()) <= 0) {
                            continue;
                        }
                        for (i = 0; i < attrCount; i++) {

                            if ((attrName = this.reader.getAttributeName(i).toLowerCase()).equals("val")) {
                                this.handler.setUserId(this.reader.getAttributeValue(i));
                            }
                        }
                }

            }

        } catch (XmlPullParserException e) {
            e.toString();
        } catch (IOException e) {
            e.toString();
        }
    }

    /**
     * This returns the same LyricsResponse on every call. Each parse clears and refills it.
     */
    public final LyricsResponse getHandler() {
        return this.handler;
    }

    /**
     * The same parser is reused for every parse, and setInput points it at each new stream.
     */
    private KXmlParser reader;
    private LyricsResponse handler;

    public LyricResponseParser() {
        this.reader = new KXmlParser();
        this.handler = new LyricsResponse();
    }
}
