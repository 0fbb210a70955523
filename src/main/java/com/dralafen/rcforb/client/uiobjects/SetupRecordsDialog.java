/*
 * Records and plays back five voice clips, chosen with a radio group. onCreate builds a
 * PlayerRecorder tied to handler and prepares recording. onCreateView wires the Record, Stop and
 * Play buttons, which switch each other's enabled state and pass the index from getSelectedItem to
 * the recorder as a file from PlayerRecorder.files. handler restores the idle button state when
 * the recorder posts a message with a non-null obj. The radio listener enables Play only when the
 * chosen clip's file exists.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.helper.PlayerRecorder;

public class SetupRecordsDialog extends DialogFragment  {
	
	private int mNum;
	public static final String EDIT_TEXT_BUNDLE_KEY = "setupRecords";
	public static final int REQUEST_CODE = 4;
	PlayerRecorder recorder;
	
	static String[] files = {"voice1.pcm", "voice2.pcm", "voice3.pcm", "voice4.pcm", "voice5.pcm"};
	
	Button buttonRecord, buttonStopRecord, buttonStartPlay;
	private View view;
	
	/**
	 * A no-argument Handler runs on the looper of the thread that creates the fragment, which is
	 * normally the UI thread, so changing the buttons here is allowed. Messages whose obj is null
	 * are ignored. It uses the button fields that onCreateView assigns.
	 */
	final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        if (msg.obj != null) {
	        	buttonRecord.setEnabled(true);
	    		buttonStartPlay.setEnabled(true);
	        	buttonStopRecord.setEnabled(false);
	        }
	    }
	};	

	/** Create a new instance of SetupRecordsDialog, providing "num"
	 * as an argument. */
	public static SetupRecordsDialog newInstance(int num) {
		SetupRecordsDialog f = new SetupRecordsDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The recorder is created before any view exists, so the handler it receives only gets
		// usable buttons once onCreateView has run.
		recorder = new PlayerRecorder(handler);
		recorder.initialiseRecording();
		
	}

	@Override
	public void onDestroy() {
		// Closing the dialog ends a recording still running and frees the microphone.
		recorder.releaseRecording();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_voice_rec, container, false);
		view = v;
		buttonRecord = (Button) v.findViewById(R.id.startRecordButton);
		buttonStopRecord = (Button) v.findViewById(R.id.stopRecordButton);
		buttonStartPlay = (Button) v.findViewById(R.id.playRecordButton);
		
		// Stop starts disabled because nothing is recording yet.
		buttonStopRecord.setEnabled(false);
		buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While recording, Record and Play stay disabled so no second recording or
                // playback can start; Stop is the only enabled control.
                buttonRecord.setEnabled(false);
        		buttonStartPlay.setEnabled(false);
            	buttonStopRecord.setEnabled(true);
            	
            	int id = getSelectedItem();
            	// getSelectedItem returns 0 to 4, which indexes PlayerRecorder.files.
            	recorder.startRecording(PlayerRecorder.files[id]);
            }
        });
		
		buttonStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-enables Play without checking that a file now exists for the selected clip.
                buttonRecord.setEnabled(true);
        		buttonStartPlay.setEnabled(true);
            	buttonStopRecord.setEnabled(false);
            	recorder.stopRecording();
            }
        });		
		
		buttonStartPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three buttons stay disabled during playback. They come back only through
                // handler, once the recorder posts a message with a non-null obj.
                buttonRecord.setEnabled(false);
        		buttonStartPlay.setEnabled(false);
            	buttonStopRecord.setEnabled(false);
            	            	
                int id = getSelectedItem();

            	recorder.playRecord(PlayerRecorder.files[id], true);
            }
        });
		
		// OK Button click
		Button buttonOK = (Button) v.findViewById(R.id.record_Settings_OK_button);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK and Cancel both just close the dialog; onDestroy then stops a recording still
				// running.
				getDialog().dismiss();
			}
		});
		// Cancel Button Click
		Button buttonCancel = (Button) v.findViewById(R.id.record_Settings_Cancel_button);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		getDialog().setTitle("Setup Recordings.");

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.recordingRadioGroup);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		      // This method will be called when a RadioButton inside of the RadioGroup is selected  		
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int id = getSelectedItem(); 

					Log.d("SetupRecordsDialog","slected item number = " + id);					
					
					// checkIsFileExist is passed the 0–4 index, not a file name. For example,
					// selecting radioButton3 checks index 2.
					if (recorder.checkIsFileExist(id)) {
						buttonStartPlay.setEnabled(true);
						Log.d("SetupRecordsDialog","slected item number exists "+ id);
					}
					else {
						buttonStartPlay.setEnabled(false);
						Log.d("SetupRecordsDialog","selcted item number don't exist " + id);
					}
				}
		    });
		
		
	    // Uses index 0 because, with nothing or the first button checked, getSelectedItem falls
	    // through to its default branch and returns 0.
	    if (!recorder.checkIsFileExist(0)) {
	    	buttonStartPlay.setEnabled(false);
	    }
		
		return v;
	}
	
	/**
	 * Maps the checked radio to a clip index: radioButton2 to radioButton5 give 1 to 4. Any other
	 * id, including the first button or -1 when nothing is checked, gives 0.
	 */
	private int getSelectedItem() {
		
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.recordingRadioGroup);
		int id = radioGroup.getCheckedRadioButtonId();
        int result = 0;
        switch(id) {
        case R.id.radioButton2:
        	result = 1;
        	break;
        case R.id.radioButton3:
        	result = 2;
        	break;
        case R.id.radioButton4:
        	result = 3;
        	break;
        case R.id.radioButton5:
        	result = 4;	
        	break;   
        default:
        	result = 0;
        	break;
        }
               
		return result;
	}
	
	private void sendResult(int REQUEST_CODE) {

		Intent intent = new Intent();
		intent.putExtra(EDIT_TEXT_BUNDLE_KEY, "Done");
		getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);

	}


	public void saveSettings() {
		// Save user preferences. We need an Editor object to
		// make changes.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The editor is committed without any values put, so stored preferences stay unchanged.
		SharedPreferences.Editor editor = settings.edit();

		// Commit the edits!
		editor.commit();
	}

	public int loadSettings() {


		// Always returns 0 and applies nothing from the preferences it fetches.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		return 0;
	}

}
