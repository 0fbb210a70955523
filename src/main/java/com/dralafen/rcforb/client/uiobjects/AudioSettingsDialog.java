/*
 * Dialog that lets the user choose call emulation, an audio codec and a microphone source, all
 * kept in the "AudioProperties" preferences. onCreateView loads the stored values into three
 * fields and shows them on radio buttons and a spinner. The widgets' listeners write changes back
 * into those same fields. On dismissal the call-emulation choice goes to mListener, if one is set,
 * and all three fields are saved again, so the fields are the only state between loading and
 * saving.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dralafen.rcforb.client.R;

public class AudioSettingsDialog extends DialogFragment {

	private View view;
	/**
	 * Overwritten in onCreateView, first from the "real_ptt" argument and then from the stored
	 * preference, which defaults to false.
	 */
	private boolean doEmulateCall = true;
	private int audioCodec = 0; //0-> Java codec, 1-> C codec
	/**
	 * Holds one of the four MediaRecorder.AudioSource constants handled in onCreateView; the
	 * initial 1 matches the default used when loading.
	 */
	private int micSource = 1;

	private OnFragmentAudioOptionsInteractionListener mListener;

	public AudioSettingsDialog() {
		// Required empty public constructor
	}


	public interface OnFragmentAudioOptionsInteractionListener {
		public void onFragmentAudioOptionsInteraction(boolean doEmulateCall);

	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that implements the listener is told the call-emulation choice on dismissal.
        if (activity instanceof OnFragmentAudioOptionsInteractionListener)
            mListener = (OnFragmentAudioOptionsInteractionListener) activity;
    }

	@Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host.
        mListener = null;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told before saving, and both steps run on every dismissal, however the
		// dialog was closed.
		if (mListener != null)
			mListener.onFragmentAudioOptionsInteraction(doEmulateCall);
		saveAudioSettings();
		super.onDismiss(dialog);
	}
	
	
	public void loadAudioSettings()
	{
		// Mode 0 is Context.MODE_PRIVATE; the fragment must be attached, since getActivity
		// supplies the preferences.
		SharedPreferences settings = getActivity().getSharedPreferences("AudioProperties", 0);
		if(settings!=null)
		{
			doEmulateCall = settings.getBoolean("emulate_call", false);
			audioCodec = settings.getInt("audio_codec", 0);
			micSource = settings.getInt("mic_source", 1);
		}
	}
	
	public void saveAudioSettings()
	{
		SharedPreferences settings = getActivity().getSharedPreferences("AudioProperties", 0);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("AudioSettings", "doEmulateCall ="+doEmulateCall);
		editor.putBoolean("emulate_call", doEmulateCall );
		editor.putInt("audio_codec", audioCodec);
		editor.putInt("mic_source", micSource);
		// commit writes synchronously, so the values are stored before super.onDismiss runs.
		editor.commit();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments that hold "real_ptt"; loadAudioSettings on the next line replaces
		// this value with the stored one whenever preferences are available.
		doEmulateCall = getArguments().getBoolean("real_ptt");  
		loadAudioSettings();

		View v = inflater.inflate(R.layout.audio_settings_dialog, container, false);
		view = v;
		
		final RadioButton doNotEmulateRadioButton = (RadioButton) v.findViewById(R.id.doNotEmullateCall);
		final RadioButton doEmulateRadioButton = (RadioButton) v.findViewById(R.id.doEmulateCall);
		
		final RadioButton audioCodecRadioButtonJava = (RadioButton) v.findViewById(R.id.AudioCodecRadioButtonJava);
		final RadioButton audioCodecRadioButtonC = (RadioButton) v.findViewById(R.id.AudioCodecRadioButtonC);
		
		//Create Source mic spinner and adapter
        ArrayAdapter<CharSequence> micSourceAdapter = ArrayAdapter.createFromResource(v.getContext(),
                R.array.mic_source, android.R.layout.simple_spinner_item);
        micSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner micSourceSpinner = (Spinner) v.findViewById(R.id.MicSourceSpinner);
        micSourceSpinner.setAdapter(micSourceAdapter);
        Log.d("micSourceSpinner", "micSource:"+micSource);
        // Maps the stored source constant to its spinner position, the inverse of the listener
        // below: VOICE_CALL selects position 3, and any unrecognised value shows position 0.
        // Positions must line up with the order of the R.array.mic_source entries.
        switch(micSource)
		{
		case MediaRecorder.AudioSource.DEFAULT:
			micSourceSpinner.setSelection(1);
			break;
		case MediaRecorder.AudioSource.MIC:
			micSourceSpinner.setSelection(0);
			break;
		case MediaRecorder.AudioSource.VOICE_CALL:
			micSourceSpinner.setSelection(3);
			break;
		case MediaRecorder.AudioSource.CAMCORDER:
			micSourceSpinner.setSelection(2);
			break;
		default:
			micSourceSpinner.setSelection(0);
		}
        // Turns the chosen position back into a source constant; a position outside 0 to 3 leaves
        // micSource unchanged.
        micSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) 
            {

            	if(parent!=null)
            	{
            		switch(position)
            		{
            		case 0:
            			micSource = MediaRecorder.AudioSource.MIC;
            			break;
            		case 1:
            			micSource = MediaRecorder.AudioSource.DEFAULT;
            			break;
            		case 2:
            			micSource = MediaRecorder.AudioSource.CAMCORDER;
            			break;
            		case 3:
            			micSource = MediaRecorder.AudioSource.VOICE_CALL;
            			break;
            		}
            	}
                Log.d("micSourceSpinner", "selected item:"+position);                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
            
        }); 


		// Only the emulate button gets a listener, which fires both when it is checked and when it
		// is unchecked, so reading its state covers either choice.
		if(doEmulateCall==false)
			doNotEmulateRadioButton.setChecked(true);
		else
			doEmulateRadioButton.setChecked(true);

		doEmulateRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				doEmulateCall = doEmulateRadioButton.isChecked();
				Log.d("AudioSettings", "doEmulateCall = "+doEmulateCall);
			}	
		});

		// Any stored codec value other than 0 is shown as the C codec.
		if(audioCodec==0)
			audioCodecRadioButtonJava.setChecked(true);
		else
			audioCodecRadioButtonC.setChecked(true);

		audioCodecRadioButtonJava.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				// Same single-listener pattern: Java checked gives 0, otherwise 1.
				if(audioCodecRadioButtonJava.isChecked())
					audioCodec = 0;
				else
					audioCodec = 1;
				Log.d("AudioSettings", "doEmulateCall = "+doEmulateCall);
			}	
		});


			getDialog().setTitle("Audio & Bluetooth Options");
			return v;

	}

}
