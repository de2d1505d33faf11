package com.jalrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalrovik.dtos.UHFAntenna;
import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFRegion;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.exception.UHFReaderNotAvailableException;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.UHFReaderStandIn;

class UHFReaderTest {
	static final String HOST = "127.0.0.2";

	private int port;
	private UHFReaderStandIn standIn;

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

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
		port = freePort();
		standIn = new UHFReaderStandIn(HOST, port);
		standIn.start();
	}

	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	@Test
	void tagReachesListenerAsPaddedUpperCaseEpcAndDisconnectReturns() throws Exception {
		UHFReader reader = uhfReader(port, null);
		BlockingQueue<String> epcs = new LinkedBlockingQueue<>();
		reader.setBarcodeListener(item -> epcs.add(item.getBarcode()));
		reader.connectToUHFReader();
		standIn.sendTag("abcdef0123", -50);
		assertEquals("00000000000000ABCDEF0123", epcs.poll(5, TimeUnit.SECONDS));
		assertTimeoutPreemptively(Duration.ofSeconds(5), reader::disconnectFromUHFReader);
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
		assertEquals("E20000000000000000000002", epcs.poll(5, TimeUnit.SECONDS));
		reader.disconnectFromUHFReader();
	}

	@Test
	void readerThatIsNotThereIsNotAvailable() throws Exception {
		UHFReader reader = uhfReader(freePort(), null);
		assertThrows(UHFReaderNotAvailableException.class, reader::connectToUHFReader);
	}
}
