package com.jalrovik.peripheralagent.util;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class OctaneSDKLogger {

    /*
     * Configure the logger for the Octane SDK
     */
    public static void configureOctaneSDKLogger(){

        // creates the rolling file appender for the Octane SDK's logger
        RollingFileAppender rfa = new RollingFileAppender();
        rfa.setName(Constants.OCTANE_SDK_APPENDER);
        // For example logs/PeripheralAgent-org.llrp.log, relative to the working directory.
        rfa.setFile(Constants.LOG_FOLDER + File.separator + Constants.LOG_FILENAME + "-" + Constants.OCTANE_SDK_PACKAGE + ".log");
        rfa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %5p --- [%25.25t] %-50.50C : %m%n"));
        // Starts silenced. configureOctaneSDKLoggerLevel changes the threshold and logger level
        // together.
        rfa.setThreshold(Level.OFF);
        rfa.setAppend(true);
        // At most 10 rolled files of 10MB each plus the active one, about 110MB.
        rfa.setMaxBackupIndex(10);
        rfa.setMaxFileSize("10MB");
        // Applies the settings above and opens the file; setters alone take no effect.
        rfa.activateOptions();

        Logger logger = Logger.getLogger(Constants.OCTANE_SDK_PACKAGE);
        logger.addAppender(rfa);
        logger.setLevel(Level.OFF);
    }


    /*
     * Sets the Octane SDK logger and its appender to DEBUG or OFF
     */
    public static void configureOctaneSDKLoggerLevel(boolean debug){

        Logger logger = Logger.getLogger(Constants.OCTANE_SDK_PACKAGE);
        logger.setLevel(debug ? Level.DEBUG : Level.OFF);
        // Must run after configureOctaneSDKLogger, which attaches the appender under this name.
        RollingFileAppender rfa = (RollingFileAppender) logger.getAppender(Constants.OCTANE_SDK_APPENDER);
        rfa.setThreshold(debug ? Level.DEBUG : Level.OFF);

    }
}
