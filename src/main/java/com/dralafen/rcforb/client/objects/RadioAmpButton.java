/*
 * Pairs a named amplifier control with its Android Button and a set flag.
 */
package com.dralafen.rcforb.client.objects;

import android.widget.Button;

public class RadioAmpButton {
	public String name;
	public boolean isSet;
	public Button button;
	
	public RadioAmpButton(String name) {
		this.name = name;
	}
}
