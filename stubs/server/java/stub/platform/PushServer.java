package stub.platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in for the school platform (see PlatformStub): its push server (Constant.HTTP.IPADDRESS and
 * NOTIFY_PORT). Plain text lines, UTF-8, "\n". Client → server: "1-<passport>" log in (answered "1:1", or "1:0"
 * for an unknown passport), "0:0" heartbeat (answered "0:1"), "0:1" answer to the server's heartbeat,
 * "2-<message_id>" ack (recorded). Server → client: "0:0" every heartbeat interval, and one JSON line per message
 * created for one of the logged-in user's identities. A connection that sends nothing for three intervals is closed.
 * For tests, silence(userId) makes the server go quiet on that user's open connections, as a link that hangs: it
 * keeps them open but answers and sends them nothing, and they no longer count as logged in.
 */
final class PushServer {

	private final class Connection implements Runnable {
		final Socket socket;
		final Writer out;
		volatile Long userId;
		volatile boolean silent;
		volatile long lastRead = System.currentTimeMillis();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(String line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException ignored) {
				// closing anyway
			}
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lastRead = System.currentTimeMillis();
					line = line.trim();
					if (silent) {
						continue;
					}
					if (line.startsWith("1-")) {
						userId = platform.userIdByPassport(line.substring(2));
						send(userId != null ? "1:1" : "1:0");
					} else if (line.equals("0:0")) {
						send("0:1");
					} else if (line.startsWith("2-")) {
						try {
							platform.ack(Long.parseLong(line.substring(2).trim()));
						} catch (NumberFormatException ignored) {
							// not a message id: nothing to record
						}
					}
					// "0:1" (answer to our heartbeat) only refreshes lastRead
				}
			} catch (IOException ignored) {
				// connection gone
			} finally {
				close();
			}
		}
	}

	private final Platform platform;
	private final ServerSocket server;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private volatile long heartbeatMillis;
	private volatile boolean running = true;

	PushServer(Platform platform, int port, long heartbeatMillis) throws IOException {
		this.platform = platform;
		this.heartbeatMillis = heartbeatMillis;
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "push-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		Thread beat = new Thread(this::heartbeat, "push-heartbeat");
		beat.setDaemon(true);
		beat.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void setHeartbeatMillis(long millis) {
		heartbeatMillis = millis;
	}

	/** Sends a push line to every connection logged in as this user. */
	void push(long userId, String line) {
		for (Connection c : connections) {
			if (c.userId != null && c.userId == userId && !c.silent) {
				c.send(line);
			}
		}
	}

	int connectionsOf(long userId) {
		int n = 0;
		for (Connection c : connections) {
			if (c.userId != null && c.userId == userId && !c.silent) {
				n++;
			}
		}
		return n;
	}

	void silence(long userId) {
		for (Connection c : connections) {
			if (c.userId != null && c.userId == userId) {
				c.silent = true;
			}
		}
	}

	void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ignored) {
			// closing anyway
		}
		for (Connection c : connections) {
			c.close();
		}
	}

	private void accept() {
		while (running) {
			try {
				Connection c = new Connection(server.accept());
				connections.add(c);
				Thread t = new Thread(c, "push-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void heartbeat() {
		long lastBeat = System.currentTimeMillis();
		while (running) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			if (now - lastBeat < heartbeatMillis) {
				continue;
			}
			lastBeat = now;
			for (Connection c : connections) {
				if (c.silent) {
					continue;
				}
				if (now - c.lastRead > 3 * heartbeatMillis) {
					c.close();
				} else {
					c.send("0:0");
				}
			}
		}
	}
}
