/*
 * Pairs a name with an Android Button and two flags; isEnabled starts false.
 */
package com.dralafen.rcforb.client.objects;

import android.widget.Button;

public class NumButton {
	public String name;
	public boolean isEnabled = false;
	public boolean isSet;
	public Button button;
	
	public NumButton(String name) {
		this.name = name;
	}
}
