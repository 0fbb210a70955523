/*
 * A compound row inflated from slider_item, holding a name label, a value label and a SeekBar. The
 * bar runs from 0 to 1000, and every progress change writes the number into the value label. The
 * context must be an Activity, because it is cast to get the layout inflater. getId returns the id
 * given at construction rather than the view's own id.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;

public class SliderBox extends LinearLayout {

	private TextView textName;
	private TextView textValue;
	public SeekBar seekBar;
	private Button imageContent;
	/**
	 * Stays -1 when the view is built through the AttributeSet constructor.
	 */
	private int id = -1;

	public SliderBox(Context context, int slider_id) {
		super(context);
		this.id = slider_id;

		((Activity) getContext()).getLayoutInflater()
				.inflate(R.layout.slider_item, this);

		setupViewItems();
	}

	public SliderBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		((Activity) getContext()).getLayoutInflater()
				.inflate(R.layout.slider_item, this);

		setupViewItems();
	}

	private void setupViewItems() {
		textName = (TextView) findViewById(R.id.textViewName);
		textValue = (TextView) findViewById(R.id.textViewValue);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		
		// Progress ranges from 0 to 1000, and the label shows the raw value; progress 250 displays
		// "250".
		seekBar.setMax(1000);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// fromUser is ignored, so setProgress calls from code update the label as well.
				setTextValue(progress);

			}
		});

	}

	public void setTextContent(String text) {
		textName.setText(text);
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	/**
	 * Hides the child views and drops the references. After this, setTextValue and setTextContent
	 * find null fields, so they must not be called again.
	 */
	public void destroy() {

		if (this.seekBar != null) {
			this.seekBar.setVisibility(View.GONE);
		}
		if (this.textValue != null) {
			this.textValue.setVisibility(View.GONE);
		}
		if (this.textName != null) {
			this.textName.setVisibility(View.GONE);
		}
		this.seekBar = null;
		this.textName = null;
		this.textValue = null;

	}

	@Override
	public int getId() {

		return this.id;
	}

	public void setTextValue(int level) {
		textValue.setText(String.valueOf(level));

	}

	public void setImageContent(String tag) {
		
		imageContent.setContentDescription(tag);

		
	}

}
