/*
 * Launches the product as a child Java process on a given workspace and acts as a socket client of
 * it for tests. The constructor starts the process and copies its combined output into a buffer on
 * a daemon thread. It scans that buffer for the announced port, which connect then uses to open
 * clients. Each client sends JSON requests and reads zero-terminated frames, keeping every message
 * not yet asked for in pending so events can be taken later in any order. Static helpers write a
 * minimal project folder and files, and delete folders.
 */
package com.ti.ccscloud.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;

/** Starts the built product on a workspace, as the README does, and talks to it over its socket as a client. */
public class Server implements AutoCloseable {

	/**
	 * Comes from the ccs.product system property or target/product, made absolute so the launch
	 * arguments built from it do not depend on the working directory.
	 */
	public static final Path PRODUCT = Path.of(System.getProperty("ccs.product", "target/product")).toAbsolutePath();

	public final Path workspace;
	public final Process process;
	/**
	 * A StringBuffer, because the reader thread appends while the constructor's loop scans it.
	 */
	public final StringBuffer output = new StringBuffer();
	/**
	 * Stays 0 when no port was announced before the process ended or the wait ran out.
	 */
	public int port;
	private final List<Client> clients = new ArrayList<>();

	public Server(Path workspace, String... args) throws Exception {
		this.workspace = workspace;
		List<String> cmd = new ArrayList<>(List.of("java", "-Dosgi.framework=file:" + PRODUCT.resolve("plugins/org.eclipse.osgi.jar"), "-jar",
				PRODUCT.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-configuration", PRODUCT.resolve("configuration").toString(),
				"-data", workspace.toString(), "-consoleLog"));
		cmd.addAll(Arrays.asList(args));
		// Adds a port range unless -ccs.port is already an exact argument; the server announces
		// the port it took from the range.
		if (!cmd.contains("-ccs.port")) {
			cmd.addAll(List.of("-ccs.port", "21000-21999"));
		}
		// Merges stderr into stdout, so the one reader thread sees all output.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					output.append(line).append('\n');
				}
			} catch (IOException x) {
				// process ended
			}
		});
		// A daemon thread, so a reader still blocked on the child's output does not keep the test
		// JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The matcher starts on an empty string and reset points it at the growing buffer on each
		// poll.
		Matcher m = Pattern.compile("ccs\\.port:(\\d+)\\]").matcher("");
		// Polls every 100 ms for up to 60 s; on timeout it returns without a port.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			boolean alive = process.isAlive();
			// Once the process has ended, the reader gets up to 2 s to append the last output, so
			// the final check below sees it.
			if (!alive) {
				reader.join(2000);
			}
			if (m.reset(output).find()) {
				port = Integer.parseInt(m.group(1));
				return;
			}
			if (!alive) {
				return;
			}
		}
	}

	/** Connects a client, once the server serves its connection (and so pushes events to it). */
	public Client connect() throws Exception {
		// Connects on loopback to the announced port; each client is recorded so close can shut
		// it.
		Client client = new Client(new Socket("127.0.0.1", port));
		clients.add(client);
		// Waits for one response, so the server is already serving this connection when the client
		// is returned.
		client.request("listProjectProperties");
		return client;
	}

	public boolean waitForExit(long seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		if (process.isAlive()) {
			// Stops the server through a fresh client; if it has not exited 30 s later, the
			// process is killed.
			connect().send(new JSONObject().put("id", "stop").put("command", "stop"));
			if (!waitForExit(30)) {
				process.destroyForcibly();
			}
		}
		// Closes every client opened by connect, including the one used to stop.
		for (Client c : clients) {
			c.socket.close();
		}
	}

	/** A client connection: sends requests, reads the framed messages (U+00FF, JSON, U+0000). */
	public static class Client {
		public final Socket socket;
		private final InputStream in;
		/** Messages read but not yet taken. */
		public final List<JSONObject> pending = new ArrayList<>();
		/**
		 * Source of the ids r1, r2, and so on; each client counts on its own.
		 */
		private int nextId;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.in = socket.getInputStream();
		}

		public void send(JSONObject request) throws IOException {
			// Requests are written as plain UTF-8 JSON without the framing bytes that responses
			// carry.
			socket.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
		}

		/** Sends a command with the given fields (name, value, ...) and returns its final response; events stay pending. */
		public JSONObject request(String command, Object... fields) throws Exception {
			// Fields come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
			// at the last name.
			JSONObject request = new JSONObject().put("id", "r" + ++nextId).put("command", command);
			for (int i = 0; i < fields.length; i += 2) {
				request.put((String) fields[i], fields[i + 1]);
			}
			send(request);
			String id = request.getString("id");
			// Only a response without moreToCome counts as final; incremental responses with the
			// same id stay pending.
			return take(m -> id.equals(m.getString("id")) && "response".equals(m.getString("type")) && !m.has("moreToCome"), 60);
		}

		/** Takes the first message, pending or still to come, that matches. */
		public JSONObject take(Predicate<JSONObject> match, int seconds) throws Exception {
			// Tests pending first, then reads new messages into pending. The index keeps its
			// place, so after a read only the new message is tested, and each message is tested
			// once per call.
			long end = System.currentTimeMillis() + seconds * 1000L;
			for (int i = 0;; ) {
				if (i < pending.size()) {
					if (match.test(pending.get(i))) {
						return pending.remove(i);
					}
					i++;
					continue;
				}
				JSONObject m = read(end - System.currentTimeMillis());
				if (m == null) {
					// On timeout or end of stream the test fails, listing everything received so
					// far.
					fail("no matching message; received: " + pending);
				}
				pending.add(m);
			}
		}

		public JSONObject event(String id) throws Exception {
			return event(id, "");
		}

		/** Takes the next event of the given id whose text holds the given text. */
		public JSONObject event(String id, String text) throws Exception {
			// text is searched in the message's whole JSON text, so "" matches any event with that
			// id.
			return take(m -> id.equals(m.getString("id")) && "event".equals(m.getString("type")) && m.toString().contains(text), 30);
		}

		private JSONObject read(long millis) throws IOException {
			// The deadline has already passed.
			if (millis <= 0) {
				return null;
			}
			// Each read blocks at most for the remaining time; a timeout returns null.
			socket.setSoTimeout((int) millis);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			try {
				// Collects bytes up to the terminating 0; end of stream (-1) returns null.
				for (int b = in.read(); b != 0; b = in.read()) {
					if (b < 0) {
						return null;
					}
					frame.write(b);
				}
			} catch (java.net.SocketTimeoutException x) {
				return null;
			}
			// Decoded as UTF-8, the two-byte U+00FF marker becomes one char, which is checked and
			// then stripped before parsing.
			String text = frame.toString(StandardCharsets.UTF_8);
			assertTrue(text.startsWith("\u00ff"), text);
			return new JSONObject(text.substring(1));
		}
	}

	/**
	 * Lays down a CCS project folder for an MSP430G2553 (.project, .ccsproject, .cproject, main.c); cfg sets
	 * members of its Debug configuration, links goes in linkedResources.
	 */
	public static Path project(Path folder, String name, String cfg, String links, String... references) throws IOException {
		// References become project elements, and links are inserted into linkedResources as
		// given.
		write(folder.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n\t<name>" + name + "</name>\n<projects>"
				+ String.join("", Arrays.stream(references).map(r -> "<project>" + r + "</project>").toList())
				+ "</projects><natures><nature>com.ti.ccstudio.core.ccsNature</nature></natures><linkedResources>" + links + "</linkedResources></projectDescription>");
		write(folder.resolve(".ccsproject"), "device=MSP430G2553\ntoolChain=TI\noutputType=EXECUTABLE\n");
		JSONObject configuration = new JSONObject("{\"name\": \"Debug\", \"toolChain\": \"MSP430/TI\", \"toolVersion\": \"21.6.1.LTS\", "
				+ "\"tools\": [{\"superClass\": \"msp430.compiler\"}, {\"superClass\": \"msp430.linker\"}]}");
		// cfg is a list of JSON members without braces; each one overwrites the member of the same
		// name in the Debug configuration, e.g. tools replaces both default tools.
		JSONObject extra = new JSONObject("{" + cfg + "}");
		for (String key : extra.keySet()) {
			configuration.put(key, extra.get(key));
		}
		write(folder.resolve(".cproject"), new JSONObject().put("configurations", List.of(configuration)).toString());
		// write returns the file path, so getParent gives back the project folder.
		return write(folder.resolve("main.c"), "int main(void) { return 0; }\n").getParent();
	}

	/** Deletes a folder as a user does, again while the workspace writes into it. */
	public static void delete(Path folder) throws IOException {
		// Walks again until the folder is gone, since new files may appear during deletion;
		// reverse path order deletes children before their parents.
		while (Files.exists(folder)) {
			try (Stream<Path> files = Files.walk(folder)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	public static Path write(Path file, String content) throws IOException {
		// Creates missing parent folders; writeString overwrites an existing file.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}
}
