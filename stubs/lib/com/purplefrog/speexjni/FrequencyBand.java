/*
 * Stand-in for com.purplefrog.speexjni.FrequencyBand of the speexjni JNI wrapper of libspeex.
 * Only the band the app uses; its ordinal is the Speex mode number (0 = narrowband, 8 kHz).
 */
package com.purplefrog.speexjni;

public enum FrequencyBand {
    NARROW_BAND
}
