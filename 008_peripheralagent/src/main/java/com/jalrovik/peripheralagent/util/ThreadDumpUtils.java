/*
 * Writes a dump of every live JVM thread to a file in the log folder. Each thread gets a
 * quoted-name header line with its state and any lock it waits on, then one tab-indented "at" line
 * per stack frame, then a blank line.
 */
package com.jalrovik.peripheralagent.util;

import com.jalrovik.util.FileUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ThreadDumpUtils {

    private ThreadDumpUtils() {
    }

    /**
     * Writes the state and whole stack of every thread to logs/ThreadDump_&lt;timestamp&gt;.log.
     */
    public static void createThreadDump(boolean lockedMonitors, boolean lockedSynchronizers) {
        StringBuilder threadDump = new StringBuilder();
        // Both flags go straight to the thread MXBean, and dumpAllThreads throws
        // UnsupportedOperationException when one is requested but the JVM cannot report it.
        for (ThreadInfo threadInfo : ManagementFactory.getThreadMXBean().dumpAllThreads(lockedMonitors, lockedSynchronizers)) {
            threadDump.append('"').append(threadInfo.getThreadName()).append("\" ").append(threadInfo.getThreadState());
            // The lock name is null unless the thread is blocked or waiting on an object, so only
            // those threads get the " on ..." suffix.
            if (threadInfo.getLockName() != null) {
                threadDump.append(" on ").append(threadInfo.getLockName());
            }
            threadDump.append(System.lineSeparator());
            for (StackTraceElement stackTraceElement : threadInfo.getStackTrace()) {
                threadDump.append("\tat ").append(stackTraceElement).append(System.lineSeparator());
            }
            threadDump.append(System.lineSeparator());
        }
        // The file name carries the moment of the dump in the log archive format.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(Constants.LOG_ARCHIVE_DATE_TIME_FORMAT));
        FileUtils.logInformationInFile(threadDump.toString(), Constants.LOG_FOLDER + File.separator + "ThreadDump_" + timestamp + ".log");
    }
}
