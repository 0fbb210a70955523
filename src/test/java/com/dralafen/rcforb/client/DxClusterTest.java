/*
 * Drives the DX cluster tab against the fake cluster and the fake station. It checks that a
 * callsign is required and that a failed connect is reported. With an empty cluster setting the
 * built-in cluster is used, and its spots fill the list with parsed columns. It then covers the
 * band and mode filter dialogs and their saved settings, tuning the radio and the rotator from a
 * spot, and the 100-spot limit. The adapter shows a copy of the static DXListFragment.stationList,
 * made on another thread, so each check waits until the two agree.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralafen.rcforb.client.objects.DXCStation;
import com.dralafen.rcforb.client.uiobjects.DXCArrayAdapter;
import com.dralafen.rcforb.client.uiobjects.DXCFilterBandDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DxClusterTest extends AppTest {

    @Test
    public void listsFiltersAndTunesToSpots() {
        start();
        connect(); // own locator JO62QM from the station list
        View v = activity.dxListFragment.getView();
        ListView lv = (ListView) v.findViewById(R.id.DXClusterLV);
        DXCArrayAdapter adapter = (DXCArrayAdapter) lv.getAdapter();
        View connectButton = v.findViewById(R.id.connect_button);

        // no callsign: the setup dialog and no connection
        connectButton.performClick();
        AlertDialog need = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // No callsign has been saved yet, so connecting stops at this dialog.
        assertEquals("You must setup your callsign !", shadowOf(need).getMessage().toString());
        need.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the cluster of the settings (nothing listens on 8001), then the built-in one
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes at once, so the next click reads the new callsign and cluster.
        prefs.edit().putString("station_callsign", "XX9TST").putString("dxcluster_list", "localhost:8001").commit();
        connectButton.performClick();
        waitFor("failed connect", () -> ShadowToast.showedToast("Can't connect to Server!"));
        // An empty cluster setting sends the connect to the built-in cluster, as the toast below
        // confirms.
        prefs.edit().putString("dxcluster_list", "").commit();
        connectButton.performClick();
        // the list shows the filter's copy of the spots, made on another thread: wait until it holds all
        waitFor("sh/fdx spots", () -> adapter.getCount() >= 20 && adapter.getCount() == DXListFragment.stationList.size());
        assertTrue(ShadowToast.showedToast("Connected to dxcluster.example"));
        // The cluster receives exactly the callsign, then a request for 20 spots.
        assertEquals(Arrays.asList("XX9TST", "sh/fdx 20"), cluster.getReceived());

        // a new spot comes first in the list, with its columns, country, band, mode and azimuth
        cluster.sendToAll("DX de HA5AB:       7012.0 JA1QRZ       CW 559 up 1                    0534Z JN97");
        waitFor("new spot", () -> adapter.getItem(0).callsign.equals("JA1QRZ") && adapter.getItem(0).time.equals("05:34"));
        DXCStation ja = adapter.getItem(0);
        // 7012.0 kHz falls in the 40m band.
        assertEquals("40m", ja.bandString);
        View row = adapter.getView(0, null, lv);
        int[] ids = {R.id.station_call, R.id.station_spotter, R.id.station_frequency, R.id.station_zulu, R.id.station_comment,
                R.id.station_country, R.id.station_continent, R.id.station_mode, R.id.station_azimuth, R.id.station_locator};
        // The country column gives the spotted station's country, then the spotter's.
        String[] shown = {"JA1QRZ", "HA5AB", "7012.0", "05:34", "CW 559 up 1", "Japan<->Hungary", "AS", "CW", "42\u00B0", "JN97"};
        for (int k = 0; k < ids.length; k++) {
            assertEquals(shown[k], ((TextView) row.findViewById(ids[k])).getText().toString());
        }

        // band and mode dialogs: only 20 m and 40m, only CW
        v.findViewById(R.id.filterBandButton).performClick();
        // Clicks toggle the group boxes first, then single bands, then OK, which saves the choice.
        View bands = dialog("dialogFilterBand");
        for (int id : new int[] {R.id.band_filter_checkBox_ALLHF, R.id.band_filter_checkBox_ALLVHF, R.id.band_filter_checkBox_ALLUHF,
                R.id.band_filter_checkBox_20m, R.id.band_filter_checkBox_40m, R.id.band_filter_checkBox_2190m, R.id.band_filter_OK_button}) {
            bands.findViewById(id).performClick();
        }
        // a new band dialog, as after a restart, shows the bands as saved: 2190m on under HF off
        DXCFilterBandDialog saved = DXCFilterBandDialog.newInstance(2);
        saved.show(activity.getSupportFragmentManager(), "saved");
        idle();
        assertTrue(((CheckBox) saved.getView().findViewById(R.id.band_filter_checkBox_2190m)).isChecked());
        saved.dismiss();
        v.findViewById(R.id.filterModeButton).performClick();
        View modes = dialog("dialogFilterMode");
        for (int id : new int[] {R.id.mode_filter_checkBox_SSB, R.id.mode_filter_checkBox_DIGITAL, R.id.mode_filter_checkBox_OTHER,
                R.id.mode_filter_OK_button}) {
            modes.findViewById(id).performClick();
        }
        SharedPreferences filter = activity.getSharedPreferences("FilterProperties", 0);
        // Both filters are saved as strings of name=true or name=false pairs.
        assertTrue(filter.getString("bands", "").contains("20m=true"));
        assertTrue(filter.getString("bands", "").contains("17m=false"));
        assertTrue(filter.getString("modes", "").contains("CW=true"));
        assertTrue(filter.getString("modes", "").contains("SSB=false"));
        View filterButton = v.findViewById(R.id.filterButton);
        filterButton.performClick();
        // Only these two calls may remain, so every other spot from the cluster lies outside the
        // chosen bands or modes.
        waitFor("filtered", () -> calls(adapter).equals(new HashSet<>(Arrays.asList("JA1QRZ", "KH6ABC"))));
        // A second press removes the filter, and the full list returns.
        filterButton.performClick();
        waitFor("unfiltered", () -> adapter.getCount() > 2 && adapter.getCount() == DXListFragment.stationList.size());

        // tapping a spot tunes the radio and fills the angle box; the spots take colours from the distance
        int i = indexOf(adapter, "JA1QRZ");
        lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
        EditText angle = (EditText) v.findViewById(R.id.dxClusterRotatorAngleeditText);
        assertEquals("41", angle.getText().toString());
        // The spot's 7012.0 kHz reaches the station as 7012000 Hz, along with the spot's mode.
        waitFor("tuned", () -> station.getFrequency() == 7012000 && "CW".equals(station.getDropdown("Mode")));
        TextView frequency = (TextView) v.findViewById(R.id.dxClusterFrequency);
        TextView mode = (TextView) v.findViewById(R.id.dxClusterMode);
        // The DX tab uses the same frequency format as the radio tab's LCD.
        String lcd = activity.radioControlFragment.freqtostring(7012000);
        waitFor("DX tab", () -> frequency.getText().toString().equals(lcd) && mode.getText().toString().equals("CW"));
        assertEquals(0xFFFF5E00, frequencyColor(adapter, lv, "JA1QRZ"));
        assertEquals(0xFFF0DB00, frequencyColor(adapter, lv, "PY2ABC"));
        assertEquals(0xFF009705, frequencyColor(adapter, lv, "KH6ABC"));

        // Go turns the rotator to the angle, clamped to 0..360
        View go = v.findViewById(R.id.rotatorGoButton);
        go.performClick();
        waitFor("bearing 41", () -> station.getBearing() == 41);
        // 400 is written back as 360 and -5 as 0 before the bearing is sent.
        angle.setText("400");
        go.performClick();
        assertEquals("360", angle.getText().toString());
        waitFor("bearing 360", () -> station.getBearing() == 360);
        angle.setText("-5");
        go.performClick();
        assertEquals("0", angle.getText().toString());
        waitFor("bearing 0", () -> station.getBearing() == 0);
        angle.setText("");
        go.performClick(); // an empty angle turns nothing

        // at most 100 spots
        String line = "DX de DL1ABC:     14005.0 KH6ABC       CW 599 tnx QSO                 0725Z JO31";
        for (int k = 1; k <= 100; k++) {
            // %04d turns 1…100 into XX0001…XX0100, so the newest spot, XX0100, must come first.
            cluster.sendToAll(line.replace("KH6ABC", String.format("XX%04d", k)));
        }
        waitFor("100 spots", () -> adapter.getCount() == 100 && adapter.getItem(0).callsign.equals("XX0100"));
        // The static list is capped at 100 as well as the adapter.
        assertEquals(100, DXListFragment.stationList.size());

        // a spot cut before its time's end (72 characters) comes without a time, and the link stays up
        cluster.sendToAll(line.replace("KH6ABC", "XX0101").substring(0, 72));
        cluster.sendToAll(line.replace("KH6ABC", "XX0102"));
        // XX0102 arriving after the cut line shows that the link kept reading.
        waitFor("both spots", () -> adapter.getItem(0).callsign.equals("XX0102") && adapter.getItem(1).callsign.equals("XX0101"));
        assertEquals(null, adapter.getItem(1).time);
    }

    private View dialog(String tag) {
        // Idling lets the button's fragment transaction run, so the dialog is attached and its
        // view exists.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static Set<String> calls(DXCArrayAdapter adapter) {
        // A set, so the filtered check ignores order and repeated calls.
        Set<String> calls = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            calls.add(adapter.getItem(i).callsign);
        }
        return calls;
    }

    private static int indexOf(DXCArrayAdapter adapter, String call) {
        // The call must be in the list; the scan stops only on a match.
        int i = 0;
        while (!adapter.getItem(i).callsign.equals(call)) i++;
        return i;
    }

    private static int frequencyColor(DXCArrayAdapter adapter, ListView lv, String call) {
        // A fresh row is built for the spot, and the frequency text's colour is read from it.
        View row = adapter.getView(indexOf(adapter, call), null, lv);
        return ((TextView) row.findViewById(R.id.station_frequency)).getCurrentTextColor();
    }
}
