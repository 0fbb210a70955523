/*
 * Plumbing of the stand-in servers (FeedServer, StationServer, ClusterServer), not itself a stand-in:
 * a TCP listener on the loopback address that serves each client on its own daemon thread and, on
 * close(), closes the server socket and every client connection. Also finds the stand-ins' data files
 * (stubs/... relative to the working directory, or under the system property standin.dir).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

class Listener {
	interface Client {
		void serve(Socket socket) throws IOException;
	}

	private final ServerSocket server;
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private final Thread accepting;

	Listener(int port, final String name, final Client client) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		accepting = daemon(name + " accept", () -> {
			while (!server.isClosed()) {
				final Socket socket;
				try {
					socket = server.accept();
				} catch (IOException e) {
					return;
				}
				sockets.add(socket);
				daemon(name + " client", () -> {
					try {
						client.serve(socket);
					} catch (IOException e) {
						// the client went away
					} finally {
						sockets.remove(socket);
						close(socket);
					}
				});
			}
		});
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket socket : sockets) {
			close(socket);
		}
		// the port is free only once the accepting thread has left accept()
		try {
			accepting.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	static Thread daemon(String name, Runnable run) {
		Thread thread = new Thread(run, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	static ScheduledExecutorService timer(final String name) {
		return Executors.newSingleThreadScheduledExecutor(run -> {
			Thread thread = new Thread(run, name + " timer");
			thread.setDaemon(true);
			return thread;
		});
	}

	static File file(String name) {
		return new File(System.getProperty("standin.dir", "stubs"), name);
	}
}
