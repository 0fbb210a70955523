/*
 * Connects to a DX cluster over TCP, logs in with a callsign, sends "sh/fdx 20" and then reads the
 * cluster's text lines on a background thread. Each line starting with "DX de" is cut at fixed
 * columns into a DXCStation, filled in with country, continent, coordinates, azimuth and band
 * through Calculations, and posted to the caller's Handler. Each spot produces an add-spot message
 * followed by a data-changed message. The required call order is connect, then initialize; when
 * the stream ends or fails, the thread posts a disconnected message and clears isConnected.
 */
package com.dralafen.rcforb.client.clients;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.objects.DXCStation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DxClusterClient {

    /**
     * Both streams are set only by a successful connect; sendLogin and the receive thread use
     * them, so neither may run before connect returns 0.
     */
    private DataOutputStream out = null;
    private DataInputStream in = null;
    private Socket socket = null;
    private ReceiveThread receiveThread;
    public static int DATA_CHANGED = 1;
    public static int ADD_SPOT = 2;
    private String locator;
    /**
     * Returned by getDxStationsList; parsed spots are only posted to the Handler, never added to
     * this list here.
     */
    public List<DXCStation> stationList = new ArrayList<>();
    Calculations calculations = new Calculations();
    Handler handler;
    private boolean isConnected;

    public void setLocator(String locator) {
        this.locator = locator;
    }

    /**
     * Loads the DXCC country table before any spot can be parsed.
     */
    public DxClusterClient(Handler hndl, Context context) {
        calculations.createDXCCList(context);
        handler = hndl;
        isConnected = false;
    }


    /**
     * Relaxes StrictMode's thread policy so that the blocking socket open is allowed on whichever
     * thread calls this. Returns 0 on success, or 1 if the host can't be resolved or the
     * connection fails; in that case isConnected stays false.
     */
    public int connect(String host, int port) {
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            socket = new Socket(host, port);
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

    /**
     * Interrupts the receive thread before closing the socket. Closing also makes a blocked
     * readLine throw, so the thread exits through its catch. Always returns 0 and clears
     * isConnected, even if close throws.
     */
    public int disconnect() {
        stopReceiveThread();
        Log.d("disconnect", "Trying to close socket");

        try {
            if(socket != null) {
                socket.close();
                Log.d("disconnect", "Socket closed");
            } else {
                isConnected = false;
            }
        } catch (Exception e) {
            Log.d("Disconnect", e.toString());
        }

        isConnected = false;
        return 0;
    }

    /**
     * Must follow a successful connect: sends the login and command lines first, then starts the
     * thread that reads the replies.
     */
    public int initialize(String callsign) {
        sendLogin(callsign);
        startReadThread();
        return 0;
    }


    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The type argument is ignored; arg1 is always 1, the value of DATA_CHANGED.
     */
    private void sendMessageDataChanged(int type){
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = DATA_CHANGED;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Puts the station in msg.obj, with both what and arg1 set to 2 (ADD_SPOT). arg1 is 3 for a
     * disconnect, so receivers can switch on arg1 alone.
     */
    private void sendMessageAddSpot(DXCStation station){
        if (handler != null) {
            Message msg = handler.obtainMessage(ADD_SPOT, station);
            msg.arg1 = ADD_SPOT;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }

    private void sendMessageDisconnected(){
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 3;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }



    private synchronized void addStation(DXCStation rcvdStation) {
        try {
            sendMessageAddSpot(rcvdStation);
        } catch (Exception e) {
            String text = e.toString();
            Log.d("ReadThread", "Exception during adding station to list: " + text);
        }
    }

    public synchronized List<DXCStation> getDxStationsList() {
        return stationList;

    }


    /**
     * Cuts a spot line at fixed columns: spotter from column 6 up to the first colon, frequency
     * after the colon up to column 25, callsign in 26-38, comment in 39-69, time in 70-75, and the
     * rest as locator. Returns null if there is no colon, if the colon comes before column 6, or
     * if the line is shorter than 39 characters. Lines shorter than 75 characters return a station
     * without time, locator or band.
     */
    private DXCStation parse(String strtoparse) {

        DXCStation station = null;

        if (strtoparse == null) return null;

        station = new DXCStation();
        station.frequency = "";
        int x = strtoparse.indexOf(":");
        if (x == -1 || x < 6)
            return null;
        station.diagram = strtoparse;
        station.spotter = strtoparse.substring(6, x);
        if (strtoparse.length() < 25)
            return null;
        x++;
        station.frequency = strtoparse.substring(x, 25);
        station.frequency = station.frequency.trim();
        if (strtoparse.length() < 39)
            return null;
        station.callsign = strtoparse.substring(26, 38);
        station.callsign = station.callsign.trim();

        // Calculations.cordinates is called only when setLocator has supplied a locator, but
        // setAzimuthDxStation below receives it even when it is null.
        if(locator!=null){
            Calculations.cordinates(locator);
        }
        Calculations.DXCountry country = Calculations.getCountryNew(station.callsign);
        station.country = country.name;
        station.continent = country.continent;
        station.longitude = country.longitude;
        station.latitude = country.latitude;

        Calculations.setAzimuthDxStation(station, locator);
        station.spotterCountry = Calculations.getCountryNew(station.spotter).name;

        if (strtoparse.length() < 69)
            return station;
        station.comment = strtoparse.substring(39, 69);
        station.comment = station.comment.trim();

        if (strtoparse.length() < 75)
            return station;
        station.time = strtoparse.substring(70, 75);
        station.time = station.time.trim();
        station.time = calculations.formatTime(station.time);
        station.distance = 100;

        // Lines that end at column 75 get the placeholder "----" as their locator.
        if (strtoparse.length() <= 75)
            station.locator = "----";
        else {
            station.locator = strtoparse.substring(75, strtoparse.length());
            station.locator = station.locator.trim();
        }

        // A frequency field of "14025.0" is multiplied by 1000, giving frequencyInt 14025000, and
        // freq_to_band picks the band from that value.
        if (station.frequency != null) {
            Double freqDbl = Double.parseDouble(station.frequency);
            freqDbl = freqDbl * 1000;
            int freqInt = freqDbl.intValue();
            station.frequencyInt = freqInt;

        }

        station = calculations.freq_to_band(station, station.frequencyInt);


        return station;
    }


    /**
     * Writes the callsign and then "sh/fdx 20" as newline-terminated lines, one byte at a time.
     * The replies come back through the receive thread like any other line. Errors are only
     * logged, and 0 is always returned.
     */
    public int sendLogin(String callsign) {
        try {
            String str = callsign + '\n';
            byte[] b = str.getBytes();
            for (int i = 0; i < b.length; i++) {
                out.write(b[i]);
            }

            Log.d("connect", "Call singn has been sent.");
            String getLastDx = "sh/fdx 20\n";
            b = getLastDx.getBytes();
            for (int i = 0; i < getLastDx.length(); i++) {
                out.write(b[i]);
            }

            Log.d("connect", "Command has been sent.");

        } catch (Exception e) {
            Log.d("connect", e.toString());
        }
        return 0;
    }


    private void startReadThread() {
        Log.d("startReceiveThread", "Starting receive Thread");
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }

    /**
     * Clears isConnected directly when no receive thread exists or when it has already ended;
     * otherwise it interrupts the live thread.
     */
    private int stopReceiveThread() {
        if (receiveThread == null) isConnected = false;
        else {
            if (receiveThread.isAlive()) {
                receiveThread.interrupt();
                while (receiveThread.isAlive() && !receiveThread.isInterrupted())
                    try {
                        receiveThread.join(100);
                    } catch (Exception e) {
                        Log.d("Disconnect", e.toString());
                    }
            }
            else
                isConnected = false;
        }

        return 0;
    }

    /**
     * Reads lines until the stream ends or readLine throws. Empty lines are skipped, and only
     * lines starting with "DX de" go to parse; a line that parse rejects with null is dropped
     * without a message.
     */
    private class ReceiveThread extends Thread {

        @Override
        public void run() {

            try {
                String st = in.readLine();
                while (st != null) {
                    if (st.length() == 0) {
                        st = in.readLine();
                        continue;
                    }
                    st = st.substring(0, st.length());
                    if (st.startsWith("DX de")) {
                        DXCStation station = parse(st);
                        if(station!=null){
                            addStation(station);
                            sendMessageDataChanged(DATA_CHANGED);
                        }
                    }
                    st = in.readLine();
                }
            } catch (Exception e) {
                String text = e.toString();
                Log.d("ReadThread", "Exception" + text);
            }
            // Reached after a normal end of stream and after an exception alike, so the Handler is
            // told of the disconnect in both cases.
            sendMessageDisconnected();
            isConnected = false;

        }
    }
}
