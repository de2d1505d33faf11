package com.jalrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalrovik.dtos.UHFAntenna;
import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFRegion;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.exception.UHFReaderNotAvailableException;
import com.jalrovik.listener.gpio.ABSGPIChangeEvent;
import com.jalrovik.ssh.DTOReaderConsoleSSHResponse;
import com.jalrovik.ssh.ReaderConsoleSSH;
import com.jalrovik.util.FileUtils;
import com.jalrovik.utils.SocketUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.UHFReaderStandIn;

class UHFReaderTest {
	static final String HOST = "127.0.0.2";

	private int port;
	private UHFReaderStandIn standIn;

	static UHFReader uhfReader(int port, List<UHFTagFilter> tagFilters) {
		UHFReaderConfiguration configuration = new UHFReaderConfiguration();
		configuration.setIpAddress(HOST);
		configuration.setPortNumber(port);
		configuration.setBrandNumber(25882);
		configuration.setUhfDeviceType("MULTI");
		configuration.setRegion(new UHFRegion());
		UHFAntenna antenna = new UHFAntenna();
		antenna.setActive(true);
		antenna.setAntennaNumber(1);
		configuration.setUhfAntennas(List.of(antenna));
		UHFReader reader = new UHFReader();
		reader.setUHFReaderConfiguration(configuration);
		reader.setUHFTagFilters(tagFilters);
		return reader;
	}

	@BeforeEach
	void startStandIn() throws Exception {
		port = SocketUtils.findAvailableTCPPort();
		standIn = new UHFReaderStandIn(HOST, port);
		standIn.start();
	}

	@AfterEach
	void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Test
	void tagReachesListenerAsPaddedUpperCaseEpcAndDisconnectReturns() throws Exception {
		UHFReader reader = uhfReader(port, null);
		BlockingQueue<String> epcs = new LinkedBlockingQueue<>();
		reader.setBarcodeListener(item -> epcs.add(item.getBarcode()));
		reader.connectToUHFReader();
		standIn.sendTag("abcdef0123", -50);
		// The 10 hex digits sent come back upper-cased and left-padded with zeros to 24
		// characters: "abcdef0123" becomes 14 zeros followed by "ABCDEF0123".
		assertEquals("00000000000000ABCDEF0123", epcs.poll(5, TimeUnit.SECONDS));
		// Fails the test if disconnecting from a reader that still answers blocks for more than 5
		// seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), reader::disconnectFromUHFReader);
	}

	@Test
	void disconnectClosesTheConnectionOfAReaderThatNoLongerAnswers() throws Exception {
		UHFReader reader = uhfReader(port, null);
		reader.connectToUHFReader();
		standIn.setPaused(true);
		assertThrows(TimeoutException.class, reader::disconnectFromUHFReader);
		awaitReport("closed", 5);
	}

	@Test
	void tagFilterDropsTagsWithoutItsPrefix() throws Exception {
		UHFTagFilter filter = new UHFTagFilter();
		filter.setScanPrefixFilter("E2");
		UHFReader reader = uhfReader(port, List.of(filter));
		BlockingQueue<String> epcs = new LinkedBlockingQueue<>();
		reader.setBarcodeListener(item -> epcs.add(item.getBarcode()));
		reader.connectToUHFReader();
		standIn.sendTag("300000000000000000000001", -50);
		standIn.sendTag("E20000000000000000000002", -50);
		// The first tag starts with "30" rather than "E2" and is dropped, so the first EPC polled
		// is the second tag.
		assertEquals("E20000000000000000000002", epcs.poll(5, TimeUnit.SECONDS));
		reader.disconnectFromUHFReader();
	}

	@Test
	void readerThatIsNotThereIsNotAvailable() throws Exception {
		// A port just found free has no listener, so the connect fails and must surface as
		// UHFReaderNotAvailableException.
		UHFReader reader = uhfReader(SocketUtils.findAvailableTCPPort(), null);
		assertThrows(UHFReaderNotAvailableException.class, reader::connectToUHFReader);
	}

	/**
	 * Waits for the line from the stand-in and returns the lines it reported before it.
	 */
	private List<String> awaitReport(String line, long seconds) throws InterruptedException {
		List<String> before = new ArrayList<>();
		long deadline = System.currentTimeMillis() + seconds * 1000;
		String report;
		// The poll timeout shrinks toward the deadline but never drops below 1 ms. A null from the
		// expired poll ends the loop and fails the test.
		while ((report = standIn.reports.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (report.equals(line)) {
				return before;
			}
			before.add(report);
		}
		throw new AssertionError("no " + line + " from the stand-in reader, only " + before);
	}

	private static void awaitStoredUptime(UHFReader reader, long seconds) throws InterruptedException {
		// The deadline is a fixed 60 seconds; the seconds argument is the uptime to reach, not a
		// timeout.
		long deadline = System.currentTimeMillis() + 60_000;
		while (reader.getUptimeSecondsAtReaderStartup().get() < seconds) {
			assertTrue(System.currentTimeMillis() < deadline, "the uptime was not kept current");
			Thread.sleep(500);
		}
	}

	@Test
	void lostKeepalivesReconnectAndConfigureARebootedReaderAgain() throws Exception {
		UHFReader reader = uhfReader(port, null);
		BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
		reader.setConnectionStatusListener(connected::add);
		reader.connectToUHFReader();
		// Waits until the reader has stored an uptime of at least 20 seconds before the reboot.
		awaitStoredUptime(reader, 20);
		standIn.reboot();
		// Status events must arrive in order, false and then true, each within 30 seconds; the
		// reconfiguration must then send ADD_ROSPEC again.
		assertEquals(false, connected.poll(30, TimeUnit.SECONDS));
		assertEquals(true, connected.poll(30, TimeUnit.SECONDS));
		awaitReport("<- ADD_ROSPEC", 10);
		reader.disconnectFromUHFReader();
	}

	@Test
	void failedReconnectsClearTheSessionAndAReturningReaderOnlyGetsEventsEnabled() throws Exception {
		UHFReader reader = uhfReader(port, null);
		BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
		reader.setConnectionStatusListener(connected::add);
		reader.connectToUHFReader();
		awaitStoredUptime(reader, 1);
		standIn.setPaused(true);
		assertEquals(false, connected.poll(30, TimeUnit.SECONDS));
		awaitReport("$ " + ReaderConsoleSSH.CLEAR_SESSION_COMMAND, 60);
		standIn.setPaused(false);
		assertEquals(true, connected.poll(30, TimeUnit.SECONDS));
		assertFalse(awaitReport("<- ENABLE_EVENTS_AND_REPORTS", 10).contains("<- ADD_ROSPEC"));
		reader.disconnectFromUHFReader();
	}

	@Test
	void gpiEventReachesListenerAndGpoWriteReachesReader() throws Exception {
		UHFReader reader = uhfReader(port, null);
		BlockingQueue<ABSGPIChangeEvent> gpiEvents = new LinkedBlockingQueue<>();
		reader.setABSGpiListener(gpiEvents::add);
		reader.connectToUHFReader();
		standIn.sendGpiEvent(3, true);
		ABSGPIChangeEvent gpiEvent = gpiEvents.poll(5, TimeUnit.SECONDS);
		assertEquals(3, gpiEvent.getPort());
		assertTrue(gpiEvent.getState());
		// Clears earlier reports so that awaitReport sees only the writes caused by setGPOState.
		standIn.reports.clear();
		reader.setGPOState(List.of(2), true);
		List<String> gpoWrites = awaitReport("GPO 2 = true", 5);
		// Setting port 2 true must also write port 1 false before it.
		assertTrue(gpoWrites.contains("GPO 1 = false"), gpoWrites.toString());
		reader.disconnectFromUHFReader();
	}

	@Test
	void readerConsoleGivesEveryOutputAndExitStatusAndLeavesSystemErrOpen() {
		for (int i = 0; i < 10; i++) {
			// Ten runs in a row: each must exit with status 0 and give an uptime that is a quoted
			// decimal number.
			DTOReaderConsoleSSHResponse uptime = ReaderConsoleSSH.executeCommand(HOST, ReaderConsoleSSH.SHOW_SYSTEM_PLATFORM, null, null);
			assertEquals(0, uptime.getStatus());
			assertTrue(FileUtils.extractPropertyValue(uptime.getMessage(), ReaderConsoleSSH.UPTIME_SECONDS).matches("'\\d+'"));
		}
		assertEquals(ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST,
				ReaderConsoleSSH.executeCommand(HOST, ReaderConsoleSSH.CLEAR_SESSION_COMMAND, null, null).getStatus());
		// Printing and then calling checkError confirms that System.err is still open after the
		// console calls.
		System.err.print("");
		assertFalse(System.err.checkError());
	}
}
