/*
 * Sets up the Octane SDK's log file logger at startup, then polls the application properties file
 * every five seconds and switches that logger between DEBUG and OFF when the enable flag changes.
 * The level switch looks up the appender that configureOctaneSDKLogger registers, so init creates
 * the appender before applying the first level.
 */
package com.jalrovik.peripheralagent.util;

import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class OctaneSDKLoggerChecker {

    @Autowired
    public ApplicationProperties applicationProperties;
    
    /**
     * Last applied flag value; the scheduled check compares against it so the level is only reset
     * on a real change.
     */
    private boolean currentEnableOctaneSDKLogging = false;
    private static final Logger logger = LogManager.getLogger(OctaneSDKLoggerChecker.class);

    @PostConstruct
    public void init() {
        // Only the exact string "Y" enables logging; null, "y" or any other value means off.
        currentEnableOctaneSDKLogging = "Y".equals(applicationProperties.enableOctaneSDKLogging);

        // configure Octane SDK Logger
        OctaneSDKLogger.configureOctaneSDKLogger();

        // configure Octane SDK Logger Level (OFF or DEBUG)
        OctaneSDKLogger.configureOctaneSDKLoggerLevel(currentEnableOctaneSDKLogging);
    }

    /*
     * Checks if the setting for enableOctaneSDKLogging changes, and deploys the new one if a change was detected
     */
    @Scheduled(fixedRate = 5000)
    public void checkEnableOctaneSDKLogging(){

        // Reads the file from disk on each run instead of the injected properties, so an edit
        // takes effect within about five seconds; a missing file or key gives null, which counts
        // as off.
        boolean enableOctaneSDKLogging = "Y".equals(Utilities.getPropertyFromFile(ApplicationPropertiesKeys.PROPERTY_ENABLE_OCTANE_SDK_LOGGING));
        if(currentEnableOctaneSDKLogging != enableOctaneSDKLogging){
            logger.debug("Enable Octane SDK Logging changed from {} to {}", currentEnableOctaneSDKLogging, enableOctaneSDKLogging);
            currentEnableOctaneSDKLogging = enableOctaneSDKLogging;
            OctaneSDKLogger.configureOctaneSDKLoggerLevel(currentEnableOctaneSDKLogging);
        }
    }
}
