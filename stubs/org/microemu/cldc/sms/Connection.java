/*
 * Stand-in for the phone's JSR-120 SMS connection (sms://number), which MicroEmulator 2.0.4 lacks:
 * Connector.open("sms://...") makes an org.microemu.cldc.sms.Connection and calls its open(String).
 * Instead of a network, send appends each text message as one line "number<TAB>text" to
 * ${user.home}/sms-sent.txt (UTF-8; backslash, tab and line breaks in the text escaped) and prints it.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static final String SCHEME = "sms://";

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // sms://:port is a server connection without a number; a client one must name a valid number
        if (!name.startsWith(SCHEME + ":")) {
            number(name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        // JSR-120 defines "binary" messages as well as "text", but this stub refuses every type
        // except "text".
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        // a client connection (sms://number) addresses its messages to that number; a server one leaves it open
        return new SmsMessage(address.startsWith(SCHEME + ":") ? null : address);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection is closed");
        }
        // A null message gives IllegalArgumentException here, while JSR-120 has send throw
        // NullPointerException for it.
        if (!(message instanceof SmsMessage)) {
            throw new IllegalArgumentException("not a text message: " + message);
        }
        SmsMessage sms = (SmsMessage) message;
        if (sms.address == null) {
            throw new IllegalArgumentException("message has no address");
        }
        String line = number(sms.address) + "\t" + escape(sms.text == null ? "" : sms.text);
        Writer out = new OutputStreamWriter(
            new FileOutputStream(new File(System.getProperty("user.home"), "sms-sent.txt"), true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
        System.out.println("[phone sms] sent " + line);
    }

    public void close() throws IOException {
        closed = true;
    }

    /** The phone number of an address sms://[+]digits[:port]. */
    private static String number(String address) {
        if (!address.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms address: " + address);
        }
        String number = address.substring(SCHEME.length());
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(0, colon);
        }
        int digits = number.startsWith("+") ? 1 : 0;
        if (digits == number.length()) {
            throw new IllegalArgumentException("no phone number in " + address);
        }
        for (int i = digits; i < number.length(); i++) {
            if (number.charAt(i) < '0' || number.charAt(i) > '9') {
                throw new IllegalArgumentException("bad phone number in " + address);
            }
        }
        return number;
    }

    private static String escape(String text) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                line.append("\\\\");
            } else if (c == '\t') {
                line.append("\\t");
            } else if (c == '\n') {
                line.append("\\n");
            } else if (c == '\r') {
                line.append("\\r");
            } else {
                line.append(c);
            }
        }
        return line.toString();
    }
}
