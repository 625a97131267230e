/* Stand-in for the phone's JSR-120 TextMessage, which MicroEmulator 2.0.4 lacks: the member the program calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
