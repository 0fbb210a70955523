/*
 * Adapts a list of RemoteStation objects to list rows and supports text filtering. It keeps two
 * list references: the full list for filtering and the filtered list, which getCount, getItem and
 * unMarkIsConnected use. Both start as the constructor's list. ItemFilter always builds its
 * matches from the full list, and publishResults swaps the filtered reference and notifies the
 * view. getView inflates one of two layouts, depending on isLocal, and fills the text fields. It
 * picks a background colour from the online, canTransmit and isLocal fields, and makes connected
 * rows flash.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.RemoteStation;

import java.util.ArrayList;
import java.util.List;

public class RemoteStationArrayAdapter extends ArrayAdapter<RemoteStation> implements
        Filterable {
    private static final String tag = "CountryArrayAdapter1";
    private Context context;
    /**
     * The unfiltered source for every search; the same list object is also handed to the
     * superclass.
     */
    private List<RemoteStation> remoteStations;
    /**
     * What the list view actually shows. Until a filter publishes, it is the very same list object
     * as remoteStations, so every station appears.
     */
    private List<RemoteStation> filteredRemoteStations;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * These row views are fields reassigned on each getView call; they only ever refer to the row
     * bound most recently.
     */
    private TextView stationServerName;
    private TextView stationRadioName;
    private TextView stationCountry;
    private TextView stationCity;
    private TextView stationState;
    private TextView stationMessage;

    public RemoteStationArrayAdapter(Context context, int textViewResourceId,
                                     List<RemoteStation> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        remoteStations = objects;
        filteredRemoteStations = objects;
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so the list view sees only the current matches.
        return filteredRemoteStations.size();
    }

    @Override
    public RemoteStation getItem(int index) {
        // An index outside the filtered list, for example after a filter has shrunk it, yields
        // null and a log entry instead of an exception.
        RemoteStation station = null;
        try {
            station = filteredRemoteStations.get(index);
        } catch (Exception ex) {
            // We may not have any stations right yet.
            Log.d("getItem", ex.toString());
        }
        return station;
    }

    public void unMarkIsConnected(){
        // Only stations in the current filtered list are cleared; stations hidden by the filter
        // keep their flag. Nothing calls notifyDataSetChanged here, so visible rows keep flashing
        // until the list is next redrawn.
        int len = filteredRemoteStations.size();
        //Nuke all the isConnected flags as they are no longer relevant.
        for (int i = 0; i < len; i++) {
            filteredRemoteStations.get(i).isConnected = false;
        }
    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned every time, so its results always land on this
        // adapter.
        return mFilter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final RemoteStation station = getItem(position);

        // A recycled row is reused only for a remote station. For a local station, whatever this
        // step produces is replaced by the fresh inflate just below.
        if (row == null || !station.isLocal) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.remote_station_list_item, parent,
                    false);
        }

        // Overide the row view based on whether it is a local or remote.
        if (station.isLocal) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Local stations always get a newly inflated local layout and never a recycled view.
            row = inflater.inflate(R.layout.remote_station_list_item_local,
                    parent, false);
        }

        if (station != null) {

            stationServerName = (TextView) row
                    .findViewById(R.id.station_server_name);
            stationServerName.setText(station.serverName);

            stationRadioName = (TextView) row
                    .findViewById(R.id.station_radio_name);
            if (station.radioName != null) {
                stationRadioName.setText(station.radioName);
            }

            stationCountry = (TextView) row.findViewById(R.id.station_country);
            if (station.country != null) {
                stationCountry.setText(station.country);
            }

            stationCity = (TextView) row.findViewById(R.id.station_city);
            if (station.city != null) {
                stationCity.setText(station.city);
            }

            stationState = (TextView) row.findViewById(R.id.station_state);
            if (station.state != null) {
                stationState.setText(station.state);
            }

            stationMessage = (TextView) row.findViewById(R.id.station_message);
            if (station.message != null) {
                // Long messages are cut to 150 characters: a 400-character message shows its first
                // 150, and a 90-character one shows whole.
                stationMessage.setText(station.message.substring(0,
                        Math.min(station.message.length(), 150)));
            } else {
                // Clearing the field keeps a recycled row from showing the previous station's
                // message.
                stationMessage.setText("");
            }

            // Set the background color as if the station is offline.
            String bgColor = "#fffffc9e";
            // Colour precedence follows the order of these checks. A station starts with the
            // offline colour; online wins over offline, canTransmit "1" wins over online, and
            // isLocal resets everything to the offline colour. For example, a remote station with
            // online "TRUE" and canTransmit "1" gets the transmit colour, since the comparisons
            // ignore case.
            if (station.online != null && station.online.toLowerCase().equals("true")) {
                bgColor = "#ffe8ffd8";
            }

            // Set the background color as if the station can TX.
            if (station.canTransmit != null && station.canTransmit.toLowerCase().equals("1")) {
                bgColor = "#ffffecd8";
            }

            if(station.isLocal){
                bgColor = "#fffffc9e";
            }

            LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.station_ll);
            linearLayout.setBackgroundColor(Color.parseColor(bgColor));

            // A connected row's plain background is replaced by a looping animation: 1000 ms in
            // the row's own colour, then 500 ms white, repeating.
            if (station.isConnected) {

                final AnimationDrawable drawable = new AnimationDrawable();
                final Handler handler = new Handler();

                // Initially set the current background drawable as a frame
                // transition in the animation
                drawable.addFrame(new ColorDrawable(Color.parseColor(bgColor)), 1000);
                drawable.addFrame(new ColorDrawable(Color.WHITE), 500);
                drawable.setOneShot(false); // Keep repeating
                linearLayout.setBackgroundDrawable(drawable);

                // A new Handler, bound to the thread running getView, defers start() by 100 ms, so
                // the animation starts only after the row has been returned to the list.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        drawable.start();
                    }
                }, 100);

            }

        } else {
            Log.d("ArrayAdapter", "Station is null");
        }

        return row;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is case-insensitive. An empty constraint matches every station, because any
            // string contains "".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always searching the full list, not the previous matches, lets a shorter query widen
            // the results again.
            final List<RemoteStation> list = remoteStations;

            int count = list.size();
            final ArrayList<RemoteStation> nlist = new ArrayList<RemoteStation>(
                    count);

            String filterableString;

            for (int i = 0; i < count; i++) {

                RemoteStation remoteStation = list.get(i);

                // All searchable fields are joined with spaces into one string. For example, a
                // station with country "Canada" and serverName "Base" matches the query "base".
                filterableString = (remoteStation.country + " "
                        + remoteStation.serverName + " "
                        + remoteStation.location + " "
                        + remoteStation.radioName + " "
                        + remoteStation.city + " " + remoteStation.state);

                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Only the filtered reference is replaced; the full list is untouched, so later
            // searches still see every station. An empty search shows the full list itself again,
            // so stations added or removed later (refresh, favourites) show too.
            filteredRemoteStations = constraint.length() == 0 ? remoteStations
                    : (ArrayList<RemoteStation>) results.values;
            notifyDataSetChanged();
        }

    }

}
