/*
 * Reads the XML reply of an update check with a kXML pull parser into one UpdateInfo, which
 * UpdateChecker takes through getInfo. parse walks the start tags, matching tag and attribute
 * names case-insensitively. errcode gives the error code and description, update the download URL,
 * iduser a user id, and kgp and krc a host address each. Other tags, attributes and events are
 * skipped. A parse or read error stops the walk without a report, leaving the fields read so far.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UpdateResponseReader {
    private UpdateInfo info;
    private KXmlParser parser;
    public UpdateResponseReader(){
        parser = new KXmlParser();
        info = new UpdateInfo();
    }
    /**
     * The stream is read but not closed here; UpdateChecker closes it after parsing.
     */
    public final void parse(InputStream pStream) {
        if(parser == null || info == null) return;
        // With a null stream the info is not reset, so it still holds the previous result.
        if(pStream == null) return;
        // The info object is reused and reset on each parse, so a caller holding getInfo's result
        // sees it change.
        info.reset();
        try{
            parser.setInput(pStream, null);
            while(true){
                // The test runs before each next(), so the loop stops right after next() returns
                // END_DOCUMENT.
                if(parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                String tagName;
                int count;
                switch(parser.next()){
                    case XmlPullParser.START_TAG:
                        // Names are lowercased, so ErrCode and ERRCODE match as well.
                        if((tagName = parser.getName().toLowerCase())!=null){
                            if(tagName.equals("errcode")){
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attrName = parser.getAttributeName(i).toLowerCase();
                                        if(attrName.equals("val")){
                                            // Passed as a string; UpdateChecker later switches on
                                            // getErrorCode, where 0, 1 and 2 each pick an outcome
                                            // and other values show the description.
                                            info.setErrorCode(parser.getAttributeValue(i));
                                        }else if(attrName.equals("desc")){
                                            info.setErrorDesc(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }else if(tagName.equals("update")){
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attrName = parser.getAttributeName(i).toLowerCase();
                                        if(attrName.equals("url")){
                                            // This URL becomes AppState.updateUrl when the code is
                                            // 0 or 2.
                                            info.setUpdateUrl(parser.getAttributeValue(i));
                                        }
                                    }
                                }

                            }
                            else if(tagName.equals("iduser")){
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attrName = parser.getAttributeName(i).toLowerCase();
                                        if(attrName.equals("val")){
                                            // UpdateChecker passes this value to
                                            // ApiHelper.setIdUser.
                                            info.setIdUser(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            
                            else if(tagName.equals("notify")){
                                // the notify tag carries nothing to read
                            }
                            
                            else if(tagName.equals("kgp")){
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attrName = parser.getAttributeName(i).toLowerCase();
                                        if(attrName.equals("ipaddr")){
                                            // kgp's ipaddr becomes the image host through
                                            // ApiHelper.setImgHost; krc's ipaddr below goes to
                                            // setKrcHost.
                                            info.setKgpHost(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            else if(tagName.equals("krc")){
                                if((count = parser.getAttributeCount()) > 0){
                                    for(int i=0; i<count; i++){
                                        String attrName = parser.getAttributeName(i).toLowerCase();
                                        if(attrName.equals("ipaddr")){
                                            info.setKrcHost(parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }catch(XmlPullParserException parseError){
            parseError.toString();
        }catch(IOException ioException) {
            ioException.toString();
        }
    }

    /**
     * Returns the held object itself, never null, since the constructor is the only place it is
     * assigned.
     */
    public final UpdateInfo getInfo() {
        return info;
    }
}
