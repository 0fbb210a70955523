package com.dralafen.rcforb.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dralafen.rcforb.client.objects.RemoteStation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.ClusterServer;
import standin.FeedServer;
import standin.StationServer;

/**
 * Runs a job as a user does: the stand-in servers up, MainActivity started, the licence accepted
 * with its OK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String STATION = "XX1STA Stand-in Station";
    protected static final String DOWN_STATION = "XX2HIL Hilltop Remote";

    protected FeedServer feed;
    protected StationServer station;
    protected ClusterServer cluster;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        feed = new FeedServer(80);
        station = new StationServer(4525, 4524);
        cluster = new ClusterServer(8000);
    }

    @After
    public void stopStandIns() {
        // The audio link keeps its socket and streams in static fields: a link left open would
        // read and close the next test's.
        if (activity != null && activity.radioControlFragment.isAdded()) activity.radioControlFragment.onApplicationClose();
        if (MainActivity.rc != null && MainActivity.rc.isConnected()) MainActivity.rc.disconnect();
        feed.close();
        station.close();
        cluster.close();
    }

    /** Starts MainActivity, presses the licence dialog's OK and waits for the station list. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (eula != null && eula.isShowing()) {
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("station list", () -> position(STATION) >= 0);
        return activity;
    }

    protected void setUser(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("dralafen_username", user).putString("dralafen_password", password).commit();
    }

    /** Taps the stand-in station as user "Test" and waits until the station has sent its state. */
    protected void connect() {
        setUser("Test", "secret");
        tapStation(STATION);
        // the mode comes after the radio's name, buttons and sliders
        waitFor("radio state", () -> MainActivity.rc != null && MainActivity.rc.RemoteState().radio_name != null
                && ((android.widget.TextView) activity.radioControlFragment.getView().findViewById(R.id.editRemoteMode))
                .getText().length() > 0);
        idle();
    }

    protected ListView stationList() {
        return (ListView) activity.remoteListFragment.getView().findViewById(R.id.RemoteStationsListView);
    }

    protected int position(String serverName) {
        idle();
        ListView lv = stationList();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (serverName.equals(((RemoteStation) lv.getAdapter().getItem(i)).serverName)) return i;
        }
        return -1;
    }

    protected void tapStation(String serverName) {
        ListView lv = stationList();
        int i = position(serverName);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
