/*
 * Part of the stand-in for the phone's JSR-120 SMS, which MicroEmulator 2.0.4 lacks: the text message
 * (TextMessage) that org.microemu.cldc.sms.Connection makes with newMessage("text") and sends.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

final class SmsMessage implements TextMessage {
    String address;
    String text;

    SmsMessage(String address) {
        this.address = address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
