/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * that SmsOrder calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
