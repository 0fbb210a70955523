/*
 * List adapter that shows DX cluster spots, one row per DXCStation, and narrows them by band and
 * mode. The full list passed in stays in dxcStations. BandFilter builds a subset from it on a
 * worker thread, and publishResults swaps that subset into filteredDxcStations, which getCount,
 * getItem and getView read. Filtering never changes the full list, so an empty constraint brings
 * every spot back.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.DXCStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DXCArrayAdapter extends ArrayAdapter<DXCStation> {
  private static final String tag = "CountryArrayAdapter";
  private BandFilter mFilter = new BandFilter();
  private Context context;
  /**
   * The same list object the base ArrayAdapter received; filtering reads it but never changes it.
   */
  private List<DXCStation> dxcStations;
  /**
   * Starts as the same list as dxcStations, so every spot shows until a filter result replaces it.
   */
  private List<DXCStation> filteredDxcStations;
  private TextView stationCall;
  private TextView stationSpotter;
  private TextView stationAzimuth;
  private TextView stationFrequency;
  private TextView stationLocator;
  private TextView stationComment;
  private TextView stationCountry;
  private TextView stationMode;
  private TextView stationContinent;

  public DXCArrayAdapter(Context context, int textViewResourceId,
      List<DXCStation> objects) {
    super(context, textViewResourceId, objects);
    this.context = context;
    this.dxcStations = objects;
    this.filteredDxcStations = objects;
  }

  @Override
  public int getCount() {
    // Counts only the visible subset, not the full list.
    return filteredDxcStations != null ? filteredDxcStations.size() : 0;
  }

  @Override
  public DXCStation getItem(int index) {
    return filteredDxcStations.get(index);
  }

  @Override
  public Filter getFilter() {
    return mFilter;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // convertView is a recycled row; inflating only when it is null keeps one layout per visible
    // row.
    if (row == null) {
      Log.d(tag, "Starting XML Row Inflation ... ");
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.station_listitem, parent, false);
      Log.d(tag, "Successfully completed XML Row Inflation!");
    }

    // Get item
    DXCStation station = getItem(position);
    TextView stationZulu = (TextView) row.findViewById(R.id.station_zulu);
    Typeface tf = Typeface.createFromAsset(context.getAssets(),
        "fonts/radioland.ttf");
    stationCall = (TextView) row.findViewById(R.id.station_call);
    stationSpotter = (TextView) row.findViewById(R.id.station_spotter);
    stationFrequency = (TextView) row.findViewById(R.id.station_frequency);
    stationFrequency.setTypeface(tf);
    stationLocator = (TextView) row.findViewById(R.id.station_locator);
    stationComment = (TextView) row.findViewById(R.id.station_comment);
    stationCountry = (TextView) row.findViewById(R.id.station_country);
    stationMode = (TextView) row.findViewById(R.id.station_mode);
    stationContinent = (TextView) row.findViewById(R.id.station_continent);
    stationAzimuth = (TextView) row.findViewById(R.id.station_azimuth);

    stationMode.setTypeface(tf);

    stationZulu.setText(station.time);
    stationCall.setText(station.callsign);
    stationSpotter.setText(station.spotter);
    stationFrequency.setText(station.frequency);
    // The colour string goes through Color.parseColor; without one, the text takes the call sign's
    // plain colour, not one left from the row's earlier spot.
    if(station.frequencyColor!=null)
      stationFrequency.setTextColor(Color.parseColor(station.frequencyColor));
    else
      stationFrequency.setTextColor(stationCall.getTextColors());
    stationLocator.setText(station.locator);
    stationComment.setText(station.comment);
    // USB and LSB, in any letter case, both show as SSB; other modes appear as given.
    if(station.mode.toLowerCase().equals("lsb") || station.mode.toLowerCase().equals("usb"))
      stationMode.setText("SSB");
    else
      stationMode.setText(station.mode);
    stationContinent.setText(station.continent);
    // Shows the spot country and the spotter country joined by "<->".
    stationCountry.setText(station.country + "<->" + station.spotterCountry);
    // Azimuth is rounded to whole degrees, so 123.6 shows as 124°.
    stationAzimuth.setText(Math.round(station.azimuth) + "\u00B0");

    return row;
  }

  /**
   * Keeps a spot only when its band and its mode both map to true in the constraint; the keys come
   * from the lowercased constraint.
   */
  private class BandFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

      HashMap<String, Boolean> filters = new HashMap<String, Boolean>();

      List<DXCStation> list = dxcStations;
      int count = list.size();

      final ArrayList<DXCStation> nlist = new ArrayList<DXCStation>(count);

      FilterResults results = new FilterResults();

      // A null constraint leaves nlist empty, so no spot is shown.
      if (constraint != null) {

        String filterString = constraint.toString().toLowerCase();
        if (filterString != null && !filterString.isEmpty()) {

          // constraint has the form "key=true;key=false;..." with band and mode keys
          String[] filterStrings = filterString.split(";");
          // Each entry is expected to be key=value: "40m=true" stores 40m mapped to true, and a
          // repeated key keeps its last value.
          for (int i = 0; i < filterStrings.length; i++) {
            String[] singleBand = filterStrings[i].split("=");
            filters.put(singleBand[0], Boolean.parseBoolean(singleBand[1]));
          }

          for (int i = 0; i < count; i++) {

            DXCStation spot = list.get(i);

            String bandString = spot.bandString;

            // The spot's bandString is used as is against lowercased keys, so a band matches only
            // if its bandString is lowercase too.
            Boolean isBandMatching = filters.get(spot.bandString);

            String mode;
            // Only the exact strings USB and LSB become ssb here; every other mode is lowercased,
            // so CW becomes cw.
            if (spot.mode.equals("USB") || spot.mode.equals("LSB"))
              mode = "ssb";
            else
              mode = spot.mode.toLowerCase();
            // Spots whose mode Calculations could not tell ("unknown") go under the OTHER box.
            if (mode.equals("unknown"))
              mode = "other";
            Boolean isModeMatching = false;
            isModeMatching = filters.get(mode);

            // A band or mode missing from the constraint gives null and drops the spot, just as
            // false does.
            if (isBandMatching != null && isModeMatching != null) {
              if (isBandMatching.booleanValue()
                  && isModeMatching.booleanValue())
                nlist.add(list.get(i));
            }

          }

        } else {

          // An empty constraint copies every spot, which clears the filter.
          for (int i = 0; i < count; i++) {

            DXCStation station = list.get(i);
            nlist.add(list.get(i));

          }
        }
      }

      results.values = nlist;
      results.count = nlist.size();

      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint,
                                  FilterResults results) {
      // Runs on the UI thread; replacing the visible list and notifying redraws the view with the
      // subset.
      filteredDxcStations = (ArrayList<DXCStation>) results.values;
      notifyDataSetChanged();
    }

  }

}
