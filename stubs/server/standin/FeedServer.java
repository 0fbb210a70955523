/*
 * Stands in for the station-list feed, http://feed.example/xmlfeed.php (port 80; feed.example resolves
 * to 127.0.0.1 through stubs/hosts). An HTTP server on the loopback address: a request for
 * /xmlfeed.php is answered with the file stubs/feed/xmlfeed.php as it is on disk at that moment,
 * any other path with 404.
 *
 * API for tests:
 *   new FeedServer(int port)       binds and serves (throws IOException if the port is taken)
 *   void close()                   closes the server socket and all connections
 *   List<String> getRequests()     the request lines received so far, e.g. "GET /xmlfeed.php HTTP/1.1"
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedServer {
	private final Listener listener;
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public FeedServer(int port) throws IOException {
		listener = new Listener(port, "feed", this::serve);
	}

	public void close() {
		listener.close();
	}

	public List<String> getRequests() {
		return requests;
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = in.readLine();
		if (request == null) {
			return;
		}
		String header = in.readLine();
		while (header != null && !header.isEmpty()) {
			header = in.readLine();
		}
		requests.add(request);
		System.out.println("feed: " + request);

		String[] parts = request.split(" ");
		String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
		String status = "404 Not Found";
		String type = "text/plain";
		byte[] body = "Not found\n".getBytes(StandardCharsets.US_ASCII);
		if (path.equals("/xmlfeed.php")) {
			status = "200 OK";
			type = "text/xml; charset=UTF-8";
			body = Files.readAllBytes(Listener.file("feed/xmlfeed.php").toPath());
		}
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
