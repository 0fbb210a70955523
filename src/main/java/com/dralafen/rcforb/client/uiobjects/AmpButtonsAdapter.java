/*
 * Supplies one Button per RadioAmpButton to an AbsListView, showing the item's name. A newly
 * created button gets a gray rounded background, a height of 50 dp, and a text colour chosen from
 * isSet. It is also stored in radioAmpButton.button so that other code holding the item can reach
 * its view. A recycled view is moved over to its new item: the link, the colour and the text.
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
import com.dralafen.rcforb.client.objects.RadioAmpButton;

import java.util.List;

public class AmpButtonsAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * May be null, in which case getCount reports 0 items.
     */
    private List<RadioAmpButton> radioButtonsList;

    public AmpButtonsAdapter(Context c, List<RadioAmpButton> list) {
        mContext = c;
        radioButtonsList = list;
    }

    public int getCount() {
        if (radioButtonsList == null) return 0;
        return radioButtonsList.size();
    }

    public Object getItem(int position) {
        // Indexes the list directly, with no null or range check.
        return radioButtonsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Button buttonView;
        RadioAmpButton radioAmpButton = radioButtonsList.get(position);

        SpannableString spanString = new SpannableString(radioAmpButton.name);
        spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanString.length(), 0);

        if (convertView == null) {
            // Calculate the dimension in pixels
            final float scale = mContext.getResources().getDisplayMetrics().density;
            int hPixels;
            // Converts 50 dp to pixels with rounding; at density 2.0 this gives 100.5, which
            // truncates to 100.
            hPixels = (int) (50 * scale + 0.5f); // 50 dp

            AbsListView.LayoutParams params =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, hPixels);

            Drawable shape = mContext.getResources().getDrawable(R.drawable.rounded_button_gray);

            buttonView = new Button(mContext);
            buttonView.setBackgroundDrawable(shape);
            buttonView.setLayoutParams(params);
            radioAmpButton.button = buttonView;
            Log.d("getView","Button " + radioAmpButton.name + "Added");

            if (radioAmpButton.isSet) {
                buttonView.setTextColor(Color.parseColor("#45ff18"));
            } else {
                buttonView.setTextColor(Color.parseColor("#0A7B00"));
            }
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            buttonView.setHeight(10);
            buttonView.setFocusable(false);
            // With focus and clicks turned off, the button does not take touches itself, so they
            // go to the enclosing AbsListView.
            buttonView.setClickable(false);
        } else {
            buttonView = (Button)convertView;
            // The item the Button showed before loses its link, so its updates no longer reach it.
            for (RadioAmpButton b : radioButtonsList)
                if (b.button == buttonView) b.button = null;
            radioAmpButton.button = buttonView;
            buttonView.setTextColor(Color.parseColor(radioAmpButton.isSet ? "#45ff18" : "#0A7B00"));
        }

        // The name is wrapped in a NORMAL StyleSpan covering its whole length before being set as
        // the text.
        buttonView.setText(spanString);
        return buttonView;
    }

}
