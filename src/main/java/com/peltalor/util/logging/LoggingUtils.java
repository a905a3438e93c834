package com.peltalor.util.logging;

import com.peltalor.util.SystemPropertyReader;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Finds the directory the application writes its logs to and keeps the previous run's log.
 * <p>
 * The directory is the system property {@value #LOG_DIR_PROPERTY} when set, else
 * &lt;user.home&gt;/peltalor/logs, else (if that cannot be created) &lt;java.io.tmpdir&gt;/peltalor/logs.
 * It is created when missing.
 */
public final class LoggingUtils {

    private static final Logger logger = Logger.getLogger(LoggingUtils.class);

    /** Directory for the log files. */
    public static final String LOG_DIR_PROPERTY = "peltalor.logDir";

    private static final String DEFAULT_SUB_DIR = "peltalor" + File.separator + "logs";

    private static final LoggingUtils INSTANCE = new LoggingUtils();

    private LoggingUtils() {
    }

    public static LoggingUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the log directory, creating it if needed.
     */
    public String getLogDir() {
        // A blank value counts as unset, and a configured directory that cannot be created falls
        // back to the home directory instead of failing.
        String configured = SystemPropertyReader.getJNLPProperty(LOG_DIR_PROPERTY);
        if (configured != null && configured.trim().length() > 0) {
            File dir = new File(configured.trim());
            if (ensureDir(dir)) {
                return dir.getPath();
            }
        }
        File home = new File(System.getProperty("user.home"), DEFAULT_SUB_DIR);
        if (ensureDir(home)) {
            return home.getPath();
        }
        // There is no further fallback: this path is returned whether or not ensureDir managed to
        // create it.
        File tmp = new File(System.getProperty("java.io.tmpdir"), DEFAULT_SUB_DIR);
        ensureDir(tmp);
        return tmp.getPath();
    }

    /**
     * Keeps the log of the previous run: &lt;name&gt;.log in the log directory is renamed to
     * &lt;name&gt;.log.bak, replacing an older backup. Nothing happens when there is no such log.
     */
    public void backUpPreviousLog(String name) {
        // The directory is worked out again on each call, so a changed property is picked up.
        File dir = new File(getLogDir());
        File log = new File(dir, name + ".log");
        if (!log.isFile()) {
            return;
        }
        File backup = new File(dir, name + ".log.bak");
        // renameTo is not guaranteed to replace an existing file, so the old backup goes first. If
        // that delete fails, the current log stays where it is.
        if (backup.exists() && !backup.delete()) {
            logger.error("Cannot delete old log backup " + backup);
            return;
        }
        if (!log.renameTo(backup)) {
            logger.error("Cannot back up log " + log + " to " + backup);
        }
    }

    /**
     * True when the directory exists or could be created. A plain file at the path gives false.
     */
    private static boolean ensureDir(File dir) {
        if (dir.isDirectory() || dir.mkdirs()) {
            return true;
        }
        logger.error("Cannot create log directory " + dir);
        return false;
    }
}
