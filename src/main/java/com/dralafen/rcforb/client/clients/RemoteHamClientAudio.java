/*
 * Streams two-way Speex voice over one TCP socket. connect() opens the socket, and initiate() must
 * follow it: it starts playback, the receive thread, the session-id packet, a 5-second heartbeat
 * and the idle send thread. The receive thread reads length-prefixed packets and passes each to
 * processReceivedPacket(), which decodes audio or handles control packets. While isTX is 1, the
 * send thread encodes three 160-sample frames per packet from the microphone or a file. The
 * threads, the heartbeat timer and doTX() coordinate through the shared isTX, isConnected and
 * isOnCall flags, and disconnect() tears everything down.
 */
package com.dralafen.rcforb.client.clients;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoderJni;
import com.purplefrog.speexjni.SpeexEncoderJni;
import com.dralafen.rcforb.client.helper.Bluetooth;
import com.dralafen.rcforb.client.helper.Endianism;
import com.dralafen.rcforb.client.helper.PlayerRecorder;
import com.dralafen.rcforb.client.objects.Command;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class RemoteHamClientAudio {
    /**
     * Static, so one value is shared by all instances; setContext() writes it, and it must be set
     * before initiate() passes it to Bluetooth.isSupported().
     */
    public static Context context;

    /**
     * The two values speexCodec is compared against; only the send path switches encoders, while
     * received audio always goes through the Java decoder.
     */
    public static final int AUDIO_CODEC_SPEEX_JAVA = 0;
    public static final int AUDIO_CODEC_SPEEX_C = 1;

    static {
        // Runs once when the class loads; the JNI codec objects below cannot work without this
        // native library, and a missing library makes loading the class fail.
        System.loadLibrary("speex");
    }

    /**
     * Number of 20 ms frames packed into one outgoing packet; with 3 frames the send loop expects
     * 60 encoded bytes in total.
     */
    static final int MICBUFFERS = 3;
    static int readMicSize = 320;
    /**
     * Samples per frame: 160 samples at 8000 Hz is 20 ms, matching FRAME_SIZE.
     */
    static int readMicSizeShort = 160;
    static final int SAMPLE_RATE = 8000;
    static final int FRAME_SIZE = 20;
    static final int QUALITY = 4;
    /**
     * Upper bound on the receive backlog, measured as available bytes divided by two, beyond which
     * incoming audio is dropped instead of played.
     */
    static final int DELAY = 600;

    protected String user;
    protected String mdPassword;
    // Java
    private SpeexDecoder decoder = new SpeexDecoder();
    private SpeexEncoder encoder = new SpeexEncoder();
    // JNI
    SpeexDecoderJni decoderJni = new SpeexDecoderJni(FrequencyBand.NARROW_BAND);
    SpeexEncoderJni encoderJni = new SpeexEncoderJni(FrequencyBand.NARROW_BAND, QUALITY);

    /**
     * Count from the most recent microphone or file read, kept across iterations of the send loop.
     */
    public int mSamplesRead;
    private byte[] micBuffer;
    private short[] micBufferShort;
    private AudioTrack track;
    private String host;
    private int port;
    /**
     * The socket and its streams are static, so a second instance's connect() replaces the first
     * one's.
     */
    private static Socket socket;
    private static InputStream inp;
    private static OutputStream out;
    private long starttime = 0L;
    private ReceiveAudioThread receiveAudioThread;
    private SendAudioThread sendAudioThread;
    private AudioRecord audioRecord;
    /**
     * 1 while transmitting; written by doTX(), goBackToRX(), the receive thread and call handling,
     * and read by both audio threads.
     */
    public volatile int isTX = 0;
    public volatile boolean isConnected = false;
    public boolean isOnCall = false;
    private Timer timer;
    private boolean isBluetoothEnabled;
    private boolean readAudioFromFile = false;
    private boolean isFinishReadFromFile = false;
    private String readAudioFileName;
    private int COMMAND_AUDIO_THREAD = 1;
    Handler handler;
    private boolean doEmulateCall;
    private int speexCodec;
    private int micSource;

    /**
     * Only stores settings; no socket, audio device or thread is created until connect() and
     * initiate().
     */
    public RemoteHamClientAudio(final Handler ihandler, final String ihost,
                                final int iport, final boolean idoEmulateCall, final int iSpeexCodec, final int iMicSource) {

        host = ihost;
        port = iport;
        starttime = System.currentTimeMillis();
        handler = ihandler;
        doEmulateCall = idoEmulateCall;
        speexCodec = iSpeexCodec;
        micSource = iMicSource;
        Log.d("RemoteHamClientAudio", "using micSource: " + iMicSource + " and codec" + iSpeexCodec);
    }

    /**
     * Returns 0 on success and 1 on any failure, with a 5000 ms connect timeout; the streams it
     * stores are used by both audio threads and by sendPacket().
     */
    public int connect() {
        int ret = 0;
        try {
            Log.d("connect", "Connecting Audio:" + host + ":" + port);
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            if (socket != null) {
                out = socket.getOutputStream();
                inp = socket.getInputStream();
                this.isConnected = true;
            }

        } catch (Exception e) {
            Log.d("connect", e.toString());
            this.isConnected = false;
            ret = 1;
        }
        return ret;
    }

    /**
     * Flags are cleared first so both thread loops see isConnected false. Each thread is then
     * joined for up to one second before the timer and socket are closed. The track itself is
     * released by the receive thread as it exits.
     */
    public int disconnect() {
        isTX = 0;
        isConnected = false;

        stopSendAudioThread();
        stopReceiveAudioThread();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e("Disconnect", "RemoteHamClientAudio " + e.toString());
            }
            socket = null;
        }
        Log.i("Disconnect", "RemoteHamClientAudio.disconnected()");
        return 0;
    }

    public void setContext(final Context icontext) {
        this.context = icontext;
    }

    /**
     * Must run after a successful connect(), since the receive thread and sendSessionId() use the
     * socket streams. Returns 1 after calling disconnect() if the AudioTrack cannot be
     * initialised, otherwise 0.
     */
    public int initiate(final String user, final String password) {
        int pbbuffersz = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Playback uses the music stream unless Bluetooth is supported, a call is to be emulated
        // and Bluetooth is available; only then is the voice-call stream used.
        int audioStream = AudioManager.STREAM_MUSIC;

        boolean hasBluetooth = Bluetooth.isSupported(context);
        Log.d("AudioInit", "Bluetooth is supported :" + hasBluetooth);

        boolean hasSetBlue = false;
        if (hasBluetooth) {
            if (doEmulateCall) {
                hasSetBlue = Bluetooth.isAvailable();
                if (hasSetBlue) {
                    Log.d("AudioInit", "Bluetooth is availiable :" + hasSetBlue);
                    audioStream = AudioManager.STREAM_VOICE_CALL;
                }
            }
        }

        track = new AudioTrack(audioStream,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                pbbuffersz,
                AudioTrack.MODE_STREAM);

        Log.d("AudioInit", "Set audio buffer to :" + pbbuffersz);

        this.user = user;
        this.mdPassword = password;

        // A track that failed to initialise cannot be played, so setup stops here before any
        // thread starts.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            disconnect();
            return 1;
        }

        // Bluetooth is switched on only in the voice-call case, and isBluetoothEnabled records
        // this so finishAudio() can undo it.
        if (hasSetBlue) {
            Bluetooth.getAudioManager().setSpeakerphoneOn(false);
            Bluetooth.enable(true);
            this.isBluetoothEnabled = true;
        }

        // The track must be playing and the decoder initialised (narrowband, 8000 Hz, mono,
        // enhancement on) before the receive thread can write decoded audio.
        track.play();
        decoder.init(0, SAMPLE_RATE, 1, true);

        // The receive thread is started before the session id is sent, so any reply to it is read.
        receiveAudioThread = new ReceiveAudioThread();
        receiveAudioThread.start();
        sendSessionId();

        timer = new Timer();
        // First heartbeat immediately, then every 5000 ms on the timer's own thread.
        timer.schedule(new HeartBitTask(), 0, 5000);

        // Creates the recorder and the send thread; recording itself only starts in doTX(1).
        MicHandling();
        return 0;
    }

    class HeartBitTask extends TimerTask {
        @Override
        public void run() {
            sendAlivePacket();
        }
    }

    /**
     * Builds the login packet: the lower-cased user name, a comma and the password, copied into a
     * zero-filled 56-byte buffer. A combined string longer than 56 bytes makes arraycopy throw.
     * The packet type encodes the user name length; for user "abc" it is 0x20 + 3 + 1 = 0x24. The
     * payload length is 56 - 2 = 54.
     */
    private void sendSessionId() {
        AudioPacket packet = new AudioPacket();
        String userp = user.toLowerCase() + "," + mdPassword;
        byte[] userc = userp.getBytes();
        byte[] heartbitbuffer = new byte[56];
        Arrays.fill(heartbitbuffer, (byte) 0);
        System.arraycopy(userc, 0, heartbitbuffer, 0, userc.length);

        packet.setData(heartbitbuffer, 8, heartbitbuffer.length);
        packet.payloadLength = heartbitbuffer.length - 2;

        packet.setDataLength((byte) (packet.payloadLength));

        packet.setPacketType((byte) (0x20 + user.length() + 1));
        packet.headerLength = 10;

        sendPacket(packet);
    }

    /**
     * Three fixed bytes with the ALIVE type, sent from the heartbeat timer thread.
     */
    private void sendAlivePacket() {
        AudioPacket packet = new AudioPacket();
        byte[] heartbitbuffer = {0x31, 0x32, 0x33};

        packet.setData(heartbitbuffer, 10, heartbitbuffer.length);

        packet.setPacketType(AudioPacket.PAYLOAD_TYPE_ALIVE);
        sendPacket(packet);
    }

    /**
     * Synchronized because the heartbeat timer, the receive thread (session id) and the send
     * thread all write to the same stream. Returns 1 when written or when skipped because not
     * connected, and 0 only after a write failure, which also triggers disconnect().
     */
    public synchronized int sendPacket(AudioPacket packet) {
        int ret = 0;
        try {
            if (isConnected) {
                out.write(packet.packet, 0, packet.getTotalLength());
                out.flush();
            }
            ret = 1;

        } catch (Exception e) {
            Log.d("sendPacket", e.toString());
            disconnect();
        }
        return ret;
    }

    /**
     * Posts the command as the message object with what set to COMMAND_AUDIO_THREAD and arg1 set
     * to 1; does nothing when no handler was given, and always returns 0.
     */
    public int sendCmdToUi(Command icommand) {
        if (handler != null) {
            Message msg = handler.obtainMessage(COMMAND_AUDIO_THREAD,
                    icommand);
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * A received packet counts as in sync only when header bytes 5 to 9 are all zero; the payload
     * starts after these, at offset 10.
     */
    private boolean chkSync(final byte[] buf) {
        return buf[5] == 0
                && buf[6] == 0
                && buf[7] == 0
                && buf[8] == 0
                && buf[9] == 0;
    }

    /**
     * Dispatches on total length: 25 to 2047 bytes (except 64) is audio, 13 is an alive packet,
     * and 12 asks for the session id again. Any other length is ignored. duration is the receive
     * backlog computed by the caller.
     */
    private void processReceivedPacket(final AudioPacket packet, final int duration) {
        Command command = null;
        int len;
        short[] procData;

        len = packet.getTotalLength();
        if ((len > 24) && (len != 64) && (len < 2048)) {
            boolean mData = chkSync(packet.packet);
            if (!mData) {
                Log.d("audioRead", "Packet out of sync!");
                return;
            }
            // Audio is decoded only while not transmitting and while the backlog is at most DELAY.
            // For example, 1000 pending bytes give 500 and the packet plays, while 1400 give 700
            // and it is dropped, so playback catches up.
            if ((isTX == 0) && (duration <= DELAY)) {
                try {
                    // Everything after the 10-byte header is handed to the decoder as one block.
                    decoder.processData(packet.packet, 10, len - 10);
                } catch (StreamCorruptedException e) {
                    Log.d("speexDecode", e.toString());
                }
                int i = 0;
                // Decodes frame after frame, at most 21 times, until the decoder's byte position
                // is within one byte of the payload length; a corrupt frame ends the loop early.
                do {
                    try {
                        decoder.processData(false);
                    } catch (StreamCorruptedException e) {
                        Log.d("speexDecode", "processData(false) " + e.toString());
                        break;
                    }
                    i++;
                } while ((i <= 20) && ((decoder.bits.bytePtr + 1) < (len - 10)));

                // The decoder reports its output in bytes, so half that many 16-bit samples are
                // read out.
                procData = new short[decoder.getProcessedDataByteSize() / 2];
                decoder.getProcessedData(procData, 0);

                // Decoding still runs during a phone call; only the write to the track is skipped.
                if (!isOnCall) {
                    track.write(procData, 0, procData.length);
                    track.flush();
                }
            }
        } else if (len == 13) {
            // An alive packet whose byte 4 is not 0x02 while transmitting ends transmission: the
            // audio is switched back to receive, and the UI is told with an internal TxCancel
            // command.
            if ((packet.packet[4] != 0x02)) {
                if (isTX == 1) {
                    Log.d("WhoStopTX", "Heard beat stop TX");
                    goBackToRX();

                    command = new Command("TxCancel", new String[]{""});
                    command.setType("INTERNAL");
                    sendCmdToUi(command);
                    isTX = 0;
                }
            }
            Log.d("ReceiveAudioThread", "Alive packet: isTX=" + isTX);
        } else if (len == 12) {
            // A 12-byte packet makes the client send its login again.
            sendSessionId();
        }
    }


    /**
     * isOnCall suppresses both playback and the send loop. isTX is cleared, so transmission does
     * not resume on its own after the call; the track and recorder are stopped only if they are
     * not already stopped.
     */
    public void stopPlayAudioOnPhoneCall() {
        isOnCall = true;
        isTX = 0;

        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    track.stop();
                }
            }
        }

        if (audioRecord != null) {
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.stop();
            }
        }
    }

    /**
     * Restarts only playback; the recorder stays stopped and isTX stays 0 until doTX(1) is called
     * again.
     */
    public void startPlayAudioOnPhoneCall() {
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play();
                }
            }
        }
        isOnCall = false;
    }

    /**
     * Runs only at the end of the receive thread. It releases the track, and when the track was
     * still initialised it also turns Bluetooth audio back off if initiate() enabled it.
     */
    private void finishAudio() {
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.setStereoVolume(
                        AudioTrack.getMaxVolume() * 100,
                        AudioTrack.getMaxVolume() * 100);
                track.flush();
                track.stop();
                track.release();
                if (isBluetoothEnabled) {
                    Bluetooth.enable(false);
                    Bluetooth.getAudioManager().setSpeakerphoneOn(false);
                    isBluetoothEnabled = false;
                }
            }
        }
        Log.d("finishAudio", "Audio finished");
    }

    /**
     * Polls available() rather than blocking. Four or more pending bytes start a packet read, 0 to
     * 3 bytes cause a 100 ms sleep, and an exception from available() ends the thread. The buffer
     * holds the largest accepted packet: 2048 payload bytes plus the 10-byte header.
     */
    private class ReceiveAudioThread extends Thread {
        @Override
        public void run() {
            int len;
            int i, n;
            byte[] buf = new byte[2048 + 10];
            byte[] packetbuf;

            while ((!this.isInterrupted()) && isConnected) {
                len = -1;
                try {
                    // len stays -1 only if available() throws, which is taken as a lost connection
                    // below.
                    len = inp.available();
                } catch (IOException e) {
                }
                if (len >= 4) {
                    // read the packet length
                    i = 0;
                    // Reads may return fewer bytes than asked, so each part is read in a loop. An
                    // IOException, including the EOFException thrown on end of stream, resets i to
                    // 0 so the partial packet is discarded.
                    while (i < 4) {
                        try {
                            if ((n = inp.read(buf, i, 4 - i)) < 0) throw new EOFException();
                            i += n;
                        } catch (IOException e) {
                            Log.d("audioRead", e.toString());
                            i = 0;
                            break;
                        }
                    }
                    if (i == 4) {
                        // The first four header bytes are a little-endian payload length L; the
                        // full packet is L + 10 bytes, so L = 60 means 70 bytes are read.
                        int packetlength =
                                Endianism
                                        .GetLittleEndianIntegerFromByteArray(buf, 0);

                        // Only 1 to 2048 is accepted. A length of 0 is skipped silently, any other
                        // value is logged, and in both cases only the four length bytes have been
                        // consumed.
                        if ((packetlength > 0) && (packetlength <= 2048)) {
                            // read the rest of the header
                            while (i < 10) {
                                try {
                                    if ((n = inp.read(buf, i, 10 - i)) < 0) throw new EOFException();
                                    i += n;
                                } catch (IOException e) {
                                    Log.d("audioRead", e.toString());
                                    i = 0;
                                    break;
                                }
                            }

                            if (((packetlength + 10) > i)) {
                                while (i < (packetlength + 10)) {
                                    try {
                                        if ((n = inp.read(buf, i, packetlength
                                                + 10 - i)) < 0) throw new EOFException();
                                        i += n;
                                    } catch (IOException e) {
                                        Log.d("audioRead", e.toString());
                                        i = 0;
                                        break;
                                    }
                                }
                            }

                            // Only a packet read to exactly its declared size is copied into a
                            // right-sized array and processed; len / 2, taken from the earlier
                            // available() call, is passed as the backlog.
                            if (i == (packetlength + 10)) {
                                packetbuf = new byte[i];
                                System.arraycopy(buf, 0, packetbuf, 0, i);

                                AudioPacket packet = new AudioPacket(packetbuf);
                                processReceivedPacket(packet, len / 2);
                            } else {
                                Log.d("audioRead",
                                        "packet ignored, read unexpected amount of bytes " + i + " expected " + (packetlength + 10));
                            }
                        } else if (packetlength != 0) {
                            Log.e("audioRead", "packet length decode error " + packetlength);
                        }
                    } else {
                        Log.d("audioRead", "invalid length header read, expected 4 bytes got " + i);
                    }

                } else if (len >= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // Reached only when available() threw; clearing isConnected also ends the send
                    // thread's loop.
                    isConnected = false;
                    break;
                }
            }

            // Runs however the loop ends (interrupt, disconnect or read failure), so the track is
            // released once the thread stops.
            finishAudio();
        }
    }

    /**
     * On API 16 and above, attaches an echo canceller and a noise suppressor to the recorder's
     * audio session when the device offers them, and enables each that is not already enabled. The
     * effect objects are kept only in locals.
     */
    public static void aec(AudioRecord audioRecord)
    {
        AcousticEchoCanceler acousticEchoCanceler = null;
        NoiseSuppressor ns = null;

        if (Build.VERSION.SDK_INT >= 16)
        {
            if (AcousticEchoCanceler.isAvailable())
            {
                acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());

                if (acousticEchoCanceler != null)
                {
                    if (!acousticEchoCanceler.getEnabled())
                        acousticEchoCanceler.setEnabled(true);
                }
            }

            if (NoiseSuppressor.isAvailable())
            {
                ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());

                if (ns != null) {
                    if (!ns.getEnabled())
                        ns.setEnabled(true);
                }
            }
        }
    }


    /**
     * Raises the priority of whichever thread calls it, either initiate()'s caller or doTX()'s
     * caller. It sizes the byte buffer to the device's minimum record buffer and the short buffer
     * to exactly one 160-sample frame. The recorder is created but not started.
     */
    public void initialiseRecording() {
        int bufferSize;
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // The minimum buffer size is in bytes; halving it gives the number of 16-bit samples it
        // holds.
        readMicSize = bufferSize / 2;

        Log.d("MicHandling", "Mic buffer size:" + bufferSize);
        if ((readMicSize & 1) != 0) {
            Log.e("MicHandling", "Error odd readMicSize:" + readMicSize);
        }
        micBuffer = new byte[bufferSize];
        micBufferShort = new short[160];

        audioRecord = new AudioRecord(micSource,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);
        this.aec(audioRecord);
    }

    /**
     * The Java encoder is set up for narrowband at QUALITY, 8000 Hz, mono; the send thread starts
     * idle and waits for isTX.
     */
    public void MicHandling() {
        initialiseRecording();

        encoder.init(0, QUALITY, SAMPLE_RATE, 1);
        sendAudioThread = new SendAudioThread();
        sendAudioThread.start();
        sendAudioThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Acts only while transmitting: it stops the recorder and resumes the track so received audio
     * is heard again. It is called from the receive thread and from StopPttTask.
     */
    public void goBackToRX() {
        if (isTX > 0) {
            isTX = 0;
            if (audioRecord != null) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                        audioRecord.stop();
                    }
                }
            }
            if (track != null) {
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play();
                    }
                }
            }
        }
    }

    /**
     * The file is opened lazily by the send thread the next time it transmits with this flag set.
     */
    public void setAudioFromFile(boolean isEnable) {
        if (isEnable) {
            readAudioFromFile = true;
        } else {
            readAudioFromFile = false;
        }
    }

    /**
     * The name is looked up by index in PlayerRecorder.files, so an index outside that array
     * throws; the file is later opened relative to external storage.
     */
    public void setAudioFileToPlay(int channelId) {
        readAudioFileName = PlayerRecorder.files[channelId];
    }

    /**
     * Each pass of the loop with isTX 1, no phone call, no error and the recorder running builds
     * one packet. Otherwise the thread sleeps 50 ms and clears errState, so a read error only
     * pauses sending for one idle pass. The loop ends on interrupt or when isConnected becomes
     * false.
     */
    private class SendAudioThread extends Thread {
        @Override
        public void run() {
            int offset;
            byte[] mtempbuf = new byte[2048];
            DataInputStream dis = null;
            FileInputStream fin = null;
            PlayerRecorder player = null;
            boolean isFileOpen = false;
            boolean errState = false;

            while ((!this.isInterrupted()) && isConnected) {
                if ((isTX == 1) && (!isOnCall) && (!errState)) {
                    if (audioRecord
                            .getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        if (readAudioFromFile && !isFinishReadFromFile) {
                            if (!isFileOpen) {
                                File file;
                                // The file path is the external storage root, a slash and
                                // readAudioFileName.
                                String textfile = Environment.getExternalStorageDirectory().getAbsolutePath();
                                try {
                                    Log.d("audioRecord", "Opening file :" + textfile + "/" + readAudioFileName);

                                    file = new File(textfile + "/" + readAudioFileName);
                                    file.length();
                                    fin = new FileInputStream(textfile + "/" + readAudioFileName);
                                    dis = new DataInputStream(fin);
                                    isFileOpen = true;

                                    // The same file is also played locally through a
                                    // PlayerRecorder while it is being sent.
                                    player = new PlayerRecorder(null);
                                    player.initialisePlaying();
                                    player.playRecord(readAudioFileName, false);

                                } catch (Exception e) {
                                    Log.d("audioRecord", "Exception (open) :" + e.getMessage());
                                    isFileOpen = false;
                                    // A failed open sets the interrupt flag, so the loop ends
                                    // after the current pass.
                                    this.interrupt();
                                }
                            }
                        }
                        offset = 0;
                        for (int i = 0; i < MICBUFFERS; i++) {
                            // input from microphone or from file
                            if (!readAudioFromFile) {
                                // if use speex jni codec
                                if (speexCodec == AUDIO_CODEC_SPEEX_C) {
                                    // Reads up to one frame of 160 samples into micBufferShort;
                                    // the return value is checked against 160 below.
                                    mSamplesRead = audioRecord.read(
                                            micBufferShort,
                                            0,
                                            readMicSizeShort);
                                } else {
                                    mSamplesRead = audioRecord.read(
                                            micBufferShort,
                                            0,
                                            readMicSizeShort);
                                }

                                Log.d("audioRecord", "read " + mSamplesRead + " from mic.");
                            } else if (isFileOpen) {
                                try {
                                    // In file mode the recorder is still read for one frame's
                                    // worth of bytes, and this read blocks until that much
                                    // microphone data is available. Its contents are then
                                    // overwritten by the file read.
                                    mSamplesRead = audioRecord.read(
                                            micBuffer,
                                            0,
                                            readMicSizeShort * 2);

                                    mSamplesRead = dis.read(
                                            micBuffer,
                                            0,
                                            readMicSizeShort * 2
                                    );

                                    int sample;
                                    short MSB;
                                    short LSB;
                                    // The file holds little-endian 16-bit samples. Bytes 0x34,
                                    // 0x12 give 0x12 << 8 | 0x34 = 0x1234; masking the low byte
                                    // with 255 stops a byte such as 0xFF from sign-extending to
                                    // -1.
                                    for (sample = 0; sample < mSamplesRead / 2; sample++) {
                                        MSB = (short) micBuffer[2 * sample + 1];
                                        LSB = (short) micBuffer[2 * sample];
                                        micBufferShort[sample] = (short) (MSB << 8 | (255 & LSB)); // 16 bit sample
                                    }
                                    // Converts bytes to samples. At end of file read returns -1,
                                    // and -1 / 2 truncates to 0, which the check below treats as
                                    // finished; a short last read of fewer than 320 bytes is not
                                    // 160 samples and is not encoded.
                                    mSamplesRead = mSamplesRead / 2;
                                    Log.d("audioRecord", "read " + mSamplesRead + " from file.");
                                } catch (Exception e) {
                                    Log.e("audioRecord", "Exception (file read) :" + e.getMessage());
                                }
                            }

                            // Only complete 160-sample frames are encoded and appended to the
                            // packet buffer.
                            if (mSamplesRead == readMicSizeShort) {
                                byte[] encodedAudio;
                                if (speexCodec == AUDIO_CODEC_SPEEX_C) {
                                    encodedAudio = EncodeJni(micBufferShort,
                                            0, mSamplesRead);
                                } else {
                                    encodedAudio = EncodeJava(micBufferShort,
                                            0, mSamplesRead);
                                }
                                System.arraycopy(encodedAudio, 0, mtempbuf, offset, encodedAudio.length);
                                offset += encodedAudio.length;
                            } else {
                                // End of file: the finished flag is set, StopPttTask is scheduled
                                // at once on a new timer, and the file streams and the local
                                // player are closed.
                                if ((mSamplesRead <= 0) && readAudioFromFile && !isFinishReadFromFile) {

                                    try {
                                        Log.d("audioRecord", "Finished read from file");
                                        isFinishReadFromFile = true;
                                        Timer timer = new Timer();
                                        timer.schedule(new StopPttTask(), 0);

                                        fin.close();
                                        dis.close();
                                        if (player != null) {
                                            player.closePlayingAudio();
                                        }
                                        player = null;
                                        isFileOpen = false;
                                    } catch (Exception e) {
                                        Log.d("audioRecord", "Exception :" + e.getMessage());
                                    }
                                } else if (readAudioFromFile && isFinishReadFromFile) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                } else if (mSamplesRead < 0) {
                                    // A negative recorder result is an error code; setting i to 99
                                    // leaves the frame loop, and errState makes the next pass
                                    // idle.
                                    Log.e("audioRecord", "read error " + mSamplesRead);
                                    i = 99;
                                    errState = true;
                                } else {
                                    Log.e("audioRecord", "unexpected read count " + mSamplesRead);
                                    i = 99;
                                    errState = true;
                                }
                            }
                        }
                        // Three frames must total exactly 60 encoded bytes for a packet to be
                        // sent; any other total, including partial packets after an error, is
                        // dropped.
                        if (offset == 60) {
                            AudioPacket packet = new AudioPacket();
                            packet.setData(mtempbuf, 10, offset);


                            // sendPacket() returns 0 only after a write failure, in which case
                            // this thread stops.
                            if (sendPacket(packet) == 0) {
                                this.interrupt();
                            }
                        } else {
                            Log.e("audioRecord", "unable to create AudioPacket() on invalid offset: " + offset + " expected:" + 60);
                            continue;
                        }
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        errState = false;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    errState = false;
                }
            }
            // Closing the DataInputStream also closes the FileInputStream it wraps.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Runs on a timer thread. If a file is still being sent, it keeps sleeping 20 ms while the
     * file is unfinished, and for at least 20 rounds (about 400 ms) even once it is. It then
     * clears both file flags, sends an internal StopPTT command to the UI and returns to receive.
     * When scheduled by the send thread the file is already finished, so the else branch runs.
     */
    class StopPttTask extends TimerTask {
        @Override
        public void run() {
            Command command = null;
            command = new Command("StopPTT", new String[]{""});

            if (!isFinishReadFromFile && readAudioFromFile) {
                Log.d("audioRecord", "Must wait till file will finish");
                for (int i = 0; !isFinishReadFromFile || (i < 20); i++) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
                readAudioFromFile = false;
                isFinishReadFromFile = false;
            } else {
                readAudioFromFile = false;
                isFinishReadFromFile = false;
            }

            Log.d("audioRecord", "Sending PTT Stop");

            command.setType("INTERNAL");
            Log.d("WhoStopTX", "StopPttTask send StopPTT command");
            sendCmdToUi(command);
            goBackToRX();

        }
    }

    /**
     * Encodes the whole array in one call, without using start or len; micBufferShort is exactly
     * one 160-sample frame.
     */
    public byte[] EncodeJni(short[] ashort, int start, int len) {
        byte[] encoded;

        encoded = encoderJni.encode(ashort);

        return encoded;
    }


    /**
     * Feeds len bytes from offset 0 of the array to the Java encoder, without using start, and
     * returns everything the encoder produced for them.
     */
    public byte[] EncodeJava(byte[] ashort, int start, int len) {
        byte[] encoded;

        encoder.processData(ashort, 0, len);
        int encsize = encoder.getProcessedDataByteSize();
        encoded = new byte[encsize];
        encoder.getProcessedData(encoded, 0);

        return encoded;
    }

    /**
     * The overload the send thread uses when the Java codec is selected; the returned array is
     * sized to exactly the encoder's output for this frame.
     */
    public byte[] EncodeJava(short[] ashort, int start, int len) {
        byte[] encoded;

        encoder.processData(ashort, 0, len);
        int encsize = encoder.getProcessedDataByteSize();
        encoded = new byte[encsize];
        encoder.getProcessedData(encoded, 0);

        return encoded;
    }


    /**
     * Recreates the recorder if it is missing or uninitialised, for example after
     * stopSendAudioThread() released it. The UI is sent an internal doTX command whatever happens
     * next. Only isT values 1 and 0 change state, and if the recorder still cannot be initialised,
     * isTX is forced to 0.
     */
    public void doTX(final int isT) {

        if (audioRecord == null) {
            initialiseRecording();
        } else if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            initialiseRecording();
        }

        Command commandTX = new Command("doTX", new String[]{""});
        commandTX.setType("INTERNAL");
        sendCmdToUi(commandTX);
        Log.d("WhoStopTX", "doTX send doTX command, isT =" + isT);

        if ((audioRecord != null) && (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)) {
            // Entering transmit: isTX is set first so the receive thread stops decoding, then
            // playback is stopped and flushed. After a 100 ms pause recording starts, and a
            // failure resets isTX to 0.
            if (isT == 1) {
                isTX = isT;
                if (track != null) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        track.stop();
                        track.flush();
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        audioRecord.startRecording();
                    } catch (Exception e) {
                        isTX = 0;
                        Log.e("audioRecord", "Unable to start recording. " + e.getMessage());
                    }
                }
            }

            // Leaving transmit: recording stops and playback resumes, the same as goBackToRX() but
            // without its isTX > 0 check.
            if (isT == 0) {
                isTX = isT;
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        try {
                            audioRecord.stop();
                        } catch (Exception e) {
                            isTX = 0;
                            Log.e("audioRecord", "Unable to stop recording. " + e.getMessage());
                        }
                    }
                }

                if (track != null) {
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            track.play();
                        }
                    }
                }
            }
        } else {
            isTX = 0;
            Log.e("audioRecord", "AudioRecord not initialized, device may not support TX.");
        }
    }

    /**
     * Clearing isConnected lets the send loop exit before the interrupt and a join of up to one
     * second. The recorder is stopped and released only if it was initialised, but the field is
     * nulled in either case so doTX() creates a new one.
     */
    private int stopSendAudioThread() {
        isConnected = false;

        if (sendAudioThread != null) {
            if (sendAudioThread.isAlive()) {
                sendAudioThread.interrupt();
                try {
                    sendAudioThread.join(1000);
                } catch (Exception e) {
                    Log.d("Disconnect", "sendAudioThread.join() exception " + e.toString());
                }
            }
            sendAudioThread = null;
        }

        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
            audioRecord = null;
        }

        Log.d("Disconnect", "stopSendAudioThread()");
        return 0;
    }

    /**
     * The receive thread's own finishAudio() releases the track as it exits, so this method only
     * signals and joins it, waiting at most one second.
     */
    private int stopReceiveAudioThread() {
        isTX = 0;
        isConnected = false;

        if (receiveAudioThread != null) {
            if (receiveAudioThread.isAlive()) {
                receiveAudioThread.interrupt();
                try {
                    receiveAudioThread.join(1000);
                } catch (Exception e) {
                    Log.d("Disconnect", "receiveAudioThread.join() exception " + e.toString());
                }
            }
            receiveAudioThread = null;
        }

        Log.d("Disconnect", "stopReceiveAudioThread()");
        return 0;
    }
}
