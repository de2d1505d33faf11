package com.jalrovik;

import com.jalrovik.dtos.UHFAntenna;
import com.jalrovik.dtos.UHFFrequency;
import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.exception.UHFReaderNotAvailableException;
import com.jalrovik.executors.ConnectionMonitoringTaskUHFReader;
import com.jalrovik.executors.UptimeSecondsCheckerTask;
import com.jalrovik.listener.ABSUHFReaderBarcodeListener;
import com.jalrovik.listener.ABSUHFReaderConnectionStatusListener;
import com.jalrovik.listener.gpio.ABSGPIChangeEvent;
import com.jalrovik.listener.gpio.ABSGPIChangeListener;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;
import com.jalrovik.utils.MessageUtils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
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
 * LLRP endpoint for a single reader. It connects, configures one ROSpec under the fixed ROSPEC_ID,
 * tracks keepalives, and forwards tag reads and GPI changes to the registered listeners.
 */
public class UHFReader implements LLRPEndpoint {

    public static final String ABSLLRP = "ABS.LLRP - ";
    private static final int VENDOR_DORDAVO   = 25882;
    private static final int ROSPEC_ID       = 123;
    private static final int EPC_96_MAX_LENGTH = 24;
    private static final char CHAR_FILL        = '0';
    private static final int KEEPALIVE_PERIODIC_TRIGGER_VALUE = 3000;
    private static final int MISSED_KEEPALIVE_THRESHOLD = 3;

    public static final int CONTROLLED_BY_KEYBOARD = 0;
    public static final int CONTROLLED_BY_LOW_DUTY_CYCLE = 1;
    public static final int CONTROLLED_BY_SENSOR = 2;

    public static final int NO_LDC_EMPTY_FIELD_TIMEOUT = 0;
    public static final int NO_LDC_FIELD_PING_INTERVAL = 0;

    private static final short TAG_POPULATION = 32;
    private static final int TAG_DURATION = 0;

    private static final String EPC_96_NAME = new EPC_96().getName();
    private static final String EPC_DATA_NAME = new EPCData().getName();

    private static final int MAX_NO_RETRIES = 3;
    private static final long TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN = 5_000L;

    private ABSLLRPConnector reader;

    private int timeoutMilliSeconds = 1_000;

    //records the exact time of the last keepalive from the reader
    private LocalDateTime keepAliveTime;

    //records the exact time of the last successful barcode scanning
    private LocalDateTime receiveBarcodeTime;

    private AtomicBoolean markedForEstablishConnection = new AtomicBoolean(false);

    //records the uptime of the reader in seconds
    private AtomicLong uptimeSecondsAtReaderStartup = new AtomicLong(0);

    //the service that runs the connection monitor task
    private ScheduledExecutorService connectionMonitoringExecutorService;

    //the service that runs the uptime checker task
    private ScheduledExecutorService uptimeSecondsCheckerExecutorService;

    private UHFReaderConfiguration uhfReaderConfiguration;

    private List<UHFTagFilter> uhfTagFilters;

    private final List<ABSGPIChangeListener> gpiChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ABSUHFReaderBarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    private ABSUHFReaderConnectionStatusListener connectionStatusListener;
    private ConnectionMonitoringTaskUHFReader connectionMonitoringTask;
    private UptimeSecondsCheckerTask  uptimeSecondsCheckerTask;

    protected Logger logger = LogManager.getLogger(UHFReader.class);

    public UHFReader() {}

    /**
     * Returns an Antenna configuration for a single antenna.
     * 
     * @param antennaID
     * @param txChannelIndex
     * @param txHopTableID
     * @param txPower
     * @param receiverSensitivity
     * @param airProtocolInventoryCommandSettings
     * @return AntennaConfiguration.
     */
    private AntennaConfiguration createAntennaConfiguration(UnsignedShort antennaID, UnsignedShort txChannelIndex,
            UnsignedShort txHopTableID, UnsignedShort txPower, UnsignedShort receiverSensitivity,
            C1G2InventoryCommand airProtocolInventoryCommandSettings) {
        AntennaConfiguration conf = new AntennaConfiguration();
        conf.setAntennaID(antennaID);
        conf.addToAirProtocolInventoryCommandSettingsList(airProtocolInventoryCommandSettings);
        RFTransmitter rFTransmitter = createRFTransmitter(txChannelIndex, txHopTableID, txPower);
        conf.setRFTransmitter(rFTransmitter);
        // A sensitivity index of 1 adds no RFReceiver parameter to the antenna configuration. Any
        // other value is sent as given.
        if (receiverSensitivity.intValue() != 1) {
            RFReceiver rFReceiver = createRFReceiver(receiverSensitivity);
            conf.setRFReceiver(rFReceiver);
        }
        return conf;
    }

    /**
     * Returns a RF Receiver Settings object for inclusion in an Antenna
     * Configuration.
     * 
     * @param receiverSensitivity
     * @return RFReceiver
     */
    private RFReceiver createRFReceiver(UnsignedShort receiverSensitivity) {
        RFReceiver rFReceiver = new RFReceiver();
        rFReceiver.setReceiverSensitivity(receiverSensitivity);
        return rFReceiver;
    }

    /**
     * Returns an RF Transmitter Settings object.
     * 
     * @param txChannelIndex
     * @param txHopTableID
     * @param txPower
     * @return RFTransmitter.
     */
    private RFTransmitter createRFTransmitter(UnsignedShort txChannelIndex, UnsignedShort txHopTableID,
            UnsignedShort txPower) {
        RFTransmitter rFTransmitter = new RFTransmitter();
        rFTransmitter.setChannelIndex(txChannelIndex);
        rFTransmitter.setHopTableID(txHopTableID);
        rFTransmitter.setTransmitPower(txPower);
        return rFTransmitter;
    }

    /**
     * Builds the ROSpec for the interaction with the reader.
     * 
     * @return ROSpec.
     */
    private ROSpec buildROSpec() {
        // Without a configuration, the default AISpec covering all antennas is used.
        return buildROSpec(null, TAG_POPULATION, TAG_DURATION);
    }

    /**
     * Builds the ROSpec for the interaction with the reader.
     * 
     * @param uhfReaderConfiguration
     *            instance of the UHFReaderConfiguration
     * @return ROSpec.
     */
    private ROSpec buildROSpec(UHFReaderConfiguration uhfReaderConfiguration, short tagPopulation, int tagDuration) {
        ROSpec roSpec = new ROSpec();
        roSpec.setPriority(new UnsignedByte(0));
        roSpec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        roSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));

        //Create boundry spec
        ROBoundarySpec roBoundarySpec = createRoBoundarySpec();
        roSpec.setROBoundarySpec(roBoundarySpec);

        AISpec aiSpec = uhfReaderConfiguration == null ? createAiSpec()
                : createAiSpec(uhfReaderConfiguration, tagPopulation, tagDuration);
        roSpec.addToSpecParameterList(aiSpec);

        // Set up report spec
        ROReportSpec roReportSpec = createRoReportSpec();

        // Select the tag report content and add it to the ROReportSpec
        TagReportContentSelector reportContent = createTagReportContentSelector();
        roReportSpec.setTagReportContentSelector(reportContent);

        roSpec.setROReportSpec(roReportSpec);

        return roSpec;
    }

    /**
     * Returns a ROReport Spec.
     * 
     * @return ROReportSpec.
     */
    private ROReportSpec createRoReportSpec() {
        ROReportSpec roReportSpec = new ROReportSpec();
        roReportSpec.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        // With N = 1, a report goes out for every single tag seen, and another at the end of the
        // ROSpec.
        roReportSpec.setN(new UnsignedShort(1));
        return roReportSpec;
    }

    /**
     * Creates a RoBoundarySpec spec.
     * 
     * @return RoBoundarySpec.
     */
    private ROBoundarySpec createRoBoundarySpec() {
        ROBoundarySpec roBoundarySpec = new ROBoundarySpec();

        // Set up ROSpec start trigger - configured for nothing, since we
        // triggered the start in LLRP.
        ROSpecStartTrigger startTrig = new ROSpecStartTrigger();
        // A Null start trigger means the ROSpec starts only on START_ROSPEC, which
        // enableAndStartROSpec sends.
        startTrig.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Null));
        roBoundarySpec.setROSpecStartTrigger(startTrig);

        // Set up the duration trigger - run until stop message is received
        // from LLRP
        ROSpecStopTrigger stopTrig = new ROSpecStopTrigger();
        // A Null stop trigger with duration 0 keeps the ROSpec running until STOP_ROSPEC arrives.
        stopTrig.setDurationTriggerValue(new UnsignedInteger(0));
        stopTrig.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        roBoundarySpec.setROSpecStopTrigger(stopTrig);
        return roBoundarySpec;
    }

    /**
     * Creates the tag report content selector.
     * 
     * @return TagReportContentSelector.
     */
    private TagReportContentSelector createTagReportContentSelector() {
        TagReportContentSelector reportContent = new TagReportContentSelector();
        // Peak RSSI must stay enabled, because receiveBarcodeEvent reads it from every tag report.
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
     * Sends a message to the reader to enable Dordavo extensions. Without enabling
     * these extensions the reader will not accept the Dordavo custom parameters.
     * 
     * @throws TimeoutException
     */
    private DORDAVO_ENABLE_EXTENSIONS_RESPONSE enableDordavoExt() throws TimeoutException {
        DORDAVO_ENABLE_EXTENSIONS_RESPONSE response = null;
        DORDAVO_ENABLE_EXTENSIONS message = new DORDAVO_ENABLE_EXTENSIONS();
        BitList data = new BitList(3);
        for (int i = 0; i < 3; i++) {
            // All three version bits are cleared first, then only bit index 2 is set.
            data.clear(i);
        }
        data.set(2);
        message.setVersion(data);
        response = (DORDAVO_ENABLE_EXTENSIONS_RESPONSE) reader.transact(message, timeoutMilliSeconds);
        if (response != null) {
            logResponse(response.getLLRPStatus(), "enabling Dordavo Extension.");
        }
        return response;
    }

    /**
     * Creates a default layer for the inventory request spec.
     * 
     * @return AISpec.
     */
    private AISpec createAiSpec() {
        AISpec aispec = new AISpec();
        AISpecStopTrigger aiStopTrigger = createAISpecStopTrigger();

        aispec.setAISpecStopTrigger(aiStopTrigger);
        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        // Antenna ID 0 addresses all antennas of the reader. This default spec carries no antenna
        // configuration and no Dordavo parameters.
        antennaIDs.add(new UnsignedShort(0));
        aispec.setAntennaIDs(antennaIDs);

        InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(1));
        aispec.addToInventoryParameterSpecList(inventoryParam);
        return aispec;
    }

    /**
     * Creates the inventory request spec from the reader configuration, including
     * the configuration of every active antenna.
     * 
     * @return AISpec.
     */
    private AISpec createAiSpec(UHFReaderConfiguration uhfReaderConfiguration, short tagPopulation, int tagTransitTime) {
        InventoryParameterSpec inventoryParam = new InventoryParameterSpec();
        inventoryParam.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        // The configured spec uses ROSPEC_ID as its InventoryParameterSpecID, whereas the default
        // spec uses 1.
        inventoryParam.setInventoryParameterSpecID(new UnsignedShort(ROSPEC_ID));
        // Add Dordavo custom parameter if need search mode, frequency hopping
        // parameters or LDC mode
        long brandNumber = uhfReaderConfiguration.getBrandNumber();
        C1G2InventoryCommand invCmd = new C1G2InventoryCommand();
        invCmd.setTagInventoryStateAware(new Bit(false));
        C1G2RFControl rfControl = new C1G2RFControl();
        rfControl.setModeIndex(new UnsignedShort(uhfReaderConfiguration.getReaderMode()));
        rfControl.setTari(new UnsignedShort(0));
        invCmd.setC1G2RFControl(rfControl);
        C1G2SingulationControl c1g2SingCtrl = createC1G2SingulationControl(uhfReaderConfiguration, tagPopulation,
                tagTransitTime);
        invCmd.setC1G2SingulationControl(c1g2SingCtrl);
        // Dordavo custom parameters are added only when the brand number equals VENDOR_DORDAVO.
        if (brandNumber == VENDOR_DORDAVO) {
            invCmd.addToCustomList(getDordavoInventorySearchModeFromConfiguration(uhfReaderConfiguration));
            DordavoFixedFrequencyList freqList = new DordavoFixedFrequencyList();
            UnsignedShortArray array = new UnsignedShortArray();
            boolean regionAllowsFreqList = uhfReaderConfiguration.getRegion().isDisableFixedFreqMode();
            // When the region flag is set, freqAutoSet 2 sends fixed-frequency mode 2 with the
            // active channels (one-based), and any other value sends mode 1 with an empty list.
            // When the flag is clear, mode 0 with an empty list is sent. addROSpec's retry can
            // flip this flag.
            if (regionAllowsFreqList) {
                if (uhfReaderConfiguration.getFreqAutoSet() == 2) {
                    freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(2));
                    if (uhfReaderConfiguration.getUhfFrequencies() != null) {
                        uhfReaderConfiguration.getUhfFrequencies().stream().filter(UHFFrequency::isActive)
                                .map(uhfFrequency -> new UnsignedShort(1 + uhfFrequency.getChannelIndex()))
                                .forEach(array::add);
                    }
                } else {
                    freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(1));
                }
            } else {
                freqList.setFixedFrequencyMode(new DordavoFixedFrequencyMode(0));
            }
            freqList.setChannelList(array);
            invCmd.addToCustomList(freqList);
            DordavoLowDutyCycle cycle = createDordavoLowDutyCycle(uhfReaderConfiguration);
            invCmd.addToCustomList(cycle);
        }

        List<UHFFrequency> freqs = uhfReaderConfiguration.getUhfFrequencies();
        UnsignedShort txHopTableID;
        UnsignedShort txChannelIndex;
        if ((freqs == null) || freqs.isEmpty()) {
            txHopTableID = new UnsignedShort(0);
            txChannelIndex = new UnsignedShort(1);
        } else {
            // Every antenna gets the hop table and channel of the first list entry, whether or not
            // that entry is active. Channel indexes are zero-based in the configuration and
            // one-based on the wire, so channelIndex 0 is sent as 1. Without frequencies, hop
            // table 0 and channel 1 are used.
            txHopTableID = new UnsignedShort(freqs.get(0).getHopTableID());
            txChannelIndex = new UnsignedShort(1 + freqs.get(0).getChannelIndex());
        }
        List<UHFAntenna> antennaConfigurations = uhfReaderConfiguration.getUhfAntennas();
        if (antennaConfigurations == null) {
            antennaConfigurations = new ArrayList<>();
        }
        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        // Inactive antennas are left out of both the AISpec antenna ID list and the configuration
        // list. A null or all-inactive list yields an AISpec with no antenna IDs. All antenna
        // configurations share the same invCmd instance.
        for (UHFAntenna aCfg : antennaConfigurations) {
            if (!aCfg.isActive()) {
                continue;
            }

            UnsignedShort txPower = new UnsignedShort(aCfg.getTxPowerIndex());
            UnsignedShort receiverSensitivity = new UnsignedShort(aCfg.getRxSensitivityIndex());
            UnsignedShort antennaId = new UnsignedShort(aCfg.getAntennaNumber());
            antennaIDs.add(antennaId);
            AntennaConfiguration antennaConfig = createAntennaConfiguration(antennaId, txChannelIndex, txHopTableID,
                    txPower, receiverSensitivity, invCmd);
            inventoryParam.addToAntennaConfigurationList(antennaConfig);
        }

        AISpec aispec = new AISpec();
        aispec.setAntennaIDs(antennaIDs);
        AISpecStopTrigger aISpecStopTrigger = createAISpecStopTrigger();
        aispec.setAISpecStopTrigger(aISpecStopTrigger);
        aispec.addToInventoryParameterSpecList(inventoryParam);
        return aispec;
    }

    /**
     * Depending on the received parameters a proper set of search parameter is
     * generated for the reader.
     * 
     * @param uhfReaderConfiguration
     *            instance of UHFReaderConfiguration
     * @return DordavoInventorySearchMode.
     */
    private DordavoInventorySearchMode getDordavoInventorySearchModeFromConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        DordavoInventorySearchMode searchMode = new DordavoInventorySearchMode();
        switch (uhfReaderConfiguration.getSearchMode()) {
            case 1:
                searchMode.setInventorySearchMode(new DordavoInventorySearchType(1));
                break;
            case 2:
                searchMode.setInventorySearchMode(new DordavoInventorySearchType(2));
                break;
            case 3:
                searchMode.setInventorySearchMode(new DordavoInventorySearchType(3));
                break;
            default:
                // Search mode values other than 1, 2 and 3 fall back to 0.
                searchMode.setInventorySearchMode(new DordavoInventorySearchType(0));
                break;
        }
        return searchMode;
    }

    /**
     * Returns the spec stop trigger that enables the reader to report with no
     * constraints.
     * 
     * @return AISpecStopTrigger.
     */
    private AISpecStopTrigger createAISpecStopTrigger() {
        AISpecStopTrigger aISpecStopTrigger = new AISpecStopTrigger();
        // A Null stop trigger keeps the AISpec running for as long as its ROSpec runs.
        aISpecStopTrigger.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aISpecStopTrigger.setDurationTrigger(new UnsignedInteger(0));
        return aISpecStopTrigger;
    }

    /**
     * Returns the low duty cycle object.
     * 
     * @param uhfReaderConfiguration
     *            instance of UHFReaderConfiguration
     * @return the low duty cycle configuration.
     */
    private DordavoLowDutyCycle createDordavoLowDutyCycle(UHFReaderConfiguration uhfReaderConfiguration) {
        DordavoLowDutyCycle cycle = new DordavoLowDutyCycle();
        // Low duty cycle is on only when start/stop control is CONTROLLED_BY_LOW_DUTY_CYCLE.
        // Otherwise mode 0 is sent with both timings 0, and the configured values are ignored.
        boolean isControlledByLowDutyCycle = uhfReaderConfiguration.getReaderStartStopControl() == CONTROLLED_BY_LOW_DUTY_CYCLE;
        cycle.setLowDutyCycleMode(new DordavoLowDutyCycleMode(isControlledByLowDutyCycle ? 1 : 0));
        cycle.setEmptyFieldTimeout(new UnsignedShort(isControlledByLowDutyCycle ? (int) uhfReaderConfiguration.getLdcEmptyFieldTimeout() : NO_LDC_EMPTY_FIELD_TIMEOUT));
        cycle.setFieldPingInterval(new UnsignedShort(isControlledByLowDutyCycle ? (int) uhfReaderConfiguration.getLdcFieldPingInterval() : NO_LDC_FIELD_PING_INTERVAL));
        return cycle;
    }

    /**
     * Returns a singualtion control object for the inventory request spec.
     * 
     * @param uhfReaderConfiguration
     *            instance of UHFReaderConfiguration
     * @return C1G2SingulationControl.
     */
    private C1G2SingulationControl createC1G2SingulationControl(UHFReaderConfiguration uhfReaderConfiguration,
            short tagPopulation, int tagTransitTime) {
        C1G2SingulationControl c1g2SingCtrl = new C1G2SingulationControl();
        TwoBitField session = createTwoBitFieldSession(uhfReaderConfiguration);
        c1g2SingCtrl.setSession(session);
        c1g2SingCtrl.setTagPopulation(new UnsignedShort(tagPopulation));
        c1g2SingCtrl.setTagTransitTime(new UnsignedInteger(tagTransitTime));
        return c1g2SingCtrl;
    }

    /**
     * Creates the two bit field session.
     * 
     * @param uhfReaderConfiguration
     *            instance of UHFReaderConfiguration
     * @return the two bit field session.
     */
    private TwoBitField createTwoBitFieldSession(UHFReaderConfiguration uhfReaderConfiguration) {
        TwoBitField session = new TwoBitField();
        switch (uhfReaderConfiguration.getSessionNumber()) {
            case 1:
                session.clear(0);
                session.set(1);
                break;
            case 2:
                session.set(0);
                session.clear(1);
                break;
            case 3:
                session.set(0);
                session.set(1);
                break;
            default:
                // Session numbers other than 1 to 3, including 0, clear both bits.
                session.clear(0);
                session.clear(1);
                break;
        }
        return session;
    }

    /**
     * Sets the Reader config to enable GPI events.
     * 
     * @throws TimeoutException
     */
    private void enableGPI(long brandNumber) throws TimeoutException {
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        List<GPIPortCurrentState> list = new ArrayList<>();
        GPIPortCurrentState[] gpiState = new GPIPortCurrentState[4];
        // Ports 1 to 4 are all enabled, each with initial state Low.
        for (int i = 0; i < 4; i++) {
            gpiState[i] = new GPIPortCurrentState();
            gpiState[i].setGPIPortNum(new UnsignedShort(i + 1));
            gpiState[i].setConfig(new Bit(true));
            gpiState[i].setState(new GPIPortState(GPIPortState.Low));
            list.add(gpiState[i]);
        }
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setGPIPortCurrentStateList(list);

        if (brandNumber == VENDOR_DORDAVO) {
            // Debounce config for GPI ports 1 and 2
            DordavoGPIDebounceConfiguration debounceConfig = new DordavoGPIDebounceConfiguration();
            // Debounce applies only to ports 1 and 2, at 20 ms each; ports 3 and 4 get none.
            debounceConfig.setGPIPortNum(new UnsignedShort(1));
            debounceConfig.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfig);
            debounceConfig = new DordavoGPIDebounceConfiguration();
            debounceConfig.setGPIPortNum(new UnsignedShort(2));
            debounceConfig.setGPIDebounceTimerMSec(new UnsignedInteger(20));
            readerConfig.addToCustomList(debounceConfig);
        }
        // Uses a fixed 2000 ms timeout rather than timeoutMilliSeconds. A null reply is ignored.
        SET_READER_CONFIG_RESPONSE response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, 2_000L);
        if (response == null) {
            return;
        }
        logResponse(response.getLLRPStatus(), "enabled GPIs.");
    }

    /**
     * Configure link monitoring. Sets the link monitor mode to enabled and sets
     * the link down threshold.
     * 
     * @throws TimeoutException
     */
    private void enableLinkMonitorConfiguration() throws TimeoutException {
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));
        DordavoLinkMonitorConfiguration dordavoLinkMonitorConfiguration = new DordavoLinkMonitorConfiguration();
        dordavoLinkMonitorConfiguration.setLinkMonitorMode(new DordavoLinkMonitorMode(1));
        dordavoLinkMonitorConfiguration.setLinkDownThreshold(new UnsignedShort(3));
        readerConfig.addToCustomList(dordavoLinkMonitorConfiguration);
        reader.transact(readerConfig, timeoutMilliSeconds);
    }

    /**
     * Sets the Reader config to deafult factory configuration.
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
     * Enbale Events and Reports
     */
    private void enableGPIEvents() {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));
            EventsAndReports eAndR = new EventsAndReports();
            // With HoldEventsAndReportsUponReconnect set, the reader holds events and reports
            // after a reconnect until it receives ENABLE_EVENTS_AND_REPORTS, which
            // sendEnableEventsAndReportsMessage sends.
            eAndR.setHoldEventsAndReportsUponReconnect(new Bit(true));
            readerConfig.setEventsAndReports(eAndR);
            ReaderEventNotificationSpec readerEventNotificationSpec = new ReaderEventNotificationSpec();
            EventNotificationState eventNotificationState = new EventNotificationState();
            eventNotificationState.setEventType(new NotificationEventType(NotificationEventType.GPI_Event));
            eventNotificationState.setNotificationState(new Bit(true));
            readerEventNotificationSpec.addToEventNotificationStateList(eventNotificationState);
            readerConfig.setReaderEventNotificationSpec(readerEventNotificationSpec);
            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;
            logResponse(response.getLLRPStatus(), "Restore configuration to factory defaults.");

        } catch (Exception e) {
            logger.debug("{} Error Restore configuration to factory defaults: {}", ABSLLRP, e.getMessage());
        }
    }

    /**
     * Sets the Reader config to keep-alive specs enable
     */
    private void enableKeepAliveSpec() {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));
            KeepaliveSpec keepaliveSpec = new KeepaliveSpec();
            KeepaliveTriggerType keepaliveTriggerType = new KeepaliveTriggerType();
            keepaliveTriggerType.set(KeepaliveTriggerType.Periodic);
            keepaliveSpec.setKeepaliveTriggerType(keepaliveTriggerType);
            // isReaderConnected derives its 9000 ms window from this same constant, so changing
            // the period changes that window too.
            keepaliveSpec.setPeriodicTriggerValue(new UnsignedInteger(KEEPALIVE_PERIODIC_TRIGGER_VALUE)); // every 3s
            readerConfig.setKeepaliveSpec(keepaliveSpec);
            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;
            logResponse(response.getLLRPStatus(), "enabled keep alive specs.");

        } catch (Exception e) {
            logger.debug("{} Error enabling keep alive specs: {}", ABSLLRP, e.getMessage());
        }
    }

    /**
     * sends a discovery request to the reader to discover it's configuration.
     */
    public GET_READER_CONFIG_RESPONSE discoverReaderConfig() throws TimeoutException {
        GET_READER_CONFIG_RESPONSE response = null;
        try {
            GET_READER_CONFIG readerConfig = new GET_READER_CONFIG();
            // Antenna and port numbers 0 address all antennas and ports.
            readerConfig.setRequestedData(new GetReaderConfigRequestedData(GetReaderConfigRequestedData.All));
            readerConfig.setAntennaID(new UnsignedShort(0));
            readerConfig.setGPIPortNum(new UnsignedShort(0));
            readerConfig.setGPOPortNum(new UnsignedShort(0));
            response = (GET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return response;
            logResponse(response.getLLRPStatus(), "Discovered Reader Configuration.");

        } catch (TimeoutException e) {
            //break the connection
            disconnect();
            //and rethrow exception
            throw e;
        }

        return response;
    }

    /**
     * Sends a discovery request to the reader to discover the reader capabilities.
     * 
     * @throws TimeoutException
     */
    public GET_READER_CAPABILITIES_RESPONSE discoverReaderCapabilities() throws TimeoutException {

        GET_READER_CAPABILITIES_RESPONSE response = null;
        GET_READER_CAPABILITIES readCap = new GET_READER_CAPABILITIES();
        GetReaderCapabilitiesRequestedData capData = new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.All);
        readCap.setRequestedData(capData);
        response = (GET_READER_CAPABILITIES_RESPONSE) reader.transact(readCap, timeoutMilliSeconds);

        if (response == null) {
            return response;
        }
        logResponse(response.getLLRPStatus(), "Discovered Reader Capabilities.");

        return response;
    }

    /**
     * Sends a message to the LLRP reader to add a ROSpec. See backer method for
     * exceptions.
     */
    private ROSpec addROSpec() throws TimeoutException {
        try {
            return addROSpecFailover();
        } catch (Exception e) {
            //Retry with the fixed frequency mode toggled
            if (uhfReaderConfiguration != null) {
                uhfReaderConfiguration.getRegion().setDisableFixedFreqMode(!uhfReaderConfiguration.getRegion().isDisableFixedFreqMode());
            }
            return addROSpecFailover();
        }
    }

    private ROSpec addROSpecFailover() throws TimeoutException {
        ROSpec roSpec = null;
        if (uhfReaderConfiguration != null) {
            roSpec = buildROSpec(uhfReaderConfiguration, TAG_POPULATION, TAG_DURATION);
        } else {
            roSpec = buildROSpec();
        }
        ADD_ROSPEC roSpecMsg = new ADD_ROSPEC();
        roSpecMsg.setROSpec(roSpec);
        ADD_ROSPEC_RESPONSE response = (ADD_ROSPEC_RESPONSE) reader.transact(roSpecMsg, timeoutMilliSeconds);

        LLRPStatus status = response.getLLRPStatus();
        logResponse(status, "added ROSpec.");
        // A non-success status is thrown as TimeoutException. addROSpec catches it for its retry,
        // and tryToConnectToUHFReader counts it as a failed attempt.
        if (!new StatusCode(StatusCode.M_Success).equals(status.getStatusCode())) {
            throw new TimeoutException("Error adding Reader Operation Specification! " + status.getErrorDescription().toString());
        }
        return roSpec;
    }

    /**
     * Sends a message to the LLRP reader to enable a ROSpec. See backer method for
     * exceptions.
     */
    public void enableROSpec() throws TimeoutException {
        ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
        enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(enable, timeoutMilliSeconds);

    }

    /**
     * Sends a message to the LLRP reader to start a ROSpec. See backer method for
     * exceptions.
     */
    public void startROSpec() throws TimeoutException {
        START_ROSPEC start = new START_ROSPEC();
        start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(start, timeoutMilliSeconds);
    }

    /**
     * Sends a message to the LLRP reader to stop and disable a ROSpec. See backer
     * method for exceptions.
     */
    public void disableAndStopROSpec() throws TimeoutException {
        stopROSpec();
        disableROSpec();
    }

    /**
     * Sends a message to the LLRP reader to disable a ROSpec. See backer method for
     * exceptions.
     */
    private void disableROSpec() throws TimeoutException {
        DISABLE_ROSPEC disable = new DISABLE_ROSPEC();
        disable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(disable, timeoutMilliSeconds);
    }

    /**
     * Sends a message to the LLRP reader to stop a ROSpec. See backer method for
     * exceptions.
     */
    public void stopROSpec() throws TimeoutException {
        STOP_ROSPEC stop = new STOP_ROSPEC();
        stop.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        reader.transact(stop, timeoutMilliSeconds);
    }

    /**
     * Sends a message to the LLRP reader to close the reader connection.
     */
    public void closeReaderConnection() throws TimeoutException {
        CLOSE_CONNECTION closeConnection = new CLOSE_CONNECTION();
        reader.transact(closeConnection, timeoutMilliSeconds);
    }

    /**
     * Set the state of the GPO ports.
     * 
     * @param portNum
     *          the GPO port numbers to set.
     * @param state
     *          the state to set on the given ports; the other ports are set to false.
     */
    public void setGPOState(List<Integer> portNum, boolean state) {
        SET_READER_CONFIG_RESPONSE response = null;
        try {
            SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
            readerConfig.setResetToFactoryDefault(new Bit(false));
            List<GPOWriteData> writeDataListUP = new ArrayList<>(4);
            // All four GPO ports are written on every call. Ports in portNum get the given state
            // and all others go low. For example, portNum [2] with true sets port 2 high and ports
            // 1, 3 and 4 low, while state false drives all four low. Errors are only logged.
            for (int i = 1; i <= 4; i++) {
                GPOWriteData writeDataUP = new GPOWriteData();
                writeDataUP.setGPOPortNumber(new UnsignedShort(i));
                writeDataUP.setGPOData(new Bit(portNum.contains(i) && state));
                writeDataListUP.add(writeDataUP);
            }
            readerConfig.setGPOWriteDataList(writeDataListUP);
            response = (SET_READER_CONFIG_RESPONSE) reader.transact(readerConfig, timeoutMilliSeconds);
            if (response == null) return;
            logResponse(response.getLLRPStatus(), " set GPO port = " + portNum + ", state = " + state + ".");

        } catch (Exception e) {
            logger.debug("{} Reader {}:{} -> error setting GPO port {}, state = {} {}", ABSLLRP, reader.getHost(), reader.getPort(), portNum, state, (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    /**
     * Deletes all ROSpecs.
     * 
     * @throws TimeoutException
     */
    private synchronized void deleteROSpecs() throws TimeoutException {
        DELETE_ROSPEC del = new DELETE_ROSPEC();
        // Under LLRP, ROSpec ID 0 addresses all ROSpecs.
        del.setROSpecID(new UnsignedInteger(0));
        reader.transact(del, timeoutMilliSeconds);
    }

    /**
     * Deletes all AccessSpecs.
     * 
     * @throws TimeoutException
     */
    private synchronized void deleteAccessSpecs() throws TimeoutException {
        DELETE_ACCESSSPEC del = new DELETE_ACCESSSPEC();
        // Under LLRP, AccessSpec ID 0 addresses all AccessSpecs.
        del.setAccessSpecID(new UnsignedInteger(0));
        reader.transact(del, timeoutMilliSeconds);
    }

    /**
     * Connects to the reader at the specified hostname and port.
     * 
     * @param hostname
     *          The hostname or IP of the LLRP reader.
     * @param port
     *          LLRP port
     * @throws LLRPConnectionAttemptFailedException
     */
    private void connect(String hostname, int port) throws LLRPConnectionAttemptFailedException {
        // A new connector is created on every connect, using the timeout value current at that
        // moment.
        reader = new ABSLLRPConnector(this, hostname, port, timeoutMilliSeconds);
        reader.connect(timeoutMilliSeconds);
        // Seeding keepAliveTime here makes isReaderConnected report true for the first 9000 ms,
        // before the reader has sent any keepalive.
        keepAliveTime = LocalDateTime.now();
    }

    /**
     * Disconnects from the current reader.
     */
    private void disconnect() {
        if (reader != null) {
            reader.disconnect();
        }
    }

    /**
     * This method will clear [barcode, gpio] listener list from old listeners.
     */
    public void clearListenersList() {
        clearGPIOListener();
        clearBarcodesListener();
    }

    /**
     * This method will clear gpioIO listener list from old listeners.
     */
    private void clearGPIOListener() {
        gpiChangeListeners.clear();
    }

    /**
     * This method will clear barcodes listener list from old listeners.
     */
    private void clearBarcodesListener() {
        barcodeListeners.clear();
    }

    /**
     * This method will reconnect the reader using the configured address.
     *
     * @throws LLRPConnectionAttemptFailedException
     */
    public void reconnectReader() throws LLRPConnectionAttemptFailedException {
        connect(uhfReaderConfiguration.getIpAddress(), uhfReaderConfiguration.getPortNumber());
    }

    /**
     * A helper method that connects and configures the reader.
     * 
     * @param hostname
     *          the hostname of the reader.
     * @throws LLRPConnectionAttemptFailedException
     * @throws TimeoutException
     */
    public void run(String hostname, int port) throws LLRPConnectionAttemptFailedException, TimeoutException {
        // An existing connection is dropped before a new connector replaces it.
        if (reader != null && reader.isConnected()) {
            disconnect();
        }
        connect(hostname, port);
        configureReader();
    }

    /**
     * Configures the Reader
     *
     * @throws TimeoutException
     */
    public void configureReader() throws TimeoutException {
        // Deleting all ROSpecs and AccessSpecs first clears anything left on the reader, so
        // ADD_ROSPEC with the fixed ROSPEC_ID does not clash with a leftover spec.
        deleteROSpecs();
        deleteAccessSpecs();

        // The factory reset runs before the GPI event, keepalive and GPI settings, because a later
        // reset would wipe them. Its failures are only logged.
        restoreFactoryDefaultConfiguration();
        enableGPIEvents();
        enableKeepAliveSpec();
        GET_READER_CAPABILITIES_RESPONSE responseCapab = discoverReaderCapabilities();

        long brand = -1;
        // Dordavo extensions are enabled before enableGPI and addROSpec, which add Dordavo custom
        // parameters when the brand matches. Other readers pass brand -1 and get no custom
        // parameters there.
        long uhfReaderBrandNumber = extractUhfReaderBrandNumber(responseCapab);
        if (uhfReaderBrandNumber == VENDOR_DORDAVO) {
            brand = uhfReaderBrandNumber;
            enableDordavoExt();
        }
        enableGPI(brand);
        // This is sent regardless of the detected brand. Its reply status is not checked; only a
        // timeout stops configuration here.
        enableLinkMonitorConfiguration();
        ROSpec roSpec = addROSpec();
        enableAndStartROSpec();
        setReaderConfig(roSpec);
    }

    /**
     * method that set the reader config.
     * 
     * @param roSpec
     *          instance of ROSpec
     */
    private void setReaderConfig(ROSpec roSpec) {
        // Every spec parameter is cast to AISpec. This holds because buildROSpec adds only an
        // AISpec; adding any other spec parameter type to the ROSpec would make the cast throw
        // ClassCastException.
        roSpec.getSpecParameterList().stream().forEach(specParameter -> ((AISpec) specParameter).getInventoryParameterSpecList().stream().forEach(this::configReader));
    }

    private void configReader(InventoryParameterSpec inventoryParameterSpec) {
        // Resends the antenna configurations of the running ROSpec as reader configuration. A
        // timeout is only logged, so configureReader still completes.
        SET_READER_CONFIG readerConfig = new SET_READER_CONFIG();
        readerConfig.setResetToFactoryDefault(new Bit(false));
        readerConfig.setAntennaConfigurationList(inventoryParameterSpec.getAntennaConfigurationList());

        try {
            reader.transact(readerConfig, timeoutMilliSeconds);
        } catch (TimeoutException e) {
            logger.debug("transact() operation with reader timed out while configReader()!");
        }
    }

    /**
     * Enable and start ROSpec
     * 
     * @throws TimeoutException
     */
    public void enableAndStartROSpec() throws TimeoutException {
        enableROSpec();
        startROSpec();
    }

    /**
     * Deletes the ROSpecs and AccessSpecs, then disconnects from the reader.
     * 
     * @throws TimeoutException
     */
    public void stop() throws TimeoutException {
        // Specs are deleted only over a live connection; disconnect runs either way.
        try {
            if (reader != null && reader.isConnected()) {
                deleteROSpecs();
                deleteAccessSpecs();
            }
        } finally {
            disconnect();
        }
    }

    private long extractUhfReaderBrandNumber(GET_READER_CAPABILITIES_RESPONSE responseCapab) {
        int brandNumber = -1;
        // The manufacturer number from the capabilities is what gets compared to VENDOR_DORDAVO.
        // Missing capabilities give -1, so no Dordavo path is taken.
        if (responseCapab != null && responseCapab.getGeneralDeviceCapabilities() != null && responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName() != null) {
            brandNumber = responseCapab.getGeneralDeviceCapabilities().getDeviceManufacturerName().intValue();
        }
        return brandNumber;
    }

    /**
     * Handles the error. Logs the error message.
     */
    @Override
    public void errorOccured(String errorMessage) {

        logger.debug("Reader {}:{} -> {} error occurred. Error message: {}", reader.getHost(), reader.getPort(), ABSLLRP, errorMessage);
    }

    /**
     * Handles the message.
     */
    @Override
    public void messageReceived(LLRPMessage message) {

        // The checks are independent, but a given message type matches at most one of them.
        if (message instanceof KEEPALIVE) {
            handleKeepAliveMsg(message.getMessageID());
        }

        if (message.getTypeNum() == READER_EVENT_NOTIFICATION.TYPENUM) {
            receiveReaderEventNotification(message);
        }

        if (message.getTypeNum() == RO_ACCESS_REPORT.TYPENUM) {
            receiveBarcodeEvent(message);
        }
    }

    private void handleKeepAliveMsg(UnsignedInteger messageID) {
        // The acknowledgement reuses the keepalive's message ID, and receiving the keepalive
        // refreshes the connection window.
        keepAliveTime = LocalDateTime.now();
        KEEPALIVE_ACK keepAliveAck = new KEEPALIVE_ACK();
        keepAliveAck.setMessageID(messageID);
        reader.send(keepAliveAck);
    }

    public boolean isReaderConnected() {
        if (keepAliveTime == null) {
            return false;
        }

        // With a 3000 ms keepalive period and a threshold of 3, the reader counts as connected
        // until 9000 ms pass without a keepalive. Before the first connect, keepAliveTime is null
        // and this returns false.
        return ChronoUnit.MILLIS.between(keepAliveTime, LocalDateTime.now()) < KEEPALIVE_PERIODIC_TRIGGER_VALUE * MISSED_KEEPALIVE_THRESHOLD;
    }

    /**
     * Method record the scanned barcode event
     * 
     * @param message
     *          instance of LLRPMessage
     */
    private void receiveBarcodeEvent(LLRPMessage message) {
        RO_ACCESS_REPORT report = (RO_ACCESS_REPORT) message;
        List<TagReportData> tags = report.getTagReportDataList();
        String epcString;

        for (TagReportData tag : tags) {
            if (tag != null && tag.getEPCParameter() != null) {
                LLRPParameter epcp = (LLRPParameter) tag.getEPCParameter();
                epcString = getEPCString(epcp);
                // Barcodes are upper-cased before filtering and delivery, so filter prefixes are
                // matched against the upper-case form.
                String barcodeStr = String.valueOf(epcString).toUpperCase();

                // This depends on EnablePeakRSSI staying true in createTagReportContentSelector,
                // because the peak RSSI is read from every tag report.
                UniqueItem uniqueItem = new UniqueItem(barcodeStr, tag.getPeakRSSI().getPeakRSSI().toInteger().intValue());
                if (!isDeviceEventValid(uniqueItem)) {
                    continue;
                }
                receiveBarcode(uniqueItem);
            }
        }
    }

    /**
     * This method will check if the device event is valid
     * 
     * @param uniqueItem
     *          instance of UniqueItem
     * @return true if the UHF tag filters are empty, or if one of the
     *         UHFTagFilter.scanPrefixFilter matching the UniqueItem.barcode and the
     *         matchingEpc rssi diference is valid false otherwise
     */
    private boolean isDeviceEventValid(UniqueItem uniqueItem) {
        // A null or empty filter list accepts every tag. Once any filter exists, a tag that
        // matches none of them is dropped.
        if ((uhfTagFilters != null) && !uhfTagFilters.isEmpty()) {
            for (UHFTagFilter uhfTagFilter : uhfTagFilters) {
                // A tag passes when its barcode starts with the filter's prefix and its RSSI
                // offset minus the filter's offset is at least -80. The first matching filter
                // decides. For example, -55 minus 20 gives -75 and passes, while -65 minus 20
                // gives -85 and is rejected by that filter.
                if (uniqueItem.getBarcode().startsWith(uhfTagFilter.getScanPrefixFilter()) && (uniqueItem.getRssiOffset() - uhfTagFilter.getRssiOffset() >= -80.0)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void receiveReaderEventNotification(LLRPMessage message) {
        // Only GPI events are forwarded; all other notification data is ignored.
        if (((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent() != null) {
            ABSGPIChangeEvent event = new ABSGPIChangeEvent();
            event.setPort(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIPortNumber().intValue());
            event.setState(((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData().getGPIEvent().getGPIEvent().toBoolean());
            notifyGpiListeners(event);
        }
    }

    /**
     * Method returns the scanned EPC
     * 
     * @param epcp
     *          the parameter containing the EPC
     * @return String containing the barcode
     */
    private String getEPCString(LLRPParameter epcp) {
        String epcString = "";

        if (epcp.getName().equals(EPC_96_NAME)) {
            EPC_96 epc96 = (EPC_96) epcp;
            epcString = epc96.getEPC().toString();
            // EPC_96 values shorter than 24 characters are padded with '0' to 24, so a
            // 20-character value gains four '0' characters. EPCData values pass through unpadded,
            // and any other parameter type yields "".
            if (epcString.length() < EPC_96_MAX_LENGTH) {
                epcString = MessageUtils.leftPad(epcString, EPC_96_MAX_LENGTH, CHAR_FILL, false);
            }
        } else if (epcp.getName().equals(EPC_DATA_NAME)) {
            EPCData epcData = (EPCData) epcp;
            epcString = epcData.getEPC().toString();
        }

        return epcString;
    }

    private void receiveBarcode(UniqueItem uniqueItem) {
        receiveBarcodeTime = LocalDateTime.now();
        notifyBarcodeListeners(uniqueItem);
    }

    private void notifyBarcodeListeners(UniqueItem uniqueItem) {
        // Listeners are called in registration order. An exception from one skips the remaining
        // listeners and escapes messageReceived.
        barcodeListeners.forEach(bl -> bl.barcodeReceived(uniqueItem));
    }

    private void notifyGpiListeners(ABSGPIChangeEvent event) {
        gpiChangeListeners.forEach(gcl -> gcl.stateGPIChanged(event));
    }

    public void notifyConnectionStatusListener(boolean connected) {
        if (connectionStatusListener == null) {
            return;
        }

        connectionStatusListener.connectionStatusChanged(connected);
    }

    /**
     * @return the timeoutMilliSeconds
     */
    public int getTimeoutMilliSeconds() {
        return timeoutMilliSeconds;
    }

    /**
     * @param timeoutMilliSeconds
     *          the timeoutMilliSeconds to set
     */
    public void setTimeoutMilliSeconds(int timeoutMilliSeconds) {
        // The new value applies to later transact calls and to the next connect.
        this.timeoutMilliSeconds = timeoutMilliSeconds;
    }

    /**
     * @return the uhfReaderConfiguration
     */
    public UHFReaderConfiguration getUHFReaderConfiguration() {
        return uhfReaderConfiguration;
    }

    /**
     * @param uhfReaderConfiguration
     *          the uhfReaderConfiguration to set
     */
    public void setUHFReaderConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        this.uhfReaderConfiguration = uhfReaderConfiguration;
    }

    public List<UHFTagFilter> getUHFTagFilters() {
        return uhfTagFilters;
    }

    public void setUHFTagFilters(List<UHFTagFilter> uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }

    public void setABSGpiListener(ABSGPIChangeListener gpiListener) {
        // Adding the same listener twice makes it receive every event twice.
        gpiChangeListeners.add(gpiListener);
    }

    public void removeABSGpiListener() {
        gpiChangeListeners.clear();
    }

    public void setBarcodeListener(ABSUHFReaderBarcodeListener barcodeListener) {
        barcodeListeners.add(barcodeListener);
    }

    public void removeBarcodeListener() {
        barcodeListeners.clear();
    }

    public void setConnectionStatusListener(ABSUHFReaderConnectionStatusListener connectionStatusListener) {
        this.connectionStatusListener = connectionStatusListener;
    }

    public void removeConnectionStatusListener() {
        connectionStatusListener = null;
    }

    /**
     * Logs the response of the message.
     * 
     * @param status
     *          LLRPStatus
     * @param message
     *          Message to be logged.
     */
    private void logResponse(LLRPStatus status, String message) {
        StatusCode statusCode = status.getStatusCode();

        // Any code other than success is logged with its error description at
        // debug level and is not thrown.
        if (new StatusCode(StatusCode.M_Success).equals(statusCode)) {
            logger.debug("Reader {}:{} -> {} Successfully {}", reader.getHost(), reader.getPort(), ABSLLRP, message);
        } else {
            logger.debug("Reader {}:{} -> {} Error {} {}", reader.getHost(), reader.getPort(), ABSLLRP, message, status.getErrorDescription());
        }
    }

    /**
     * Sends an ENABLE_EVENTS_AND_REPORTS message to enable proper reports from the
     * reader.
     */
    public void sendEnableEventsAndReportsMessage() {
        ENABLE_EVENTS_AND_REPORTS enableEventsAndReportsMsg = new ENABLE_EVENTS_AND_REPORTS();
        // The message ID reuses ROSPEC_ID.
        enableEventsAndReportsMsg.setMessageID(new UnsignedInteger(ROSPEC_ID));
        reader.send(enableEventsAndReportsMsg);
    }

    /**
     * @return the keepAliveTime
     */
    public LocalDateTime getKeepAliveTime() {
        return keepAliveTime;
    }

    /**
     * @return the receiveBarcodeTime
     */
    public LocalDateTime getReceiveBarcodeTime() {
        return receiveBarcodeTime;
    }

    /**
     * @return the markedForEstablishConnection
     */
    public AtomicBoolean getMarkedForEstablishConnection() {
        return markedForEstablishConnection;
    }

    /**
     * @return the uptimeSecondsAtReaderStartup
     */
    public AtomicLong getUptimeSecondsAtReaderStartup() {
        return uptimeSecondsAtReaderStartup;
    }

    /**
     * This method will initialize the connection to the UHF reader.
     */
    private boolean tryToConnectToUHFReader() throws InterruptedException {
        boolean readerConnected = false;
        int retries = 0;
        String ipAddress = uhfReaderConfiguration.getIpAddress();
        int port = uhfReaderConfiguration.getPortNumber();
        // There are at most MAX_NO_RETRIES (3) attempts, and each failure is followed by a 1000 ms
        // pause, the last one included. Three failures therefore take at least 3 s plus connect
        // time. Exceptions other than the two caught here escape the loop.
        do {
            try {
                //try to connect to the reader
                run(ipAddress, port);
                //reader connected flag
                readerConnected = true;
            } catch (LLRPConnectionAttemptFailedException | TimeoutException e) {
                // raise retries connection #
                retries++;
                logger.info("Attempt #{}: Problem connecting reader {}:{} exception: {}", retries, ipAddress, port, e);

                // sleep a little
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    logger.debug("Sleep interrupted while trying to connect to the reader {}:{}", ipAddress, port);
                    // The interrupt flag is restored but the loop goes on. Later sleeps then throw
                    // at once, so the remaining attempts run without a pause.
                    Thread.currentThread().interrupt();
                }
            }
        } while (!readerConnected && retries < MAX_NO_RETRIES);
        // A connection whose configuration failed on every attempt is not kept open.
        if (!readerConnected) {
            disconnect();
        }
        return readerConnected;
    }

    /**
     * Connects to UHF Reader
     * 
     * @throws InterruptedException
     * @throws UHFReaderNotAvailableException
     */
    public void connectToUHFReader() throws InterruptedException, UHFReaderNotAvailableException {
        // The tasks are created before the first attempt, so their getters return them even if
        // connecting fails. The executors are created only after a successful connection.
        connectionMonitoringTask = new ConnectionMonitoringTaskUHFReader(this);
        uptimeSecondsCheckerTask = new UptimeSecondsCheckerTask(this);

        boolean readerConnected = tryToConnectToUHFReader();
        if (!readerConnected) {
            throw new UHFReaderNotAvailableException("UHF Reader " + uhfReaderConfiguration.getIpAddress() + ":" + uhfReaderConfiguration.getPortNumber() + " is not available!");
        }

        String ipAddress = uhfReaderConfiguration.getIpAddress();
        //	    monitor reader connection
        ThreadFactory connectionMonitoringFactory = new NamedThreadFactory("MonitorConnectionService-" + ipAddress + "-");
        connectionMonitoringExecutorService = Executors.newSingleThreadScheduledExecutor(connectionMonitoringFactory);

        ThreadFactory uptimeSecondsCheckerFactory = new NamedThreadFactory("UptimeSecondsCheckerService-" + ipAddress + "-");
        uptimeSecondsCheckerExecutorService = Executors.newSingleThreadScheduledExecutor(uptimeSecondsCheckerFactory);
        // Both schedules use fixed delay. The monitor first runs after 5 s and then 5 s after each
        // run ends; the uptime check does the same at 10 s.
        connectionMonitoringExecutorService.scheduleWithFixedDelay(connectionMonitoringTask, 5, 5, TimeUnit.SECONDS);
        uptimeSecondsCheckerExecutorService.scheduleWithFixedDelay(uptimeSecondsCheckerTask, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * This method will disconnect from the UHF reader
     * 
     * @throws TimeoutException
     */
    public void disconnectFromUHFReader() throws TimeoutException {
        String ipAddress = uhfReaderConfiguration.getIpAddress();
        int port = uhfReaderConfiguration.getPortNumber();
        // Listeners are cleared before the ROSpec is stopped, so tag and GPI events arriving
        // during shutdown reach no listener.
        logger.debug("Stopping reader started. Address: {}:{}", ipAddress, port);
        // clear listeners from lists
        clearListenersList();
        logger.debug("Initiated ShutdownExecutorService {}:{}", ipAddress, port);
        //	    stop both thread that monitor the uhf reader trough llrpconnector
        clearMonitoringThreads();
        // Executor shutdown was only handed off asynchronously, so a monitoring run may still
        // overlap with the steps below.
        try {
            disableAndStopROSpec();
            closeReaderConnection();
        } finally {
            // stop reader and close connection, also when the reader did not answer
            stop();
        }
        logger.debug("Stopping reader completed. Address: {}:{}", ipAddress, port);
    }

    private void clearMonitoringThreads() {
        if (!connectionMonitoringExecutorService.isShutdown()) {
            // runAsync moves the shutdown, which may wait up to 5000 ms, to the common pool, so
            // the caller does not block on it.
            CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(connectionMonitoringExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));
        }

        if (!uptimeSecondsCheckerExecutorService.isShutdown()) {
            CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(uptimeSecondsCheckerExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));
        }
    }

    public ConnectionMonitoringTaskUHFReader getConnectionMonitoringTask() {
        return connectionMonitoringTask;
    }

    public UptimeSecondsCheckerTask getUptimeSecondsCheckerTask() {
        return uptimeSecondsCheckerTask;
    }
}
