package org.microemu.cldc.sms;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: the "sms" connection MicroEmulator looks up for Connector.open("sms://..."). Until a
 * test sets paid it is not there, as on the host; then each send takes 250 ms and succeeds, so
 * the payment takes its paid path. Nothing outside src/test has it.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static boolean paid;

    public javax.microedition.io.Connection open(String name) throws ConnectionNotFoundException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void send(Message message) {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
    }

    public void setAddress(String address) {
    }

    public void setPayloadText(String text) {
    }

    public void close() {
    }
}
