/*
 * Pairs a named spinner's value, selected index and option strings with its SpinnerBox view.
 */
package com.dralafen.rcforb.client.objects;

import com.dralafen.rcforb.client.uiobjects.SpinnerBox;

public class RadioSpinner {
	public String name;
	public int value;
	public int selectedItem;
	public String[] valuesArray;

	
	public SpinnerBox spinnerBox;
	
	public RadioSpinner(String name) {
		this.name = name;
	}
}
