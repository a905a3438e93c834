package com.peltalor.util.config;

import com.peltalor.util.PeltalorApplicationID;
import com.peltalor.util.SystemPropertyReader;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Application-wide settings: the application recorded by {@link #init}, the logged-in user, and
 * switches read from system properties (see the *_PROPERTY constants).
 */
public final class Config {

    private static final Logger logger = Logger.getLogger(Config.class);

    /** "true" selects the live environment; anything else, or nothing, the test environment. */
    public static final String LIVE_PROPERTY = "live";
    /** Name of the system user, whose accounts are always tradable and who always sees prices. */
    public static final String SYSTEM_USER_PROPERTY = "peltalor.systemUser";
    /** "true" when the API runs inside a FIX gateway. */
    public static final String FIX_GATEWAY_PROPERTY = "peltalor.fixGateway";
    /** "true" turns on the order and account permission checks, which need the permission mappings a STAS server sends. */
    public static final String PERMISSION_CHECK_PROPERTY = "peltalor.permissionCheck";
    /** Set by {@link #setGuiTypeProperty(boolean)}: "true" when the user's GUI is JTrader. */
    public static final String GUI_JTRADER_PROPERTY = "peltalor.gui.jtrader";
    /** Set by {@link #setUserGui(int)}: the id of the GUI the server assigned to the user. */
    public static final String USER_GUI_PROPERTY = "peltalor.gui.id";

    /** The system user name when {@value #SYSTEM_USER_PROPERTY} is not set. */
    public static final String DEFAULT_SYSTEM_USER = "SYSTEM";

    /**
     * Volatile so that the values recorded by init on one thread are seen by readers on other
     * threads.
     */
    private static volatile PeltalorApplicationID application;
    private static volatile String version;

    private Config() {
    }

    /**
     * Records the running application.
     *
     * @param application the application id.
     * @param version the application version, such as "1.0" or "5.2.1".
     * @param environment a name for the set-up it runs in, such as "Demo"; only logged.
     */
    public static void init(PeltalorApplicationID application, String version, String environment) {
        Config.application = application;
        Config.version = version;
        logger.info("Application " + application + " " + version + " (" + environment + ")");
    }

    /**
     * @return the application recorded by {@link #init}, or null before it.
     */
    public static PeltalorApplicationID getApplication() {
        return application;
    }

    /**
     * @return true if the recorded version is lower than the given one, compared part by part
     *         (so "4.10" is lower than "5.0"). False when no version is recorded or it cannot be
     *         read.
     */
    public static boolean isOlderThan(double otherVersion) {
        // Read once into a local, so the null check and the parse use the same value even if init
        // runs meanwhile.
        String current = version;
        if (current == null) {
            return false;
        }
        try {
            // The dot is escaped because split takes a regular expression, where a bare "."
            // matches any character.
            String[] ours = current.trim().split("\\.");
            // valueOf goes through Double.toString, so 5.1 gives "5.1" rather than its binary
            // expansion. stripTrailingZeros turns 5.0 into "5", and toPlainString keeps 10.0 as
            // "10" instead of "1E+1". As a double, 5.10 is the same as 5.1, so it is read as minor
            // version 1.
            String[] theirs = BigDecimal.valueOf(otherVersion).stripTrailingZeros().toPlainString().split("\\.");
            for (int i = 0; i < Math.max(ours.length, theirs.length); i++) {
                // A missing part counts as 0, so version "5" is older than 5.2 but equal to 5.0.
                int a = i < ours.length ? Integer.parseInt(ours[i].trim()) : 0;
                int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
                if (a != b) {
                    // The first part that differs decides; equal versions reach the false below.
                    return a < b;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            logger.error("Cannot compare version " + current + " with " + otherVersion);
            return false;
        }
    }

    /**
     * @return true if the {@value #LIVE_PROPERTY} property is "true" (in any case).
     */
    public static boolean isLive() {
        // An unset property gives null, and equalsIgnoreCase(null) is false, so a missing property
        // means the test environment.
        return "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(LIVE_PROPERTY));
    }

    /**
     * @return the {@value #SYSTEM_USER_PROPERTY} property, or {@value #DEFAULT_SYSTEM_USER}.
     */
    public static String getSystemUser() {
        return SystemPropertyReader.getJNLPProperty(SYSTEM_USER_PROPERTY, DEFAULT_SYSTEM_USER);
    }

    /**
     * @return true if the {@value #FIX_GATEWAY_PROPERTY} property is "true".
     */
    public static boolean isFixGateway() {
        return "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(FIX_GATEWAY_PROPERTY));
    }

    /**
     * @return true only if the {@value #PERMISSION_CHECK_PROPERTY} property is "true".
     */
    public static boolean allowPermissionCheck() {
        return "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(PERMISSION_CHECK_PROPERTY));
    }

    /**
     * Called with the logged-in user; the API keeps no per-user settings, so nothing is recorded.
     */
    public static void setUserName(String userName) {
    }

    /**
     * Records whether the user's GUI is JTrader, as the {@value #GUI_JTRADER_PROPERTY} system
     * property.
     */
    public static void setGuiTypeProperty(boolean jTrader) {
        // System properties are JVM-wide; each call replaces the value for all code in the
        // process.
        System.setProperty(GUI_JTRADER_PROPERTY, Boolean.toString(jTrader));
    }

    /**
     * Records the id of the GUI the server assigned to the user, as the
     * {@value #USER_GUI_PROPERTY} system property.
     */
    public static void setUserGui(int guiId) {
        System.setProperty(USER_GUI_PROPERTY, Integer.toString(guiId));
    }

    /**
     * Called after login to bring the user's stored profile up to date; the API stores no
     * profile, so there is nothing to migrate.
     */
    public static void performProfileMigration() {
    }
}
