import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS order: the text from the price reply to its service number.
 */
public class SmsSender {
    private String address;
    private String text;

    /**
     * Only stores the values; they are first used by submit.
     */
    public void prepare(String address, String text) {
        this.address = address;
        this.text = text;
    }

    /**
     * True only when the message was sent.
     */
    public boolean submit() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + this.address);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(this.text);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
