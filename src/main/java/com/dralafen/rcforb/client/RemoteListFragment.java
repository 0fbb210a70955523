/*
 * Shows a searchable list of remote stations that merges favorites saved in a private app file
 * with stations read from an HTTP XML feed, and reports the chosen station to the host activity. A
 * background task loads the saved favorites first and then the feed. Each is read by parse, which
 * posts clear, add, count and favorite-update messages to handler, so stationList and the adapter
 * are changed from the handler's thread. Favorites are kept at the front of stationList and are
 * written back to the file after each load and each favorite change. The host activity must
 * implement OnFragmentRemoteListInteractionListener.
 */
package com.dralafen.rcforb.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dralafen.rcforb.client.helper.Xml;
import com.dralafen.rcforb.client.objects.RemoteStation;
import com.dralafen.rcforb.client.uiobjects.AddNewRemoteDialog;
import com.dralafen.rcforb.client.uiobjects.RemoteListProgressDialog;
import com.dralafen.rcforb.client.uiobjects.RemoteStationArrayAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RemoteListFragment extends Fragment {
	private OnFragmentRemoteListInteractionListener mListener;
	/**
	 * Result of the last feed parse: the number of Radio elements, or -1, -2 or -3 on a malformed
	 * document, a read error or a parser setup error. It is shown as the count text.
	 */
	private int remotesCount=0;
	ListView lv;
	 private static final String ARG_SECTION_NUMBER = "section_number";
	 private RemoteListProgressDialog progress;
	 private LinearLayout progressBar;
	 View rootView;
	 /**
	  * Static, so it is shared by all instances of this fragment; onCreateView replaces it with a
	  * new empty list, and loads fill it only through handler messages.
	  */
	 static List<RemoteStation> stationList;
	 private RemoteStationArrayAdapter adapter;
	 /**
	  * The station under the open context menu and, below, its list position; both are set in
	  * onCreateContextMenu and read in onContextItemSelected.
	  */
	 private RemoteStation selectedOnContextRemote;
	 private int selectedOnContextRemoteId;
	 
		/**
		 * Dispatches on arg1 only and never reads what: 1 refreshes the view, 2 appends msg.obj, 3
		 * empties the list, 4 shows msg.obj as the count, 5 applies a feed station to matching
		 * favorites. Messages are handled in the order they were sent, so a clear sent before a
		 * file's stations empties the list before they are appended.
		 */
		final Handler handler = new Handler(){
			@Override
			public synchronized void handleMessage(Message msg){
				if (msg.arg1==1){ 
					Log.d("Handler","Data changed");			
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1==2){
					stationList.add((RemoteStation)msg.obj);
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1==3){
					Log.d("Handler","Station list clear");
					stationList.clear();
					adapter.notifyDataSetChanged();
				}
				if (msg.arg1==4){
					Log.d("Handler","Station count");
					// For example, a count of 12 shows "Count:12", and a malformed feed shows
					// "Count:-1".
					TextView countRemotesTextView=(TextView) rootView.findViewById(R.id.countRemotesTextView);
					if (countRemotesTextView != null)
							countRemotesTextView.setText("Count:"+msg.obj);
				}
				//Update favorites from a cloud station
				if (msg.arg1==5){
					Log.d("Handler","Favorites station list update");
					favoritesUpdate((RemoteStation)msg.obj);
					adapter.notifyDataSetChanged();
				}
				}
			};
	    
		/**
		 * Stores the section number in the arguments bundle under ARG_SECTION_NUMBER, which the
		 * framework keeps when it recreates the fragment.
		 */
		public static RemoteListFragment newInstance(int sectionNumber) {
			RemoteListFragment fragment = new RemoteListFragment();
		    Bundle args = new Bundle();
		    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		    fragment.setArguments(args);
		    return fragment;
		}
		
		public RemoteListFragment() {
			// Required empty public constructor
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				// The host must implement the listener; any other activity gets a
				// ClassCastException with an explanatory message at attach time.
				mListener = (OnFragmentRemoteListInteractionListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
	    							+ " must implement OnFragmentInteractionListener");
			}
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// Dropped so the fragment holds no reference to the detached activity.
			mListener = null;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		        rootView = inflater.inflate(
		                R.layout.fragment_remote_stations, container, false);        
		        //Get list of remote station to display
		        stationList = new ArrayList<RemoteStation>();
		        progress = new RemoteListProgressDialog();
		        progressBar = (LinearLayout) rootView.findViewById(R.id.progressBar);
		        progressBar.setVisibility(View.GONE);
		        
		        // Loading starts before the adapter exists. The task reaches the list only through
		        // handler messages, and when the handler runs on the main thread, none of them is
		        // handled until this method has returned and set adapter.
		        new getRemoteStationsTask().execute();
		        
		        // The adapter is backed by stationList itself, so every handler change shows after
		        // notifyDataSetChanged.
		        adapter = new RemoteStationArrayAdapter(getActivity().getApplicationContext(), R.layout.remote_station_list_item , stationList);
		        
		        lv = (ListView) rootView.findViewById(R.id.RemoteStationsListView);
		        registerForContextMenu(lv);
		        
		        lv.setAdapter(adapter);
		        lv.setEnabled(true);
		        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						// Only the tapped station ends up marked connected: the marks on all
						// others are cleared first, then the station is handed to the host.
						RemoteStation remote=adapter.getItem((int)id);
							adapter.unMarkIsConnected();
							remote.isConnected=true;
							mListener.onFragmentRemoteListInteraction(remote);
		        			adapter.notifyDataSetChanged();	
					}
		        };	        
		        lv.setOnItemClickListener(clickListener);
		        adapter.notifyDataSetChanged();
		
		        EditText searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
		        searchEditText.addTextChangedListener(new TextWatcher() {
		    	    
		    	    public void afterTextChanged(Editable s) {
		    	    }
	
		    	    public void  beforeTextChanged(CharSequence s, int start, int count,
		    	            int after) {
		    	    }
	
		    	    public void  onTextChanged(CharSequence s, int start, int before, int count) {
		    	    	Log.d("searchEditTextChanged", "Text ["+s+"]"); 
		    	    	// Each change refilters with the whole current text, e.g. typing "ab"
		    	    	// filters first by "a", then by "ab".
		    	    	adapter.getFilter().filter(s.toString());
		    	    }
		    	}); 
		        
		        //Dialog for adding a new remote
		        final DialogFragment addNewRemoteFragment = AddNewRemoteDialog.newInstance(2);
		        // Making this fragment the target routes the dialog's result to onActivityResult
		        // below.
		        addNewRemoteFragment.setTargetFragment(RemoteListFragment.this,0);
		        Button addNewRemoteButton = (Button) rootView.findViewById(R.id.addNewRemoteButton);
		        addNewRemoteButton.setOnClickListener(new View.OnClickListener() {
					
		        	@Override
		            public void onClick(View v) {
		                FragmentTransaction ft = getFragmentManager().beginTransaction();
		                  addNewRemoteFragment.show(ft,"dialogAddNewStation");
		                }
		        });
		        
		        //refresh button
		        Button refreshButton = (Button) rootView.findViewById(R.id.refreshRemotesButton);
		        refreshButton.setOnClickListener(new View.OnClickListener() {
					
		        	@Override
		            public void onClick(View v) {
		        		// Empties the view at once; the reload then clears the list again through
		        		// parse's clear message before refilling it.
		        		if (stationList != null){
							stationList.clear();
							adapter.notifyDataSetChanged();
		        		}
		        		new getRemoteStationsTask().execute();
		                }
		        });
		        
		        
		        return rootView;
		    }
			
		//Context menu
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
			// The host activity may add its own items first; a "Delete from memory" item is
			// handled in onContextItemSelected using the stored position.
			getActivity().onCreateContextMenu(menu, v, menuInfo);
			Log.d("ContextMenu","Context menu call");
			if (v.getId()==R.id.RemoteStationsListView) {
				ListView lv = (ListView) v;
				AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
				//Remember the remote the menu was opened on.
				RemoteStation remote=(RemoteStation) lv.getItemAtPosition(acmi.position);
				selectedOnContextRemote=remote;
				selectedOnContextRemoteId=acmi.position;
		        // Favorites offer deletion, and feed stations offer adding.
		        if (remote.isLocal){
		        	//Local, saved list of remote
					menu.add("Connect to remote");
					menu.add("Delete from favorites");
		        }else{
		        	menu.add("Connect to remote");
		        	menu.add("Add to favorites");
		        }
			}			
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			Log.d("ContextMenu","RemoteListFragment, Context menu item selected :"+item.getOrder());
			if (item.getTitle()=="Connect to remote"){
				// The connected marks are cleared even when no station was remembered; only a
				// remembered station is then marked and reported.
				adapter.unMarkIsConnected();
				if (selectedOnContextRemote != null ){
					selectedOnContextRemote.isConnected=true;				
					mListener.onFragmentRemoteListInteraction(selectedOnContextRemote);
					adapter.notifyDataSetChanged();
				}
	    	}
			if (item.getTitle()=="Add to favorites"){
				Log.d("ContextMenu","ContextMenu - Add favorites");
				// A new RemoteStation built from the selection becomes the favorite, and the file
				// is rewritten with all favorites. The empty string adds no extra entry.
				addFavorite(new RemoteStation(selectedOnContextRemote));
				saveNonCloudRemotes("");
	    	}
	
			if (item.getTitle()=="Delete from favorites"){
				// deleteFavorite needs a valid index, so the remembered station must still be in
				// stationList.
				deleteFavorite(stationList.indexOf(selectedOnContextRemote));
				saveNonCloudRemotes("");	
			}
			if (item.getTitle().equals("Delete from memory")){
				 // Passes the list position saved when the menu opened.
				 mListener.deleteLocalMemory(selectedOnContextRemoteId);
			}
			return true;
		}
	
		
	//Clear the connected mark on all listed remotes
	public void unMarkIsConnected(){
		// Does nothing before onCreateView has built the adapter.
		if (adapter != null){
			adapter.unMarkIsConnected();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the task's background thread. It loads the favorites from the file first, which
	 * clears the list, then reads the feed, then posts the feed's Radio count. If opening the feed
	 * connection fails, it logs the error and returns, leaving the favorites listed and the count
	 * text unchanged.
	 */
	private void getRemoteStations(){
		Log.d("getRemoteStations", "Start to parse Favorites and Local");
		loadNonCloudRemotes();
		InputStream inputStream;
		try {
			URL url=new URL("http://feed.example/xmlfeed.php");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.connect(); //connect to server
			inputStream=urlConnection.getInputStream();
		}catch (Exception e){
			Log.d("getRemoteStations",e.toString());
			return;
		}
			Log.d("getRemoteStations","Start to parse URL.");
			remotesCount = parse(inputStream, false);
			Log.d("Handler","Sending clear information");	
			//Send to handler
			Message msg = handler.obtainMessage(2,Integer.valueOf(remotesCount));
			// what is 2 here, but the handler reads only arg1, so this is the count message
			// carrying remotesCount.
			msg.arg1=4;msg.arg2=0;
			handler.sendMessage(msg);	
	}
		
	/**
	 * Turns each Radio element into a RemoteStation and posts it to handler, then returns the
	 * number of Radio elements. It returns -1 for malformed XML or a null document, -2 for a read
	 * error and -3 for parser setup failure. With clear set, a clear message goes first, so the
	 * stations that follow replace the list instead of extending it.
	 */
	public int parse(InputStream inStream, boolean clear){ 
	
		//Clear information. If we force clear here	
		Log.d("Handler","Clear ?"+clear);
		if (clear){
			if (handler !=null){ 
				Log.d("Handler","Sending clear information");	
				//Clear all
				Message msg = handler.obtainMessage(2, null);
				msg.arg1=3;msg.arg2=0;
				handler.sendMessage(msg);
			}
		}
		
		try {
		//Objects for parsing
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			dBuilder.isValidating();
			Document doc = dBuilder.parse(inStream, null);
			if (doc == null) return -1;
			doc.getDocumentElement().normalize();
			// Finds Radio elements at any depth, whatever the root element is named.
			NodeList nList = doc.getElementsByTagName("Radio");
			int length = nList.getLength();
			Log.d("Parse","Stations count:"+ length);  
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
					if (nNode == null) Log.d("Parse","nNode is null");
						RemoteStation remoteStation=new RemoteStation();
				    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				    	Element eElement = (Element) nNode;
				     	NodeList nl;
						//Element values
				    	nl=	eElement.getElementsByTagName("OrbId");
				    	if (nl.getLength() > 0){
				    		remoteStation.orbId = nl.item(0).getTextContent();
				    	}
				    	else remoteStation.orbId=null;
				    	
						nl=	eElement.getElementsByTagName("Random");
				    	if (nl.getLength() > 0)
				    		remoteStation.random = nl.item(0).getTextContent(); else 
				    			remoteStation.random=null;
				    	
				       nl=	eElement.getElementsByTagName("Online");
				    	if (nl.getLength() > 0)
				    		remoteStation.online = nl.item(0).getTextContent(); else 
				    			remoteStation.online=null;
				    	
				    	nl=	eElement.getElementsByTagName("ServerName");
				    	if (nl.getLength() > 0)
				    		remoteStation.serverName = nl.item(0).getTextContent(); else 
				    			remoteStation.serverName="";
				    
				    	nl=	eElement.getElementsByTagName("RadioName");
				    	if (nl.getLength() > 0)
				    		remoteStation.radioName = nl.item(0).getTextContent(); else 
				    			remoteStation.radioName="";
				    	
				    	nl=	eElement.getElementsByTagName("Country");
				    	if (nl.getLength() > 0)
				    		remoteStation.country = nl.item(0).getTextContent(); else 
				    			remoteStation.country="";
				    	
				    	nl=	eElement.getElementsByTagName("City");
				    	if (nl.getLength() > 0)
				    		remoteStation.city = nl.item(0).getTextContent(); else 
				    			remoteStation.city="";
				    	
				    	nl=	eElement.getElementsByTagName("State");
				    	if (nl.getLength() > 0)
				    		remoteStation.state = nl.item(0).getTextContent(); else 
				    			remoteStation.state="";
  				    	
				    	nl=	eElement.getElementsByTagName("Location");
				    	if (nl.getLength() > 0)
				    		remoteStation.location = nl.item(0).getTextContent(); else 
				    			remoteStation.location="";
				    	
				    	nl=	eElement.getElementsByTagName("Grid");
				    	if (nl.getLength() > 0)
				    		remoteStation.grid = nl.item(0).getTextContent(); else 
				    			remoteStation.grid=null;
				    	
				    	nl=	eElement.getElementsByTagName("Message");
				    	if (nl.getLength() > 0)
				    		remoteStation.message = nl.item(0).getTextContent(); else 
				    			remoteStation.message="";
				    	
				    	nl=	eElement.getElementsByTagName("Security");
				    	if (nl.getLength() > 0)
				    		remoteStation.security = nl.item(0).getTextContent(); else 
				    			remoteStation.security=null;
				    	
				    	nl=	eElement.getElementsByTagName("CanListen");
				    	if (nl.getLength() > 0)
				    		remoteStation.canListen = nl.item(0).getTextContent(); else 
				    			remoteStation.canListen=null;
						
				    	nl=	eElement.getElementsByTagName("Domain");
				    	if (nl.getLength() > 0)
				    		remoteStation.domain = nl.item(0).getTextContent(); else 
				    			remoteStation.domain=null;
				    
						// Integer.decode accepts decimal and also 0x or # hexadecimal, so "4520"
						// and "0x11A8" both give 4520. A missing or unparseable value gives -1.
						if (eElement.getElementsByTagName("Port").getLength() > 0){
							String port=eElement.getElementsByTagName("Port").item(0).getTextContent();
							try { remoteStation.port=Integer.decode(port); }
							catch (NumberFormatException e) { remoteStation.port=-1; }
						}else remoteStation.port=-1;
						
						if (eElement.getElementsByTagName("VoipPort").getLength() > 0){
							String voip_port=eElement.getElementsByTagName("VoipPort").item(0).getTextContent();
							try { remoteStation.voipPort=Integer.decode(voip_port); }
							catch (NumberFormatException e) { remoteStation.voipPort=-1; }
						}else remoteStation.voipPort=-1;
						
						nl=	eElement.getElementsByTagName("VoipEnabled");
				    	if (nl.getLength() > 0)
				    		remoteStation.voipEnabled = nl.item(0).getTextContent(); else 
				    			remoteStation.voipEnabled=null;

				    	nl=	eElement.getElementsByTagName("ProxyHost");
				    	if (nl.getLength() > 0)
				    		remoteStation.proxyHost = nl.item(0).getTextContent(); else 
				    			remoteStation.proxyHost=null;

				    	nl=	eElement.getElementsByTagName("AudioType");
				    	if (nl.getLength() > 0)
				    		remoteStation.audioType= nl.item(0).getTextContent(); else 
				    			remoteStation.audioType=null;
						
				    	nl=	eElement.getElementsByTagName("Message");
				    	if (nl.getLength() > 0)
				    		remoteStation.message = nl.item(0).getTextContent(); else 
				    			remoteStation.message="";
				    	
				    	//Message
				    	nl=	eElement.getElementsByTagName("Message");
				    	if (nl.getLength() > 0)
				    		remoteStation.message = nl.item(0).getTextContent(); else 
				    			remoteStation.message="";
				    	
				    	//CanTransmit
				    	nl=	eElement.getElementsByTagName("CanTransmit");
				    	if (nl.getLength() > 0)
				    		remoteStation.canTransmit = nl.item(0).getTextContent(); else 
				    			remoteStation.canTransmit="";
				    	
				    	//IsLocal
				    	nl=	eElement.getElementsByTagName("IsLocal");
				    	// Any letter case of "true", such as "TRUE", marks a favorite. A tag
				    	// present with another value leaves isLocal as the constructor set it.
				    	if (nl.getLength() > 0){
				    		String isLocal=nl.item(0).getTextContent();
				    		if (isLocal.toLowerCase().equals("true")) remoteStation.isLocal = true;
				    	}else {
				    			remoteStation.isLocal=false;
				    	}
				    }
	    					// Two messages are sent for each Radio item. The add (arg1 2) is
	    					// queued before the favorites update (arg1 5), so the station is
	    					// appended before it is compared with the favorites.
	    					if (handler !=null) {
	    						Message msg = handler.obtainMessage(2, remoteStation);
	    						msg.arg1=2;msg.arg2=0;
	    						handler.sendMessage(msg);       
	    				}
	    				//Update favorites here
		    			if (handler !=null) {
		    				Message msg = handler.obtainMessage(4, remoteStation);
		    				msg.arg1=5;msg.arg2=0;
		    				handler.sendMessage(msg);        
		    			}
				 }
				return length;	
		} catch (SAXException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return -3;
		}		
	}
	
	
	//Update single favorites if there is update
	int favoritesUpdate(RemoteStation remoteStationCloud){
		// Copies domain, grid, AudioPort and port from a feed station onto each favorite that has
		// the same non-null orbId; a favorite passed in is ignored. The scan stops at the first
		// entry that is not a favorite. It therefore depends on favorites sitting at the front of
		// stationList, which loading them first and inserting new ones at index 0 provide. Returns
		// 0.
		if (remoteStationCloud.isLocal) return 0;
			for (int i=0;i<stationList.size();i++){
				RemoteStation remoteStationLocal=stationList.get(i);
				if (remoteStationLocal == null) return 0;
				if (!remoteStationLocal.isLocal) return 0;
				if (remoteStationLocal.orbId != null && remoteStationLocal.orbId.equals(remoteStationCloud.orbId)){
					Log.d("favoritesUpdate", "Update local favorite domain from:"+remoteStationLocal.domain+" to "+remoteStationCloud.domain);
						remoteStationLocal.domain=remoteStationCloud.domain;
						remoteStationLocal.grid=remoteStationCloud.grid;
						remoteStationLocal.AudioPort=remoteStationCloud.AudioPort;
						remoteStationLocal.port=remoteStationCloud.port;
					}	
				}
		return 0;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The dialog's result code identifies its result here. The entered text goes into the
		// favorites file and the list is reloaded. Because the text is inserted as given after the
		// root tag, it appears only if it is a Radio element that parse can read.
		if(resultCode==AddNewRemoteDialog.REQUEST_CODE)
		{
			String newRemoteString=data.getStringExtra(AddNewRemoteDialog.EDIT_TEXT_BUNDLE_KEY);
			saveNonCloudRemotes(newRemoteString);
			new getRemoteStationsTask().execute();
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does the
	 * file and network work and returns null.
	 */
	private class getRemoteStationsTask extends AsyncTask<String, Integer, Long>{
	 protected void onPreExecute() {
		 //Show progress bar while remotes are loading
		 progressBar.setVisibility(View.VISIBLE);
	 }
	 
	 protected Long doInBackground(String... cmd) {
		 getRemoteStations();
		 return null;
	 }    
	 protected void onProgressUpdate(Integer... progress) { 
	 } 
	 protected void onPostExecute(Long result) {
		 // Rewrites the favorites file from the favorites the list holds after this load, adding
		 // no extra entry.
		 saveNonCloudRemotes(null);
		 progressBar.setVisibility(View.GONE);
	 }
	}

	//Add favorite
	private void addFavorite(RemoteStation remote){
		remoteToXml(remote);
		// Marked before insertion so that saveNonCloudRemotes writes it and its context menu
		// offers deletion. Inserting at index 0 keeps favorites ahead of feed stations.
		remote.isLocal=true;
		//Add him to top of list
		stationList.add(0,remote);
		adapter.notifyDataSetChanged();
	}
	
	//delete favorite
	private void deleteFavorite(int id){
		// id must be a valid index into stationList.
		stationList.remove(id);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds one Radio element using the tag names parse reads, so saved favorites load back.
	 * Type, Version, WebEnabled, ClubMode, ReservedSlots, Unicode, Proxy, ProxyPort and the audio
	 * tags other than AudioType are written but not read by parse. Fields not passed through
	 * Xml.getXMLString are appended in their string form, so a null value becomes "null".
	 */
	private String remoteToXml(RemoteStation remote){
		//We create new xml from RemoteStation object
		String xml="";
		xml+="<Radio>";
		xml+="<IsLocal>"+remote.isLocal+"</IsLocal>";
		xml+="<Port>"+remote.port+"</Port>";
		xml+="<VoipPort>"+remote.voipPort+"</VoipPort>";
		xml+="<ServerName>"+Xml.getXMLString(remote.serverName)+"</ServerName>";
		xml+="<Domain>"+Xml.getXMLString(remote.domain)+"</Domain>";
		xml+="<OrbId>"+remote.orbId+"</OrbId>";
		xml+="<Type>ORB</Type>";
		xml+="<Version>"+remote.version+"</Version>";
		xml+="<WebEnabled>"+remote.webEnabled+"</WebEnabled>";
		xml+="<RadioName>"+Xml.getXMLString(remote.radioName)+"</RadioName>";
		xml+="<City>"+Xml.getXMLString(remote.city)+"</City>";
		xml+="<State>"+Xml.getXMLString(remote.state)+"</State>";
		xml+="<Country>"+Xml.getXMLString(remote.country)+"</Country>";
		xml+="<Location>"+Xml.getXMLString(remote.location)+"</Location>";
		xml+="<Grid>"+Xml.getXMLString(remote.grid)+"</Grid>";
		xml+="<Message>"+Xml.getXMLString(remote.message)+"</Message>";
		xml+="<Security>"+Xml.getXMLString(remote.security)+"</Security>";
		xml+="<CanListen>"+remote.canListen+"</CanListen>";
		xml+="<CanTransmit>"+remote.canTransmit+"</CanTransmit>";
		xml+="<ClubMode>"+remote.clubMode+"</ClubMode>";
		xml+="<ReservedSlots>"+remote.reservedSlots+"</ReservedSlots>";
		xml+="<Unicode>"+remote.unicode+"</Unicode>";
		xml+="<VoipEnabled>"+remote.voipEnabled+"</VoipEnabled>";
		xml+="<Proxy>"+remote.proxy+"</Proxy>";
		xml+="<ProxyHost>"+remote.proxyHost+"</ProxyHost>";
		xml+="<ProxyPort>4520</ProxyPort>";
		xml+="<AudioType>"+Xml.getXMLString(remote.audioType)+"</AudioType>";
		xml+="<AudioDomain>audio.example</AudioDomain>";
		xml+="<AudioPort>5119</AudioPort>";
		xml+="<AudioAlias>ft857</AudioAlias>";
		xml+="<AudioUrl/>";
		xml+="<AudioMmsUrl/>";
		xml+="<AudioSkype/>";
		xml+="</Radio>"; 	
		return xml;
	}
	
	
	//Store the local remotes from stationList (entries with isLocal=true) plus an optional new one.
	private void saveNonCloudRemotes(String newRemote){
		// Overwrites the private file LocalRemotes with a DralaFenList root holding newRemote as
		// given, followed by every station in stationList marked isLocal. Null and an empty
		// newRemote both add nothing. Write errors are printed and otherwise ignored.
		String filename="LocalRemotes";
		String string="";
		if (newRemote != null)
			string="<DralaFenList>"+newRemote;
		else string="<DralaFenList>";
		
		for (RemoteStation remote : stationList){
			if (remote.isLocal){
				string+=remoteToXml(remote);
			}}
		string+="</DralaFenList>";
		Log.d("saveNonCloudRemotes",string);

		FileOutputStream outputStream;
		try{
			outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(string.getBytes());
			outputStream.close();
		}catch (Exception e){ e.printStackTrace();}
	}
	
	private void loadNonCloudRemotes(){
		String filename="LocalRemotes";
		InputStream inputStream;
		try{
			// A missing file throws here and the error is printed, so the list is not cleared by
			// this step; otherwise parse clears the list before appending the favorites.
			inputStream = getActivity().openFileInput(filename);
			parse(inputStream,true);
			inputStream.close();
		}	
		catch (Exception e){ e.printStackTrace();}
	}
		
	/**
	 * Implemented by the host activity. The first callback receives the station to connect to, and
	 * the second receives the list position for "Delete from memory".
	 */
	public interface OnFragmentRemoteListInteractionListener{
		public void onFragmentRemoteListInteraction(RemoteStation o);
		public void deleteLocalMemory(int remote);
	}
	
	private void showAlert(String message){
		// Shows a message dialog that cannot be cancelled with back and closes only through its OK
		// button.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
