/*
 * Opens a socket to a radio server and sends newline-terminated XML requests on it. A thread
 * started by initialize performs a single read and logs the raw bytes. Calls go connect, then
 * initialize, then send or sendUserInfo; disconnect stops the reader and closes the socket.
 */
package com.dralafen.rcforb.client.clients;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class RemoteRadioClient {
    private ReceiveThread receiveThread;
    private DataOutputStream out = null;
    private DataInputStream in = null;
    private Socket socket = null;
    private boolean isConnected = false;
    
    
    public static int DATA_CHANGED = 1;
    Handler handler;
    
    public int connect(String server, int port) {

        // On API levels above 9, relaxes StrictMode so the socket can be opened on the calling
        // thread, including the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            // Returns 1 if the host cannot be resolved or the socket or its streams fail;
            // isConnected becomes true only after both streams exist.
            socket = new Socket(server, port);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
        } catch (UnknownHostException e) {
            return 1;
        } catch (IOException e) {
            return 1;
        }
        isConnected = true;
        return 0;
    }
    
    public int disconnect() {
        stopReceiveThread();
        Log.d("Disconnect", "Trying to close socket");
        try {
            if (socket != null) {
                socket.close();
                Log.d("Disconnect", "Socket closed");
            } else
                isConnected = false;
        } catch (Exception e) {
            Log.d("Disconnect", e.toString());
        }
        isConnected = false;
        return 0;
    }

    public int initialize() {
        startReadThread();

        return 0;
    }
    
    public void sendUserInfo(String userLogin, String gcmId) {
        // Places the login and id into the XML text as given, forming one request line.
        send("<request><command>ID</command><login>" + userLogin + "</login><gcmid>" + gcmId + "</gcmid></request>");
    }

    public boolean isConnected() { return this.isConnected; }

    /**
     * Posts arg1 1 and arg2 0 whenever a handler is set; the parameter does not change the
     * message.
     */
    private void sendMessageToUi(int data_changed) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = DATA_CHANGED;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Adds a newline and writes the encoded bytes one at a time. Returns 0 once all are written,
     * or 1 if writing failed or connect has not succeeded.
     */
    public int send(String xml_message) {
        try {
            String s = xml_message + "\n";
            byte[] b = s.getBytes();
            for (int i = 0; i < b.length; i++) {
                out.write(b[i]);
            }
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }
    
    private void startReadThread() {
        // Thread to read incoming data
        Log.d("startReceiveThread", "Starting receive Thread");
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }
    
    /**
     * Clears isConnected only when there is no reader or it has already ended; for a live reader
     * it interrupts the thread and loops until the thread reports the interrupt or ends.
     */
    private int stopReceiveThread() {

        if (receiveThread == null)
            isConnected = false;
        else if (receiveThread.isAlive()) {
            receiveThread.interrupt();
            while (receiveThread.isAlive() && !receiveThread.isInterrupted()) {
                try {
                    receiveThread.join(100);
                } catch (Exception e) {
                    Log.d("Disconnect", e.toString());
                }
            }
        } else {
            isConnected = false;
        }

        return 0;
    }
    
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            int bufferSize = 10000;
            byte[] buffer = new byte[bufferSize];
            int offset = 0;
            try {
               
                // Reads once, at most the buffer's size, and then the thread ends; received bytes
                // are only logged, never parsed.
                int len = in.read(buffer, offset, bufferSize);
                if (len != -1) {
                    Log.d("RemoteRadioClient.ReceiveThread:", "-------------- RAW -------------");
                    Log.d("RemoteRadioClient.ReceiveThread:", "Recieved: " +  len + "bytes");
                    // Decodes the whole buffer as ASCII, then cuts it to the bytes actually read.
                    Log.d("RemoteRadioClient.ReceiveThread:", "Recieved: " + new String(buffer, "ASCII").substring(0, len + offset));
                    Log.d("RemoteRadioClient.ReceiveThread:", "-------------- END RAW ---------");
                }
                
            } catch (Exception e) {
                Log.d("RemoteRadioClient.ReadThread", "Exception" + e.toString());
            }
        }
    }
}
