/*
 * Covers connecting to a station from the remote list. It checks a normal connect and what the
 * radio tab then shows, and the setup prompt and settings screen when no user is stored. It also
 * covers connecting through the context menu, switching to a station nothing listens on, and a
 * rejected password. One test drives RemoteHamClient on its own to check that a line split across
 * two reads is joined. The helpers look up a station's row object, read a view's text and compute
 * the lower-case hex MD5 sent in the login line.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dralafen.rcforb.client.clients.RemoteHamClient;
import com.dralafen.rcforb.client.objects.RemoteStation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ConnectTest extends AppTest {

    @Test
    public void connectsToTheStationAndShowsItsRadio() throws Exception {
        start();
        View radio = activity.radioControlFragment.getView();
        radio.findViewById(R.id.editRemoteMode).performClick(); // no modes before connecting: nothing opens
        connect();
        // The LCD shows 14074000 Hz as "14.074.00".
        waitFor("LCD", () -> text(radio, R.id.editRemoteFrequency).equals("14.074.00"));
        assertTrue(ShadowToast.showedToast("Connected to localhost"));
        // The login line is "login", the user name and the MD5 of the password in hex.
        assertTrue(station.getReceived().contains("login test " + md5("secret")));
        waitFor("audio link", () -> station.getAudioClientCount() == 1);
        // A successful connect moves the action bar to navigation index 1.
        assertEquals(1, MainActivity.actionBar.getSelectedNavigationIndex());
        assertTrue(remote(STATION).isConnected);

        assertEquals("Yaesu FT-991A", text(radio, R.id.textRemoteTXName));
        assertEquals("USB", text(radio, R.id.editRemoteMode));
        // meterText is private and read by reflection; the pattern accepts readings such as "S5"
        // or "S9+10".
        assertTrue(((String) ReflectionHelpers.getField(radio.findViewById(R.id.meterView), "meterText")).matches("S9?\\+?\\d+"));
        assertTrue(((GridView) radio.findViewById(R.id.gridview)).getAdapter().getCount() > 0);
        assertTrue(((ViewGroup) radio.findViewById(R.id.sliders_linear_layout)).getChildCount() > 0);
        assertTrue(((ViewGroup) radio.findViewById(R.id.spinners_linear_layout)).getChildCount() > 0);
        for (int id : new int[]{R.id.editRemoteFrequency, R.id.spinnerBand, R.id.bigPttButton}) {
            assertTrue(radio.findViewById(id).isEnabled());
        }
    }

    @Test
    public void settingsStoreTheSixKeysAndSetupRequiredOpensThem() throws Exception {
        start();
        // With no user stored, tapping a station opens the setup dialog instead of connecting.
        tapStation(STATION);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setup Required", shadowOf(setup).getTitle().toString());
        assertEquals("You must setup a user name and password!", shadowOf(setup).getMessage().toString());
        assertFalse(remote(STATION).isConnected);
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click run, so the settings intent has been started before it is
        // read.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the very intent the dialog started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        String[][] texts = {{"dralafen_username", "Op2"}, {"dralafen_password", "secret2"},
                {"station_callsign", "XX0ME"}, {"dxcluster_list", "dxcluster.example:8000"}};
        for (String[] t : texts) {
            ((EditTextPreference) settings.findPreference(t[0])).setText(t[1]);
        }
        ((CheckBoxPreference) settings.findPreference("other_keep_screen_on")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("other_auto_ptt_test")).setChecked(true);
        // finish ends the screen; each value must already be in the default shared preferences,
        // which the loop below reads back.
        settings.finish();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        for (String[] t : texts) {
            assertEquals(t[1], prefs.getString(t[0], null));
        }
        assertTrue(prefs.getBoolean("other_keep_screen_on", false) && prefs.getBoolean("other_auto_ptt_test", false));

        // The stored name "Op2" goes out lower-cased as "op2", as "Test" does in the next test.
        String login = "login op2 " + md5("secret2");
        tapStation(STATION);
        waitFor("login as op2", () -> station.getReceived().contains(login));
    }

    @Test
    public void contextMenuConnectsAnotherStationDisconnectsFirstAndErrorsShow() throws Exception {
        start();
        setUser("Test", "secret");
        String login = "login test " + md5("secret");
        RemoteListTest.contextMenu(stationList(), position(STATION), "Connect to remote");
        // Both the control link and the audio link must be up, and the login and toast seen,
        // before the connection counts as done.
        waitFor("logged in", () -> station.getClientCount() == 1 && station.getAudioClientCount() == 1
                && station.getReceived().contains(login) && ShadowToast.showedToast("Connected to localhost"));
        assertTrue(remote(STATION).isConnected);

        // Returns to the remote list so another station can be tapped.
        activity.showRemotes(null);
        tapStation(DOWN_STATION);
        // Choosing a second station first drops both links to the connected one.
        waitFor("first station left", () -> station.getClientCount() == 0 && station.getAudioClientCount() == 0);
        waitFor("no server", () -> ShadowToast.showedToast("Can't connect to Server!"));
        assertFalse(remote(DOWN_STATION).isConnected || remote(STATION).isConnected);

        setUser("Test", "wrong");
        tapStation(STATION);
        // String.valueOf lets the check run while the latest dialog still has no title.
        waitFor("auth message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Remote information".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Wrong user name or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLineSplitAcrossTwoReadsArrivesWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Only the client and the raw socket are used; no activity is involved.
            RemoteHamClient rc = new RemoteHamClient(null, null, "localhost", server.getLocalPort());
            assertEquals(0, rc.connect());
            try (Socket peer = server.accept()) {
                rc.startReceiveThread();
                InputStream inp = ReflectionHelpers.getField(rc, "inp");
                peer.getOutputStream().write("post::radio::Yaesu ".getBytes(StandardCharsets.US_ASCII));
                // Waiting until the stream has nothing buffered means the first part has been
                // read, so the second write arrives in a separate read.
                waitFor("first part read", () -> {
                    try {
                        return inp.available() == 0;
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                peer.getOutputStream().write("FT-991A\n".getBytes(StandardCharsets.US_ASCII));
                // The radio name is set only once the two parts are joined into one line.
                waitFor("radio name", () -> "Yaesu FT-991A".equals(rc.RemoteState().radio_name));
                rc.disconnect();
            }
        }
    }

    private RemoteStation remote(String serverName) {
        // The station's row object is the list adapter's item at the station's position.
        return (RemoteStation) stationList().getAdapter().getItem(position(serverName));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String md5(String s) throws Exception {
        // BigInteger(1, …) treats the digest as positive, and %032x pads it to 32 hex digits,
        // keeping leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }
}
