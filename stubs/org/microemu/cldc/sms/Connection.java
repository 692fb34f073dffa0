// Stand-in for the phone's SMS radio (JSR-120 "sms://"): MicroEmulator's Connector opens a scheme through
// org.microemu.cldc.<scheme>.Connection. No radio here: send() always fails unless a test calls allowSending(true).
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static boolean sendingAllowed;
	private static TextMessage lastSent;
	private String address;

	/** For tests only: lets send() succeed (it still sends nothing) and records the message. */
	public static synchronized void allowSending(boolean allowed) {
		sendingAllowed = allowed;
		lastSent = null;
	}

	/** For tests only: the last message send() accepted, or null. */
	public static synchronized TextMessage lastSent() {
		return lastSent;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String addr) {
		// Only text here; a real MessageConnection also makes binary messages.
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("message type " + type);
		Text text = new Text();
		text.setAddress(addr);
		return text;
	}

	public void send(Message msg) throws IOException {
		synchronized (Connection.class) {
			if (!sendingAllowed)
				throw new IOException("SMS not sent: no radio");
			lastSent = (TextMessage) msg;
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String addr) {
			address = addr;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
