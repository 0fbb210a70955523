/*
 * Shows the chat tab of a remote-radio client: renders incoming chat as HTML, lists users
 * connected to the remote, colours a status label for the radio's state, and sends chat text and
 * slash commands over the shared MainActivity.rc connection. Commands arrive through handler,
 * whose doCommand dispatches by type and name to the chat, user-list and radio-status methods.
 * Incoming messages are batched by a 400 ms timer before the view is redrawn through
 * chatUpdateHandler. The attached activity must implement OnFragmentChatsInteractionListener,
 * which supplies the RemoteClientState that holds the user list and connection time.
 */
package com.dralafen.rcforb.client;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.objects.Command;
import com.dralafen.rcforb.client.objects.RemoteClientState;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatsFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";  //No one number refferences
    /**
     * Every chat line received so far, as HTML; it only grows until clearChat or
     * onDisconnectRemote empties it, and each refresh re-renders all of it.
     */
    private String chatHtml = "";
    private EditText callsignTextEditor;
    private EditText chatTextEditor;
    /**
     * Gate for notification sounds; false until 4 seconds after the first message of a session, so
     * a backlog arriving at connect plays no sound.
     */
    private boolean allowToPlayWav = false;
    /**
     * Cleared by clearChat and onDisconnectRemote; while it stays true, addChatMessage will not
     * start the 4-second timer again.
     */
    private boolean isFirstMsgCome =false;  //Raise event when user comes to tab and messages are coming first time
    /**
     * Any value passed to playWav, this one and NEWMESSAGE alike, reaches the same branch there.
     */
    private final int NEWUSER = 0; //Const for playwav selectoin
    private final int NEWMESSAGE = 1; //Const for playwav selectoin
    private Timer waitTask;
    private Timer lastChatTimer;    //Delays the chat view refresh until messages stop arriving
    private Date lastChatTime ; //Time of the last chat view refresh
    private View rootView ;
    private OnFragmentChatsInteractionListener mListener;

    public ChatsFragment() {

    }

    /* Atempt to avoid play new messages at startup*/
    public void onFirstMsgComming() {
        // The task runs on the Timer's own thread and only flips the flag, so no view is touched
        // off the UI thread.
        waitTask= new Timer();
        waitTask.schedule(new TimerTask() {
            @Override
            public void run() {
                allowToPlayWav = true;
                Log.d("PlayWav", "allowToPlayWav = " + allowToPlayWav);
            }
        }, 4000);
    }

    /* Resets the chat, user list and radio state after disconnecting */
    public void onDisconnectRemote() {
        chatHtml = "";
        // Goes through chatUpdateHandler so the emptied chat is redrawn by the handler's thread,
        // the same path the batching timer uses.
        chatUpdateHandler.obtainMessage(1).sendToTarget();
        mListener.RemoteState().listUsersOnRemote.clear();
        refreshUsersOnRemote();
        chatTextEditor.setText("");
        ((TextView) rootView.findViewById(R.id.radioLastTunner)).setText("Disconnected");
        setRadioClosed("Disconnected");
        lastChatTime = null;

        // Sounds stay muted until a fresh onFirstMsgComming has run and its 4-second delay has
        // passed; the next session's first message starts it again.
        allowToPlayWav = false;
        isFirstMsgCome=false;
        Log.d("PlayWav", "allowToPlayWav = " + allowToPlayWav);
        Log.d("chatsDisconnect", "Disconecting finshed");
    }

    //Default Android createinstance method
    public static ChatsFragment newInstance(int sectionNumber) {
        ChatsFragment fragment = new ChatsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle sessionData) {
        super.onCreate(sessionData);
    }

    /* Subscribe events on Ui elements */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chats, container, false);
        callsignTextEditor = (EditText) rootView.findViewById(R.id.callSignTextEditor);
        chatTextEditor = (EditText) rootView.findViewById(R.id.chatTextEditor);


        // A raw text class with IME_ACTION_GO lets the keyboard show an action key instead of
        // inserting newlines.
        chatTextEditor.setRawInputType(InputType.TYPE_CLASS_TEXT);
        chatTextEditor.setImeOptions(EditorInfo.IME_ACTION_GO);
        chatTextEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("onEditorAction", "onEditorAction");
                boolean handled=false;
                // Callsign focus is dropped while a message is sent and given back before this
                // returns, keeping focus out of the callsign field.
                callsignTextEditor.setFocusable(false);



                // A keyboard action key or a plain Enter press sends; Shift+Enter, key-up events
                // (action 1) and other keys are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMessage("post::chat::"+chatTextEditor.getText());
                    chatTextEditor.setText("");
                    handled = true;
                    chatTextEditor.setFocusable(true);
                    callsignTextEditor.setFocusable(true);
                }else if ((event!=null) &&(!event.isShiftPressed() && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER)&& (event.getAction()==KeyEvent.ACTION_DOWN))) {
                    sendMessage("post::chat::"+chatTextEditor.getText());
                    chatTextEditor.setText("");
                    handled = true;
                    chatTextEditor.setFocusable(true);
                    callsignTextEditor.setFocusable(true);
                }
                callsignTextEditor.setFocusable(true);
                return handled;
            }
        });


        Button adminbutton = (Button) rootView.findViewById(R.id.adminButton);
        adminbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Button not available.", Toast.LENGTH_LONG).show();
            }
        });

        Button extrasbutton = (Button) rootView.findViewById(R.id.extrasButton);
        extrasbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Button not available.", Toast.LENGTH_LONG).show();
            }
        });

        Button pttbutton = (Button) rootView.findViewById(R.id.pttButton);
        pttbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Button not available.", Toast.LENGTH_LONG).show();
            }
        });

        Button checkCall = (Button) rootView.findViewById(R.id.checkCallButton);
        checkCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText callSignTextEditor = (EditText) rootView.findViewById(R.id.callSignTextEditor);
                TextView checkCallResultTextView = (TextView) rootView.findViewById(R.id.checkCallResultTextView);
                String call = callSignTextEditor.getText().toString();
                // Looks up the country for whatever is typed, including an empty string; the
                // result is shown as returned.
                String country = Calculations.getCountry(call);
                checkCallResultTextView.setText(country);

            }
        });


        Button sendAskButton = (Button) rootView.findViewById(R.id.sendAskButton);
        sendAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every send goes as "post::chat::" plus text; the slash forms below are sent as
                // ordinary chat lines prefixed the same way.
                sendMessage("post::chat::May I tune the remote?");
                chatTextEditor.setText("");
            }
        });

        Button sendOpenButton = (Button) rootView.findViewById(R.id.sendOpenButton);
        sendOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("post::chat::/open");
                chatTextEditor.setText("");

            }
        });

        Button sendTuneButton = (Button) rootView.findViewById(R.id.sendTunebutton);
        sendTuneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("post::chat::/tune");
                chatTextEditor.setText("");

            }
        });

        Button sendFreeButton = (Button) rootView.findViewById(R.id.sendFreeButton);
        sendFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("post::chat::/free");
                chatTextEditor.setText("");

            }
        });

        Button sendDisableButton = (Button) rootView.findViewById(R.id.sendDisableButton);
        sendDisableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMessage("post::chat::/disable 1");
                chatTextEditor.setText("");

            }
        });

        Button sendEnableButton = (Button) rootView.findViewById(R.id.sendEnableButton);
        sendEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("post::chat::/enable");
                chatTextEditor.setText("");
            }
        });

        Button sendBusyInfoButton = (Button) rootView.findViewById(R.id.sendBusyInfoButton);
        sendBusyInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other quick buttons, this one leaves the edit box text in place.
                sendMessage("post::chat::** I can't chat. Driving a car. (Sent from mobile phone) **");
            }
        });

        Button sendButton = (Button) rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("post::chat::" + chatTextEditor.getText());
                chatTextEditor.setText("");
            }
        });

        final Button btnMore = (Button) rootView.findViewById(R.id.moreButtonsButton);
        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LinearLayout moreChatOptions = (LinearLayout) rootView.findViewById(R.id.moreChatOptionsLinearLayout);
                // The button's own caption holds the toggle state, so the caption strings must
                // stay exactly "More" and "Less".
                if(btnMore.getText().toString().equals("More")){
                    moreChatOptions.setVisibility(View.VISIBLE);
                    btnMore.setText("Less");
                }else{
                    moreChatOptions.setVisibility(View.GONE);
                    btnMore.setText("More");
                }

            }
        });
        return rootView;
    }
    /* End of Ui evnets */

    /*  Plays a short notification wav.
        NEWUSER and NEWMESSAGE are defined in top.
     */
    public void playWav(int what){
        // 22050 Hz mono 16-bit PCM; the raw resource has to match this format or it plays at the
        // wrong pitch or speed.
        int sampleRate = 22050;
        if (allowToPlayWav) {
            int buffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            final AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
            Environment.getExternalStorageDirectory().getAbsolutePath();
            int bytesRead;

            // The default label makes every value stream the same new_user_joined resource.
            switch (what){
                case NEWUSER:
                default:
                    byte s[] = new byte[512];
                    try {
                        InputStream fin = getActivity().getResources().openRawResource(R.raw.new_user_joined);
                        DataInputStream dis = new DataInputStream(fin);
                        at.play();
                        // Copies 512-byte chunks into the stream-mode track until read returns -1;
                        // write blocks until the track accepts the data, so the call returns only
                        // after the sound is nearly played.
                        while ((bytesRead = dis.read(s, 0, s.length)) > -1) {
                            at.write(s, 0, bytesRead);
                        }
                        // The track is released here on success; it is created once per call and
                        // never reused.
                        at.stop();
                        at.release();
                        dis.close();
                        fin.close();

                    } catch (FileNotFoundException e) {
                        Log.e("PlayWav", "" + e.getMessage());
                    } catch (IOException e) {
                        Log.e("PlayWav", "" + e.getMessage());
                    }

                    break;
            }
        }

    }

    /* Defined interface calback for communication between fragment and contexts activity */
    public interface OnFragmentChatsInteractionListener {
        public void onFragmentChatsInteraction(Command cmd);
        RemoteClientState RemoteState();
    }

    public void onApplicationClose() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming the activity, rather than later on first use.
            mListener = (OnFragmentChatsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentChatsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach every method that uses mListener would throw, so commands must stop
        // arriving once the fragment is detached.
        mListener = null;
    }

    public int doCommand(Command cmd) {
        String name = cmd.getName();
        // Arguments come positionally: for "chat", arg 0 is the sender, arg 1 the time and arg 2
        // the URL-encoded text; the radio and lasttuner posts read only arg 0.
        switch (cmd.getTypeAsEnum()) {
            case CHAT:
                if (name.equals("chat")) {
                    // Sound is played before the text is added, so the very first message of a
                    // session is always silent: its addChatMessage call is what starts the
                    // 4-second timer.
                    playWav(NEWMESSAGE);
                    addChatMessage(cmd.getArg(0), cmd.getArg(1), cmd.getArg(2));
                    toastChatMessage(cmd.getArg(0), cmd.getArg(1), cmd.getArg(2));
                }
                break;
            case POST:
                if (name.equals("user_in")) {
                    refreshUsersOnRemote();
                    playWav(NEWUSER);
                } else if (name.equals("user_out")) {
                    refreshUsersOnRemote();
                } else if (name.equals("radio-open")) {
                    setRadioOpen(cmd.getArg(0));
                } else if (name.equals("radio-closed")) {
                    setRadioClosed(cmd.getArg(0));
                } else if (name.equals("radio-in-use")) {
                    setRadioInUse(cmd.getArg(0));
                } else if (name.equals("lasttuner")) {
                    // A lasttuner post with no argument leaves the current label, text and
                    // blinking untouched.
                    if (cmd.getArg(0) != null) {
                        setUiLastTuner(cmd.getArg(0));
                    }
                } else if (name.equals("auth")) {
                }
            default:
                break;
        }
        // The result is always 0 whatever the command.
        return 0;
    }

    public void sendMessage(String message) {
        // When there is no connection the message is dropped without any error or feedback to the
        // user.
        if (MainActivity.rc != null && MainActivity.rc.isConnected()) {
            MainActivity.rc.sendmsg(message);
        }
    }

    public void refreshUsersOnRemote() {

        String usersString = "";
        // Builds a numbered list, e.g. users [A, B] gives "(1)A\n(2)B\n"; an empty list clears the
        // view, a null state leaves it as it was.
        if (mListener.RemoteState() != null) {
            List<String> users = mListener.RemoteState().getUsersOnRemote();
            Log.d("refreshUsersOnRemote", "Refreshing, user count" + users.size());
            for (int i = 0; i < users.size(); i++) {
                usersString += "(" + (i + 1) + ")" + users.get(i) + "\n";
            }
            TextView usersOnRemotTextView = (TextView) rootView.findViewById(R.id.usersOnRemotTextView);
            usersOnRemotTextView.setText(usersString);
        }
    }

    public void clearChat() {
        chatHtml = "";
        UpdateChatTextView();
        // Clearing this lets the next incoming message restart the 4-second sound delay.
        isFirstMsgCome=false;
    }

    /**
     * Created on the thread that builds the fragment, so doCommand and every view update it makes
     * run on that thread's looper; messages without a Command in obj are ignored.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                Command cmd = (Command) msg.obj;
                doCommand(cmd);
            }
        }
    };
    /**
     * The message content is ignored; any message simply redraws the whole chat from chatHtml.
     */
    public Handler chatUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            UpdateChatTextView();
        }
    };

    public void addChatMessage(String usr, String time, String msg) {
        if (!isFirstMsgCome){
            onFirstMsgComming();
            isFirstMsgCome=true;
        }

        try {

            // On a decode failure the raw encoded text is kept and still shown.
            msg = URLDecoder.decode(msg, "UTF-8");
        } catch (Exception e) {
            Log.e("addChatMessage", e.toString());
        }
        String s;
        // Lines from "System" or any sender containing "RCForb" are drawn in red, all others in
        // white.
        if (usr.equals("System") || usr.contains("RCForb")) {
            s = "<i>[" + usr + " " + time + "]</i> <br><font color=#cc0029>" + msg + "</font><br>";
        } else {
            s = "<i>[" + usr + " " + time + "]</i> <br><font color=#ffffff>" + msg + "</font><br>";
        }
        chatHtml += s;

        // Each new message cancels the pending redraw and starts a new 400 ms one, e.g. messages
        // at 0, 100 and 250 ms cause a single redraw at about 650 ms.
        if (lastChatTimer != null) {
            lastChatTimer.cancel();
            lastChatTimer = null;
        }
        lastChatTimer = new Timer();
        lastChatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it must hand off to chatUpdateHandler rather than
                // touch the TextView itself.
                lastChatTime = new Date();
                chatUpdateHandler.obtainMessage(1).sendToTarget();
                lastChatTimer = null;
                Log.d("PlayWav", "allowToPlayWav = " + allowToPlayWav);
            }
        }, 400);


    }

    private void UpdateChatTextView() {
        TextView textView = (TextView) rootView.findViewById(R.id.textViewChat);
        // The movement method is set on each redraw, not only at view creation.
        textView.setMovementMethod(new ScrollingMovementMethod()); //it is need to scroll chat
        textView.setText(Html.fromHtml(chatHtml));
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.textViewChatScrollView);
        // Posting the scroll defers it until after the new text has been laid out, so fullScroll
        // reaches the real bottom.
        scrollView.post(new Runnable() {
            public void run() {
                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.textViewChatScrollView);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /* Do not show toasts over chats tab*/
    public void toastChatMessage(String usr, String time, String msg) {
        // No toast while the Chats tab is selected or during the first 10 seconds of a connection,
        // which keeps the backlog sent at connect from flooding the screen with toasts.
        if ((mListener.RemoteState().getConnectionTimeSec() > 10) && (!MainActivity.actionBar.getSelectedTab().getText().toString().contains("Chats"))) {
            try {

                // Decoded again here because addChatMessage decoded its own copy of the string,
                // not the caller's.
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (Exception e) {
                Log.e("toastChatMessage", e.toString());
            }
            String s;
            s = "[ " + usr + " ]" + "\n" + msg;
            Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
        }
    }


    public void setUiLastTuner(final String msg) {
        TextView radioLastTunner = (TextView) rootView.findViewById(R.id.radioLastTunner);
        radioLastTunner.setText("Control OP: " + msg);
        // Makes the label blink without end: 500 ms from 0.2 to full opacity, then reversed, after
        // a 100 ms start offset.
        Animation anim = new AlphaAnimation(0.2f, 1.0f); //fade between dim and fully visible
        anim.setDuration(500); //half a second for each animation cycle
        anim.setStartOffset(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        radioLastTunner.setAnimation(anim);
    }

    public void setRadioOpen(String msg) {
        TextView radioLastTunner = (TextView) rootView.findViewById(R.id.radioLastTunner);
        // Only the colour of the shared label changes; its text is set by setUiLastTuner or
        // onDisconnectRemote.
        radioLastTunner.setTextColor(Color.parseColor("Green"));
    }

    public void setRadioClosed(String msg) {
        TextView radioLastTunner = (TextView) rootView.findViewById(R.id.radioLastTunner);
        radioLastTunner.setTextColor(Color.parseColor("Red"));
    }

    public void setRadioInUse(String msg) {
        TextView radioLastTunner = (TextView) rootView.findViewById(R.id.radioLastTunner);
        radioLastTunner.setTextColor(Color.parseColor("Yellow"));
    }

}
