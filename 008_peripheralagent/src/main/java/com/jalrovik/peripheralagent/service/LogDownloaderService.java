/*
 * Builds a zip archive of application log files, optionally limited to files dated on or after a
 * given day, and adds the application and logging property files when they exist.
 * downloadLogsArchive lists the log folder and keeps the entries accepted by isApplicationLog,
 * which reads a date from each file name through the two interval helpers. It then passes the
 * resulting path list to FileUtils.zipFiles. The archive is written inside the log folder under a
 * name stamped with the current time, and is returned as a File.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class LogDownloaderService {

    public File downloadLogsArchive(String logsDate) throws IOException {
        LocalDate logsLocalDate;
        // An empty string means there is no lower date bound. A non-empty value must be an ISO
        // date, or LocalDate.parse throws DateTimeParseException, and a null argument throws
        // NullPointerException here.
        if (!logsDate.isEmpty()) {
            logsLocalDate = LocalDate.parse(logsDate);
        } else {
            logsLocalDate = null;
        }
        // The destination sits in the log folder itself and carries the current time formatted
        // with LOG_ARCHIVE_DATE_TIME_FORMAT.
        String destinationFile = Constants.LOG_FOLDER + File.separator + Constants.LOG_FILENAME +
                "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern(Constants.LOG_ARCHIVE_DATE_TIME_FORMAT)) +
                ".zip";

        try (Stream<Path> sourceFilesStream = Files.list(Paths.get(Constants.LOG_FOLDER))
                .filter(file -> isApplicationLog(logsLocalDate, file))) {

            List<String> sourceFiles = sourceFilesStream.map(file -> file.toFile().getPath()).collect(Collectors.toList());

            // Add the application and logging properties files as well
            if (Files.exists(Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH))) {
                // The property files are appended after the matching logs, and only when they
                // exist, so a missing file does not make zipFiles fail.
                sourceFiles.add(Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH).toString());
            }
            if (Files.exists(Paths.get(Constants.LOGGING_PROPERTIES_FILEPATH))) {
                sourceFiles.add(Paths.get(Constants.LOGGING_PROPERTIES_FILEPATH).toString());
            }

            FileUtils.zipFiles(destinationFile, sourceFiles);
        }
        return Paths.get(destinationFile).toFile();
    }

    private boolean isApplicationLog(LocalDate logsLocalDate, Path file) {
        String filePath = file.toFile().getPath();
        String fileName = file.getFileName().toString();
        boolean containsLogFilename = filePath.contains(Constants.LOG_FILENAME);
        boolean hasLogExtension = filePath.endsWith(".log");
        boolean applicationLogIsWithinSpecifiedInterval = isApplicationLogWithinSpecifiedInterval(
                logsLocalDate, fileName);
        boolean containsOctaneSDKPackage = filePath.contains(Constants.OCTANE_SDK_PACKAGE);

        // A file is kept when its path contains LOG_FILENAME and it either ends in .log with a
        // name date in range, or its path contains OCTANE_SDK_PACKAGE. In the second case the date
        // test does not decide the result.
        return containsLogFilename
                && ((hasLogExtension && applicationLogIsWithinSpecifiedInterval) || containsOctaneSDKPackage);
    }

    private boolean isApplicationLogWithinSpecifiedInterval(LocalDate logsLocalDate, String logFileName) {
        // Matches names such as PeripheralAgent_DD_MM_YYYY.log or
        // PeripheralAgent_DD_MM_YYYY_N.log, capturing day, month and year in groups 1 to 3.
        Pattern pattern = Pattern.compile("PeripheralAgent_(\\d{2})_(\\d{2})_(\\d{4})(_\\d+)?.log");
        return isLogWithinSpecifiedInterval(pattern, logsLocalDate, logFileName);
    }

    private static boolean isLogWithinSpecifiedInterval(Pattern pattern, LocalDate logsLocalDate, String logFileName) {
        boolean isLogWithinSpecifiedInterval = true;

        Matcher matcher = pattern.matcher(logFileName);
        // A name that does not match the whole pattern is excluded.
        if (!matcher.matches()) {
            return false;
        }
        // Groups 3, 2 and 1 become year, month and day. An impossible day, such as 31 in month 02,
        // makes LocalDate.of throw DateTimeException.
        LocalDate logFileDate = LocalDate.of(
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(1)));
        if (logsLocalDate != null) {
            // Testing isAfter(D minus one day) makes the lower bound inclusive: with D as the
            // bound, a log dated D passes and one dated D-1 does not.
            isLogWithinSpecifiedInterval = logFileDate.isAfter(logsLocalDate.minusDays(1));
        }
        // The upper bound keeps today's log and drops names dated in the future.
        return isLogWithinSpecifiedInterval && logFileDate.isBefore(LocalDate.now().plusDays(1));
    }
}
