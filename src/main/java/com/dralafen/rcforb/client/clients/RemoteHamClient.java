/*
 * Keeps a line-based text connection to a remote station server. connect opens the socket and
 * fills the shared streams, startReceiveThread starts a polling reader plus a two-second timer,
 * and initiate sends the protocol selection. parseMessage splits each received line on "::" into a
 * Command, and doCmd applies it to the RemoteClientState cs and forwards it to the UI and chat
 * Handlers. Outgoing text goes through sendmsg, which writes on a new thread for each message.
 * When sending or receiving fails, a synthetic "post::connection::closed" line is fed through
 * parseMessage, so the Handlers learn of the loss the same way they learn of server messages.
 */
package com.dralafen.rcforb.client.clients;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralafen.rcforb.client.objects.Command;
import com.dralafen.rcforb.client.objects.RemoteClientState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteHamClient {
	private String host;
	private int port;
	/**
	 * Static, so every instance shares these streams; each successful connect replaces them, and
	 * sendmsg and the receive thread use whichever were set last.
	 */
	static OutputStream out;
	static InputStream inp;
	private Socket socket;
	/**
	 * Written by the receive thread through doCmd and read by callers through RemoteState; its
	 * isConnected flag also tells the receive loop and the timer task when to stop.
	 */
	public RemoteClientState cs;
	/**
	 * The Message.what value used for every Command posted to either Handler.
	 */
	static int COMMAND = 0;
	ReceiveThread receiveThread;
	Timer timer;
	Handler mHandler;
	Handler chatsHandler;
	
	
	
	public RemoteHamClient(Handler mainActivity, Handler chatsActivity, String host, int port) {
		this.host = host;
		this.port = port;
		this.mHandler = mainActivity;
		this.chatsHandler = chatsActivity;
		
		cs = new RemoteClientState();
	}

	/**
	 * Needs connect to have succeeded first, because sendmsg writes to the stream that connect
	 * sets; the result is always 0 and does not show whether the send worked.
	 */
	public int initiate() {
		sendmsg("set protocol rcs");

		return 0;
	}

	/**
	 * Waits at most 5000 ms for the connection; any failure, such as an unresolved host or a
	 * timeout, leaves isConnected false and returns 1, and success returns 0. Start the receive
	 * thread only afterwards, because its loop exits at once while isConnected is false.
	 */
	public int connect() {

		try {
			Log.d("connect", "Connecting:" + host + ":" + port);
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
			out = socket.getOutputStream();
			inp = socket.getInputStream();
			cs.isConnected = true;

		} catch (Exception e) {
			Log.d("connect", e.toString());
			cs.isConnected = false;

			return 1;
		}

		return 0;
	}

	/**
	 * Order matters: clearing isConnected and stopping the reader first lets its loop end before
	 * the socket closes, and cancelling the timer stops further "cantune" requests. Every step is
	 * guarded by a null check and nulls what it released, so a second call only clears the user
	 * list and logs.
	 */
	public int disconnect() {
		cs.isConnected = false;
		stopReceiveThread();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (cs.listUsersOnRemote != null) {
			cs.listUsersOnRemote.clear();
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				Log.d("Disconnect", "RemoteHamClient " + e.toString());
			}
			socket = null;
		}

		Log.i("Disconnect", "RemoteHamClient.disconnected()");

		return 0;
	}

	public synchronized RemoteClientState RemoteState() {
		return cs;
	}

	public synchronized boolean isConnected() {
		return cs.isConnected;
	}

	/**
	 * Only logs the value; no message is sent and no state changes.
	 */
	public int setRadioName(String name) {
		Log.d("setRadioName:", name);

		return 0;
	}

	public int setRadioFrequency(String freq) {
		Log.d("setRadioFrequency:", freq);

		return 0;
	}

	/**
	 * Example: "post::frequency::14074000" gives type "post", name "frequency" and args
	 * ["14074000"]. The types "chat", "mem" and "memtotal" are matched case-sensitively, use the
	 * type as the name and keep every later field as an argument, so "chat::user::hi" gives name
	 * "chat" and args ["user", "hi"]. Any other line needs at least one "::", so a bare word or an
	 * empty line returns 1; String.split also drops trailing empty fields.
	 */
	public int parseMessage(String message) {
		String[] sp = message.split("::");
		String type = sp[0];
		if (type.equals("chat")) {

			String[] args = new String[sp.length - 1];
			System.arraycopy(sp, 1, args, 0, sp.length - 1);

			Command cmd = new Command(sp[0].toLowerCase(), args);
			cmd.setType("chat");

			doCmd(cmd);
			return 0;

		} else if (type.equals("mem")) {

			String[] args = new String[sp.length - 1];
			System.arraycopy(sp, 1, args, 0, sp.length - 1);

			Command cmd = new Command(sp[0].toLowerCase(), args);
			cmd.setType("mem");

			doCmd(cmd);
			return 0;

		} else if (type.equals("memtotal")) {

			String[] args = new String[sp.length - 1];
			System.arraycopy(sp, 1, args, 0, sp.length - 1);

			Command cmd = new Command(sp[0].toLowerCase(), args);
			cmd.setType("memtotal");

			doCmd(cmd);
			return 0;

		} else if (sp.length < 2) {
			return 1;
		}

		String[] args = new String[sp.length - 2];
		System.arraycopy(sp, 2, args, 0, sp.length - 2);

		Command cmd = new Command(sp[1].toLowerCase(), args);
		cmd.setType(sp[0].toLowerCase());

		doCmd(cmd);
		return 0;
	}

	/**
	 * Posts the Command itself as Message.obj, so the receiver gets the same instance that may
	 * also be stored in cs, for example in RemoteChats. Does nothing when no Handler was given.
	 */
	public int sendCmdToUi(Command cmd) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(COMMAND, cmd);
			mHandler.sendMessage(msg);
		}
		return 0;
	}
	
	public int sendCmdToChats(Command cmd) {
		if (chatsHandler != null) {
			Message msg = chatsHandler.obtainMessage(COMMAND, cmd);
			chatsHandler.sendMessage(msg);
		}
		return 0;
	}

	/**
	 * Amplifier and switch commands share the main Handler with the rest of the UI.
	 */
	public int sendCmdToAmp(Command cmd) {
		sendCmdToUi(cmd);
		return 0;
	}

	public int sendCmdToRotator(Command cmd) {
		return 0;
	}

	public int sendCmdToSwitch(Command cmd) {
		sendCmdToUi(cmd);
		return 0;
	}

	public int sendCmdToTuner(Command cmd) {
		return 0;
	}

	public int sendCmdToK3(Command cmd) {
		return 0;
	}

	/**
	 * Returns -1 only for a type with no case below; a handled type returns 0 even when its name
	 * is unknown, and that name is only logged.
	 */
	public int doCmd(Command cmd) {
		int result = 0;
		String name = cmd.getName();

		// The branch is chosen by the enum form of the type string that parseMessage set.
		switch (cmd.getTypeAsEnum()) {

			case POST:
				// "heartbeat" is answered by echoing its argument back. Every other known name
				// stores its first argument in a cs field or map. Paired names such as "button"
				// store only when a second argument is present, keyed by the first.
				if (name.equals("heartbeat")) 
					sendmsg("post::heartbeat::" + cmd.getArg(0));
				else if (name.equals("time")) 
					cs.RemoteTime = cmd.getArg(0);
				else if (name.equals("radio-open")) 
					cs.RemoteOpenMessage = cmd.getArg(0);
				else if (name.equals("radio-in-use")) 
					cs.RemoteOpenMessage = cmd.getArg(0);
				else if (name.equals("radio-closed")) 
					cs.RemoteOpenMessage = cmd.getArg(0);
				else if (name.equals("user_in")) 
					cs.addUserOnRemote(cmd.getArg(0));
				else if (name.equals("user_out")) 
					cs.deleteUserOnRemote(cmd.getArg(0));
				else if (name.equals("radio")) 
					cs.radio_name = cmd.getArg(0);
				else if (name.equals("frequency")) 
					cs.radio_frequency = cmd.getArg(0);
				else if (name.equals("frequencyb")) 
					cs.radio_frequencyb = cmd.getArg(0);
				else if (name.equals("smeter")) 
					cs.radio_smeter = cmd.getArg(0);
				else if (name.equals("smeterb")) 
					cs.radio_smeterb = cmd.getArg(0);
				else if (name.equals("transition")) 
					cs.radio_ptt_transition = "1".equals(cmd.getArg(0));
				else if (name.equals("buttons")) 
					cs.radio_buttons_csv = cmd.getArg(0);
				else if (name.equals("button")) {
					if (cmd.getLength() > 1) 
						cs.radio_buttons.put(cmd.getArg(0), cmd.getArg(1));
				} else if (name.equals("dropdowns")) 
					cs.radio_dropdowns_csv = cmd.getArg(0);
				else if (name.equals("dropdown")) {
					if (cmd.getLength() > 1) 
						cs.radio_dropdowns.put(cmd.getArg(0), cmd.getArg(1));
				} else if (name.equals("list")) {
					if (cmd.getLength() > 1) 
						cs.radio_lists.put(cmd.getArg(0), cmd.getArg(1));

				} else if (name.equals("sliders")) 
					cs.radio_sliders_csv = cmd.getArg(0);
				else if (name.equals("slider")) {
					if (cmd.getLength() > 1) 
						cs.radio_sliders.put(cmd.getArg(0), cmd.getArg(1));
				} else if (name.equals("range")) {
					if (cmd.getLength() > 1) 
						cs.radio_ranges.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("messages")) 
					cs.radio_messages_csv = cmd.getArg(0);
				else if (name.equals("message")) {
					if (cmd.getLength() > 1) 
						cs.radio_messages.put(cmd.getArg(0),
								cmd.getArg(1));
				} else if (name.equals("statuses")) 
					cs.radio_statuses_csv = cmd.getArg(0);
				else if (name.equals("status")) {
					if (cmd.getLength() > 1) 
						cs.radio_statuses.put(cmd.getArg(0),
								cmd.getArg(1));
				} else if (name.equals("id")) 
					Log.v("RemoteHamClient", "ServerId: " + cmd.getArg(0));
				else if (name.equals("version")) 
					Log.v("RemoteHamClient", "ServerVersion: " + cmd.getArg(0));
				else if (name.equals("driver")) 
					Log.v("RemoteHamClient", "RadioDriver: " + cmd.getArg(0));
				else if (name.equals("info")) 
					Log.v("RemoteHamClient", "Info: " + cmd.getArg(0));
				else if (name.equals("auth")) 
					Log.v("RemoteHamClient", "Auth: " + cmd.getArg(0));
				else if (name.equals("slots")) {
					try {
						cs.UserSlotCount = Integer.parseInt(cmd.getArg(0));
					} catch (NumberFormatException e) {
						Log.e("RemoteHamClient", "Invalid slots value: " + cmd.getArg(0));
					}
				}
				else if (name.equals("lasttuner")) 
					cs.RemoteLastTuner = cmd.getArg(0);
				else if (name.equals("alpha")) 
					cs.radio_frequency_alpha = cmd.getArg(0);
				else if (name.equals("band")) 
					cs.radio_band = cmd.getArg(0);
				else if (name.equals("tot"))
					;
				else
					Log.e("RemoteHamClient", "UNKNOWN_POST_CMD -> " + name);
				// Runs for every POST, matched or not. This is how the synthetic
				// "post::connection::closed" reaches both Handlers, even though "connection" has
				// no branch and is logged as unknown.
				sendCmdToUi(cmd);
				sendCmdToChats(cmd);
				break;
			case CHAT:
				// Keeps at most 1024 chats: the 1025th addition drops the oldest entry at index 0.
				cs.RemoteChats.add(cmd);

				if (cs.RemoteChats.size() > 1024) {
					cs.RemoteChats.remove(0);
				}
				sendCmdToUi(cmd);
				sendCmdToChats(cmd);
				break;
			case AMP:
				if (name.equals("name")) 
					cs.amp_name = cmd.getArg(0);
				else if (name.equals("enabled"))
					;
				else if (name.equals("frequency")) 
					cs.amp_frequency = cmd.getArg(0);
				else if (name.equals("buttons"))
					;
				else if (name.equals("button"))
				{
					if (cmd.getLength() > 1)
						cs.amp_buttons.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("dropdowns"))
					;
				else if (name.equals("dropdown"))
				{
					if (cmd.getLength() > 1)
						cs.amp_dropdowns.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("list"))
				{
					if (cmd.getLength() > 1)
						cs.amp_lists.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("sliders"))
					;
				else if (name.equals("slider"))
				{
					if (cmd.getLength() > 1)
						cs.amp_sliders.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("range"))
				{
					if (cmd.getLength() > 1)
						cs.amp_ranges.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("messages"))
					;
				else if (name.equals("message"))
				{
					if (cmd.getLength() > 1)
						cs.amp_messages.put(cmd.getArg(0), cmd.getArg(1));
				}
				else if (name.equals("statuses"))
					;
				else if (name.equals("status"))
					;
				else
					Log.e("RemoteHamClient", "UNKNOWN_AMP_CMD -> " + name);
				sendCmdToAmp(cmd);
				break;
			case ROTATOR:
				// "start" and "stop" set rotator_isMoving without reading any argument.
				if (name.equals("name")) 
					cs.rotator_name = cmd.getArg(0);
				else if (name.equals("enabled"))
					;
				else if (name.equals("start")) 
					cs.rotator_isMoving = true;
				else if (name.equals("stop")) 
					cs.rotator_isMoving = false;
				else if (name.equals("bearing")) 
					cs.rotator_bearing = cmd.getArg(0);
				else
					Log.e("RemoteHamClient", "UNKNOWN_ROTATOR_CMD -> " + name);
				sendCmdToUi(cmd);
				break;
			case SWITCH:
				if (name.equals("name")) 
					cs.switch_name = cmd.getArg(0);
				else if (name.equals("enabled"))
					;
				else if (name.equals("buttons"))
					;
				else if (name.equals("button")) 
				{
					if (cmd.getLength() > 1)
						cs.switch_buttons.put(cmd.getArg(0), cmd.getArg(1));
				}
				else
					Log.e("RemoteHamClient", "UNKNOWN_SWITCH_CMD -> " + name);
				sendCmdToSwitch(cmd);
				break;
			case MEM:
				sendCmdToUi(cmd);
				break;
			case MEMTOTAL:
				sendCmdToUi(cmd);
				break;
			case TUNER:
				if (name.equals("name")) 
					cs.tuner_name = cmd.getArg(0);
				else if (name.equals("enabled"))
					;
				else if (name.equals("buttons"))
					;
				else if (name.equals("button")) 
				{
					if (cmd.getLength() > 1)
						cs.tuner_buttons.put(cmd.getArg(0), cmd.getArg(1));
				}
				else
					Log.e("RemoteHamClient", "UNKNOWN_TUNER_CMD -> " + name);
				sendCmdToTuner(cmd);
				break;
			case K3REMOTE:
				// Matches a leading "Q" regardless of case; other names are only logged.
				if (name.toUpperCase().startsWith("Q")) 
					sendCmdToK3(cmd);
				else
					Log.e("RemoteHamClient", "UNKNOWN_K3REMOTE_CMD -> " + name);
				break;
			default:
				// Joins the arguments with a comma after each one, so args ["a", "b"] are logged
				// as "a,b,".
				String argsList = "";
				for (int i = 0; i < cmd.getLength(); i++)
					argsList += cmd.getArg(i) + ",";
				Log.e("RemoteHamClient", "Command type not implemented -> type:" + cmd.getType() + ", name:" + cmd.getName() + ", arguments:" + argsList);
				result = -1;
		}
		return result;
	}

	/**
	 * Adds a newline if it is missing, because each message is one line. The lock covers only
	 * creating and starting the thread; each write runs on its own thread, so two quick calls may
	 * reach the stream in either order. Returns 1 once the thread has started and 0 only if
	 * starting it threw; write failures show up later through disconnect and the closed message.
	 */
	public synchronized int sendmsg(String msg) {
		try {
			if (!msg.endsWith("\n"))
				msg = msg + "\n";
			final String s = msg;
			Thread sendingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						out.write(s.getBytes(), 0, s.getBytes().length);
						out.flush();
					} catch (Exception e) {
						Log.e("sendmsg - thread", e.toString());
						// Runs on the sending thread, so the closed message and the Handler posts
						// it causes come from that thread, not the reader.
						disconnect();
						parseMessage("post::connection::closed");
					}
				}
			});
			sendingThread.start();
		} catch (Exception e) {
			Log.e("sendmsg", e.toString());
			disconnect();
			parseMessage("post::connection::closed");
			return 0;
		}
		return 1;

	}

	/**
	 * Call only after connect succeeded; the timer fires at once and then every 2000 ms.
	 */
	public void startReceiveThread() {
		Log.d("startReceiveThread", "Starting receive Thread");
		receiveThread = new ReceiveThread();
		receiveThread.start();
		timer = new Timer();
		timer.schedule(new CanTuneTask(), 0, 2000);
	}
	/**
	 * Waits at most 1000 ms for the reader to end. Because isConnected is already false, the loop
	 * stops within one 50 ms sleep. The interrupt alone may not end it, since the
	 * InterruptedException caught around sleep clears the interrupted flag.
	 */
	private int stopReceiveThread() {

		cs.isConnected = false;
		if (receiveThread != null) {
			if (receiveThread.isAlive()) {
				receiveThread.interrupt();
				try {
					receiveThread.join(1000);
				} catch (Exception e) {
					Log.d("Disconnect", "receiveThread.join() exception " + e.toString());
				}

			}
			receiveThread = null;
		}

		Log.d("Disconnect", "stopReceiveThread()");

		return 0;
	}

	private class ReceiveThread extends Thread {
		@Override
		public void run() {

			// offset counts the bytes of an unfinished line kept at the front of buffer; the next
			// read is appended after them.
			int len = 1;
			String line = null;
			int bufferSize = 10000;
			byte[] buffer = new byte[bufferSize];
			int new_line_start = 0;
			int i, offset = 0;

			int available;
			// Polls available() instead of blocking in read, so clearing cs.isConnected stops the
			// loop within about 50 ms; -1 marks a failed available() call.
			while (!isInterrupted() && cs.isConnected) {
				available = 0;

				try {
					available = inp.available();
				} catch (IOException e) {
					Log.e("ReceiveThread", e.toString());
					available = -1;
				}
				if (available > 0) {
					// read incomming bytes into buffer
					new_line_start = 0;
					try {
						// -1 means end of stream and leads to the closed message below.
						len = inp.read(buffer, offset, bufferSize - offset);
					} catch (IOException e) {
						Log.d("ReceiveThread", e.toString());
						len = -1;
					}
					if (len >= 0) {

						// Scans both the carried-over bytes and the new ones. Each newline ends a
						// line, which is decoded as ASCII without the newline and passed to
						// parseMessage on this thread.
						for (i = 0; i < len + offset; i++) {
							if (buffer[i] == '\n') {
								byte[] line_b = new byte[i - new_line_start];
								System.arraycopy(buffer, new_line_start, line_b, 0, i - new_line_start);
								try {
									line = new String(line_b, "ASCII");
								} catch (UnsupportedEncodingException e) {
									Log.e("RemoteHamClient", e.toString());
								}
								// If decoding threw, line still holds its previous value.
								if (line != null) {
									parseMessage(line);
								}
								// a newline at the end of the data leaves nothing to carry over
								if (i == (len + offset - 1)) {
									new_line_start = 0;
								} else {
									new_line_start = i + 1;
								}
							}
						}

						// Move an unfinished trailing line to the start of the buffer for the next read.
						if (buffer[len + offset - 1] != '\n') {
							byte[] tmp = new byte[len + offset - new_line_start + 1];
							System.arraycopy(buffer, new_line_start, tmp, 0, len + offset - new_line_start);
							System.arraycopy(tmp, 0, buffer, 0, len + offset - new_line_start + 1);
							offset = len + offset - new_line_start;
						} else {
							offset = 0;
						}
					} else {
						// Reached on end of stream or a read failure; the thread returns without
						// calling disconnect.
						parseMessage("post::connection::closed");
						return;
					}
				} else if (available < 0) {
					parseMessage("post::connection::closed");
					return;
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
			Log.d("ReceiveThread", "ReceiveThread finished");
		}
	}
	
	/**
	 * Runs on the Timer thread every 2000 ms and skips the request once the connection flag is
	 * cleared.
	 */
	class CanTuneTask extends TimerTask {
		@Override
		public void run() {
			if (isConnected()) {
				sendmsg("post::check::cantune");
			}
		}
	}
}
