/*
 * Shows a list of model RadioButton objects as Buttons for an AdapterView such as a grid. A new
 * Button gets a rounded gray background, a height of 50dp and a text colour chosen by isSet, and
 * it is stored in the model's button field so other code can reach it. A recycled view is moved
 * over to its new model: the link, the colour and the text. Positions double as item ids.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.RadioButton;

import java.util.List;

public class SwitchButtonsAdapter extends BaseAdapter {

	private Context mContext;
	private List<RadioButton> switchButtonsList;

	public SwitchButtonsAdapter(Context c, List<RadioButton> list) {
		mContext = c;
		this.switchButtonsList = list;
	}

	@Override
	public int getCount() {
		// A null list reports zero items, so getView is never called for it.
		return switchButtonsList == null ? 0 : switchButtonsList.size();
	}

	@Override
	public Object getItem(int position) {
		return switchButtonsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts whenever the list changes.
		return position;
	}

	// create a new Button for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button radioButton;

		RadioButton radioAmpButton = switchButtonsList.get(position);
		// Applies a normal-style span over the whole name, so the text shows no bold or italic.
		SpannableString spanString = new SpannableString(radioAmpButton.name);
		spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0,
				spanString.length(), 0);

		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			final float scale = mContext.getResources().getDisplayMetrics().density;
			// Converts 50dp to pixels, with the +0.5 rounding to the nearest pixel. At density 2.0
			// this gives 100.5, which truncates to 100.
			int pixels = (int) (50 * scale + 0.5);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, pixels);

			Drawable shape = mContext.getResources().getDrawable(
					R.drawable.rounded_button_gray);

			radioButton = new Button(mContext);
			radioButton.setBackgroundDrawable(shape);
			radioButton.setLayoutParams(params);

			radioAmpButton.button = radioButton;
			Log.d("getView", "Button " + radioAmpButton.name + "Added");

			// Now set the color for the button
			if (radioAmpButton.isSet == true) {
				radioButton.setTextColor(Color.parseColor("#45ff18"));
			} else {
				radioButton.setTextColor(Color.parseColor("#0A7B00"));
			}
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);

			radioButton.setHeight(10);

			// A non-focusable, non-clickable Button lets the containing AdapterView receive the
			// item clicks instead.
			radioButton.setFocusable(false);
			radioButton.setClickable(false);

		} else {
			radioButton = (Button) convertView;
			// The item the Button showed before loses its link, so its updates no longer reach it.
			for (RadioButton b : switchButtonsList)
				if (b.button == radioButton) b.button = null;
			radioAmpButton.button = radioButton;
			radioButton.setTextColor(Color.parseColor(radioAmpButton.isSet ? "#45ff18" : "#0A7B00"));
		}
		
		// Runs on both paths, so a recycled Button always shows the current item's name.
		radioButton.setText(spanString);

		return radioButton;

	}
}
