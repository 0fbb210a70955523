/*
 * Decodes GSM 06.10 full-rate frames (33 bytes each) into 8 kHz 16-bit little-endian PCM (160
 * samples, 320 bytes each) with tritonus' GSM decoder, which keeps its state from frame to frame.
 */
package com.dralafen.rcforb.client.codecs;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/**
 * GSM 06.10 frame decoder
 */
public class gsmDecoder {
    static final int GSM_FRAME_SIZE = 33;
    static final int PCM_FRAME_SIZE = 320;

    GSMDecoder decoder = new GSMDecoder();

    // Decodes the frames in the first len_in bytes of the frame's data into its result, as many as
    // fit, and sets len_out to the bytes written. A frame without the GSM signature throws.
    public void process(Frame frame) throws InvalidGSMFrameException {
        int n = Math.min(frame.len_in / GSM_FRAME_SIZE, frame.getResData().length / PCM_FRAME_SIZE);
        for (int i = 0; i < n; i++) {
            decoder.decode(frame.getData(), i * GSM_FRAME_SIZE, frame.getResData(), i * PCM_FRAME_SIZE, false);
        }
        frame.setOutLength(n * PCM_FRAME_SIZE);
    }
}
