/*
 * Stands in for a DX cluster node (telnet-style, dxcluster.example port 8000; the name resolves to
 * 127.0.0.1 through stubs/hosts). A client's first line is its callsign (its login); after that
 * "sh/fdx <n>" (or "sh/dx <n>") is answered with the last n spots the node has seen, "bye" ends the
 * session, and every 5 seconds the node announces one further spot to all logged-in clients, taking
 * the lines of stubs/cluster/spots.txt in turn, with the time columns set to the time of sending.
 * Spot lines keep the usual column layout: "DX de <spotter>:", the frequency in kHz ending at
 * column 24, callsign from column 26, comment from 39, time HHMMZ at 70-74, locator after 75.
 *
 * API for tests:
 *   new ClusterServer(int port)    binds and serves (throws IOException if the port is taken)
 *   void close()                   closes the server socket and all connections, stops the spots
 *   List<String> getReceived()     every line received from clients, in order (callsigns, commands)
 *   int getClientCount()           clients connected now
 *   void sendToAll(String line)    sends a line (e.g. a spot) to every logged-in client
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClusterServer {
	private static final String NODE = "XX1STA-2";

	private final Listener listener;
	private final ScheduledExecutorService timer = Listener.timer("cluster");
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final List<String> spots = new ArrayList<>();
	private final List<String> history = new ArrayList<>();
	private int next = 0;

	private static class Client {
		final OutputStream out;
		String call;

		Client(OutputStream out) {
			this.out = out;
		}

		synchronized void send(String line) throws IOException {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	public ClusterServer(int port) throws IOException {
		for (String line : Files.readAllLines(Listener.file("cluster/spots.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("DX de")) {
				spots.add(line);
			}
		}
		history.addAll(spots);
		listener = new Listener(port, "cluster", this::serve);
		timer.scheduleAtFixedRate(this::nextSpot, 5, 5, TimeUnit.SECONDS);
	}

	public void close() {
		timer.shutdownNow();
		listener.close();
	}

	public List<String> getReceived() {
		return received;
	}

	public int getClientCount() {
		return clients.size();
	}

	public void sendToAll(String line) {
		for (Client client : clients) {
			if (client.call != null) {
				try {
					client.send(line);
				} catch (IOException e) {
					clients.remove(client);
				}
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		Client client = new Client(socket.getOutputStream());
		clients.add(client);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			client.send("login:");
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				received.add(line);
				System.out.println("cluster: " + line);
				if (client.call == null) {
					client.call = line.toUpperCase(Locale.ROOT);
					client.send("Hello " + client.call + ", this is " + NODE + ", a DX cluster stand-in");
					client.send(client.call + " de " + NODE + " " + now("dd-MMM-yyyy HHmm") + "Z >");
					continue;
				}
				String[] words = line.toLowerCase(Locale.ROOT).split("\\s+");
				if (words[0].equals("bye") || words[0].equals("quit")) {
					return;
				}
				if (words[0].equals("sh/fdx") || words[0].equals("sh/dx")) {
					int count = 10;
					if (words.length > 1) {
						try {
							count = Integer.parseInt(words[1]);
						} catch (NumberFormatException e) {
						}
					}
					List<String> last;
					synchronized (this) {
						last = new ArrayList<>(history.subList(Math.max(0, history.size() - count), history.size()));
					}
					for (String spot : last) {
						client.send(spot);
					}
				}
				client.send(client.call + " de " + NODE + " " + now("dd-MMM-yyyy HHmm") + "Z >");
			}
		} finally {
			clients.remove(client);
		}
	}

	private void nextSpot() {
		String spot;
		synchronized (this) {
			String line = spots.get(next++ % spots.size());
			spot = line.substring(0, 70) + now("HHmm") + "Z" + line.substring(75);
			history.add(spot);
			if (history.size() > 100) {
				history.remove(0);
			}
		}
		sendToAll(spot);
	}

	private static String now(String pattern) {
		return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(pattern, Locale.ROOT));
	}
}
