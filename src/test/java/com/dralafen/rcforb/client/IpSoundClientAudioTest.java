package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.dralafen.rcforb.client.clients.IpSoundClientAudio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.tritonus.lowlevel.gsm.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

/** The GSM receiver, which no screen starts, against a throw-away UDP peer. */
@RunWith(RobolectricTestRunner.class)
public class IpSoundClientAudioTest {

    /**
     * The receiver binds the port it sends to, as its peer does on another host; for the peer to
     * share that port on this host, both sockets need SO_REUSEADDR, which this gives the receiver.
     */
    static class ReusableSocketImpl extends DatagramSocketImpl {
        /**
         * Every operation is delegated to this channel-backed socket, which exists only once
         * create() has run.
         */
        private DatagramSocket socket;

        @Override
        protected void create() throws SocketException {
            try {
                socket = DatagramChannel.open().socket();
            } catch (IOException e) {
                throw new SocketException(e.toString());
            }
            // Reuse has to be on before bind() runs, which is why it is set right at creation.
            socket.setReuseAddress(true);
        }

        @Override
        protected void bind(int port, InetAddress address) throws SocketException {
            socket.bind(new InetSocketAddress(address, port));
            // localPort is what the wrapping DatagramSocket reports, so it must follow the real
            // bound port, for example when port 0 asks for any free one.
            localPort = socket.getLocalPort();
        }

        @Override
        protected void connect(InetAddress address, int port) throws SocketException {
            socket.connect(address, port);
        }

        @Override
        protected void send(DatagramPacket p) throws IOException {
            socket.send(p);
        }

        @Override
        protected void receive(DatagramPacket p) throws IOException {
            socket.receive(p);
        }

        @Override
        protected void close() {
            socket.close();
        }

        @Override
        public void setOption(int id, Object value) throws SocketException {
            // Only the receive timeout is passed through; every other option is dropped.
            if (id == SO_TIMEOUT) socket.setSoTimeout((Integer) value);
        }

        @Override
        public Object getOption(int id) throws SocketException {
            // Any option other than the timeout reads as null.
            return id == SO_TIMEOUT ? socket.getSoTimeout() : null;
        }

        @Override
        protected int peek(InetAddress i) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int peekData(DatagramPacket p) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void setTTL(byte ttl) {
        }

        @Override
        protected byte getTTL() {
            return 0;
        }

        @Override
        protected void setTimeToLive(int ttl) {
        }

        @Override
        protected int getTimeToLive() {
            return 0;
        }

        @Override
        protected void join(InetAddress group) {
        }

        @Override
        protected void leave(InetAddress group) {
        }

        @Override
        protected void joinGroup(SocketAddress group, NetworkInterface ni) {
        }

        @Override
        protected void leaveGroup(SocketAddress group, NetworkInterface ni) {
        }
    }

    private DatagramSocket peer;

    @After
    public void close() throws Exception {
        // The static socket outlives the test instance, so it is closed here or it would stay open
        // into the next test.
        if (peer != null) peer.close();
        DatagramSocket socket = audioSocket();
        if (socket != null) socket.close();
    }

    private static DatagramSocket audioSocket() throws ReflectiveOperationException {
        // The field is static, so it is read with a null instance.
        Field f = IpSoundClientAudio.class.getDeclaredField("audioSocket");
        f.setAccessible(true);
        return (DatagramSocket) f.get(null);
    }

    private static Runnable remoteAudio(String host, int port) throws ReflectiveOperationException {
        // The constructor takes an IpSoundClientAudio before the host and port, so a fresh one is
        // passed in.
        Constructor<?> remoteAudio = Class.forName(IpSoundClientAudio.class.getName() + "$RemoteAudio")
                .getDeclaredConstructor(IpSoundClientAudio.class, String.class, int.class);
        remoteAudio.setAccessible(true);
        return (Runnable) remoteAudio.newInstance(new IpSoundClientAudio(), host, port);
    }

    /** Receives one datagram and checks its tag; returns where it came from. */
    private SocketAddress expect(String tag) throws IOException {
        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
        peer.receive(in);
        // Only the first two bytes, read as ASCII, are compared with the tag; the rest of the
        // datagram is ignored.
        assertEquals(tag, new String(in.getData(), 0, 2, StandardCharsets.US_ASCII));
        return in.getSocketAddress();
    }

    private void reply(SocketAddress to, int length) throws IOException {
        // Replies are all zero bytes; only their length differs between handshake steps.
        peer.send(new DatagramPacket(new byte[length], length, to));
    }

    @Test
    public void remoteAudioPlaysTheGsmStream() throws Exception {
        try {
            // The factory can be set once per JVM and a second call throws SocketException, which
            // is swallowed so either test can run first.
            DatagramSocket.setDatagramSocketImplFactory(ReusableSocketImpl::new);
        } catch (SocketException alreadySet) {
            // set by an earlier run in this JVM
        }
        peer = DatagramChannel.open(StandardProtocolFamily.INET).socket();
        peer.setReuseAddress(true);
        // The 10 s receive timeout makes a silent receiver fail expect() instead of hanging the
        // test.
        peer.setSoTimeout(10000);
        peer.bind(new InetSocketAddress("127.0.0.2", 0));
        int port = peer.getLocalPort();

        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        AudioTrack[] player = new AudioTrack[1];
        // The listener runs on the player's thread, so its writes and the later read of heard
        // share one lock; the one-element array carries the track out of the lambda for the
        // release check.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                player[0] = track;
                heard.write(data, 0, data.length);
            }
        });
        Thread run = new Thread(remoteAudio("127.0.0.2", port));
        run.start();

        // The handshake in order: the receiver sends -#, gets 4 bytes, sends ?#, gets two 520-byte
        // replies, sends P#, gets one more, then sends C#; the sender of the first datagram is
        // where every reply and frame goes.
        SocketAddress client = expect("-#");
        reply(client, 4);
        expect("?#");
        reply(client, 520);
        reply(client, 520);
        expect("P#");
        reply(client, 520);
        expect("C#");
        Encoder encoder = new Encoder();
        short[] pcm = new short[160];
        byte[] gsm = new byte[33];
        double phase = 0;
        // Fifty frames of a 350 Hz sine at amplitude 8000: a GSM 06.10 frame is 160 samples at
        // 8000 Hz, 20 ms, packed into 33 bytes, and the phase carries across frames so the tone
        // has no jumps.
        for (int frame = 0; frame < 50; frame++) {
            for (int i = 0; i < pcm.length; i++) {
                phase += 2 * Math.PI * 350 / 8000;
                pcm[i] = (short) (8000 * Math.sin(phase));
            }
            encoder.encode(pcm, gsm);
            peer.send(new DatagramPacket(gsm, gsm.length, client));
            // A short pause paces the frames instead of sending them in one burst.
            Thread.sleep(5);
        }
        // Each decoded frame is 160 16-bit samples, 320 bytes, so full playback is 50 times 320 =
        // 16000 bytes; after 10 s the wait gives up and the asserts report what arrived.
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < 50 * 320 && System.currentTimeMillis() < end) Thread.sleep(20);
        short[] played;
        synchronized (heard) {
            played = AudioTest.samples(heard.toByteArray());
        }
        assertEquals(50 * 160, played.length);
        // Pitch is measured from sample 1600, skipping the first 10 frames or 200 ms, and must be
        // within 15 Hz of 350.
        assertEquals(350, AudioTest.pitch(played, 1600, played.length), 15);

        // the stream ends (its socket closed here): the run releases its player
        audioSocket().close();
        run.join(10000);
        // STATE_UNINITIALIZED shows the track was released, not only stopped.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player[0].getState());
    }

    @Test
    public void remoteAudioClosesItsSocketWhenTheHandshakeFails() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that is free, so nothing answers the
        // receiver there.
        try (DatagramSocket gone = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            port = gone.getLocalPort();
        }
        // nothing answers on that port, so the first reply fails
        Thread run = new Thread(remoteAudio("127.0.0.2", port));
        run.start();
        // The run must end on its own within 10 s and leave its socket closed.
        run.join(10000);
        assertFalse(run.isAlive());
        assertTrue(audioSocket().isClosed());
    }
}
