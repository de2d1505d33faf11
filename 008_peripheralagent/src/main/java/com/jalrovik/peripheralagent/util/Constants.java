/*
 * Shared constants for the agent. They cover log and config locations, request parameter names,
 * endpoint paths, date-time patterns, logger property keys, shutdown exit codes and timeouts. As
 * interface fields they are implicitly public, static and final.
 */
package com.jalrovik.peripheralagent.util;

import java.io.File;

public interface Constants {

    int CHIP_CODE_LENGTH = 24;

    String LOG_FOLDER = "logs";
    String OCTANE_SDK_PACKAGE = "org.llrp";
    String OCTANE_SDK_APPENDER = "OctaneSDKAppender";
    String LOG_FILENAME = "PeripheralAgent";
    String CONFIG_FOLDER = "config";
    /**
     * These paths are relative, so they resolve against the process working directory. On a system
     * whose separator is "/", this one is config/application.properties.
     */
    String APPLICATION_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "application.properties";
    String LOGGING_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "log4j2.properties";
    String ENVIRONMENT_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "Environment.properties";

    String PROPERTY_PERIPHERAL_AGENT_CODE = "abs.peripheral.agent.code";
    /**
     * 5000 ms is 5 seconds.
     */
    long TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS = 5000;
    String CONSOLE = "console";
    String REDIRECT = "redirect:/";

    /**
     * Exit codes for a normal shutdown and an error shutdown.
     */
    int SHUTDOWN_NORMAL = 0;
    int SHUTDOWN_ERROR = -1;

    String PARAMETER_REQUEST_READER_ID = "readerID";
    String PARAMETER_REQUEST_DEBUG_MODE = "debugMode";
    String PARAMETER_REQUEST_SHUTDOWN = "shutdown";
    String PARAMETER_REQUEST_RESTART = "restart";
    String PARAMETER_REQUEST_LOGS_DATE = "logsDate";

    String DOWNLOAD_LOGS = "/downloadLogs";
    String RELOAD_CONNECTED_DEVICES = "/reloadConnectedDevices";

    /**
     * This pattern yields a 14-digit stamp, year first with no separators, so archive names sorted
     * as text are also sorted by time.
     */
    String LOG_ARCHIVE_DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    String CONSOLE_DISPLAY_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Counted in minutes, unlike the timeout above, which is in milliseconds.
     */
    long TIME_TO_CLEANUP_LOGS_MINUTES = 5;
    String LOGGERS_PROPERTY = "loggers";
    String LOGGER = "logger";
    String LEVEL = "level";
    String DEBUG_VALUE = "debug";
    String INFO_VALUE = "info";

    String ENVIRONMENT_NAME = "EnvironmentName";
    String ENV_ENCRYPTION_KEY = "ABS_INSTANCE_ID";
}
