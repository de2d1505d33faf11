/*
 * Runs the agent through its shipped script and checks what happens at startup. The checks cover
 * the encryption key taken from ABS_INSTANCE_ID, the keystore password that the first start stores
 * encrypted in the settings and later starts read back, and the CORS header sent only to a
 * configured origin.
 */
package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AgentStartIT {

	/**
	 * One agent folder is reused across three runs, so the second and third starts see the
	 * settings that the first one rewrote.
	 */
	@Test
	void startsWithShippedSettingsAndReadsBackTheKeystorePasswordItEncrypted() throws Exception {
		try (Agent agent = new Agent("start")) {
			assertEquals(200, agent.start(Agent.KEY).awaitUp().get("/peripheralAgent/testConnection").statusCode());
			// A request with no Content-Type header, unlike those from agent.request, must be
			// answered as well.
			HttpRequest plainGet = HttpRequest.newBuilder(URI.create(agent.base + "/peripheralAgent/testConnection")).build();
			assertEquals(200, agent.http.send(plainGet, HttpResponse.BodyHandlers.ofString()).statusCode(), "a GET without a content type");
			String settings = Files.readString(agent.folder.resolve("config/application.properties"));
			// After the first start the keystore password in the copied settings is wrapped as
			// ENC(...), that is, stored encrypted.
			assertTrue(settings.contains("spring.ssl.bundle.jks.absbundle.keystore.password=ENC("), settings);
			agent.close();

			// Starting again with the same key must decrypt that stored password, or awaitUp
			// fails.
			agent.start(Agent.KEY).awaitUp();
			agent.close();

			// A different key cannot handle the password the first key stored; the process is only
			// waited for, not polled with awaitUp, and the log must show the encryption failure.
			agent.start("another-key-0123456789abcdef0123456789").process.waitFor(60, TimeUnit.SECONDS);
			assertTrue(agent.output().contains("Failed to encrypt sensitive credentials"), agent.output());
		}
	}

	@Test
	void missingOrShortEncryptionKeyStopsMain() throws Exception {
		try (Agent agent = new Agent("key")) {
			// A null key removes ABS_INSTANCE_ID from the environment, and waitFor with no timeout
			// blocks until the script exits with a nonzero code.
			assertNotEquals(0, agent.start(null).process.waitFor());
			assertTrue(agent.output().contains("Environment variable ABS_INSTANCE_ID is missing!"), agent.output());
			// "too-short" has 9 characters, under the 32 required; out.log is appended to, so this
			// check reads the output of both runs.
			assertNotEquals(0, agent.start("too-short").process.waitFor());
			assertTrue(agent.output().contains("should have at least 32 characters"), agent.output());
		}
	}

	@Test
	void onlyAnAllowedOriginGetsTheAllowOriginHeader() throws Exception {
		try (Agent agent = new Agent("cors")) {
			agent.start(Agent.KEY, "--server.allowed.origins=http://allowed.example").awaitUp();
			HttpResponse<String> allowed = agent.http.send(agent.request("/peripheralAgent/testConnection")
					.header("Origin", "http://allowed.example").build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("http://allowed.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			HttpResponse<String> other = agent.http.send(agent.request("/peripheralAgent/testConnection")
					.header("Origin", "http://other.example").build(), HttpResponse.BodyHandlers.ofString());
			// An origin not on the list gets no Access-Control-Allow-Origin header at all.
			assertFalse(other.headers().firstValue("Access-Control-Allow-Origin").isPresent());
		}
	}
}
