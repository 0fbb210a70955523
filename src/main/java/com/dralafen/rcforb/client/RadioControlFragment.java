/*
 * Drives the remote radio control screen. It turns taps, knob turns and keypad entries into text
 * commands such as post::frequency::N, sent through the shared RemoteHamClient that the host
 * activity holds, and it applies the commands the radio sends back to the display. Incoming
 * commands reach the UI thread through the handler field, and doCommand routes them to methods
 * that rebuild or update buttons, sliders, dropdowns, memories, amplifier, switch and rotator
 * views. Connecting starts two background tasks, one for the audio client and one for the control
 * client, and the control task logs in once connected. Button, dropdown and frequency displays
 * follow what the radio reports, so a change the user asks for shows up only when the radio echoes
 * it back.
 */
package com.dralafen.rcforb.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dralafen.rcforb.client.clients.RemoteHamClient;
import com.dralafen.rcforb.client.clients.RemoteHamClientAudio;
import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.helper.FrequencyText;
import com.dralafen.rcforb.client.helper.Memories;
import com.dralafen.rcforb.client.helper.PlayerRecorder;
import com.dralafen.rcforb.client.objects.Command;
import com.dralafen.rcforb.client.objects.FrequencyMemory;
import com.dralafen.rcforb.client.objects.NumButton;
import com.dralafen.rcforb.client.objects.Point;
import com.dralafen.rcforb.client.objects.RadioAmpButton;
import com.dralafen.rcforb.client.objects.RadioButton;
import com.dralafen.rcforb.client.objects.RadioSlider;
import com.dralafen.rcforb.client.objects.RadioSpinner;
import com.dralafen.rcforb.client.objects.RemoteClientState;
import com.dralafen.rcforb.client.objects.RemoteStation;
import com.dralafen.rcforb.client.uiobjects.AddNewMemoryDialog;
import com.dralafen.rcforb.client.uiobjects.AmpButtonsAdapter;
import com.dralafen.rcforb.client.uiobjects.ImageAdapter;
import com.dralafen.rcforb.client.uiobjects.MemoriesArrayAdapter;
import com.dralafen.rcforb.client.uiobjects.MeterView;
import com.dralafen.rcforb.client.uiobjects.NumButtonsAdapter;
import com.dralafen.rcforb.client.uiobjects.RotaryKnobView;
import com.dralafen.rcforb.client.uiobjects.SeekArc;
import com.dralafen.rcforb.client.uiobjects.SetupCWMacrosDialog;
import com.dralafen.rcforb.client.uiobjects.SliderBox;
import com.dralafen.rcforb.client.uiobjects.SpinnerBox;
import com.dralafen.rcforb.client.uiobjects.SwitchButtonsAdapter;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment that holds the radio panel. Its host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces, because nearly every method reaches the
 * control client and the DX cluster through that listener.
 */
public class RadioControlFragment extends Fragment {

    private TextView frequencyEditor;
    private TextView frequencyEditorB;
    /**
     * Last VFO A frequency in Hz, as reported by the radio or as set by changeFrequency. The knob,
     * the keypad and the B=A style keys compute new targets from it, so it lags behind any request
     * still in flight.
     */
    private int frequencyInt = 0;
    /**
     * VFO B counterpart of frequencyInt, updated only by setUiFrequencyB from frequencyb reports.
     */
    private int frequencyIntB = 0;
    private TextView modeEditor;
    private TextView radioNameTextView;
    private TextView conectedNameTextView;
    private TextView totTextView;
    private Button pttButton;
    private Button tuneButton;
    private Button testButton;
    private SeekArc rotatorView;
    private RotaryKnobView jogView;
    private LinearLayout lcdLinearLayout;
    private KeyboardView mKeyboardView;
    private Keyboard mKeyboard;
    private boolean isMemoriesVisible;
    private boolean isRecordingsVisible;
    private boolean isKeyboardVisible;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ViewFlipper viewFlipper;

    /**
     * Audio client, created on a background thread by RCCommAudio. It stays null until the first
     * connect, so the recording buttons and PTT depend on a connection having been started.
     */
    private RemoteHamClientAudio rca;

    private String ip;
    private String mdPassword;
    private String user;
    private String password;
    private boolean doEmulateCall;
    /**
     * Codec and microphone source are static and are filled by loadAudioSettings just before
     * RCCommAudio builds the audio client from them.
     */
    static private int speexCodec;
    static private int micSource;

    /**
     * Defaults only; onConnectToRemote replaces both ports with the values from the chosen
     * RemoteStation.
     */
    private int voip_port = 4524;
    private int port = 4525;
    private RemoteStation remoteStation;
    private String cwBuffer = "";
    private String cwBufferElements = "";
    /**
     * Memory paging state. memTotal is the remote count from MEMTOTAL, memCurrPage is 1-based with
     * 50 entries per page, and memCount numbers the entries arriving for the current page,
     * starting at 1.
     */
    private int memTotal = 1;
    private int memCurrPage = 1;
    private int memCount = 1;
    /**
     * Index into the step spinner, not a step in Hz. It is saved under frequencyStep and restores
     * the spinner's selection, whose listener then sets currentStep.
     */
    private int frequencyStep;
    private boolean isDrawerOpened = false;
    /**
     * Step in Hz used by the knob, the Up/Down keys and Round. The step spinner listener replaces
     * it with one of ten values from 10 to 100000.
     */
    private int currentStep = 100;
    /**
     * Holds "A" or "B" from the VFO spinner. It chooses which frequency field the knob, keypad
     * entry, Round and knob lock read, and whether post::frequency or post::frequencyb is sent.
     */
    private String currentVFO = "A";
    /**
     * The order of these ids is the recording slot index: position i plays PlayerRecorder
     * recording i, and disableUnsetPlayButtons relies on the same order.
     */
    private final int[] voiceButtonsIds = {R.id.callPlayButton, R.id.callDxPlayButton, R.id.reportPlayButton, R.id.namePlayButton, R.id.goodByePlayButton};
    private String buttonOnColor = "#45ff18";
    private String buttonOffColor = "#0A7B00";

    private String mPlanetTitles[];
    private FrequencyMemory selectedOnContextMemory;
    private int selectedOnContextMemoryId;

    /**
     * These lists are static, so every instance shares them. The constructor replaces most of them
     * with fresh empty lists, and createNumButtons and setupMemories replace the other two.
     */
    static private List<RadioButton> buttonList;
    private static List<RadioAmpButton> buttonAmpList;
    private static List<RadioButton> buttonSwitchList;
    static private List<NumButton> numButtonList;
    private static List<RadioSlider> slidersList;
    private static List<RadioSlider> slidersAmpList;
    static private List<RadioSpinner> spinnersList;
    private static List<FrequencyMemory> memoryList;
    static BluetoothAdapter bluetoothAdapter;
    static AudioManager audioManager;
    private NumButtonsAdapter numButtonsAdapter;
    /**
     * Last split and A/B states reported by the radio through setButton. The numpad passes them to
     * setRemoteButton, which sends the opposite value to toggle.
     */
    private boolean isSplitSet = false;
    private boolean isABSet = false;

    private static Spinner bandSpinner;

    private SharedPreferences sharedPrefs;
    private RCCommAudio rcClientAudioTask;
    private RCComm rcClientControlTask;
    private String serverName;
    private ArrayAdapter memArrayAdapter;
    private ProgressDialog progress;
    /**
     * Set to 1 while this client believes it is transmitting. doPTTJob toggles it, setUiTX
     * overwrites it from the radio's TX button report, and TxCancel or setRadioClosed clear it.
     */
    int isTX = 0;
    private AlertDialog modeDialog;
    private  Calculations calculations;

    /**
     * Handler for the custom keypad. Codes 11 and 15 step the current VFO up and down by
     * currentStep, like the numpad Up/Down keys. Every code, including those two, is also fed to
     * frequencyText, whose typed digits are shown on the LCD and sent once the entry is ready.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Log.d("Numpad", "Position pressed:" +  primaryCode);
            if(primaryCode == 11) {
                setRemoteFrequencyAndLock(currentStep);
            }
            if(primaryCode == 15) {
                setRemoteFrequencyAndLock(currentStep * -1);
            }
            frequencyText.keyPressed(primaryCode);
            String lcd = frequencyText.toString();
            Integer freq = frequencyText.toInteger();
            // When the typed entry is complete, the whole value is sent to the selected VFO. The
            // display keeps showing the typed text until the radio reports the new frequency.
            if (frequencyText.isReadyToSet()){
                Log.d("RcFragment.OnKey", "freq='" + freq.toString() + "' lcd='" + lcd + "'");
                if (currentVFO.equals("A")){
                    setRemoteFrequencyA(frequencyText.toInteger());
                } else {
                    setRemoteFrequencyB(frequencyText.toInteger());
                }
            }
            // On cancel the LCD goes back to the last reported frequency of the selected VFO
            // instead of the partial entry.
            if (frequencyText.isCanceled()){
                if (currentVFO.equals("A")){
                    frequencyEditor.setText(freqtostring(frequencyInt));
                } else {
                    frequencyEditorB.setText(freqtostring(frequencyIntB));
                }
            } else {
                Log.d("RcFragment.OnKey", "lcd='" + lcd + "'");
                if (currentVFO.equals("A")){
                    frequencyEditor.setText(lcd);
                } else {
                    frequencyEditorB.setText(lcd);
                }
            }
        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeUp() {

        }

        @Override
        public void swipeDown() {

        }
    };

    /**
     * Receives the results of loading local memories. arg1 selects the action: 1 refreshes, 2
     * appends the FrequencyMemory in obj, and 3 clears the list. Messages with a null obj are
     * ignored, so even refresh and clear need some object attached.
     */
    final Handler handlerMemories = new Handler() {
        public void handleMessage(Message msg) {
            if( msg.obj != null) {
                if(msg.arg1 == 1) {
                    Log.d("Handler", "Data changed");
                    memArrayAdapter.notifyDataSetChanged();
                }
                if(msg.arg1 == 2) {
                    memoryList.add((FrequencyMemory) msg.obj);
                    memArrayAdapter.notifyDataSetChanged();
                }
                if(msg.arg1 == 3) {
                    Log.d("Handler", "Station list clear");
                    memoryList.clear();
                    memArrayAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Target frequency of the last knob or step request. Each new target and each incoming
     * frequency report is compared with it to release lockKnob.
     */
    private volatile int lastSetFreq = 0;
    // Blocks further knob updates until the radio reports the requested frequency or 500 ms pass
    private volatile boolean lockKnob = false;
    /**
     * Moment lockKnob was last set; later knob moves compare it against a 500 ms window.
     */
    private Time lockKnobTime = new Time();

    /**
     * Set to 1 while the Test button is considered active; setTest flips it on each press.
     */
    private int isInTest = 0;
    /**
     * Main command channel. Both clients post Command objects here, and doCommand runs on the
     * thread that created the fragment, which is where view updates must happen.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if( msg.obj != null) {
                Command cmd = (Command) msg.obj;
                doCommand(cmd);
            }
        }
    };
    private OnFragmentInteractionListener mListener;
    private Memories memories= new Memories();
    /**
     * Collects keypad digits and formats Hz values for the LCD; both the keypad listener and
     * freqtostring use it.
     */
    private FrequencyText frequencyText;
    private View rootView;

    public static RadioControlFragment newInstance() {
        RadioControlFragment fragment = new RadioControlFragment();
        return fragment;
    }

    /**
     * Resets the shared static lists. Any recreation through this no-argument constructor
     * therefore drops previously built button, slider and spinner state for all instances.
     */
    public RadioControlFragment() {
        // Required empty public constructor
        buttonList = new ArrayList<RadioButton>();
        buttonAmpList = new ArrayList<RadioAmpButton>();
        buttonSwitchList = new ArrayList<RadioButton>();
        slidersList = new ArrayList<RadioSlider>();
        slidersAmpList = new ArrayList<RadioSlider>();
        spinnersList = new ArrayList<RadioSpinner>();
        frequencyText = new FrequencyText();
    }

    /**
     * Retaining the instance keeps fields such as rca, frequencies and credentials across
     * configuration changes, while onCreateView rebuilds the views. Missing credentials default to
     * the text "NULL", which onConnectToRemote treats as unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = sharedPrefs.getString("dralafen_username", "NULL");
        password = sharedPrefs.getString("dralafen_password", "NULL");
        frequencyStep = 0;
        frequencyStep = sharedPrefs.getInt("frequencyStep", 0);
        // The hash is computed here and again on each connect, because the password may have
        // changed in settings in between.
        doMd5Password();
    }

    /**
     * Stores the lowercase hex MD5 digest of password in mdPassword, two characters per byte, so
     * 16 bytes give 32 characters. The login message sends this value. On any exception mdPassword
     * keeps its previous value.
     */
    public void doMd5Password() {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(password.getBytes());
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes into 0..255, so byte -1 prints as ff
                // rather than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            mdPassword = sb.toString();
        } catch (Exception e) {
            Log.e("doMd5Password", e.toString());
        }
    }

    /**
     * Wires the CW setup dialog button and the macro buttons. Each macro builds its text from
     * saved station settings at click time and sends it as a post::message::CW:: command, so
     * changes to the settings apply without rebuilding anything.
     */
    private void setupCWMacors() {
        // The dialog is created once and reused for every click of the setup button.
        // setTargetFragment lets it return its results to this fragment.
        final DialogFragment setupCWMacrosDialog = SetupCWMacrosDialog.newInstance(10000);
        setupCWMacrosDialog.setTargetFragment(this, 0);
        Button cwSetupButton = (Button) rootView.findViewById(R.id.cwSetupButton);
        cwSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                setupCWMacrosDialog.show(ft, "dialogSetupCW");
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String encoderString = "";
                final int id = v.getId();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                switch (id) {
                    case R.id.cwCQButton:
                        // CQ call built from the saved station callsign, which appears twice. With
                        // no callsign saved, the empty default leaves only the surrounding words.
                        encoderString = "CQ CQ de " + settings.getString("station_callsign", "") + " "  + settings.getString("station_callsign", "");
                        break;
                    case R.id.cwCQx2Button:
                        encoderString = "CQ CQ de " + settings.getString("station_callsign", "") + " "  + settings.getString("station_callsign", "");
                        // The x2 variant repeats the whole CQ text, with a space between the two
                        // copies.
                        encoderString = encoderString + " " + encoderString;
                        break;
                    case R.id.cwDxCallButton:
                        encoderString = settings.getString("dx_station_callsign", "");
                        break;
                    case R.id.cwDeMycallButtocn:
                        encoderString = "de " + settings.getString("station_callsign", "");
                        break;
                    case R.id.cw5NNButton:
                        encoderString = settings.getString("rst", "");
                        break;
                    case R.id.cwMyNameButton:
                        encoderString = settings.getString("operator_name", "");
                        break;
                    case R.id.cwQthButton:
                        encoderString = settings.getString("qth", "");
                        break;
                     case R.id.cwGridButton:
                        encoderString = settings.getString("locator_text", "");
                        break;
                    // An unmatched id leaves encoderString empty, and the empty CW message is
                    // still sent.
                    default:
                        break;
                }
                Log.d("CWMacro", "send string: " + encoderString);
                sendMessage("post::message::CW::" + encoderString);
            }
        };

        int[] ids = {
                R.id.cwCQButton,
                R.id.cwCQx2Button,
                R.id.cwDxCallButton,
                R.id.cwDxCallButton,
                R.id.cwDeMycallButtocn,
                R.id.cw5NNButton,
                R.id.cwMyNameButton,
                R.id.cwQthButton,
                R.id.cwGridButton};

        for (int id: ids) {
            Button currButton = (Button) rootView.findViewById(id);
            currButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Disables every voice play button. It runs when transmission starts, so a recording cannot be
     * started while one is already going out.
     */
    private void disableAllPlayButtons(){
        for (int i = 0; i < voiceButtonsIds.length; i++) {
            ((Button) rootView.findViewById(voiceButtonsIds[i])).setEnabled(false);
        }
    }

    /**
     * Enables each play button only when PlayerRecorder has a recording for its slot index. The
     * local ids array must stay in the same order as voiceButtonsIds.
     */
    private void disableUnsetPlayButtons(){
        int[] ids = {R.id.callPlayButton, R.id.callDxPlayButton, R.id.reportPlayButton, R.id.namePlayButton, R.id.goodByePlayButton};
        for (int i = 0; i < ids.length; i++) {
            if(!PlayerRecorder.isRecordingExist(i)) {
                ((Button)rootView.findViewById(ids[i])).setEnabled(false);
            } else {
                ((Button) rootView.findViewById(ids[i])).setEnabled(true);
            }
        }
    }

    /**
     * Each play button selects its recording slot on the audio client, switches the audio source
     * to file and starts transmitting through doPTTJob. rca must already exist. Every play button
     * is then disabled until PTT ends.
     */
    private void setupRecordingsMacors() {


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                for (int i = 0; i < voiceButtonsIds.length; i++) {
                    if (voiceButtonsIds[i] == id) {
                        rca.setAudioFileToPlay(i);
                        rca.setAudioFromFile(true);
                        // Passing true also sends the radio's TX button, so the recording is keyed
                        // on the radio as well as played.
                        doPTTJob(true);
                    }
                    ((Button) rootView.findViewById(voiceButtonsIds[i])).setEnabled(false);
                }
            }
        };


        for (int id: voiceButtonsIds) {
            Button currButton = (Button) rootView.findViewById(id);
            currButton.setOnClickListener(onClickListener);
        }
    }


    /**
     * Creates the shared memory list and the adapter used for both remote and local memories, then
     * wires item clicks, the add dialog and the page buttons.
     */
    private void setupMemories() {
        memoryList = new ArrayList<FrequencyMemory>();
        memArrayAdapter = new MemoriesArrayAdapter(
                getActivity().getApplicationContext(),
                R.layout.memories_list_item,
                memoryList );

        final ListView remoteMemoriesListView = (ListView) rootView.findViewById(R.id.RemoteMemoriesListView);
        remoteMemoriesListView.setAdapter(memArrayAdapter);

        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the position argument, is used to look up the memory in the
                // adapter.
                FrequencyMemory memory = (FrequencyMemory) memArrayAdapter.getItem( (int) id);
                if (memory != null) {
                    Log.d("Memories","Switch to Memory " + memory.frequency + ", DCS = " + memory.dcs + " CTCSS =" + memory.ctcss + " dropdown : " + getDropdownState("DCS"));

                    changeFrequency(memory.frequency, memory.mode);
                    // Tone settings are sent only when the radio exposes a DCS dropdown and the
                    // memory has a non-blank code. The code is parsed as an integer first, so
                    // "023" goes out as 23, and a non-numeric code skips this step without sending
                    // anything.
                    if (getDropdownState("DCS") != null && memory.dcs != null) {
                        if (!memory.dcs.trim().equals("")) {
                            try {
                                Log.d("Memories", "post::dropdown::DCS::" + Integer.parseInt(memory.dcs));
                                sendMessage("post::dropdown::DCS::" + Integer.parseInt(memory.dcs));
                                // The DCS or TSQ enable button is sent only when the radio lists
                                // that button, and it is sent as an absolute 1 rather than
                                // toggled.
                                if (getButtonState("DCS") != null) {
                                    sendMessage("post::button::DCS::1");
                                }
                            } catch (Exception e) {
                                Log.d("Memories", "Exception " + e.getMessage());
                            }
                        }
                    }

                    if (getDropdownState("CTCSS") != null && memory.ctcss != null) {
                        if (!memory.ctcss.trim().equals("")) {
                            try {
                                sendMessage("post::dropdown::CTCSS::" + memory.ctcss);
                                Log.d("Memories", "post::dropdown::CTCSS::" + memory.ctcss);
                                if (getButtonState("TSQ") != null) {
                                    sendMessage("post::button::TSQ::1");
                                }
                            } catch (Exception e) {
                                Log.d("Memories", "Exception " + e.getMessage());
                            }
                        }
                    }
                }
            }
        };


        registerForContextMenu(remoteMemoriesListView);
        remoteMemoriesListView.setEnabled(true);

        // A single dialog instance is reused. Each click replaces its arguments with the current
        // frequency and with the mode, CTCSS and DCS read from the radio state, and its result
        // arrives in onActivityResult.
        final DialogFragment addNewMemoryFragment = AddNewMemoryDialog.newInstance(10000, "USB");
        addNewMemoryFragment.setTargetFragment(this, 0);
        Button addNewMemoryButton = (Button) rootView.findViewById(R.id.addNewMemoryButton);
        addNewMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                Log.d("remoteMemories", "freq = " + frequencyInt + " mode = " + getDropdownState("Mode"));
                args.putInt("freq", frequencyInt);
                args.putString("mode", getDropdownState("Mode"));
                args.putString("ctcss", getDropdownState("CTCSS"));
                args.putString("dcs", getDropdownState("DCS"));
                addNewMemoryFragment.setArguments(args);
                addNewMemoryFragment.show(ft, "dialogAddNewMemory");
            }
        });
        Button prevMemoryButton = (Button) rootView.findViewById(R.id.PrevPageMemoryButton);
        prevMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView pageNumber = (TextView) rootView.findViewById(R.id.PageNumberMemoryTextView);
                // Going back from page 1 stays on page 1 but still clears and re-requests it.
                // memCount restarts at 1, so the incoming entries are numbered from the page's
                // first slot.
                memCurrPage = memCurrPage - 1;
                memCount = 1;
                if (memCurrPage == 0){
                    memCurrPage = 1;
                }
                pageNumber.setText("" + memCurrPage);
                memoryList.clear();
                memArrayAdapter.notifyDataSetChanged();
                getRemoteMemories();

            }
        });

        Button nextNextMemoryButton = (Button) rootView.findViewById(R.id.NextPageMemoryButton);
        nextNextMemoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView pageNumber = (TextView) rootView.findViewById(R.id.PageNumberMemoryTextView);
                memCurrPage = memCurrPage + 1;
                memCount = 1;
                // Pages hold 50 entries, rounded up. memTotal 120 gives 119 / 50 + 1 = 3 pages,
                // memTotal 100 gives 2, and memTotal 0 gives 1, because integer division truncates
                // -1 / 50 to 0.
                int maxPage = (memTotal - 1) / 50 + 1;
                Log.d("Memory", "maxPage = " + maxPage);
                if (memCurrPage >= maxPage) {
                    memCurrPage = maxPage;
                }

                pageNumber.setText("" + memCurrPage);
                memoryList.clear();
                memArrayAdapter.notifyDataSetChanged();
                getRemoteMemories();
            }
        });

        remoteMemoriesListView.setOnItemClickListener(clickListener);
    }

    /**
     * Builds a single-choice list of the radio's modes. Choosing one sends post::dropdown::Mode::
     * with that text and closes the dialog. The LCD changes only when the radio reports the new
     * mode.
     */
    private void setupModeDialog(CharSequence[] items)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Mode");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                ListView lw = ((AlertDialog)dialog).getListView();
                Object checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());
                sendMessage("post::dropdown::Mode::" + (String) checkedItem );
                modeDialog.dismiss();
            }
        });
         // Replaces any earlier dialog, so the list reflects the Mode values passed in on the
         // latest call.
         modeDialog = builder.create();
    }

    /**
     * Inflates the layout and wires the fixed controls. The radio-specific buttons, sliders and
     * dropdowns are built later by incoming commands. It ends with turnLightOff, so the panel
     * stays greyed out until a connection starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_radio_control, container,
                false);
        // These static fields are looked up once per process, and later view creations reuse them.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            audioManager = (AudioManager) rootView.getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        progress = new ProgressDialog(getActivity());
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/radioland1.ttf");

        radioNameTextView = (TextView) rootView.findViewById(R.id.textRemoteTXName);
        conectedNameTextView = (TextView) rootView.findViewById(R.id.textRemoteName);
        lcdLinearLayout = (LinearLayout) rootView.findViewById(R.id.lcd_linear_layout);
        frequencyEditor = (TextView) rootView.findViewById(R.id.editRemoteFrequency);
        frequencyEditor.setEnabled(true);
        frequencyEditor.setText("");
        frequencyEditor.setTypeface(tf);
        frequencyEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the LCD first returns the flipper to its first page if another page is
                // showing. Only on that first page does it toggle the custom keypad.
                if (viewFlipper != null && viewFlipper.getDisplayedChild() != 0) {
                    viewFlipper.setDisplayedChild(0);
                } else {
                    if (!isKeyboardVisible)
                        openKeyboard(v);
                    else
                        closeKeyboard();
                }
            }
        });
        frequencyEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    openKeyboard(v);
                else
                    closeKeyboard();
            }
        });

        frequencyEditorB = (TextView) rootView.findViewById(R.id.editRemoteFrequency_B);
        // VFO B is display-only; only the A display reacts to taps.
        frequencyEditorB.setEnabled(false);
        frequencyEditorB.setText("");
        frequencyEditorB.setTypeface(tf);

        modeEditor = (TextView) rootView.findViewById(R.id.editRemoteMode);
        modeEditor.setEnabled(true);
        modeEditor.setTypeface(tf);
        modeEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode list is re-read from the client's state on each tap. Without a client
                // or a Mode list, the previously built dialog, if any, is shown instead.
                RemoteHamClient rc = mListener.getRc();
                if (rc != null) {
                    if (rc.RemoteState() != null) {
                        if (rc.RemoteState().radio_dropdowns != null) {
                            String values = rc.RemoteState().radio_lists.get("Mode");
                            if (values != null) {
                                CharSequence[] valuesArray = values.split(",");
                                setupModeDialog(valuesArray);
                            }
                        }
                    }
                }
                if (modeDialog != null) modeDialog.show();
            }
        });

        pttButton = (Button) rootView.findViewById(R.id.entButton);
        pttButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PTT acts only when the radio advertises a button named TX or TXd.
                if (HasTXButton()) {
                    doPTTJob(true);
                }
            }
        });
        Button bigPttButton = (Button) rootView.findViewById(R.id.bigPttButton);
        bigPttButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HasTXButton()) {
                    doPTTJob(true);
                }
            }
        });
        tuneButton = (Button) rootView.findViewById(R.id.tuneButton);
        tuneButton.setEnabled(false);
        tuneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tuneButton", "Send tune!");
                // Tune is a momentary press that always sends 1. The button is enabled only while
                // the radio's button list contains tune.
                sendMessage("post::button::Tune::1");
            }
        });
        testButton = (Button) rootView.findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press alternates between starting and ending test mode.
                if (isInTest == 0) setTest(1);
                else setTest(0);
            }
        });

        final EditText rotatorBearingText = (EditText) rootView.findViewById(R.id.rotatorBearingText);
        Button rotatorGoButton = (Button) rootView.findViewById(R.id.rotatorGoButton);
        rotatorGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String angleText = rotatorBearingText.getText().toString();
                bearingRotator(angleText);
            }
        });

        Button rotatorStopButton = (Button) rootView.findViewById(R.id.rotatorStopButton);
        rotatorStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("rotator::stop");
            }
        });

        rotatorView = (SeekArc) rootView.findViewById(R.id.SeekArc_Rotator);
        if (rotatorView != null) {
            rotatorView.updateData(0f);
        } else {
            Log.e("CreateView", "Rotator is null");
        }
        // The arc only copies its position into the bearing field; nothing is sent until Go is
        // pressed.
        rotatorView.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                rotatorBearingText.setText(String.valueOf(progress));
            }
        });


        jogView = (RotaryKnobView) rootView.findViewById(R.id.jogView);
        // Each knob event asks for currentStep × direction × ticks Hz. With a 100 Hz step,
        // direction 1 and 3 ticks, 14074000 becomes a request for 14074300, subject to the knob
        // lock.
        jogView.setKnobListener(new RotaryKnobView.RotaryKnobListener() {

            @Override
            public void onKnobChanged(int direction, int ticks) {
                setRemoteFrequencyAndLock(currentStep * direction * ticks);
            }
        });

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        Button pageButton = (Button) rootView.findViewById(R.id.button6);
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // Moves to the next flipper page, wrapping around after the last one.
                viewFlipper.showNext();
            }
        });

        Button menuButton = (Button) rootView.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                if (!isDrawerOpened) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }

            }
        });

        final EditText cwEncoderTextEdit = (EditText) rootView.findViewById(R.id.cwEncoderEditText);
        Button cwSendButton = (Button) rootView.findViewById(R.id.cwSendButton);
        cwSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String encoderString = cwEncoderTextEdit.getText().toString();
                // Free text goes out as one CW message, and the field is cleared at once whether
                // or not a client was connected.
                sendMessage("post::message::CW::" + encoderString);
                cwEncoderTextEdit.setText("");
            }
        });

        // These setup calls look up views in rootView, so they must run after inflation.
        createNumButtons();
        setupMemories();
        setupCWMacors();
        setupRecordingsMacors();

        mPlanetTitles = getResources().getStringArray(R.array.drawer_menu_array);
        mDrawerLayout = (DrawerLayout)  rootView.findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)  rootView.findViewById(R.id.left_drawer);

        // Drawer entries map one-to-one onto flipper pages by position; see
        // DrawerItemClickListener.
        mDrawerList.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.drawer_list_item, mPlanetTitles));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        bandSpinner = (Spinner) rootView.findViewById(R.id.spinnerBand);
        List<String> list1 = new ArrayList<String>();
        list1.add("160m");
        list1.add("80m");
        list1.add("75m");
        list1.add("60m");
        list1.add("40m");
        list1.add("30m");
        list1.add("20m");
        list1.add("17m");
        list1.add("15m");
        list1.add("12m");
        list1.add("10m");
        list1.add("6m");
        list1.add("2m");
        list1.add("70cm");

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, list1);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandSpinner.setAdapter(dataAdapter1);
        // Starts on 160m; passing false skips the selection animation.
        bandSpinner.setSelection(0, false);
        // Maps the row to the band name sent as post::band::. For example, row 4 (40m) sends
        // post::band::40. Band+ and Band- on the numpad move this spinner, so they also end up
        // here.
        bandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String band = "";
                switch ((int) id) {
                    case 0: band = "160"; break;
                    case 1: band = "80"; break;
                    case 2: band = "75"; break;
                    case 3: band = "60"; break;
                    case 4: band = "40"; break;
                    case 5: band = "30"; break;
                    case 6: band = "20"; break;
                    case 7: band = "17"; break;
                    case 8: band = "15"; break;
                    case 9: band = "12"; break;
                    case 10: band = "10"; break;
                    case 11: band = "6"; break;
                    case 12: band = "2"; break;
                    case 13: band = "70";break;
                }
                sendMessage("post::band::" + band);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // spinner step
        Spinner spinner2 = (Spinner) rootView.findViewById(R.id.spinnerFrequencyStep);
        List<String> list2 = new ArrayList<String>();

        list2.add("10 Hz");
        list2.add("100 Hz");
        list2.add("1 kHz");
        list2.add("5 kHz");
        list2.add("9 kHz");
        list2.add("10 kHz");
        list2.add("12.5 kHz");
        list2.add("25 kHz");
        list2.add("50 kHz");
        list2.add("100 kHz");


        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner,list2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter2);
        spinner2.setSelection(frequencyStep);
        // Translates the row into Hz; row 6 (12.5 kHz) gives 12500. It saves the row index, not
        // the Hz value, under frequencyStep so that onCreate can restore the selection.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 0: currentStep = 10; break;
                    case 1: currentStep = 100; break;
                    case 2: currentStep = 1000; break;
                    case 3: currentStep = 5000; break;
                    case 4: currentStep = 9000; break;
                    case 5: currentStep = 10000; break;
                    case 6: currentStep = 12500; break;
                    case 7: currentStep = 25000; break;
                    case 8: currentStep = 50000; break;
                    case 9: currentStep = 100000; break;
                }
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (sharedPrefs != null) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("frequencyStep", (int) id);
                    editor.commit();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spinner3 = (Spinner) rootView.findViewById(R.id.spinnerVFO);
        List<String> list3 = new ArrayList<String>();

        list3.add("A");
        list3.add("B");


        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner,list3);
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(dataAdapter3);
        // Only changes which VFO later actions target; nothing is sent to the radio.
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 0: currentVFO = "A"; break;
                    case 1: currentVFO = "B"; break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView cwSentTextView = (TextView) rootView.findViewById(R.id.cwSentTextView);
        cwSentTextView.setMovementMethod(new ScrollingMovementMethod());
        TextView cwSentElementsTextView = (TextView) rootView.findViewById(R.id.cwSentElementsTextView);
        cwSentElementsTextView.setMovementMethod(new ScrollingMovementMethod());

        // Time-out timer text, shown only while transmitting.
        totTextView = (TextView) rootView.findViewById(R.id.totText);
        totTextView.setEnabled(false);
        totTextView.setVisibility(View.GONE);
        //keyboard
        mKeyboard = new Keyboard(rootView.getContext(), R.xml.keyboard);
        mKeyboardView = (KeyboardView)rootView.findViewById(R.id.keyboardview);
        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        turnLightOff();
        return rootView;
    }

    /**
     * Only locally stored memories get the delete entry. The pressed row's memory and position are
     * saved for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);

        Log.d("ContextMenu", "Context menu call");
        if (v.getId() == R.id.RemoteMemoriesListView)  {
            ListView lv = (ListView) v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FrequencyMemory memory = (FrequencyMemory) lv.getItemAtPosition(acmi.position);

            selectedOnContextMemory = memory;
            selectedOnContextMemoryId = acmi.position;
            if (memory.isLocal) {
                menu.add("Delete from memory");
            }
        }


    }

    /**
     * Matches the action by its title text, so this string must equal the one added in
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Log.d("ContextMenu", "Context menu item selected :" + item.getOrder() + " title:" + item.getTitle());

        if (item.getTitle().equals("Delete from memory")){
            deleteMemory(selectedOnContextMemoryId);
        }
        return true;
    }

    /**
     * Removes the entry at list position id and writes the remaining list back to local storage
     * with an empty new-memory string. id is a list position, not the memory's own number.
     */
    public void deleteMemory(int id){

        memoryList.remove(id);
        memArrayAdapter.notifyDataSetChanged();
        memories.saveLocalMemories(memoryList, "", getActivity());
    }

    /**
     * Shows the custom keypad in place of the memory panel, and asks the input method manager to
     * hide the system soft keyboard for the tapped view.
     */
    public void openKeyboard(View v)
    {
        Log.d("Keyboard", "Open Keyboard");
        showMemories(View.GONE, false);
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        isKeyboardVisible = true;
        // Hide soft Keyboard
        if(v!=null)
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void closeKeyboard(){
        Log.d("Keyboard", "Close Keyboard");
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        isKeyboardVisible = false;
    }

    public boolean isKeyboardOpen()
    {
        return isKeyboardVisible;
    }

    public void closeMemories(){
        LinearLayout memoriesView = (LinearLayout) rootView.findViewById(R.id.memoriesView);
        if(memoriesView != null) {
            memoriesView.setVisibility(View.GONE);
            memoriesView.setEnabled(false);
        }
        isMemoriesVisible = false;

    }

    public void closeRecordings(){
        LinearLayout recordingsView = (LinearLayout) rootView.findViewById(R.id.voiceRecodsView);
        if(recordingsView != null) {
            recordingsView.setVisibility(View.GONE);
            recordingsView.setEnabled(false);
        }
        isRecordingsVisible = false;

    }

    public boolean isMemoriesOpen()
    {
        return isMemoriesVisible;
    }

    public boolean isRecordingsOpen()
    {
        return isRecordingsVisible;
    }

    /**
     * Enables or disables a fixed set of controls by id; ids missing from the layout are skipped.
     */
    private void setEnabledButtons(boolean enabled)
    {
        int[] uiButtons = {R.id.showRemotesButton,
                R.id.testButton,
                R.id.menuButton,
                R.id.entButton,
                R.id.rotatorGoButton,
                R.id.rotatorStopButton,
                R.id.bigPttButton,
                R.id.tuneButton,
                R.id.callPlayButton,
                R.id.callDxPlayButton,
                R.id.namePlayButton,
                R.id.reportPlayButton,
                R.id.goodByePlayButton
        };

        for(int i = 0; i < uiButtons.length; i++) {
            Button curButton = (Button) rootView.findViewById(uiButtons[i]);
            if (curButton != null){
                if (enabled) {
                    curButton.setEnabled(enabled);
                } else {
                    curButton.setEnabled(enabled);
                }
            }
        }
    }
    private void setEnabledSpinners(boolean enabled)
    {
        int[] uiSpinners = {
                R.id.spinnerBand,
                R.id.spinnerFrequencyStep
        };

        for(int i = 0; i < uiSpinners.length; i++) {
            Spinner curSpinner = (Spinner) rootView.findViewById(uiSpinners[i]);
            if (curSpinner != null){
                if (enabled) {
                    curSpinner.setEnabled(enabled);
                } else {
                    curSpinner.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Disabled numpad keys also have isEnabled cleared, which the grid click handler checks, so
     * presses are ignored while the panel is off. Invalidating the adapter redraws the new
     * colours.
     */
    private void setEnabledNumButtons(boolean enabled)
    {
        if (numButtonList != null) {
            int i = 0;
            for (NumButton button : numButtonList) {
                NumButton numButton = numButtonList.get(i);
                numButton.isEnabled = enabled;
                if (numButton.button != null) {
                    numButton.button.setEnabled(enabled);
                    if (enabled) {
                        numButton.button.setTextColor(Color.parseColor(buttonOffColor));
                        Log.d("setEnabledNumButtons", "setting color to " + i + " name = " + numButton.button.getText() + " enabled ?" + enabled);
                    } else {
                        numButton.button.setTextColor(Color.parseColor("#dddddd"));
                    }
                }
                i++;
            }
            numButtonsAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * A lit LCD uses a green background with dark-green text, and a disabled one uses grey. The
     * four text fields also get their enabled state set here.
     */
    private void setEnabledLcd(boolean enabled)
    {
        int i = 0;
        int[] editTexts = {R.id.editRemoteFrequency,
                R.id.editRemoteFrequency_B,
                R.id.editRemoteMode,
                R.id.editRemoteTX,
        };

        int[] linerLayots = {
                R.id.lcd_linear_layout,
                R.id.lcd_linear_layout_b
        };

        for(i = 0; i < editTexts.length; i++) {
            TextView curTextView = (TextView) rootView.findViewById(editTexts[i]);
            if (curTextView != null){
                if (enabled) {
                    curTextView.setBackgroundColor(Color.parseColor("#47FF1A"));
                    curTextView.setTextColor(Color.parseColor("#008c17"));
                    curTextView.setEnabled(true);
                } else {
                    curTextView.setBackgroundColor(Color.parseColor("#dddddd"));
                    curTextView.setTextColor(Color.parseColor("#ddddd0"));
                    curTextView.setEnabled(false);
                }
            }
        }
        for(i = 0; i < linerLayots.length; i++) {
            LinearLayout curLinearLayout= (LinearLayout) rootView.findViewById(linerLayots[i]);
            if (curLinearLayout != null){
                if (enabled) {
                    curLinearLayout.setBackgroundColor(Color.parseColor("#47FF1A"));
                } else {
                    curLinearLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                }
            }
        }
    }

    /**
     * Enables everything at once. onConnectToRemote calls it right after a connection attempt
     * starts, and turnLightOff reverses it on failure or disconnect.
     */
    private void turnLightOn()
    {
        setEnabledButtons(true);
        setEnabledSpinners(true);
        setEnabledLcd(true);
        setEnabledNumButtons(true);
        jogView.setEnabled(true);
    }

    private void turnLightOff()
    {
        setEnabledLcd(false);
        setEnabledButtons(false);
        setEnabledSpinners(false);
        setEnabledNumButtons(false);
        jogView.setEnabled(false);
    }

    private void showToast(String message) {
        final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Non-cancellable dialog whose single OK button just dismisses it. The message size is set
     * after show because the message view exists only then.
     */
    private void displayAlertDialog(String title, String info)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(info)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(15);
        }
    }

    /**
     * Refreshes the play button states first, so only slots that have a recording can be pressed.
     */
    private void showRecorings(int visible){
        disableUnsetPlayButtons();
        LinearLayout memoriesView = (LinearLayout) rootView.findViewById(R.id.voiceRecodsView);
        memoriesView.setVisibility(visible);
        isRecordingsVisible = true;
    }

    /**
     * Local mode shows the add button and hides paging; remote mode does the opposite.
     * isMemoriesVisible is set only when the panel exists in the layout.
     */
    private void showMemories(int visible, boolean isLocal){
        LinearLayout memoriesView = (LinearLayout) rootView.findViewById(R.id.memoriesView);
        Button addNewMemButton = (Button) rootView.findViewById(R.id.addNewMemoryButton);
        if(memoriesView != null) {
            memoriesView.setVisibility(visible);
            if (isLocal) {
                addNewMemButton.setVisibility(View.VISIBLE);
                ((Button) rootView.findViewById(R.id.NextPageMemoryButton)).setVisibility(View.GONE);
                ((Button) rootView.findViewById(R.id.PrevPageMemoryButton)).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.PageNumberMemoryTextView)).setVisibility(View.GONE);
            } else {
                addNewMemButton.setVisibility(View.GONE);
                ((Button) rootView.findViewById(R.id.NextPageMemoryButton)).setVisibility(View.VISIBLE);
                ((Button) rootView.findViewById(R.id.PrevPageMemoryButton)).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.PageNumberMemoryTextView)).setVisibility(View.VISIBLE);
            }
            isMemoriesVisible = true;
        }

    }

    /**
     * Requests the current page as an index range of 50: page 1 asks for "0 50" and page 3 for
     * "100 150". The entries come back one by one as MEM commands.
     */
    private void getRemoteMemories() {

        sendMessage("get memories " + (memCurrPage - 1) * 50 + " " +  memCurrPage * 50);


    }

    /**
     * The insertion order fixes each key's grid position. The click switch below and setButton
     * (indexes 5 and 8) depend on that order, so reordering the keys means changing both.
     */
    private void createNumButtons() {
        numButtonList =  new ArrayList<NumButton>();

        numButtonList.add(new NumButton("Band+"));
        numButtonList.add(new NumButton("B=A"));
        numButtonList.add(new NumButton("B+=1KHz"));
        numButtonList.add(new NumButton("B=A+10KHz"));
        numButtonList.add(new NumButton("Band-"));
        numButtonList.add(new NumButton("A/B"));
        numButtonList.add(new NumButton("B-=1KHz"));
        numButtonList.add(new NumButton("B=A+5KHz"));
        numButtonList.add(new NumButton("Split"));
        numButtonList.add(new NumButton("Voice"));
        numButtonList.add(new NumButton("Round"));
        numButtonList.add(new NumButton("Up"));
        numButtonList.add(new NumButton("Rem.Mem"));
        numButtonList.add(new NumButton("Local.Mem"));
        numButtonList.add(new NumButton("Numpad"));
        numButtonList.add(new NumButton("Down"));

        GridView gridView = (GridView) rootView.findViewById(R.id.numPadGridView);
        numButtonsAdapter = new NumButtonsAdapter(getActivity());
        numButtonsAdapter.setNumButtonsList(numButtonList);
        gridView.setAdapter(numButtonsAdapter);
        numButtonsAdapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                RemoteHamClient rc = mListener.getRc();
                NumButton button = numButtonList.get(position);
                // Presses are ignored while turnLightOff has disabled the keys.
                if (button != null && button.isEnabled){
                    Log.d("Numpad", "Position pressed:" + position);
                    switch (position){
                        case 0:
                            // Band+ advances the band spinner and wraps from 70cm back to 160m.
                            // The spinner's listener then sends the band.
                            long i = bandSpinner.getSelectedItemId();
                            if (i < bandSpinner.getCount()-1) {
                                bandSpinner.setSelection((int)i+1);
                            } else {
                                bandSpinner.setSelection(0);
                            }
                            break;
                        // These VFO B keys compute from the last reported frequencies. B+=1KHz
                        // uses B, while B=A+10KHz and B=A+5KHz use A; for example, A at 7100000
                        // gives B 7110000.
                        case 1: setRemoteFrequencyB(frequencyInt);break;
                        case 2: setRemoteFrequencyB(frequencyIntB + 1000); break;
                        case 3: setRemoteFrequencyB(frequencyInt + 10000); break;
                        case 4:
                            long j = bandSpinner.getSelectedItemId();
                            if (j == 0) {
                               bandSpinner.setSelection(bandSpinner.getCount()-1);

                            }else{
                                bandSpinner.setSelection((int)j-1);
                            }
                            break;

                        // A/B uses the radio's own button, spelled "A / B" or "A/B", when present.
                        // Otherwise it swaps the VFOs by sending B's frequency to A and A's old
                        // frequency to B. Without a client and state nothing happens.
                        case 5:
                            if (rc != null) {
                                if (rc.RemoteState() != null) {
                                    if (rc.RemoteState().radio_buttons.containsKey("A / B")) {
                                        setRemoteButton("A / B", isABSet);}
                                    else
                                        if (rc.RemoteState().radio_buttons.containsKey("A/B")) {
                                            setRemoteButton("A/B", isABSet);}

                                    else {
                                    int temp = frequencyInt;
                                    setRemoteFrequencyA(frequencyIntB);
                                    setRemoteFrequencyB(temp);

                                    }
                                }
                            }
                            break;

                        case 6: setRemoteFrequencyB(frequencyIntB - 1000); break;
                        case 7: setRemoteFrequencyB(frequencyInt + 5000); break;
                        // Split toggles using the last reported state; the key's colour follows
                        // the radio's reply in setButton.
                        case 8: setRemoteButton("Split", isSplitSet); break;
                        case 9: showRecorings(View.VISIBLE); break;
                        case 10:
                            if (currentVFO.equals("A")) {
                                // Round snaps the selected VFO to the nearest step. 14074321 with
                                // a 1000 Hz step gives round(14074.321) = 14074, and 14074 × 1000
                                // = 14074000.
                                int rounded = (int) Math.round((double) frequencyInt / currentStep) * currentStep;
                                setRemoteFrequencyA(rounded);
                            } else {
                                int rounded = (int) Math.round((double) frequencyIntB / currentStep) * currentStep;
                                setRemoteFrequencyB(rounded);
                            }
                            break;
                        case 11: setRemoteFrequencyAndLock(currentStep); break;
                        // Remote memories restart at page 1 with counter 1 before the request.
                        // Local memories load asynchronously and arrive through handlerMemories.
                        case 12: showMemories(View.VISIBLE, false); memCurrPage = 1; memCount = 1; memArrayAdapter.clear(); getRemoteMemories(); break;
                        case 13: showMemories(View.VISIBLE, true); memCount = 1; memArrayAdapter.clear(); memories.loadLocalMemories(getActivity(), handlerMemories); break;
                        case 14: openKeyboard(v); break;
                        case 15: setRemoteFrequencyAndLock(currentStep * -1); break;

                    }
                }

            }
        });
    }


    /**
     * Delegates LCD formatting of a Hz value to frequencyText.
     */
    public String freqtostring(int f)
    {
        return frequencyText.convertHzToLcd(f, true, 0);
    }

    /**
     * Sends an absolute 0 or 1 to whichever TX button findTXButton picks.
     */
    public void setTX(int istx)
    {
        String txButtonName = findTXButton();
        Log.d("setTX", "using tx button " + txButtonName);
        sendMessage("post::button::" + txButtonName + "::" + istx);
    }

    /**
     * Toggles local transmit based on isTX. Starting keeps the screen on, locks out play buttons,
     * optionally presses the radio's TX button, starts audio sending and shows the time-out text;
     * stopping reverses each of these. sendButton is false when the radio's TX grid button has
     * already been sent.
     */
    public void doPTTJob(boolean sendButton) {

        if (isTX == 0) {
            isTX = 1;
            getView().setKeepScreenOn(true);
            disableAllPlayButtons();
            if (sendButton) {
                setTX(isTX);
            }
            Log.d("audioRecord", "doPTTJob - start Sending");
            rca.doTX(isTX);
            Log.d("audioRecord", "doPTTJob - start Sending done");
            totTextView.setVisibility(View.VISIBLE);

        } else {
            // Keep-screen-on goes back to the user's setting rather than simply being turned off.
            getView().setKeepScreenOn(sharedPrefs.getBoolean("other_keep_screen_on", false));
            isTX = 0;
            if (sendButton) {
                setTX(isTX);
            }
            Log.d("audioRecord", "doPTTJob - stop Sending");
            rca.doTX(isTX);
            Log.d("audioRecord", "doPTTJob - stop Sending done");
            totTextView.setVisibility(View.GONE);
            disableUnsetPlayButtons();
        }
    }

    /**
     * Stores and shows VFO A, and passes both the formatted and the numeric value to the DX
     * cluster through the listener.
     */
    public void setUiFrequency(int f)
    {
        frequencyInt = f;
        String freqString = freqtostring(frequencyInt);
        frequencyEditor.setText(freqString);
        mListener.setDXClusterFrequency(freqString, frequencyInt);
    }

    public void setUiFrequencyB(int f)
    {
        frequencyIntB = f;
        frequencyEditorB.setText(freqtostring(frequencyIntB));
    }

    /**
     * Reads the meter from a comma list. The first field is the label and must have at least two
     * characters; the last two fields are the current and maximum values, and the position is curr
     * / max × 16. "S9,120,255" gives about 7.5. A single field such as "S0" leaves the meter
     * unchanged, and unparseable numbers keep their defaults of 0 and 1.
     */
    public void setUiSMeter(String strength)
    {
        if (strength == null) {
            Log.d("SMETER", "strength is null");
        } else {
            String sa[] = strength.split(",");
            MeterView meterView = (MeterView) rootView.findViewById(R.id.meterView);
            String s = sa[0];
            if (sa[0].length() >= 2 && sa.length > 1) {
                int curr = 0;
                int max = 1;
                try {
                    curr = Integer.valueOf(sa[sa.length-2]);
                    max = Integer.valueOf(sa[sa.length-1]);
                } catch (Exception ex) {
                    Log.e("SMETER", "Exception ! " + ex.getMessage() + ", S = " + strength);
                }
                float position = (float)curr / (float)max * 16f;
                meterView.updateData(position, sa[0]);
            }
        }
    }
    public void setUiSMeterB(String strength)
    {
    }

    /**
     * Rebuilds the radio button grid from a comma list, replacing the previous list. Tune stays
     * disabled unless one of the names is tune, in any letter case.
     */
    public void addButtons(String buttons)
    {
        if (buttons != null) {
            String[] butonsArray = buttons.split(",");
            buttonList.clear();
            tuneButton.setEnabled(false);
            for (int i = 0; i < butonsArray.length; i++) {
                buttonList.add(new RadioButton(butonsArray[i]));
                if (butonsArray[i]!= null && butonsArray[i].toLowerCase().equals("tune")){
                    if(tuneButton != null) {
                        Log.d("tuneButton", "Enabling");
                        tuneButton.setEnabled(true);
                    }
                }
            }

            GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
            gridView.setAdapter(new ImageAdapter(getActivity(), buttonList));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // A grid press toggles the button through setRemoteButton, using its last reported
                // state. The TX-type buttons also switch local audio with doPTTJob(false), because
                // the button command has already been sent.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    RadioButton button = buttonList.get(position);
                    if (button != null){
                        setRemoteButton(button.name, button.isSet);
                        if (button.name.toLowerCase().equals("tx") || button.name.toLowerCase().equals("txd") || button.name.toLowerCase().equals("txt")) {
                            doPTTJob(false);
                        }
                    }
                }

            });
        }
    }

    /**
     * Applies a radio button report. TX-type names update isTX and the LCD colour, A/B and split
     * update the numpad highlight and the flags used for the next toggle, and test recolours the
     * test button. Any grid button with the exact name is marked set when the value is "1" and
     * unset otherwise.
     */
    public void setButton(String name, String set)
    {
        if (buttonList!= null && set != null) {
            Log.e("setButton", "Setting button :" + name + " " + set);

            // These name checks ignore case, while the grid lookup below needs an exact match.
            if (name.toLowerCase().equals("tx") || name.toLowerCase().equals("txd") || name.toLowerCase().equals("txt")) {
                try {
                    int t = Integer.parseInt(set);
                    setUiTX(t);
                } catch (Exception e) {
                    Log.e("setButton", "Can't convert to int :" + set);
                }
            }

            // Index 5 is the A/B key in the order built by createNumButtons.
            if ((name.toLowerCase().equals("a / b") || name.toLowerCase().equals("a/b")) && numButtonList != null) {
                Log.e("setButton", "a/b: " + set);
                NumButton button = numButtonList.get(5);
                if (button != null && button.button != null && set.equals("1")){
                    isABSet = true;
                    button.button.setTextColor(Color.parseColor(buttonOnColor));}
                else if (button != null && button.button != null) {
                    isABSet = false;
                    button.button.setTextColor(Color.parseColor(buttonOffColor));
                }
            }

            if ((name.toLowerCase().equals("split")) && numButtonList != null) {
                Log.e("setButton", "split: " + set);
                NumButton button = numButtonList.get(8);
                if (button != null && button.button != null && set.equals("1")){
                    isSplitSet = true;
                        button.button.setTextColor(Color.parseColor(buttonOnColor));}
                else if (button != null && button.button != null) {
                    isSplitSet = false;
                    button.button.setTextColor(Color.parseColor(buttonOffColor));
                }
            }


            if ((name.toLowerCase().equals("test")) && numButtonList != null) {

                if (testButton != null && set.equals("1")){

                    testButton.setTextColor(Color.parseColor(buttonOnColor));}
                else if (testButton != null && set.equals("0")) {
                    testButton.setTextColor(Color.parseColor(buttonOffColor));
                }
            }


            // Every grid entry with a matching name is updated, so duplicate names all change
            // together.
            for(int i =0; i < buttonList.size(); i++) {
                RadioButton b = buttonList.get(i);
                if (b.name.equals(name)){
                    if (set.equals("1"))
                    {
                        b.isSet = true;
                        if (b.button != null){
                            b.button.setTextColor(Color.parseColor(buttonOnColor));
                        }
                    }
                    else
                    {
                        b.isSet = false;
                        if (b.button != null) {
                            b.button.setTextColor(Color.parseColor(buttonOffColor));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the slider column from a comma list. Each seek bar's id is its list index, which
     * its listener uses to find the matching RadioSlider.
     */
    public void addSliders(String sliders)
    {
        if (sliders != null) {
            String[] slidersArray = sliders.split(",");
            LinearLayout sliderLinearLayout = (LinearLayout) rootView.findViewById(R.id.sliders_linear_layout);
            sliderLinearLayout.removeAllViews();
            slidersList.clear();

            Log.d("addSliders", "Adding sliders");
            for (int i = 0; i < slidersArray.length; i++) {
                final RadioSlider rs = new RadioSlider(slidersArray[i]);
                Log.d("addSliders", "Adding slider" + slidersArray[i]);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                SliderBox sliderBox = new SliderBox(sliderLinearLayout.getContext(), i);

                sliderBox.getSeekBar().setId(i);
                sliderBox.setTextContent(slidersArray[i]);
                sliderBox.setLayoutParams(params);
                sliderLinearLayout.addView(sliderBox);
                rs.sliderBox = sliderBox;
                slidersList.add(rs);

                // The value is sent only when the finger lifts, so dragging updates the label
                // without sending a command for every step.
                rs.sliderBox.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int id = seekBar.getId();
                        Log.d(" onStopTrackingTouch", "finaly value set to:" + seekBar.getProgress() + " id:" + id);
                        RadioSlider radioSlider = slidersList.get(id);
                        setRemoteSlider(radioSlider.name, seekBar.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        rs.sliderBox.setTextValue(progress);
                    }
                });
            }
        }
    }

    /**
     * Returns null instead of throwing on non-numeric text, so callers can skip bad fields.
     */
    public static Integer TryParseInt(String someText) {
        Integer integer = null;
        try {
            integer = Integer.parseInt(someText);
        } catch (NumberFormatException ex) {
            // the value is not a integer
        }
        return integer;
    }

    /**
     * The range is "start,stop". The stop value is applied first, and the start only if the stop
     * parsed. The seek bar's maximum becomes stop, so its own scale still begins at 0. A string
     * with fewer than two fields ends the whole method.
     */
    public void setSliderRange(String name, String range)
    {
        if (range != null) {
            for (int i = 0; i < slidersList.size(); i++) {
                RadioSlider b = slidersList.get(i);
                if (b.name.equals(name)){
                    String[] rangeArray = range.split(",");
                    if (rangeArray.length < 2)
                    {
                        return;
                    }
                    Integer tmp = TryParseInt(rangeArray[1]);
                    if (tmp != null) {
                        b.stopRange = tmp;
                        tmp = TryParseInt(rangeArray[0]);
                        if (tmp != null) {
                            b.startRange = tmp;
                        }
                    }
                    if (b.sliderBox != null){
                        b.sliderBox.seekBar.setMax(b.stopRange);
                    }
                }
            }
        }
    }
    /**
     * Progress is clamped to the bar's maximum, so 150 on a bar with max 100 shows 100. An
     * unparseable value keeps the previous one but still applies it again.
     */
    public void setSlider(String name, String value)
    {
        for (int i = 0; i < slidersList.size(); i++) {
            RadioSlider b = slidersList.get(i);
            if (b.name.equals(name) && (value != null)) {
                try {
                    b.value = Integer.valueOf(value);
                } catch (Exception e) {
                    Log.d("setSlider()", e.toString());
                }
                if (b.sliderBox != null) {
                    b.sliderBox.seekBar.setProgress(Math.min(b.value, b.sliderBox.seekBar.getMax()));
                }
            }
        }
    }

    /**
     * Rebuilds the dropdown column; each spinner's id is its list index. The spinners have no
     * items until addUiList supplies their values.
     */
    public void addDropdowns(String dropdowns)
    {
        if (dropdowns != null) {
            String[] dropdownsArray = dropdowns.split(",");
            LinearLayout spinnersLinearLayout = (LinearLayout) rootView.findViewById(R.id.spinners_linear_layout);
            spinnersLinearLayout.removeAllViews();
            spinnersList.clear();

            Log.d("addSpiners", "Adding spinners");
            for (int i = 0; i < dropdownsArray.length; i++) {
                final RadioSpinner rs = new RadioSpinner(dropdownsArray[i]);
                Log.d("addSpinner", "Adding spinner" + dropdownsArray[i]);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                SpinnerBox spinnerBox = new SpinnerBox(spinnersLinearLayout.getContext());
                spinnerBox.setTextContent(dropdownsArray[i]);
                spinnerBox.setLayoutParams(params);
                spinnersLinearLayout.addView(spinnerBox);
                rs.spinnerBox = spinnerBox;
                spinnersList.add(rs);

                spinnerBox.spinner.setId(i);
                spinnerBox.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (parent != null) {
                            RadioSpinner radioSpinner = spinnersList.get(((Spinner) parent).getId());
                            if (radioSpinner != null) {
                                Spinner spinner = (Spinner) parent;
                                String selected = spinner.getSelectedItem().toString();
                                // A selection is sent only when it differs from selectedItem.
                                // setUiDropdown sets selectedItem before selecting
                                // programmatically, so radio reports are not sent back as new
                                // commands.
                                if (radioSpinner.selectedItem != (int) id) {
                                    sendMessage("post::dropdown::" + radioSpinner.name + "::" + selected);
                                }
                            }

                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
            }
        }
    }

    /**
     * Gives the named dropdown its comma-separated choices; an unknown name is ignored.
     */
    public void addUiList(String name, String values)
    {
        if (values != null)
        {
            for (int i = 0; i < spinnersList.size(); i++){
                RadioSpinner b = spinnersList.get(i);
                if (b.name.equals(name)){
                    b.valuesArray = values.split(",");
                    if (b.spinnerBox != null){
                        b.spinnerBox.setArrayAdapter(b.valuesArray);
                    }
                }
            }
        }
    }

    /**
     * Mode reports also update the LCD and the DX cluster. The matching spinner is set to the
     * index of the exact value, and a value not in its list changes nothing.
     */
    public void setUiDropdown(String name, String value)
    {
        Log.d("setUiDropdown", "Setting selection for:" + name + " : "+ value);
        if (name.toLowerCase().equals("mode")) {
            modeEditor.setText(value);
            mListener.setDXClusterMode(value);
        }


        for (int i = 0; i < spinnersList.size(); i++) {
            RadioSpinner b = spinnersList.get(i);
            if (b.name.equals(name)){
                Log.d("setUiDropdown", "Dropdown:" + name + " found");
                if (b.valuesArray != null) {
                    for (int x = 0; x < b.valuesArray.length; x++) {
                        if (b.valuesArray[x].equals(value)) {
                            if (b.spinnerBox != null){
                                Log.d("setUiDropdown", "Dropdown:" + value + " is on idx:" + x);
                                // Recording the index before setSelection is what stops the
                                // selection listener from sending this value back.
                                b.selectedItem = x;
                                b.spinnerBox.spinner.setSelection(x);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Info text arrives URL-encoded, so "+" becomes a space after decoding; decoding errors are
     * only logged.
     */
    public void showUiInfo(String info)
    {
        try {
            displayAlertDialog("Remote information", URLDecoder.decode(info, "UTF-8"));
        } catch (Exception e) {
            Log.e("showUiInfo", e.toString());
        }

    }

    public void showUiAuthAlert(String info)
    {
        if (info == null)
        {
            displayAlertDialog("Unauthorized", "Unauthorized");
        } else {
            try {
                displayAlertDialog("Remote information", URLDecoder.decode(info, "UTF-8"));
            } catch (Exception e) {
                Log.e("showUiInfo", e.toString());
            }
        }
    }

    /**
     * A non-numeric angle is logged and ignored, leaving the dial and the DX cluster unchanged.
     */
    public void setUiRotator(String angle)
    {
        try {
            Float angleFloat = Float.valueOf(angle);
            rotatorView.updateData(angleFloat);
            mListener.setDXClusterAzimuth(angle);
        } catch (Exception e) {
            Log.e("RadioCntrl.setUiRotator", e.toString());
        }
    }

    /**
     * Stops local audio sending if transmitting, without sending a TX button command, and resets
     * the LCD colour.
     */
    public void setRadioClosed()
    {
        Log.d("audioRecord", "setRadioClosed called");
        if (isTX == 1){
            isTX = 0;
            rca.doTX(isTX);
            frequencyEditor.setTextColor(Color.parseColor("#008c17"));
        }
    }

    public void setTot(String tot)
    {
        totTextView.setEnabled(false);
        totTextView.setText("TOT:" + tot);
    }

    /**
     * decoder text replaces the decoder field, while CW and Elements text is appended to both its
     * in-memory buffer and its scrolling view. The decoder check ignores case, but the other two
     * need exact case.
     */
    public void doMessage(Command cmd)
    {
        if ( cmd.getArg(0) != null && cmd.getArg(0).toLowerCase().equals("decoder")) {
            String decodedString = cmd.getArg(1);
            if (decodedString != null) {
                EditText cwDecoderTextEdit = (EditText) rootView.findViewById(R.id.cwDecodereditText);
                cwDecoderTextEdit.setText(decodedString);
            }
        }
        if (cmd.getArg(0) != null && cmd.getArg(0).equals("CW")) {
            String sentString = cmd.getArg(1);
            if (sentString != null) {
                cwBuffer += sentString + "\n";
                TextView cwSentTextView = (TextView) rootView.findViewById(R.id.cwSentTextView);
                cwSentTextView.append("\n" + sentString);
            }
        }
        if (cmd.getArg(0) != null && cmd.getArg(0).equals("Elements")) {
            String sentString = cmd.getArg(1);
            if (sentString != null) {
                cwBufferElements += sentString + "\n";
                TextView cwSentTextView = (TextView) rootView.findViewById(R.id.cwSentElementsTextView);
                cwSentTextView.append("\n" + sentString);
            }
        }
    }
    public void setAmpEnabled()
    {
        ((LinearLayout)rootView.findViewById(R.id.no_amp)).setVisibility(View.GONE);
    }
    public void setAmpDisabled()
    {
        ((LinearLayout)rootView.findViewById(R.id.no_amp)).setVisibility(View.VISIBLE);
    }

    /**
     * Works like setSliderRange for the amplifier sliders, but both numbers are parsed directly,
     * so a non-numeric field throws NumberFormatException to the caller.
     */
    public void setSliderAmpRange(String name, String range)
    {
        if (range != null) {
            for (int i = 0; i < slidersAmpList.size(); i++) {
                RadioSlider b = slidersAmpList.get(i);
                if (b.name.equals(name)){
                    String[] rangeArray = range.split(",");
                    if (rangeArray.length < 2)
                    {
                        return;
                    }
                    b.startRange = Integer.valueOf(rangeArray[0]);
                    b.stopRange = Integer.valueOf(rangeArray[1]);
                    Log.d("setSliderAmpRange", "Slider:" + name + " start:" + b.startRange + " stop:" + b.stopRange);
                    if (b.sliderBox != null){
                        b.sliderBox.seekBar.setMax(b.stopRange);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the amplifier button grid; a press sends amp::button:: with the opposite of the
     * last reported state.
     */
    public void addAmpButtons(String buttons)
    {
        if (buttons != null) {
            String[] butonsArray = buttons.split(",");
            buttonAmpList.clear();
            for (int i = 0; i < butonsArray.length; i++) {
                buttonAmpList.add(new RadioAmpButton(butonsArray[i]));

            }

            GridView gridView = (GridView) rootView.findViewById(R.id.gridview_amp_buttons);
            gridView.setAdapter(new AmpButtonsAdapter(getActivity(), buttonAmpList));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    RadioAmpButton button = buttonAmpList.get(position);
                    if (button != null){
                        setRemoteAmpButton(button.name, button.isSet);
                    }
                }
            });
        }
    }

    public void removeAmpButtons()
    {
        if (buttonAmpList.size() > 0) {
            buttonAmpList.clear();
        }

    }


    /**
     * Amplifier sliders are created disabled and have no change listener; they only display values
     * set by setAmpSlider.
     */
    public void addAmpSliders(String sliders)
    {
        if (sliders != null) {
            String[] slidersArray = sliders.split(",");
            LinearLayout sliderLinearLayout = (LinearLayout) rootView.findViewById(R.id.sliders_amp_linear_layout);
            sliderLinearLayout.removeAllViews();
            slidersAmpList.clear();

            Log.d("addSliders", "Adding Amp sliders");
            for (int i = 0; i < slidersArray.length; i++) {
                final RadioSlider rs = new RadioSlider(slidersArray[i]);
                Log.d("addSliders", "Adding slider" + slidersArray[i]);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                SliderBox sliderBox = new SliderBox(sliderLinearLayout.getContext(), i);
                sliderBox.getSeekBar().setId(i);
                sliderBox.setTextContent(slidersArray[i]);
                sliderBox.setLayoutParams(params);
                sliderLinearLayout.addView(sliderBox);
                rs.sliderBox = sliderBox;
                slidersAmpList.add(rs);
                rs.sliderBox.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Calls destroy on each slider box; the list itself is replaced by the next addAmpSliders.
     */
    public void removeAmpSliders()
    {
        for (int i = 0; i < slidersAmpList.size(); i++) {
            RadioSlider b = slidersAmpList.get(i);
            if (b.sliderBox != null) {
                b.sliderBox.destroy();
            }
        }
    }

    /**
     * The value is trimmed before it is compared with "1", so " 1" counts as set.
     */
    public void setAmpButton(String name, String set)
    {
        if (buttonAmpList!= null) {
            Log.d("setButton", "Setting button :" + name + " " + set);
            for(int i =0; i < buttonAmpList.size(); i++) {
                RadioAmpButton b = buttonAmpList.get(i);
                if (b.name.equals(name)){
                    if (set.trim().equals("1"))
                    {
                        b.isSet = true;
                        if(b.button!=null) {
                            b.button.setTextColor(Color.parseColor(buttonOnColor));
                        }
                    }
                    else
                    {
                        b.isSet = false;
                        if(b.button!=null) {
                            b.button.setTextColor(Color.parseColor(buttonOffColor));
                        }
                    }
                }
            }
        }
    }
    /**
     * Voltage values are divided by ten for the bar, so 138 shows as 13; other sliders show the
     * value as is. An unparseable value is reset to 0.
     */
    public void setAmpSlider(String name, String value)
    {
        for (int i = 0; i < slidersAmpList.size(); i++) {
            RadioSlider b = slidersAmpList.get(i);
            if (b.name.equals(name) && (value != null)) {
                try {
                    b.value = Integer.valueOf(value);
                } catch (Exception e) {
                    Log.e("setSlider()", e.toString());
                    b.value = 0;
                }
                if (b.sliderBox != null && b.sliderBox.seekBar != null) {
                    if ( name.equals("Voltage")){
                        b.sliderBox.seekBar.setProgress(b.value/10);
                    } else {
                        b.sliderBox.seekBar.setProgress(b.value);
                    }
                }
            }
        }
    }

    public void setSwitchEnabled()
    {
        ((LinearLayout)rootView.findViewById(R.id.no_switch)).setVisibility(View.GONE);
    }
    public void setSwitchDisabled()
    {
        ((LinearLayout)rootView.findViewById(R.id.no_switch)).setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the switch button grid; a press sends switch::button:: with the opposite of the
     * last reported state. The grid is skipped if it is absent from the layout.
     */
    public void addSwitchButtons(String buttons)
    {
        if (buttons != null) {
            String[] butonsArray = buttons.split(",");
            buttonSwitchList.clear();
            for (int i = 0; i < butonsArray.length; i++) {
                buttonSwitchList.add(new RadioButton(butonsArray[i]));
            }

            GridView gridView = (GridView) rootView.findViewById(R.id.gridview_switch_buttons);
            if (gridView != null) {
                gridView.setAdapter(new SwitchButtonsAdapter(getActivity(), buttonSwitchList));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        RadioButton button = buttonSwitchList.get(position);
                        if (button != null) {
                            setRemoteSwitchButton(button.name, button.isSet);
                        }
                    }
                });
            }
        }
    }

    public void removeSwitchButtons()
    {
        if (buttonSwitchList.size() > 0) {
            buttonSwitchList.clear();
        }
    }

    /**
     * The value is trimmed and compared with "1"; any other value marks the button unset.
     */
    public void setSwitchButton(String name, String set)
    {
        if (buttonSwitchList!= null) {
            Log.d("setButton", "Setting button :" + name + " " + set);
            for(int i =0; i < buttonSwitchList.size(); i++) {
                RadioButton b = buttonSwitchList.get(i);
                if (b.name.equals(name)){
                    if (set.trim().equals("1"))
                    {
                        b.isSet = true;
                        if(b.button!=null) {
                            b.button.setTextColor(Color.parseColor(buttonOnColor));
                        }
                    }
                    else
                    {
                        b.isSet = false;
                        if(b.button!=null) {
                            b.button.setTextColor(Color.parseColor(buttonOffColor));
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the bearing, clamps it to 0..360 (400 becomes 360, -5 becomes 0) and writes the
     * clamped value back. It then sends the bearing before start, so the target is set before the
     * rotator is told to move. Blank or non-numeric text sends nothing.
     */
    public void bearingRotator(String angleText)
    {
        if (angleText == null || angleText.trim().equals("")) {
            return;
        }
        EditText rotatorBearingText = (EditText) rootView.findViewById(R.id.rotatorBearingText);
        int angle;
        try {
            angle = Integer.valueOf(angleText.trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (angle > 360) {
            angle = 360;
            rotatorBearingText.setText("" + angle);
        }
        if (angle < 0) {
            angle = 0;
            rotatorBearingText.setText("" + angle);
        }
        rotatorBearingText.setText("" + angle);
        if (!angleText.trim().equals("")) {
            sendMessage("rotator::bearing::" + rotatorBearingText.getText());
            sendMessage("rotator::start");
        }
    }

    private void  setEnableRotator() {
        mListener.setDXClusterEnableRotator(true);
    }

    /**
     * Computes the target as the selected VFO's reported frequency plus change. A new target is
     * sent only while unlocked, and sending sets the lock; calls made while locked are dropped. A
     * target equal to lastSetFreq sends nothing and just unlocks.
     */
    public void setRemoteFrequencyAndLock(int change) {
        int currFrequency;
        if(currentVFO.equals("A")) {
            currFrequency = frequencyInt;
        } else {
            currFrequency = frequencyIntB;
        }

        currFrequency = currFrequency + change;

        if (currFrequency == lastSetFreq){
            lockKnob = false;
        }
        if (currFrequency != lastSetFreq) {
            if (!lockKnob) {
                lockKnobTime.setToNow();
                lockKnob = true;
                lastSetFreq = currFrequency;
                mListener.getRc();
                if (currentVFO.equals("A")){
                    sendMessage("post::frequency::" + currFrequency);
                } else {
                    sendMessage("post::frequencyb::" + currFrequency);
                }
            } else {
                Time now = new Time();
                now.setToNow();
                // Moves now back by 500 ms, so before() tests whether the lock is older than that.
                now.set(now.toMillis(true) - 500);
                if (lockKnobTime.before(now)){
                    lockKnob = false;
                    Log.d("KnobLock","KnobFreqLockRemoved");
                }
            }
        }

    }

    public void setRemoteFrequencyA(int freq) {
        sendMessage("post::frequency::" + freq);
    }

    public void setRemoteFrequencyB(int freq) {
        sendMessage("post::frequencyb::" + freq);
    }


    /**
     * Works as a toggle: it sends "1" when the button is currently off and "0" when it is on. The
     * local state changes only when the radio reports back through setButton.
     */
    public void setRemoteButton(String name, boolean set) {
        String setTxt = "";
        if (set == false) {
            setTxt = "1";
        } else {
            setTxt = "0";
        }
        sendMessage("post::button::" + name + "::" + setTxt);
    }
    public void setRemoteAmpButton(String name, boolean set) {
        String setTxt = "";
        if (set == false) {
            setTxt = "1";
        } else {
            setTxt = "0";
        }
        sendMessage("amp::button::" + name + "::" + setTxt);
    }
    public void setRemoteSwitchButton(String name, boolean set) {
        String setTxt = "";
        if (set == false) setTxt = "1";
        else setTxt = "0";
        sendMessage("switch::button::" + name + "::" + setTxt);
    }
    public void setRemoteSlider(String name, int value) {
        sendMessage("post::slider::" + name + "::" + value);
    }

    /**
     * Returns the radio's current value for the named dropdown, or null when there is no client or
     * state.
     */
    public String getDropdownState(String name)
    {
        RemoteHamClient rc = mListener.getRc();
        if (rc != null) {
            if (rc.RemoteState() != null) {
                return rc.RemoteState().radio_dropdowns.get(name);
            }
        }
        return null;
    }

    public String getButtonState(String name){
        RemoteHamClient rc = mListener.getRc();
        if (rc != null) {
            if (rc.RemoteState() != null) {
                return rc.RemoteState().radio_buttons.get(name);
            }
        }
        return null;
    }

    /**
     * Splits the radio's button CSV, trimming spaces around the commas, and checks for TX or TXd
     * with exact case.
     */
    private  boolean HasTXButton() {
        RemoteHamClient rc = mListener.getRc();
        if (rc != null) {
            List<String> items = Arrays.asList(rc.RemoteState().radio_buttons_csv.split("\\s*,\\s*"));
            if (items.contains("TXd") || items.contains("TX")){
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Prefers TXd over TX, and falls back to TX when neither is listed or there is no client.
     */
    private String findTXButton()
    {
        String txButtonName = "TX";
        RemoteHamClient rc = mListener.getRc();
        if (rc == null) {
            txButtonName = "TX";
        } else {
            List<String> items = Arrays.asList(rc.RemoteState().radio_buttons_csv.split("\\s*,\\s*"));
            if (items.contains("TXd")) {
                txButtonName = "TXd";
            } else if (items.contains("TX")) {
                txButtonName = "TX";
            }
            Log.d("TXButton", "Found tx button is on :" + txButtonName);
        }

        return txButtonName;
    }

    /**
     * Shows orange LCD text while transmitting and green otherwise; the state is also passed to
     * the DX cluster.
     */
    public void setUiTX(int istx)
    {
        isTX = istx;
        if (istx == 1) {
            frequencyEditor.setTextColor(Color.parseColor("#FFFF5E00"));
            mListener.setDxClusterTx(istx);
        } else {
            frequencyEditor.setTextColor(Color.parseColor("#008c17"));
            mListener.setDxClusterTx(istx);
        }
    }

    /**
     * On start, Test is sent before the optional automatic PTT. On end, the automatic PTT toggles
     * first and Test 0 follows.
     */
    public void setTest(int istx) {
        isInTest = istx;
        findTXButton();
        if (istx == 1) {
            sendMessage("post::button::Test::" + istx);
            testButton.setTextColor(Color.parseColor("#FFFF5E00"));
            if (sharedPrefs.getBoolean("other_auto_ptt_test", false)) {
                doPTTJob(true);
                Log.d("TestButton", "TestButtonAutoPTT");
            }
        } else {
            if (sharedPrefs.getBoolean("other_auto_ptt_test", false)) {
                doPTTJob(true);
                Log.d("TestButton", "TestButtonAutoPTT");
            }
            sendMessage("post::button::Test::" + istx);
            testButton.setTextColor(Color.parseColor("#008c17"));
        }
    }

    /**
     * Every outgoing command goes through here, and it is silently dropped when there is no
     * connected client.
     */
    public void sendMessage(String message) {
        RemoteHamClient rc = mListener.getRc();
        if (rc != null && rc.isConnected()) {
            rc.sendmsg(message);
        }
    }

    /**
     * Dispatches radio reports by name to the UI setters; unknown names are ignored, and it always
     * returns 0.
     */
    public int doPostCommand(Command cmd) {
        int retValue = 0;

        String name = cmd.getName();
        if (name.equals("frequency")) {
            // PWROFF and SWR texts are shown on the LCD as they arrive. Otherwise the argument
            // must parse as Hz, and a report that matches the last knob request releases the knob
            // lock. Parse failures are ignored.
            if ( cmd.getArg(0) != null && cmd.getArg(0).equals("PWROFF")) {

                frequencyEditor.setText("PWR.OFF");
                setUiSMeter("S0");
            } else
            if ( cmd.getArg(0) != null && cmd.getArg(0).contains("SWR")) {
                frequencyEditor.setText(cmd.getArg(0));

            }
            else
            try{
                int f = Integer.parseInt(cmd.getArg(0));
                if (f == lastSetFreq) {
                    lockKnob = false;
                }
                setUiFrequency(f);
            } catch (Exception e) {
            }
        } else if (name.equals("frequencyb")) {
            // For VFO B, a PWROFF text is shown; the parse that follows then fails and is ignored,
            // so the text stays.
            if ( cmd.getArg(0) != null && cmd.getArg(0).equals("PWROFF")) {
                frequencyEditorB.setText("PWR.OFF");
            }
            try{
                int f = Integer.parseInt(cmd.getArg(0));
                if (f == lastSetFreq) {
                    lockKnob = false;
                }
                setUiFrequencyB(f);
            } catch (Exception e) {
            }
        } else if (name.equals("radio")) {
            radioNameTextView.setText(cmd.getArg(0));
        } else  if (name.equals("mode")) {
            modeEditor.setText(cmd.getArg(0));
        } else  if (name.equals("smeter")) {
            setUiSMeter(cmd.getArg(0));
        } else  if (name.equals("smeterb")) {
            setUiSMeterB(cmd.getArg(0));
        } else  if (name.equals("buttons")) {
            addButtons(cmd.getArg(0));
        } else  if (name.equals("button")) {
            setButton(cmd.getArg(0),cmd.getArg(1));
        } else  if (name.equals("sliders")) {
            addSliders(cmd.getArg(0));
        } else  if (name.equals("range")) {
            setSliderRange(cmd.getArg(0) , cmd.getArg(1));
        } else  if (name.equals("slider")) {
            setSlider(cmd.getArg(0), cmd.getArg(1));
        } else  if (name.equals("dropdowns")) {
            addDropdowns(cmd.getArg(0));
        } else  if (name.equals("list")) {
            addUiList(cmd.getArg(0), cmd.getArg(1));
        } else  if (name.equals("dropdown")) {
            setUiDropdown(cmd.getArg(0), cmd.getArg(1));
        }  else if (name.equals("messages")) {

        } else if (name.equals("message")) {
            doMessage(cmd);
        }  else if (name.equals("info")) {
            showUiInfo(cmd.getArg(0));
        } else if (name.equals("auth")) {
            // An auth report first stops local transmission and then shows the message.
            setRadioClosed();
            showUiAuthAlert(cmd.getArg(0));
        } else if (name.equals("radio-closed")) {
            // The connection name's colour shows the radio state: red when closed, white when
            // open, yellow when in use.
            conectedNameTextView.setTextColor(Color.parseColor("Red"));
        } else if (name.equals("radio-open")) {
            conectedNameTextView.setTextColor(Color.parseColor("White"));
        } else if (name.equals("radio-in-use")) {
            conectedNameTextView.setTextColor(Color.parseColor("Yellow"));
        } else if (name.equals("tot")) {
            setTot(cmd.getArg(0));
        } else if (name.equals("connection")) {
            Log.d("Connection", "Thread stops recv.");
            // Only a closed connection greys out the panel; any other value is only logged.
            if (cmd.getArg(0) != null) {
                if (cmd.getArg(0).equals("closed"))
                {
                    turnLightOff();
                }
            }
        } else if (name.equals("transition")) {
        }

        return retValue;
    }

    /**
     * bearing moves the dial, and enabled tells the DX cluster that a rotator exists; unknown
     * names are logged.
     */
    public int doRotatorCommand(Command cmd) {
        int retValue = 0;

        String name = cmd.getName();
        if (name.equals("name")) {
        } else  if (name.equals("bearing")) {
            setUiRotator(cmd.getArg(0));
        } else if (name.equals("enabled")) {
            setEnableRotator();
        }  else {
            Log.e("RadioControlFragment", "Unknown rotator command: " + name);
        }
        return retValue;
    }

    /**
     * Routes amplifier reports; no case here hides the panel, that is left to cleanUi.
     */
    public int doAmpCommand(Command cmd) {
        int retValue = 0;

        String name = cmd.getName();
        if (name.equals("buttons")) {
            addAmpButtons(cmd.getArg(0));
        } else  if (name.equals("button")) {
            String buttonName = cmd.getArg(0);
            String buttonSet = cmd.getArg(1);
            setAmpButton(buttonName, buttonSet);
        } else  if (name.equals("sliders")) {
            addAmpSliders(cmd.getArg(0));
        } else if (name.equals("enabled")) {
            setAmpEnabled();
        } else  if (name.equals("range")) {
            setSliderAmpRange(cmd.getArg(0) , cmd.getArg(1));
        } else  if (name.equals("slider")) {
            setAmpSlider(cmd.getArg(0), cmd.getArg(1));
        }
        return retValue;
    }

    /**
     * Routes switch reports; as with the amplifier, no case here hides the panel, that is left to
     * cleanUi.
     */
    public int doSwitchCommand(Command cmd) {
        int retValue = 0;

        String name = cmd.getName();
        if (name.equals("buttons")) {
            addSwitchButtons(cmd.getArg(0));
        } else  if (name.equals("button")) {
            String buttonName = cmd.getArg(0);
            String buttonSet = cmd.getArg(1);
            setSwitchButton(buttonName, buttonSet);
        } else if(name.equals("enabled")) {
            setSwitchEnabled();
        }
        return retValue;
    }

    /**
     * Handles commands raised locally by the clients. TxCancel only clears the flag without
     * touching audio. StopPTT refreshes the play buttons and, if transmitting, ends the
     * transmission, which also sends the TX button.
     */
    public int doInternalCommand(Command cmd) {
        int retValue = 0;

        String name = cmd.getName();
        Log.d("doInternalCommand", "Internal command : " + cmd.getName());
        if (name.equals("doTX")) {
            Log.d("doInternalCommand", "doTx commad! - just for testing :)");
        } else if (name.equals("TxCancel")) {
            isTX = 0;
        } else if(name.equals("StopPTT")) {
            disableUnsetPlayButtons();
            if (isTX == 1) {
                doPTTJob(true);
            }
        }
        return retValue;
    }

    /**
     * Top-level dispatch by command type. MEM adds one remote memory entry, and MEMTOTAL stores
     * the count used for paging.
     */
    public int doCommand(Command cmd) {
        int retValue = 0;
        switch (cmd.getTypeAsEnum()) {
            case POST:
                doPostCommand(cmd);
                break;
            case ROTATOR:
                doRotatorCommand(cmd);
                break;
            case AMP:
                doAmpCommand(cmd);
                break;
            case SWITCH:
                doSwitchCommand(cmd);
                break;
            case INTERNAL:
                doInternalCommand(cmd);
                break;
            case MEM:
                // Each entry is numbered from the page and its arrival order: the third entry on
                // page 2 gets (2 - 1) × 50 + 3 = 53. memCount advances before parsing, so a
                // rejected entry still uses up a number.
                FrequencyMemory frequencyMemory = new FrequencyMemory((memCurrPage - 1) * 50 + memCount);
                memCount++;
                try {
                    // Fields are positional: name, info, frequency, mode, filter, CTCSS, DCS,
                    // repeater shift and offset, and the text NULL marks an empty field. Any
                    // exception while reading them, such as a non-numeric frequency, drops the
                    // entry.
                    frequencyMemory.name = cmd.getArg(0);

                    if (!cmd.getArg(1).equals("NULL")){
                        frequencyMemory.info   = cmd.getArg(1);
                    }
                    // Integer.decode also accepts 0x and # hex prefixes.
                    frequencyMemory.frequency = Integer.decode(cmd.getArg(2));
                    if (!cmd.getArg(3).equals("NULL")){
                        frequencyMemory.mode = cmd.getArg(3);
                    }
                    if (!cmd.getArg(4).equals("NULL")){
                        frequencyMemory.filter = cmd.getArg(4);
                    }
                    if (!cmd.getArg(5).equals("NULL")){
                        frequencyMemory.ctcss = cmd.getArg(5);
                    }
                    if (!cmd.getArg(6).equals("NULL")){
                        frequencyMemory.dcs = cmd.getArg(6);
                    }
                    if (!cmd.getArg(7).equals("NULL")){
                        frequencyMemory.rptshift = cmd.getArg(7);
                    }
                    if (!cmd.getArg(8).equals("NULL")){
                        frequencyMemory.rptoff = cmd.getArg(8);
                    }

                } catch (Exception ex) {
                    Log.d("Memory", ex.toString());
                    break;
                }

                memArrayAdapter.add(frequencyMemory);
                memArrayAdapter.notifyDataSetChanged();

                break;
            case MEMTOTAL:
                if (cmd.getArg(0) != null) {
                    try {
                        // A bad value is logged, and the previous total stays.
                        memTotal = Integer.decode(cmd.getArg(0));
                        Log.d("Memory", "Set mem pages to:" + memTotal);
                    } catch (Exception e) {
                        Log.d("Memory", e.toString());
                    }
                }
                break;
        }

        return retValue;
    }

// Rotator part

    private void setupAzimuthMap(String grid) {
        // Centres the rotator map only when the grid locator validates in upper case, and passes
        // the locator to the DX cluster. A null or invalid grid changes nothing.
        Log.d("setupAzimuthMap" , "Seting grid to:" + grid);
        if (grid != null) {
            if (Calculations.checkLocator(grid.toUpperCase())) {
                Point point = Calculations.cordinates(grid);
                if (point != null) {
                    rotatorView.setMapCenter(point.x, point.y);
                    mListener.setDXClusterLocator(grid);
                }
            }
        }

    }

    /**
     * Applies the keep-screen-on preference each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        getView().setKeepScreenOn( sharedPrefs.getBoolean("other_keep_screen_on", false));

    }

    /**
     * Reads from the AudioProperties preference file, which is separate from the default
     * preferences. The mic source defaults to MediaRecorder.AudioSource.MIC.
     */
    public void loadAudioSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("AudioProperties", 0);
        if (settings != null) {
            doEmulateCall = settings.getBoolean("emulate_call", false);
            speexCodec = settings.getInt("audio_codec", 0);
            micSource = settings.getInt("mic_source", MediaRecorder.AudioSource.MIC);
        }
    }

    /**
     * Sends the mode after the current one in the radio's Mode list, wrapping around: with
     * LSB,USB,CW and current CW it sends LSB. Nothing is sent if the current mode is not in the
     * list.
     */
    public void changeToNextMode() {
        RemoteHamClient rc = mListener.getRc();
        if ( rc != null){
            if (rc.RemoteState() != null) {
                if (rc.RemoteState().radio_dropdowns != null) {
                    String currMode = rc.RemoteState().radio_dropdowns.get("Mode");
                    if (currMode != null) {
                        String values = rc.RemoteState().radio_lists.get("Mode");
                        if (values != null){
                            String[] valuesArray = values.split(",");
                            for (int i = 0; i < valuesArray.length; i++) {
                                if (valuesArray[i].equals(currMode)) {
                                    Log.d("changeToNextMode", "current mode is: " + currMode);
                                    if (i < valuesArray.length - 1) {
                                        Log.d("changeToNextMode", "current mode is: " + valuesArray[i+1]);
                                        sendMessage("post::dropdown::Mode::" + valuesArray[i+1]);
                                    } else {
                                        Log.d("changeToNextMode", "current mode is: " + valuesArray[0]);
                                        sendMessage("post::dropdown::Mode::" + valuesArray[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Shows and sends the frequency at once. For a mode other than null, unknown or DIGITAL, and a
     * radio that has a Mode dropdown, it then sends the mode followed by the frequency again.
     */
    public void changeFrequency(int freq, String mode)
    {
        RemoteHamClient rc = mListener.getRc();
        frequencyInt = freq;
        frequencyEditor.setText(freqtostring(frequencyInt));
        setRemoteFrequencyA(frequencyInt);
        if (mode != null && !mode.equals("unknown") && !mode.equals("DIGITAL"))
        {
            if (rc != null){
                if (rc.RemoteState().radio_dropdowns != null){
                    String currMode = rc.RemoteState().radio_dropdowns.get("Mode");
                    if (currMode != null) {
                            Log.d("changeFrequency", "Setting Mode " + mode);
                            sendMessage("post::dropdown::Mode::" + mode);
                            setRemoteFrequencyA(frequencyInt);
                    }
                }
           }
        }
    }

    /**
     * Resets the panel to its disconnected look: it hides the amplifier and switch panels, clears
     * texts and CW history, and turns off the DX cluster rotator.
     */
    private void cleanUi(){
        removeAmpSliders();
        removeAmpButtons();
        setAmpDisabled();
        removeSwitchButtons();
        setSwitchDisabled();
        modeEditor.setText("");
        radioNameTextView.setText("X");
        conectedNameTextView.setText("Disconnected");
        setUiSMeter("S0");
        setUiSMeterB("S0");
        frequencyEditor.setText("");
        frequencyEditorB.setText("");
        if (isMemoriesOpen()) {
            closeMemories();
        }
        ((TextView) rootView.findViewById(R.id.cwSentTextView)).setText("");
        ((TextView) rootView.findViewById(R.id.cwSentElementsTextView)).setText("");
        cwBuffer = "";
        cwBufferElements = "";
        mListener.setDXClusterEnableRotator(false);
    }

    /**
     * Disconnects audio first and then control, each only if it is connected.
     */
    public void onApplicationClose() {
        RemoteHamClient rc = mListener.getRc();
        Log.d("onApplicationClose", "Disconnecting Audio");
        if(rca != null && rca.isConnected) {
            rca.disconnect();
        }
        Log.d("onApplicationClose", "Disconnecting Control");
        if(rc != null&& rc.isConnected()) {
            rc.disconnect();
        }
        Log.e("onApplicationClose", "Disconnected");
    }

    /**
     * On an incoming phone call, any transmission is ended, which also releases the radio's TX
     * button, and audio playback is paused; onCallFinished resumes it.
     */
    public void onCallIncoming()
    {
        if (rca != null) {
            Log.d("TelephonyManager", "RadioControlFragment onCallIncloming called");
            if (isTX == 1){
                doPTTJob(true);
            }
            rca.stopPlayAudioOnPhoneCall();
        }
    }

    public void onCallFinished()
    {
        if (rca != null) {
            rca.startPlayAudioOnPhoneCall();
        }
    }

    /**
     * Stores the station's endpoint, reloads audio settings and credentials, and, when both
     * credentials are set, restarts the audio and control tasks. Otherwise it marks the connection
     * as not made and offers to open the settings screen.
     */
    public void onConnectToRemote(RemoteStation remoteStation) {
        RemoteHamClient rc = mListener.getRc();
        ip = remoteStation.domain;
        port = remoteStation.port;
        voip_port = remoteStation.voipPort;
        this.remoteStation = remoteStation;
        loadAudioSettings();

        Log.d("onConnectToRemote", "Trying to connect to " + ip + " port " + voip_port);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Setup Required");
        user = sharedPrefs.getString("dralafen_username", "NULL");
        password = sharedPrefs.getString("dralafen_password", "NULL");

        alertDialogBuilder
                .setMessage("You must setup a user name and password!")
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intentSettings = new Intent(getActivity(),
                                SettingsActivity.class);
                        startActivityForResult(intentSettings, 0);
                    }
                });

        // Username and password must both be non-empty and not the "NULL" default.
        if (user != null && !user.equals("") && !user.equals("NULL") &&
                password != null && !password.equals("") && !password.equals("NULL")) {
            doMd5Password();
            if(rca != null) {
                if(rca.isConnected) {
                    rca.disconnect();
                }
                // The audio task always runs again and replaces rca with a new client in the
                // background.
                rcClientAudioTask = null;
                rcClientAudioTask = new RCCommAudio();
                rcClientAudioTask.execute();
            } else {
                rcClientAudioTask = new RCCommAudio();
                rcClientAudioTask.execute();
            }

            // An existing control client is disconnected and the UI reset before a new one is
            // created; onDisconnect is signalled in both cases.
            if(rc != null) {
                mListener.onDisconnect();
                if (rc.isConnected()) {
                    rc.disconnect();
                    cleanUi();
                    turnLightOff();
                }
                rcClientControlTask = new RCComm();
                rcClientControlTask.execute();
                // The panel lights up before the connection result is known; RCComm.onPostExecute
                // greys it out again on failure.
                turnLightOn();
            } else {

                rcClientControlTask = new RCComm();
                rcClientControlTask.execute();
                turnLightOn();
            }
        } else {
            mListener.unMarkIsConnected();
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

    }

    public void onDisconnectRemote() {
        RemoteHamClient rc = mListener.getRc();
        if (rca != null && rca.isConnected) {
            rca.disconnect();
        }
        if (rc != null && rc.isConnected()) {
            rc.disconnect();
        }
        turnLightOff();
        cleanUi();
        mListener.onDisconnect();
    }

    /**
     * Results from the add-memory dialog carry its request code as resultCode. The new entry
     * string is saved together with the current list, and the list is then reloaded through
     * handlerMemories.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("onActivityResult", "Get result request_code = " + requestCode + " result code = " + resultCode);
        if ( resultCode == AddNewMemoryDialog.REQUEST_CODE)
        {
            String newMemoryString = data.getStringExtra(AddNewMemoryDialog.EDIT_TEXT_BUNDLE_KEY);
            Log.d("onActivityResult", "new memory string:" + newMemoryString);
            memories.saveLocalMemories(memoryList, newMemoryString, getActivity());
            memoryList.clear();
            memories.loadLocalMemories(getActivity(), handlerMemories);

        }
    }

    /**
     * Fails fast with a ClassCastException when the host activity does not implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
     }

    /**
     * After this mListener is null, and any method that uses it fails until the fragment is
     * attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Builds and connects the audio client off the UI thread, and logs in with the user and
     * password hash only when connect returns 0. Any non-zero result shows a toast.
     */
    private class RCCommAudio extends AsyncTask<String, Integer, Long> {
        String result;
        int con_res;

        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... cmd) {
            rca = new RemoteHamClientAudio(handler, ip, voip_port, doEmulateCall, speexCodec, micSource);
            rca.setContext(rootView.getContext());
            con_res = rca.connect();
            if(con_res == 0) {
                con_res = rca.initiate(user, mdPassword);
            }
            return (long)con_res;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long res) {
            if (res != 0) {
                Toast.makeText(getActivity(), "Can't connect to Voip Server!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a blocking progress dialog, then creates the control client in the background and
     * publishes it through the listener before connecting, so getRc returns it even while connect
     * runs.
     */
    private class RCComm extends AsyncTask<String, Integer, Long> {
        String result;
        int con_res;

        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(getActivity(), "Connecting progress", "Connecting to " + ip + ":" + port, false, false);
        }

        @Override
        protected Long doInBackground(String... cmd) {
            RemoteHamClient rc = new  RemoteHamClient(handler, mListener.getChatsFragementHandler(), ip, port);
            mListener.setRc(rc);
            con_res = rc.connect();
            // The Long result is unused; onPostExecute reads con_res from the field instead.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * On success it starts the receive thread, shows the server name, sends the protocol
         * selection and then the login, and centres the map on the station grid. On failure it
         * greys out and resets the panel.
         */
        @Override
        protected void onPostExecute(Long res) {
            super.onPostExecute(res);
            RemoteHamClient rc = mListener.getRc();
            if (rc != null && rc.RemoteState() != null && remoteStation != null) {
                rc.RemoteState().setRemoteGrid(remoteStation.grid);
            }
            progress.dismiss();

            if (con_res != 0) {
                mListener.unMarkIsConnected();
                Toast.makeText(getActivity(), "Can't connect to Server!", Toast.LENGTH_SHORT).show();
                turnLightOff();
                cleanUi();
            } else {
                Toast.makeText(getActivity(), "Connected to " + ip, Toast.LENGTH_SHORT).show();
                rc.startReceiveThread();
                if (remoteStation != null) {
                    conectedNameTextView.setText(remoteStation.serverName);
                    conectedNameTextView.setTextColor(Color.parseColor("White"));
                    serverName = remoteStation.serverName;
                    // The rotator dial gets a dark background unless the lowercase server name
                    // contains one of the four listed markers; a null name also gets it.
                    if(rotatorView != null) {
                        if (remoteStation.serverName == null
                                || (remoteStation.serverName != null
                                && !(remoteStation.serverName.toLowerCase().contains("xx0aaa")
                                || remoteStation.serverName.toLowerCase().contains("xx0aab")
                                || remoteStation.serverName.toLowerCase().contains("xx0aac" )
                                || remoteStation.serverName.toLowerCase().contains("xx0aad")
                                ))) {
                            rotatorView.setBackgroundColor(Color.parseColor("#ff272923"));
                        }
                    }
                }
                sendMessage("set protocol rcs");
                sendMessage("login " + user.toLowerCase() + " " + mdPassword);
                setupAzimuthMap(remoteStation.grid);
            }
        }
    }

// menu
private class DrawerItemClickListener implements ListView.OnItemClickListener {
    /**
     * The drawer row position equals the flipper page index.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Log.d("Drawer click", "Position:" + position);
        viewFlipper.setDisplayedChild(position);
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }
}
    /**
     * Contract for the host activity. It owns the shared RemoteHamClient through getRc and setRc,
     * receives frequency, mode, locator, azimuth, TX and rotator updates for the DX cluster,
     * supplies the chat handler and handles disconnect bookkeeping.
     */
    public interface OnFragmentInteractionListener {

        void setDxClusterTx(int tx);

        void setDXClusterFrequency(String frequency, int frequencyInt);

        void setDXClusterLocator(String locator);

        void setDXClusterAzimuth(String azimuth);

        void setDXClusterEnableRotator(boolean enabled);

        void setDXClusterMode(String mode);

        void onFragmentInteraction(Uri uri);

        public RemoteClientState RemoteState();

        public RemoteHamClient getRc();

        public void setRc(RemoteHamClient rc);

        public Handler getChatsFragementHandler();

        public void unMarkIsConnected();

        public void onDisconnect();
    }

}
