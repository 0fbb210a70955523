/*
 * Holds one spotted station's callsign, frequency, locator, position and spot details in public
 * fields. The three-argument constructor upper-cases the callsign, and the callsign also serves as
 * the station's string form.
 */
package com.dralafen.rcforb.client.objects;

import com.google.android.maps.GeoPoint;

public class DXCStation implements Comparable<DXCStation>{
	public String callsign;
	public String frequency;
	public String locator;
	public GeoPoint point;
	public double latitude;
	public double longitude;
	public double azimuth;
	public double distance;
	public double band;
	public String bandString;
	public String diagram;
	public String continent;
	public String country;
	public String mode;
	public String comment;
	public String time;
	public String spotter;
	public String spotterCountry;
	public int frequencyInt;
	public String frequencyColor;
	
	public DXCStation() {}
	
	public DXCStation(String callsign, String frequency, String locator) {
		this.callsign = callsign;
		if (this.callsign != null) this.callsign = this.callsign.toUpperCase();
		this.frequency = frequency;
		this.locator = locator;
	}
	
	@Override
	   public String toString() {
	      // Returns null when no callsign was set, as with the no-argument constructor.
	      return callsign;
	   }

	@Override
	public int compareTo(DXCStation arg0) {
		// Every pair compares equal, so a stable sort such as Collections.sort leaves the list
		// order unchanged.
		return 0;
	}
}
