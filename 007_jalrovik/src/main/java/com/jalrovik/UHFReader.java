/*
 * Drives one LLRP RFID reader through an ABSLLRPConnector. It connects, clears and reconfigures
 * the reader, installs one reader operation spec (ROSpec) with ID ROSPEC_ID, starts it, and turns
 * incoming messages into listener callbacks. connectToUHFReader is the entry point: it retries run
 * (connect, then configureReader) up to MAX_NO_RETRIES times and, on success, schedules a
 * connection-monitoring task and an uptime-checker task that both receive this instance. Messages
 * reach messageReceived, which refreshes keepAliveTime, passes GPI events to GPI listeners, and
 * filters tag reports before handing them to barcode listeners. disconnectFromUHFReader stops the
 * spec, closes the link and shuts the executors down.
 */
package com.jalrovik;

import com.jalrovik.dtos.UHFAntenna;
import com.jalrovik.dtos.UHFFrequency;
import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.exception.UHFReaderNotAvailableException;
import com.jalrovik.executors.ConnectionMonitoringTask;
import com.jalrovik.executors.UptimeSecondsCheckerTask;
import com.jalrovik.listener.ABSBarcodeListener;
import com.jalrovik.listener.ABSUHFReaderConnectionStatusListener;
import com.jalrovik.listener.gpio.ABSGPIChangeEvent;
import com.jalrovik.listener.gpio.ABSGPIChangeListener;
import com.jalrovik.utils.NamedThreadFactory;
import com.jalrovik.utils.Utils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.llrp.ltk.generated.custom.enumerations.DordavoFixedFrequencyMode;
import org.llrp.ltk.generated.custom.enumerations.DordavoInventorySearchType;
import org.llrp.ltk.generated.custom.enumerations.DordavoLinkMonitorMode;
import org.llrp.ltk.generated.custom.enumerations.DordavoLowDutyCycleMode;
import org.llrp.ltk.generated.custom.messages.DORDAVO_ENABLE_EXTENSIONS;
import org.llrp.ltk.generated.custom.messages.DORDAVO_ENABLE_EXTENSIONS_RESPONSE;
import org.llrp.ltk.generated.custom.parameters.DordavoFixedFrequencyList;
import org.llrp.ltk.generated.custom.parameters.DordavoGPIDebounceConfiguration;
import org.llrp.ltk.generated.custom.parameters.DordavoInventorySearchMode;
import org.llrp.ltk.generated.custom.parameters.DordavoLinkMonitorConfiguration;
import org.llrp.ltk.generated.custom.parameters.DordavoLowDutyCycle;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.GPIPortState;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.GetReaderConfigRequestedData;
import org.llrp.ltk.generated.enumerations.KeepaliveTriggerType;
import org.llrp.ltk.generated.enumerations.NotificationEventType;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.DELETE_ACCESSSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DISABLE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_EVENTS_AND_REPORTS;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG;
import org.llrp.ltk.generated.messages.GET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.KEEPALIVE_ACK;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG;
import org.llrp.ltk.generated.messages.SET_READER_CONFIG_RESPONSE;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.C1G2InventoryCommand;
import org.llrp.ltk.generated.parameters.C1G2RFControl;
import org.llrp.ltk.generated.parameters.C1G2SingulationControl;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.EventNotificationState;
import org.llrp.ltk.generated.parameters.EventsAndReports;
import org.llrp.ltk.generated.parameters.GPIPortCurrentState;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.KeepaliveSpec;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.RFReceiver;
import org.llrp.ltk.generated.parameters.RFTransmitter;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationSpec;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BitList;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.LLRPParameter;
import org.llrp.ltk.types.TwoBitField;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

/**
 * connect passes this instance to the ABSLLRPConnector it creates, so the connector's errorOccured
 * and messageReceived callbacks arrive here.
 */
public class UHFReader implements LLRPEndpoint {

    /**
     * Null until connect runs. Each connect replaces it with a new connector, and every transact
     * or send below needs connect to have run first.
     */
    private ABSLLRPConnector reader;
    /**
     * Prefix placed in debug log lines so that protocol-level entries can be told apart.
     */
    public static final String ABSLLRP = "ABS.LLRP - ";
    /**
     * Compared with the brand number read from the capabilities response and with the
     * configuration's brand number. On a match the vendor-specific custom parameters are added:
     * the extension enable, GPI debounce, search mode, fixed frequency list and low duty cycle.
     */
    private static final int VENDOR_DORDAVO = 25882;
    /**
     * One ID serves the whole spec lifecycle: add, enable, start, stop and disable all address it.
     * The configured AISpec also uses it as its InventoryParameterSpecID, and
     * sendEnableEventsAndReportsMessage uses it as a message ID.
     */
    private static final int ROSPEC_ID = 123;
    /**
     * getEPCString hands any EPC_96 hex string shorter than this length to Utils.leftPad, together
     * with this length and CHAR_FILL.
     */
    private static final int EPC_96_MAX_LENGTH = 24;  //EPC 96  - 12 bytes, in HEX string - 24
    private static final char CHAR_FILL = '0';
    /**
     * Keepalive period in milliseconds sent to the reader in KeepaliveSpec. isReaderConnected also
     * uses it as the unit of its liveness window.
     */
    private static final int KEEPALIVE_PERIODIC_TRIGGER_VALUE = 3000;
    /**
     * isReaderConnected treats the link as live while the last keepalive is younger than 3 × 3000
     * = 9000 ms, so the third missed keepalive marks it down.
     */
    private static final int MISSED_KEEPALIVE_THRESHOLD = 3;
    //reader start/stop control modes
    public static final int CONTROLLED_BY_KEYBOARD = 0;
    /**
     * createDordavoLowDutyCycle compares the configuration's start/stop control value with this
     * constant only. Any other value turns low duty cycle mode off.
     */
    public static final int CONTROLLED_BY_LOW_DUTY_CYCLE = 1;
    public static final int CONTROLLED_BY_SENSOR = 2;

    /**
     * Empty field timeout sent when low duty cycle mode is off, in place of the configured value.
     */
    public static final int NO_LDC_EMPTY_FIELD_TIMEOUT = 0;

    /**
     * Field ping interval sent when low duty cycle mode is off, in place of the configured value.
     */
    public static final int NO_LDC_FIELD_PING_INTERVAL = 0;

    /**
     * Timeout in milliseconds for connect and for most transact calls. enableGPI uses a fixed 2000
     * ms instead. A change applies from the next call.
     */
    private int timeoutMilliSeconds = 1000;
    /**
     * Passed as TagPopulation into the singulation control of the configured AISpec. The default
     * AISpec does not use it.
     */
    private short tagPopulation = 32;
    /**
     * Passed as TagTransitTime into the singulation control of the configured AISpec.
     */
    private int tagDuration = 0;
    /**
     * Set at connect and on every KEEPALIVE. While null, isReaderConnected reports false.
     */
    private LocalDateTime keepAliveTime;
    /**
     * Time of the last tag that passed the filters, stamped just before barcode listeners are
     * notified.
     */
    private LocalDateTime receiveBarcodeTime;
    /**
     * Exposed through a getter for outside code. This class itself only creates it.
     */
    private AtomicBoolean markedForEstablishConnection = new AtomicBoolean(false);
    /**
     * Exposed through a getter for outside code. This class itself only creates it with value 0.
     */
    private AtomicLong uptimeSecondsAtReaderStartup = new AtomicLong(0);

    /**
     * Created and scheduled only after a successful tryToConnectToUHFReader.
     * disconnectFromUHFReader shuts it down.
     */
    private ScheduledExecutorService connectionMonitoringExecutorService;
    /**
     * Runs UptimeSecondsCheckerTask every 10 s. It is created and shut down alongside the
     * monitoring executor.
     */
    private ScheduledExecutorService uptimeSecondsCheckerExecutorService;

    /**
     * getEPCString compares parameter names against this one, taken from a throwaway instance so
     * no name literal is needed.
     */
    private static final String EPC_96_NAME = new EPC_96().getName();
    /**
     * Second name getEPCString recognises. Any other EPC parameter name yields an empty string.
     */
    private static final String EPC_DATA_NAME = new EPCData().getName();
    /**
     * Upper bound on run attempts in tryToConnectToUHFReader, counting the first attempt.
     */
    private static final int MAX_NO_RETRIES = 3;
    /**
     * Milliseconds handed to Utils.shutdownAndAwaitTerminationExecutorService for each executor.
     */
    private static final long TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN = 5_000;

    /**
     * Must be set before connectToUHFReader, reconnectReader or disconnectFromUHFReader, since
     * they read its address and port directly. addROSpec flips the region's fixed-frequency flag
     * on this object when its first attempt fails, and that change stays.
     */
    private UHFReaderConfiguration uhfReaderConfiguration;
    /**
     * Read live for every tag. When null or empty, every tag passes isDeviceEventValid.
     */
    private List<UHFTagFilter> uhfTagFilters;
    // listeners
    private List<ABSGPIChangeListener> gpiChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Copy-on-write, so notifyBarcodeListeners walks a snapshot, and adding or clearing listeners
     * during a notification cannot disturb it.
     */
    private List<ABSBarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();

    /**
     * Single optional listener. While it is null, notifyUHFReaderConnectionStatusListener does
     * nothing.
     */
    private ABSUHFReaderConnectionStatusListener uhfReaderConnectionStatusListener;

    //Logger Object
    protected Logger logger = LogManager.getLogger();

    /**
     * Create antenna configuration parameter
     *
     * @param antennaID                         antenna ID
     * @param txChannelIndex                    transmit channel index
     * @param txHopTableID                      transmit hop table ID
     * @param txPower                           transmission power
     * @param receiverSensitivity               receiver sensitivity
     * @param airProtocolInventoryCommandSettings air protocol inventory command setting
     * @return AntennaConfiguration
     */
    private AntennaConfiguration createAntennaConfiguration(UnsignedShort antennaID
            , UnsignedShort txChannelIndex
            , UnsignedShort txHopTableID
            , UnsignedShort txPower
            , UnsignedShort receiverSensitivity
            , C1G2InventoryCommand airProtocolInventoryCommandSettings) {

        // Every antenna built by createAiSpec receives the same C1G2InventoryCommand instance, so
        // the vendor custom parameters appended to it apply to all antennas.
        AntennaConfiguration conf = new AntennaConfiguration();
        conf.setAntennaID(antennaID);
        conf.addToAirProtocolInventoryCommandSettingsList(airProtocolInventoryCommandSettings);


        // The channel index arriving here has already been offset by one in createAiSpec.
        RFTransmitter rFTransmitter = createRFTransmitter(txChannelIndex, txHopTableID,
                txPower);
        conf.setRFTransmitter(rFTransmitter);

        // A sensitivity index of exactly 1 leaves the RFReceiver parameter out. Any other value,
        // including 0, adds one with that index.
        if (receiverSensitivity.intValue() != 1) {
            RFReceiver rFReceiver = createRFReceiver(receiverSensitivity);
            conf.setRFReceiver(rFReceiver);
        }

        return conf;
    }

    /**
     * Create RFReceiver for antennaConfiguration
     *
     * @param receiverSensitivity receiver sensitivity
     * @return RFReceiver
     */
    private RFReceiver createRFReceiver(UnsignedShort receiverSensitivity) {
        RFReceiver rFReceiver = new RFReceiver();
        rFReceiver.setReceiverSensitivity(receiverSensitivity);
        return rFReceiver;
    }

    /**
     * Create RFTransmiter for antennaConfiguration
     *
     * @param txChannelIndex transmit channel index
     * @param txHopTableID   transmit hop table ID
     * @param txPower        transmission power
     * @return RFTransmitter
     */
    private RFTransmitter createRFTransmitter(UnsignedShort txChannelIndex, UnsignedShort txHopTableID, UnsignedShort txPower) {
        // Channel, hop table and power are copied as given, with no range check. Values outside
        // the reader's capabilities surface only in the reader's response status.
        RFTransmitter rFTransmitter = new RFTransmitter();
        rFTransmitter.setChannelIndex(txChannelIndex);
        rFTransmitter.setHopTableID(txHopTableID);
        rFTransmitter.setTransmitPower(txPower);
        return rFTransmitter;
    }

    /**
     * Options for the AntennaConfiguration (AI_SPEC)
     * Builds a RoSpec with some default parameters.
     *
     * @return the roSpec
     */
    private ROSpec buildROSpec() {
        // With a null configuration, buildROSpec takes the default AISpec, and the tagPopulation
        // and tagDuration arguments go unused.
        return buildROSpec(null, tagPopulation, tagDuration);
    }

    /**
     * Options for the AntennaConfiguration (AI_SPEC)
     * Builds a RoSpec from the given configuration, or with default parameters if it is null.
     *
     * @return the roSpec
     */
    private ROSpec buildROSpec(UHFReaderConfiguration uhfReaderConfiguration, short tagPopulation, int tagDuration) {
        // create a new rospec
        ROSpec roSpec = new ROSpec();
        // LLRP expects a newly added ROSpec to be in the Disabled state. That is why
        // configureReader sends ENABLE_ROSPEC before START_ROSPEC.
        roSpec.setPriority(new UnsignedByte(0));
        roSpec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        roSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));

        // setup boundary, so hw knows when to start/stop execution
        ROBoundarySpec roBoundarySpec = createRoBoundarySpec();
        // The boundary triggers are Null, so the spec neither starts nor stops by itself. Starting
        // and stopping rely on the explicit START_ROSPEC and STOP_ROSPEC messages.
        roSpec.setROBoundarySpec(roBoundarySpec);

        // setup AISpec
        // antenna, protocol,... settings
        AISpec aiSpec = uhfReaderConfiguration == null ? createAiSpec() : createAiSpec(uhfReaderConfiguration, tagPopulation, tagDuration);

        roSpec.addToSpecParameterList(aiSpec);

        // setup AIReportSpec
        // what/when to report
        ROReportSpec roReportSpec = createRoReportSpec();
        TagReportContentSelector reportContent = createTagReportContentSelector();
        roReportSpec.setTagReportContentSelector(reportContent);
        roSpec.setROReportSpec(roReportSpec);

        return roSpec;
    }

    private ROReportSpec createRoReportSpec() {
        ROReportSpec roReportSpec = new ROReportSpec();
        // With N = 1 the reader reports after every single tag, or at the end of the spec. Each
        // read therefore reaches receiveBarcodeEvent promptly instead of in batches.
        roReportSpec.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        roReportSpec.setN(new UnsignedShort(1));
        return roReportSpec;
    }

    private ROBoundarySpec createRoBoundarySpec() {
        ROBoundarySpec roBoundarySpec = new ROBoundarySpec();
        ROSpecStartTrigger startTrig = new ROSpecStartTrigger();
        // A Null start trigger means the spec runs only when startROSpec sends START_ROSPEC.
        startTrig.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Null));
        roBoundarySpec.setROSpecStartTrigger(startTrig);

        ROSpecStopTrigger stopTrig = new ROSpecStopTrigger();
        // A Null stop type with duration 0 keeps the spec running until STOP_ROSPEC or
        // DISABLE_ROSPEC arrives.
        stopTrig.setDurationTriggerValue(new UnsignedInteger(0));
        stopTrig.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        roBoundarySpec.setROSpecStopTrigger(stopTrig);
        return roBoundarySpec;
    }

    private TagReportContentSelector createTagReportContentSelector() {
        TagReportContentSelector reportContent = new TagReportContentSelector();
        // receiveBarcodeEvent reads the peak RSSI of every reported tag, so the PeakRSSI flag
        // below must stay on for the UniqueItem to be built.
        reportContent.setEnableAccessSpecID(new Bit(true));
        reportContent.setEnableAntennaID(new Bit(true));
        reportContent.setEnableChannelIndex(new Bit(false));
        reportContent.setEnableFirstSeenTimestamp(new Bit(true));
        reportContent.setEnableInventoryParameterSpecID(new Bit(false));
        reportContent.setEnableLastSeenTimestamp(new Bit(false));
        reportContent.setEnablePeakRSSI(new Bit(true));
        reportContent.setEnableROSpecID(new Bit(false));
        reportContent.setEnableSpecIndex(new Bit(false));
        reportContent.setEnableTagSeenCount(new Bit(false));
        return reportContent;
    }

    /**
     * Enables the Dordavo Extension
     *
     * @return the Dordavo Extension Response
     * @throws TimeoutException if no response is received
     */
    private DORDAVO_ENABLE_EXTENSIONS_RESPONSE enableDordavoExt() throws TimeoutException {
        // Returns null when transact yields no message. The caller configureReader ignores the
        // result either way.
        DORDAVO_ENABLE_EXTENSIONS_RESPONSE response = null;
        DORDAVO_ENABLE_EXTENSIONS message = new DORDAVO_ENABLE_EXTENSIONS();

        // set all bits to zero => clear()
        BitList data = new BitList(3);
        for (int i = 0; i < 3; i++) {
            data.clear(i);
        }

        data.set(2);
        message.setVersion(data);

        // The cast assumes the reply to this custom message is its matching response type.
        response = (DORDAVO_ENABLE_EXTENSIONS_RESPONSE) reader.transact(message, timeoutMilliSeconds);

        if (response != null) {
            logResponse(response.getLLRPStatus(), "enabling Dordavo Extension.");
        }
        return response;

    }

    /**
     * create ai spec with a default inventory parameter spec
     *
     * @return the ai spec
     */
    private AISpec createAiSpec() {
        // Default AISpec used when no configuration is set. It carries no antenna configuration
        // and no singulation settings.
        AISpec aispec = new AISpec();

        // set stop trigger
        AISpecStopTrigger aiStopTrigger = createAISpecStopTrigger();
        aispec.setAISpecStopTrigger(aiStopTrigger);

        @SuppressWarnings("unchecked")
        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        // In LLRP, antenna ID 0 in an AISpec means all antennas of the reader.
        antennaIDs.add(new UnsignedShort(0));
        aispec.setAntennaIDs(antennaIDs);

        // add inventory parameter spec
        InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        // The default spec uses InventoryParameterSpecID 1, whereas the configured spec uses
        // ROSPEC_ID.
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(1));
        aispec.addToInventoryParameterSpecList(inventoryParam);

        return aispec;
    }

    /**
     * create ai spec with an inventory parameter spec built from the reader configuration<br>
     * <p>
     * When session == 1, the reader will only report each tag once every few seconds; this is helpful in avoiding seeing
     * the same tag multiple times. In combination with Tag Population=1, you can also force a single antenna to focus on
     * reading a single tag repeatedly and quickly (e.g. a slow moving conveyor belt in a warehouse).
     */
    private AISpec createAiSpec(UHFReaderConfiguration uhfReaderConfiguration, short tagPopulation, int tagTransitTime) {
        // Builds one shared inventory command, optionally extends it with vendor parameters, then
        // attaches it to an AntennaConfiguration for every active antenna. All active antennas
        // share the first configured frequency's hop table and channel. The vendor branch is
        // chosen from the configuration's brand number, not from the brand detected in
        // configureReader.
        final InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(ROSPEC_ID));
        long brandNumber = uhfReaderConfiguration.getBrandNumber();

        // Define Air Protocol Inventory Command Settings
        // Set Tag Inventory State Aware
        final C1G2InventoryCommand invCmd = new C1G2InventoryCommand();
        // Not state-aware, so no inventory-state filtering is configured for singulation.
        invCmd.setTagInventoryStateAware(new Bit(false));

        // Set RF Control - mode index, tari
        final C1G2RFControl rfControl = new C1G2RFControl();
        // The mode index comes straight from the configuration's reader mode, without validation.
        rfControl.setModeIndex(new UnsignedShort(uhfReaderConfiguration.getReaderMode()));
        rfControl.setTari(new UnsignedShort(0));
        invCmd.setC1G2RFControl(rfControl);

        // Set Singulation Control - session, tagPopulation, tagTransitTime
        final C1G2SingulationControl c1g2SingCtrl = createC1G2SingulationControl(uhfReaderConfiguration, tagPopulation, tagTransitTime);
        invCmd.setC1G2SingulationControl(c1g2SingCtrl);

        // set dordavoInventorySearchMode
        if (brandNumber == VENDOR_DORDAVO) {
            invCmd.addToCustomList(getDordavoInventorySearchModeFromConfiguration(uhfReaderConfiguration));

            // fixed frequency list settings
            final DordavoFixedFrequencyList freqList = new DordavoFixedFrequencyList();
            UnsignedShortArray array = new UnsignedShortArray();

            // The branch follows the region's isDisableFixedFreqMode flag as stored. When the flag
            // is true, freqAutoSet 2 gives mode 2 with a channel list, and any other value gives
            // mode 1. When the flag is false, the mode is 0. addROSpec flips this flag before its
            // retry, so a failed first attempt is retried through the other branch.
            boolean regionAllowsFreqList = uhfReaderConfiguration.getRegion().isDisableFixedFreqMode();
            if (regionAllowsFreqList) {
                if (uhfReaderConfiguration.getFreqAutoSet() == 2) {
                    freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(2));
                    List<UHFFrequency> freqs = uhfReaderConfiguration.getUhfFrequencies();
                    if (freqs == null) freqs = new ArrayList<>();
                    // Example: entries with channel index 0 (active), 3 (inactive) and 5 (active)
                    // give the channel list [1, 6].
                    for (UHFFrequency f : freqs) {
                        // only "active" channels will be added to this list
                        if (f.isActive()) {
                            // channel indexes in the list are offset by one
                            array.add(new UnsignedShort(1 + f.getChannelIndex()));
                        }
                    }
                } else {
                    freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(1));
                }
            } else {
                freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(0));
            }

            // Modes 0 and 1 send an empty channel list. Only mode 2 fills it.
            freqList.setChannelList(array);
            invCmd.addToCustomList(freqList);

            // Add the Low Duty Cycle mode settings
            final DordavoLowDutyCycle cycle = createDordavoLowDutyCycle(uhfReaderConfiguration);
            invCmd.addToCustomList(cycle);
        }

        // create antenna configurations
        List<UHFFrequency> freqs = uhfReaderConfiguration.getUhfFrequencies();

        UnsignedShort txHopTableID, txChannelIndex;
        // Only the first frequency entry sets the transmitter, whether or not it is active.
        // Example: hop table 4 with channel index 0 gives hop table 4 and channel 1.
        if (freqs != null && !freqs.isEmpty()) {
            txHopTableID = new UnsignedShort(freqs.get(0).getHopTableID());
            txChannelIndex = new UnsignedShort(1 + freqs.get(0).getChannelIndex());
        } else {
            txHopTableID = new UnsignedShort(0); // 0, unspecified
            txChannelIndex = new UnsignedShort(1); // 1, frequency value unknown (DO NOT USE 0)
        }

        List<UHFAntenna> antennaConfigurations = uhfReaderConfiguration.getUhfAntennas();
        if (antennaConfigurations == null) antennaConfigurations = new ArrayList<>();

        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        // Each active antenna adds its number to the AISpec antenna IDs and gets its own
        // AntennaConfiguration. With no active antennas, both lists stay empty.
        for (UHFAntenna aCfg : antennaConfigurations) {

            // only use active antennas
            if (!aCfg.isActive()) continue;

            // Power and sensitivity are table indices from the configuration, passed on unchanged.
            UnsignedShort txPower = new UnsignedShort(aCfg.getTxPowerIndex());
            UnsignedShort receiverSensitivity = new UnsignedShort(aCfg.getRxSensitivityIndex());
            UnsignedShort antennaId = new UnsignedShort(aCfg.getAntennaNumber());
            antennaIDs.add(antennaId);

            AntennaConfiguration antennaConfig = createAntennaConfiguration(antennaId, txChannelIndex, txHopTableID,
                    txPower, receiverSensitivity, invCmd);
            inventoryParam.addToAntennaConfigurationList(antennaConfig);
        }
        // Built after the loop so that the antenna ID list is complete when it is set.
        AISpec aispec = new AISpec();
        aispec.setAntennaIDs(antennaIDs);
        final AISpecStopTrigger aISpecStopTrigger = createAISpecStopTrigger();
        aispec.setAISpecStopTrigger(aISpecStopTrigger);
        aispec.addToInventoryParameterSpecList(inventoryParam);
        return aispec;

    }

    private DordavoInventorySearchMode getDordavoInventorySearchModeFromConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        final DordavoInventorySearchMode searchMode = new DordavoInventorySearchMode();
        // Search modes 1 to 3 are passed through. Any other value, including 0 and negatives,
        // becomes 0.
        switch (uhfReaderConfiguration.getSearchMode()) {
            case 1 -> searchMode.setInventorySearchMode(new DordavoInventorySearchType(1));
            case 2 -> searchMode.setInventorySearchMode(new DordavoInventorySearchType(2));
            case 3 -> searchMode.setInventorySearchMode(new DordavoInventorySearchType(3));
            default -> searchMode.setInventorySearchMode(new DordavoInventorySearchType(0));
        }
        return searchMode;
    }

    private AISpecStopTrigger createAISpecStopTrigger() {
        AISpecStopTrigger aISpecStopTrigger = new AISpecStopTrigger();
        aISpecStopTrigger.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aISpecStopTrigger.setDurationTrigger(new UnsignedInteger(0));
        return aISpecStopTrigger;
    }

    private DordavoLowDutyCycle createDordavoLowDutyCycle(UHFReaderConfiguration uhfReaderConfiguration) {
        final DordavoLowDutyCycle cycle = new DordavoLowDutyCycle();

        // Low duty cycle is on only when the start/stop control equals
        // CONTROLLED_BY_LOW_DUTY_CYCLE. Otherwise the mode, timeout and ping interval are all 0.
        boolean isControlledByLowDutyCycle = uhfReaderConfiguration.getReaderStartStopControl() == CONTROLLED_BY_LOW_DUTY_CYCLE;

        cycle.setLowDutyCycleMode(new DordavoLowDutyCycleMode(isControlledByLowDutyCycle ? 1 : 0));
        // Example: control 1 with an empty field timeout of 500 sends mode 1 and timeout 500. The
        // configured value is cast to int before being wrapped in an UnsignedShort.
        cycle.setEmptyFieldTimeout(new UnsignedShort(isControlledByLowDutyCycle ? (int) uhfReaderConfiguration.getLdcEmptyFieldTimeout() : NO_LDC_EMPTY_FIELD_TIMEOUT));
        cycle.setFieldPingInterval(new UnsignedShort(isControlledByLowDutyCycle ? (int) uhfReaderConfiguration.getLdcFieldPingInterval() : NO_LDC_FIELD_PING_INTERVAL));
        return cycle;

    }

    private C1G2SingulationControl createC1G2SingulationControl(UHFReaderConfiguration uhfReaderConfiguration, short tagPopulation, int tagTransitTime) {
        final C1G2SingulationControl c1g2SingCtrl = new C1G2SingulationControl();

        // Session bits come from the configuration. tagPopulation and tagTransitTime come from the
        // fields passed in by buildROSpec.
        TwoBitField session = createTwoBitFieldSession(uhfReaderConfiguration);
        c1g2SingCtrl.setSession(session);
        c1g2SingCtrl.setTagPopulation(new UnsignedShort(tagPopulation));
        c1g2SingCtrl.setTagTransitTime(new UnsignedInteger(tagTransitTime));

        return c1g2SingCtrl;
    }

    private TwoBitField createTwoBitFieldSession(UHFReaderConfiguration uhfReaderConfiguration) {
        TwoBitField session = new TwoBitField();
        // Sessions 1 to 3 set the two bits as shown. Any other number, including 0, leaves both
        // bits clear, just like session 0.
        switch (uhfReaderConfiguration.getSessionNumber()) {
            case 1 -> {
                session.clear(0);
                session.set(1);
            }
            case 2 -> {
                session.set(0);
                session.clear(1);
            }
            case 3 -> {
                session.set(0);
                session.set(1);
            }
            default -> {
                session.clear(0);
                session.clear(1);
            }
        }
        return session;
    }

    /**
     * Enables the GPI ports and, for Dordavo readers, sets debounce timers
     */
    private void enableGPI(long brandNumber) throws TimeoutException {
        // brandNumber is -1 unless configureReader detected the vendor brand, so the debounce part
        // below depends on the brand detected at runtime.
        final SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();

        final List<GPIPortCurrentState> list = new ArrayList<>();

        // enable 4 GPI ports
        final GPIPortCurrentState[] gpiState = new GPIPortCurrentState[4];
        // Ports 1 to 4 are enabled with the Low state. Port numbering starts at 1 because i + 1 is
        // used.
        for (int i = 0; i < 4; i++) {
            gpiState[i] = new GPIPortCurrentState();
            // start at port 1
            gpiState[i].setGPIPortNum(new UnsignedShort(i + 1));
            gpiState[i].setConfig(new Bit(true));
            gpiState[i].setState(new GPIPortState(GPIPortState.Low));
            list.add(gpiState[i]);
        }
        // Not a factory reset, so the settings already applied in configureReader stay in place.
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setGPIPortCurrentStateList(list);

        // Debounce of 20 ms is set only on GPI ports 1 and 2, and only when the Dordavo brand
        // number was passed in.
        if (brandNumber == VENDOR_DORDAVO) {
            // set debounce timings for GPI ports 1 and 2
            DordavoGPIDebounceConfiguration debounceConfig = new DordavoGPIDebounceConfiguration();
            debounceConfig.setGPIPortNum(new UnsignedShort(1));
            debounceConfig.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfig);

            debounceConfig = new DordavoGPIDebounceConfiguration();
            debounceConfig.setGPIPortNum(new UnsignedShort(2));
            debounceConfig.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfig);

        }
        // Uses a fixed 2000 ms timeout instead of timeoutMilliSeconds. A null response returns
        // without logging.
        SET_READER_CONFIG_RESPONSE response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, 2000);
        if (response == null) return;
        logResponse(response.getLLRPStatus(), "enabled GPIs.");
    }

    /**
     * Sends link monitor mode 1 with a link-down threshold of 3, whatever brand configureReader
     * detected. The response is discarded, so only a TimeoutException from transact reaches the
     * caller.
     */
    private void enableLinkMonitorConfiguration() throws TimeoutException {
        final SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));

        DordavoLinkMonitorConfiguration dordavoLinkMonitorConfiguration = new DordavoLinkMonitorConfiguration();
        dordavoLinkMonitorConfiguration.setLinkMonitorMode(new DordavoLinkMonitorMode(1));
        dordavoLinkMonitorConfiguration.setLinkDownThreshold(new UnsignedShort(3));

        readerConfig.addToCustomList(dordavoLinkMonitorConfiguration);
        reader.transact(readerConfig, timeoutMilliSeconds);
    }

    /**
     * Runs right after the old specs are deleted and before every other SET_READER_CONFIG. Placed
     * later, the reset would wipe the GPI, event and keepalive settings. Any failure is logged at
     * debug level and configuration carries on.
     */
    private void restoreFactoryDefaultConfiguration() {
        SET_READER_CONFIG_RESPONSE response = null;

        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(true));

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "Restore configuration to factory defaults.");
        } catch (Exception e) {
            logger.debug("{} Error Restore configuration to factory defaults: {}", ABSLLRP, e.getMessage());
        }
    }

    /**
     * Turns on GPI event notifications and holds events and reports across a reconnect. Failures
     * are logged at debug level and swallowed, so configureReader continues.
     */
    private void enableGPIEvents() {
        SET_READER_CONFIG_RESPONSE response = null;

        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));

            EventsAndReports eAndR = new EventsAndReports();
            eAndR.setHoldEventsAndReportsUponReconnect(new Bit(true));
            readerConfig.setEventsAndReports(eAndR);

            // enable GPI event notifications
            ReaderEventNotificationSpec readerEventSpec = new ReaderEventNotificationSpec();
            EventNotificationState eventState = new EventNotificationState();
            // Only GPI events are requested. receiveReaderEventNotification ignores notification
            // data that has no GPI event.
            eventState.setEventType(new NotificationEventType(NotificationEventType.GPI_Event));
            eventState.setNotificationState(new Bit(true));

            readerEventSpec.addToEventNotificationStateList(eventState);

            readerConfig.setReaderEventNotificationSpec(readerEventSpec);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "Restore configuration to factory defaults.");
        } catch (Exception e) {
            logger.debug("{} Error Restore configuration to factory defaults: {}", ABSLLRP, e.getMessage());
        }
    }

    /**
     * Requests a periodic KEEPALIVE every KEEPALIVE_PERIODIC_TRIGGER_VALUE ms. handleKeepAliveMsg
     * stamps keepAliveTime on each one, and that timestamp drives isReaderConnected. Failures are
     * swallowed.
     */
    private void enableKeepAliveSpec() {
        SET_READER_CONFIG_RESPONSE response = null;

        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));

            // enable periodic keep alive trigger
            KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
            KeepaliveTriggerType keepaliveTriggerType = new KeepaliveTriggerType();
            keepaliveTriggerType.set(KeepaliveTriggerType.Periodic);

            keepaliveSpec.setKeepaliveTriggerType(keepaliveTriggerType);
            keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(KEEPALIVE_PERIODIC_TRIGGER_VALUE));

            readerConfig.setKeepaliveSpec(keepaliveSpec);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), "enabled keep alive specs.");
        } catch (Exception e) {
            logger.debug("{} Error enabling keep alive specs: {}", ABSLLRP, e.getMessage());
        }
    }

    /**
     * Transmits the GET_READER_CONFIG-Messages to the reader.
     *
     * @return the response to GET_READER_CONFIG
     * @throws TimeoutException if no response is received
     */
    public GET_READER_CONFIG_RESPONSE discoverReaderConfig() throws TimeoutException {
        // Requests all configuration data for every antenna and GPI/GPO port, using 0 as the
        // wildcard ID.
        GET_READER_CONFIG_RESPONSE response = null;

        try {
            GET_READER_CONFIG readerConfig = new GET_READER_CONFIG();
            readerConfig.setRequestedData(new GetReaderConfigRequestedData(GetReaderConfigRequestedData.All));
            readerConfig.setAntennaID(new UnsignedShort(0));
            readerConfig.setGPIPortNum(new UnsignedShort(0));
            readerConfig.setGPOPortNum(new UnsignedShort(0));

            response = (GET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);

            if (response != null) {
                logResponse(response.getLLRPStatus(), "Discovered Reader Configuration.");
            }
        } catch (TimeoutException e) {
            disconnect();
            throw e;
        }
        return response;
    }

    /**
     * Transmits the GET_READER_CAPABILITIES-Messages to the reader.
     *
     * @return the response to GET_READER_CAPABILITIES
     * @throws TimeoutException if no response is received
     */
    public GET_READER_CAPABILITIES_RESPONSE discoverReaderCapabilities() throws TimeoutException {
        // configureReader passes the result to extractUhfReaderBrandNumber, which tolerates a null
        // response.
        GET_READER_CAPABILITIES_RESPONSE response = null;
        GET_READER_CAPABILITIES readCap = new GET_READER_CAPABILITIES();
        GetReaderCapabilitiesRequestedData capData = new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.All);

        readCap.setRequestedData(capData);
        response = (GET_READER_CAPABILITIES_RESPONSE) reader.transact(readCap, timeoutMilliSeconds);

        if (response != null) {
            logResponse(response.getLLRPStatus(), "Discovered Reader Capabilities.");
        }

        return response;
    }

    /**
     * Transmits the ADD_ROSPEC-Messages to the reader and verifies the response.
     * On failure the region's fixed frequency mode flag is toggled and the ROSpec is added once more.
     *
     * @throws TimeoutException if the second attempt fails as well
     */
    @SuppressWarnings("UnusedReturnValue")
    private ROSpec addROSpec() throws TimeoutException {
        // First attempt. Any exception, including a rejected status turned into a
        // TimeoutException, flips the region flag and triggers exactly one retry. Example: flag
        // true fails, then the retry runs with false. A second failure propagates to the caller.
        try {
            return addROSpecFailover();
        } catch (Exception e) {
            // With no configuration, the retry sends the same default spec again.
            if (this.uhfReaderConfiguration != null) {
                this.uhfReaderConfiguration.getRegion().setDisableFixedFreqMode(!this.uhfReaderConfiguration.getRegion().isDisableFixedFreqMode());
            }
            return addROSpecFailover();
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private ROSpec addROSpecFailover() throws TimeoutException {
        ROSpec roSpec = null;

        if (uhfReaderConfiguration != null) {
            roSpec = buildROSpec(uhfReaderConfiguration, tagPopulation, tagDuration);
        } else {
            roSpec = buildROSpec();
        }

        ADD_ROSPEC roSpecMsg = new ADD_ROSPEC();
        roSpecMsg.setROSpec(roSpec);

        // transact the build rospec message to the reader
        ADD_ROSPEC_RESPONSE response = (ADD_ROSPEC_RESPONSE) reader.transact(roSpecMsg, timeoutMilliSeconds);
        LLRPStatus status = response.getLLRPStatus();

        logResponse(status, "added ROSpec.");
        // A non-success status is raised as a TimeoutException. addROSpec and
        // tryToConnectToUHFReader therefore count a rejected spec as a failed attempt.
        if (!(new StatusCode(StatusCode.M_Success)).equals(status.getStatusCode())) {
            throw new TimeoutException("Error adding Reader Operation Specification! " + status.getErrorDescription().toString());
        }

        return roSpec;
    }

    /**
     * Transmits the ENABLE_ROSPEC-Messages to the reader
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    public void enableROSpec() throws TimeoutException {
        // The response is not inspected. A rejection is visible only through a later missing tag
        // report.
        ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
        enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(enable, timeoutMilliSeconds);
    }

    /**
     * Transmits the START_ROSPEC-Messages to the reader
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    public void startROSpec() throws TimeoutException {
        // The start trigger is Null, so this message is what actually begins inventory. The
        // response is not checked.
        START_ROSPEC start = new START_ROSPEC();
        start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(start, timeoutMilliSeconds);
    }

    /**
     * Transmits STOP_ROSPEC- and DISABLE_ROSPEC-Messages to the reader.
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    public void disableAndStopROSpec() throws TimeoutException {
        // Stop comes before disable, so the running spec is halted before it is disabled.
        stopROSpec();
        disableROSpec();
    }


    /**
     * Transmits the DISABLE_ROSPEC-Messages to the reader.
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    private void disableROSpec() throws TimeoutException {
        DISABLE_ROSPEC disable = new DISABLE_ROSPEC();
        disable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(disable, timeoutMilliSeconds);
    }

    /**
     * Transmits the STOP_ROSPEC-Messages to the reader.
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    public void stopROSpec() throws TimeoutException {
        // The response is ignored. Only a timeout is reported.
        STOP_ROSPEC stop = new STOP_ROSPEC();
        stop.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(stop, timeoutMilliSeconds);
    }

    /**
     * Transmits the CLOSE_CONNECTION-Messages to the reader. Close the connection
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    public void closeReaderConnection() throws TimeoutException {
        // The response is ignored. disconnectFromUHFReader calls stop afterwards, which
        // disconnects the connector in any case.
        CLOSE_CONNECTION closeConnection = new CLOSE_CONNECTION();
        reader.transact(closeConnection, timeoutMilliSeconds);
    }


    /**
     * set GPO state
     */
    public void setGPOState(List<Integer> portNum, boolean state) {
        // All four GPO ports are written on every call. A port goes high only if it is listed and
        // state is true. Example: [2] with true sets port 2 high and ports 1, 3 and 4 low. [2]
        // with false sets every port low. Any exception is logged and swallowed.
        SET_READER_CONFIG_RESPONSE response = null;

        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));

            // write all 4 GPO ports; only the listed ones get the given state
            List<GPOWriteData> writeDataListUP = new ArrayList<>(4);

            GPOWriteData writeDataUP;
            for (int i = 1; i <= 4; i++) {
                writeDataUP = new GPOWriteData();
                writeDataUP.setGPOPortNumber(new UnsignedShort(i));
                writeDataUP.setGPOData(new Bit(portNum.contains(i) && state));
                writeDataListUP.add(writeDataUP);
            }
            readerConfig.setGPOWriteDataList(writeDataListUP);

            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;

            logResponse(response.getLLRPStatus(), " set GPO port = " + portNum + ", state = " + state + ".");
        } catch (Exception e) {
            logger.debug("{} Reader {}:{} -> error setting GPO port {}, state = {} {}", ABSLLRP, reader.getHost(), reader.getPort(), portNum, state, e.getMessage() == null ? "" : e.getMessage());
        }
    }


    /**
     * Transmits the DELETE_ROSPEC-Messages to reader
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    private synchronized void deleteROSpecs() throws TimeoutException {
        // In LLRP, ROSpec ID 0 addresses all ROSpecs, so every spec on the reader is removed, not
        // only ROSPEC_ID.
        DELETE_ROSPEC del = new DELETE_ROSPEC();
        del.setROSpecID(new UnsignedInteger(0));
        reader.transact(del, timeoutMilliSeconds);
    }

    /**
     * Transmits the DELETE_ACCESSSPEC-Messages to reader
     *
     * @throws TimeoutException if no answer was received from the reader
     */
    private synchronized void deleteAccessSpecs() throws TimeoutException {
        // Access spec ID 0 addresses all access specs on the reader.
        DELETE_ACCESSSPEC del = new DELETE_ACCESSSPEC();
        del.setAccessSpecID(new UnsignedInteger(0));
        reader.transact(del, timeoutMilliSeconds);
    }


    /**
     * @throws LLRPConnectionAttemptFailedException unable to connect to the reader
     */
    private void connect(String hostname, int port) throws LLRPConnectionAttemptFailedException {
        // A fresh connector is built on every call. The previous one is not disconnected here,
        // which is why run disconnects first when it is still connected.
        reader = new ABSLLRPConnector(this, hostname, port, timeoutMilliSeconds);
        //connect
        reader.connect(timeoutMilliSeconds);
        // Stamped at connect so isReaderConnected reports true for the first keepalive window,
        // before any KEEPALIVE has arrived.
        keepAliveTime = LocalDateTime.now();
    }

    /**
     * disconnect from reader
     */
    private void disconnect() {
        // Safe to call before any connect, since a null connector is skipped.
        if (reader != null) reader.disconnect();
    }

    /**
     * Clear all listeners
     */
    public void clearListenersList() {
        // Clears GPI and barcode listeners only. The connection status listener stays registered.
        clearGPIOListener();
        clearBarcodesListener();
    }

    private void clearGPIOListener() {
        if (gpiChangeListeners != null) gpiChangeListeners.clear();
    }

    private void clearBarcodesListener() {
        if (barcodeListeners != null) barcodeListeners.clear();
    }

    /**
     * Reconnect to the reader
     */
    public void reconnectReader() throws LLRPConnectionAttemptFailedException {
        // Opens a new connection only. It neither reconfigures the reader nor restarts the ROSpec,
        // and it needs a configuration to be set.
        connect(uhfReaderConfiguration.getIpAddress(), uhfReaderConfiguration.getPortNumber());
    }

    /**
     * Connect to reader and run configuration
     */
    public void run(String hostname, int port) throws LLRPConnectionAttemptFailedException, TimeoutException {
        // Closes an existing live connection before connect replaces the connector.
        if (reader != null && reader.isConnected()) disconnect();

        // configureReader needs the connector created here. Both exceptions propagate to
        // tryToConnectToUHFReader, which retries.
        connect(hostname, port);

        configureReader();
    }

    /**
     * Configure the reader
     */
    public void configureReader() throws TimeoutException {
        // delete previous rospecs and access specs
        deleteROSpecs();
        // The reader is cleared of old specs before anything is added, so ADD_ROSPEC with
        // ROSPEC_ID does not meet a spec left from an earlier session.
        deleteAccessSpecs();
        // clear config to factory defaults
        restoreFactoryDefaultConfiguration();
        // enable specific GPI events
        enableGPIEvents();
        // enable periodic keep alive msg
        enableKeepAliveSpec();

        // discover reader capabilities
        GET_READER_CAPABILITIES_RESPONSE responseCapab = discoverReaderCapabilities();

        // discover UHF reader
        long uhfReaderBrandNumber, brand = -1;
        // The result stays -1 if the capabilities response or its manufacturer field is missing.
        // brand is set only on an exact match, so enableGPI gets -1 for any other reader.
        uhfReaderBrandNumber = extractUhfReaderBrandNumber(responseCapab);
        // enable extension if located UHF reader is Dordavo
        if (uhfReaderBrandNumber == VENDOR_DORDAVO) {
            // The extension is enabled before GPI and ROSpec setup so that the vendor custom
            // parameters sent afterwards are accepted.
            brand = uhfReaderBrandNumber;
            enableDordavoExt();
        }

        // enable gpi
        enableGPI(brand);

        // enable link monitoring
        enableLinkMonitorConfiguration();

        // add rospec
        ROSpec roSpec = addROSpec();

        // enable rospec
        enableAndStartROSpec();

        // set Reader configuration
        setReaderConfig(roSpec);
    }

    private void setReaderConfig(ROSpec roSpec) {
        // Assumes every spec parameter is an AISpec. Each inventory parameter spec's antenna
        // configurations are sent in their own SET_READER_CONFIG after the spec has started. The
        // default AISpec sends an empty list.
        roSpec.getSpecParameterList().stream().forEach(specParameter -> ((AISpec) specParameter).getInventoryParameterSpecList().stream().forEach(this::configReader));
    }

    private void configReader(InventoryParameterSpec inventoryParameterSpec) {
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setAntennaConfigurationList(inventoryParameterSpec.getAntennaConfigurationList());
        try {
            // A timeout here is logged and swallowed, so configureReader still completes.
            reader.transact(readerConfig, timeoutMilliSeconds);
        } catch (TimeoutException e) {
            logger.debug("transact() operation with reader timed out while configReader()!");
        }
    }

    /**
     * Enable and start rospec
     *
     * @throws TimeoutException Reading Error
     */
    public void enableAndStartROSpec() throws TimeoutException {
        // enable rospec
        enableROSpec();
        // start rospec
        startROSpec();
    }

    /**
     * Deletes specs only while the connector reports a connection. disconnect runs in all cases,
     * and a TimeoutException from a delete propagates after it.
     */
    public void stop() throws TimeoutException {
        try {
            if (reader != null && reader.isConnected()) {
                deleteROSpecs();
                deleteAccessSpecs();
            }
        } finally {
            disconnect();
        }
    }

    /**
     * Extract UHF Reader Brand Number
     *
     * @param responseCapab reader responseCapab
     * @return brand number
     */
    private long extractUhfReaderBrandNumber(GET_READER_CAPABILITIES_RESPONSE responseCapab) {
        // The manufacturer field is read as a number through intValue. A missing response, device
        // capabilities or field yields -1.
        int brandNumber = -1;
        if (responseCapab != null && responseCapab.getGeneralDeviceCapabilities() != null && responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName() != null) {
            brandNumber = responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName().intValue();
        }
        return brandNumber;
    }

    /**
     * Some Error happened in the connection
     *
     * @param errorMessage error message
     */
    @Override
    public void errorOccured(String errorMessage) {
        // Only logs. The message is handled no further, and reader must already be set.
        logger.debug("Reader {}:{} -> {} error occurred. Error message: {}", reader.getHost(), reader.getPort(), ABSLLRP, errorMessage);
    }

    /**
     * Message Received from Reader
     *
     * @param message LLRP Message Received
     */
    @Override
    public void messageReceived(LLRPMessage message) {
        // Three independent checks. KEEPALIVE is matched by class, the others by LLRP type number,
        // and any other message type is ignored.
        if (message instanceof KEEPALIVE) handleKeepAliveMsg(message.getMessageID());
        if (message.getTypeNum() == READER_EVENT_NOTIFICATION.TYPENUM) receiveReaderEventNotification(message);
        if (message.getTypeNum() == RO_ACCESS_REPORT.TYPENUM) receiveBarcodeEvent(message);
    }

    private void handleKeepAliveMsg(UnsignedInteger messageID) {
        // The ack echoes the keepalive's message ID and is sent without waiting for a reply.
        keepAliveTime = LocalDateTime.now();
        KEEPALIVE_ACK keepAliveAck = new KEEPALIVE_ACK();
        keepAliveAck.setMessageID(messageID);
        reader.send(keepAliveAck);
    }

    public boolean isReaderConnected() {
        // Example: last keepalive 8000 ms ago gives 8000 < 9000, so true. At 9500 ms the result is
        // false. Before the first connect it is also false.
        if (keepAliveTime == null) return false;
        return ChronoUnit.MILLIS.between(keepAliveTime, LocalDateTime.now()) < (MISSED_KEEPALIVE_THRESHOLD * KEEPALIVE_PERIODIC_TRIGGER_VALUE);
    }


    /**
     * Barcode Data received from UHF Reader
     *
     * @param message barcode data
     */
    private void receiveBarcodeEvent(LLRPMessage message) {
        // Listeners are called once per reported tag, so a report with several tags produces
        // several callbacks.
        RO_ACCESS_REPORT report = (RO_ACCESS_REPORT) message;

        // go through all tags in report
        List<TagReportData> tags = report.getTagReportDataList();
        for (TagReportData tag : tags) {
            // make sure EPCData parameter is available
            if (tag == null || tag.getEPCParameter() == null) continue;

            // check which format of EPC data parameter is provided
            LLRPParameter epcp = (LLRPParameter) tag.getEPCParameter();
            // Formats other than EPC_96 and EPCData give an empty string, so such a tag still
            // produces an item with an empty barcode.
            String epcString = getEPCString(epcp);

            // Upper-cased so that filter prefixes compare against a consistent hex case.
            String barcodeStr = String.valueOf(epcString).toUpperCase();
            UniqueItem uniqueItem = new UniqueItem(barcodeStr, tag.getPeakRSSI().getPeakRSSI().toInteger());

            // Tags rejected by every configured filter are dropped without touching
            // receiveBarcodeTime.
            if (isDeviceEventValid(uniqueItem)) {
                receiveBarcode(uniqueItem);
            }
        }
    }

    private boolean isDeviceEventValid(UniqueItem uniqueItem) {
        // The first filter that matches both the prefix and the RSSI test accepts the tag. A
        // non-empty list with no match rejects it. Example: prefix "E2" with filter offset -10,
        // and an item value of -75: -75 - (-10) = -65 ≥ -80, so accepted. An item value of -95
        // gives -85 and is rejected.
        if (uhfTagFilters != null && !uhfTagFilters.isEmpty()) {
            for (UHFTagFilter uhfTagFilter : uhfTagFilters) {
                if (uniqueItem.getBarcode().startsWith(uhfTagFilter.getScanPrefixFilter())
                        && uniqueItem.getRssiOffset() - uhfTagFilter.getRssiOffset() >= -80) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Change GPI Sate received from UHF Reader
     *
     * @param message GPI state
     */
    private void receiveReaderEventNotification(LLRPMessage message) {
        // Reads the port number and the GPI event bit as a boolean state. Notifications without
        // GPI data produce no event.
        if (((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent() != null) {
            ABSGPIChangeEvent event = new ABSGPIChangeEvent();
            event.setPort(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIPortNumber().intValue());
            event.setState(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIEvent().toBoolean());

            notifyGpiListeners(event);
        }
    }


    /**
     * EPC_96 strings shorter than 24 characters are padded to that length. EPCData strings pass
     * through unchanged, whatever their length.
     */
    private String getEPCString(LLRPParameter epcp) {
        String epcString = "";
        if (epcp.getName().equals(EPC_96_NAME)) {
            EPC_96 epc96 = (EPC_96) epcp;
            epcString = epc96.getEPC().toString();
            if (epcString.length() < EPC_96_MAX_LENGTH) {
                epcString = Utils.leftPad(epcString, EPC_96_MAX_LENGTH, CHAR_FILL, false);
            }
        } else if (epcp.getName().equals(EPC_DATA_NAME)) {
            EPCData epcData = (EPCData) epcp;
            epcString = epcData.getEPC().toString();
        }
        return epcString;
    }

    /**
     * Barcode Received
     *
     * @param uniqueItem barcode received
     */
    private void receiveBarcode(UniqueItem uniqueItem) {
        // Stamped before notification, so listeners that read getReceiveBarcodeTime see this tag's
        // time.
        receiveBarcodeTime = LocalDateTime.now();
        notifyBarcodeListeners(uniqueItem);
    }

    /**
     * Barcode Notification
     *
     * @param uniqueItem barcode received
     */
    private void notifyBarcodeListeners(UniqueItem uniqueItem) {
        // Listeners run one after another, in registration order, on the thread that called
        // messageReceived.
        barcodeListeners.forEach(bl -> bl.barcodeReceived(uniqueItem));
    }

    /**
     * Change GPI Notification
     *
     * @param event GPI State Change Notification
     */
    private void notifyGpiListeners(ABSGPIChangeEvent event) {
        gpiChangeListeners.forEach(gcl -> gcl.stateGPIChanged(event));
    }

    /**
     * @param connected is connected
     */
    public void notifyUHFReaderConnectionStatusListener(boolean connected) {
        // Does nothing when no status listener is registered.
        if (uhfReaderConnectionStatusListener == null) return;
        uhfReaderConnectionStatusListener.uhfReaderConnectionStatusChanged(connected);
    }


    public int getTimeoutMilliSeconds() {
        return timeoutMilliSeconds;
    }

    /**
     * Read on each transact. A connector created later by connect also receives the new value.
     */
    public void setTimeoutMilliSeconds(int timeoutMilliSeconds) {
        this.timeoutMilliSeconds = timeoutMilliSeconds;
    }

    public UHFReaderConfiguration getUHFReaderConfiguration() {
        return uhfReaderConfiguration;
    }

    /**
     * The object is stored, not copied, so addROSpec's flag flip is visible to whoever else holds
     * it.
     */
    public void setUHFReaderConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        this.uhfReaderConfiguration = uhfReaderConfiguration;
    }

    public List<UHFTagFilter> getUHFTagFilters() {
        return uhfTagFilters;
    }

    /**
     * The list is kept as given and read on every tag, so later changes to it affect filtering at
     * once.
     */
    public void setUHFTagFilters(List<UHFTagFilter> uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }

    /**
     * Listeners accumulate, so adding the same one twice makes it fire twice per event.
     */
    public void setABSGpiListener(ABSGPIChangeListener gpiListener) {
        gpiChangeListeners.add(gpiListener);
    }

    /**
     * Removes every GPI listener, not a particular one.
     */
    public void removeABSGpiListener() {
        gpiChangeListeners.clear();
    }

    public void setBarcodeListener(ABSBarcodeListener barcodeListener) {
        barcodeListeners.add(barcodeListener);
    }

    /**
     * Removes every barcode listener.
     */
    public void removeBarcodeListener() {
        barcodeListeners.clear();
    }

    public void setABSUHFReaderConnectionStatusListener(ABSUHFReaderConnectionStatusListener uhfReaderConnectionStatusListener) {
        this.uhfReaderConnectionStatusListener = uhfReaderConnectionStatusListener;
    }

    public void removeABSUHFReaderConnectionStatusListener() {
        this.uhfReaderConnectionStatusListener = null;
    }

    /**
     * logs the status of the response message.
     *
     * @param status  LLRPStatus from Reader
     * @param message the response
     */
    private void logResponse(LLRPStatus status, String message) {
        // Expects a non-null status. Success and failure are both logged at debug level only, so a
        // rejected request leaves no trace at higher log levels.
        StatusCode statusCode = status.getStatusCode();
        if (new StatusCode(StatusCode.M_Success).equals(statusCode)) {
            logger.debug("Reader {}:{} -> {} Successfully {}", reader.getHost(), reader.getPort(), ABSLLRP, message);
        } else {
            logger.debug("Reader {}:{} -> {} Error {} {}", reader.getHost(), reader.getPort(), ABSLLRP, message, status.getErrorDescription());
        }
    }

    /**
     * Sent without waiting for a reply, with ROSPEC_ID as its message ID.
     */
    public void sendEnableEventsAndReportsMessage() {
        ENABLE_EVENTS_AND_REPORTS enableEventsAndReportsMsg = new ENABLE_EVENTS_AND_REPORTS();
        enableEventsAndReportsMsg.setMessageID(new UnsignedInteger(ROSPEC_ID));
        reader.send(enableEventsAndReportsMsg);
    }

    public LocalDateTime getKeepAliveTime() {
        return keepAliveTime;
    }

    public LocalDateTime getReceiveBarcodeTime() {
        return receiveBarcodeTime;
    }

    public AtomicBoolean getMarkedForEstablishConnection() {
        return markedForEstablishConnection;
    }

    public AtomicLong getUptimeSecondsAtReaderStartup() {
        return uptimeSecondsAtReaderStartup;
    }

    /**
     * Up to three run attempts, with a one-second sleep after each failure, including the last.
     * Example: three failures take about 3 s of sleep, then disconnect. An interrupt during sleep
     * restores the interrupt flag and the loop goes on.
     */
    private boolean tryToConnectToUHFReader() throws InterruptedException {
        boolean readerConnected = false;
        int retries = 0;
        String ipAddress = uhfReaderConfiguration.getIpAddress();
        int port = uhfReaderConfiguration.getPortNumber();
        do {
            try {
                run(ipAddress, port);
                readerConnected = true;
            } catch (LLRPConnectionAttemptFailedException | TimeoutException e) {
                retries++;
                logger.info("Attempt #{}: Problem connecting reader {}:{} exception: {}", retries, ipAddress, port, e);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    logger.debug("Sleep interrupted while trying to connect to the reader {}:{}", ipAddress, port);
                    Thread.currentThread().interrupt();
                }
            }
        } while (!readerConnected && retries < MAX_NO_RETRIES);
        if (!readerConnected) {
            disconnect();
        }
        return readerConnected;
    }

    public void connectToUHFReader() throws InterruptedException, UHFReaderNotAvailableException {
        // Both tasks are created before connecting, but they are only scheduled once the
        // connection has succeeded.
        ConnectionMonitoringTask connectionMonitoringTask = new ConnectionMonitoringTask(this);
        UptimeSecondsCheckerTask uptimeSecondsCheckerTask = new UptimeSecondsCheckerTask(this);

        // After three failed attempts the connector has already been disconnected, and no
        // executors are created.
        if (!tryToConnectToUHFReader())
            throw new UHFReaderNotAvailableException("UHF Reader " + uhfReaderConfiguration.getIpAddress() + ":" + uhfReaderConfiguration.getPortNumber() + " is not available!");

        String ipAddress = uhfReaderConfiguration.getIpAddress();
        ThreadFactory connectionMonitoringFactory = new NamedThreadFactory("MonitorConnectionService-" + ipAddress + "-");
        connectionMonitoringExecutorService = Executors.newSingleThreadScheduledExecutor(connectionMonitoringFactory);

        ThreadFactory uptimeSecondsCheckerFactory = new NamedThreadFactory("UptimeSecondsCheckerService-" + ipAddress + "-");
        uptimeSecondsCheckerExecutorService = Executors.newSingleThreadScheduledExecutor(uptimeSecondsCheckerFactory);

        // The connection monitor first runs 5 s after connecting and then 5 s after each run ends.
        // The uptime checker uses 10 s for both.
        connectionMonitoringExecutorService.scheduleWithFixedDelay(connectionMonitoringTask, 5, 5, TimeUnit.SECONDS);
        uptimeSecondsCheckerExecutorService.scheduleWithFixedDelay(uptimeSecondsCheckerTask, 10, 10, TimeUnit.SECONDS);
    }

    public void disconnectFromUHFReader() throws TimeoutException {
        String ipAddress = uhfReaderConfiguration.getIpAddress();
        int port = uhfReaderConfiguration.getPortNumber();

        logger.debug("Stopping reader started. Address: {}:{}", ipAddress, port);
        // Listeners are cleared first, so no callbacks fire during teardown. A TimeoutException
        // from a later step still lets the disconnect and the executor shutdown run.
        this.clearListenersList();
        try {
            // Stop and disable happen before the close, so the reader ends inventory before the
            // session is closed.
            this.disableAndStopROSpec();
            this.closeReaderConnection();
        } finally {
            try {
                // stop deletes specs only if the connector still reports a connection, then always
                // disconnects.
                this.stop();
                logger.debug("Stopping reader completed. Address: {}:{}", ipAddress, port);
            } finally {
                logger.debug("Initiated ShutdownExecutorService {}:{}", ipAddress, port);
                // Each executor gets up to TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN ms,
                // and the monitor goes first.
                Utils.shutdownAndAwaitTerminationExecutorService(connectionMonitoringExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN);
                Utils.shutdownAndAwaitTerminationExecutorService(uptimeSecondsCheckerExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN);
            }
        }
    }
}
