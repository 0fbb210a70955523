/*
 * Adapter that shows each RadioButton model from a list as a styled, non-clickable Button. getView
 * builds a new Button only when no view is recycled. It makes the Button 50dp high, colours its
 * text by the model's isSet flag, and stores the Button in the model's button field. A recycled
 * view is moved over to its new model: the link, the colour and the text.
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

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private List<RadioButton> radioButtonsList;

    public ImageAdapter(Context c, List<RadioButton> radioButtons) {
        mContext = c;
        radioButtonsList = radioButtons;
    }

    public int getCount() {
        // A null list counts as empty. getItem and getView assume the list is not null.
        return radioButtonsList == null ? 0 : radioButtonsList.size();
    }

    public Object getItem(int position) {
        return radioButtonsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RadioButton radioButton = radioButtonsList.get(position);

        SpannableString spanString = new SpannableString(radioButton.name);
        spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanString.length(), 0);

        Button buttonView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            final float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 50dp to pixels, rounding to the nearest pixel. At density 2.0 this is
            // (int)100.5, which is 100 px.
            int pixels = (int) (50 * scale + 0.5f);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,pixels);
            Drawable shape = mContext.getResources().getDrawable(R.drawable.rounded_button_gray);

            buttonView = new Button(mContext);
            buttonView.setBackgroundDrawable(shape);
            buttonView.setLayoutParams(params);

            radioButton.button = buttonView;

            Log.d("getView","Button "+radioButton.name+"Added");

            if (radioButton.isSet)
                buttonView.setTextColor(Color.parseColor("#45ff18"));
            else
                buttonView.setTextColor(Color.parseColor("#0A7B00"));
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            buttonView.setHeight(10);
            // Neither focusable nor clickable, so the button does not take the touch and the
            // containing AdapterView can handle item clicks.
            buttonView.setFocusable(false);
            buttonView.setClickable(false);
        } else {
            buttonView = (Button) convertView;
            // The model the Button showed before loses its link, so its updates no longer reach it.
            for (RadioButton b : radioButtonsList)
                if (b.button == buttonView) b.button = null;
            radioButton.button = buttonView;
            buttonView.setTextColor(Color.parseColor(radioButton.isSet ? "#45ff18" : "#0A7B00"));
        }

        buttonView.setText(spanString);
        return buttonView;
    }
}
