/**
 * A malformed XML reply, as reported by XmlParser.
 */
public class XmlParseException extends Exception {
	public XmlParseException(String message) {
		super(message);
	}
}
