package processing.tomaware.magneticboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static processing.tomaware.magneticboard.BoardTest.menu;
import static processing.tomaware.magneticboard.BoardTest.painted;
import static processing.tomaware.magneticboard.BoardTest.ready;
import static processing.tomaware.magneticboard.Start.down;
import static processing.tomaware.magneticboard.Start.frames;
import static processing.tomaware.magneticboard.Start.tap;
import static processing.tomaware.magneticboard.Start.touch;
import static processing.tomaware.magneticboard.Start.up;

import android.view.MotionEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Sharing the board on loopback: the app in group 1 on port 1980, a peer on 127.0.0.2:1980. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    static final InetSocketAddress APP = new InetSocketAddress("127.0.0.1", 1980);
    DatagramSocket peer;
    MagneticBoard board;

    @Before
    public void theAppInGroupOneKnowsThePeer() throws Exception {
        // The socket is created unbound so that address reuse can be set before bind. Without it,
        // binding port 1980 would clash with the app's socket, which is bound on all addresses.
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 1980));
        // The timeout is how received() stops: 200 ms of silence ends its loop.
        peer.setSoTimeout(200);
        board = ready();
        menu();
        // In the menu's top third this column selects group 1, as the assertion after closing the
        // menu confirms.
        tap(528, 200);
        menu();
        assertEquals(1, board.AktGroup);
        send(peer, "I'm 1 77 ");
        // Datagrams arrive on the app's receive thread, so setup waits in real time until the
        // group table lists the peer.
        until(() -> knows("127.0.0.2"));
    }

    @After
    public void closePeer() {
        peer.close();
    }

    static void send(DatagramSocket from, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(data, data.length, APP));
    }

    /** Runs frames, in real time too, until done (5 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 16 ms frames, each also slept in real time, come to about 4.8 s. The
        // sleeps give the receive thread time to deliver.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) frames(16, true);
        assertTrue(done.getAsBoolean());
    }

    boolean knows(String ip) {
        MagneticBoard.TIPGroup group = board.Net.Group[0];
        // Only active slots below Size count, so a slot that is dropped but still holds the
        // address is not found.
        for (int i = 0; i < group.Size; i++) if (group.Active[i] && ip.equals(group.IPAddress[i])) return true;
        return false;
    }

    /** What the peer has received by now. */
    List<String> received() throws Exception {
        List<String> texts = new ArrayList<>();
        // A 100-byte buffer, so a longer datagram would be cut short. Each text is copied out
        // before the buffer is reused.
        byte[] buffer = new byte[100];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                peer.receive(packet);
                texts.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException e) {
            // A timeout is the normal end. The list holds everything that arrived before 200 ms
            // passed with nothing more.
            return texts;
        }
    }

    void stroke() throws InterruptedException {
        down(300, 200);
        frames(20, false);
        touch(MotionEvent.ACTION_MOVE, 500, 200);
        frames(20, false);
        up();
        frames(20, false);
    }

    @Test
    public void strokesAndSliderMovesGoToThePeersOfTheGroup() throws Exception {
        stroke();
        down(640, 660);
        frames(300, false);
        up();
        frames(20, false);
        List<String> got = received();
        // The stroke's two endpoints must each appear as a Draw message of group 1. The toString
        // in each message prints everything received when an assertion fails.
        assertTrue(got.toString(), got.contains("Draw 1 0 0 118 180 "));
        assertTrue(got.toString(), got.contains("Draw 1 0 0 342 180 "));
        // More than 50 messages on the stroke's line show that the app also sends points between
        // the endpoints.
        assertTrue(got.toString(), got.stream().filter(s -> s.matches("Draw 1 0 0 \\d+ 180 ")).count() > 50);
        // The slider move is sent last. BoardTest shows it ends at 0.5, and the next test pairs a
        // value of 250 with posLista 0.25.
        assertEquals("Draw 1 101 0 500 0 ", got.get(got.size() - 1));
    }

    @Test
    public void thePeersDrawMessagesStampClearAndMoveTheSlider() throws Exception {
        send(peer, "Draw 1 2 0 500 500 ");
        // A stamp at the board's centre has to come through the receive thread and a frame, so the
        // test polls for it.
        until(() -> painted(board, 640, 360));
        assertFalse(painted(board, 640 + 20, 360 + 20));
        send(peer, "Draw 1 101 0 250 0 ");
        until(() -> board.posLista == 0.25F);
        send(peer, "Draw 1 100 0 0 0 ");
        // This message clears the mask and brings the slider back to 0.
        until(() -> !painted(board, 640, 360));
        assertEquals(0F, board.posLista, 0);
        for (int p : board.Maska.pixels) assertEquals(0, p & 0xff);
    }

    @Test
    public void otherGroupsShortMessagesAndTheAppsOwnAddressChangeNothing() throws Exception {
        until(() -> "127.0.0.1".equals(board.Net.MyIP));
        send(peer, "Draw 2 2 0 500 500 ");
        // This message lacks the trailing field and space that the others carry.
        send(peer, "Draw 1 2 0 500");
        try (DatagramSocket own = new DatagramSocket()) {
            send(own, "Draw 1 2 0 500 500 ");
        }
        // This message acts as a marker. It is sent after the three that must be ignored, so once
        // the slider reaches 0.1 the earlier ones have had their turn, and the centre must still
        // be clear.
        send(peer, "Draw 1 101 0 100 0 ");
        until(() -> board.posLista == 0.1F);
        assertFalse(painted(board, 640, 360));
    }

    @Test
    public void atMostTenMessagesAreAppliedAFrame() throws Exception {
        for (int i = 0; i < 15; i++) send(peer, "Draw 1 1 0 " + (100 + 50 * i) + " 500 ");
        // In counts the messages added and Out those taken. Up to 1 s is allowed for all 15 to
        // come in.
        for (int i = 0; i < 100 && board.Net.Buffer.In != 15; i++) Thread.sleep(10);
        assertEquals(15, board.Net.Buffer.In - board.Net.Buffer.Out);
        frames(16, false);
        // One frame takes 10 of the 15, leaving 5.
        assertEquals(5, board.Net.Buffer.In - board.Net.Buffer.Out);
    }

    @Test
    public void aPeerSilentForOverTenMinutesGetsNothingMore() throws Exception {
        // Moves the app's clock 10 minutes and 2 seconds ahead without running frames, so the next
        // frame sees the peer silent for longer than ten minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10).plusSeconds(2));
        frames(16, false);
        assertFalse(knows("127.0.0.2"));
        // Drains what the peer has received so far, so the last check sees only what the stroke
        // sends.
        received();
        stroke();
        assertEquals(List.of(), received());
    }

    /** netEvent adds on the receive thread while draw() takes: nothing hangs, nothing comes out of order. */
    @Test
    public void theBufferKeepsItsOrderWhileTheReceiveThreadAdds() throws Exception {
        MagneticBoard.TStringBuffer buffer = board.Net.Buffer;
        int n = 3000000;
        int[] last = {0};
        // Adds 1 to 3,000,000 in order, as the receive thread would.
        Thread receive = new Thread(() -> { for (int i = 1; i <= n; i++) buffer.Add("" + i); });
        Thread draw = new Thread(() -> {
            while (last[0] < n) {
                String s = buffer.Get();
                // Get gives an empty string when nothing is waiting, so the taker just tries
                // again.
                if (s.isEmpty()) continue;
                int got = Integer.parseInt(s);
                // A repeated or lower number means order was lost. The thread then stops with last
                // below n, and the assertion fails.
                if (got <= last[0]) return;
                last[0] = got;
            }
        });
        for (Thread thread : List.of(receive, draw)) {
            // Daemon threads do not keep the JVM alive if the buffer hangs, and the 10 s join
            // bounds the wait.
            thread.setDaemon(true);
            thread.start();
        }
        draw.join(10000);
        assertEquals(n, last[0]);
    }
}
