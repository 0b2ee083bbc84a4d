/*
 * Working replacement for oscP5's netP5.UdpServer, which no registry here serves: listens on a UDP
 * port on all addresses (SO_REUSEADDR, as broadcast listeners do), and a daemon thread hands each
 * datagram to the parent's public netEvent(NetMessage). A process listens once a port: a server
 * bound anew (the sketch of a new activity) closes the one it replaces.
 */
package netP5;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UdpServer {
    private static final Map<Integer, DatagramSocket> listening = new HashMap<>();

    public UdpServer(Object parent, int port) {
        try {
            Method netEvent = parent.getClass().getMethod("netEvent", NetMessage.class);
            netEvent.setAccessible(true);
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            synchronized (listening) {
                DatagramSocket replaced = listening.put(port, socket);
                if (replaced != null) replaced.close();
            }
            Thread thread = new Thread(() -> receive(socket, parent, netEvent), "UdpServer " + port);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException | ReflectiveOperationException e) {
            System.out.println("UdpServer: port " + port + " " + e);
        }
    }

    private static void receive(DatagramSocket socket, Object parent, Method netEvent) {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                netEvent.invoke(parent, new NetMessage(text, packet.getAddress().getHostAddress()));
            } catch (IOException | ReflectiveOperationException e) {
                if (!socket.isClosed()) System.out.println("UdpServer: " + e);
            }
        }
    }
}
