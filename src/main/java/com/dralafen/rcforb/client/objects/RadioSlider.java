/*
 * Pairs a named slider's current value and its start and stop range with its SliderBox view.
 */
package com.dralafen.rcforb.client.objects;

import com.dralafen.rcforb.client.uiobjects.SliderBox;

public class RadioSlider {
	public String name;
	public int value;
	public int startRange;
	public int stopRange;

	public SliderBox sliderBox;
	
	public RadioSlider(String name) {
		this.name = name;
	}
}
