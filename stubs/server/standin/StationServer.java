/*
 * Stands in for a remote station server: the radio end of the app's control link (port 4525) and
 * audio link (port 4524), as the station-list feed lists them for Domain localhost. It commands no
 * radio; it keeps a radio's state (VFO A and B, buttons, sliders, dropdowns, memories, a rotator, an
 * amplifier, an antenna switch, the users and the chat) and answers from it.
 *
 * Control link: one "type::name::args..." line each way, "\n"-terminated. "login <user> <md5>" is
 * checked against stubs/users.txt (a wrong pair gets post::auth::<url-encoded message>); then the
 * client gets the whole state (with the last 20 chat lines), and each change it sends is applied
 * and the new state is sent to every logged-in client. Values the radio lacks (unknown button,
 * mode not in the list) change nothing; TX from a second client while one transmits is answered
 * with post::radio-in-use; a client that leaves while transmitting ends its transmission. On its
 * own the station sends an S-meter reading every second, a heartbeat every 5 s, a CW decoder line
 * every 20 s and a chat line from System every 45 s.
 *
 * Audio link: packets of a 4-byte little-endian payload length, a type byte at 4, bytes 5-9 zero and
 * the payload from byte 10. The client's session packet (user and md5 from byte 8) starts a stream
 * of 60-byte payloads, three 20-byte Speex narrowband frames (8 kHz, quality 4) of a steady tone
 * with a little hiss, every 60 ms (a wrong pair closes the link); each alive packet (type 0x02) is answered with one;
 * the client's audio packets are decoded, counted and their level printed.
 *
 * API for tests:
 *   new StationServer(int controlPort, int audioPort)   binds both and serves (IOException if taken)
 *   void close()                       closes both server sockets and all connections, stops timers
 *   List<String> getReceived()         every control line received from clients, in order
 *   int getClientCount()               control clients connected now
 *   int getAudioClientCount()          audio clients whose session packet was accepted
 *   int getAudioPacketCount()          client audio packets received so far
 *   short[] getReceivedSamples()       their decoded samples, 8 kHz (the last 10 seconds)
 *   int getFrequency(), getFrequencyB()          VFO A and B in Hz
 *   String getButton(name), getSlider(name), getDropdown(name)   e.g. getButton("TX"), getDropdown("Mode")
 *   String getAmpButton(name), getSwitchButton(name)             "0" or "1"
 *   int getBearing()                   the rotator's bearing
 *   void sendToAll(String line)        sends a line to every logged-in client (a chat, a heartbeat...)
 *   void setToneFrequency(double hz)   pitch of the tone sent on the audio link (default 400 Hz);
 *                                      keep to 250-525 Hz: there this Speex decodes the tone steadily
 *                                      even when a decoder joins mid-stream, higher pure tones can
 *                                      drive it into clipping
 *   void cancelTx()                    ends a transmission as the station does: TX off for everyone
 *                                      and a non-alive 13-byte packet (TxCancel) on the audio link
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class StationServer {
	private static final String STATION = "XX1STA";
	private static final String RADIO = "Yaesu FT-991A";
	private static final String[] DECODED = {"JA1QRZ", "VK3ABC", "PY2ABC", "ZS6XYZ", "KH6ABC"};
	// band in metres, lowest and highest frequency, and the frequency the band switch starts on
	private static final int[][] BANDS = {
			{160, 1800000, 2000000, 1840000}, {80, 3500000, 3799999, 3573000}, {75, 3800000, 4000000, 3790000},
			{60, 5250000, 5450000, 5357000}, {40, 7000000, 7300000, 7074000}, {30, 10100000, 10150000, 10136000},
			{20, 14000000, 14350000, 14074000}, {17, 18068000, 18168000, 18100000}, {15, 21000000, 21450000, 21074000},
			{12, 24890000, 24990000, 24915000}, {10, 28000000, 29700000, 28074000}, {6, 50000000, 54000000, 50313000},
			{2, 144000000, 146000000, 144300000}, {70, 430000000, 440000000, 432200000}};
	private static final String MORSE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?/=+-@'";
	private static final String[] MORSE = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-",
			".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
			"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
			".-.-.-", "--..--", "..--..", "-..-.", "-...-", ".-.-.", "-....-", ".--.-.", ".----."};

	private final Listener control;
	private final Listener audio;
	private final ScheduledExecutorService timer = Listener.timer("station");
	private final Map<String, String> users = new HashMap<>();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final List<AudioSession> audioSessions = new CopyOnWriteArrayList<>();
	private final Random random = new Random();

	// radio state, guarded by this
	private int frequency = 14074000;
	private int frequencyB = 14200000;
	private final Map<String, String> buttons = new LinkedHashMap<>();
	private final Map<String, String> sliders = new LinkedHashMap<>();
	private final Map<String, String> ranges = new LinkedHashMap<>();
	private final Map<String, String> dropdowns = new LinkedHashMap<>();
	private final Map<String, String> lists = new LinkedHashMap<>();
	private final Map<String, String> ampButtons = new LinkedHashMap<>();
	private final Map<String, String> ampSliders = new LinkedHashMap<>();
	private final Map<String, String> ampRanges = new LinkedHashMap<>();
	private final Map<String, String> switchButtons = new LinkedHashMap<>();
	private final Map<Integer, Integer> bandStack = new HashMap<>();
	private final List<String> memories = new ArrayList<>();
	private final LinkedList<String> chats = new LinkedList<>();
	private String lastTuner = STATION;
	private Session transmitting;
	private int bearing = 90;
	private int target = 90;
	private boolean targetNew = false;
	private boolean startPending = false;
	private int level = 5;
	private int seconds = 0;

	// audio state
	private final SpeexEncoder encoder = new SpeexEncoder();
	private final short[] frame = new short[160];
	private volatile double toneHz = 400;
	private double phase = 0;
	private int audioPackets = 0;
	private final LinkedList<short[]> samples = new LinkedList<>();
	private int sampleCount = 0;

	private static class Session {
		final OutputStream out;
		String user;

		Session(OutputStream out) {
			this.out = out;
		}

		synchronized void send(String line) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the reader sees the closed connection and removes the session
			}
		}
	}

	private static class AudioSession {
		final OutputStream out;
		final SpeexDecoder decoder = new SpeexDecoder();
		String user;

		AudioSession(OutputStream out) {
			this.out = out;
			decoder.init(0, 8000, 1, false);
		}

		synchronized void send(int type, byte[] payload, int length) throws IOException {
			byte[] packet = new byte[10 + length];
			packet[0] = (byte) length;
			packet[1] = (byte) (length >> 8);
			packet[2] = (byte) (length >> 16);
			packet[3] = (byte) (length >> 24);
			packet[4] = (byte) type;
			System.arraycopy(payload, 0, packet, 10, length);
			out.write(packet);
			out.flush();
		}
	}

	public StationServer(int controlPort, int audioPort) throws IOException {
		for (String line : Files.readAllLines(Listener.file("users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] pair = line.trim().split("\\s+");
			if (pair.length == 2 && !line.startsWith("#")) {
				users.put(pair[0].toLowerCase(Locale.ROOT), md5(pair[1]));
			}
		}
		initialState();
		encoder.init(0, 4, 8000, 1);
		control = new Listener(controlPort, "station control", this::serveControl);
		audio = new Listener(audioPort, "station audio", this::serveAudio);
		timer.scheduleAtFixedRate(this::everySecond, 1, 1, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(this::sendTone, 60, 60, TimeUnit.MILLISECONDS);
	}

	private void initialState() {
		for (String name : "TX,Tune,Split,A/B,Test,NB,DNR,ATT,IPO,TSQ,DCS,Lock".split(",")) {
			buttons.put(name, "0");
		}
		slider(sliders, ranges, "AF Gain", 0, 255, 120);
		slider(sliders, ranges, "RF Gain", 0, 255, 255);
		slider(sliders, ranges, "Mic Gain", 0, 100, 50);
		slider(sliders, ranges, "RF Power", 5, 100, 50);
		slider(sliders, ranges, "Squelch", 0, 255, 0);
		dropdown("Mode", "LSB,USB,CW,CW-R,AM,FM,DATA-L,DATA-U,RTTY", "USB");
		dropdown("Filter", "0.5k,1.8k,2.4k,3.0k,6.0k,15k", "3.0k");
		dropdown("AGC", "Off,Fast,Mid,Slow", "Mid");
		dropdown("CTCSS", "67.0,71.9,74.4,77.0,79.7,82.5,85.4,88.5,91.5,94.8,97.4,100.0,103.5,107.2,110.9,114.8,"
				+ "118.8,123.0,127.3,131.8,136.5,141.3,146.2,151.4,156.7,162.2,167.9,173.8,179.9,186.2,192.8,203.5,"
				+ "210.7,218.1,225.7,233.6,241.8,250.3", "88.5");
		dropdown("DCS", "23,25,26,31,32,36,43,47,51,53,54,65,71,72,73,74", "23");
		for (String name : "Operate,ATU,Fan".split(",")) {
			ampButtons.put(name, "0");
		}
		slider(ampSliders, ampRanges, "Power", 0, 1000, 0);
		slider(ampSliders, ampRanges, "SWR", 10, 30, 11);
		slider(ampSliders, ampRanges, "Voltage", 0, 60, 500);
		for (String name : "Ant 1,Ant 2,Ant 3,Dummy Load".split(",")) {
			switchButtons.put(name, name.equals("Ant 1") ? "1" : "0");
		}
		for (int[] band : BANDS) {
			bandStack.put(band[0], band[3]);
		}
		memory("160m CW", "Top band", 1830000, "CW", "0.5k", null, null, null, null);
		memory("80m FT8", null, 3573000, "DATA-U", "3.0k", null, null, null, null);
		memory("80m SSB", "Evening net", 3760000, "LSB", "2.4k", null, null, null, null);
		memory("60m FT8", null, 5357000, "DATA-U", "3.0k", null, null, null, null);
		memory("40m CW", "QRP calling", 7030000, "CW", "0.5k", null, null, null, null);
		memory("40m FT8", null, 7074000, "DATA-U", "3.0k", null, null, null, null);
		memory("40m SSB", null, 7150000, "LSB", "2.4k", null, null, null, null);
		memory("30m FT8", null, 10136000, "DATA-U", "3.0k", null, null, null, null);
		memory("20m CW", "QRP calling", 14060000, "CW", "0.5k", null, null, null, null);
		memory("20m FT8", null, 14074000, "DATA-U", "3.0k", null, null, null, null);
		memory("20m SSB", "Maritime net", 14300000, "USB", "2.4k", null, null, null, null);
		memory("17m FT8", null, 18100000, "DATA-U", "3.0k", null, null, null, null);
		memory("15m FT8", null, 21074000, "DATA-U", "3.0k", null, null, null, null);
		memory("12m FT8", null, 24915000, "DATA-U", "3.0k", null, null, null, null);
		memory("10m FT8", null, 28074000, "DATA-U", "3.0k", null, null, null, null);
		memory("10m FM", "Calling", 29600000, "FM", "15k", null, null, null, null);
		memory("6m SSB", "Calling", 50150000, "USB", "2.4k", null, null, null, null);
		memory("6m FT8", null, 50313000, "DATA-U", "3.0k", null, null, null, null);
		memory("2m SSB", "Calling", 144300000, "USB", "2.4k", null, null, null, null);
		memory("2m FM", "Calling", 145500000, "FM", "15k", null, null, null, null);
		for (int i = 0; i < 24; i++) {
			memory("RV" + (48 + i), "Repeater", 145600000 + 12500 * i, "FM", "15k", i % 2 == 0 ? "88.5" : "71.9", null, "-", "600000");
		}
		for (int i = 0; i < 16; i++) {
			memory("RU" + (368 + 2 * i), "Repeater", 438600000 + 25000 * i, "FM", "15k", null, "23", "-", "7600000");
		}
	}

	private static void slider(Map<String, String> values, Map<String, String> ranges, String name, int min, int max, int value) {
		ranges.put(name, min + "," + max);
		values.put(name, "" + value);
	}

	private void dropdown(String name, String list, String value) {
		lists.put(name, list);
		dropdowns.put(name, value);
	}

	private void memory(String name, String info, int hz, String mode, String filter, String ctcss, String dcs, String shift, String offset) {
		String line = "mem";
		for (String field : new String[] {name, info, "" + hz, mode, filter, ctcss, dcs, shift, offset}) {
			line += "::" + (field == null ? "NULL" : field);
		}
		memories.add(line);
	}

	public void close() {
		timer.shutdownNow();
		control.close();
		audio.close();
	}

	public List<String> getReceived() {
		return received;
	}

	public int getClientCount() {
		return sessions.size();
	}

	public int getAudioClientCount() {
		return audioSessions.size();
	}

	public synchronized int getAudioPacketCount() {
		return audioPackets;
	}

	public synchronized short[] getReceivedSamples() {
		short[] all = new short[sampleCount];
		int at = 0;
		for (short[] part : samples) {
			System.arraycopy(part, 0, all, at, part.length);
			at += part.length;
		}
		return all;
	}

	public synchronized int getFrequency() {
		return frequency;
	}

	public synchronized int getFrequencyB() {
		return frequencyB;
	}

	public synchronized String getButton(String name) {
		return buttons.get(name);
	}

	public synchronized String getSlider(String name) {
		return sliders.get(name);
	}

	public synchronized String getDropdown(String name) {
		return dropdowns.get(name);
	}

	public synchronized String getAmpButton(String name) {
		return ampButtons.get(name);
	}

	public synchronized String getSwitchButton(String name) {
		return switchButtons.get(name);
	}

	public synchronized int getBearing() {
		return bearing;
	}

	public synchronized void sendToAll(String line) {
		for (Session session : sessions) {
			if (session.user != null) {
				session.send(line);
			}
		}
	}

	public void setToneFrequency(double hz) {
		toneHz = hz;
	}

	public synchronized void cancelTx() {
		if ("1".equals(buttons.get("TX"))) {
			buttons.put("TX", "0");
			sendToAll("post::button::TX::0");
		}
		transmitting = null;
		for (AudioSession session : audioSessions) {
			try {
				session.send(0x03, new byte[] {0x31, 0x32, 0x33}, 3);
			} catch (IOException e) {
				audioSessions.remove(session);
			}
		}
	}

	// control link

	private void serveControl(Socket socket) throws IOException {
		Session session = new Session(socket.getOutputStream());
		sessions.add(session);
		System.out.println("station: control client connected");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				received.add(line);
				if (!line.equals("post::check::cantune")) {
					System.out.println("station < " + (session.user == null ? "?" : session.user) + ": " + line);
				}
				handle(session, line);
			}
		} finally {
			sessions.remove(session);
			leave(session);
		}
	}

	private synchronized void handle(Session session, String line) {
		if (line.startsWith("login ")) {
			String[] words = line.split(" ");
			String user = words.length == 3 ? words[1].toLowerCase(Locale.ROOT) : "";
			if (words.length == 3 && words[2].equalsIgnoreCase(users.get(user))) {
				session.user = user;
				sendState(session);
				for (Session other : sessions) {
					if (other != session && other.user != null) {
						other.send("post::user_in::" + user);
					}
				}
			} else {
				session.send("post::auth::" + encode("Wrong user name or password."));
			}
			return;
		}
		if (session.user == null) {
			return;
		}
		if (line.startsWith("get memories ")) {
			String[] words = line.split(" ");
			int from = Math.max(0, number(words.length > 2 ? words[2] : "", 0));
			int to = Math.min(memories.size(), number(words.length > 3 ? words[3] : "", memories.size()));
			session.send("memtotal::" + memories.size());
			for (int i = from; i < to; i++) {
				session.send(memories.get(i));
			}
			return;
		}
		String[] f = line.split("::");
		String key = f.length > 1 ? f[0] + "::" + f[1] : line;
		String arg = f.length > 2 ? f[2] : "";
		String value = f.length > 3 ? f[3] : "";
		switch (key) {
			case "post::frequency":
			case "post::frequencyb":
				int hz = number(arg, -1);
				if (hz > 0) {
					if (key.equals("post::frequency")) {
						frequency = hz;
					} else {
						frequencyB = hz;
					}
					remember(hz);
					sendToAll(key + "::" + hz);
					tunedBy(session);
				}
				break;
			case "post::band":
				Integer start = bandStack.get(number(arg, 0));
				if (start != null) {
					frequency = start;
					sendToAll("post::frequency::" + frequency);
					tunedBy(session);
				}
				break;
			case "post::button":
				if (buttons.containsKey(arg) && (value.equals("0") || value.equals("1"))) {
					if (arg.equals("TX")) {
						if (value.equals("1") && transmitting != null && transmitting != session) {
							session.send("post::radio-in-use::" + transmitting.user);
							break;
						}
						transmitting = value.equals("1") ? session : null;
					}
					if (arg.equals("A/B")) {
						int swap = frequency;
						frequency = frequencyB;
						frequencyB = swap;
						sendToAll("post::frequency::" + frequency);
						sendToAll("post::frequencyb::" + frequencyB);
					}
					buttons.put(arg, value);
					sendToAll("post::button::" + arg + "::" + value);
					tunedBy(session);
				}
				break;
			case "post::slider":
				if (sliders.containsKey(arg) && number(value, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
					String[] range = ranges.get(arg).split(",");
					int v = Math.max(Integer.parseInt(range[0]), Math.min(Integer.parseInt(range[1]), number(value, 0)));
					sliders.put(arg, "" + v);
					sendToAll("post::slider::" + arg + "::" + v);
					tunedBy(session);
				}
				break;
			case "post::dropdown":
				if (lists.containsKey(arg) && ("," + lists.get(arg) + ",").contains("," + value + ",") && !value.isEmpty()) {
					dropdowns.put(arg, value);
					sendToAll("post::dropdown::" + arg + "::" + value);
					tunedBy(session);
				}
				break;
			case "post::message":
				if (arg.equals("CW")) {
					String text = line.substring(Math.min(line.length(), "post::message::CW::".length()));
					sendToAll("post::message::CW::" + text);
					sendToAll("post::message::Elements::" + morse(text));
				}
				break;
			case "post::chat":
				chat(session.user, line.substring("post::chat::".length()));
				break;
			case "post::check":
				if (arg.equals("cantune")) {
					session.send(openState(session));
				}
				break;
			case "rotator::bearing":
				int degrees = number(arg, -1);
				if (degrees >= 0 && degrees <= 360) {
					target = degrees;
					targetNew = true;
					if (startPending) {
						turn();
					}
				}
				break;
			case "rotator::start":
				sendToAll("rotator::start");
				if (targetNew) {
					turn();
				} else {
					startPending = true;
				}
				break;
			case "rotator::stop":
				startPending = false;
				sendToAll("rotator::stop");
				break;
			case "amp::button":
				if (ampButtons.containsKey(arg) && (value.equals("0") || value.equals("1"))) {
					ampButtons.put(arg, value);
					sendToAll("amp::button::" + arg + "::" + value);
				}
				break;
			case "switch::button":
				if (switchButtons.containsKey(arg) && (value.equals("0") || value.equals("1"))) {
					switchButtons.put(arg, value);
					sendToAll("switch::button::" + arg + "::" + value);
					// an antenna switch selects one antenna at a time
					for (String name : switchButtons.keySet()) {
						if (value.equals("1") && !name.equals(arg) && switchButtons.get(name).equals("1")) {
							switchButtons.put(name, "0");
							sendToAll("switch::button::" + name + "::0");
						}
					}
				}
				break;
			default:
				// set protocol, heartbeat answers and anything else change nothing
				break;
		}
	}

	private void sendState(Session s) {
		s.send("post::radio::" + RADIO);
		s.send("post::frequency::" + frequency);
		s.send("post::frequencyb::" + frequencyB);
		s.send("post::buttons::" + String.join(",", buttons.keySet()));
		for (Map.Entry<String, String> e : buttons.entrySet()) {
			s.send("post::button::" + e.getKey() + "::" + e.getValue());
		}
		s.send("post::sliders::" + String.join(",", sliders.keySet()));
		for (Map.Entry<String, String> e : sliders.entrySet()) {
			s.send("post::range::" + e.getKey() + "::" + ranges.get(e.getKey()));
			s.send("post::slider::" + e.getKey() + "::" + e.getValue());
		}
		s.send("post::dropdowns::" + String.join(",", dropdowns.keySet()));
		for (Map.Entry<String, String> e : dropdowns.entrySet()) {
			s.send("post::list::" + e.getKey() + "::" + lists.get(e.getKey()));
			s.send("post::dropdown::" + e.getKey() + "::" + e.getValue());
		}
		s.send("post::smeter::" + smeter());
		s.send(openState(s));
		s.send("post::lasttuner::" + lastTuner);
		for (Session other : sessions) {
			if (other.user != null) {
				s.send("post::user_in::" + other.user);
			}
		}
		s.send("rotator::name::Rotator");
		s.send("rotator::enabled::1");
		s.send("rotator::bearing::" + bearing);
		s.send("amp::name::Amplifier");
		s.send("amp::enabled::1");
		s.send("amp::buttons::" + String.join(",", ampButtons.keySet()));
		for (Map.Entry<String, String> e : ampButtons.entrySet()) {
			s.send("amp::button::" + e.getKey() + "::" + e.getValue());
		}
		s.send("amp::sliders::" + String.join(",", ampSliders.keySet()));
		for (Map.Entry<String, String> e : ampSliders.entrySet()) {
			s.send("amp::range::" + e.getKey() + "::" + ampRanges.get(e.getKey()));
			s.send("amp::slider::" + e.getKey() + "::" + e.getValue());
		}
		s.send("switch::name::Antenna switch");
		s.send("switch::enabled::1");
		s.send("switch::buttons::" + String.join(",", switchButtons.keySet()));
		for (Map.Entry<String, String> e : switchButtons.entrySet()) {
			s.send("switch::button::" + e.getKey() + "::" + e.getValue());
		}
		for (String chat : chats) {
			s.send(chat);
		}
	}

	private String openState(Session s) {
		if (transmitting != null && transmitting != s) {
			return "post::radio-in-use::" + transmitting.user;
		}
		return "post::radio-open::" + lastTuner;
	}

	private void tunedBy(Session session) {
		if (!session.user.equals(lastTuner)) {
			lastTuner = session.user;
			sendToAll("post::lasttuner::" + lastTuner);
		}
	}

	// the band switch returns to the last frequency used in a band
	private void remember(int hz) {
		for (int[] band : BANDS) {
			if (hz >= band[1] && hz <= band[2]) {
				bandStack.put(band[0], hz);
			}
		}
	}

	private void turn() {
		bearing = target;
		targetNew = false;
		startPending = false;
		sendToAll("rotator::bearing::" + bearing);
		sendToAll("rotator::stop");
	}

	private void chat(String user, String text) {
		String line = "chat::" + user + "::" + ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm"))
				+ "::" + encode(text);
		chats.add(line);
		if (chats.size() > 20) {
			chats.removeFirst();
		}
		sendToAll(line);
	}

	private synchronized void leave(Session session) {
		System.out.println("station: control client " + (session.user == null ? "" : session.user + " ") + "left");
		if (session.user == null) {
			return;
		}
		if (transmitting == session) {
			transmitting = null;
			buttons.put("TX", "0");
			sendToAll("post::button::TX::0");
		}
		sendToAll("post::user_out::" + session.user);
	}

	private synchronized void everySecond() {
		seconds++;
		sendToAll("post::smeter::" + smeter());
		if (seconds % 5 == 0) {
			sendToAll("post::heartbeat::" + seconds);
		}
		if (seconds % 20 == 0) {
			String call = DECODED[(seconds / 20) % DECODED.length];
			sendToAll("post::message::decoder::CQ CQ DE " + call + " " + call + " K");
		}
		if (seconds % 45 == 0) {
			int count = 0;
			for (Session session : sessions) {
				if (session.user != null) {
					count++;
				}
			}
			chat("System", count + " user(s) on " + STATION + ", radio on " + frequency / 1000.0 + " kHz " + dropdowns.get("Mode")
					+ ", last tuned by " + lastTuner);
		}
	}

	// S-meter as "label,value,maximum": S0..S9 then S9+10..S9+60 dB on a scale of 15
	private String smeter() {
		level = Math.max(3, Math.min(12, level + random.nextInt(3) - 1));
		int v = level - ("1".equals(buttons.get("ATT")) ? 2 : 0) + ("1".equals(buttons.get("IPO")) ? 1 : 0);
		if ("1".equals(buttons.get("TX"))) {
			v = 0;
		}
		return (v <= 9 ? "S" + v : "S9+" + (v - 9) * 10) + "," + v + ",15";
	}

	private static String morse(String text) {
		List<String> words = new ArrayList<>();
		for (String word : text.toUpperCase(Locale.ROOT).trim().split("\\s+")) {
			List<String> letters = new ArrayList<>();
			for (char c : word.toCharArray()) {
				int i = MORSE_CHARS.indexOf(c);
				if (i >= 0) {
					letters.add(MORSE[i]);
				}
			}
			if (!letters.isEmpty()) {
				words.add(String.join(" ", letters));
			}
		}
		return String.join(" / ", words);
	}

	// audio link

	private void serveAudio(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		AudioSession session = new AudioSession(socket.getOutputStream());
		byte[] header = new byte[10];
		try {
			while (true) {
				in.readFully(header);
				int length = (header[0] & 255) | (header[1] & 255) << 8 | (header[2] & 255) << 16 | (header[3] & 255) << 24;
				byte[] payload = new byte[length];
				in.readFully(payload);
				int type = header[4] & 255;
				if (type == 0x02) {
					session.send(0x02, new byte[] {0x31, 0x32, 0x33}, 3);
				} else if (type > 0x20) {
					// session packet: "user,md5" from byte 8 of the packet, padded with zeros
					byte[] packet = new byte[10 + length];
					System.arraycopy(header, 0, packet, 0, 10);
					System.arraycopy(payload, 0, packet, 10, length);
					String[] login = new String(packet, 8, packet.length - 8, StandardCharsets.US_ASCII).split("\0")[0].split(",");
					if (login.length == 2 && login[1].equalsIgnoreCase(users.get(login[0].toLowerCase(Locale.ROOT)))) {
						session.user = login[0];
						if (!audioSessions.contains(session)) {
							audioSessions.add(session);
						}
						System.out.println("station: audio session of " + session.user);
					} else {
						System.out.println("station: audio session refused, wrong user name or password");
						return;
					}
				} else if (session.user != null) {
					audioIn(session, payload);
				}
			}
		} catch (java.io.EOFException e) {
			// the client closed the link
		} finally {
			audioSessions.remove(session);
		}
	}

	private void audioIn(AudioSession session, byte[] payload) {
		short[] decoded;
		try {
			session.decoder.processData(payload, 0, payload.length);
			for (int i = 1; i < payload.length / 20; i++) {
				session.decoder.processData(false);
			}
			decoded = new short[session.decoder.getProcessedDataByteSize() / 2];
			session.decoder.getProcessedData(decoded, 0);
		} catch (StreamCorruptedException e) {
			System.out.println("station: audio from " + session.user + " not decodable: " + e);
			return;
		}
		double sum = 0;
		for (short sample : decoded) {
			sum += (double) sample * sample;
		}
		double rms = decoded.length == 0 ? 0 : Math.sqrt(sum / decoded.length);
		int count;
		synchronized (this) {
			count = ++audioPackets;
			samples.add(decoded);
			sampleCount += decoded.length;
			while (sampleCount > 80000) {
				sampleCount -= samples.removeFirst().length;
			}
		}
		System.out.println(String.format(Locale.ROOT, "station: audio from %s: packet %d, %d samples, level %.0f rms (%.1f dBFS)",
				session.user, count, decoded.length, rms, 20 * Math.log10(Math.max(rms, 1) / 32768)));
	}

	// every 60 ms: three 20 ms frames of the tone and a hiss 30 dB below it, Speex-encoded, to every audio session
	private void sendTone() {
		byte[] payload = new byte[256];
		int length = 0;
		for (int f = 0; f < 3; f++) {
			for (int i = 0; i < frame.length; i++) {
				frame[i] = (short) (8000 * Math.sin(phase) + 240 * (2 * random.nextDouble() - 1));
				phase += 2 * Math.PI * toneHz / 8000;
			}
			phase %= 2 * Math.PI;
			encoder.processData(frame, 0, frame.length);
			int size = encoder.getProcessedDataByteSize();
			encoder.getProcessedData(payload, length);
			length += size;
		}
		for (AudioSession session : audioSessions) {
			try {
				session.send(0x01, payload, length);
			} catch (IOException e) {
				audioSessions.remove(session);
			}
		}
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
