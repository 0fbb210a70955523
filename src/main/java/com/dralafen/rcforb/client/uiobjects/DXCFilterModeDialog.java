/*
 * Shows a dialog of mode checkboxes and keeps their states as one string. onCreateView inflates
 * the layout, keeps its root in view, and restores the saved states through loadFilter and
 * modesFromString. Pressing OK first writes the current states to the FilterProperties preferences
 * under "modes". It then passes the same string to the target fragment through onActivityResult
 * and dismisses. The string is KEY=true or KEY=false pairs joined by semicolons, such as
 * "SSB=true;CW=false;DIGITAL=true;OTHER=false", with the pair order set by HashMap iteration.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dralafen.rcforb.client.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog for setting DX Cluster filter (if any);
 */

public class DXCFilterModeDialog extends DialogFragment {
    private View view;

    /**
     * Intent extra key that carries the encoded mode string to the target fragment.
     */
    public static final String EDIT_TEXT_BUNDLE_KEY = "modesFilter";

    /**
     * Maps each mode key in the encoded string to its checkbox id. Encoding iterates this map and
     * decoding looks keys up in it, so a new mode needs an entry here and a matching checkbox in
     * the layout.
     */
    HashMap<String,Integer> uiModes=new HashMap<String,Integer>() {{
        put("SSB",R.id.mode_filter_checkBox_SSB);
        put("CW" ,R.id.mode_filter_checkBox_CW);
        put("DIGITAL",R.id.mode_filter_checkBox_DIGITAL);
        put("OTHER",R.id.mode_filter_checkBox_OTHER);
    }};

    //Use modesToString
    private void sendResult(int REQUEST_CODE) {
        // The parameter becomes the result code and the request code comes from the target
        // fragment setup, so a target fragment has to be set before OK is pressed.
        Intent intent = new Intent();
        intent.putExtra(EDIT_TEXT_BUNDLE_KEY, modesToString());
        getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);
    }



    /**
     * Result code that the OK button passes to onActivityResult.
     */
    public static final int REQUEST_CODE=1;

    private int mNum;

    /**
     * Create a new instance of DXCFilterModeDialog, providing "num"
     * as an argument.
     */
    public static DXCFilterModeDialog newInstance(int num) {
        DXCFilterModeDialog f = new DXCFilterModeDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Kept in the arguments so that onCreate can derive the style and theme again after the
        // fragment is re-created.
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments().getInt("num");

        // Pick a style based on the num.
        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        // The index (mNum-1)%6 picks the style. For num 3 the index is 2, giving STYLE_NO_FRAME.
        // For num 1 the index is 0, which matches no case and leaves STYLE_NORMAL.
        switch ((mNum-1)%6) {
            case 1: style = DialogFragment.STYLE_NO_TITLE; break;
            case 2: style = DialogFragment.STYLE_NO_FRAME; break;
            case 3: style = DialogFragment.STYLE_NO_INPUT; break;
            case 4: style = DialogFragment.STYLE_NORMAL; break;
            case 5: style = DialogFragment.STYLE_NORMAL; break;
            case 6: style = DialogFragment.STYLE_NO_TITLE; break;
            case 7: style = DialogFragment.STYLE_NO_FRAME; break;
            case 8: style = DialogFragment.STYLE_NORMAL; break;
        }
        // The same index picks the theme. For num 5 the index is 4, giving STYLE_NORMAL with
        // Theme_Holo. Index 0 keeps theme 0, so setStyle falls back to the default dialog theme.
        switch ((mNum-1)%6) {
            case 4: theme = android.R.style.Theme_Holo; break;
            case 5: theme = android.R.style.Theme_Holo_Light_Dialog; break;
            case 6: theme = android.R.style.Theme_Holo_Light; break;
            case 7: theme = android.R.style.Theme_Holo_Light_Panel; break;
            case 8: theme = android.R.style.Theme_Holo_Light; break;
        }

        setStyle(style, theme);
    }

 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


     View v = inflater.inflate(R.layout.dxcluster_filter_mode_dialog, container, false);
     // modesFromString and modesToString find checkboxes through this field. Until it is set,
     // modesToString returns null.
     view = v;

     Button mOkButton = (Button) v.findViewById(R.id.mode_filter_OK_button);
     mOkButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saving first means the preferences hold the same string that sendResult then
            // delivers.
            saveFilter();
            sendResult(REQUEST_CODE);
            getDialog().dismiss();
        }
        });
     // Runs after view is assigned, because modesFromString reads the checkboxes through that
     // field.
     loadFilter();

     return v;
    }

    /**
     * Splits on semicolons, then splits each pair on the equals sign. Only the exact text "true"
     * checks a box; any other value clears it. A checkbox not found in the layout is skipped.
     */
    public void modesFromString(String modesString)
    {
        String[] bandsStrings = modesString.split(";");

        for (int i=0;i<bandsStrings.length;i++)
        {
            String[] singleBand = bandsStrings[i].split("=");

            int id;

            id = uiModes.get(singleBand[0]);

            if (id != 0) {

                Log.d("modesFromString", "Mode = " + singleBand[0] + " set to value = " + singleBand[1]);
                CheckBox checkBox = (CheckBox) view.findViewById(id);
                if (checkBox != null) {
                    if ((singleBand[1] != null) && singleBand[1].equals("true"))
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);
                }
            }
        }

    }

    /**
     * Walks uiModes and appends KEY=isChecked for each checkbox. The counter i adds a semicolon
     * after every pair except the last, so four modes give three separators.
     */
    public String modesToString()
    {
        String result;

        if (view == null) {
            result=null;
        }
        else {
            result="";
            int i=0;

            for (Map.Entry<String, Integer> entry : uiModes.entrySet()) {
                CheckBox curr = (CheckBox) view.findViewById(entry.getValue());
                curr.isChecked();
                result+=entry.getKey()+"="+curr.isChecked();
                i++;
                if (i<uiModes.size()) result=result+";";
            }


        }

        return result;
    }

    public void saveFilter() {
        Log.d("loadFilter"," string = >"+ modesToString()+"<");
        // Private preferences file shared with loadFilter. commit writes before the OK handler
        // goes on to sendResult.
        SharedPreferences settings = getActivity().getSharedPreferences("FilterProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("modes", modesToString());
        editor.commit();

    }


    /**
     * Reads the string stored under "modes". If nothing was ever saved, the checkboxes keep their
     * layout defaults. The return value is always 0.
     */
    public int loadFilter() {
        int res=0; //all ok
            SharedPreferences settings = getActivity().getSharedPreferences("FilterProperties", Context.MODE_PRIVATE);
            String bands = settings.getString("modes", null);
            Log.d("loadFilter","Loading filter");

            if (bands != null) {
                modesFromString(bands);
            }

        return res;
    }

}
