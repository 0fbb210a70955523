/*
 * Stand-in for org.xiph.speex.SpeexEncoder of javasound-speex, the app's bundled pure-Java Speex,
 * needed because the app's Bits replaces the library's. Narrowband mono (mode 0) only; the coding
 * is done by the library's NbEncoder.
 */
package org.xiph.speex;

public class SpeexEncoder {
    private final Bits bits = new Bits();
    private Encoder encoder;
    private float[] rawData;

    // mode 0 is narrowband (8 kHz, 160-sample frames); quality 0..10.
    public boolean init(int mode, int quality, int sampleRate, int channels) {
        if (mode != 0 || channels != 1) {
            return false;
        }
        NbEncoder nb = new NbEncoder();
        nb.nbinit();
        nb.setQuality(quality);
        encoder = nb;
        rawData = new float[encoder.getFrameSize()];
        bits.init();
        return true;
    }

    // Encodes len 16-bit little-endian bytes of PCM.
    public boolean processData(byte[] data, int offset, int len) {
        short[] samples = new short[len / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((data[offset + 2 * i] & 0xff) | (data[offset + 2 * i + 1] << 8));
        }
        return processData(samples, 0, samples.length);
    }

    // Encodes len samples, one Speex frame per frame size; a short last frame is padded with silence.
    public boolean processData(short[] data, int offset, int len) {
        int frameSize = rawData.length;
        for (int start = 0; start < len; start += frameSize) {
            for (int i = 0; i < frameSize; i++) {
                rawData[i] = (start + i < len) ? data[offset + start + i] : 0;
            }
            encoder.encode(bits, rawData);
        }
        return true;
    }

    public int getProcessedDataByteSize() {
        return bits.getBufferSize();
    }

    // Copies the encoded bytes to data at offset, empties the encoder's buffer and returns the count.
    public int getProcessedData(byte[] data, int offset) {
        int size = bits.getBufferSize();
        System.arraycopy(bits.getBuffer(), 0, data, offset, size);
        bits.init();
        return size;
    }
}
