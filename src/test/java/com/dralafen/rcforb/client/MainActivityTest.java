/*
 * Drives MainActivity under Robolectric against the fake station and DX cluster: the options menu
 * and its dialogs, disconnecting, an external key used as PTT, the remotes button, phone calls and
 * closing the app. Helpers build the options menu as the app does and pick items by title, find
 * dialog fragments by the tag they were shown under, store PTT settings before start() so the
 * activity loads them, and read the audio player through reflection. Links and state change on
 * other threads, so most checks poll what the station received, such as post::button::TX lines,
 * with waitFor, and idle() runs the main looper after each simulated step.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dralafen.rcforb.client.objects.RemoteStation;
import com.dralafen.rcforb.client.uiobjects.AboutAppDialog;
import com.dralafen.rcforb.client.uiobjects.AudioSettingsDialog;
import com.dralafen.rcforb.client.uiobjects.ExternalPTTDialog;
import com.dralafen.rcforb.client.uiobjects.SetupRecordsDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

public class MainActivityTest extends AppTest {
    /**
     * Every test here uses the headset hook as the external PTT key.
     */
    private static final int KEY = KeyEvent.KEYCODE_HEADSETHOOK;

    /** Opens the options menu as the app builds it and picks the item with this title. */
    private void menu(String title) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled the same way the app fills its own options panel; if no title
        // matches, item stays null, and with duplicate titles the last one wins.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) item = menu.getItem(i);
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // Runs posted work, such as showing a dialog fragment, before the caller checks.
        idle();
    }

    private DialogFragment shown(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is not showing fails here; a tag never used gives null and so a
        // NullPointerException.
        assertTrue(tag, f.getDialog().isShowing());
        return f;
    }

    private static void storePtt(boolean real, boolean enabled) {
        // commit writes synchronously, so the values are in place when start() creates the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("PttButtonProperties", Context.MODE_PRIVATE).edit()
                .putInt("useKeyCode", KEY).putBoolean("actLikeRealPtt", real)
                .putBoolean("enableExternalButton", enabled).commit();
    }

    private static String label() {
        // For the headset hook this gives HEADSETHOOK, the text the External PTT dialog is checked
        // for.
        return KeyEvent.keyCodeToString(KEY).replace("KEYCODE_", "");
    }

    /** The radio fragment's audio link's player. */
    private AudioTrack player() {
        try {
            // rca and track are private, so both are read reflectively; null means the fragment
            // has no audio link yet.
            Field rca = RadioControlFragment.class.getDeclaredField("rca");
            rca.setAccessible(true);
            Object audio = rca.get(activity.radioControlFragment);
            if (audio == null) return null;
            Field track = audio.getClass().getDeclaredField("track");
            track.setAccessible(true);
            return (AudioTrack) track.get(audio);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View radio(int id) {
        return activity.radioControlFragment.getView().findViewById(id);
    }

    private boolean sent(String line) {
        return station.getReceived().contains(line);
    }

    private void key(int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
        idle();
    }

    private void press(int code) {
        key(KeyEvent.ACTION_DOWN, code);
        key(KeyEvent.ACTION_UP, code);
    }

    private void back(Dialog dialog) {
        // A back press, down then up, dismisses the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void optionsMenuOpensSettingsAndDialogs() {
        storePtt(false, false);
        start();

        menu("Settings");
        // Settings starts SettingsActivity rather than showing a dialog, so the next started
        // intent is checked.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu("Audio settings");
        DialogFragment audio = shown("Audio settings");
        assertTrue(audio instanceof AudioSettingsDialog);
        assertTrue(audio.getArguments().containsKey("real_ptt"));
        audio.dismiss();

        menu("External PTT");
        DialogFragment ptt = shown("External PTT");
        assertTrue(ptt instanceof ExternalPTTDialog);
        Bundle args = ptt.getArguments();
        // The dialog gets the stored PTT values as arguments, here the key and both flags saved
        // false by storePtt.
        assertEquals(KEY, args.getInt("useKeyCode"));
        assertFalse(args.getBoolean("real_ptt"));
        assertFalse(args.getBoolean("enable_ptt"));
        assertEquals(label(), ((TextView) ptt.getDialog().findViewById(R.id.pttKeyCode)).getText().toString());
        ptt.dismiss();

        menu("Voice records");
        assertTrue(shown("Voice records") instanceof SetupRecordsDialog);
        shown("Voice records").dismiss();

        menu("About");
        DialogFragment about = shown("About");
        assertTrue(about instanceof AboutAppDialog);
        String text = ((TextView) about.getDialog().findViewById(R.id.aboutText)).getText().toString();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The About text carries the version number, app name, screen size in pixels and the
        // resolution bucket.
        assertTrue(text, text.contains("Version number: 32"));
        assertTrue(text, text.contains("RCForb Client"));
        assertTrue(text, text.contains("width:" + dm.widthPixels + " height:" + dm.heightPixels));
        assertTrue(text, text.contains("Used resolution: normal"));
        about.getDialog().findViewById(R.id.about_app_OK_button).performClick();
        idle();
        // OK closes the dialog by removing its fragment.
        assertFalse(about.isAdded());

        // Disconnect with no station connected changes nothing
        menu("Disconnect");
        assertEquals("Disconnected", ((TextView) radio(R.id.textRemoteName)).getText().toString());
    }

    @Test
    public void disconnectFromTheMenu() {
        start();
        connect();
        // Waiting for the audio link and a filled user list makes the clearing checks below
        // meaningful.
        waitFor("chat and users", () -> station.getAudioClientCount() == 1
                && ((TextView) activity.chatsFragment.getView().findViewById(R.id.usersOnRemotTextView)).length() > 0);
        menu("Disconnect");
        waitFor("station left", () -> station.getClientCount() == 0 && station.getAudioClientCount() == 0);
        assertFalse(MainActivity.rc.isConnected());
        // After the disconnect the radio view shows X as TX name, Disconnected, an empty frequency
        // and a disabled PTT button.
        assertEquals("X", ((TextView) radio(R.id.textRemoteTXName)).getText().toString());
        assertEquals("Disconnected", ((TextView) radio(R.id.textRemoteName)).getText().toString());
        assertEquals("", ((TextView) radio(R.id.editRemoteFrequency)).getText().toString());
        assertFalse(radio(R.id.bigPttButton).isEnabled());
        View chats = activity.chatsFragment.getView();
        // The chat clears asynchronously, so it is polled rather than asserted at once.
        waitFor("chat emptied", () -> ((TextView) chats.findViewById(R.id.textViewChat)).length() == 0);
        assertEquals(0, ((TextView) chats.findViewById(R.id.usersOnRemotTextView)).length());
        // The station's entry in the list is marked no longer connected.
        assertFalse(((RemoteStation) stationList().getAdapter().getItem(position(STATION))).isConnected);
    }

    @Test
    public void externalKeyWorksAsPtt() {
        start();
        connect();
        waitFor("audio link", () -> station.getAudioClientCount() == 1);

        // capture the key in the dialog; dismissing it hands the key to the activity
        menu("External PTT");
        Dialog dialog = shown("External PTT").getDialog();
        // buttonSet arms capture, so the next key the dialog sees becomes the PTT key.
        dialog.findViewById(R.id.buttonSet).performClick();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEY));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEY));
        assertEquals(label(), ((TextView) dialog.findViewById(R.id.pttKeyCode)).getText().toString());
        back(dialog);
        assertFalse(dialog.isShowing());

        // real PTT: press transmits, release stops
        key(KeyEvent.ACTION_DOWN, KEY);
        // Both the command line and the station's resulting TX state are awaited.
        waitFor("TX on", () -> sent("post::button::TX::1") && "1".equals(station.getButton("TX")));
        key(KeyEvent.ACTION_UP, KEY);
        waitFor("TX off", () -> sent("post::button::TX::0") && "0".equals(station.getButton("TX")));

        // soft PTT: each press toggles
        menu("External PTT");
        dialog = shown("External PTT").getDialog();
        // pttSoft switches the key from hold-to-talk to toggling.
        dialog.findViewById(R.id.pttSoft).performClick();
        back(dialog);
        int before = station.getReceived().size();
        press(KEY);
        waitFor("TX on", () -> "1".equals(station.getButton("TX")));
        press(KEY);
        waitFor("TX off", () -> "0".equals(station.getButton("TX")));
        // Exactly two TX commands since before, one per press, shows that key-up events sent
        // nothing in soft mode.
        assertEquals(2, station.getReceived().subList(before, station.getReceived().size()).stream()
                .filter(l -> l.startsWith("post::button::TX::")).count());
    }

    @Test
    public void storedKeySettingsOtherKeysAndTheEnableBox() {
        // Real PTT is stored but the external key is left disabled.
        storePtt(true, false);
        start();
        connect();
        int before = station.getReceived().size();
        // A key that is not the PTT key is not consumed, so onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
        key(KeyEvent.ACTION_DOWN, KEY);
        // With the key disabled, pressing it leaves TX off.
        assertEquals(0, activity.radioControlFragment.isTX);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1);
        key(KeyEvent.ACTION_UP, KEY);

        // the dialog's checkbox switches the stored key on
        menu("External PTT");
        Dialog dialog = shown("External PTT").getDialog();
        dialog.findViewById(R.id.enablePttcheckBox).performClick();
        back(dialog);
        key(KeyEvent.ACTION_DOWN, KEY);
        key(KeyEvent.ACTION_UP, KEY);
        waitFor("TX off", () -> sent("post::button::TX::0"));
        // Only the two commands from after enabling appear since before, so the F1 presses and the
        // disabled key sent none.
        assertArrayEquals(new Object[]{"post::button::TX::1", "post::button::TX::0"},
                station.getReceived().subList(before, station.getReceived().size()).stream()
                        .filter(l -> l.startsWith("post::button::TX")).toArray());
    }

    @Test
    public void showRemotesButtonSelectsTheRemotesTab() {
        start();
        connect();
        // After connecting, the radio tab at index 1 is selected; the button switches to tab 0
        // with the remote list.
        assertEquals(1, MainActivity.actionBar.getSelectedNavigationIndex());
        radio(R.id.showRemotesButton).performClick();
        idle();
        assertEquals(0, MainActivity.actionBar.getSelectedNavigationIndex());
        assertTrue(activity.remoteListFragment.isVisible());
        assertFalse(activity.radioControlFragment.isVisible());
    }

    @Test
    public void phoneCallPausesAudioAndDropsTx() {
        start();
        connect();
        waitFor("player", () -> player() != null && player().getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        radio(R.id.bigPttButton).performClick();
        waitFor("TX on", () -> "1".equals(station.getButton("TX")));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing drops TX, sending TX::0, and stops the player; off-hook keeps it stopped; idle
        // resumes playback and PTT works again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        idle();
        waitFor("TX dropped", () -> "0".equals(station.getButton("TX")) && sent("post::button::TX::0"));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, player().getPlayState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        idle();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, player().getPlayState());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, player().getPlayState());
        radio(R.id.bigPttButton).performClick();
        waitFor("TX on after the call", () -> "1".equals(station.getButton("TX")));
    }

    @Test
    public void disconnectWhileTransmittingReleasesThePlayer() {
        start();
        connect();
        waitFor("player", () -> player() != null && player().getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        radio(R.id.bigPttButton).performClick();
        // Transmitting stops the player, so the disconnect below has to release a track that is
        // already stopped.
        waitFor("TX on", () -> "1".equals(station.getButton("TX")) && player().getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        menu("Disconnect");
        waitFor("player released", () -> player().getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void closingTheAppClosesAllLinks() {
        start();
        connect();
        // A station callsign is stored before the DX list's connect button is pressed; the cluster
        // receives it, as the next test checks.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("station_callsign", "XX9TST").commit();
        activity.dxListFragment.getView().findViewById(R.id.connect_button).performClick();
        waitFor("links up", () -> station.getClientCount() == 1 && station.getAudioClientCount() == 1
                && cluster.getClientCount() == 1 && ShadowToast.showedToast("Connected to dxcluster.example"));

        activity.finish();
        // Finishing and stepping through pause, stop and destroy must close the station, audio and
        // cluster links.
        controller.pause().stop().destroy();
        waitFor("links closed", () -> station.getClientCount() == 0 && station.getAudioClientCount() == 0
                && cluster.getClientCount() == 0);
    }

    @Test
    public void closingTheAppWhileTheClusterConnects() {
        start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("station_callsign", "XX9TST").commit();
        activity.dxListFragment.getView().findViewById(R.id.connect_button).performClick();
        activity.finish();
        // The activity is destroyed right after the connect click, while the cluster connect is
        // still running in the background.
        controller.pause().stop().destroy();
        // Waits until the cluster has the callsign and no AsyncTask pool thread is active; idle()
        // then runs whatever the task posted to the main thread after destroy, so a failure there
        // fails this test.
        waitFor("connect task done", () -> cluster.getReceived().contains("XX9TST")
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
    }
}
