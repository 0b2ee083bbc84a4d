/* Working replacement for oscP5's netP5.NetMessage, which no registry here serves: one datagram received. */
package netP5;

public class NetMessage {
    private final String text;
    private final String address;

    NetMessage(String text, String address) {
        this.text = text;
        this.address = address;
    }

    /** The datagram's text. */
    public String getString() {
        return text;
    }

    /** The sender's IP address as text. */
    public String address() {
        return address;
    }
}
