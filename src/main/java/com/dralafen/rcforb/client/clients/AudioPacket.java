/*
 * Wraps a byte buffer laid out as a 4-byte little-endian payload length, a type byte at offset 4,
 * and a payload placed after a header (10 bytes by default). A received buffer is wrapped as is,
 * and its length is read from the first four bytes. An outgoing packet starts as a fresh 1024-byte
 * buffer; setData copies the payload in and writes the length field to match.
 */
package com.dralafen.rcforb.client.clients;

import android.util.Log;

import com.dralafen.rcforb.client.helper.Endianism;

public class AudioPacket {
        public byte[] packet;

        public int payloadLength;		// length of valid part of packet.
        public int headerLength;
        // Packet types
        final static byte PAYLOAD_TYPE_AUDIO = 0x01;
        final static byte PAYLOAD_TYPE_ALIVE = 0x02;
        final static byte PAYLOAD_TYPE_CONTROL = 0x27;
        final static byte PAYLOAD_TYPE_AUDIO_PTT = 0x02;

        /**
         * Uses the given array directly and reads payloadLength from its first four bytes; the
         * header length is assumed to be 10.
         */
        public AudioPacket (byte [] data) {
            this.packet = data;
            headerLength = 10;
            getDataLength();
        }

        public AudioPacket() {
            packet = new byte[1024];
        }

        /**
         * Copies length bytes of data into packet starting at headerlength, then records both
         * lengths and writes length into bytes 0-3; the 1024-byte default buffer must hold
         * headerlength + length.
         */
        public void setData(byte[] data, int headerlength, int length) {
            System.arraycopy(data, 0, packet, headerlength, length);
            this.payloadLength = length;
            this.headerLength = headerlength;
            setDataLength(length);
        }

        public void setData (byte[] data) {
            setData(data, 10, data.length);
        }

        public int getDataLength() {
            payloadLength = Endianism.GetLittleEndianIntegerFromByteArray(packet, 0);
            return payloadLength;
        }

        // Stores the payload length little-endian in the first four bytes.
        public void setDataLength(int length) {
            packet[0] = (byte) (length & 0x000000ff);
            packet[1] = (byte) ((length >> 8) & 0xff);
            packet[2] = (byte) ((length >> 16) & 0xff);
            packet[3] = (byte) ((length >> 24) & 0xff);
        }

        /**
         * For example, a 10-byte header and a 320-byte payload give 330, which is how many bytes
         * dumpPacket prints.
         */
        public int getTotalLength() {
            return (payloadLength + headerLength);
        }

        public byte getPacketType() {
            return (packet[4]);
        }

        public void setPacketType(byte type) {
            packet[4] = type;
        }

        public void dumpPacket(AudioPacket p) {		// Logs packet contents in hex
            int i;
            String dbgOut;
            int n;

            n = p.getTotalLength();
            dbgOut = "(Length " + n + ")";
            for (i = 0; i < n; i ++) {
                String hexPkt = String.format("%x", p.packet[i]);
                dbgOut = dbgOut + "0x" + hexPkt + " ";
            }
            Log.d("dumpPacket", dbgOut);

        }

}
