package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalrovik.utils.SocketUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.springframework.util.FileSystemUtils;

/**
 * The agent as a user starts it: the built jar through 008_peripheralagent/peripheralagent.sh, in
 * a folder of its own under target/it holding a copy of the shipped config/.
 */
class Agent implements AutoCloseable {
	static final String KEY = "it-0123456789abcdef0123456789abcdef";
	static final Path SCRIPT = Path.of("008_peripheralagent", "peripheralagent.sh").toAbsolutePath();

	final Path folder;
	final int port;
	String base;
	HttpClient http = HttpClient.newHttpClient();
	Process process;

	Agent(String name) throws IOException {
		folder = Path.of("target", "it", name).toAbsolutePath();
		FileSystemUtils.deleteRecursively(folder);
		Files.createDirectories(folder);
		FileSystemUtils.copyRecursively(Path.of("008_peripheralagent", "config"), folder.resolve("config"));
		port = SocketUtils.findAvailableTCPPort();
		base = "http://localhost:" + port;
	}

	/**
	 * Starts the script with the key as ABS_INSTANCE_ID (none when null) and the arguments.
	 */
	Agent start(String key, String... arguments) throws IOException {
		List<String> command = new ArrayList<>(List.of(SCRIPT.toString(), "--server.port=" + port));
		command.addAll(List.of(arguments));
		ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("out.log").toFile()));
		builder.environment().remove("ABS_INSTANCE_ID");
		if (key != null) {
			builder.environment().put("ABS_INSTANCE_ID", key);
		}
		process = builder.start();
		return this;
	}

	/**
	 * Waits until the agent answers, or fails when its script ends first.
	 */
	Agent awaitUp() throws Exception {
		long deadline = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < deadline) {
			assertTrue(process.isAlive(), "the agent ended: " + output());
			try {
				if (get("/peripheralAgent/testConnection").statusCode() == 200) {
					return this;
				}
			} catch (IOException notYet) {
				// not listening yet
			}
			Thread.sleep(250);
		}
		fail("the agent did not start: " + output());
		return this;
	}

	String output() throws IOException {
		Path log = folder.resolve("out.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}

	HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
	}

	HttpResponse<String> get(String path) throws Exception {
		return http.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(String path, String json) throws Exception {
		return http.send(request(path).POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts a form, as the web console does.
	 */
	HttpResponse<String> form(String path, String body) throws Exception {
		return http.send(request(path).setHeader("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Replaces the line that starts with the key in the agent's config/application.properties.
	 */
	void setProperty(String key, String value) throws IOException {
		Path settings = folder.resolve("config/application.properties");
		Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^" + Pattern.quote(key) + "=.*$", key + "=" + value));
	}

	/**
	 * Opens the websocket of a channel; every frame the agent sends lands in the channel's queue.
	 */
	Channel channel(long channelID) {
		Channel channel = new Channel();
		channel.socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/" + channelID), channel).join();
		return channel;
	}

	/**
	 * A client's websocket; it sends "ping" every 3 s, as a client does to keep it open.
	 */
	static class Channel implements WebSocket.Listener {
		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		final BlockingQueue<String> pongs = new LinkedBlockingQueue<>();
		final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
		WebSocket socket;

		@Override
		public void onOpen(WebSocket webSocket) {
			pinger.scheduleWithFixedDelay(() -> webSocket.sendText("ping", true), 3, 3, TimeUnit.SECONDS);
			webSocket.request(1);
		}

		private CompletionStage<?> received(WebSocket webSocket, String frame) {
			("pong".equals(frame) ? pongs : frames).add(frame);
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			return received(webSocket, data.toString());
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			return received(webSocket, StandardCharsets.UTF_8.decode(data).toString());
		}

		/**
		 * Closes the websocket without a "disconnect" frame, as a client that goes away.
		 */
		void drop() {
			pinger.shutdownNow();
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		}

		/**
		 * Ends the connection without a close frame, as a client whose process or network dies.
		 */
		void abort() {
			pinger.shutdownNow();
			socket.abort();
		}

		/**
		 * Sends the frame and gives the agent half a second to act on it.
		 */
		void send(String frame) throws InterruptedException {
			socket.sendText(frame, true).join();
			Thread.sleep(500);
		}

		String next() throws InterruptedException {
			return frames.poll(15, TimeUnit.SECONDS);
		}
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			List<ProcessHandle> programs = process.descendants().toList();
			programs.forEach(ProcessHandle::destroy);
			process.destroy();
			for (ProcessHandle program : programs) {
				program.onExit().get(30, TimeUnit.SECONDS);
			}
			process.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
