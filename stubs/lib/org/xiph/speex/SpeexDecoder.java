/*
 * Stand-in for org.xiph.speex.SpeexDecoder of javasound-speex, the app's bundled pure-Java Speex,
 * whose bits field is public here: the app reads bits.bytePtr to see how much of a packet is used.
 * Narrowband mono (mode 0) only; the decoding is done by the library's NbDecoder. Decoded samples
 * collect until getProcessedData takes them.
 */
package org.xiph.speex;

import java.io.StreamCorruptedException;
import java.util.Arrays;

public class SpeexDecoder {
    public final Bits bits = new Bits();
    private Decoder decoder;
    private float[] decodedData;
    private short[] outputData;
    private int outputSize;

    // mode 0 is narrowband (8 kHz, 160-sample frames).
    public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
        if (mode != 0 || channels != 1) {
            return false;
        }
        NbDecoder nb = new NbDecoder();
        nb.nbinit();
        nb.setPerceptualEnhancement(enhanced);
        decoder = nb;
        decodedData = new float[decoder.getFrameSize()];
        outputData = new short[sampleRate];
        outputSize = 0;
        bits.init();
        return true;
    }

    // Takes in a packet of len bytes and decodes its first frame; processData(false) decodes the
    // next frame of the same packet.
    public void processData(byte[] data, int offset, int len) throws StreamCorruptedException {
        bits.read_from(data, offset, len);
        processData(false);
    }

    // Decodes one frame, or with lost true makes up one for a lost frame.
    public void processData(boolean lost) throws StreamCorruptedException {
        if (decoder.decode(lost ? null : bits, decodedData) < 0) {
            return; // terminator: no frame
        }
        int frameSize = decodedData.length;
        if (outputSize + frameSize > outputData.length) {
            outputData = Arrays.copyOf(outputData, 2 * (outputSize + frameSize));
        }
        for (int i = 0; i < frameSize; i++) {
            float v = Math.max(-32768f, Math.min(32767f, decodedData[i]));
            outputData[outputSize++] = (short) (v > 0 ? v + 0.5f : v - 0.5f);
        }
    }

    public int getProcessedDataByteSize() {
        return outputSize * 2;
    }

    // Copies the decoded samples to data at offset, empties the buffer and returns the count.
    public int getProcessedData(short[] data, int offset) {
        int size = outputSize;
        System.arraycopy(outputData, 0, data, offset, size);
        outputSize = 0;
        return size;
    }
}
