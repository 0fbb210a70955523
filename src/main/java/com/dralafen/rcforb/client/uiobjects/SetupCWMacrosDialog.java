/*
 * Lets the user edit six text values used by CW macros (station callsign, DX callsign, locator,
 * operator name, QTH and RST) and keeps them in the app's default SharedPreferences. onCreateView
 * inflates the layout, stores its root in view, wires OK and Cancel, then fills the fields through
 * loadSettings. OK writes the fields back through saveSettings before dismissing, while Cancel
 * dismisses without writing. Both methods look up the EditTexts through the stored view, so they
 * can only run after onCreateView has assigned it.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dralafen.rcforb.client.R;

public class SetupCWMacrosDialog extends DialogFragment {

	private int mNum;
	public static final String EDIT_TEXT_BUNDLE_KEY = "setupCW";
	/**
	 * Inside sendResult a parameter with the same name hides this constant, so that method passes
	 * its argument as the result code, not this value.
	 */
	public static final int REQUEST_CODE = 3;

	/** Create a new instance of SetupCWMacrosDialog, providing "num"
	 * as an argument. */
	public static SetupCWMacrosDialog newInstance(int num) {
		SetupCWMacrosDialog f = new SetupCWMacrosDialog();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		// Putting num in the arguments bundle lets it survive the framework recreating the
		// fragment, since arguments are restored along with it.
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setuo_cw_macros, container, false);
		// Kept so saveSettings and loadSettings can find the fields later; until this assignment
		// view is null.
		view = v;

		// OK Button click
		Button buttonOK = (Button) v.findViewById(R.id.add_new_remote_OK_button);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving happens before dismiss so the values are read while the inflated layout
				// is still attached.
				saveSettings();
				getDialog().dismiss();
			}
		});
		// Cancel Button Click
		Button buttonCancel = (Button) v.findViewById(R.id.add_new_remote_Cancel_button);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		getDialog().setTitle("Setup CW Makros.");

		// Runs after view is stored, because loadSettings reads every field through it.
		loadSettings();
		return v;
	}

	private void sendResult(int REQUEST_CODE) {

		Intent intent = new Intent();
		intent.putExtra(EDIT_TEXT_BUNDLE_KEY, "Done");
		// Delivers "Done" under EDIT_TEXT_BUNDLE_KEY to the target fragment, using
		// getTargetRequestCode as the request code and the parameter as the result code; a target
		// fragment must have been set.
		getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);

	}


	public void saveSettings() {
		// Save user preferences. We need an Editor object to
		// make changes.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		// Each key written here must match the key read in loadSettings. Values are stored exactly
		// as typed, so an empty field is saved as an empty string.
		editor.putString("station_callsign", ((EditText)view.findViewById(R.id.cwCallSign)).getText().toString());
		editor.putString("dx_station_callsign", ((EditText)view.findViewById(R.id.cwDxCallSign)).getText().toString());
		editor.putString("locator_text", ((EditText)view.findViewById(R.id.cwGrid)).getText().toString());
		editor.putString("operator_name", ((EditText)view.findViewById(R.id.cwOperatorName)).getText().toString());
		editor.putString("qth", ((EditText)view.findViewById(R.id.cwQTH)).getText().toString());
		editor.putString("rst", ((EditText)view.findViewById(R.id.cwRST)).getText().toString());

		// Commit the edits!
		editor.commit();
	}

	public int loadSettings() {


		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String callsign = settings.getString("station_callsign", "");
				EditText cwCallSignEdit = (EditText)view.findViewById(R.id.cwCallSign);
				cwCallSignEdit.setText(callsign);

		// The default is the station callsign read just above. If only the station callsign has
		// ever been saved, the DX field shows that same text until a DX value is saved.
		String dxcallsign = settings.getString("dx_station_callsign", callsign);
				EditText cwDxCallSign = (EditText)view.findViewById(R.id.cwDxCallSign);
				cwDxCallSign.setText(dxcallsign);
		// The null default leaves the field empty, because TextView treats null text as an empty
		// string.
		String grid = settings.getString("locator_text", null);
				EditText cwGrid = (EditText)view.findViewById(R.id.cwGrid);
				cwGrid.setText(grid);
		String name = settings.getString("operator_name", null);
				EditText cwOperatorName = (EditText)view.findViewById(R.id.cwOperatorName);
				cwOperatorName.setText(name);
		String cwQth = settings.getString("qth", null);
				EditText cwQTHEdit = (EditText)view.findViewById(R.id.cwQTH);
				cwQTHEdit.setText(cwQth);
		String rst = settings.getString("rst", null);
				EditText cwRSTEdit = (EditText)view.findViewById(R.id.cwRST);
				cwRSTEdit.setText(rst);

		Log.d("loadFilter","Loading filter");

		// Always returns 0 and gives no status about what was loaded.
		return 0;
	}

}
