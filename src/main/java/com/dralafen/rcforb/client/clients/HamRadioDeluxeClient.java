/*
 * Talks to a rig-control server over TCP using binary frames. Each command is sent as a 16-byte
 * little-endian header (total size, two fixed sanity words, a zero checksum), followed by the
 * command text at two bytes per character and six zero bytes. doHRDCmd builds that frame with
 * HRDCommand, writes it, reads the whole reply frame and reduces it to its text.
 * The socket and streams are static, so every instance shares the connection that connectHRD
 * opened, and connectHRD must succeed before any command is sent.
 */
package com.dralafen.rcforb.client.clients;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.dralafen.rcforb.client.helper.Endianism;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HamRadioDeluxeClient {

    /**
     * Static, so the connection opened once by connectHRD is shared by all instances and all inner
     * tasks.
     */
    static OutputStream out;
    static InputStream in;
    static Socket hrdSocket;
    int res;

    /**
     * Returns 1 on success and -1 on any failure; the failure is only logged.
     */
    public int connectHRD(String host, int port) {

        try {
            hrdSocket = new Socket(host, port);
            out = hrdSocket.getOutputStream();
            in = hrdSocket.getInputStream();
            return 1;
        } catch (Exception e) {
            Log.d("connect", e.toString());
        }
        return -1;
    }

    private class HRDConnection extends AsyncTask<Object, Integer, Long> {
        private ProgressDialog dialog;

        @Override
        protected Long doInBackground(Object... params) {
            return Long.valueOf("0");
        }

        @Override
        protected void onPreExecute() {
            Log.d("connect", "HRDConnection PRE");

        }

        @Override
        protected void onPostExecute(Long result) {

            new HRDComm();
            int res = 1;

            if(res==1) {
                Log.d("connect", "HRD Connected");
                dialog.cancel();
                doHRDCmd("Get Context");
            } else {
                Log.d("connect", "HRD Connect problem");
                dialog.setCancelable(true);
                dialog.setMessage("Can't connect to HRD.");

            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Runs one command off the UI thread through doHRDCmd and keeps the decoded reply in result;
     * the Long it returns is always null.
     */
    private class HRDComm extends AsyncTask<String, Integer, Long> {
        String result;
        int calltype;

        public void setCallBackType(int type) {
            calltype = type;
        }

        @Override
        protected Long doInBackground(String... command) {
            result = doHRDCmd(command[0]);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Writes the whole frame, then reads the reply frame, as long as the size in its first four
     * bytes, into an 8000-byte buffer. Returns null if writing, reading or decoding throws.
     */
    private String doHRDCmd(String command) {
        int recvBytes = 0;
        byte[] datain = new byte[8000];
        String recived = null;
        int offset = 0;

        HRDCommand cmd = new HRDCommand(command);
        int finalSize = cmd.getSize();

        try {
            out.write(cmd.getCommandData(), offset, finalSize);
            out.flush();
            DataInputStream din = new DataInputStream(in);
            din.readFully(datain, 0, 4);
            recvBytes = Endianism.GetLittleEndianIntegerFromByteArray(datain, 0);
            din.readFully(datain, 4, recvBytes - 4);
            Log.d("recived", "recived bytes: " + recvBytes);
            recived = extractData(recvBytes, datain);
            Log.d("recived", "recived: " + recived);
        } catch (Exception e) {
            Log.d("recived", "Exception in doHEDCmd :" +  e.toString());
        }
        return recived;
    }

    /**
     * Skips the 16-byte reply header, drops the last 6 bytes to mirror the request layout, then
     * keeps the byte at each even offset. For example, 40 received bytes leave 18 data bytes,
     * which are read as 9 characters.
     */
    private String extractData(int recvBytes, byte[] recived) {
        byte[] data = null;
        int i = 0;
        data = new byte[recvBytes - 22];
        System.arraycopy(recived, 16, data, 0, recvBytes - 22);

        final StringBuilder sbTemp = new StringBuilder();
        // Text is UTF-16LE; take the low byte of each character.
        int idx = 0;
        for (i = 0; i < data.length >> 1; i++)
        {
            char mychar = (char) (data[idx] & 0xff);
            idx += 2;
            sbTemp.append(mychar);
        }

        return sbTemp.toString().trim();
    }

    /**
     * Builds the request frame for one command string; the frame size is fixed at construction
     * from the text length.
     */
    private class HRDCommand {
        private final long nSize;
        private final long nSanity1 = SANITY1;
        private final long nSanity2 = SANITY2;
        private final long nChecksum = 0;
        private final StringBuilder szTextsb = new StringBuilder();
        static private final long UNSIGNED_INT_MASK = 0xffffffffL;
        static private final long UNSIGNED_BYTE_MASK = 0xffL;
        static private final long SANITY1 = 0x1234ABCDL;	//	305441741
        static private final long SANITY2 = 0xABCD1234L;	//	2882343476


        HRDCommand(String messageTxt) {
            szTextsb.append(messageTxt);
            nSize = setSize();
        }

        /**
         * Writes the low 32 bits of inSize at idx..idx+3, least significant byte first. The idx++
         * here changes only the local copy, so callers advance their own index by 4.
         */
        protected void storeUnsignedInt(byte[] result, int idx, long inSize) {
            result[idx++] = (byte) (inSize & UNSIGNED_BYTE_MASK);
            result[idx++] = (byte) ((inSize >> 8) & UNSIGNED_BYTE_MASK);
            result[idx++] = (byte) ((inSize >> 16) & UNSIGNED_BYTE_MASK);
            result[idx++] = (byte) ((inSize >> 24) & UNSIGNED_BYTE_MASK);

        }

        int getSize() {
            return (int) nSize;
        }


        // Four 4-byte header fields, two bytes per character and a 6-byte terminator.
        final long setSize() {
            int headerSize = 0;
            headerSize += 4;
            headerSize += 4;
            headerSize += 4;
            headerSize += 4;
            // For example, "Get Context" has 11 characters, giving 11*2 + 16 + 6 = 44 bytes.
            return (UNSIGNED_INT_MASK & (szTextsb.length() * 2 + 16 + 6));

        }


        /**
         * Fills a buffer of exactly nSize bytes: the header fields go at offsets 0, 4, 8 and 12,
         * each character follows from offset 16, and six zeros come last. The loops stop exactly
         * at nSize because setSize counts the same pieces.
         */
        byte[] getCommandData() {
            int idx=0;
            int i;
            byte[] temp = new byte[(int) nSize];

            storeUnsignedInt(temp, idx, nSize);
            idx+=4;
            storeUnsignedInt(temp, idx, nSanity1);
            idx+=4;
            storeUnsignedInt(temp, idx, nSanity2);
            idx+=4;
            storeUnsignedInt(temp, idx, nChecksum);
            idx+=4;

            final char[] text = szTextsb.toString().toCharArray();
            for (i = 0; i < text.length; i++)
            {
                // Each character is written low byte first; extractData relies on this when it
                // reads back only the low byte of each pair.
                int intOfChar = (int) text[i];
                temp[idx++] = (byte) intOfChar;
                temp[idx++] = (byte) (intOfChar >> 8);

            }

            for (i = 0; i < 6; i++) {
                temp[idx ++] = 0;
            }

            return temp;
        }

        String getStringData(){
            return szTextsb.toString();
        }

        public String toString() {
            return szTextsb.toString();
        }

    }

}
