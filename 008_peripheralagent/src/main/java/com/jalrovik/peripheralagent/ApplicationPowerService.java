/*
 * Shuts down or restarts the running agent process, choosing how from the command of the parent
 * process. Both public entry points can take a thread dump first, then call shutdown() or
 * restart(). Under a Linux shell the process simply exits, with the normal shutdown code or 99.
 * Everywhere else a command line is built and handed to a new process: a Windows kill command
 * against this process's own PID, followed for a restart by a start command. Log4j is stopped just
 * before that process starts, so the log lines written up to then reach the file.
 */
package com.jalrovik.peripheralagent;

import com.jalrovik.peripheralagent.constants.ApplicationCommandConstants;
import com.jalrovik.peripheralagent.constants.ApplicationEnvironmentConstants;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.peripheralagent.util.ThreadDumpUtils;
import com.jalrovik.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApplicationPowerService {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationPowerService.class);

    /**
     * Result of getApplicationEnvironment(). Only COMMAND_LINE_LINUX selects the System.exit path.
     * SERVICE and COMMAND_LINE_WINDOWS restart through files in the bin directory, and all other
     * values restart through the java executable.
     */
    public enum ApplicationEnvironment {
        SERVICE,
        COMMAND_LINE_WINDOWS,
        COMMAND_LINE_LINUX,
        DEVELOPMENT_ECLIPSE,
        DEVELOPMENT_INTELLIJ,
        NONE
    }

    /**
     * Convenience overload that always takes a thread dump before ending the process.
     */
    public void initializeShutdown(int exitCode) {
        initializeShutdown(exitCode, true);
    }

    /**
     * The thread dump has to come before shutdown(), because that call either exits the JVM or
     * starts a command that kills this process.
     */
    public void initializeShutdown(int exitCode, boolean createThreadDump) {
        logger.debug("Initialize shutdown with exit code: {}", exitCode);
        if (createThreadDump) createThreadDump();
        shutdown();
    }

    /**
     * Restart always takes a thread dump first, for the same reason as shutdown.
     */
    public void initializeRestart() {
        logger.debug("Initialize restart");
        createThreadDump();
        restart();
    }

    /**
     * Stopping the log4j context flushes all buffered logs synchronously to the log file before an end command
     * is executed, making sure all logs are present in the log file.
     */
    private static void flushLogsToFileSynchronously() {
        // Called only right before the process ends or an external command starts, because the
        // context is stopped rather than just flushed.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.stop();
    }

    private static void createThreadDump() {
        // The elapsed time in milliseconds is logged so the cost of the dump shows up next to the
        // shutdown or restart lines.
        LocalDateTime threadDumpBeginTimestamp = LocalDateTime.now();
        ThreadDumpUtils.createThreadDump(true, true);

        logger.debug("Thread dump was generated in {} milliseconds"
                , threadDumpBeginTimestamp.until(LocalDateTime.now(), ChronoUnit.MILLIS));
    }


    /**
     * Derives the environment the application runs in (service, command line, Eclipse IDE or IntelliJ IDEA)
     * from the command of the parent process. If none of those environments is recognized, NONE is returned.
     * */
    private static ApplicationEnvironment getApplicationEnvironment() {
        // No parent, or a parent whose command the OS does not expose, both give NONE, and NONE is
        // then restarted through the java executable.
        Optional<ProcessHandle> parentProcess = ProcessHandle.current().parent();
        if (!parentProcess.isPresent()) {
            return ApplicationEnvironment.NONE;
        }
        Optional<String> parentProcessCommand = parentProcess.get().info().command();
        if (!parentProcessCommand.isPresent()) {
            return ApplicationEnvironment.NONE;
        }

        String parentProcessFullPathCommand = parentProcessCommand.get();
        // The checks run in this order and the first match wins. A service whose path also
        // contains one of the Windows markers still counts as SERVICE. The bash and shell markers
        // must end the command, while the others may appear anywhere in it.
        if (parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.PERIPHERAL_AGENT_SERVICE) || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.PERIPHERAL_AGENT)) {
            return ApplicationEnvironment.SERVICE;
        } else if (parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.COMMAND_PROMPT)
                || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.POWER_SHELL)
                || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.WINDOWS)
                || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.SYSTEM32)) {
            return ApplicationEnvironment.COMMAND_LINE_WINDOWS;
        } else if (parentProcessFullPathCommand.endsWith(ApplicationEnvironmentConstants.BASH) || parentProcessFullPathCommand.endsWith(ApplicationEnvironmentConstants.SHELL)) {
            return ApplicationEnvironment.COMMAND_LINE_LINUX;
        } else if (parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.ECLIPSE)) {
            return ApplicationEnvironment.DEVELOPMENT_ECLIPSE;
        } else if (parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.INTELLIJ) || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.JETBRAINS) || parentProcessFullPathCommand.contains(ApplicationEnvironmentConstants.IDEA)) {
            return ApplicationEnvironment.DEVELOPMENT_INTELLIJ;
        }
        return ApplicationEnvironment.NONE;
    }

    /**
     * The command is wrapped into the shell of the current environment (bash or cmd), logged and then started
     * after the logs have been flushed.
     */
    private static void executeCommand(String command) {
        try {
            // The process is started but never waited for; its exit status and output are not
            // read.
            List<String> commandArguments = getCommandArguments(command);
            ProcessBuilder processBuilder = new ProcessBuilder(commandArguments);

            String commandForLogging = commandArguments
                    .stream()
                    .collect(Collectors.joining(" ")); // separate the arguments by spaces
            logger.info("Executing through ProcessBuilder: {}", commandForLogging);

            flushLogsToFileSynchronously();
            processBuilder.start();
        } catch (IOException e) {
            logger.error("An exception has occurred while executing command {}: ", command, e);
        }
    }

    private static List<String> getCommandArguments(String command) {
        // On Windows the whole command string goes to cmd /c, which also interprets the " && "
        // chaining built by restart().
        return isLinuxOperatingSystem()
                ? new ArrayList<>(List.of(ApplicationEnvironmentConstants.BASH, "-c", "'" + command + "'"))
                : new ArrayList<>(List.of("cmd", "/c", command));
    }

    private static String getStopCommand() {
        // The PID is appended right after the kill constant, so the constant itself must end with
        // whatever comes before the PID. For example, a PID of 4242 gives TASK_KILL_WINDOWS
        // followed by "4242".
        return getTaskKillCommand() + ProcessHandle.current().pid();
    }

    private static String getTaskKillCommand() {
        return ApplicationCommandConstants.TASK_KILL_WINDOWS;
    }

    private static boolean isLinuxOperatingSystem() {
        // The parent process is inspected again on every call, so each call repeats the lookup
        // done by getApplicationEnvironment().
        return getApplicationEnvironment().equals(ApplicationEnvironment.COMMAND_LINE_LINUX);
    }

    /**
     * In the IDE environments, and in an environment that is not recognized, the application is
     * started again by running the main class directly with the current java executable and class
     * path.
     * */
    private static String getStartCommand() {
        // SERVICE and the Windows command line restart through executables or scripts in
        // APP_HOME/bin.
        switch (getApplicationEnvironment()) {
            case SERVICE:
                return getStartCommandForService();
            case COMMAND_LINE_WINDOWS:
                return getStartCommandForCommandLine();
            case DEVELOPMENT_ECLIPSE:
            case DEVELOPMENT_INTELLIJ:
            default:
                // The java path and class path are quoted so that spaces in them survive cmd
                // parsing. If the current command is unknown, the JAVA constant is used instead.
                // The shape is "<java>" VM_ARGUMENTS CLASSPATH"<classpath>" MAIN_CLASS.
                return "\"" + ProcessHandle.current().info().command().orElse(ApplicationCommandConstants.JAVA) + "\""
                        + " " + ApplicationCommandConstants.VM_ARGUMENTS
                        + " " + ApplicationCommandConstants.CLASSPATH + "\"" + System.getProperty("java.class.path") + "\""
                        + " " + ApplicationCommandConstants.MAIN_CLASS;
        }
    }

    private static String getStartCommandForCommandLine() {
        // The result takes the form START, a space, then the full path to START_APPLICATION plus
        // the batch extension.
        String startScriptForCommandLine = ApplicationCommandConstants.START_APPLICATION + ApplicationCommandConstants.BATCH_FILE_EXTENSION;
        String cmdPrefixForCommandLine = ApplicationCommandConstants.START + " ";
        return buildStartCommand(startScriptForCommandLine, cmdPrefixForCommandLine, "");
    }

    private static String getStartCommandForService() {
        // The executable name is built as PERIPHERAL_AGENT_SERVICE, then the configured
        // environment name, then the executable extension. The START argument goes after the path
        // rather than before it.
        String startScriptForService = ApplicationCommandConstants.PERIPHERAL_AGENT_SERVICE
                + getEnvironmentName()
                + ApplicationCommandConstants.EXECUTABLE_FILE_EXTENSION;

        String cmdSuffixForService = " " + ApplicationCommandConstants.START;
        return buildStartCommand(startScriptForService, "", cmdSuffixForService);
    }

    private static String buildStartCommand(String startScript, String cmdPrefix, String cmdSuffix) {
        // The bin directory is resolved from the APP_HOME system property.
        String binDirectory = System.getProperty(ApplicationCommandConstants.APP_HOME) + ApplicationCommandConstants.BIN_DIRECTORY;
        try {
            File batchFile = new File(binDirectory, startScript);
            // The canonical path resolves relative parts of APP_HOME. Its separators are then
            // escaped for Windows before the prefix and suffix are wrapped around it.
            String pathToBatchFile = FileUtils.escapePathSeparatorForWindows(batchFile.getCanonicalPath());
            return cmdPrefix + pathToBatchFile + cmdSuffix;
        } catch (IOException e) {
            String pathToBinDirectory = FileUtils.escapePathSeparatorForWindows(binDirectory);
            // If the canonical path cannot be resolved, the path is joined by hand with
            // PATH_SEPARATOR, so the command can still be built.
            String commandLine = cmdPrefix + pathToBinDirectory + ApplicationCommandConstants.PATH_SEPARATOR + startScript + cmdSuffix;
            logger.info("IOException {} occurred, new command built: {}", e.getMessage(), commandLine);
            return commandLine;
        }
    }

    private static String getEnvironmentName() {
        return FileUtils.retrievePropertyFromConfigurationFile(Constants.ENVIRONMENT_PROPERTIES_FILEPATH, Constants.ENVIRONMENT_NAME);
    }

    private static void shutdown() {
        // On Linux, System.exit ends the JVM directly; no kill command is built.
        if (isLinuxOperatingSystem()) {
            logger.info("Initiating shutdown by exiting with code 0");
            System.exit(Constants.SHUTDOWN_NORMAL);
        } else {
            String stopCommand = getStopCommand();
            executeCommand(stopCommand);
        }
    }

    private static void restart() {
        try {
            if(isLinuxOperatingSystem()){
                logger.info("Initiating restart by exiting with code 99");
                // Logs are flushed here explicitly because System.exit follows immediately.
                flushLogsToFileSynchronously();
                // The exit code 99 is what tells a restart apart from the SHUTDOWN_NORMAL code
                // used by shutdown().
                System.exit(99);
            }
            else {
                // Chaining the two commands with && means the start part runs only if the kill
                // part reports success to cmd. The result looks like "<kill><pid> && <start
                // command>".
                String restartCommand = getStopCommand() + getChainingCommand() + getStartCommand();
                executeCommand(restartCommand);
            }
        } catch (Exception e) {
            // Any failure while building or starting the command is only logged, and the current
            // process keeps running.
            logger.error("Failed to initiate restart", e);
        }
    }

    private static String getChainingCommand() {
        return " && ";
    }
}
