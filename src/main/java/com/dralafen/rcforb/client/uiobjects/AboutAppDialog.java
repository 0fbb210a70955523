/*
 * Shows a simple About dialog listing the app version code, a clickable station-portal link, the
 * app name, the screen size in pixels and the resolution string from resources. onCreateView must
 * call getPackageInfo first, because that call also stores the host activity in mActivity, which
 * the message text then reads. Both buttons only dismiss the dialog and return nothing to the
 * caller.
 */
package com.dralafen.rcforb.client.uiobjects;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dralafen.rcforb.client.R;

public class AboutAppDialog extends DialogFragment {
    
	/**
	 * Assigned only inside getPackageInfo, so it stays null until onCreateView has run that call.
	 */
	private Activity mActivity;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.about, container, false);
	    TextView textView = (TextView)v.findViewById(R.id.aboutText);
	    // Must come before the message is built, because mActivity is set here.
	    PackageInfo versionInfo = getPackageInfo();
	    
	    Log.d("Eula", "Verion Info :" + versionInfo.versionCode);
	    
	    getDialog().setTitle("About RCForb");
	    
	    // Reads the full size of the activity's default display in raw pixels, so a 1080x1920
	    // screen shows width:1080 height:1920 whatever layout the dialog uses.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    int width = displaymetrics.widthPixels;

	   
	    String message="<h1>Version number: <B>"+versionInfo.versionCode+"</B></h1><br>" +
	    		"<a href=\"http://station-portal.example\"> Station-portal.example </a><br>"+mActivity.getString(R.string.app_name)+"<br>" +
	    		"Screen resolution: <br>width:"+ width+" height:"+ height+"<br> "
	    		+ "Used resolution: "+ mActivity.getString(R.string.app_resolution) + "<br> ";   	
	  
	    // Html.fromHtml turns the heading, bold and anchor tags in message into styled text.
	    textView.setText(Html.fromHtml(message));
	    textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
	    // Without LinkMovementMethod the anchor would be drawn as a link but taps on it would do
	    // nothing.
	    textView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    //OK button
	    Button buttonOK = (Button)v.findViewById(R.id.about_app_OK_button);
	    buttonOK.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				  AboutAppDialog.this.getDialog().dismiss();
			  }
			});
	    
	    
	    
	    //Cancel button
	    Button buttonCancel = (Button)v.findViewById(R.id.about_app_Cancel_button);
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {		
				  AboutAppDialog.this.getDialog().dismiss();
			  }
			});
	    
	    
	    return v;
	}
  

	/**
	 * Looks up this package's own PackageInfo; if NameNotFoundException is thrown it prints the
	 * trace and returns null.
	 */
	private PackageInfo getPackageInfo() {
      PackageInfo pi = null;
      mActivity = getActivity();
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
      return pi;
	}
 
}
