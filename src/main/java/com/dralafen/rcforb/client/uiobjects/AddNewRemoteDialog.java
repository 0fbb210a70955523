/*
 * A form for adding a remote station by its communication port, audio port, server name, domain
 * and grid. When OK is pressed, remoteToXml builds a Radio XML element with IsLocal fixed to True,
 * and sendResult passes it under the newRemote extra to the target fragment's onActivityResult
 * before the dialog is dismissed. Cancel only dismisses.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dralafen.rcforb.client.R;

public class AddNewRemoteDialog extends DialogFragment {

    /**
     * Keeps the inflated layout so remoteToXml can read the text fields when OK is pressed.
     */
    private View view;
	
    private int mNum;
    
    /**
     * Name of the {@link android.content.Intent} extra that carries the new remote as XML.
     */
    public static final String EDIT_TEXT_BUNDLE_KEY = "newRemote";
    
    /**
     * Code for a {@link android.app.Activity}'s or {@link android.support.v4.app.Fragment}'s {@code onActivityResult(int, int, android.content.Intent)} method.
     * This code is delivered when a user submits the request.
     */
    public static final int REQUEST_CODE = 0x3;

    /**
     * Stores num under the key "num" in the arguments bundle.
     */
    public static AddNewRemoteDialog newInstance(int num) {
    	 
    	AddNewRemoteDialog f = new AddNewRemoteDialog();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_remote_station, container, false);
        view = v;
       
        //OK button
        Button buttonOK = (Button)v.findViewById(R.id.add_new_remote_OK_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				 // The result is sent before dismiss so the fields are still readable.
				 sendResult(REQUEST_CODE);									
				 AddNewRemoteDialog.this.getDialog().dismiss();
			  }
			});
        
       
 	    //Cancel button
        Button buttonCancel = (Button)v.findViewById(R.id.add_new_remote_Cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				 
				 AddNewRemoteDialog.this.getDialog().dismiss();
			  }
			});
	    
        getDialog().setTitle("Add Remote");
		
        return v;
    }
    
    
	/**
	 * Both port fields are trimmed but name, domain and grid are not; every value is HTML-encoded
	 * so typed text cannot break the XML elements. Empty fields produce empty elements such as
	 * Port with no text.
	 */
	private String remoteToXml() {
		String xml = "";
		EditText portVoipEditText = (EditText)view.findViewById(R.id.AudioPortEditText);
		EditText portEditText = (EditText)view.findViewById(R.id.CommunicationPortEditText);
		EditText domainEditText = (EditText)view.findViewById(R.id.IpEditText);
		EditText nameEditText = (EditText)view.findViewById(R.id.NameEditText);
		EditText gridEditText = (EditText)view.findViewById(R.id.GridEditText);
		
				
		xml += "<" +"Radio>";
		xml += "<" +"Port>" +TextUtils.htmlEncode(portEditText.getText().toString().trim()) + "</"+"Port>";
		xml += "<" +"VoipPort>" +TextUtils.htmlEncode(portVoipEditText.getText().toString().trim()) + "</"+"VoipPort>";
		xml += "<" +"ServerName>" +TextUtils.htmlEncode(nameEditText.getText().toString()) + "</"+"ServerName>";
		xml += "<" +"Domain>" +TextUtils.htmlEncode(domainEditText.getText().toString()) + "</"+"Domain>";
		xml += "<" +"Grid>" +TextUtils.htmlEncode(gridEditText.getText().toString()) + "</"+"Grid>";
		// Every remote built here is marked local with the literal True.
		xml += "<" +"IsLocal>" + "True" +"</" + "IsLocal>";
		
		xml += "</" +"Radio>";
		
		
		return xml;
	}
 
	
	/**
	 * Bundle the request and send it to the {@link android.support.v4.app.FragmentManager}'s target fragment/
	 *
	 * @param REQUEST_CODE The result code passed to the target fragment.
	 */
	private void sendResult( int REQUEST_CODE) {
	    // The caller must set a target fragment, or getTargetFragment returns null; the parameter
	    // is passed on as the result code.
	    Intent intent = new Intent();      
	    intent.putExtra(EDIT_TEXT_BUNDLE_KEY, remoteToXml()); 
	    getTargetFragment().onActivityResult(getTargetRequestCode(), REQUEST_CODE, intent);
	}
	
	
	public void saveFilter() {
	}
	
	public int loadFilter() {
		return 0;
	}
	
	
}
