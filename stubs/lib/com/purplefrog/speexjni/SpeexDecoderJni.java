/*
 * Stand-in for com.purplefrog.speexjni.SpeexDecoderJni of the speexjni JNI wrapper of libspeex.
 * The app only constructs it, so only the constructor is here.
 */
package com.purplefrog.speexjni;

public class SpeexDecoderJni {
    final FrequencyBand band;

    public SpeexDecoderJni(FrequencyBand band) {
        this.band = band;
    }
}
