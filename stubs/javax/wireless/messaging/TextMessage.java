// Stand-in for the phone's JSR-120 (WMA) TextMessage: an SMS carrying text.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String data);
}
