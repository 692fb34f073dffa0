/*
 * Reads an XML reply about a splash logo with a kXML pull parser and stores what it finds in one
 * SplashLogoInfo that getInfo hands out. parse walks the start tags, matching tag and attribute
 * names case-insensitively, and copies the attributes of errcode, ddnew and splash into the info
 * object. Unknown tags and attributes and every other event are skipped. A parse or read error
 * stops the walk silently, so the info keeps whatever was read up to that point.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SplashResponseReader {
    private SplashLogoInfo info;
    private KXmlParser parser;

    public SplashResponseReader() {
        parser = new KXmlParser();
        info = new SplashLogoInfo();
    }

    public final void parse(InputStream inputStream) {
        // With a null stream nothing is reset or read, so the info from the previous parse stays
        // as it was.
        if(parser == null || info == null) return;
        if(inputStream == null) return;
        // The same info object is reused and reset on each parse, so a caller holding it sees it
        // change.
        info.reset();
        
        try {
            parser.setInput(inputStream, null);
            while(true){
                // The loop stops once the event last read is END_DOCUMENT.
                if(parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                String targetName;
                int count;
                switch(parser.next()){
                    case XmlPullParser.START_TAG:
                        if((targetName = parser.getName().toLowerCase())!=null){
                            if(targetName.equals("errcode")){
                                // For errcode, val gives the reply code and desc its text; a
                                // repeated tag calls the setters again.
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attributeName = parser.getAttributeName(i).toLowerCase();
                                        if(attributeName.equals("val")){
                                           info.setReplyCode(parser.getAttributeValue(i));
                                        }else if(attributeName.equals("desc")){
                                            info.setReplyText(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }else if(targetName.equals("ddnew")){

                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attributeName = parser.getAttributeName(i).toLowerCase();
                                        if(attributeName.equals("val")){
                                            info.setDdnewValue(parser.getAttributeValue(i));
                                        }
                                    }
                                }

                            }else if(targetName.equals("splash")){

                                // For splash, the id, url, daystart and dayend values are passed
                                // on as raw strings.
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attributeName = parser.getAttributeName(i).toLowerCase();
                                        if(attributeName.equals("id")){
                                            info.setLogoId(parser.getAttributeValue(i));
                                        }else if(attributeName.equals("url")){
                                            info.setPictureUrl(parser.getAttributeValue(i));
                                        }else if(attributeName.equals("daystart")){
                                           info.setFirstDay(parser.getAttributeValue(i));
                                        }else if(attributeName.equals("dayend")){
                                            info.setLastDay(parser.getAttributeValue(i));
                                        }
                                    }
                                }

                            }
                        }
                        break;
                }
            }
        } catch (XmlPullParserException  parseError) {
            parseError.toString();
        } catch (IOException iOException){
            iOException.toString();
        }
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public final SplashLogoInfo getInfo() {
        return info;
    }
}
