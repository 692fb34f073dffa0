import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser the reply parsers read with: kXML2 underneath, its XmlPullParserException turned
 * into XmlParseException. Events: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public class XmlParser {
	private final KXmlParser parser = new KXmlParser();

	public void setInput(InputStream in, String encoding) throws XmlParseException {
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public void parse(InputStream in, String encoding) throws XmlParseException {
		setInput(in, encoding);
	}

	public int getEventType() throws XmlParseException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public int next() throws XmlParseException, IOException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public String getName() {
		return parser.getName();
	}

	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public String getText() {
		return parser.getText();
	}
}
