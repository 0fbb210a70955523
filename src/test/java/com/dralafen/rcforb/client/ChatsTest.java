/*
 * Drives the chat tab end to end against the fake station the base test class provides. After
 * starting and connecting, it sends lines through the send button, the Enter key, the Go action
 * and the quick buttons, and checks both what the station received and what the chat view shows.
 * The station then pushes chat lines and state posts, and the test checks line colours, the radio
 * state label, the call-sign country lookup, the join sound, toasts and the cleanup on disconnect.
 * All steps share one connection and run in order: the sound step needs time to have passed since
 * the first chat line, and the toast step back-dates the connection time by reflection.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dralafen.rcforb.client.objects.RemoteClientState;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Date;

public class ChatsTest extends AppTest {

    @Test
    public void chatsWithTheStation() throws Exception {
        // A one-element array lets the listener lambda, which may only capture effectively final
        // locals, keep a running byte total.
        int[] soundBytes = {0};
        // the new-user sound is the only 22050 Hz track (the station's audio plays at 8000 Hz)
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (track.getSampleRate() == 22050) soundBytes[0] += data.length;
        });
        // The listener is registered before start so that no 22050 Hz track played during the
        // session is left out of the count.
        start();
        connect();
        View v = activity.chatsFragment.getView();
        TextView label = (TextView) v.findViewById(R.id.radioLastTunner);
        TextView users = (TextView) v.findViewById(R.id.usersOnRemotTextView);
        TextView chat = (TextView) v.findViewById(R.id.textViewChat);
        EditText editor = (EditText) v.findViewById(R.id.chatTextEditor);
        // Users are listed one per line as "(index)name", so "(1)test\n" means this client is the
        // only one logged in.
        waitFor("users list", () -> users.getText().toString().equals("(1)test\n"));
        assertTrue(label.getText().toString().startsWith("Control OP: "));
        assertEquals(Color.GREEN, label.getCurrentTextColor());

        // Send; the station relays the line back with sender and time
        editor.setText("hello all");
        v.findViewById(R.id.sendButton).performClick();
        waitFor("relayed chat", () -> chat.getText().toString().contains("hello all"));
        // Taken once the relay is seen; the join-sound step waits until 4.5 s after this moment,
        // 500 ms beyond the 4 s window.
        long firstChat = System.currentTimeMillis();
        // (?s) lets .* span line breaks; the line must carry the sender "test" and an HH:MM time
        // in brackets, then the text.
        assertTrue(chat.getText().toString().matches("(?s).*\\[test \\d\\d:\\d\\d\\]\\s*hello all.*"));
        assertEquals("", editor.getText().toString());

        // Enter key, the keyboard's Go action and the quick buttons behind More
        editor.setText("via enter");
        // Enter is sent as a key-down and a key-up; only the down may post "via enter", which the
        // empty-post check below relies on.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(v.findViewById(R.id.callSignTextEditor).isFocusable());
        editor.setText("via go");
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        TextView more = (TextView) v.findViewById(R.id.moreButtonsButton);
        View extras = v.findViewById(R.id.moreChatOptionsLinearLayout);
        more.performClick();
        assertEquals(View.VISIBLE, extras.getVisibility());
        assertEquals("Less", more.getText().toString());
        int[] quick = {R.id.sendAskButton, R.id.sendOpenButton, R.id.sendTunebutton, R.id.sendFreeButton,
                R.id.sendDisableButton, R.id.sendEnableButton, R.id.sendBusyInfoButton};
        // The first two texts come from Enter and Go; the other seven match the seven quick
        // buttons in order, e.g. sendDisableButton posts "/disable 1".
        String[] texts = {"via enter", "via go", "May I tune the remote?", "/open", "/tune", "/free", "/disable 1",
                "/enable", "** I can't chat. Driving a car. (Sent from mobile phone) **"};
        for (int id : quick) {
            v.findViewById(id).performClick();
        }
        // The busy-info line is sent last, so waiting for it gives the earlier lines time to be
        // relayed; the loop below still checks each one.
        waitFor("quick lines relayed", () -> chat.getText().toString().contains("Driving a car"));
        assertFalse(station.getReceived().contains("post::chat::")); // Enter's key-up sends nothing
        for (String text : texts) {
            assertTrue(text, station.getReceived().contains("post::chat::" + text));
            assertTrue(text, chat.getText().toString().contains(text));
        }
        more.performClick();
        assertEquals(View.GONE, extras.getVisibility());
        assertEquals("More", more.getText().toString());

        // System's lines in red, others in white
        station.sendToAll("chat::System::12:00::Radio+restarted");
        waitFor("system line", () -> chat.getText().toString().contains("Radio restarted"));
        // The colour comes from the span over the shown text, not from the view's single text
        // colour.
        assertEquals(0xFFCC0029, colorOf(chat, "Radio restarted"));
        assertEquals(0xFFFFFFFF, colorOf(chat, "hello all"));

        // radio state label
        station.sendToAll("post::lasttuner::op2");
        // A lasttuner post names the operator in the label; radio-in-use and radio-closed change
        // only the label's colour here.
        waitFor("control op", () -> label.getText().toString().equals("Control OP: op2"));
        station.sendToAll("post::radio-in-use::op2");
        waitFor("in use", () -> label.getCurrentTextColor() == Color.YELLOW);
        station.sendToAll("post::radio-closed::XX1STA");
        waitFor("closed", () -> label.getCurrentTextColor() == Color.RED);

        // Check call
        EditText call = (EditText) v.findViewById(R.id.callSignTextEditor);
        TextView country = (TextView) v.findViewById(R.id.checkCallResultTextView);
        call.setText("DL1ABC");
        v.findViewById(R.id.checkCallButton).performClick();
        // A full call such as DL1ABC resolves to its country, while the bare prefix "DL" is
        // rejected.
        assertEquals("Germany", country.getText().toString());
        call.setText("DL");
        v.findViewById(R.id.checkCallButton).performClick();
        assertEquals("Wrong call!", country.getText().toString());

        // a user joins (the sound plays once 4 s have passed since the first chat line) and leaves
        waitFor("sound allowed", () -> System.currentTimeMillis() - firstChat > 4500);
        // Reset so that only bytes played from here on, the join sound, are counted.
        soundBytes[0] = 0;
        // A second raw socket logs in as op2; closing it at the end of the try block is what makes
        // op2 leave the list.
        try (Socket op2 = new Socket("127.0.0.1", 4525)) {
            op2.getOutputStream().write("login op2 e54cfb3714f76cedd4b27889e1f6a174\n".getBytes()); // md5 of secret2
            waitFor("op2 joined", () -> users.getText().toString().equals("(1)test\n(2)op2\n"));
            // The counted bytes equal the raw resource's length, so the sound played exactly once
            // and in full.
            assertEquals(activity.getResources().openRawResource(R.raw.new_user_joined).readAllBytes().length, soundBytes[0]);
        }
        waitFor("op2 left", () -> users.getText().toString().equals("(1)test\n"));

        // more than 10 s after connecting, a chat line toasts while another tab is shown, not on Chats
        RemoteClientState state = MainActivity.rc.RemoteState();
        // The private connectedAt field is set 11 s back so the more-than-10-s condition holds
        // without waiting.
        Field connectedAt = RemoteClientState.class.getDeclaredField("connectedAt");
        connectedAt.setAccessible(true);
        connectedAt.set(state, new Date(System.currentTimeMillis() - 11000));
        station.sendToAll("chat::op2::12:01::are+you+there%3F");
        // A chat toast reads "[ sender ]\ntext" with the decoded text.
        waitFor("toast", () -> ShadowToast.showedToast("[ op2 ]\nare you there?"));
        MainActivity.actionBar.setSelectedNavigationItem(2);
        station.sendToAll("chat::op2::12:02::still+there%3F");
        waitFor("chat on Chats tab", () -> chat.getText().toString().contains("still there?"));
        assertFalse(ShadowToast.showedToast("[ op2 ]\nstill there?"));

        // Disconnect empties the chat and the users list
        MenuItem disconnect = new RoboMenuItem();
        disconnect.setTitle("Disconnect");
        activity.onOptionsItemSelected(disconnect);
        waitFor("chat emptied", () -> chat.getText().length() == 0);
        assertEquals("", users.getText().toString());
        assertEquals("Disconnected", label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
    }

    /**
     * Returns the colour of the first foreground span over the first occurrence of text; the text
     * must be present and carry at least one such span, or the lookup fails.
     */
    private static int colorOf(TextView view, String text) {
        Spanned s = (Spanned) view.getText();
        int at = s.toString().indexOf(text);
        return s.getSpans(at, at + text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
