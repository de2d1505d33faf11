/*
 * Serves binary LLRP over TCP through a MINA acceptor whose handler is this object.
 * messageReceived logs each request into reports, turns the reading flag on or off for ROSpec
 * start and stop, and answers through response(). Standard input in main and the SSH console's
 * command factory drive tags, GPI events, pause and reboot. All of these share the sessions set
 * and the paused, reading and bootedAtMillis flags.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.jalrovik.ssh.ReaderConsoleSSH;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.llrp.ltk.generated.enumerations.AirProtocolsArray;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.GPIEvent;
import org.llrp.ltk.generated.parameters.GPIOCapabilities;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.GeneralDeviceCapabilities;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.PeakRSSI;
import org.llrp.ltk.generated.parameters.PerAntennaAirProtocol;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.ReceiveSensitivityTableEntry;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.Integer96_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for a UHF RFID reader that speaks LLRP (the device itself is not rebuilt). It listens
 * on the address and port it is given, announces a successful connection attempt, answers every
 * request with its response and a success status (manufacturer 25882 in its capabilities, a
 * custom reply to the vendor's custom messages), sends a KEEPALIVE every 2 s, and while a ROSpec
 * is started reports each tag typed on its standard input. Its console is an SSH server on the same
 * address, port 22 (Apache MINA SSHD), for the reader's user and password: "show system platform"
 * prints UptimeSeconds, "config rfid llrp connclose" drops the LLRP connections (exit status 8
 * when there is none) and "reboot" restarts the stand-in reader.
 *
 * Usage: UHFReaderStandIn &lt;address&gt; &lt;port&gt; [&lt;user&gt; &lt;password&gt;]; standard input lines:
 * "&lt;EPC in hex&gt; [peak RSSI]" reports a tag, "gpi &lt;port&gt; &lt;0|1&gt;" sends a GPI event,
 * "pause" stops keepalives and answers (the network is down) until "resume", "reboot" reboots.
 * What it receives is printed, and kept in {@link #reports} for the tests.
 */
public class UHFReaderStandIn extends IoHandlerAdapter {
    private static final int VENDOR = 25882;

    private final InetSocketAddress address;
    private final Set<IoSession> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService keepalives = Executors.newSingleThreadScheduledExecutor();
    private final SocketAcceptor acceptor = new SocketAcceptor();
    private final SshServer console = SshServer.setUpDefaultServer();
    private volatile boolean reading;
    private volatile boolean paused;
    private volatile long bootedAtMillis = System.currentTimeMillis();

    /**
     * Every line the stand-in prints: "&lt;- MESSAGE_NAME", "GPO n = state", "$ console command".
     */
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    public UHFReaderStandIn(String host, int port, String user, String password) {
        address = new InetSocketAddress(host, port);
        console.setHost(host);
        console.setPort(22);
        console.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        console.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        console.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                try {
                    StringBuilder output = new StringBuilder();
                    int exitStatus = runConsoleCommand(command, output);
                    getOutputStream().write(output.toString().getBytes(StandardCharsets.UTF_8));
                    getOutputStream().flush();
                    onExit(exitStatus);
                } catch (IOException e) {
                    onExit(1, e.getMessage());
                }
            }
        });
    }

    public UHFReaderStandIn(String host, int port) {
        this(host, port, ReaderConsoleSSH.USER, ReaderConsoleSSH.PASSWORD);
    }

    public static void main(String[] args) throws IOException {
        UHFReaderStandIn reader = args.length > 3 ? new UHFReaderStandIn(args[0], Integer.parseInt(args[1]), args[2], args[3])
                : new UHFReaderStandIn(args[0], Integer.parseInt(args[1]));
        reader.start();
        System.out.println("UHF reader stand-in listening on " + args[0] + ":" + args[1]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if ("gpi".equals(words[0])) {
                reader.sendGpiEvent(Integer.parseInt(words[1]), "1".equals(words[2]));
            } else if ("pause".equals(words[0]) || "resume".equals(words[0])) {
                reader.setPaused("pause".equals(words[0]));
            } else if ("reboot".equals(words[0])) {
                reader.reboot();
            } else if (!words[0].isEmpty()) {
                reader.sendTag(words[0], words.length > 1 ? Integer.parseInt(words[1]) : -50);
            }
        }
        reader.stop();
    }

    public void start() throws IOException {
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new LLRPProtocolCodecFactory(LLRPProtocolCodecFactory.BINARY_ENCODING)));
        acceptor.bind(address, this);
        console.start();
        // Sends KEEPALIVE every 2 s to every session whatever the client configured; an LLRP
        // reader sends keepalives only as a KeepaliveSpec in SET_READER_CONFIG asks.
        keepalives.scheduleWithFixedDelay(() -> {
            if (!paused) {
                sessions.forEach(session -> session.write(new KEEPALIVE()));
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        keepalives.shutdownNow();
        sessions.forEach(IoSession::close);
        acceptor.unbindAll();
        console.stop(true);
    }

    private void report(String line) {
        System.out.println(line);
        reports.add(line);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        report(paused ? "paused" : "resumed");
    }

    /**
     * Drops every connection and starts again: nothing started, uptime from 0.
     */
    public void reboot() {
        reading = false;
        bootedAtMillis = System.currentTimeMillis();
        sessions.forEach(IoSession::close);
        report("rebooted");
    }

    /**
     * @return the exit status of the console command, whose output goes to output
     */
    private int runConsoleCommand(String command, StringBuilder output) {
        report("$ " + command);
        switch (command) {
            case ReaderConsoleSSH.SHOW_SYSTEM_PLATFORM:
                output.append("UptimeSeconds='").append((System.currentTimeMillis() - bootedAtMillis) / 1000).append("'\n");
                return 0;
            case ReaderConsoleSSH.CLEAR_SESSION_COMMAND:
                int exitStatus = sessions.isEmpty() ? ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST : ReaderConsoleSSH.CLEARED_SUCCESFULLY;
                sessions.forEach(IoSession::close);
                return exitStatus;
            case ReaderConsoleSSH.REBOOT:
                reboot();
                return 0;
            default:
                output.append("unknown command\n");
                return 1;
        }
    }

    /**
     * Tells every connected client that a GPI port changed its state.
     */
    public void sendGpiEvent(int port, boolean state) {
        GPIEvent gpiEvent = new GPIEvent();
        gpiEvent.setGPIPortNumber(new UnsignedShort(port));
        gpiEvent.setGPIEvent(new Bit(state));
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        data.setGPIEvent(gpiEvent);
        sessions.forEach(session -> sendEvent(session, data));
    }

    /**
     * Reports a tag to every connected client while a ROSpec is started.
     */
    public void sendTag(String epc, int peakRssi) {
        if (!reading) {
            report("no ROSpec started: tag " + epc + " not reported");
            return;
        }
        TagReportData tag = new TagReportData();
        EPC_96 epc96 = new EPC_96();
        epc96.setEPC(new Integer96_HEX(epc));
        tag.setEPCParameter(epc96);
        PeakRSSI rssi = new PeakRSSI();
        rssi.setPeakRSSI(new SignedByte(peakRssi));
        tag.setPeakRSSI(rssi);
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        report.setTagReportDataList(List.of(tag));
        // Each tag goes out at once in its own RO_ACCESS_REPORT; an LLRP reader sends reports when
        // the ROReportSpec triggers fire.
        sessions.forEach(session -> session.write(report));
    }

    private static void sendEvent(IoSession session, ReaderEventNotificationData data) {
        UTCTimestamp timestamp = new UTCTimestamp();
        timestamp.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
        data.setTimestamp(timestamp);
        READER_EVENT_NOTIFICATION notification = new READER_EVENT_NOTIFICATION();
        notification.setReaderEventNotificationData(data);
        session.write(notification);
    }

    @Override
    public void sessionOpened(IoSession session) {
        if (paused) {
            session.close();
            return;
        }
        // Every connection gets a Success event and joins the sessions set, even while another is
        // open; an LLRP reader answers a second client connection with a failed
        // ConnectionAttemptEvent.
        sessions.add(session);
        ConnectionAttemptEvent attempt = new ConnectionAttemptEvent();
        attempt.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        data.setConnectionAttemptEvent(attempt);
        sendEvent(session, data);
    }

    @Override
    public void sessionClosed(IoSession session) {
        sessions.remove(session);
        report("closed");
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        report("error: " + cause);
    }

    @Override
    public void messageReceived(IoSession session, Object received) throws Exception {
        LLRPMessage request = (LLRPMessage) received;
        if (paused) {
            return;
        }
        report("<- " + request.getName());
        if (request instanceof START_ROSPEC) {
            // Any START_ROSPEC turns reading on, with no ADD_ROSPEC or ENABLE_ROSPEC before it and
            // whatever ROSpec ID it names; an LLRP reader answers a start of a ROSpec that is not
            // enabled with an error status.
            reading = true;
        } else if (request instanceof STOP_ROSPEC) {
            reading = false;
        } else if (request instanceof SET_READER_CONFIG) {
            for (GPOWriteData gpo : ((SET_READER_CONFIG) request).getGPOWriteDataList()) {
                report("GPO " + gpo.getGPOPortNumber() + " = " + gpo.getGPOData().toBoolean());
            }
        }
        LLRPMessage response = response(request);
        if (response == null) {
            return;
        }
        response.setMessageID(request.getMessageID());
        session.write(response).join();
        if (request instanceof CLOSE_CONNECTION) {
            session.close();
        }
    }

    private static LLRPStatus success() {
        LLRPStatus status = new LLRPStatus();
        status.setStatusCode(new StatusCode(StatusCode.M_Success));
        status.setErrorDescription(new UTF8String_UTF_8(""));
        return status;
    }

    private static LLRPMessage response(LLRPMessage request) throws ReflectiveOperationException {
        if (request instanceof CUSTOM_MESSAGE) {
            CUSTOM_MESSAGE custom = (CUSTOM_MESSAGE) request;
            CUSTOM_MESSAGE reply = new CUSTOM_MESSAGE();
            reply.setVendorIdentifier(custom.getVendorIdentifier());
            reply.setMessageSubtype(new UnsignedByte(custom.getMessageSubtype().intValue() + 1));
            reply.setData(new BytesToEnd_HEX(success().encodeBinary()));
            return reply;
        }
        if (request instanceof GET_READER_CAPABILITIES) {
            GET_READER_CAPABILITIES_RESPONSE capabilities = new GET_READER_CAPABILITIES_RESPONSE();
            capabilities.setLLRPStatus(success());
            // General device capabilities are returned whatever RequestedData asks for; an LLRP
            // reader returns the capability set that RequestedData names.
            capabilities.setGeneralDeviceCapabilities(generalDeviceCapabilities());
            return capabilities;
        }
        String responseType = request.getResponseType();
        if (responseType.isEmpty()) {
            return null;
        }
        LLRPMessage response = (LLRPMessage) Class.forName(CLOSE_CONNECTION.class.getPackageName() + "." + responseType)
                .getConstructor().newInstance();
        // Every response carries M_Success; an LLRP reader returns an error status for a request
        // it cannot carry out.
        response.getClass().getMethod("setLLRPStatus", LLRPStatus.class).invoke(response, success());
        return response;
    }

    private static GeneralDeviceCapabilities generalDeviceCapabilities() {
        GeneralDeviceCapabilities general = new GeneralDeviceCapabilities();
        general.setMaxNumberOfAntennaSupported(new UnsignedShort(4));
        general.setCanSetAntennaProperties(new Bit(true));
        general.setHasUTCClockCapability(new Bit(true));
        general.setDeviceManufacturerName(new UnsignedInteger(VENDOR));
        general.setModelName(new UnsignedInteger(1));
        general.setReaderFirmwareVersion(new UTF8String_UTF_8("stand-in"));
        ReceiveSensitivityTableEntry sensitivity = new ReceiveSensitivityTableEntry();
        sensitivity.setIndex(new UnsignedShort(1));
        sensitivity.setReceiveSensitivityValue(new SignedShort(0));
        general.setReceiveSensitivityTableEntryList(List.of(sensitivity));
        GPIOCapabilities gpio = new GPIOCapabilities();
        gpio.setNumGPIs(new UnsignedShort(4));
        gpio.setNumGPOs(new UnsignedShort(4));
        general.setGPIOCapabilities(gpio);
        PerAntennaAirProtocol airProtocol = new PerAntennaAirProtocol();
        airProtocol.setAntennaID(new UnsignedShort(1));
        airProtocol.setProtocolID(new AirProtocolsArray(AirProtocolsArray.EPCGlobalClass1Gen2));
        general.setPerAntennaAirProtocolList(List.of(airProtocol));
        return general;
    }
}
