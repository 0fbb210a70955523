/*
 * The start: four action-bar tabs over the remote list, the radio control, the chats and the DX
 * cluster. All four fragments are added at start and the unselected ones hidden, so every view
 * exists from the start and only the shown fragment gets context-menu callbacks. The activity
 * passes the fragments' requests between them, holds the control link, runs the options menu,
 * the external PTT key, the phone-call hooks and the close.
 */
package com.dralafen.rcforb.client;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dralafen.rcforb.client.clients.RemoteHamClient;
import com.dralafen.rcforb.client.objects.Command;
import com.dralafen.rcforb.client.objects.DXCStation;
import com.dralafen.rcforb.client.objects.RemoteClientState;
import com.dralafen.rcforb.client.objects.RemoteStation;
import com.dralafen.rcforb.client.uiobjects.AboutAppDialog;
import com.dralafen.rcforb.client.uiobjects.AudioSettingsDialog;
import com.dralafen.rcforb.client.uiobjects.ExternalPTTDialog;
import com.dralafen.rcforb.client.uiobjects.RCForbAndroidEula;
import com.dralafen.rcforb.client.uiobjects.SetupRecordsDialog;

/**
 * Each listener interface it implements is how a fragment or the external PTT dialog reaches the
 * activity, and most callbacks just forward to another fragment's field, so those four fields must
 * be set in onCreate before any fragment can call back.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener,
        RemoteListFragment.OnFragmentRemoteListInteractionListener,
        RadioControlFragment.OnFragmentInteractionListener,
        ChatsFragment.OnFragmentChatsInteractionListener,
        DXListFragment.OnFragmentDXListInteractionListener,
        ExternalPTTDialog.OnFragmentExternalPTTOptionsInteractionListener {

    /**
     * The one control link shared by the fragments through getRc and setRc, and read by the key
     * handling and the Disconnect item. It is static, so it outlives an activity instance, which
     * is why onCreate sets it back to null.
     */
    public static RemoteHamClient rc;
    /**
     * Kept so that showRemotes and a remote-list tap can switch tabs by index.
     */
    public static ActionBar actionBar;

    /**
     * The order must match the fragments array built in onCreate, because onTabSelected shows
     * fragments[tab.getPosition()]; index 0 is the remote list and index 1 the radio panel, the
     * two indices that code selects directly.
     */
    private static final String[] TABS = {"Remotes", "Radio", "Chats", "DX Cluster"};

    RemoteListFragment remoteListFragment;
    RadioControlFragment radioControlFragment;
    ChatsFragment chatsFragment;
    DXListFragment dxListFragment;
    private Fragment[] fragments;

    /**
     * Loaded from the "PttButtonProperties" preferences in onCreate and replaced while running by
     * the External PTT dialog's callback.
     */
    private int usedKeyCode;
    private boolean actLikeRealPtt, useExternalPTTKey;
    /**
     * Set only while a call rings or is off the hook, so onCallFinished fires only after a call
     * this listener saw begin, and never for an idle report with no call before it.
     */
    private boolean inCall = false;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both count as a call, so a call that rings and is then answered
            // calls onCallIncoming twice before the single onCallFinished.
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                inCall = true;
                radioControlFragment.onCallIncoming();
            } else if (inCall) {
                // The only other call state is idle, which ends the call.
                inCall = false;
                radioControlFragment.onCallFinished();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any link left over in the static field from an earlier instance, so isPttKey and
        // Disconnect see no connection until a fragment calls setRc.
        rc = null;
        remoteListFragment = RemoteListFragment.newInstance(1);
        radioControlFragment = RadioControlFragment.newInstance();
        chatsFragment = ChatsFragment.newInstance(3);
        dxListFragment = DXListFragment.newInstance(4);
        fragments = new Fragment[]{remoteListFragment, radioControlFragment, chatsFragment, dxListFragment};
        // All four fragments are added in one transaction, and executePendingTransactions attaches
        // them right away. This order matters: adding the first tab below selects it, which runs
        // onTabSelected, and that method shows and hides entries of the fragments array.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment f : fragments) {
            ft.add(android.R.id.content, f);
        }
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

        // In tab mode the first addTab selects position 0, so the remote list starts shown and the
        // other three start hidden.
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (String name : TABS) {
            actionBar.addTab(actionBar.newTab().setText(name).setTabListener(this));
        }

        // Defaults when nothing is stored: key code 0, hold-to-talk behaviour, and the external
        // key enabled.
        SharedPreferences settings = getSharedPreferences("PttButtonProperties", Context.MODE_PRIVATE);
        usedKeyCode = settings.getInt("useKeyCode", 0);
        actLikeRealPtt = settings.getBoolean("actLikeRealPtt", true);
        useExternalPTTKey = settings.getBoolean("enableExternalButton", true);

        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The licence dialog is shown on every create; AppTest.start presses its OK button.
        new RCForbAndroidEula(this).show();
    }

    @Override
    protected void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Only a real finish releases the fragments' resources. A destroy that is not finishing,
        // such as a configuration change, skips this.
        if (isFinishing()) {
            radioControlFragment.onApplicationClose();
            chatsFragment.onApplicationClose();
            dxListFragment.onApplicationClose();
        }
        super.onDestroy();
    }

    // Tabs
    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        // The framework transaction passed in is ignored, because these are support-library
        // fragments and must be shown and hidden through the support fragment manager.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == tab.getPosition()) ft.show(fragments[i]);
            else ft.hide(fragments[i]);
        }
        ft.commit();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    }

    /* Called by the radio panel's showRemotesButton (android:onClick in its layout) */
    public void showRemotes(View v) {
        // Index 0 is the Remotes tab.
        actionBar.setSelectedNavigationItem(0);
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items have no ids; onOptionsItemSelected matches these exact titles, so a title must
        // be changed in both places.
        menu.add("Settings");
        menu.add("Audio settings");
        menu.add("External PTT");
        menu.add("Voice records");
        menu.add("About");
        menu.add("Disconnect");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();
        Bundle args = new Bundle();
        // Stays null for Settings and Disconnect, so no dialog is shown for those two.
        DialogFragment dialog = null;
        if (title.equals("Settings")) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (title.equals("Audio settings")) {
            dialog = new AudioSettingsDialog();
            args.putBoolean("real_ptt", actLikeRealPtt);
        } else if (title.equals("External PTT")) {
            dialog = new ExternalPTTDialog();
            args.putInt("useKeyCode", usedKeyCode);
            args.putBoolean("real_ptt", actLikeRealPtt);
            args.putBoolean("enable_ptt", useExternalPTTKey);
        } else if (title.equals("Voice records")) {
            dialog = SetupRecordsDialog.newInstance(1);
        } else if (title.equals("About")) {
            dialog = new AboutAppDialog();
        } else if (title.equals("Disconnect")) {
            // Does nothing when there is no link or it is already down.
            if (rc != null && rc.isConnected()) {
                radioControlFragment.onDisconnectRemote();
                remoteListFragment.unMarkIsConnected();
            }
        } else {
            // Unknown titles go to the default handling and report it as handled or not.
            return super.onOptionsItemSelected(item);
        }
        if (dialog != null) {
            // The shared Bundle is set only when the dialog has no arguments yet, so arguments set
            // by a factory such as SetupRecordsDialog.newInstance are kept. About gets the empty
            // Bundle.
            if (dialog.getArguments() == null) dialog.setArguments(args);
            // The menu title doubles as the fragment tag.
            dialog.show(getSupportFragmentManager().beginTransaction(), title);
        }
        return true;
    }

    // External PTT key
    private boolean isPttKey(int keyCode) {
        // All four conditions must hold. While disconnected or disabled, the configured key falls
        // through to the default key handling.
        return useExternalPTTKey && keyCode == usedKeyCode && rc != null && rc.isConnected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isPttKey(keyCode)) {
            // The same doPTTJob(true) call starts transmitting here and stops it on key up, so it
            // is used as a toggle. Auto-repeat events, where the repeat count is above 0, are
            // skipped. In hold-to-talk mode, pressing with isTX 0 starts and releasing with isTX 1
            // stops. In toggle mode, each press flips the state and releases do nothing.
            if (event.getRepeatCount() == 0 && (!actLikeRealPtt || radioControlFragment.isTX == 0)) {
                radioControlFragment.doPTTJob(true);
            }
            // The key is consumed even when nothing is done, so a repeat does not reach the
            // default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isPttKey(keyCode)) {
            // Only hold-to-talk mode stops on release, and only while transmitting.
            if (actLikeRealPtt && radioControlFragment.isTX == 1) {
                radioControlFragment.doPTTJob(true);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onFragmentExternalPTTOptionsInteraction(int usedKeyCode, boolean actLikeRealPtt, boolean useExternalPTTKey) {
        // Only the running copies change here; onCreate takes its values from the stored
        // preferences.
        this.usedKeyCode = usedKeyCode;
        this.actLikeRealPtt = actLikeRealPtt;
        this.useExternalPTTKey = useExternalPTTKey;
    }

    // RemoteListFragment
    @Override
    public void onFragmentRemoteListInteraction(RemoteStation o) {
        // Connecting moves the user to the Radio tab at index 1.
        radioControlFragment.onConnectToRemote(o);
        actionBar.setSelectedNavigationItem(1);
    }

    @Override
    public void deleteLocalMemory(int remote) {
        radioControlFragment.deleteMemory(remote);
    }

    // RadioControlFragment
    @Override
    public void setDxClusterTx(int tx) {
        dxListFragment.setTx(tx);
    }

    @Override
    public void setDXClusterFrequency(String frequency, int frequencyInt) {
        dxListFragment.setFrequency(frequency, frequencyInt);
    }

    @Override
    public void setDXClusterLocator(String locator) {
        dxListFragment.setLocator(locator);
    }

    @Override
    public void setDXClusterAzimuth(String azimuth) {
        dxListFragment.setAzimuth(azimuth);
    }

    @Override
    public void setDXClusterEnableRotator(boolean enabled) {
        dxListFragment.enableRotator(enabled);
    }

    @Override
    public void setDXClusterMode(String mode) {
        dxListFragment.setMode(mode);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public RemoteClientState RemoteState() {
        // Null when no link has been set.
        return rc == null ? null : rc.RemoteState();
    }

    @Override
    public RemoteHamClient getRc() {
        return rc;
    }

    @Override
    public void setRc(RemoteHamClient rc) {
        MainActivity.rc = rc;
    }

    @Override
    public Handler getChatsFragementHandler() {
        // Reads the chats fragment's handler field directly, so that fragment must have created it
        // before the radio panel asks.
        return chatsFragment.handler;
    }

    @Override
    public void unMarkIsConnected() {
        remoteListFragment.unMarkIsConnected();
    }

    @Override
    public void onDisconnect() {
        chatsFragment.onDisconnectRemote();
    }

    // ChatsFragment
    @Override
    public void onFragmentChatsInteraction(Command cmd) {
    }

    // DXListFragment
    @Override
    public void onFragmentDXListInteraction(DXCStation station) {
        // Tapping a DX spot tunes the radio to the spot's frequency and mode.
        radioControlFragment.changeFrequency(station.frequencyInt, station.mode);
    }

    @Override
    public void doBearing(String val) {
        radioControlFragment.bearingRotator(val);
    }
}
