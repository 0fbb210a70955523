/*
 * Exercises RemoteRadioClient and HamRadioDeluxeClient directly, with no activity running. Each
 * test binds a ServerSocket to a free port, points a client at it and plays the peer side by hand.
 * The peer writes replies, reads the lines the client sends, or closes the server so the
 * connection is refused.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralafen.rcforb.client.clients.HamRadioDeluxeClient;
import com.dralafen.rcforb.client.clients.RemoteRadioClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The clients no screen reaches, against throw-away loopback servers. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    @Test
    public void remoteRadioClientTalksToTheServerItIsGiven() throws Exception {
        RemoteRadioClient client = new RemoteRadioClient();
        // An unreachable host makes connect return 1 and leaves the client disconnected; 0 further
        // down means connected.
        assertEquals(1, client.connect("radio.example", 2222));
        assertFalse(client.isConnected());

        // Port 0 asks the system for a free port; the backlog of 1 is enough for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(0, client.connect("localhost", server.getLocalPort()));
            assertTrue(client.isConnected());
            Socket peer = server.accept();
            BufferedReader lines = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));

            // The reply is written before initialize, so the receive thread finds it waiting; the
            // loop then polls the log every 20 ms for up to 10 s.
            peer.getOutputStream().write("<reply>ok</reply>".getBytes(StandardCharsets.US_ASCII));
            client.initialize();
            long end = System.currentTimeMillis() + 10000;
            while (ShadowLog.getLogsForTag("RemoteRadioClient.ReceiveThread:").stream()
                    .noneMatch(l -> l.msg.equals("Recieved: <reply>ok</reply>"))) {
                assertTrue("read logged", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }

            // The non-ASCII name checks that the client writes UTF-8, since the peer's reader
            // decodes UTF-8.
            client.sendUserInfo("Zo\u00EB", "gcm-1");
            client.send("<request><command>PING</command></request>");
            assertEquals("<request><command>ID</command><login>Zo\u00EB</login><gcmid>gcm-1</gcmid></request>", lines.readLine());
            assertEquals("<request><command>PING</command></request>", lines.readLine());

            assertEquals(0, client.disconnect());
            assertFalse(client.isConnected());
            // readLine returns null only once the client has closed its end of the socket.
            assertEquals(null, lines.readLine());
            peer.close();
        }
    }

    @Test
    public void connectHrdTellsWhetherTheHostListens() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            // 1 while something listens; after the try block closes the server, a refused port and
            // an unresolvable host both give -1.
            assertEquals(1, new HamRadioDeluxeClient().connectHRD("localhost", port));
        }
        assertEquals(-1, new HamRadioDeluxeClient().connectHRD("localhost", port));
        assertEquals(-1, new HamRadioDeluxeClient().connectHRD("no-such-host.invalid", port));
    }

    @Test
    public void hrdCommandReadsTheWholeReplyFrame() throws Exception {
        // Sixty eight-digit values joined by commas give 60×8 + 59 = 539 characters.
        String text = String.join(",", Collections.nCopies(60, "14074000"));
        // A 16-byte header, 539 UTF-16 characters at 2 bytes each (1078) and 6 trailing zero bytes
        // make 1100 bytes, all little-endian.
        ByteBuffer reply = ByteBuffer.allocate(16 + 2 * text.length() + 6).order(ByteOrder.LITTLE_ENDIAN);
        // The frame's first int holds its total length.
        reply.putInt(reply.capacity()).putInt(0x1234ABCD).putInt(0xABCD1234).putInt(0);
        for (char c : text.toCharArray()) reply.putChar(c);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            HamRadioDeluxeClient hrd = new HamRadioDeluxeClient();
            assertEquals(1, hrd.connectHRD("localhost", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write(reply.array()); // 1100 bytes, more than one read of 1024
                // doHRDCmd is private, so it is reached by reflection; it must keep reading until
                // the whole frame has arrived and return just the text.
                Method cmd = HamRadioDeluxeClient.class.getDeclaredMethod("doHRDCmd", String.class);
                cmd.setAccessible(true);
                assertEquals(text, cmd.invoke(hrd, "Get Frequency"));
            }
        }
    }
}
