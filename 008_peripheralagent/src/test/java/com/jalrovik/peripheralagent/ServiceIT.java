/*
 * Integration tests that run the agent through the Agent helper. The first test posts debug,
 * restart and shutdown forms to /console, then checks the child program, the day's log and the
 * ThreadDump_ files. The second test builds a PKCS12 keystore with keytool, switches the agent to
 * HTTPS on a free port and trusts that same keystore on the client side. It then checks that the
 * properties file gets an ENC( password and that a second start still answers over HTTPS.
 */
package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.utils.SocketUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The agent as a service: restart and shutdown from the console, HTTPS.
 */
class ServiceIT {

	/**
	 * Lists only files in logs whose names start with ThreadDump_; try-with-resources closes the
	 * directory stream.
	 */
	private static List<Path> threadDumps(Agent agent) throws IOException {
		try (Stream<Path> logs = Files.list(agent.folder.resolve("logs"))) {
			return logs.filter(log -> log.getFileName().toString().startsWith("ThreadDump_")).toList();
		}
	}

	private static long programPid(Agent agent) {
		// Takes the first process of the start script's descendants as the program; if none has
		// been started yet, orElseThrow fails the test.
		return agent.process.descendants().findFirst().orElseThrow().pid();
	}

	/**
	 * Any exception from the post is swallowed, because the program can exit before it sends its
	 * answer; a failed post is therefore not detected here.
	 */
	private static void postIgnoringTheEnd(Agent agent, String form) {
		try {
			agent.form("/console", form);
		} catch (Exception endedWhileAnswering) {
			// the program may end before it answers
		}
	}

	@Test
	void restartStartsTheProgramAgainAndShutdownEndsItsStartScript() throws Exception {
		try (Agent agent = new Agent("power")) {
			agent.start(Agent.KEY).awaitUp();
			agent.form("/console", "debugMode=switch");
			long firstPid = programPid(agent);
			postIgnoringTheEnd(agent, "restart=restart");
			long deadline = System.currentTimeMillis() + 30_000;
			// Polls every 200 ms, for up to 30 s, until the start script has a descendant whose
			// PID differs from the first program's PID.
			while (agent.process.descendants().noneMatch(program -> program.pid() != firstPid)) {
				assertTrue(System.currentTimeMillis() < deadline, "the program was not started again");
				Thread.sleep(200);
			}
			agent.awaitUp();
			assertTrue(agent.get("/console").body().contains("disabled checked=\"checked\""), "debug in the settings shows as checked");
			// The log name comes from today's date as day_month_year with two-digit day and month,
			// so the test assumes the restart happened on the same day.
			String log = "logs/PeripheralAgent_" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd_MM_yyyy")) + ".log";
			assertTrue(Files.readString(agent.folder.resolve(log)).contains("Initiating restart by exiting with code 99"), "the restart is logged");
			assertEquals(1, threadDumps(agent).size());
			assertTrue(Files.readString(threadDumps(agent).get(0)).contains("ThreadDumpUtils.createThreadDump"));
			Thread.sleep(1000);
			postIgnoringTheEnd(agent, "shutdown=shutdown");
			// Unlike a restart, which exits with code 99, shutdown must end the start script
			// itself within 30 s and with exit code 0.
			assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, agent.process.exitValue());
			assertEquals(2, threadDumps(agent).size());
		}
	}

	@Test
	void httpsAnswersWithTheKeystoreOfTheConfigFolderAndItsEncryptedPassword() throws Exception {
		try (Agent agent = new Agent("https")) {
			Path keystore = agent.folder.resolve("config/keystore.p12");
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			int sslPort = SocketUtils.findAvailableTCPPort();
			agent.setProperty("abs.server.uses.ssl", "true");
			agent.setProperty("abs.server.ssl.port", String.valueOf(sslPort));
			// The generated keystore is also loaded as the trust store, so the client accepts the
			// self-signed certificate.
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore.toFile())) {
				trusted.load(in, "changeit".toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			agent.http = HttpClient.newBuilder().sslContext(ssl).build();
			agent.base = "https://localhost:" + sslPort;

			agent.start(Agent.KEY).awaitUp();
			// Closing and starting again makes the second start read the rewritten properties, so
			// the 200 answer shows that the ENC( password still opens the keystore.
			agent.close();
			assertTrue(Files.readString(agent.folder.resolve("config/application.properties"))
					.contains("spring.ssl.bundle.jks.absbundle.keystore.password=ENC("));
			assertEquals(200, agent.start(Agent.KEY).awaitUp().get("/peripheralAgent/testConnection").statusCode());
			assertNotEquals(sslPort, agent.port);
		}
	}
}
