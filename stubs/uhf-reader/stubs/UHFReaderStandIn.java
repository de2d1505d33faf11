package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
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
 * is started reports each tag typed on its standard input.
 *
 * Usage: UHFReaderStandIn &lt;address&gt; &lt;port&gt;; standard input lines:
 * "&lt;EPC in hex&gt; [peak RSSI]" reports a tag.
 */
public class UHFReaderStandIn extends IoHandlerAdapter {
    private static final int VENDOR = 25882;

    private final InetSocketAddress address;
    private final Set<IoSession> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService keepalives = Executors.newSingleThreadScheduledExecutor();
    private final SocketAcceptor acceptor = new SocketAcceptor();
    private volatile boolean reading;

    public UHFReaderStandIn(String host, int port) {
        address = new InetSocketAddress(host, port);
    }

    public static void main(String[] args) throws IOException {
        UHFReaderStandIn reader = new UHFReaderStandIn(args[0], Integer.parseInt(args[1]));
        reader.start();
        System.out.println("UHF reader stand-in listening on " + args[0] + ":" + args[1]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                reader.sendTag(words[0], words.length > 1 ? Integer.parseInt(words[1]) : -50);
            }
        }
        reader.stop();
    }

    public void start() throws IOException {
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new LLRPProtocolCodecFactory(LLRPProtocolCodecFactory.BINARY_ENCODING)));
        acceptor.bind(address, this);
        keepalives.scheduleWithFixedDelay(() -> sessions.forEach(session -> session.write(new KEEPALIVE())), 2, 2,
                TimeUnit.SECONDS);
    }

    public void stop() {
        keepalives.shutdownNow();
        sessions.forEach(IoSession::close);
        acceptor.unbindAll();
    }

    /**
     * Reports a tag to every connected client while a ROSpec is started.
     */
    public void sendTag(String epc, int peakRssi) {
        if (!reading) {
            System.out.println("no ROSpec started: tag " + epc + " not reported");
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
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        System.out.println("error: " + cause);
    }

    @Override
    public void messageReceived(IoSession session, Object received) throws Exception {
        LLRPMessage request = (LLRPMessage) received;
        System.out.println("<- " + request.getName());
        if (request instanceof START_ROSPEC) {
            reading = true;
        } else if (request instanceof STOP_ROSPEC) {
            reading = false;
        } else if (request instanceof SET_READER_CONFIG) {
            for (GPOWriteData gpo : ((SET_READER_CONFIG) request).getGPOWriteDataList()) {
                System.out.println("GPO " + gpo.getGPOPortNumber() + " = " + gpo.getGPOData().toBoolean());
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
            capabilities.setGeneralDeviceCapabilities(generalDeviceCapabilities());
            return capabilities;
        }
        String responseType = request.getResponseType();
        if (responseType.isEmpty()) {
            return null;
        }
        LLRPMessage response = (LLRPMessage) Class.forName(CLOSE_CONNECTION.class.getPackageName() + "." + responseType)
                .getConstructor().newInstance();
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
