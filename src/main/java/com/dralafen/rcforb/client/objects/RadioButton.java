/*
 * Pairs a named radio control with its Android Button and a set flag.
 */
package com.dralafen.rcforb.client.objects;

import android.widget.Button;

public class RadioButton {
	public String name;
	public boolean isSet;
	public Button button;
	
	public RadioButton(String name) {
		this.name = name;
	}
}
