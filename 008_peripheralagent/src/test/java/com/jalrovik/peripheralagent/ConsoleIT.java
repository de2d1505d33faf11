/*
 * Drives the agent's web console the way a browser does, using redirects, form posts and the log
 * download, against one agent started once for the whole class. Device tests open channels through
 * DeviceJobsIT's helpers and send "disconnect" at the end so that the shared agent frees the
 * device for the next test. Two archive files created at startup let the last test see which one
 * the agent's log cleanup removes.
 */
package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.utils.SocketUtils;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TCPDeviceStandIn;
import stubs.UHFReaderStandIn;

/**
 * The web console's jobs, posted as its forms post them.
 */
class ConsoleIT {
	/**
	 * Same timestamp layout as the names of the download archives the test plants in logs/.
	 */
	private static final DateTimeFormatter ARCHIVE_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static Agent agent;
	/**
	 * Taken after awaitUp, so the cleanup test measures its wait from when the agent answered.
	 */
	private static long startedAt;
	private static Path oldArchive;
	private static Path recentArchive;

	@BeforeAll
	static void startAgent() throws Exception {
		agent = new Agent("console").start(Agent.KEY).awaitUp();
		startedAt = System.currentTimeMillis();
		// Named 6 minutes in the past, which is beyond the 5 minute age the cleanup test expects
		// archives to be kept for.
		oldArchive = agent.folder.resolve("logs/PeripheralAgent_" + LocalDateTime.now().minusMinutes(6).format(ARCHIVE_STAMP) + ".zip");
		// Named with the current time, so it is still well under 5 minutes old when the cleanup
		// test checks, about 75 s later.
		recentArchive = agent.folder.resolve("logs/PeripheralAgent_" + LocalDateTime.now().format(ARCHIVE_STAMP) + ".zip");
		Files.createFile(oldArchive);
		Files.createFile(recentArchive);
	}

	@AfterAll
	static void stopAgent() throws Exception {
		agent.close();
	}

	private static Path log(String name) {
		return agent.folder.resolve("logs").resolve(name);
	}

	/**
	 * The agent's dated log for today, e.g. PeripheralAgent_05_03_2024.log for the 5th of March
	 * 2024.
	 */
	private static Path todaysLog() {
		return log("PeripheralAgent_" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd_MM_yyyy")) + ".log");
	}

	/**
	 * Connects a MULTI UHF reader with the given id on workstation 9, with the host fixed to
	 * DeviceJobsIT.UHF_HOST.
	 */
	private static Agent.Channel connectUHFReader(int id, int port) throws Exception {
		return DeviceJobsIT.open(agent, "connectToUHFReader", "{" + DeviceJobsIT.workstation(9) + ",\"uhfReaderConfiguration\":"
				+ DeviceJobsIT.uhfReader(id, port, "MULTI") + "}");
	}

	@Test
	void consoleListsTheDevicesInUseWithTheirStatus() throws Exception {
		HttpResponse<String> root = agent.get("/");
		// The root path answers with a redirect whose Location ends in /console.
		assertEquals(302, root.statusCode());
		assertTrue(root.headers().firstValue("Location").orElse("").endsWith("/console"));
		int port = SocketUtils.findAvailableTCPPort();
		try (TCPDeviceStandIn device = new TCPDeviceStandIn("127.0.0.1", port)) {
			Agent.Channel channel = DeviceJobsIT.open(agent, "connectToTCPDevice",
					"{" + DeviceJobsIT.workstation(4) + ",\"tcpDeviceConfiguration\":" + DeviceJobsIT.tcpDevice(7, port, "MULTI") + "}");
			String row = "<td>TCPDeviceAdapter [hostname=127.0.0.1, portNumber=" + port + "]</td>";
			String console = agent.get("/console").body();
			// The row must show the device, then its status IDLE, then workstation 4, separated
			// exactly by a newline and two tabs.
			assertTrue(console.contains(row + "\n\t\t<td>IDLE</td>\n\t\t<td>4</td>"), console);
			channel.send("start");
			device.send("CONSOLE1");
			DeviceJobsIT.awaitBarcodes(channel, "CONSOLE1");
			// After "start" and one delivered read, the same row shows READING.
			assertTrue(agent.get("/console").body().contains(row + "\n\t\t<td>READING</td>"));
			channel.send("disconnect");
		}
	}

	@Test
	void reconnectButtonTellsTheClientDisconnectedThenConnected() throws Exception {
		int port = SocketUtils.findAvailableTCPPort();
		UHFReaderStandIn reader = new UHFReaderStandIn(DeviceJobsIT.UHF_HOST, port);
		reader.start();
		try {
			Agent.Channel channel = connectUHFReader(31, port);
			// The reconnect form answers with a 302, and the client then gets a disconnected
			// status frame followed by a connected one.
			assertEquals(302, agent.form("/console", "readerID=31").statusCode());
			DeviceJobsIT.assertConnectionStatus(DeviceJobsIT.next(channel), false);
			DeviceJobsIT.assertConnectionStatus(DeviceJobsIT.next(channel), true);
			channel.send("disconnect");
		} finally {
			reader.stop();
		}
	}

	@Test
	void debugSwitchSetsTheLoggersInTheSettingsAndTheRunningProgram() throws Exception {
		Path loggingSettings = agent.folder.resolve("config/log4j2.properties");
		// The first switch turns debug logging on, both in config/log4j2.properties and in the
		// running agent.
		agent.form("/console", "debugMode=switch");
		assertTrue(Files.readString(loggingSettings).contains("\nlogger.jalrovik.level = debug\n"));
		assertTrue(agent.get("/console").body().contains("disabled checked=\"checked\""));
		long deadline = System.currentTimeMillis() + 30_000;
		String devices = "{" + DeviceJobsIT.workstation(5) + ",\"tcpDeviceConfiguration\":" + DeviceJobsIT.tcpDevice(41, SocketUtils.findAvailableTCPPort(), "SINGLE") + "}";
		// Connect requests are posted once a second, up to 30 s, so that the agent logs something
		// while the loop waits for a DEBUG line in today's log.
		while (!Files.readString(todaysLog()).contains(" DEBUG ")) {
			assertTrue(System.currentTimeMillis() < deadline, "the program does not log at debug level");
			agent.post("/peripheralAgent/connectToSingleReadDevices", devices);
			Thread.sleep(1000);
		}
		// A second switch returns the logger in the settings file to info.
		agent.form("/console", "debugMode=switch");
		assertTrue(Files.readString(loggingSettings).contains("\nlogger.jalrovik.level = info\n"));
	}

	/**
	 * Posts the download form with the given date and returns the entry names of the zip it gets
	 * back.
	 */
	private static Set<String> downloadLogs(String logsDate) throws Exception {
		HttpResponse<byte[]> response = agent.http.send(agent.request("/downloadLogs").setHeader("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("logsDate=" + logsDate)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		Set<String> names = new HashSet<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	@Test
	void downloadLogsZipsTheDatedLogsFromTheDateTheSdkLogAndTheSettings() throws Exception {
		Set<String> settingsAndSdkLog = Set.of("PeripheralAgent-org.llrp.log", "application.properties", "log4j2.properties");
		Set<String> all = new HashSet<>(settingsAndSdkLog);
		all.add(todaysLog().getFileName().toString());
		// An empty date and today's date both include today's dated log, while the next day's date
		// leaves only the settings and the LLRP log.
		assertEquals(all, downloadLogs(""));
		assertEquals(all, downloadLogs(LocalDate.now().toString()));
		assertEquals(settingsAndSdkLog, downloadLogs(LocalDate.now().plusDays(1).toString()));
	}

	@Test
	void sdkLoggingFollowsTheSettingWhileRunning() throws Exception {
		Path sdkLog = log("PeripheralAgent-org.llrp.log");
		int port = SocketUtils.findAvailableTCPPort();
		UHFReaderStandIn reader = new UHFReaderStandIn(DeviceJobsIT.UHF_HOST, port);
		reader.start();
		try {
			Agent.Channel channel = connectUHFReader(32, port);
			// With the setting off, the LLRP log is still empty after a reader connects.
			assertEquals(0, Files.size(sdkLog));
			// The setting is changed in the file while the agent runs, and the loop waits up to 20
			// s for toolkit lines to appear.
			agent.setProperty("abs.enable.octane.sdk.logging", "Y");
			long deadline = System.currentTimeMillis() + 20_000;
			while (!Files.readString(sdkLog).contains("org.llrp.ltk")) {
				assertTrue(System.currentTimeMillis() < deadline, "the LLRP toolkit does not log");
				Thread.sleep(500);
			}
			agent.setProperty("abs.enable.octane.sdk.logging", "N");
			// After switching back to N, 7 s are allowed for the change to take effect, then the
			// log must not grow over the next 5 s.
			Thread.sleep(7000);
			long size = Files.size(sdkLog);
			Thread.sleep(5000);
			assertEquals(size, Files.size(sdkLog));
			channel.send("disconnect");
		} finally {
			reader.stop();
		}
	}

	@Test
	void logCleanupDeletesDownloadArchivesOlderThanFiveMinutes() throws Exception {
		// Sleeps until 75 s after startup, or not at all if that time has passed, so the agent's
		// cleanup has had time to run at least once.
		Thread.sleep(Math.max(0, startedAt + 75_000 - System.currentTimeMillis()));
		assertFalse(Files.exists(oldArchive));
		assertTrue(Files.exists(recentArchive));
	}
}
