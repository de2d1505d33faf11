/*
 * String pieces for building Windows commands that start or kill the agent process: a taskkill
 * prefix, a logging JVM argument, the main class, a classpath flag, executable and batch names,
 * the APP_HOME variable name and path separators.
 */
package com.jalrovik.peripheralagent.constants;

public interface ApplicationCommandConstants {
    /**
     * The trailing space lets a process ID be appended directly to form the full command.
     */
    String TASK_KILL_WINDOWS = "taskkill /F /PID ";
    String VM_ARGUMENTS = "-Dlogging.config=file:config/log4j2.properties";
    String MAIN_CLASS = "com.jalrovik.peripheralagent.PeripheralAgentApplication";
    String CLASSPATH = "-classpath ";
    String JAVA = "java.exe";
    String PERIPHERAL_AGENT_SERVICE = "PeripheralAgentService";
    String START = "start";
    String START_APPLICATION = "start_application";
    String BATCH_FILE_EXTENSION = ".bat";
    String EXECUTABLE_FILE_EXTENSION = ".exe";
    String APP_HOME = "APP_HOME";
    String BIN_DIRECTORY = "/bin";
    String PATH_SEPARATOR = "/";
}
