/*
 * G.711 A-law expansion. The constructor fills the shared table that maps each of the 256 A-law
 * codes to its 16-bit linear sample.
 */
package com.dralafen.rcforb.client.codecs;

/**
 * G.711 A-law decoder
 */
public class g711Decoder {
    static final short[] alaw2linear = new short[256];

    // Constructor
    public g711Decoder() {
        for (int code = 0; code < 256; code++) {
            int a = code ^ 0x55;
            int seg = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
            if (seg > 1) {
                t <<= seg - 1;
            }
            alaw2linear[code] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }
}
