/*
 * Runs once Spring Boot reports the application ready. It applies the debug logging setting, logs
 * identifying details about the process, and starts the scheduled log cleanup, in that order. Any
 * exception during these steps shuts the agent down with SHUTDOWN_ERROR and skips the thread dump.
 */
package com.jalrovik.peripheralagent;

import com.jalrovik.peripheralagent.log.LogCleanup;
import com.jalrovik.peripheralagent.log.LogConfiguration;
import com.jalrovik.peripheralagent.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class ApplicationStartup implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationStartup.class);

    @Autowired
    private ApplicationPowerService applicationPowerService;
    @Autowired
    private LogConfiguration logConfiguration;
    @Autowired
    private LogCleanup logCleanup;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            logConfiguration.configureDebugCheckedFromUiConsole();
            logApplicationStarted();
            logCleanup.startLogCleanupExecutor();
        } catch (Exception e) {
            logger.error("Error on application startup ", e);
            // No thread dump is taken here, because the failure happened during startup rather
            // than while the agent was running.
            applicationPowerService.initializeShutdown(Constants.SHUTDOWN_ERROR, false);
        }
    }

    private static void logApplicationStarted() {
        logger.info("Peripheral Agent application started");
        // The PID and command are logged only when the OS exposes the command. The parent command
        // is logged as empty when it is unavailable.
        ProcessHandle.current().info().command()
                .ifPresent(command -> logger.info("PID: {}, Command: {}", ProcessHandle.current().pid(), command));
        ProcessHandle.current().parent()
                .ifPresent(processHandle -> logger.info("Parent process command: {}", processHandle.info().command().orElse("")));
        // The version comes from the jar manifest and is logged as null when no manifest version
        // is present.
        logger.info("Version: {}", PeripheralAgentApplication.class.getPackage().getImplementationVersion());
    }
}
