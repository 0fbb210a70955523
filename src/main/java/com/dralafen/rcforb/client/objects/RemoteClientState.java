/*
 * Holds the client's view of one remote base: the connection flag, the users present, station
 * text, radio readings, and string-to-string maps for the radio, amplifier, switch and tuner
 * controls, plus rotator state. Fields are public and volatile, so other threads see newly
 * assigned values, but volatile covers only the reference and not the contents of the lists and
 * maps. Clear and the user-list methods share this object's monitor. Clear returns the fields it
 * touches to their starting values so the same object can be reused.
 */
package com.dralafen.rcforb.client.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteClientState {

	// DATA
	public String[] modes_array;

	// NETWORKING
	public volatile boolean isConnected = false; // Tells whether we are actually connected..
	
	// Users on Remote Base
	public List<String> listUsersOnRemote = new ArrayList<String>();
	public volatile int UserSlotCount = 0;

	/**
	 * Set once when the object is built. Clear does not reset it, so elapsed time always counts
	 * from construction.
	 */
	private Date connectedAt = new Date();

	public long getConnectionTimeSec() {
		Date now = new Date();
		// An elapsed time of 1000 ms or less reports 0. Above that, integer division truncates, so
		// 2500 ms gives 2 and 1001 ms gives 1.
		long intMaxTime = (now.getTime() - connectedAt.getTime());
		if (intMaxTime > 1000) {
			intMaxTime = ((now.getTime() - connectedAt.getTime()) / 1000);
		} else {
			intMaxTime = 0;
		}
		return intMaxTime;
	}

	// Extras
	public volatile String RemoteName = "";
	public volatile String RemoteLocation = "";
	public volatile String RemoteGridSquare = "";
	public volatile String RemoteDescription = "";
	public volatile String RemoteTime = "";
	public volatile String RemoteOpenMessage = "";
	public volatile List<Command> RemoteChats = new ArrayList<Command>();
	
	public volatile String RemoteLastTuner = "";
	
	// Radio Base Stuff
	public volatile String radio_name = "";
	/**
	 * Frequency and S-meter readings start as "0" rather than empty, and Clear restores the same
	 * values.
	 */
	public volatile String radio_frequency = "0";
	public volatile String radio_frequencyb = "0";
	
	public volatile String radio_frequency_alpha = "";
	
	public volatile String radio_band = "";
	public volatile String radio_smeter = "0";
	public volatile String radio_smeterb = "0";
	public volatile boolean radio_ptt_transition = false;
	
	// CSV storages
	public volatile String radio_buttons_csv = "";
	public volatile String radio_dropdowns_csv = "";
	public volatile String radio_sliders_csv = "";
	public volatile String radio_messages_csv = "";
	public volatile String radio_statuses_csv = "";
	
	// Radio maps
	public volatile Map<String, String> radio_buttons = new HashMap<String, String>();
	public volatile Map<String, String> radio_dropdowns = new HashMap<String, String>();
	public volatile Map<String, String> radio_lists = new HashMap<String, String>();
	public volatile Map<String, String> radio_sliders = new HashMap<String, String>();
	public volatile Map<String, String> radio_ranges = new HashMap<String, String>();
	public volatile Map<String, String> radio_messages = new HashMap<String, String>();
	public volatile Map<String, String> radio_statuses = new HashMap<String, String>();
	
	// Linear Amp Stuff
	public volatile String amp_name = "";
	public volatile String amp_frequency = "";

	public volatile Map<String, String> amp_buttons = new HashMap<String, String>();
	public volatile Map<String, String> amp_dropdowns = new HashMap<String, String>();
	public volatile Map<String, String> amp_lists = new HashMap<String, String>();
	public volatile Map<String, String> amp_sliders = new HashMap<String, String>();
	public volatile Map<String, String> amp_ranges = new HashMap<String, String>();
	public volatile Map<String, String> amp_messages = new HashMap<String, String>();
	public volatile Map<String, String> amp_meters = new HashMap<String, String>();
	
	// Rotators
	public volatile String rotator_name = "";
	public volatile boolean rotator_isMoving = false;
	public volatile String rotator_bearing = "0";
	
	// Switches
	public volatile String switch_name = "";
	public volatile Map<String, String> switch_buttons = new HashMap<String, String>();
	public volatile Map<String, String> switch_dropdowns = new HashMap<String, String>();
	public volatile Map<String, String> switch_lists = new HashMap<String, String>();
	public volatile Map<String, String> switch_sliders = new HashMap<String, String>();
	public volatile Map<String, String> switch_ranges = new HashMap<String, String>();
	
	// Tuners
	public volatile String tuner_name = "";
	public volatile Map<String, String> tuner_buttons = new HashMap<String, String>();
	public volatile Map<String, String> tuner_dropdowns = new HashMap<String, String>();
	public volatile Map<String, String> tuner_lists = new HashMap<String, String>();
	public volatile Map<String, String> tuner_sliders = new HashMap<String, String>();
	public volatile Map<String, String> tuner_ranges = new HashMap<String, String>();
	public volatile Map<String, String> tuner_meters= new HashMap<String, String>();
	
	// Reset all state
	public synchronized void Clear() {
		 // Clear data
		isConnected = false;
		// The list and maps are emptied in place rather than replaced, so references other code
		// holds to them see the empty contents. Clear does not touch modes_array, RemoteChats, the
		// CSV strings or connectedAt, which keep their values.
		listUsersOnRemote.clear();
		 UserSlotCount = 0;
		 RemoteName = "";
		 RemoteLocation = "";
		 RemoteGridSquare= "";
		 RemoteDescription = ""; 
		 RemoteTime = ""; 
		 RemoteOpenMessage = "";
		 RemoteLastTuner = "";
				 
		 radio_name = "";
		 radio_frequency = "0";
		 radio_frequencyb = "0";
		 radio_frequency_alpha = "";
		 radio_band = "";
		 radio_smeter = "0";
		 radio_smeterb = "0";
		 radio_ptt_transition = false;
		 
		 // Clear data
		 radio_buttons.clear();
		 radio_dropdowns.clear();
		 radio_lists.clear();
		 radio_sliders.clear();
		 radio_ranges.clear();
		 radio_messages.clear();
		 radio_statuses.clear();
		 
		 amp_name = "";
		 amp_frequency = "";
		 // Clear data
		 amp_buttons.clear();
		 amp_dropdowns.clear();
		 amp_lists.clear();
		 amp_sliders.clear();
		 amp_ranges.clear();
		 amp_meters.clear();
		 amp_messages.clear();

		// Rotators
		rotator_name = "";
		rotator_isMoving = false;
		rotator_bearing = "0";
		
		 switch_name = "";
		 // Clear data
		 switch_buttons.clear();
		 switch_dropdowns.clear();
		 switch_lists.clear();
		 switch_sliders.clear();
		 switch_ranges.clear();
		 
		 tuner_name = "";
		 // Clear data
		 tuner_buttons.clear();
		 tuner_dropdowns.clear();
		 tuner_lists.clear();
		 tuner_sliders.clear();
		 tuner_ranges.clear();
		 tuner_meters.clear();
	}
	public synchronized List<String> getUsersOnRemote() {
		// Returns the stored list itself rather than a copy; the lock is held only for this call.
		return listUsersOnRemote;
	}
	public synchronized void addUserOnRemote(String user) {
		// Duplicates are not checked, so the same name can be added more than once.
		listUsersOnRemote.add(user);
	}
	public synchronized void deleteUserOnRemote(String user) {
		// Scans forward and removes every entry that equals user, staying at the index after a
		// removal; a name that is not present leaves the list unchanged.
		for (int i = 0; i < listUsersOnRemote.size(); i ++) {
			if (listUsersOnRemote.get(i).equals(user)) {
				listUsersOnRemote.remove(i--);
			}
		}
	}
	
	public void setRemoteGrid(String grid) {
		// Unlike the user-list methods, this setter is not synchronized and relies on the field
		// being volatile for visibility.
		RemoteGridSquare = grid;
	}
}
