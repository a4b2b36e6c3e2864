package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the school platform the app talks to, which can't be had (../shared/SERVER.md): its HTTP API
 * (Constant.HTTP.HOST = host(), actions at /1/<name>.action, form or multipart bodies), its picture host
 * (Constant.HTTP.OLDHOST = oldHost(): a picture path p is served at p/<size>/<name>.png) and its push server
 * (Constant.HTTP.IPADDRESS 127.0.0.1 and pushPort()). State and logic are in Platform, seeded from
 * stubs/server/data/seed.json (on the test class path as /stubdata/).
 *
 * In tests: {@code PlatformStub stub = PlatformStub.start();} ... {@code stub.stop();}
 * Alone: {@code main} (ports from args "httpPort pushPort" or -Dstub.httpPort / -Dstub.pushPort, default 8080 and
 * 5222; -Dstub.heartbeatSeconds, default 60) prints its addresses and the seeded logins.
 */
public final class PlatformStub {

	/** One feedback.action kept: who sent it, the contact given and the text. */
	public record Feedback(long userId, String contact, String contents) {
	}

	private final Platform platform;
	private final PushServer push;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private PlatformStub(int httpPort, int pushPort, long heartbeatMillis) throws IOException {
		PushServer[] pushRef = new PushServer[1];
		platform = new Platform(PlatformStub::seedFile, (userId, line) -> pushRef[0].push(userId, line));
		push = new PushServer(platform, pushPort, heartbeatMillis);
		pushRef[0] = push;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
	}

	/** Starts on 127.0.0.1 with free ports. */
	public static PlatformStub start() {
		return start(0, 0);
	}

	/** Starts on 127.0.0.1; a port 0 is chosen free. */
	public static PlatformStub start(int httpPort, int pushPort) {
		try {
			return new PlatformStub(httpPort, pushPort, Long.getLong("stub.heartbeatSeconds", 60) * 1000);
		} catch (IOException e) {
			throw new IllegalStateException("platform stand-in failed to start", e);
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int pushPort() {
		return push.port();
	}

	/** For Constant.HTTP.HOST. */
	public String host() {
		return oldHost() + "1/";
	}

	/** For Constant.HTTP.OLDHOST. */
	public String oldHost() {
		return "http://127.0.0.1:" + httpPort() + "/";
	}

	public void stop() {
		http.stop(0);
		push.stop();
		executor.shutdownNow();
	}

	/** How often the push server sends its "0:0" heartbeat. */
	public void heartbeatSeconds(int seconds) {
		push.setHeartbeatMillis(seconds * 1000L);
	}

	/** POSTs a UTF-8 form to an action (e.g. "new_message", "user_id", "3", ...) and returns the answer. */
	public String post(String action, String... namesAndValues) {
		StringBuilder body = new StringBuilder();
		for (int k = 0; k + 1 < namesAndValues.length; k += 2) {
			body.append(k == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[k], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(namesAndValues[k + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(host() + action + ".action").toURL().openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Message ids acknowledged over push ("2-<id>"), in order. */
	public List<Long> acks() {
		return platform.acks();
	}

	public List<Feedback> feedback() {
		return platform.feedbackList();
	}

	/** 0 (Constant.SHOW_CELLPHONE) or 1 (UNSHOW_CELLPHONE). */
	public int phoneFlag(long identityId) {
		return platform.phoneFlag(identityId);
	}

	/** The last code "sent by SMS" to a phone (find_pwd / change_phone), or null. */
	public String lastCode(String phone) {
		return platform.code(phone);
	}

	/** The contents of the messages its owner sees in a conversation, oldest first. */
	public List<String> messages(long sessionViewId) {
		return platform.messageContents(sessionViewId);
	}

	/** Push connections logged in with this passport. */
	public int pushConnections(String passport) {
		Long userId = platform.userIdByPassport(passport);
		return userId == null ? 0 : push.connectionsOf(userId);
	}

	/** The push server goes quiet on this passport's open connections (a hung link): see PushServer. */
	public void silencePush(String passport) {
		push.silence(platform.userIdByPassport(passport));
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			byte[] answer;
			String type;
			if (path.startsWith("/1/") && path.endsWith(".action")) {
				FormParser.Form form = FormParser.parse(ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
				String json = platform.call(path.substring(3, path.length() - ".action".length()), form.params, form);
				answer = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
				type = "application/json;charset=UTF-8";
			} else {
				answer = picture(path);
				type = answer != null && answer.length > 3 && answer[0] == (byte) 0x89 && answer[1] == 'P' ? "image/png" : "image/jpeg";
			}
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
	}

	/** "/<picture path>/<size>/<name>.png" → the picture stored under that path (any size segment). */
	private byte[] picture(String path) {
		String[] segments = path.substring(1).split("/");
		if (segments.length < 3) {
			return null;
		}
		return platform.picture(String.join("/", java.util.Arrays.copyOf(segments, segments.length - 2)));
	}

	/** A seed file from the test class path (/stubdata/), else from -Dstub.data or stubs/server/data/. */
	private static byte[] seedFile(String name) {
		try (InputStream in = PlatformStub.class.getResourceAsStream("/stubdata/" + name)) {
			if (in != null) {
				return in.readAllBytes();
			}
			return Files.readAllBytes(Path.of(System.getProperty("stub.data", "stubs/server/data"), name));
		} catch (IOException e) {
			throw new IllegalStateException("seed file " + name, e);
		}
	}

	public static void main(String[] args) {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.httpPort", 8080);
		int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.pushPort", 5222);
		PlatformStub stub = start(httpPort, pushPort);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		System.out.println("School platform stand-in");
		System.out.println("  HOST     " + stub.host());
		System.out.println("  OLDHOST  " + stub.oldHost());
		System.out.println("  push     127.0.0.1:" + stub.pushPort());
		System.out.println("Seeded logins (passport / password, role and name):");
		for (String line : stub.platform.logins()) {
			System.out.println("  " + line);
		}
	}
}
