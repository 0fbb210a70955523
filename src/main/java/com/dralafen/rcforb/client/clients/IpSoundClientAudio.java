/*
 * Receives GSM-coded audio over UDP and plays it as 8 kHz 16-bit mono PCM. RemoteAudio.run opens a
 * UDP socket bound to the same port it connects to. It then runs a fixed handshake of tagged
 * requests ('-#', '?#', 'P#', 'C#'), waiting for the replies to the first three. After that it
 * loops, decoding each received datagram and writing the PCM to an AudioTrack. A 10-second receive
 * timeout or any other exception ends the loop; the thread then closes its socket, releases the
 * track and ends.
 */
package com.dralafen.rcforb.client.clients;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.dralafen.rcforb.client.codecs.Frame;
import com.dralafen.rcforb.client.codecs.g711Decoder;
import com.dralafen.rcforb.client.codecs.gsmDecoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IpSoundClientAudio {

    /**
     * Static and assigned inside run, so every instance shares the socket of whichever RemoteAudio
     * opened it last.
     */
    static DatagramSocket audioSocket = null;

    static final int SAMPLE_INTERVAL = 25;
    static final int SAMPLE_SIZE = 2; // Bytes
    static final int SAMPLE_RATE = 8000; // Hz
    /**
     * Only the first 600 bytes are ever used by the receive calls below.
     */
    static final int BUF_SIZE = 400*2*1000;

    class RemoteAudio implements Runnable {
        String host;
        int port;

        RemoteAudio(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            byte buf[] = new byte[BUF_SIZE];

            // The 16000-byte track buffer holds one second of 8000 Hz 16-bit mono audio; play()
            // starts before any data is written, so output begins with the first decoded frame.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 16000,
                    AudioTrack.MODE_STREAM);

            track.play();

            DatagramSocket socket = null;
            try {
                // Binds the local port equal to the remote port and connects, so only datagrams
                // from that host and port are received. The timeout makes a silent server end run
                // after 10 seconds instead of blocking forever.
                socket = audioSocket = new DatagramSocket(port);
                audioSocket.connect(InetAddress.getByName(host), port);
                audioSocket.setSoTimeout(10000);
                byte[] txbuf = new byte[4];
                txbuf[0] = (byte) '-';
                txbuf[1] = (byte) '#';
                txbuf[2] = 0;
                txbuf[3] = 0;
                DatagramPacket txpack = new DatagramPacket(txbuf, 4);
                audioSocket.send(txpack);

                // Each reply is read into buf and never checked; only its arrival is awaited
                // before the next step.
                DatagramPacket rxpack = new DatagramPacket(buf, 4);
                audioSocket.receive(rxpack);

                // The request holds '?#' in bytes 0-1 and a fixed dotted address text from byte 8;
                // the rest of its 520 bytes stay zero.
                byte[] txbuf2a = new byte[520];
                txbuf2a[0] = (byte) '?';
                txbuf2a[1] = (byte) '#';
                txbuf2a[8] = (byte) '1';
                txbuf2a[9] = (byte) '9';
                txbuf2a[10] = (byte) '2';
                txbuf2a[11] = (byte) '.';
                txbuf2a[12] = (byte) '1';
                txbuf2a[13] = (byte) '6';
                txbuf2a[14] = (byte) '8';
                txbuf2a[15] = (byte) '.';
                txbuf2a[16] = (byte) '2';
                txbuf2a[17] = (byte) '.';
                txbuf2a[18] = (byte) '1';
                txbuf2a[19] = (byte) '0';
                txbuf2a[20] = (byte) '5';
                DatagramPacket txpack2a = new DatagramPacket(txbuf2a, 520);
                audioSocket.send(txpack2a);
                DatagramPacket rxpack1a = new DatagramPacket(buf, 520);
                audioSocket.receive(rxpack1a);
                // Two datagrams are expected in answer to the '?#' request.
                audioSocket.receive(rxpack1a);
                byte[] txbuf3 = new byte[520];
                txbuf3[0] = (byte) 'P';
                txbuf3[1] = (byte) '#';
                txbuf3[8] = (byte) '1';
                txbuf3[9] = (byte) '9';
                txbuf3[10] = (byte) '2';
                txbuf3[11] = (byte) '.';
                txbuf3[12] = (byte) '1';
                txbuf3[13] = (byte) '6';
                txbuf3[14] = (byte) '8';
                txbuf3[15] = (byte) '.';
                txbuf3[16] = (byte) '2';
                txbuf3[17] = (byte) '.';
                txbuf3[18] = (byte) '1';
                txbuf3[19] = (byte) '0';
                txbuf3[20] = (byte) '5';
                DatagramPacket txpack3 = new DatagramPacket(txbuf3, 520);
                audioSocket.send(txpack3);
                DatagramPacket rxpack1 = new DatagramPacket(buf, 520);
                audioSocket.receive(rxpack1);
                // 'C#' is sent without waiting for a reply; the audio datagrams follow it.
                byte[] txbuf4 = new byte[520];
                txbuf4[0] = (byte) 'C';
                txbuf4[1] = (byte) '#';
                DatagramPacket txpack4 = new DatagramPacket(txbuf4, 520);
                audioSocket.send(txpack4);

                new g711Decoder();
                gsmDecoder gsmCodec = new gsmDecoder();

                while(true){
                    // A new packet object wraps the same buf each time, and getData returns buf
                    // itself, so each datagram overwrites the previous frame's bytes.
                    DatagramPacket pack = new DatagramPacket(buf, 600);
                    audioSocket.receive(pack);
                    byte [] tmpBuf = pack.getData();

                    // GSM payload starts at offset 33; decoded PCM is written back into the frame.
                    Frame hostframe = new Frame(tmpBuf,33,320);
                    gsmCodec.process(hostframe);

                    // In stream mode write blocks until the track has room, which keeps this loop
                    // at the playback rate.
                    track.write(hostframe.getResData(), 0, hostframe.len_out);
                }

            } catch (Exception e) {
                Log.d("Audio", "exception"+ e.toString());
            }
            if (socket != null) socket.close();
            track.release();
        }
    }
}
