/*
 * Periodically reads the reader's uptime over SSH and raises the shared startup-uptime value to
 * it. establishConnection then compares its reading against a recent baseline and sees a reboot
 * when the uptime has gone down.
 */
package com.jalrovik.executors;

import com.jalrovik.UHFReader;
import com.jalrovik.ssh.DTOReaderConsoleSSHResponse;
import com.jalrovik.ssh.ReaderConsoleSSH;
import com.jalrovik.util.FileUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UptimeSecondsCheckerTask implements Runnable {

    private UHFReader uhfReader;
    private String ipAddress;
    private int port;
    protected Logger logger = LogManager.getLogger(UptimeSecondsCheckerTask.class);

    public UptimeSecondsCheckerTask(UHFReader uhfReader) {
        super();
        this.uhfReader = uhfReader;
        ipAddress=uhfReader.getUHFReaderConfiguration().getIpAddress();
        port=uhfReader.getUHFReaderConfiguration().getPortNumber();
    }

    @Override
    public void run() {
        try {
            //skip while a reconnection is pending
            if(uhfReader.getMarkedForEstablishConnection().get()) {
                return;
            }
            DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse=ReaderConsoleSSH.executeCommand(ipAddress,ReaderConsoleSSH.SHOW_SYSTEM_PLATFORM,
                uhfReader.getUHFReaderConfiguration().getUsername(),uhfReader.getUHFReaderConfiguration().getPassword());
            String message=dtoReaderConsoleSSHResponse.getMessage();
            // Parsed as in establishConnection: quotes removed, and a non-numeric value throws
            // into the catch.
            long uptimeSecondsCheckedPeriodically=Long.parseLong(FileUtils.extractPropertyValue(message, ReaderConsoleSSH.UPTIME_SECONDS).replace("'", ""));
            AtomicLong uptimeSecondsAtReaderStartup=uhfReader.getUptimeSecondsAtReaderStartup();
            // Only grows the value: stored 5000 and read 5600 stores 5600, while a lower read
            // after a reboot is left for establishConnection to notice. A read of 0 is ignored.
            if(uptimeSecondsCheckedPeriodically>0L && uptimeSecondsCheckedPeriodically>uptimeSecondsAtReaderStartup.get()) {
                //reader was not restarted, all ok - just update internal value
                uptimeSecondsAtReaderStartup.set(uptimeSecondsCheckedPeriodically);
                logger.info("UptimeSeconds updated to: {} for reader {}:{}",uptimeSecondsAtReaderStartup,ipAddress,port);
            }
        } catch(Exception ex) {
            logger.debug("UptimeSeconds could not be retrieved: {} for reader {}:{}",ex.getMessage(),ipAddress,port);
        }
    }

}
