/*
 * Reads an XML reply with kXML's pull parser into one reusable SingerResponse. Each parse call
 * clears the result, then walks the start tags, matching tag and attribute names
 * case-insensitively and copying attribute values unchanged into the result. Every other tag and
 * event is skipped. getResult returns the same object, so its contents change with the next parse.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SingerResponseParser {

	private KXmlParser parser;
	private SingerResponse result;

	public SingerResponseParser() {
		parser = new KXmlParser();
		result = new SingerResponse();
	}

	/**
	 * A null stream returns before clearing, leaving the previous result in place; the stream is
	 * never closed here.
	 */
	public final void parse(InputStream stream) {

		if (parser == null || result == null || stream == null){
			return;
		}
		result.clear();

		try {
			// A null encoding lets the parser detect the encoding from the document.
			parser.setInput(stream, null);
			while (true){
				if (parser.next() == XmlPullParser.END_DOCUMENT){
					break;
				}
				switch(parser.getEventType()) {

					case XmlPullParser.START_TAG:
						String name;
						if ((name = parser.getName().toLowerCase()) != null){
						// errcode supplies the error code from val and its description from desc.
						if (name.equals("errcode")){
							int count = parser.getAttributeCount();
							if (count > 0){
								for(int i = 0; i < count; i++){
									String title;
									if ((title = parser.getAttributeName(i).toLowerCase()).equals("val")) {
										result.setErrorCode(parser.getAttributeValue(i));
									} else if (title.equals("desc")) {
										result.setErrorDesc(parser.getAttributeValue(i));
									}
								}
							}
						} else if (name.equals("imgsinger")){
							int count = parser.getAttributeCount();
							if (count > 0){
								for (int i = 0; i < count; i++){
									String member;
									if ((member = parser.getAttributeName(i).toLowerCase()).equals("singer")) {
										result.setSinger(parser.getAttributeValue(i));
									} else if (member.equals("song"))
										result.setSong(parser.getAttributeValue(i));
								}
							}
						} else if (name.equals("item")){
							// Each item tag that has attributes adds one entry; a missing url or
							// md5 is added as null.
							int count = parser.getAttributeCount();
							if (count > 0){
								String url = null;
								String md5 = null;
								for (int i = 0; i < count; i++){
									String param;
									if((param = parser.getAttributeName(i).toLowerCase()).equals("url")){
										url = parser.getAttributeValue(i);
									} else if (param.equals("md5")){
										md5 = parser.getAttributeValue(i);
									}
								}
								result.addItem(url, md5);
							}

						} else if (name.equals("update")){

							int count = parser.getAttributeCount();
							if (count > 0){
							for (int i = 0; i < count; i++){
								String value;
								if ((value = parser.getAttributeName(i).toLowerCase()).equals("val")){
									result.setUpdateValue(parser.getAttributeValue(i));
								} else if (value.equals("url")){
									result.setUpdateUrl(parser.getAttributeValue(i));
								}
							}
						}
						} else if (name.equals("iduser")){
						// iduser supplies only val; its other attributes are ignored.
						int count = parser.getAttributeCount();
						if (count > 0){
							for (int i = 0; i < count; i++){
								String part;
								if ((part = parser.getAttributeName(i).toLowerCase()).equals("val")){
									result.setIdUser(parser.getAttributeValue(i));
								}
							}
						}
					}
				}
				default:
					break;

				}
			}
		}  catch(XmlPullParserException ex){
			// Malformed XML or a read error ends the parse silently, and fields set before the
			// error are kept.
			ex.toString();
		} catch(IOException e){
			e.toString();
		}
		return;
	}

	public final SingerResponse getResult(){
		return result;
	}
}
