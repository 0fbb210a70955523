/*
 * Shows a live list of DX cluster spots, connects to a cluster server in the background, and lets
 * the user filter spots by band and mode and aim a rotator. The host activity pushes radio state
 * in through setFrequency, setMode, setAzimuth, setTx and setLocator. It gets spot taps and
 * bearing requests back through the listener interface. Spots arrive from DxClusterClient as
 * Handler messages, go to the head of a shared static list, are colored by distance from the
 * current frequency and are capped at 100. Filtering is one constraint string built from the band
 * and mode settings and handed to the adapter's filter.
 */
package com.dralafen.rcforb.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralafen.rcforb.client.clients.DxClusterClient;
import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.objects.DXCStation;
import com.dralafen.rcforb.client.uiobjects.DXCArrayAdapter;
import com.dralafen.rcforb.client.uiobjects.DXCFilterBandDialog;
import com.dralafen.rcforb.client.uiobjects.DXCFilterModeDialog;

import java.util.List;

public class DXListFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Set in onAttach and cleared in onDetach; receives spot selections and rotator bearing
     * requests.
     */
    private OnFragmentDXListInteractionListener mListener;
    DxClusterClient dxClusterClient;

    private TextView modeTextView, frequencyTextView;
    private TextView azimuthTextView;
    private EditText angleEditText;
    private Button connectButton;
    Button rotatorGoButton;
    /**
     * Connection target; loadGeneralSettings overwrites host and port before every connect
     * attempt.
     */
    private String ip = "dxcluster.example";
    private int port = 8000;
    private String call;

    private ListView lv;
    private DXCArrayAdapter adapter;

    /**
     * Last radio frequency passed to colorizeSpots, reused to color spots that arrive later; null
     * and 0 until the first setFrequency call.
     */
    private String currFrequency;
    private int currFrequencyInt;

    /**
     * Static, so every instance of this fragment shares it; filled from the client's list in
     * onCreateView and changed in place by addStation and clearSpots.
     */
    static List<DXCStation> stationList;


    /**
     * Default band filter as semicolon-separated key=true pairs with every band enabled; replaced
     * by loadFilter or by the band dialog's result.
     */
    private String bandFilterString = "17m=true;2190m=true;alluhf=true;allhf=true;30m=true;13cm=true;23cm=true;80m=true;2m=true;60m=true;1.25m=true;15m=true;600m=true;allvhf=true;6m=true;70cm=true;40m=true;10m=true;160m=true;12m=true;20m=true;4m=true";
    private String modeFilterString = "OTHER=true;SSB=true;DIGITAL=true;CW=true";

    /**
     * Off by default; while false, mergeFilterStrings yields an empty constraint whatever the band
     * and mode strings hold.
     */
    private boolean isFilterOn = false;

    public static DXListFragment newInstance(int sectionNumber) {
        DXListFragment fragment = new DXListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null) Log.d("DXListFragment", "getActivity is null");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dxcluster, container, false);

        // The client is given this fragment's handler, whose messages add spots, refresh the
        // filter or report a disconnect. It is made once, so a recreated view keeps its link.
        if (dxClusterClient == null) dxClusterClient = new DxClusterClient(handler, getActivity());

        connectButton = (Button) rootView.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while already connected do nothing; this button never disconnects.
                if (!dxClusterClient.isConnected()) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Need setup");

                    // get callsign
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    call = sharedPrefs.getString("station_callsign", "N0CALL");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("You must setup your callsign !")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    // A blank callsign or the default N0CALL blocks the connection and shows the
                    // setup dialog instead.
                    if (call == null || (call.trim().equals("")) || (call.equals("N0CALL"))) {
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        connectButton.setTextColor(Color.parseColor("#0A7B00"));
                    } else {
                        // Host and port are re-read from preferences right before the background
                        // task uses them.
                        loadGeneralSettings();
                        new DxClusterClientStartTask().execute();
                        // The connected color is set before the outcome is known; onPostExecute
                        // resets it if the connection fails.
                        connectButton.setTextColor(Color.parseColor("#45ff18"));
                    }
                }
            }
        });
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/radioland1.ttf");
        frequencyTextView = (TextView) rootView.findViewById(R.id.dxClusterFrequency);
        frequencyTextView.setTypeface(tf);
        modeTextView = (TextView) rootView.findViewById(R.id.dxClusterMode);
        modeTextView.setTypeface(tf);
        azimuthTextView = (TextView) rootView.findViewById(R.id.dxClusterAzimuth);
        azimuthTextView.setTypeface(tf);
        angleEditText = (EditText) rootView.findViewById(R.id.dxClusterRotatorAngleeditText);
        rotatorGoButton = (Button) rootView.findViewById(R.id.rotatorGoButton);
        rotatorGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String angleText = angleEditText.getText().toString();
                int angle;
                try {
                    angle = Integer.valueOf(angleText);
                } catch (NumberFormatException e) {
                    return;
                }
                // The angle is clamped to 0..360 and the field rewritten, so the text later sent
                // to doBearing is in range; for example 400 becomes 360 and -5 becomes 0.
                if (angle > 360) {
                    angle = 360;
                    angleEditText.setText("" + angle);
                }
                if (angle < 0) {
                    angle = 0;
                    angleEditText.setText("" + angle);
                }
                mListener.doBearing(angleEditText.getText().toString());
            }
        });
        // The adapter is built over the same static list that addStation, clearSpots and the
        // colorize methods work on.
        stationList = dxClusterClient.getDxStationsList();
        adapter = new DXCArrayAdapter(getActivity().getApplicationContext(), R.layout.station_listitem, stationList);
        lv = (ListView) rootView.findViewById(R.id.DXClusterLV);
        lv.setAdapter(adapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("List", "Sending message to Activity");
                EditText azymuthEditText = (EditText) rootView.findViewById(R.id.dxClusterRotatorAngleeditText);
                // The row id is used as the adapter index; the spot's azimuth, truncated to an
                // int, goes into the angle field so Go can turn the rotator to it, and the spot
                // itself goes to the host activity.
                if (adapter.getItem((int) id) != null) {
                    azymuthEditText.setText("" + (int) adapter.getItem((int) id).azimuth);
                    mListener.onFragmentDXListInteraction(adapter.getItem((int) id));
                }
            }
        };
        lv.setOnItemClickListener(clickListener);

        //BandFilter settings
        final DialogFragment bandFilterFragment = DXCFilterBandDialog.newInstance(2);
        // Each dialog is created once per view and reused on every click; making this fragment the
        // target with request code 0 routes the dialog's result to onActivityResult.
        bandFilterFragment.setTargetFragment(this, 0);
        final Button bandFilterButton = (Button) rootView.findViewById(R.id.filterBandButton);
        bandFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                bandFilterFragment.show(ft, "dialogFilterBand");
            }
        });
        //ModeFilter settings
        final DialogFragment modeFilterFragment = DXCFilterModeDialog.newInstance(2);
        modeFilterFragment.setTargetFragment(this, 0);
        final Button modeFilterButton = (Button) rootView.findViewById(R.id.filterModeButton);
        modeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                modeFilterFragment.show(ft, "dialogFilterMode");
            }
        });
        //Filter on and off
        final Button filterButton = (Button) rootView.findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling switches all three filter buttons between the off and on colors and
                // reapplies the filter; once off, mergeFilterStrings returns an empty string, so
                // the adapter receives an empty constraint.
                if (isFilterOn) {
                    filterButton.setTextColor(Color.parseColor("#0A7B00"));
                    modeFilterButton.setTextColor(Color.parseColor("#0A7B00"));
                    bandFilterButton.setTextColor(Color.parseColor("#0A7B00"));
                    isFilterOn = false;
                    if (adapter != null) {
                        adapter.getFilter().filter(mergeFilterStrings());
                    }
                } else {
                    filterButton.setTextColor(Color.parseColor("#45ff18"));
                    modeFilterButton.setTextColor(Color.parseColor("#45ff18"));
                    bandFilterButton.setTextColor(Color.parseColor("#45ff18"));
                    isFilterOn = true;
                    if (adapter != null) {
                        adapter.getFilter().filter(mergeFilterStrings());
                    }
                }
            }
        });

        // Runs after the field defaults are set, so filters saved under FilterProperties take
        // precedence over the built-in strings.
        loadFilter();

        return rootView;
    }

    /**
     * Picks a color from the absolute distance between the spot's frequencyInt and the given one,
     * in the same units: under 200, under 1500, under 100000, or farther. For example 14074000
     * against 14073900 differs by 100 and gets the nearest color. The frequency string argument is
     * not used.
     */
    private void colorizeSpot(DXCStation spot, String frequency, int frequencyInt) {
        if (Math.abs(spot.frequencyInt - frequencyInt) < 200) {
            spot.frequencyColor = "#FFFF5E00";
        } else if (Math.abs(spot.frequencyInt - frequencyInt) < 1500) {
            spot.frequencyColor = "#FFF2CA00";
        } else if (Math.abs(spot.frequencyInt - frequencyInt) < 100000) {
            spot.frequencyColor = "#FFF0DB00";
        } else {
            spot.frequencyColor = "#ff009705";
        }
    }

    /**
     * Stores the frequency for spots that arrive later, recolors every spot in place and has the
     * adapter redraw. Synchronized on the fragment, as addStation, updateAzimuths and clearSpots
     * are, so only one of them works on the list at a time.
     */
    private synchronized void colorizeSpots(String frequency, int frequencyInt) {
        currFrequency = frequency;
        currFrequencyInt = frequencyInt;
        for (int i = 0; i < stationList.size(); i++) {
            DXCStation spot = stationList.get(i);
            colorizeSpot(spot, frequency, frequencyInt);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes each spot and the locator to Calculations.setAzimuthDxStation, then redraws; skipped
     * when the list has not been set yet.
     */
    private synchronized void updateAzimuths(String locator) {
        if (stationList != null) {
            for (int i = 0; i < stationList.size(); i++) {
                DXCStation spot = stationList.get(i);
                Calculations.setAzimuthDxStation(spot, locator);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the shared list so spots from an earlier session do not remain after a new
     * connection.
     */
    private synchronized void clearSpots() {
        if (stationList != null) {
            stationList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Besides updating the display, recolors every spot against the new frequency.
     */
    public void setFrequency(String frequency, int frequencyInt) {
        frequencyTextView.setText(frequency);
        colorizeSpots(frequency, frequencyInt);
    }

    public void setMode(String mode) {
        modeTextView.setText(mode);
    }

    public void setAzimuth(String azimuth) {
        azimuthTextView.setText(azimuth);
    }

    /**
     * Any value other than 1 selects the receive colors.
     */
    public void setTx(int istx) {
        if (istx == 1) {
            frequencyTextView.setTextColor(Color.parseColor("#FFFF5E00"));
            modeTextView.setTextColor(Color.parseColor("#FFFF5E00"));
        } else {
            frequencyTextView.setTextColor(Color.parseColor("#ff588d28"));
            modeTextView.setTextColor(Color.parseColor("#ff588d28"));
        }
    }

    /**
     * The azimuth display, angle field and Go button are always hidden or shown together.
     */
    public void enableRotator(boolean enable) {
        if (!enable) {
            azimuthTextView.setVisibility(View.GONE);
            rotatorGoButton.setVisibility(View.GONE);
            angleEditText.setVisibility(View.GONE);

        } else {
            azimuthTextView.setVisibility(View.VISIBLE);
            rotatorGoButton.setVisibility(View.VISIBLE);
            angleEditText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until onCreateView has created the client; after that, the client gets the
     * locator and the current spots are re-aimed.
     */
    public void setLocator(String locator) {
        if (dxClusterClient != null) {
            dxClusterClient.setLocator(locator);
            updateAzimuths(locator);
        }
    }

    /**
     * Only resets the connect button's color; the spot list is kept.
     */
    private void onDisconnected() {
        connectButton.setTextColor(Color.parseColor("#0A7B00"));
    }

    /**
     * Puts the newest spot at the top, colors it against the last frequency set, then drops index
     * 100, the oldest, to keep at most 100 entries: with 100 spots, adding one makes 101 and the
     * former last one goes. The adapter is not notified here.
     */
    private synchronized void addStation(DXCStation s) {
        stationList.add(0, s);
        colorizeSpot(s, currFrequency, currFrequencyInt);
        if (stationList.size() > 100) {
            stationList.remove(100);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the fragment. msg.arg1 selects the action: 1 reapplies the current filter, 2 adds
     * the DXCStation in msg.obj, 3 marks the client disconnected; other values are ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {

            if (msg.arg1 == 1) {
                adapter.getFilter().filter(mergeFilterStrings());
            }
            if (msg.arg1 == 2) {
                addStation((DXCStation) msg.obj);
            }
            if (msg.arg1 == 3) {
                Log.d("Handler", "disconnected!");
                onDisconnected();
            }
        }
    };

    /**
     * Builds the adapter's filter constraint as band pairs, a semicolon, then mode pairs, e.g.
     * 17m=true;...;4m=true;OTHER=true;SSB=true;DIGITAL=true;CW=true. When only one of the two
     * strings has content, that one is returned alone.
     */
    public String mergeFilterStrings() {
        if (!isFilterOn) return "";

        if ((bandFilterString == "" && modeFilterString == "")
                || (bandFilterString == null && modeFilterString == null)) {
            return "";
        } else if (bandFilterString != null && bandFilterString != "") {
            if (modeFilterString != null && modeFilterString != "") {
                return bandFilterString + ";" + modeFilterString;
            } else {
                return bandFilterString;
            }
        } else {
            return modeFilterString;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code, not the request code, tells which dialog answered: 0 carries a new band
        // filter string, 1 a new mode filter string; either way the filter is reapplied at once.
        if (resultCode == DXCFilterBandDialog.REQUEST_CODE) {
            bandFilterString = data.getStringExtra(DXCFilterBandDialog.EDIT_TEXT_BUNDLE_KEY);
            adapter.getFilter().filter(mergeFilterStrings());
        } else if (resultCode == DXCFilterModeDialog.REQUEST_CODE) {
            modeFilterString = data.getStringExtra(DXCFilterModeDialog.EDIT_TEXT_BUNDLE_KEY);
            adapter.getFilter().filter(mergeFilterStrings());
        }
    }

    /**
     * Reads the dxcluster_list preference as host:port and splits it on the colon, so host:7300
     * gives port 7300; an empty value or -1 falls back to the built-in host and port. Always
     * returns 0.
     */
    private int loadGeneralSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String dxcluster_host = prefs.getString("dxcluster_list", "");
        if ((dxcluster_host != null) && (!dxcluster_host.equals("")) && (!dxcluster_host.equals("-1"))) {
            String[] values = dxcluster_host.split(":");
            if (values[0] != null && values[1] != null) {
                this.ip = values[0];
                this.port = Integer.decode(values[1]);
            } else {
                this.ip = "dxcluster.example";
                this.port = 8000;
            }
            Log.d("loadGeneralSettings", "Host = " + dxcluster_host + " ip = " + ip + " port = " + port);
        } else {
            this.ip = "dxcluster.example";
            this.port = 8000;
            Log.d("loadGeneralSettings", "Host = " + dxcluster_host + " ip = " + ip + " port = " + port);
        }
        return 0;
    }

    /**
     * Reads saved band and mode strings from the private FilterProperties preferences; a missing
     * key keeps the current value. Always returns 0.
     */
    public int loadFilter() {
        SharedPreferences settings = getActivity().getSharedPreferences("FilterProperties", Activity.MODE_PRIVATE);
        String bands = settings.getString("bands", null);
        String modes = settings.getString("modes", null);
        if (bands != null) {
            bandFilterString = bands;
        }
        if (modes != null) {
            modeFilterString = modes;
        }
        return 0;
    }

    /**
     * Disconnects only when a connection is open, and does nothing if the view, and with it the
     * client, was never created.
     */
    public void onApplicationClose() {
        if (dxClusterClient != null) {
            if (dxClusterClient.isConnected()) {
                Log.d("onApplicationClose", "RC is connected");
                dxClusterClient.disconnect();
            } else {
                Log.d("onApplicationClose", "RC is not connected");
            }
        }
    }

    /**
     * Connects off the UI thread and hands the result code to onPostExecute through con_res; 0
     * means connected, and only then is the callsign sent through initialize.
     */
    private class DxClusterClientStartTask extends AsyncTask<String, Integer, Long> {
        int con_res;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(String... arg) {
            con_res = dxClusterClient.connect(ip, port);
            if (con_res == 0) {
                dxClusterClient.initialize(call);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread; success clears old spots, failure returns the button to the
            // disconnected color. Nothing is shown once the fragment has left its activity.
            if (getActivity() == null) return;
            if (con_res == 0) {
                Toast.makeText(getActivity(), "Connected to " + ip, Toast.LENGTH_SHORT).show();
                connectButton.setTextColor(Color.parseColor("#45ff18"));
                clearSpots();
            } else {
                connectButton.setTextColor(Color.parseColor("#0A7B00"));
                Toast.makeText(getActivity(), "Can't connect to Server!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException.
            mListener = (OnFragmentDXListInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity: one callback for a tapped spot, one for the bearing text
     * to turn the rotator to.
     */
    public interface OnFragmentDXListInteractionListener {
        void onFragmentDXListInteraction(DXCStation station);

        void doBearing(String val);
    }
}
