// Stand-in for the phone's JSR-120 (WMA) Message: an SMS with its address.
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String addr);
}
