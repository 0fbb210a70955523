/*
 * A form for a new radio memory with name, info, frequency, mode, CTCSS, DCS and filter, prefilled
 * from a frequency in hertz and a mode given to newInstance. The flow is newInstance, then
 * onCreate, which copies the arguments into static fields, then onCreateView, which prefills the
 * form. When OK is pressed, sendResult calls memoryToXml to build a Mem XML element and hands it
 * under the newMemory extra to the target fragment's onActivityResult. The mode, CTCSS, DCS and
 * filter spinners act as pickers that copy a choice into the matching text field. The unit spinner
 * sets freqFactor, which turns the typed frequency back into an integer.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dralafen.rcforb.client.R;

public class AddNewMemoryDialog extends DialogFragment {

    /**
     * Holds the inflated layout so memoryToXml can read the text fields later, after onCreateView
     * has returned.
     */
    private View view;
    
    /**
     * Multiplier from the typed frequency unit to the integer written to Freq; it stays 0 until
     * the unit spinner reports a selection.
     */
    private int freqFactor;
    
    /**
     * Static, so every instance shares these two values, and each onCreate overwrites them with
     * its own arguments.
     */
    private static String mode;
    private static int frequency;
    
    /**
     * Name of the {@link android.content.Intent} extra that carries the new memory as XML.
     */
    public static final String EDIT_TEXT_BUNDLE_KEY = "newMemory";
    
    /**
     * Code for a {@link android.app.Activity}'s or {@link android.support.v4.app.Fragment}'s {@code onActivityResult(int, int, android.content.Intent)} method.
     * This code is delivered when a user submits the request.
     */
    public static final int REQUEST_CODE = 0x4;

    /**
     * num is the frequency as an integer, logged as freq; it is kept in the arguments bundle so
     * onCreate can read it even after the fragment is recreated.
     */
    public static AddNewMemoryDialog newInstance(int num , String m) {
    	 
    	AddNewMemoryDialog f = new AddNewMemoryDialog();
        // Supply frequency and mode as arguments.
        Bundle args = new Bundle();
        Log.d("Bundle","freq = " + num);
        args.putInt("freq", num);
        args.putString("mode", m);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only filled for instances made by newInstance; any other instance would
        // get null here.
        frequency = getArguments().getInt("freq");
        mode = getArguments().getString("mode");
        Log.d("remoteMemories", "freq = "+frequency +" mode = "+mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_memory, container, false);
        view = v;
       
        //OK button
        Button buttonOK = (Button)v.findViewById(R.id.add_new_remote_OK_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				 // The result is sent before dismiss, while the view's text fields still hold what
				 // the user typed; a frequency that is not a number keeps the dialog open.
				 try {
					 sendResult(REQUEST_CODE);
				 } catch (NumberFormatException e) {
					 return;
				 }
				 AddNewMemoryDialog.this.getDialog().dismiss();
			  }
			});
        
        EditText frequencyEditText = (EditText)v.findViewById(R.id.NewMemoryFrequencyEditText);
        // Prefills the frequency in millions of the given integer, so 14500000 becomes "14.5",
        // which matches freqFactor 1000000 at unit position 0.
        frequencyEditText.setText(""+ (double)frequency/1000000);
        
       
        
 	    //Cancel button
        Button buttonCancel = (Button)v.findViewById(R.id.add_new_remote_Cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				 AddNewMemoryDialog.this.getDialog().dismiss();
			  }
			});
        
        //set the mode, if any
        
        EditText modeEditText = (EditText)view.findViewById(R.id.NewMemoryModeEditText);
        // A null mode leaves the mode field as the layout defines it; otherwise leading and
        // trailing blanks are dropped.
        if(mode != null) {
        	modeEditText.setText(mode.trim());        	
        }
		

        //Frequency Unit Spinner
        Spinner freqUnitSpinner = (Spinner)v.findViewById(R.id.NewMemoryFrequencyUnit);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> freqUnitAdapter = ArrayAdapter.createFromResource(
                v.getContext() , R.array.freq_units_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        freqUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        freqUnitSpinner.setAdapter(freqUnitAdapter);
        
        // Unit positions 0, 1 and 2 map to multipliers 1000000, 1000 and 1; any other position
        // leaves freqFactor as it was.
        freqUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				
				if (parent != null) {
					
					switch (position) {
					case 0:
						freqFactor = 1000000;
						break;
					case 1:
						freqFactor = 1000;
						break;
					case 2:
						freqFactor = 1;
						break;
					}
					
					Log.d("freqUnitSpinner","selected item:" +position);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        //Mode Spinner
        final Spinner modeSpinner = (Spinner)v.findViewById(R.id.NewMemoryModeSpinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(
                v.getContext() , R.array.modes_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				
				if (parent != null) {
					// Copies the picked item into the mode text field, then resets the spinner to
					// position 0 so that picking the same item again fires a new selection; the
					// item "..." only resets and writes nothing.
					String selectedItem =modeSpinner.getItemAtPosition(position).toString();

					
					// v here is the layout inflated in onCreateView, not a click view.
					EditText editText = (EditText)v.findViewById(R.id.NewMemoryModeEditText);
					
					//return to the selected value to "..." (needed in order to select the same value again
					modeSpinner.setSelection(0);
					
					//do nothing in case the position is 0( ...)
					if(selectedItem.equals("..."))return;
					
					editText.setText(selectedItem);
					
					
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
		//CTCSS Spinner
	    final Spinner ctcssSpinner = (Spinner)v.findViewById(R.id.NewMemoryCTCSSSpinner);
	    // Create an ArrayAdapter using the string array and a default spinner layout
	    ArrayAdapter<CharSequence> ctcssAdapter = ArrayAdapter.createFromResource(
	            v.getContext() , R.array.ctcss_array, android.R.layout.simple_spinner_item);
	    // Specify the layout to use when the list of choices appears
	    ctcssAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    ctcssSpinner.setAdapter(ctcssAdapter);
	    ctcssSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				
				if (parent != null) {
					// Same picker pattern as the mode spinner, writing into the CTCSS text field.
					String selectedItem =ctcssSpinner.getItemAtPosition(position).toString();

					
					EditText editText = (EditText)v.findViewById(R.id.NewMemoryCTCSSEditText);
					
					//return to the selected value to "..." (needed in order to select the same value again
					ctcssSpinner.setSelection(0);
					
					//do nothing in case the position is 0( ...)
					if(selectedItem.equals("..."))return;
					
					editText.setText(selectedItem);
					
					
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	    
	  //DCS Spinner
	    final Spinner dcsSpinner = (Spinner)v.findViewById(R.id.NewMemoryDCSSpinner);
	    // Create an ArrayAdapter using the string array and a default spinner layout
	    ArrayAdapter<CharSequence> dcsAdapter = ArrayAdapter.createFromResource(
	            v.getContext() , R.array.dcs_array, android.R.layout.simple_spinner_item);
	    // Specify the layout to use when the list of choices appears
	    dcsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    dcsSpinner.setAdapter(dcsAdapter);
	    dcsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				
				if (parent != null) {
					// Same picker pattern, writing into the DCS text field.
					String selectedItem =dcsSpinner.getItemAtPosition(position).toString();

					
					EditText editText = (EditText)v.findViewById(R.id.NewMemoryDCSEditText);
					
					//return to the selected value to "..." (needed in order to select the same value again
					dcsSpinner.setSelection(0);
					
					//do nothing in case the position is 0( ...)
					if(selectedItem.equals("..."))return;
					
					editText.setText(selectedItem);
					
					
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	    
		//filter Spinner
	    final Spinner filterSpinner = (Spinner)v.findViewById(R.id.NewMemoryFilterSpinner);
	    // Create an ArrayAdapter using the string array and a default spinner layout
	    ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(
	            v.getContext() , R.array.filters_array, android.R.layout.simple_spinner_item);
	    // Specify the layout to use when the list of choices appears
	    filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    filterSpinner.setAdapter(filterAdapter);
	    filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View selectedView, int position, long id) {
				
				if (parent != null) {
					// Same picker pattern, writing into the filter text field.
					String selectedItem =filterSpinner.getItemAtPosition(position).toString();

					
					EditText filterEditText = (EditText)v.findViewById(R.id.NewMemoryFilterEditText);
					
					//return to the selected value to "..." (needed in order to select the same value again
					filterSpinner.setSelection(0);
					
					//do nothing in case the position is 0( ...)
					if(selectedItem.equals("..."))return;
					
					filterEditText.setText(selectedItem);
					
					
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	    
        getDialog().setTitle("Add Memory");
		
        return v;
    }
    
    
	/**
	 * Builds the XML from the current text fields. The frequency is scaled by freqFactor and
	 * rounded to an int, so "14.5" with factor 1000000 gives 14500000, and "7100" with factor 1000
	 * gives 7100000. Text fields are trimmed and then HTML-encoded.
	 */
	private String memoryToXml() {
		String xml = "";
		EditText nameEditText = (EditText)view.findViewById(R.id.NewMemoryNameEditText);
		EditText infoEditText = (EditText)view.findViewById(R.id.NewMemoryInfoEditText);
		EditText freqEditText = (EditText)view.findViewById(R.id.NewMemoryFrequencyEditText);
		EditText modeEditText = (EditText)view.findViewById(R.id.NewMemoryModeEditText);
		EditText ctcssEditText = (EditText)view.findViewById(R.id.NewMemoryCTCSSEditText);
		EditText dcsEditText = (EditText)view.findViewById(R.id.NewMemoryDCSEditText);
		EditText filterEditText = (EditText)view.findViewById(R.id.NewMemoryFilterEditText);
		
		
		// Empty or non-numeric text makes Double.valueOf throw NumberFormatException, which the OK
		// click handler catches.
		double frequency = Double.valueOf(freqEditText.getText().toString());
		frequency = frequency * freqFactor;
		
				
		xml += "<Mem>";
		// htmlEncode escapes characters such as < and &, so typed text cannot open or close XML
		// elements.
		xml += "<Name>" + TextUtils.htmlEncode(nameEditText.getText().toString().trim()) +"</Name>";
		xml += "<Info>" + TextUtils.htmlEncode(infoEditText.getText().toString().trim()) +"</Info>";
		// Adding 0.5 rounds to the nearest Hz before the cast (1.001 MHz comes to 1000999.99...),
		// and values beyond the int range saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
		xml += "<Freq>" + (int)(frequency + 0.5) +"</Freq>";
		xml += "<Mode>" + TextUtils.htmlEncode(modeEditText.getText().toString().trim()) +"</Mode>";
		xml += "<Filter>" + TextUtils.htmlEncode(filterEditText.getText().toString().trim()) +"</Filter>";
		xml += "<CTCSS>" + TextUtils.htmlEncode(ctcssEditText.getText().toString().trim()) +"</CTCSS>";
		xml += "<DCS>" + TextUtils.htmlEncode(dcsEditText.getText().toString().trim()) +"</DCS>";
		// RPTShift and RPTOff are always written as a single newline and are not taken from any
		// field.
		xml += "<RPTShift>" + "\n"+"</RPTShift>";
		xml += "<RPTOff>" + "\n"+"</RPTOff>";
		xml += "</Mem>";
				
		Log.d("memoryToXml",xml);
		
		return xml;
	}
 
	
	/**
	 * Bundle the request and send it to the {@link android.support.v4.app.FragmentManager}'s target fragment/
	 *
	 * @param REQUEST_CODE The result code passed to the target fragment.
	 */
	private void sendResult( int REQUEST_CODE) {
	    // Needs a target fragment set by the caller, or getTargetFragment returns null. The
	    // REQUEST_CODE parameter hides the constant and is sent as the result code, while the
	    // request code comes from getTargetRequestCode.
	    Intent intent = new Intent();      
	    intent.putExtra(EDIT_TEXT_BUNDLE_KEY, memoryToXml()); 
	    getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);
	}

}
