/*
 * Thin static wrapper over one Log4j logger, plus a process-wide switch that gates bug-report
 * lines; setBugReportingEnabled sets it and logBugReport reads it on every call.
 */
package com.peldeto.controlflex.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's one logger. Messages take {@code {}} placeholders; callers add their own tags.
 * Bug-report lines are written only while bug reporting is on (client config {@code bugReporting}).
 */
public final class ControlFlexLogger {
    public static final Logger LOGGER = LogManager.getLogger("ControlFlex");

    /**
     * Volatile so a change made on one thread is seen by logging on any other.
     */
    private static volatile boolean bugReporting;

    private ControlFlexLogger() {}

    public static void logInfo(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void logWarning(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void logDebug(String message, Object... args) {
        // Debug lines appear only when the Log4j configuration enables debug for this logger.
        LOGGER.debug(message, args);
    }

    public static void logSDLError(String operation, String error) {
        // Logged at error level; the error text is an argument, not part of the format.
        LOGGER.error("SDL3 error during {}: {}", operation, error);
    }

    public static void logConfigLoaded(String fileName) {
        LOGGER.info("Loaded config {}", fileName);
    }

    public static boolean isBugReporting() {
        return bugReporting;
    }

    public static void setBugReportingEnabled(boolean enabled) {
        bugReporting = enabled;
    }

    public static void logBugReport(String message, Object... args) {
        if (bugReporting) {
            // The tag is prepended to the format before Log4j fills the {} placeholders, so args
            // still line up; when the switch is off nothing is formatted.
            LOGGER.info("[BugReport] " + message, args);
        }
    }
}
