/*
 * Records microphone audio to raw files in the external storage root and plays them back, both as
 * 8 kHz mono 16-bit PCM with no header. initialiseRecording sets up the recorder and also calls
 * initialisePlaying, which must run before playRecord. startRecording and playRecord each start a
 * worker thread, and stopRecording ends the recording thread through the isRecording flag. When
 * playback ends, a message can be sent to the handler given to the constructor.
 */
package com.dralafen.rcforb.client.helper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayerRecorder {
    Handler handler;

    public PlayerRecorder(Handler handler) {
        this.handler = handler;
    }

    private AudioTrack track;
    int playBufferSizeBytes;
    private AudioRecord audioRecord;
    int recordBufferSizeBytes;
    private byte[] micBuffer;

    /**
     * Recording and playback share this rate, so a file recorded here plays at the right speed
     * through this class.
     */
    static final int SAMPLE_RATE = 8000;

    Thread recordingThread;
    Thread playingThread;

    volatile boolean isRecording = false;

    /**
     * Used as the what code of the playback-finished message.
     */
    int COMMAND_AUDIO_THREAD = 1;
    /**
     * Fixed slot names. The id passed to the file checks indexes this array, so only 0 to 4 are
     * valid.
     */
    public static final String[] files = {"voice1.pcm","voice2.pcm","voice3.pcm","voice4.pcm","voice5.pcm"};


    /**
     * Enables echo cancellation and noise suppression where available
     * @param r recorder to apply the effects to
     */
    public static void aec(AudioRecord r) {
        // Each effect is created on the recorder's audio session and enabled only if the device
        // offers it. A null create result is skipped.
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(r.getAudioSessionId());
            if (aec != null && !aec.getEnabled()) {
                aec.setEnabled(true);
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor ns = NoiseSuppressor.create(r.getAudioSessionId());
            if (ns != null && !ns.getEnabled()) {
                ns.setEnabled(true);
            }
        }
    }

    /**
     * Same check as isRecordingExist, but as an instance method.
     */
    public boolean checkIsFileExist(int id) {
        boolean result = false;
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath + "/" + files[id]);
        try {
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public void initialisePlaying() {
        // Raises the priority of the calling thread, not of the playback thread started later.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // initialise audio
        playBufferSizeBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        int speakermode = AudioManager.STREAM_MUSIC;
        // The track buffer is the minimum size the platform reports, and playRecord reads the file
        // in chunks of that same size.
        track = new AudioTrack(speakermode, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                playBufferSizeBytes, AudioTrack.MODE_STREAM);

        // Wait for track to be ready; a track that failed to set up stays uninitialised.
        while (track.getState() != AudioTrack.STATE_INITIALIZED && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            // Polls every 10 ms until the track reports STATE_INITIALIZED or STATE_UNINITIALIZED.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    public void initialiseRecording() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        recordBufferSizeBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.d("MicHandling", "Mic buffer size:" + recordBufferSizeBytes);
        // The read buffer matches the recorder's minimum buffer, so each pass of the loop in
        // startRecording moves at most one such block.
        micBuffer = new byte[recordBufferSizeBytes];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recordBufferSizeBytes);
        // add echo cancellation
        if (Build.VERSION.SDK_INT >= 16) {
            // Echo cancelling and noise suppression are only tried from API 16, where these effect
            // classes exist.
            aec(audioRecord);
        }

        // Recording setup also prepares playback, so one call readies both.
        initialisePlaying();
    }

    public int sendMessageToUi() {
        if (handler != null) {
            Message msg = handler.obtainMessage(COMMAND_AUDIO_THREAD, "PlayingStopped");
            // The handler receives what COMMAND_AUDIO_THREAD, obj "PlayingStopped" and arg1 1.
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
        return 0;
    }

    public static final boolean isRecordingExist(int id) {
        boolean result = false;
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath + "/" + files[id]);
        try {
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }


    public void startRecording(final String fileName) {
        Log.d("PlayerRecorder", "Start recording.");

        // audioRecord must come from initialiseRecording first. The flag is set before the thread
        // starts so that its loop runs.
        audioRecord.startRecording();

        isRecording = true;
        recordingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String filepath = Environment.getExternalStorageDirectory().getPath();
                FileOutputStream os = null;
                File file = new File(filepath + "/" + fileName);
                try {
                    // If the file cannot be created, the thread ends without writing. An existing
                    // file is overwritten from the start by the stream opened next.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    return;
                }
                try {
                    os = new FileOutputStream(filepath + "/" + fileName);
                } catch (FileNotFoundException e) {
                    Log.d("PlayerRecorder", "exception : " + e.getMessage());
                }

                if (os == null) {
                    Log.d("PlayerRecorder", "Can't open file :" + filepath + "/" + fileName);
                } else {
                    // Loops until stopRecording clears isRecording, then closes the file after the
                    // last block.
                    while (isRecording) {
                        int read = audioRecord.read(micBuffer, 0, micBuffer.length);
                        try {
                            // only the bytes read are written; an error code writes nothing
                            if (read > 0) os.write(micBuffer, 0, read);
                        } catch (IOException e) {
                            Log.d("PlayerRecorder", "exception : " + e.getMessage());
                        }
                    }
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.d("PlayerRecorder", "exception : " + e.getMessage());
                    }
                }
            }
        });
        recordingThread.start();
    }

    public void stopRecording() {
        Log.d("PlayerRecorder", "Stop recording.");
        if (null != audioRecord) {
            // Clearing the flag lets the worker finish its current block and close the file.
            isRecording = false;
            audioRecord.stop();
            recordingThread = null;
        }
    }

    public void playRecord(final String fileName, final boolean sendInfoToUi) {
        Log.d("PlayerRecorder", "Start playing.");
        playingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Uses the same folder as recording, so fileName is a name relative to the storage
                // root.
                String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();

                int i = 0;
                byte[] s = new byte[playBufferSizeBytes];
                try {
                    FileInputStream fin = new FileInputStream(filepath + "/" + fileName);
                    DataInputStream dis = new DataInputStream(fin);
                    track.play();
                    // Each chunk of up to playBufferSizeBytes is written to the track as it is
                    // read. The loop ends when read returns -1 at end of file.
                    while ((i = dis.read(s, 0, playBufferSizeBytes)) > -1) {
                        track.write(s, 0, i);
                    }
                    track.stop();
                    // The UI is told only after the whole file has been written and the track
                    // stopped. A missing file, a read error or a track that failed to set up sends
                    // nothing.
                    if (sendInfoToUi) {
                        sendMessageToUi();
                    }
                    dis.close();
                    fin.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        playingThread.start();

        // Logged right after the thread starts, before playback has finished.
        Log.d("PlayerRecorder", "Stop playing.");
    }

    public void releaseRecording() {
        // Ends a recording thread as stopRecording does; release stops the recorder itself, and
        // takes one that never initialised. It cannot record again after this.
        isRecording = false;
        audioRecord.release();
    }

    public void closePlayingAudio() {
        // After release the track cannot be used again until initialisePlaying creates a new one.
        track.stop();
        track.release();
    }

    private void closeAudio() {
        closePlayingAudio();
        audioRecord.release();
        audioRecord = null;
    }
};
