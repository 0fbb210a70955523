/*
 * A compound row inflated from spinner_item, holding a name label, a value label and a Spinner.
 * The Spinner gets its items from setArrayAdapter. The context must be an Activity, because it is
 * cast to get the layout inflater. The item callbacks have empty bodies, so selections cause no
 * action here.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;

public class SpinnerBox extends LinearLayout implements AdapterView.OnItemClickListener {

	private TextView textName;
	private TextView textValue;
	public Spinner spinner;

	public SpinnerBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		((Activity) getContext()).getLayoutInflater()
				.inflate(R.layout.spinner_item, this);

		setupViewItems();
	}

	public SpinnerBox(Context context) {
		super(context);

		((Activity) getContext()).getLayoutInflater()
				.inflate(R.layout.spinner_item, this);

		setupViewItems();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int location,
			long id) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	private void setupViewItems() {
		textName = (TextView) findViewById(R.id.textViewName);
		textValue = (TextView) findViewById(R.id.textViewValue);
		spinner = (Spinner) findViewById(R.id.spinner);
	}

	/**
	 * Each call replaces the Spinner's adapter with a new one. Every row is drawn with the
	 * custom_spinner layout, and the items appear in array order.
	 */
	public void setArrayAdapter(String[] arraySpinner) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
				R.layout.custom_spinner, arraySpinner);
		spinner.setAdapter(adapter);
	}

	/**
	 * Sets only the name label; textValue is never written by this class.
	 */
	public void setTextContent(String text) {
		textName.setText(text);
	}

}
