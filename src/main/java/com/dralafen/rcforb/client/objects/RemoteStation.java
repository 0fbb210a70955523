/*
 * Holds one remote station's directory entry and connection details, including host, ports, proxy
 * and audio settings, mostly as strings with ports as ints, plus local and connected flags. The
 * no-argument constructor leaves every field null, zero or false to be filled in later. The copy
 * constructor duplicates another instance field by field.
 */
package com.dralafen.rcforb.client.objects;

public class RemoteStation {
	// Basic Details
	public String random;
	public String callsign;
	public String online;
	public String orbId;
	public String version;
	public String webEnabled;
	public String serverName;
	
	// Details Loaded
	public String radioName;
	public String city;
	public String state;
	public String country;
	public String location;
	public String grid;
	public String message;
	public String security;
	public String canListen;
	public String canTransmit;
	public String clubMode;
	public String reservedSlots;
	public String unicode;
	public String domain;
	public int port;
	public String voipEnabled;
	public int voipPort;
	public String proxy;
	public String proxyHost;
	public int proxyPort;
	public String audioType;
	
	// Audio Additional
	public String AudioDomain;
	public int AudioPort;
	public String AudioAlias;
	public String AudioUrl;
	public String AudioMmsUrl;
	public String AudioSkype;
	
	public boolean isLocal;
	public boolean isConnected;
	
	public RemoteStation() {
		
	}
	
	// Copy constructor (isConnected is not copied)
	public RemoteStation(RemoteStation cloner) {
		// Basic Details
		random = cloner.random;
		// Plain assignment shares the same String objects. Strings are immutable, so reassigning a
		// field on either instance later does not affect the other.
		callsign = cloner.callsign;
		online = cloner.online;
		orbId = cloner.orbId;
		version = cloner.version;
		webEnabled = cloner.webEnabled;
		serverName = cloner.serverName;
		
		// Details Loaded
		radioName = cloner.radioName;
		city = cloner.city;
		state = cloner.state;
		country = cloner.country;
		location = cloner.location;
		grid = cloner.grid;
		message = cloner.message;
		security = cloner.security;
		canListen = cloner.canListen;
		canTransmit = cloner.canTransmit;
		clubMode = cloner.clubMode;
		reservedSlots = cloner.reservedSlots;
		unicode = cloner.unicode;
		domain = cloner.domain;
		port = cloner.port;
		voipEnabled = cloner.voipEnabled;
		voipPort = cloner.voipPort;
		proxy = cloner.proxy;
		proxyHost = cloner.proxyHost;
		proxyPort = cloner.proxyPort;
		audioType = cloner.audioType;
		
		// Audio Additional
		AudioDomain = cloner.AudioDomain;
		AudioPort = cloner.AudioPort;
		AudioAlias = cloner.AudioAlias;
		AudioUrl = cloner.AudioUrl;
		AudioMmsUrl = cloner.AudioMmsUrl;
		AudioSkype = cloner.AudioSkype;
		
		// isLocal is carried over, so a copy of a local entry stays marked local.
		isLocal = cloner.isLocal;
	}
}
