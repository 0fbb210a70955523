/*
 * Lets the user choose a hardware key to act as push-to-talk, pick real or soft PTT behaviour and
 * enable the external button. onCreateView seeds the three settings from the arguments, overrides
 * them with values from the PttButtonProperties preferences, and builds the controls from that
 * state. The Set button toggles a capture mode in which the dialog's key listener takes the next
 * released key as the new code. On dismiss the checkbox state is read, the host activity is
 * notified and the settings are saved.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;

public class ExternalPTTDialog extends DialogFragment {
        private View view;
        /**
         * Host activity, set in onAttach and cleared in onDetach. onDismiss notifies it only while
         * it is set.
         */
        private OnFragmentExternalPTTOptionsInteractionListener mListener;

        /**
         * True from a Set button press until the next key release or a second press. While true,
         * the dialog's key listener consumes every key event.
         */
        private boolean doKeyCapture=false;
        /**
         * Key code used for PTT. A value of 0 stands for no key, and MENU or BACK are turned into
         * 0 when captured.
         */
        private int useKeyCode=0;
        private boolean actLikeRealPtt=true,enableExternalButton=true;

        public ExternalPTTDialog() {
            // Required empty public constructor
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // The cast fails unless the activity implements the listener, so the dialog can
                // only be attached to such an activity.
                mListener = (OnFragmentExternalPTTOptionsInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentExternalPTTOptionsInteractionListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

    /**
     * Stores all three fields. onDismiss calls this after reading the checkbox, so the saved
     * enable flag matches what the user left on screen.
     */
    public void savePTTSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("PttButtonProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("actLikeRealPtt", actLikeRealPtt);
        editor.putBoolean("enableExternalButton", enableExternalButton);
        editor.putInt("useKeyCode", useKeyCode);
        editor.commit();

    }

    /**
     * Both flags default to true when nothing is stored. The key code falls back to the value the
     * field already holds, which onCreateView has just taken from the arguments.
     */
    public void loadPTTSettings() {

            SharedPreferences settings = getActivity().getSharedPreferences("PttButtonProperties", Context.MODE_PRIVATE);
            if (settings!= null) {
                actLikeRealPtt=settings.getBoolean("actLikeRealPtt",true);
                enableExternalButton=settings.getBoolean("enableExternalButton",true);
                useKeyCode = settings.getInt("useKeyCode",useKeyCode);
            }
        }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // The checkbox has no change listener, so its state is captured only here. This needs view
        // to have been inflated by onCreateView.
        CheckBox enablePttcheckBox = (CheckBox) view.findViewById(R.id.enablePttcheckBox);
        enableExternalButton = enablePttcheckBox.isChecked();

        if (mListener != null) {
            mListener.onFragmentExternalPTTOptionsInteraction(useKeyCode, actLikeRealPtt, enableExternalButton);
        }

        super.onDismiss(dialog);

        savePTTSettings();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Every newly built view starts outside capture mode.
            doKeyCapture = false;

            Bundle args = getArguments();
            // The arguments bundle must be present. The preference read that follows overwrites
            // all three values: only the key code falls back to this argument when nothing is
            // stored, while both flags fall back to true.
            useKeyCode = args.getInt("useKeyCode");
            actLikeRealPtt = args.getBoolean("real_ptt");
            enableExternalButton = args.getBoolean("enable_ptt");

            loadPTTSettings();

            // Inflate the layout for this fragment
            View vv = inflater.inflate(R.layout.external_ptt_dialog, container, false);

            view = vv;

            final TextView textViewKeyCode = (TextView) vv.findViewById(R.id.pttKeyCode);

            // keyCodeToString needs API 12, and the KEYCODE_ prefix is cut off, so
            // KEYCODE_VOLUME_UP shows as VOLUME_UP. On older versions the label keeps its layout
            // text here.
            if (Build.VERSION.SDK_INT >= 12) {
                textViewKeyCode.setText(KeyEvent.keyCodeToString(useKeyCode).replace("KEYCODE_",""));
            }

            final RadioButton realPtt = (RadioButton)vv.findViewById(R.id.pttReal);
            final RadioButton softPtt = (RadioButton)vv.findViewById(R.id.pttSoft);

            if (actLikeRealPtt == true) {
                realPtt.setChecked(true);
            }
            else {
                softPtt.setChecked(true);
            }

            // Only realPtt is watched, because its checked state alone decides actLikeRealPtt.
            realPtt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    actLikeRealPtt = realPtt.isChecked();
                }
            });

            CheckBox enablePttcheckBox = (CheckBox) view.findViewById(R.id.enablePttcheckBox);
            enablePttcheckBox.setChecked(enableExternalButton);

            final Button buttonSet = (Button) vv.findViewById(R.id.buttonSet);
            buttonSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // The first press enters capture mode and prompts for a key. A second press
                  // cancels capture and shows the current code again, unchanged.
                  doKeyCapture = !doKeyCapture;

                    if (doKeyCapture) {
                        buttonSet.setText("Press Key");
                        textViewKeyCode.setText("Waiting...");
                    }
                    else {//toggled again
                        buttonSet.setText("Set Button");
                        if (Build.VERSION.SDK_INT >= 12) {
                            textViewKeyCode.setText(KeyEvent.keyCodeToString(useKeyCode).replace("KEYCODE_",""));
                        }
                        else
                        {
                            // Below API 12 the raw numeric code is shown instead of its name.
                            textViewKeyCode.setText(""+useKeyCode);
                        }
                    }
                }
            });

            // Returning false outside capture mode leaves normal key handling, including BACK,
            // untouched.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if(doKeyCapture)
                    {
                        // the user is trying to set new key code for push to talk
                        if(event.getAction() == KeyEvent.ACTION_UP)
                        {
                            // Capture ends on the release. The key-down of that same key is still
                            // swallowed, and the code is taken from the ACTION_UP event.
                            doKeyCapture = false;
                            buttonSet.setText("Set Button");

                            useKeyCode = event.getKeyCode();

                            // prevent the user from masking certain keys:
                            if(useKeyCode == KeyEvent.KEYCODE_MENU
                                    || useKeyCode == KeyEvent.KEYCODE_BACK )
                                useKeyCode = 0;

                            if (Build.VERSION.SDK_INT >= 12) {
                                textViewKeyCode.setText(KeyEvent.keyCodeToString(useKeyCode).replace("KEYCODE_",""));
                            }
                            else
                            {
                                textViewKeyCode.setText(""+useKeyCode);
                            }

                            actLikeRealPtt = realPtt.isChecked();
                        }
                        // every key event is consumed while capturing
                        return true;
                    }
                    return false;
                }
            });
            getDialog().setTitle("External PTT Options");


            return vv;
        }


        /**
         * Implemented by the host activity. On every dismiss it receives the key code, whether PTT
         * acts like a real PTT, and whether the external key is enabled.
         */
        public interface OnFragmentExternalPTTOptionsInteractionListener {
            public void onFragmentExternalPTTOptionsInteraction(int usedKeyCode, boolean actLikeRealPtt, boolean useExternalPTTKey);
        }

}
