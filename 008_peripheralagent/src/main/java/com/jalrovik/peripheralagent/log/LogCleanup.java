/*
 * Deletes old zipped log archives in the background. startLogCleanupExecutor schedules cleanupLogs
 * on one named thread; each run lists the log folder, keeps files that start with the log file
 * name and match the archive pattern, and deletes those old enough. stopLogCleanupExecutor must
 * follow a start call, since the executor field is only set there.
 */
package com.jalrovik.peripheralagent.log;

import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogCleanup {

    private ScheduledExecutorService logCleanupExecutor;

    private static final Logger logger = LoggerFactory.getLogger(LogCleanup.class);

    public void startLogCleanupExecutor() {
        ThreadFactory logCleanupFactory = new NamedThreadFactory("LogCleanupService-");
        this.logCleanupExecutor = Executors.newSingleThreadScheduledExecutor(logCleanupFactory);
        // The first run is one minute after start, then five minutes after each run ends. With a
        // fixed delay, runs on this single thread never overlap.
        this.logCleanupExecutor.scheduleWithFixedDelay(this::cleanupLogs, 1, 5, TimeUnit.MINUTES);
    }

    public void stopLogCleanupExecutor() {
        ThreadUtils.shutdownAndAwaitTerminationExecutorService(logCleanupExecutor, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
    }

    private void cleanupLogs() {
        // The stream holds an open directory handle, hence the try-with-resources. A failure to
        // list the folder is logged, and the next scheduled run tries again.
        try (Stream<Path> logs = Files.list(Paths.get(Constants.LOG_FOLDER))) {
            logs
                    .filter(this::isApplicationLog)
                    .filter(this::shouldCleanupLog)
                    .forEach(this::cleanupLog);
        } catch (IOException ioe)
        {
            logger.error("An exception has occurred during log cleanup", ioe);
        }
    }

    private boolean isApplicationLog(Path file) {
        return file.getFileName().toString().startsWith(Constants.LOG_FILENAME);
    }

    private boolean shouldCleanupLog(Path file) {
        Pattern pattern = Pattern.compile("PeripheralAgent_(\\d{14}).zip");
        Matcher matcher = pattern.matcher(file.getFileName().toString());
        if (!matcher.matches()) {
            return false;
        } else {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(Constants.LOG_ARCHIVE_DATE_TIME_FORMAT);
            LocalDateTime logFileDateTime = LocalDateTime.parse(matcher.group(1), formatter);
            // Whole minutes are counted and truncated: an archive stamped 59 minutes 59 seconds
            // ago counts as 59. With a limit of 60 it survives until a later run.
            return ChronoUnit.MINUTES.between(logFileDateTime, LocalDateTime.now()) >= Constants.TIME_TO_CLEANUP_LOGS_MINUTES;
        }
    }

    private void cleanupLog(Path path) {
        logger.info("Deleting log archive {}", path);
        try {
            // A failed delete is logged and does not stop the forEach, so the remaining archives
            // are still processed.
            Files.delete(path);
        } catch (IOException ioe)
        {
            logger.error("An exception has occurred during log cleanup", ioe);
        }
    }

}
