/*
 * Runs each device job the way a client does, against one agent started once for the class. A
 * connect request returns a channel id, a websocket on that channel carries the commands and the
 * reads, and simulated serial, TCP and UHF devices supply the codes. Each test ends with
 * "disconnect" or a drop past the grace period, because a device still held by one workstation is
 * refused to another with status 423. The static helpers build the JSON requests and read frames,
 * and ConsoleIT uses them too.
 */
package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrovik.utils.SocketUtils;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TCPDeviceStandIn;
import stubs.UHFReaderStandIn;

/**
 * Each device job as a client runs it: a connect request, then the websocket of its channel,
 * against the stand-in devices.
 */
class DeviceJobsIT {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Serial port that SerialDeviceScript serves; serialRequest gives its device the id 11, which
	 * is this port plus one.
	 */
	private static final int COM = 10;
	static final String UHF_HOST = "127.0.0.2";
	private static Agent agent;

	@BeforeAll
	static void startAgent() throws Exception {
		agent = new Agent("devices").start(Agent.KEY).awaitUp();
	}

	@AfterAll
	static void stopAgent() throws Exception {
		agent.close();
	}

	/**
	 * JSON fields shared by every connect request. clientReconnectionTimeout is 3, and the tests
	 * sleep 5 s after a drop to get past it. Reads are batched every 1000 ms, with up to 50 per
	 * batch.
	 */
	static String workstation(long id) {
		return "\"clientReconnectionTimeout\":3,\"workstationConfiguration\":{\"id\":" + id
				+ ",\"tagValidationInterval\":1000,\"tagValidationMaxBatchSize\":50}";
	}

	/**
	 * Fixed serial settings of 9600 baud, 8N1, and CR LF as end characters. The settings text is
	 * appended unchanged inside the object, so it must be empty or begin with a comma.
	 */
	static String serialDevice(int id, int comPort, String type, String settings) {
		return "{\"peripheralDeviceID\":" + id + ",\"comPort\":" + comPort + ",\"deviceType\":\"" + type
				+ "\",\"baudRate\":9600,\"dataBits\":8,\"parity\":\"N\",\"stopBits\":1,\"endChar1\":\"\\r\",\"endChar2\":\"\\n\"" + settings + "}";
	}

	/**
	 * The device id is derived from the port, e.g. COM 10 gives id 11, so requests for the same
	 * port name the same device.
	 */
	static String serialRequest(long workstation, int comPort, String type, String settings) {
		return "{" + workstation(workstation) + ",\"serialDeviceConfiguration\":" + serialDevice(comPort + 1, comPort, type, settings) + "}";
	}

	static String tcpDevice(int id, int port, String operatingMode) {
		return "{\"peripheralDeviceID\":" + id + ",\"hostname\":\"127.0.0.1\",\"portNumber\":" + port
				+ ",\"socketProtocol\":\"STANDARD_EPC_CRLF\",\"operatingMode\":\"" + operatingMode + "\"}";
	}

	/**
	 * The same number serves as both configuration id and device id, with one active antenna,
	 * number 1.
	 */
	static String uhfReader(int id, int port, String deviceType) {
		return "{\"uhfReaderConfigurationID\":" + id + ",\"peripheralDeviceID\":" + id + ",\"ipAddress\":\"" + UHF_HOST
				+ "\",\"portNumber\":" + port + ",\"uhfDeviceType\":\"" + deviceType + "\",\"brandNumber\":25882,\"region\":{},"
				+ "\"uhfAntennas\":[{\"active\":true,\"antennaNumber\":1}]}";
	}

	static JsonNode post(String path, String body, int expectedStatus) throws Exception {
		return post(agent, path, body, expectedStatus);
	}

	/**
	 * Fails on any status other than the expected one and parses the body only for 200; every
	 * other status gives null.
	 */
	static JsonNode post(Agent agent, String path, String body, int expectedStatus) throws Exception {
		HttpResponse<String> response = agent.post("/peripheralAgent/" + path, body);
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return expectedStatus == 200 ? JSON.readTree(response.body()) : null;
	}

	static Agent.Channel open(String path, String body) throws Exception {
		return open(agent, path, body);
	}

	/**
	 * Posts the connect request, expecting 200, then opens the websocket of the channel id it
	 * returns.
	 */
	static Agent.Channel open(Agent agent, String path, String body) throws Exception {
		return agent.channel(post(agent, path, body, 200).get("channelID").asLong());
	}

	/**
	 * Fails if no frame arrives within the 15 s that Channel.next waits.
	 */
	static JsonNode next(Agent.Channel channel) throws Exception {
		String frame = channel.next();
		assertTrue(frame != null, "no frame from the agent");
		return JSON.readTree(frame);
	}

	/**
	 * Collects the barcodes of the next frames until all the expected ones have come.
	 */
	static void awaitBarcodes(Agent.Channel channel, String... expected) throws Exception {
		// Gathers barcodes across frames because one batch may hold several or only some of them.
		// Every frame must report disconnected false. The final equality fails if any barcode
		// arrived that was not expected, such as a repeat or a filtered code.
		Set<String> barcodes = new HashSet<>();
		while (!barcodes.containsAll(Set.of(expected))) {
			JsonNode frame = next(channel);
			assertFalse(frame.get("disconnected").asBoolean());
			frame.get("barcodes").forEach(barcode -> barcodes.add(barcode.asText()));
		}
		assertEquals(Set.of(expected), barcodes);
	}

	/**
	 * A status frame has null barcodes, and its disconnected flag is the opposite of the expected
	 * connection state.
	 */
	static void assertConnectionStatus(JsonNode frame, boolean connected) {
		assertTrue(frame.get("barcodes").isNull(), frame.toString());
		assertEquals(!connected, frame.get("disconnected").asBoolean(), frame.toString());
	}

	/**
	 * Pings are answered into the pongs queue, not frames. The second ABC123 must not be sent
	 * again: awaitBarcodes would fail on it. After "stop", no frame may come within 3 s.
	 */
	@Test
	void serialBarcodeReaderSendsNewCodesInBatchesUntilStopped() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(1, COM, "BAR", ""));
			channel.send("ping");
			assertEquals("pong", channel.pongs.poll(5, TimeUnit.SECONDS));
			channel.send("start");
			device.send("ABC123");
			assertEquals("{\"barcodes\":[\"ABC123\"],\"disconnected\":false}", channel.next());
			device.send("ABC123");
			device.send("DEF456");
			awaitBarcodes(channel, "DEF456");
			channel.send("stop");
			device.send("GHI789");
			assertNull(channel.frames.poll(3, TimeUnit.SECONDS));
			channel.send("disconnect");
		}
	}

	@Test
	void chipcodeReaderCodesArrive() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(1, COM, "CHP", ""));
			channel.send("start");
			device.send("CHIP1");
			device.send("CHIP2");
			awaitBarcodes(channel, "CHIP1", "CHIP2");
			channel.send("disconnect");
		}
	}

	/**
	 * The verify text ST sits at position 1, and the 9 characters from position 7 are "+0012.345",
	 * which with 2 decimals must give 12.34. SISI at the start of the written data shows the init
	 * string was sent at least twice.
	 */
	@Test
	void weighingScaleIsAskedForWeightsAndEachArrivesAsJson() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(1, COM, "WEI",
					",\"initString\":\"SI\",\"verifyString\":\"ST\",\"verifyPosition\":1,\"weightPosition\":7,\"weightStringSize\":9,\"weightDecimals\":2"));
			channel.send("start");
			device.send("ST,GS,+0012.345kg");
			JsonNode weight = next(channel);
			assertEquals(12.34, weight.get("weight").asDouble());
			assertTrue(weight.get("stable").asBoolean());
			assertEquals("ST,GS,+0012.345kg", weight.get("message").asText());
			assertTrue(device.written().startsWith("SISI"), device.written());
			channel.send("disconnect");
		}
	}

	@Test
	void tcpDeviceCodesArriveAndItsGoingAwayAndReturnAreReported() throws Exception {
		int port = SocketUtils.findAvailableTCPPort();
		TCPDeviceStandIn device = new TCPDeviceStandIn("127.0.0.1", port);
		Agent.Channel channel = open("connectToTCPDevice", "{" + workstation(1) + ",\"tcpDeviceConfiguration\":" + tcpDevice(7, port, "MULTI") + "}");
		channel.send("start");
		device.send("TCP001");
		awaitBarcodes(channel, "TCP001");
		device.close();
		assertConnectionStatus(next(channel), false);
		try (TCPDeviceStandIn returned = new TCPDeviceStandIn("127.0.0.1", port)) {
			assertConnectionStatus(next(channel), true);
			channel.send("disconnect");
		}
	}

	/**
	 * Only EPCs starting with E2 pass the filter; awaitBarcodes fails if the 30... EPC also
	 * arrives.
	 */
	@Test
	void uhfReaderEpcsThatPassTheFiltersArrive() throws Exception {
		int port = SocketUtils.findAvailableTCPPort();
		UHFReaderStandIn reader = new UHFReaderStandIn(UHF_HOST, port);
		reader.start();
		try {
			Agent.Channel channel = open("connectToUHFReader", "{" + workstation(1) + ",\"uhfReaderConfiguration\":"
					+ uhfReader(8, port, "MULTI") + ",\"uhfTagFilters\":[{\"scanPrefixFilter\":\"E2\",\"rssiOffset\":0}]}");
			channel.send("start");
			reader.sendTag("300000000000000000000001", -50);
			reader.sendTag("E20000000000000000000002", -50);
			awaitBarcodes(channel, "E20000000000000000000002");
			channel.send("disconnect");
		} finally {
			reader.stop();
		}
	}

	/**
	 * Device 22 is on COM 30, where no script listens, so it is reported FAILED_CONNECTION while
	 * the others are CONNECTED. "start" and "stop" take device ids, and each read frame names its
	 * device; after "stop 21" the serial read produces no frame within 3 s.
	 */
	@Test
	void singleReadDevicesShareOneChannelAndEachReadCarriesItsDevice() throws Exception {
		int tcpPort = SocketUtils.findAvailableTCPPort();
		int uhfPort = SocketUtils.findAvailableTCPPort();
		UHFReaderStandIn reader = new UHFReaderStandIn(UHF_HOST, uhfPort);
		reader.start();
		try (SerialDeviceScript serial = new SerialDeviceScript(COM); TCPDeviceStandIn tcp = new TCPDeviceStandIn("127.0.0.1", tcpPort)) {
			JsonNode response = post("connectToSingleReadDevices", "{" + workstation(2) + ",\"serialDevices\":["
					+ serialDevice(21, COM, "BAR", "") + "," + serialDevice(22, 30, "BAR", "") + "],\"tcpDeviceConfiguration\":"
					+ tcpDevice(23, tcpPort, "SINGLE") + ",\"uhfReaderConfiguration\":" + uhfReader(24, uhfPort, "SINGLE") + "}", 200);
			assertEquals(JSON.readTree("{\"21\":\"CONNECTED\",\"22\":\"FAILED_CONNECTION\",\"23\":\"CONNECTED\",\"24\":\"CONNECTED\"}"),
					response.get("deviceConnectionStatusMap"));
			Agent.Channel channel = agent.channel(response.get("channelID").asLong());
			channel.send("start 21 23 24");
			serial.send("SER1");
			assertEquals("{\"barcodes\":[\"SER1\"],\"disconnected\":false,\"deviceID\":21}", channel.next());
			tcp.send("TCP1");
			assertEquals("{\"barcodes\":[\"TCP1\"],\"disconnected\":false,\"deviceID\":23}", channel.next());
			reader.sendTag("E20000000000000000000024", -40);
			assertEquals("{\"barcodes\":[\"E20000000000000000000024\"],\"disconnected\":false,\"deviceID\":24}", channel.next());
			channel.send("stop 21");
			serial.send("SER2");
			assertNull(channel.frames.poll(3, TimeUnit.SECONDS));
			channel.send("disconnect");
		} finally {
			reader.stop();
		}
	}

	/**
	 * Workstation 4 can take the port right after workstation 3 disconnects; otherwise the second
	 * connect would get 423.
	 */
	@Test
	void disconnectClosesTheDeviceAndFreesItForTheNextConnect() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			open("connectToSerialDevice", serialRequest(3, COM, "BAR", "")).send("disconnect");
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(4, COM, "BAR", ""));
			channel.send("start");
			device.send("AGAIN1");
			awaitBarcodes(channel, "AGAIN1");
			channel.send("disconnect");
		}
	}

	/**
	 * After a drop the device stays held: a new session on the same channel path still gets pong.
	 * The read sent while no client is connected is kept, and reposting the same request reports
	 * reconnecting and delivers KEPT1. After the last drop, 5 s exceeds the 3 s timeout, so
	 * workstation 6 must get the device with 200.
	 */
	@Test
	void droppedClientKeepsItsReadsWithinTheGracePeriodAndLosesTheDeviceAfterIt() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			String request = serialRequest(5, COM, "BAR", "");
			long channelID = post("connectToSerialDevice", request, 200).get("channelID").asLong();
			Agent.Channel channel = agent.channel(channelID);
			channel.send("start");
			channel.drop();
			Thread.sleep(500);
			Agent.Channel samePath = agent.channel(channelID);
			samePath.send("start");
			samePath.send("ping");
			assertEquals("pong", samePath.pongs.poll(5, TimeUnit.SECONDS), "a later session on the path stays open");
			samePath.drop();
			device.send("KEPT1");
			JsonNode again = post("connectToSerialDevice", request, 200);
			assertTrue(again.get("reconnecting").asBoolean());
			Agent.Channel reconnected = agent.channel(again.get("channelID").asLong());
			reconnected.send("start");
			awaitBarcodes(reconnected, "KEPT1");
			reconnected.drop();
			Thread.sleep(5000);
			Agent.Channel otherWorkstation = open("connectToSerialDevice", serialRequest(6, COM, "BAR", ""));
			otherWorkstation.send("disconnect");
		}
	}

	/**
	 * An aborted connection, with no close frame, must also free the device after the grace
	 * period, so workstation 10 gets it.
	 */
	@Test
	void brokenClientConnectionFreesTheDeviceAfterTheGracePeriod() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(9, COM, "BAR", ""));
			channel.send("start");
			channel.abort();
			Thread.sleep(5000);
			open("connectToSerialDevice", serialRequest(10, COM, "BAR", "")).send("disconnect");
		}
	}

	/**
	 * A port held by workstation 7 gives 423 naming that workstation. A COM port with no device
	 * gives 404, and a request with no devices gives an empty map. TCP and UHF targets on free
	 * ports where nothing listens give 423.
	 */
	@Test
	void clientIsToldWhyADeviceCannotBeConnected() throws Exception {
		try (SerialDeviceScript device = new SerialDeviceScript(COM)) {
			Agent.Channel channel = open("connectToSerialDevice", serialRequest(7, COM, "BAR", ""));
			HttpResponse<String> inUse = agent.post("/peripheralAgent/connectToSerialDevice", serialRequest(8, COM, "BAR", ""));
			assertEquals(423, inUse.statusCode());
			assertTrue(inUse.body().contains("in use at workstation 7"), inUse.body());
			channel.send("disconnect");
		}
		post("connectToSerialDevice", serialRequest(7, 30, "BAR", ""), 404);
		assertEquals(JSON.readTree("{}"), post("connectToSingleReadDevices", "{" + workstation(7) + "}", 200).get("deviceConnectionStatusMap"));
		post("connectToTCPDevice", "{" + workstation(7) + ",\"tcpDeviceConfiguration\":" + tcpDevice(9, SocketUtils.findAvailableTCPPort(), "MULTI") + "}", 423);
		post("connectToUHFReader", "{" + workstation(7) + ",\"uhfReaderConfiguration\":" + uhfReader(9, SocketUtils.findAvailableTCPPort(), "MULTI") + "}", 423);
	}
}
