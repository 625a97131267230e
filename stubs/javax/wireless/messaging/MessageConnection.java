/*
 * Stand-in for the phone's JSR-120 MessageConnection, which MicroEmulator 2.0.4 lacks: the members the
 * program calls. The sms:// connection of the stand-in network (org.microemu.cldc.sms.Connection) implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
