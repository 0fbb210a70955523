/*
 * Adapter that presents NumButton objects as non-clickable Buttons 38dp high, with green, centred
 * text. The list can be given at construction or later through setNumButtonsList, and until then
 * the adapter reports zero items. A newly created Button is stored in the NumButton's button
 * field. A recycled Button only gets new text.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dralafen.rcforb.client.R;
import com.dralafen.rcforb.client.objects.NumButton;

import java.util.List;

public class NumButtonsAdapter extends BaseAdapter {
    private Context mContext;
    private List<NumButton> numButtonsList;
    private LinearLayout.LayoutParams params;

    public NumButtonsAdapter(Context c, List<NumButton> numButtons) {
        mContext = c;
        numButtonsList = numButtons;
    }

    /**
     * Leaves the list null, so getCount returns 0 until setNumButtonsList is called.
     */
    public NumButtonsAdapter(Context c) {
        mContext = c;
    }

    /**
     * Only swaps the list reference. No change notification is sent, so the caller has to refresh
     * the attached view.
     */
    public void setNumButtonsList(List<NumButton> numButtons) {
        numButtonsList = numButtons;
    }

    @Override
    public int getCount() {
        return numButtonsList == null ? 0 : numButtonsList.size();
    }

    public Object getItem(int position) {
        return numButtonsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NumButton numButton = numButtonsList.get(position);

        SpannableString spanString = new SpannableString(numButton.name);
        spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanString.length(), 0);

        Button buttonView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            final float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 38dp to pixels, rounding to the nearest pixel. At density 1.5 this is
            // (int)57.5, which is 57 px.
            int pixels = (int) (38 * scale + 0.5f);

            AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,pixels);

            Drawable shape = mContext.getResources().getDrawable(R.drawable.rounded_button_gray);

            buttonView = new Button(mContext);
            buttonView.setLayoutParams(params);

            buttonView.setBackgroundDrawable(shape);
            buttonView.setGravity(Gravity.CENTER);

            // The link is made only for newly created Buttons. A recycled Button stays linked to
            // the model it was first built for.
            numButton.button = buttonView;


            buttonView.setTextColor(Color.parseColor("#0A7B00"));
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            // setAllCaps exists from API 14 and keeps labels in the case they were given.
            if (Build.VERSION.SDK_INT >= 14)
                buttonView.setAllCaps(false);
            buttonView.setPadding(0, 2, 2, 2);
            buttonView.setFocusable(false);
            buttonView.setClickable(false);

        } else {
            buttonView = (Button) convertView;
        }


        buttonView.setText(spanString);
        return buttonView;
    }
}
