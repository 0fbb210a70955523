/*
 * Stand-in for org.xiph.speex.Bits of javasound-speex (com.tianscar.javasound:javasound-speex),
 * the app's bundled pure-Java Speex, where bytePtr is public. It shadows the library's class on the
 * class path, so the library's codecs (NbEncoder, NbDecoder, ...) pack and unpack through it.
 * The Speex bit packer: bits go MSB first into a byte buffer; bytePtr and bitPtr mark the next bit.
 * As in libspeex, reading past the end of the data returns 0 and does not move the pointers.
 */
package org.xiph.speex;

import java.util.Arrays;

public class Bits {
    private byte[] bytes;
    // Bytes holding data: the length given to read_from, or as far as pack has written.
    private int nbBytes;
    public int bytePtr;
    int bitPtr;

    public void init() {
        bytes = new byte[1024];
        nbBytes = 0;
        bytePtr = 0;
        bitPtr = 0;
    }

    // Copies len bytes of a packet in and rewinds to its first bit.
    public void read_from(byte[] data, int offset, int len) {
        if (bytes == null || bytes.length < len) {
            bytes = new byte[len];
        }
        System.arraycopy(data, offset, bytes, 0, len);
        nbBytes = len;
        bytePtr = 0;
        bitPtr = 0;
    }

    public void advance(int n) {
        int pos = (bytePtr << 3) + bitPtr + n;
        if (pos > nbBytes << 3) {
            return;
        }
        bytePtr = pos >> 3;
        bitPtr = pos & 7;
    }

    public int peek() {
        if ((bytePtr << 3) + bitPtr + 1 > nbBytes << 3) {
            return 0;
        }
        return (bytes[bytePtr] >> (7 - bitPtr)) & 1;
    }

    public int unpack(int nbBits) {
        if ((bytePtr << 3) + bitPtr + nbBits > nbBytes << 3) {
            return 0;
        }
        int d = 0;
        while (nbBits > 0) {
            d = (d << 1) | ((bytes[bytePtr] >> (7 - bitPtr)) & 1);
            if (++bitPtr == 8) {
                bitPtr = 0;
                bytePtr++;
            }
            nbBits--;
        }
        return d;
    }

    // Appends the low nbBits bits of data, highest first, growing the buffer as needed.
    public void pack(int data, int nbBits) {
        int end = bytePtr + ((bitPtr + nbBits + 7) >> 3);
        if (end > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
        }
        while (nbBits > 0) {
            nbBits--;
            int mask = 0x80 >> bitPtr;
            if (((data >> nbBits) & 1) != 0) {
                bytes[bytePtr] |= mask;
            } else {
                bytes[bytePtr] &= ~mask;
            }
            if (++bitPtr == 8) {
                bitPtr = 0;
                bytePtr++;
            }
        }
        nbBytes = Math.max(nbBytes, getBufferSize());
    }

    public byte[] getBuffer() {
        return bytes;
    }

    // Bytes written so far, counting a partly filled last byte.
    public int getBufferSize() {
        return bytePtr + (bitPtr > 0 ? 1 : 0);
    }
}
