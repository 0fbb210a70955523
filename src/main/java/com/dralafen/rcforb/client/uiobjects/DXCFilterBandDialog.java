/*
 * Dialog of checkboxes for choosing which bands pass the DX cluster filter. Three group boxes set
 * or clear their member bands together. The choice travels as a "key=true;key=false" string built
 * from uiBands. loadFilter restores that string from the "FilterProperties" preferences when the
 * view is created. The OK button saves it, hands it to the target fragment through
 * onActivityResult and closes the dialog. The view field must be set before the string methods
 * run, which onCreateView does before calling loadFilter.
 */
package com.dralafen.rcforb.client.uiobjects;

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
import android.widget.CompoundButton;

import com.dralafen.rcforb.client.R;

import java.util.HashMap;
import java.util.Map;

public class DXCFilterBandDialog extends DialogFragment {

    /**
     * Passed to the target as the result code, not as the request code.
     */
    public static final int REQUEST_CODE=0;
    /**
     * Intent extra key under which the band string is returned.
     */
    public static final String EDIT_TEXT_BUNDLE_KEY="bandsFilter";
    
    private View view;

    /**
     * Copied from the "num" argument; it picks the dialog style and theme in onCreate.
     */
    private int mNum;
    

    /**
     * Maps each band key used in the filter string to its checkbox id, with the group boxes
     * included, so their states are saved too.
     */
    HashMap<String,Integer> uiBands= new HashMap<String,Integer>()
    		{{
    			put("ALLHF", R.id.band_filter_checkBox_ALLHF);
    			put("ALLVHF", R.id.band_filter_checkBox_ALLVHF);
    			put("ALLUHF", R.id.band_filter_checkBox_ALLUHF);
    			put("2190m", R.id.band_filter_checkBox_2190m);
    			put("600m", R.id.band_filter_checkBox_600m);
    			put("160m", R.id.band_filter_checkBox_160m);
    			put("80m", R.id.band_filter_checkBox_80m);
    			put("60m", R.id.band_filter_checkBox_60m);
    			put("40m", R.id.band_filter_checkBox_40m);
    			put("30m", R.id.band_filter_checkBox_30m);
    			put("20m", R.id.band_filter_checkBox_20m);
    			put("17m", R.id.band_filter_checkBox_17m);
    			put("15m", R.id.band_filter_checkBox_15m);
    			put("12m", R.id.band_filter_checkBox_12m);
    			put("10m", R.id.band_filter_checkBox_10m);
    			put("6m", R.id.band_filter_checkBox_6m);
    			put("4m", R.id.band_filter_checkBox_4m);
    			put("2m", R.id.band_filter_checkBox_2m);
    			put("1.25m", R.id.band_filter_checkBox_1_25m);
    			put("70cm", R.id.band_filter_checkBox_70cm);
    			put("23cm", R.id.band_filter_checkBox_23cm);
    			put("13cm", R.id.band_filter_checkBox_13cm);
    		}};

	/**
	 * Factory that stores num in the arguments, which onCreate reads back.
	 */
	public static DXCFilterBandDialog newInstance(int num) {
	    DXCFilterBandDialog f = new DXCFilterBandDialog();

	    // Supply num input as an argument.
	    Bundle args = new Bundle();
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

	    int style = DialogFragment.STYLE_NORMAL, theme = 0;
	    // (mNum-1)%6 picks the style: num 3 gives index 2 and a dialog with no frame, while num 1
	    // gives index 0, which keeps STYLE_NORMAL with theme 0.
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
	    // The same index picks the theme: num 5 gives index 4, STYLE_NORMAL with Theme_Holo.
	    switch ((mNum-1)%6) {
	        case 4: theme = android.R.style.Theme_Holo; break;
	        case 5: theme = android.R.style.Theme_Holo_Light_Dialog; break;
	        case 6: theme = android.R.style.Theme_Holo_Light; break;
	        case 7: theme = android.R.style.Theme_Holo_Light_Panel; break;
	        case 8: theme = android.R.style.Theme_Holo_Light; break;
	    }
	    // Must run in onCreate, before the dialog is built, for the style and theme to take
	    // effect.
	    setStyle(style, theme);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View v = inflater.inflate(R.layout.dxcluster_filter_band_dialog, container, false);
        view = v;
        // Runs before the group listeners are attached, so a restored group key sets only its own
        // box and each band keeps its saved value.
        loadFilter();
    	
        final CheckBox allHf=(CheckBox) v.findViewById(R.id.band_filter_checkBox_ALLHF);
        // Member ids of the HF group box; the VHF and UHF groups below work the same way.
        final int[] allHfId={R.id.band_filter_checkBox_2190m, R.id.band_filter_checkBox_600m,  
        		R.id.band_filter_checkBox_160m, R.id.band_filter_checkBox_80m, R.id.band_filter_checkBox_60m, 
        		R.id.band_filter_checkBox_40m, R.id.band_filter_checkBox_30m,  R.id.band_filter_checkBox_20m, 
        		R.id.band_filter_checkBox_17m,  R.id.band_filter_checkBox_15m, R.id.band_filter_checkBox_12m
        		,R.id.band_filter_checkBox_10m};
        
        // Checking or clearing the group box copies its state to every member; clearing one member
        // leaves the group box as it is.
        allHf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
            	for (int i=0;i<allHfId.length;i++)
            	{
            		CheckBox curr=(CheckBox) v.findViewById(allHfId[i]);
            		curr.setChecked(isChecked);
            	}
            }
        });
        
        final CheckBox allVhf=(CheckBox) v.findViewById(R.id.band_filter_checkBox_ALLVHF);
        final int[] allVhfId={ R.id.band_filter_checkBox_6m, R.id.band_filter_checkBox_4m, R.id.band_filter_checkBox_2m, 
        		R.id.band_filter_checkBox_1_25m};
        
        allVhf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
            	for (int i=0;i<allVhfId.length;i++)
            	{
            		CheckBox curr=(CheckBox) v.findViewById(allVhfId[i]);
            		curr.setChecked(isChecked);
            	}
            }
        });
        
        final CheckBox allUhf=(CheckBox) v.findViewById(R.id.band_filter_checkBox_ALLUHF);
        final int[] allUhfId={ R.id.band_filter_checkBox_70cm, R.id.band_filter_checkBox_23cm, 
        		R.id.band_filter_checkBox_13cm};
        
        allUhf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
            	for (int i=0;i<allUhfId.length;i++)
            	{
            		CheckBox curr=(CheckBox) v.findViewById(allUhfId[i]);
            		curr.setChecked(isChecked);
            	}
            }
        });

        Button button=(Button) v.findViewById(R.id.band_filter_OK_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving and building the result both read the checkboxes, so they run before
                // dismiss.
                saveFilter();
                sendResult(REQUEST_CODE);
                getDialog().dismiss();
            }
        });

        return v;
    }
    
    /**
     * Returns null when no view exists yet; otherwise one key=value entry per uiBands key, such as
     * "40m=true;ALLHF=false", in HashMap iteration order.
     */
    public String bandsToString()
    {
    	String result;
    	
    	if(view==null)
    	    	    	result=null;
    	else
    	{
    		result="";
    		
    		int i=0;
    		for (Map.Entry<String, Integer> entry : uiBands.entrySet()) {
    		    String key = entry.getKey();
    		    Integer value = entry.getValue();
    		 	CheckBox curr=(CheckBox) view.findViewById(value);
    		 	curr.isChecked();

    			result=result+key+"="+curr.isChecked();
				i++;
				// The counter places ";" only between entries, so none follows the last one.
				if(i<uiBands.size())
					result=result+";";
    		};
    	}
    	
    	return result;
    }
    	
    /**
     * Parses the format written by bandsToString and needs view to be set; only the exact value
     * "true" checks a box, and any other value clears it.
     */
    public void bandsFromString(String b)
    {
    		String[] bandsStrings = b.split(";");
    		for (int i = 0; i < bandsStrings.length; i++) {
        		String[] singleBand= bandsStrings[i].split("=");
                 
        		// Each key is expected to be one of uiBands' keys, whose checkbox id is looked up
        		// here.
        		int id = uiBands.get(singleBand[0]);
        		if(id!=0)
        		{

            		Log.d("modesFromString", "Band = "+singleBand[0]+" set to value = "+singleBand[1] );

        			CheckBox checkBox = (CheckBox)view.findViewById(id);
        			if(checkBox!=null)
        			{
	            		if(singleBand[1]!=null)
	            			if(singleBand[1].equals("true"))
		        			checkBox.setChecked(true);
	        			else
		        			checkBox.setChecked(false);
        			}
    			}
        }
    }

    /**
     * The parameter goes out as the result code, while the request code comes from the target the
     * caller set; a target fragment is required.
     */
    private void sendResult(int REQUEST_CODE) {
        Intent intent = new Intent();

        intent.putExtra(EDIT_TEXT_BUNDLE_KEY, bandsToString());
        
        getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);
    }

	
	public void saveFilter()
	{
		Log.d("loadFilter", " string = >"+bandsToString()+"<");
		// Stored under "bands", the entry loadFilter reads back.
		SharedPreferences settings = getActivity().getSharedPreferences("FilterProperties", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bands", bandsToString());
		editor.commit();
	}
	
	/**
	 * Always returns 0.
	 */
	public int  loadFilter()
	{
		SharedPreferences settings = getActivity().getSharedPreferences("FilterProperties", 0);
		// null when nothing was saved, which leaves the checkboxes as the layout defines them.
		String bands =settings.getString("bands", null);
		Log.d("loadFilter", "Loading filter");
		if(bands!=null)
			bandsFromString(bands);
		return 0;
	}
	
}
