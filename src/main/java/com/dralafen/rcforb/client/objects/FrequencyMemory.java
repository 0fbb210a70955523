/*
 * Stores one frequency memory keyed by an integer id, with the frequency as an int and mode,
 * filter and repeater settings as strings.
 */
package com.dralafen.rcforb.client.objects;

public class FrequencyMemory {
	public int id;
	public String name;
	public int frequency;
	public String mode;
	public String filter;
	public String info;
	public boolean isLocal;
	public String rptshift;
	public String rptoff;
	public String ctcss;
	public String dcs;
	
	public FrequencyMemory (int id) {
		this.id = id;
	}
	
}
