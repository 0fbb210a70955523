/*
 * Stand-in for com.purplefrog.speexjni.SpeexEncoderJni of the speexjni JNI wrapper of libspeex.
 * Instead of native code it hands the work to the pure-Java Speex encoder (org.xiph.speex).
 */
package com.purplefrog.speexjni;

import org.xiph.speex.SpeexEncoder;

public class SpeexEncoderJni {
    private final SpeexEncoder encoder = new SpeexEncoder();

    public SpeexEncoderJni(FrequencyBand band, int quality) {
        encoder.init(band.ordinal(), quality, 8000, 1);
    }

    // Encodes one frame of 16-bit samples (160 for narrowband) and returns the Speex frame.
    public synchronized byte[] encode(short[] samples) {
        encoder.processData(samples, 0, samples.length);
        byte[] encoded = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(encoded, 0);
        return encoded;
    }
}
