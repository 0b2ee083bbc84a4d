/*
 * Working replacement for oscP5's netP5.UdpClient, which no registry here serves: sends a string's
 * bytes over UDP to one address and port, broadcast allowed.
 */
package netP5;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class UdpClient {
    private final InetSocketAddress target;
    private final DatagramSocket socket;

    public UdpClient(String address, int port) {
        target = new InetSocketAddress(address, port);
        try {
            DatagramSocket s = new DatagramSocket();
            s.setBroadcast(true);
            socket = s;
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    public void send(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            System.out.println("UdpClient: " + target + " " + e);
        }
    }
}
