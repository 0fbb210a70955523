/*
 * Drives the audio path end to end under Robolectric: playing what the station sends, transmitting
 * the microphone on PTT, storing the audio settings, and recording, playing and sending
 * voice-keyer clips, and it also checks the raw audio link protocol directly. The shadow
 * ShortsAudioTrack passes every played sample to a listener that appends it to heard, and it can
 * make track setup fail. Each AudioRecord gets a Mic from the source provider that produces a sine
 * at micHz. pitch() measures frequency from samples, so each test can tell which tone reached the
 * speaker or the station. The tests build on AppTest's servers, start() and connect().
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dralafen.rcforb.client.clients.RemoteHamClientAudio;
import com.dralafen.rcforb.client.uiobjects.AudioSettingsDialog;
import com.dralafen.rcforb.client.uiobjects.SetupRecordsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the shadow for every test in this class, so all AudioTrack writes go through it.
 */
@Config(shadows = AudioTest.ShortsAudioTrack.class)
public class AudioTest extends AppTest {

    /** Robolectric's AudioTrack records byte writes only; this passes short writes on as bytes. */
    @Implements(AudioTrack.class)
    public static class ShortsAudioTrack extends ShadowAudioTrack {
        /**
         * Splits each sample little-endian, low byte first; for example 0x1234 becomes 0x34 then
         * 0x12. samples() reverses this. The byte count returned is halved to report samples
         * written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            byte[] bytes = new byte[2 * size];
            for (int i = 0; i < size; i++) {
                bytes[2 * i] = (byte) data[offset + i];
                bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
            }
            return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
        }

        /** Set, tracks fail to set up, as on a device out of audio resources. */
        static volatile boolean failSetup;

        @Implementation
        protected int native_setup(Object track, Object attributes, int[] rate, int channelMask, int channelIndexMask,
                int format, int bufferSize, int mode, int[] session, Parcel source, long nativeTrack, boolean offload,
                int encapsulation, Object tuner, String opPackage) {
            // Returns an error code instead of running the shadow's normal setup, so the new track
            // cannot play.
            return failSetup ? -20 : super.native_setup(track, attributes, rate, channelMask, channelIndexMask, format,
                    bufferSize, mode, session, source, nativeTrack, offload, encapsulation, tuner, opPackage);
        }
    }

    /**
     * Every byte any AudioTrack played, in order. It is guarded by its own lock because the
     * listener runs on audio threads while the test thread reads it.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    /**
     * One Mic per recorder, so each keeps its own phase. The keys are also used to check every
     * recorder's audio source and release state. It is concurrent because recorders are created
     * off the test thread.
     */
    private final Map<AudioRecord, Mic> mics = new ConcurrentHashMap<>();
    /**
     * Volatile because tests change the tone between phases while recording threads read it.
     */
    private volatile double micHz = 600;

    @Before
    public void audio() {
        ShortsAudioTrack.failSetup = false;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                heard.write(data, 0, data.length);
            }
        });
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> new Mic()));
    }

    /** A microphone hearing a tone of micHz; each read takes 20 ms, as a 160-sample frame does. */
    private class Mic implements ShadowAudioRecord.AudioRecordSource {
        private double phase;

        private short next() {
            // The phase advances 2π·micHz/8000 per sample. At 600 Hz that is about 0.47 rad, one
            // cycle every 13.3 samples. The amplitude of 8000 crosses well past pitch()'s ±1000
            // thresholds.
            phase += 2 * Math.PI * micHz / 8000;
            return (short) (8000 * Math.sin(phase));
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) data[offset + i] = next();
            // Each read waits 20 ms whatever its size, which paces recorders at roughly real time
            // for 160-sample frames.
            pause(20);
            return size;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Only whole samples are written; an odd last byte is left untouched, yet the full
            // size is still reported.
            for (int i = 0; i + 1 < size; i += 2) {
                short s = next();
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
            pause(20);
            return size;
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so a thread being stopped still sees it.
            Thread.currentThread().interrupt();
        }
    }

    private short[] heard() {
        synchronized (heard) {
            return samples(heard.toByteArray());
        }
    }

    static short[] samples(byte[] b) {
        short[] s = new short[b.length / 2];
        // The low byte is masked with 255 so it is not sign-extended; the high byte carries the
        // sign. Bytes 0x34, 0x12 give 0x1234.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 255) | b[2 * i + 1] << 8);
        return s;
    }

    /** The pitch of samples from..to (8 kHz), from their upward crossings, with hysteresis. */
    static double pitch(short[] s, int from, int to) {
        // A dip below -1000 arms a crossing, and the next rise above +1000 counts it, so noise
        // near zero cannot count twice. The first crossing only marks the start. For 300 Hz,
        // crossings are 26.67 samples apart, so 10 cycles span 266.7 samples and 10·8000/266.7
        // gives 300. With fewer than two crossings it returns 0.
        int first = -1, last = -1, cycles = 0;
        boolean low = false;
        for (int i = Math.max(0, from); i < Math.min(to, s.length); i++) {
            if (s[i] < -1000) {
                low = true;
            } else if (s[i] > 1000 && low) {
                low = false;
                if (first < 0) first = i;
                else cycles++;
                last = i;
            }
        }
        return last > first ? cycles * 8000.0 / (last - first) : 0;
    }

    /**
     * Reads private fields such as rca, speexCodec and track. getDeclaredField looks only at the
     * object's own class, not its superclasses.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private View radio(int id) {
        return activity.radioControlFragment.getView().findViewById(id);
    }

    /** Connects and waits for the audio session and the station's buttons. */
    private void connectAudio() {
        connect();
        // A non-empty button list shows the station's state arrived after the audio session
        // opened.
        waitFor("audio link", () -> station.getAudioClientCount() == 1
                && !MainActivity.rc.RemoteState().radio_buttons_csv.isEmpty());
    }

    private void pttSends(double hz) {
        int before = station.getAudioPacketCount();
        radio(R.id.entButton).performClick();
        // The first entButton click must post TX on, and the second TX off.
        waitFor("TX on", () -> station.getReceived().contains("post::button::TX::1"));
        waitFor("audio packets", () -> station.getAudioPacketCount() >= before + 20);
        short[] sent = station.getReceivedSamples();
        // The station must have received a whole number of 480-sample blocks. The pitch is then
        // taken over the last 4000 samples, half a second, with a 5% tolerance.
        assertEquals(0, sent.length % 480);
        assertEquals(hz, pitch(sent, sent.length - 4000, sent.length), hz / 20);
        radio(R.id.entButton).performClick();
        waitFor("TX off", () -> station.getReceived().contains("post::button::TX::0"));
        // 200 ms lets packets already in flight arrive; no new packet in the following 300 ms
        // shows sending stopped.
        pause(200);
        int after = station.getAudioPacketCount();
        pause(300);
        assertEquals(after, station.getAudioPacketCount());
    }

    @Test
    public void receivesTheStationsTone() {
        station.setToneFrequency(300);
        start();
        connect();
        // 8000 samples is one second at 8 kHz.
        waitFor("a second of audio", () -> heard().length > 8000);
        assertEquals(300, pitch(heard(), heard().length - 4000, heard().length), 15);
        // Waits for two ReceiveAudioThread log lines, then requires more than 3 s (24000 samples)
        // of playback in total.
        waitFor("two alive answers", () -> ShadowLog.getLogsForTag("ReceiveAudioThread").size() >= 2);
        assertTrue(heard().length > 24000);
    }

    @Test
    public void aPlayerTheDeviceCannotSetUpFailsOnlyTheAudioLink() throws Exception {
        start();
        // Set after start, so only tracks created while connecting fail. connect() still sees the
        // radio state, showing the control link survives while the audio link reports not
        // connected.
        ShortsAudioTrack.failSetup = true;
        connect();
        waitFor("audio failure", () -> ShadowToast.showedToast("Can't connect to Voip Server!"));
        assertFalse(((RemoteHamClientAudio) field(activity.radioControlFragment, "rca")).isConnected);
    }

    @Test
    public void pttSendsTheMicrophoneWithTheJavaCodec() {
        start();
        connectAudio();
        pttSends(600);
    }

    private AudioSettingsDialog openAudioSettings() {
        AudioSettingsDialog dialog = new AudioSettingsDialog();
        Bundle args = new Bundle();
        // Passed as MainActivity passes it from the menu.
        args.putBoolean("real_ptt", false);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "audio");
        idle();
        return dialog;
    }

    private boolean checked(AudioSettingsDialog dialog, int id) {
        return ((RadioButton) dialog.getView().findViewById(id)).isChecked();
    }

    @Test
    public void audioSettingsAreStoredAndUsedByTheNextConnect() throws Exception {
        start();
        AudioSettingsDialog dialog = openAudioSettings();
        // The defaults are no call emulation, the Java codec and the first mic source.
        assertTrue(checked(dialog, R.id.doNotEmullateCall));
        assertTrue(checked(dialog, R.id.AudioCodecRadioButtonJava));
        Spinner mic = (Spinner) dialog.getView().findViewById(R.id.MicSourceSpinner);
        assertEquals(0, mic.getSelectedItemPosition());
        dialog.getView().findViewById(R.id.doEmulateCall).performClick();
        dialog.getView().findViewById(R.id.AudioCodecRadioButtonC).performClick();
        mic.setSelection(2);
        idle();
        // Closing with back stores the choices in "AudioProperties", and reopening shows them.
        // Spinner position 2 is stored as CAMCORDER.
        dialog.getDialog().onBackPressed();
        idle();
        SharedPreferences stored = activity.getSharedPreferences("AudioProperties", 0);
        assertTrue(stored.getBoolean("emulate_call", false));
        assertEquals(RemoteHamClientAudio.AUDIO_CODEC_SPEEX_C, stored.getInt("audio_codec", 0));
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, stored.getInt("mic_source", 0));

        dialog = openAudioSettings();
        assertTrue(checked(dialog, R.id.doEmulateCall));
        assertTrue(checked(dialog, R.id.AudioCodecRadioButtonC));
        assertEquals(2, ((Spinner) dialog.getView().findViewById(R.id.MicSourceSpinner)).getSelectedItemPosition());
        dialog.dismiss();
        idle();

        micHz = 450;
        connectAudio();
        Object rca = field(activity.radioControlFragment, "rca");
        assertEquals(RemoteHamClientAudio.AUDIO_CODEC_SPEEX_C, field(rca, "speexCodec"));
        pttSends(450);
        // Every recorder opened for the PTT must use the stored source.
        assertTrue(mics.keySet().stream().allMatch(r -> r.getAudioSource() == MediaRecorder.AudioSource.CAMCORDER));
    }

    @Test
    public void pttNeedsATxButtonAndTheStationCanCancelIt() {
        start();
        connectAudio();
        RadioControlFragment radio = activity.radioControlFragment;
        // With no TX-named button, the big PTT button neither starts transmitting nor posts any TX
        // command.
        station.sendToAll("post::buttons::Tune,Split");
        waitFor("no TX button", () -> MainActivity.rc.RemoteState().radio_buttons_csv.equals("Tune,Split"));
        radio(R.id.bigPttButton).performClick();
        idle();
        assertEquals(0, radio.isTX);
        assertFalse(station.getReceived().stream().anyMatch(l -> l.startsWith("post::button::TX")));

        station.sendToAll("post::buttons::TXd,Tune");
        waitFor("TXd button", () -> MainActivity.rc.RemoteState().radio_buttons_csv.equals("TXd,Tune"));
        // With a TXd button listed, the PTT posts through that button's name.
        radio(R.id.bigPttButton).performClick();
        waitFor("TXd on", () -> station.getReceived().contains("post::button::TXd::1"));
        waitFor("audio packets", () -> station.getAudioPacketCount() > 3);
        int heardBefore = heard().length;
        station.cancelTx();
        waitFor("TxCancel", () -> radio.isTX == 0);
        // After the station cancels, playback must resume for another 4000 samples and sending
        // must stop.
        waitFor("receiving again", () -> heard().length > heardBefore + 4000);
        int sent = station.getAudioPacketCount();
        pause(300);
        assertEquals(sent, station.getAudioPacketCount());
    }

    @Test
    public void voiceKeyerRecordsPlaysAndTransmitsAClip() {
        start();
        micHz = 500;
        SetupRecordsDialog records = SetupRecordsDialog.newInstance(0);
        records.show(activity.getSupportFragmentManager(), "records");
        idle();
        View v = records.getView();
        Button record = (Button) v.findViewById(R.id.startRecordButton);
        Button stop = (Button) v.findViewById(R.id.stopRecordButton);
        Button play = (Button) v.findViewById(R.id.playRecordButton);
        // radioButton2 selects slot 2, which records to voice2.pcm.
        v.findViewById(R.id.radioButton2).performClick();
        assertFalse(play.isEnabled());
        record.performClick();
        assertTrue(stop.isEnabled() && !play.isEnabled() && !record.isEnabled());
        File clip = new File(Environment.getExternalStorageDirectory(), "voice2.pcm");
        // 16000 bytes is 8000 samples, one second.
        waitFor("a second recorded", () -> clip.length() >= 16000);
        stop.performClick();
        pause(100);
        // Switching to an empty slot disables Play; returning to the recorded slot enables it
        // again.
        v.findViewById(R.id.radioButton3).performClick();
        assertFalse(play.isEnabled());
        v.findViewById(R.id.radioButton2).performClick();
        assertTrue(play.isEnabled());
        int heardBefore = heard().length;
        play.performClick();
        assertFalse(record.isEnabled());
        waitFor("played back", record::isEnabled);
        short[] played = heard();
        // Playback must write exactly the clip's samples, half its byte length, at the recorded
        // 500 Hz.
        assertEquals(clip.length() / 2, played.length - heardBefore);
        assertEquals(500, pitch(played, heardBefore, played.length), 25);
        v.findViewById(R.id.record_Settings_OK_button).performClick();
        idle();

        // The microphone now hears 700 Hz, so a 500 Hz result at the station proves the clip was
        // sent and not the mic.
        micHz = 700;
        connectAudio();
        GridView numpad = (GridView) radio(R.id.numPadGridView);
        // Numpad item 9 opens the voice-record panel.
        numpad.performItemClick(numpad.getAdapter().getView(9, null, numpad), 9, 9);
        assertEquals(View.VISIBLE, radio(R.id.voiceRecodsView).getVisibility());
        int[] plays = {R.id.callPlayButton, R.id.callDxPlayButton, R.id.reportPlayButton, R.id.namePlayButton, R.id.goodByePlayButton};
        // Only callDxPlayButton, the second play button, is enabled, matching slot 2, the only
        // recorded one.
        for (int i = 0; i < plays.length; i++) assertEquals(i == 1, radio(plays[i]).isEnabled());
        radio(R.id.callDxPlayButton).performClick();
        waitFor("TX on", () -> station.getReceived().contains("post::button::TX::1"));
        waitFor("TX off at the clip's end", () -> station.getReceived().contains("post::button::TX::0"));
        short[] sent = station.getReceivedSamples();
        assertTrue(sent.length >= 6000);
        // Skips the first 480-sample block and measures the next 4000 samples.
        assertEquals(500, pitch(sent, 480, 4480), 25);
        for (int i = 0; i < plays.length; i++) assertEquals(i == 1, radio(plays[i]).isEnabled());
    }

    @Test
    public void closingTheRecordsDialogStopsAndFreesTheMicrophone() {
        start();
        SetupRecordsDialog records = SetupRecordsDialog.newInstance(0);
        records.show(activity.getSupportFragmentManager(), "records");
        idle();
        records.getView().findViewById(R.id.startRecordButton).performClick();
        File clip = new File(Environment.getExternalStorageDirectory(), "voice1.pcm");
        waitFor("recording", () -> clip.length() > 0);
        records.getView().findViewById(R.id.record_Settings_OK_button).performClick();
        // Closing the dialog mid-recording must leave every recorder uninitialized.
        waitFor("microphone freed", () -> mics.keySet().stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED));
    }

    @Test
    public void voiceKeyerSendsItsClipWhereThePhonesPlaybackFails() throws Exception {
        micHz = 500;
        // Writes a 1 s, 500 Hz clip to slot 2 directly, without the dialog.
        byte[] clip = new byte[16000];
        new Mic().readInByteArray(clip, 0, clip.length, true);
        Files.write(new File(Environment.getExternalStorageDirectory(), "voice2.pcm").toPath(), clip);
        micHz = 700;
        start();
        connectAudio();
        // Set after connecting, so the phone's clip player fails while the link is already up; the
        // clip must still reach the station at 500 Hz.
        ShortsAudioTrack.failSetup = true;
        GridView numpad = (GridView) radio(R.id.numPadGridView);
        numpad.performItemClick(numpad.getAdapter().getView(9, null, numpad), 9, 9);
        radio(R.id.callDxPlayButton).performClick();
        waitFor("TX on", () -> station.getReceived().contains("post::button::TX::1"));
        waitFor("TX off at the clip's end", () -> station.getReceived().contains("post::button::TX::0"));
        assertEquals(500, pitch(station.getReceivedSamples(), 480, 4480), 25);
    }

    private static byte[] packet(int type, byte[] payload) {
        // A 10-byte header followed by the payload: byte 0 holds the payload length, so payloads
        // are at most 255 bytes, and byte 4 holds the type. All other header bytes stay zero.
        byte[] p = new byte[10 + payload.length];
        p[0] = (byte) payload.length;
        p[4] = (byte) type;
        System.arraycopy(payload, 0, p, 10, payload.length);
        return p;
    }

    /** Reads the client's packets until one of the given type comes. */
    private static void expectPacket(DataInputStream in, int type) throws Exception {
        // Skips each packet's payload using the length in header byte 0 until a packet of the
        // wanted type arrives.
        byte[] header = new byte[10];
        do {
            in.readFully(header);
            in.readFully(new byte[header[0] & 255]);
        } while ((header[4] & 255) != type);
    }

    @Test
    public void audioLinkDropsOutOfSyncPacketsAndResendsItsSessionWhenAsked() throws Exception {
        // 480 samples of a 400 Hz tone, Speex-encoded at 8 kHz, mono.
        short[] tone = new short[480];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(0, 4, 8000, 1);
        encoder.processData(tone, 0, tone.length);
        byte[] frames = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(frames, 0);
        // Port 0 picks a free port. The link connects straight to this socket, with no station
        // server in between.
        try (ServerSocket server = new ServerSocket(0)) {
            RemoteHamClientAudio link = new RemoteHamClientAudio(null, "localhost", server.getLocalPort(), false,
                    RemoteHamClientAudio.AUDIO_CODEC_SPEEX_JAVA, MediaRecorder.AudioSource.MIC);
            link.setContext(RuntimeEnvironment.getApplication());
            // connect() returns 0 on success.
            assertEquals(0, link.connect());
            Socket socket = server.accept();
            link.initiate("Test", "0123");
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Waits for a packet of type 0x25, which the link sends after initiate and must send
            // again after the bad packets below.
            expectPacket(in, 0x25);
            byte[] outOfSync = packet(1, frames);
            // Header byte 6 set to 1 makes the packet out of sync.
            outOfSync[6] = 1;
            out.write(outOfSync);
            out.write(packet(1, new byte[2]));
            expectPacket(in, 0x25);
            // Neither the out-of-sync packet nor the two-byte one may be played.
            assertEquals(0, heard().length);
            out.write(packet(1, frames));
            waitFor("one packet played", () -> heard().length >= 480);
            // One well-formed packet plays exactly its 480 samples.
            assertEquals(480, heard().length);

            // the station goes in the middle of a packet: the link drops the packet and still
            // releases its player at disconnect
            out.write(Arrays.copyOf(packet(1, frames), 12));
            // Ends the stream after 12 bytes, partway through a packet.
            socket.shutdownOutput();
            waitFor("cut packet dropped", () -> ShadowLog.getLogsForTag("audioRead").stream()
                    .anyMatch(l -> l.msg.startsWith("packet ignored")));
            link.disconnect();
            // The link's track must be released at disconnect even though its last packet was cut
            // off.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(link, "track")).getState());
        }
    }
}
