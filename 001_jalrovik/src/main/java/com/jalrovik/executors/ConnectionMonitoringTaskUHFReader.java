/*
 * Watches one UHF reader's connection on each scheduled run and drives reconnection when it drops.
 * run reads the reader's shared marked-for-reconnect flag. While the flag is unset, run only
 * checks connectivity; on a loss it sets the flag, notifies the status listener and calls
 * establishConnection. While the flag is set, each run retries, and after more than three tries it
 * first clears the reader's LLRP session over SSH or reboots it. establishConnection compares a
 * fresh uptime reading with the shared startup uptime to choose between resuming reports and a
 * full reconfigure.
 */
package com.jalrovik.executors;

import com.jalrovik.UHFReader;
import com.jalrovik.ssh.DTOReaderConsoleSSHResponse;
import com.jalrovik.ssh.ReaderConsoleSSH;
import com.jalrovik.util.FileUtils;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionMonitoringTaskUHFReader implements Runnable {

    /**
     * Counts reconnection attempts; reset only by a connected run while unmarked, or after the SSH
     * reset at four tries, not by a successful establishConnection.
     */
    private int numberOfTries = 0;
    private UHFReader uhfReader;
    private String ipAddress;
    private int port;
    /**
     * Set only by markForReconnect; while it is null the KEEPALIVE check in run never clears the
     * flag, so only a successful establishConnection does.
     */
    private LocalDateTime markForReconnectTime;
    protected Logger logger = LogManager.getLogger(ConnectionMonitoringTaskUHFReader.class);


    public ConnectionMonitoringTaskUHFReader(UHFReader uhfReader) {
        super();
        this.uhfReader = uhfReader;
        ipAddress=uhfReader.getUHFReaderConfiguration().getIpAddress();
        port=uhfReader.getUHFReaderConfiguration().getPortNumber();
    }

    @Override
    public void run() {
        // The flag belongs to the reader and is shared with UptimeSecondsCheckerTask, which skips
        // its work while it is set.
        AtomicBoolean markedForEstablishConnection=uhfReader.getMarkedForEstablishConnection();
        // A marked reader that still counts as connected is cleared only by a KEEPALIVE newer than
        // the mark: mark at t and KEEPALIVE at t+2s clears it, KEEPALIVE at t-2s does not.
        if(markedForEstablishConnection.get() && uhfReader.isReaderConnected()) {
            LocalDateTime keepAliveTime=uhfReader.getKeepAliveTime();
            if(keepAliveTime!=null && markForReconnectTime!=null && keepAliveTime.isAfter(markForReconnectTime)) {
                //reset state when KEEPALIVE received after marked for reconnect
                markedForEstablishConnection.set(false);
                uhfReader.notifyConnectionStatusListener(true);
            }
        }
        // Read again after the step above, so a flag cleared there falls into the connected branch
        // in the same run.
        if(!markedForEstablishConnection.get()) {

            if(uhfReader.isReaderConnected()) {
                logger.debug("Reader is connected, KEEPALIVE messages received from reader in the expected timeframe");
                numberOfTries=0;
            } else {
                logger.debug("Reader has disconnected, no KEEPALIVE messages received");
                markedForEstablishConnection.set(true);
                uhfReader.notifyConnectionStatusListener(false);
                // Counts this first attempt: if reconnecting keeps failing, the following marked
                // runs raise it to 2, 3 and 4, and at 4 reconnectReader resets the session before
                // trying.
                numberOfTries=numberOfTries+1;
                establishConnection();
            }
        } else {
            reconnectReader();
        }
    }


    /**
     * Each marked run counts one try; above three it clears or reboots the reader over SSH and
     * restarts the count at zero, then attempts the reconnect regardless.
     */
    private void reconnectReader() {
        numberOfTries=numberOfTries+1;
        if(numberOfTries>3) {
            resetReaderConnection();
            numberOfTries=0;
            
        }
        establishConnection();
    }

    /**
     * Reconnects, then uses the reader's uptime to tell a network drop from a reboot; the baseline
     * is the startup uptime that UptimeSecondsCheckerTask keeps raising.
     */
    public void establishConnection() {
        try {
            logger.debug("establishConnection.testConnectionToTheReader address: {}:{}",ipAddress,port);

            uhfReader.reconnectReader();

            logger.info("Attempt to reconnect to reader {}:{} succeeded",ipAddress,port);
            logger.debug("establishConnection.testConnectionToTheReader MANAGED address: {}:{}",ipAddress,port);
            DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse=ReaderConsoleSSH.executeCommand(ipAddress,ReaderConsoleSSH.SHOW_SYSTEM_PLATFORM,
                uhfReader.getUHFReaderConfiguration().getUsername(),uhfReader.getUHFReaderConfiguration().getPassword());
            logger.info("Status of executing command via SSH: {} for reader {}",dtoReaderConsoleSSHResponse.getStatus(),ipAddress);
            String message=dtoReaderConsoleSSHResponse.getMessage();
            // The UptimeSeconds value is stripped of single quotes before parsing; a non-numeric
            // value throws NumberFormatException into the catch.
            long uptimeSecondsAfterReaderReconnection=Long.parseLong(FileUtils.extractPropertyValue(message, ReaderConsoleSSH.UPTIME_SECONDS).replace("'", ""));
            logger.info("UptimeSeconds after reader {} reconnection: {}",ipAddress,uptimeSecondsAfterReaderReconnection);
            AtomicLong uptimeSecondsAtReaderStartup=uhfReader.getUptimeSecondsAtReaderStartup();
            // Uptime that did not go backwards means no reboot: stored 5000 and read 5200 resumes
            // reports, read 40 means a restart; a stored 0 means no baseline yet, so the reader is
            // configured.
            if(uptimeSecondsAfterReaderReconnection>=uptimeSecondsAtReaderStartup.get() && uptimeSecondsAtReaderStartup.get()!=0L) {
                //reader was disconnected from the network, not power cycled, retrieve tags
                uhfReader.sendEnableEventsAndReportsMessage();
                logger.info("Retrieving tags scanned while reader {}:{} was disconnected from the network", ipAddress,port);
            } else {
                //reader was restarted, configure it again and remember its new uptime
                uhfReader.configureReader();
                uptimeSecondsAtReaderStartup.set(uptimeSecondsAfterReaderReconnection);
                logger.info("Configuring UHF Reader {}:{} and resetting uptimeSecondsAtReaderStartup to {}",ipAddress,port,uptimeSecondsAtReaderStartup);
            }
            // Only a reader that reports again counts as reconnected; on an exception the next run
            // tries again.
            uhfReader.getMarkedForEstablishConnection().set(false);
            uhfReader.notifyConnectionStatusListener(true);
        } catch (Exception ex) {
            logger.error("Reconnection could not be established to reader {}:{} -> {}" , ipAddress,port,ex);
        }
    }

    /**
     * Clears the reader's LLRP session over SSH; the reader is rebooted only when the exit status
     * says no LLRP connection exists. Statuses other than these three are not logged.
     */
    private void resetReaderConnection() {
        DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse;
        dtoReaderConsoleSSHResponse = clearSessionForReader();

        if(dtoReaderConsoleSSHResponse.getStatus() == ReaderConsoleSSH.CLEARED_SUCCESFULLY) {
            logger.info("LLRP session was cleared succesfully! for reader {}:{}",ipAddress,port);
        } else if (dtoReaderConsoleSSHResponse.getStatus() == ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST) {
            logger.info("No LLRP session currently connected with the reader {}:{} trying to reboot it.",ipAddress,port);
            dtoReaderConsoleSSHResponse = rebootReader();
            logger.info("Rebooting reader returned with status {}",dtoReaderConsoleSSHResponse.getStatus());
        } else if (dtoReaderConsoleSSHResponse.getStatus() == ReaderConsoleSSH.EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH) {
            logger.info("Reader {}:{} could not clear the LLRP session",ipAddress,port);
        }
    }

    private DTOReaderConsoleSSHResponse clearSessionForReader() {
        return ReaderConsoleSSH.executeCommand(ipAddress,ReaderConsoleSSH.CLEAR_SESSION_COMMAND,
            uhfReader.getUHFReaderConfiguration().getUsername(),uhfReader.getUHFReaderConfiguration().getPassword());

    }

    private DTOReaderConsoleSSHResponse rebootReader() {
        return ReaderConsoleSSH.executeCommand(ipAddress,ReaderConsoleSSH.REBOOT,
            uhfReader.getUHFReaderConfiguration().getUsername(),uhfReader.getUHFReaderConfiguration().getPassword());

    }

    /**
     * Sets the shared flag and records the time, so run can clear the mark once a newer KEEPALIVE
     * shows the reader is alive.
     */
    public void markForReconnect() {
        uhfReader.getMarkedForEstablishConnection().set(true);
        uhfReader.notifyConnectionStatusListener(false);
        markForReconnectTime=LocalDateTime.now();
    }
}
