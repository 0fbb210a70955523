/*
 * Checks the DX cluster rules against the fake cluster and against plain inputs. The client cuts
 * spot lines at fixed columns and drops some lines. Calculations maps a frequency in hertz to a
 * band and mode, a callsign to its DXCC country, and a Maidenhead locator to coordinates and
 * bearings. DXCArrayAdapter filters spots by band and mode. The cluster test connects and logs the
 * client in before it pushes its own lines, and countryOfACallsign loads the DXCC table with
 * createDXCCList before any lookup.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dralafen.rcforb.client.clients.DxClusterClient;
import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.objects.DXCStation;
import com.dralafen.rcforb.client.objects.Point;
import com.dralafen.rcforb.client.uiobjects.DXCArrayAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DxRulesTest extends AppTest {

    @Test
    public void clusterLinesAreCutAtTheirColumns() {
        List<DXCStation> spots = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose arg1 is 2 are kept, and their obj is cast to a spot; any
                // other message from the client is ignored.
                if (msg.arg1 == 2) spots.add((DXCStation) msg.obj);
            }
        };
        DxClusterClient client = new DxClusterClient(handler, RuntimeEnvironment.getApplication());
        // The own locator is set before connecting; the first spot's azimuth of 57.7 below is
        // computed from it.
        client.setLocator("JO62QM");
        assertEquals(0, client.connect("dxcluster.example", 8000));
        client.initialize("XX9TST");
        // Waits for at least 20 spots sent after login so the lines pushed below come later; they
        // are then picked out by their spotter DL1XX rather than by position.
        waitFor("sh/fdx spots", () -> spots.size() >= 20);
        cluster.sendToAll("DX de DL1XX:       1824.5 UA9ACA       CW 579 long path?              0412Z JO62");
        cluster.sendToAll("DX de DL1XX:      21025.0 G4XYZ        CW                             1200Z"); // no locator
        cluster.sendToAll("DX de DL1XX:      14025.0 G4XYZ"); // shorter than the comment column
        cluster.sendToAll("DX de:DL1XX       14025.0 G4XYZ        CW                             1200Z JO62"); // colon before column 6
        cluster.sendToAll("DX de DL1XX       14025.0 G4XYZ        CW                             1200Z JO62"); // no colon
        cluster.sendToAll("DX de DL1XX:      28025.0 XX1END       CW                             1200Z JO62");
        // Lines go out in order, so once XX1END, the last line sent, has arrived, every earlier
        // line has been either parsed or dropped.
        waitFor("last line", () -> spots.get(spots.size() - 1).callsign.equals("XX1END"));
        List<DXCStation> mine = new ArrayList<>();
        for (DXCStation spot : spots) {
            if ("DL1XX".equals(spot.spotter)) mine.add(spot);
        }
        // Three of the six lines survive: the full one, the one without a locator and the XX1END
        // one; the short line and the two with a misplaced or missing colon are dropped.
        assertEquals(3, mine.size());
        DXCStation s = mine.get(0);
        assertEquals("1824.5", s.frequency);
        // The frequency column is kilohertz kept as text, while frequencyInt is hertz: 1824.5
        // times 1000 gives 1824500.
        assertEquals(1824500, s.frequencyInt);
        assertEquals("UA9ACA", s.callsign);
        assertEquals("CW 579 long path?", s.comment);
        assertEquals("04:12", s.time);
        assertEquals("JO62", s.locator);
        assertEquals("160m", s.bandString);
        assertEquals("CW", s.mode);
        assertEquals("Asiatic Russia", s.country);
        assertEquals("AS", s.continent);
        assertEquals("Germany", s.spotterCountry);
        assertEquals(57.7, s.azimuth, 0.1);
        // A line without a locator column gets the placeholder ----, and 21025.0 kHz lands in 15m.
        assertEquals("G4XYZ 15m ----", mine.get(1).callsign + " " + mine.get(1).bandString + " " + mine.get(1).locator);
        assertEquals("XX1END 10m JO62", mine.get(2).callsign + " " + mine.get(2).bandString + " " + mine.get(2).locator);
        client.disconnect();
    }

    @Test
    public void bandAndModeFollowTheFrequency() {
        Calculations c = new Calculations();
        // Each row is hertz, expected band label and expected mode; pairs such as 1838999 and
        // 1839000 sit on either side of a mode boundary, and 13000000, outside every band, gives
        // band 0 and mode unknown.
        Object[][] cases = {{137000, "2190m", "CW"}, {1838999, "160m", "CW"}, {1839000, "160m", "DIGITAL"},
                {1841000, "160m", "LSB"}, {5357000, "60m", "unknown"}, {7040999, "40m", "CW"}, {7041000, "40m", "DIGITAL"},
                {7074000, "40m", "LSB"}, {14070999, "20m", "CW"}, {14071000, "20m", "DIGITAL"}, {14195000, "20m", "USB"},
                {21074000, "15m", "DIGITAL"}, {28495000, "10m", "USB"}, {50090000, "6m", "CW"}, {144300000, "2m", "USB"},
                {432200000, "70cm", "unknown"}, {13000000, "0", "unknown"}};
        for (Object[] k : cases) {
            // freq_to_band fills the spot it is given and returns it, so a fresh spot per case
            // keeps results apart.
            DXCStation spot = c.freq_to_band(new DXCStation(), (Integer) k[0]);
            assertEquals("" + k[0], k[1], spot.bandString);
            assertEquals("" + k[0], k[2], spot.mode);
        }
        // The numeric band is the wavelength in metres, so 20m gives 20.0 and 70cm gives 0.7.
        assertEquals(20.0, c.freq_to_band(new DXCStation(), 14074000).band, 0);
        assertEquals(0.7, c.freq_to_band(new DXCStation(), 432200000).band, 0);
    }

    @Test
    public void countryOfACallsign() {
        // The table goes into static state, so the lookups after it are static calls.
        new Calculations().createDXCCList(RuntimeEnvironment.getApplication());
        assertEquals("Germany", Calculations.getCountry("DL1ABC"));
        assertEquals("Germany", Calculations.getCountry("dl1abc"));
        assertEquals("Japan", Calculations.getCountry("JA1QRZ"));
        // An unlisted prefix gives Unknown country., while a call as short as DL gives Wrong
        // call!.
        assertEquals("Unknown country.", Calculations.getCountry("QQ1ABC"));
        assertEquals("Wrong call!", Calculations.getCountry("DL"));
        // the dxcc table: the longest matching prefix wins
        assertEquals("Asiatic Russia", Calculations.getCountryNew("UA9ACA").name);
        assertEquals("European Russia", Calculations.getCountryNew("UA3ABC").name);
        assertEquals("Hawaii", Calculations.getCountryNew("KH6ABC").name);
        assertEquals("United States", Calculations.getCountryNew("K1ABC").name);
        assertEquals("NA", Calculations.getCountryNew("K1ABC").continent);
    }

    @Test
    public void azimuthFromTheOwnLocator() {
        // Worked through the locator grid: J and O give 0 and 50 degrees, 6 and 2 add 12 and 2, Q
        // and M add 16 times 5 and 12 times 2.5 minutes, and the centre of the subsquare adds half
        // of each, giving 13.375 E and 52.520833 N.
        Point me = Calculations.cordinates("jo62qm");
        assertEquals(13.375, me.x, 1e-6);
        assertEquals(52.520833, me.y, 1e-6);
        assertFalse(Calculations.checkLocator("jo62qm"));
        assertFalse(Calculations.checkLocator("JO62Q"));
        // S lies beyond R, the last field letter, and A stands where a digit belongs, so both give
        // null.
        assertNull(Calculations.cordinates("SO62QM"));
        assertNull(Calculations.cordinates("JOA2QM"));
        // the dxcc table counts longitude west-positive: Japan 139.7 E, Hawaii 157.9 W
        DXCStation japan = new DXCStation();
        japan.latitude = 35.7;
        japan.longitude = -139.7;
        // The bearing is taken from the centre of JO62QM to the station's table coordinates.
        Calculations.setAzimuthDxStation(japan, "JO62QM");
        assertEquals(41.6, japan.azimuth, 0.1);
        DXCStation hawaii = new DXCStation();
        hawaii.latitude = 21.3;
        hawaii.longitude = 157.9;
        Calculations.setAzimuthDxStation(hawaii, "JO62QM");
        assertEquals(351.6, hawaii.azimuth, 0.1);
        // Without a usable own locator the azimuth is set to 0, overwriting the 41.6 from before;
        // null and the four-character JO62 both do this.
        Calculations.setAzimuthDxStation(japan, null);
        assertEquals(0, japan.azimuth, 0);
        Calculations.setAzimuthDxStation(hawaii, "JO62");
        assertEquals(0, hawaii.azimuth, 0);
        // With the west-positive convention, -90 in the third argument lies due east of the origin
        // and gives 90; setting only the fourth argument to 10 puts the target due north and gives
        // 0.
        assertEquals(90, Calculations.azimuth(0, 0, -90, 0), 1e-9);
        assertEquals(0, Calculations.azimuth(0, 0, 0, 10), 1e-9);
    }

    @Test
    public void spotsOfUnknownModeShowUnderOther() {
        List<DXCStation> spots = new ArrayList<>();
        DXCStation beacon = new DXCStation("4U1UN", "14100.0", "FN30");
        beacon.bandString = "20m";
        beacon.mode = "unknown";
        DXCStation cw = new DXCStation("G4XYZ", "14025.0", "IO91");
        cw.bandString = "20m";
        cw.mode = "CW";
        spots.add(beacon);
        spots.add(cw);
        DXCArrayAdapter adapter = new DXCArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.station_listitem, spots);
        // The filter string holds band and mode switches separated by semicolons; the beacon's
        // mode unknown counts under OTHER, so it stays while the CW spot is removed. Filter.filter
        // works off the calling thread, so the count is polled.
        adapter.getFilter().filter("20m=true;CW=false;OTHER=true");
        waitFor("filtered", () -> adapter.getCount() == 1);
        assertEquals("4U1UN", adapter.getItem(0).callsign);
    }
}
