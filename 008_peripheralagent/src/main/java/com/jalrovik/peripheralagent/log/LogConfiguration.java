/*
 * Keeps a "debug on UI console" flag in step with the logging properties file. Setting the flag
 * stores it and rewrites the level line of every logger listed in the loggers property to DEBUG or
 * INFO. configureDebugCheckedFromUiConsole turns the flag on when any listed logger is already at
 * debug level.
 */
package com.jalrovik.peripheralagent.log;

import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.FileUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(LogConfiguration.class);

    /**
     * AtomicBoolean so a value set on one thread is seen by readers on another. It starts false.
     */
    private AtomicBoolean debugCheckedFromUIConsole = new AtomicBoolean(false);

    public void setDebugFromUIConsoleChecked(boolean debugChecked) {
        logger.info("Set Debug on UI console on: {}", debugChecked);
        debugCheckedFromUIConsole.set(debugChecked);
        configureLoggerLevel(debugChecked);
    }

    public boolean isDebugFromUIConsoleChecked() {
        return debugCheckedFromUIConsole.get();
    }

    public void configureDebugCheckedFromUiConsole() {
        String[] availableLoggers = retrieveAvailableLoggers();
        for (String currentLogger : availableLoggers) {
            String levelProperty = Constants.LOGGER + "." + currentLogger + "." + Constants.LEVEL;
            String levelValue = FileUtils.retrievePropertyFromConfigurationFile(Constants.LOGGING_PROPERTIES_FILEPATH,
                    levelProperty);
            // The match ignores case. If no logger is at debug level, the flag and the file are
            // left as they are. Because the call below goes through the setter, a single debug
            // logger causes every listed logger to be rewritten to DEBUG.
            if (Constants.DEBUG_VALUE.equalsIgnoreCase(levelValue)) {
                setDebugFromUIConsoleChecked(true); // if at least one logger has debug mode, Debug on UI console -> true
                break;
            }
        }
    }

    public void configureLoggerLevel(boolean debugChecked) {
        String[] availableLoggers = retrieveAvailableLoggers();
        Map<String, String> changes = new HashMap<>();
        for (String currentLogger : availableLoggers) {
            String levelProperty = Constants.LOGGER + "." + currentLogger + "." + Constants.LEVEL;
            // Keyed by property name; the value is the full replacement line, the name followed by
            // " = " and the DEBUG or INFO constant.
            changes.put(levelProperty, levelProperty + " = " + (debugChecked ? Constants.DEBUG_VALUE : Constants.INFO_VALUE));
        }
        FileUtils.replaceTextInFile(changes, Constants.LOGGING_PROPERTIES_FILEPATH);
    }

    private static String[] retrieveAvailableLoggers() {
        String loggersProperty = FileUtils.retrievePropertyFromConfigurationFile(Constants.LOGGING_PROPERTIES_FILEPATH,
                Constants.LOGGERS_PROPERTY);
        if (loggersProperty == null || loggersProperty.isEmpty()) {
            return new String[0];
        }
        // Splits on each single space or comma. String.split keeps empty pieces between
        // separators, so "a, b" yields "a", "" and "b".
        return loggersProperty.split("[ ,]");
    }
}
