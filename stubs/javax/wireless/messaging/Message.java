/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * that SmsOrder calls. MicroEmulator has no "sms" connection, so no message is ever sent here.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
