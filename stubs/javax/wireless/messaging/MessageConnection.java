// Stand-in for the phone's JSR-120 (WMA) MessageConnection: what Connector.open("sms://<number>") returns.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException;
}
