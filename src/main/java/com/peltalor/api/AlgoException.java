package com.peltalor.api;

import java.net.URL;

/**
 * Thrown when an algo definition or an algo value cannot be read. It names the algo file and
 * where it was loaded from, when they are known.
 */
public class AlgoException extends Exception {

    private final String fileName;
    private final URL location;

    public AlgoException(String message) {
        // Neither file name, location nor cause is known, so all three getters return null.
        this(message, null, null, null);
    }

    /**
     * @param message what went wrong
     * @param fileName the algo file being read, or null
     * @param location where the file was loaded from, or null
     * @param cause the underlying failure, or null
     */
    public AlgoException(String message, String fileName, URL location, Throwable cause) {
        // The cause is passed to Exception, so getCause() and stack traces show it; only the file
        // name and location are kept here.
        super(message, cause);
        this.fileName = fileName;
        this.location = location;
    }

    /**
     * @return the algo file being read, or null when not known
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return where the algo file was loaded from, or null when not known
     */
    public URL getLocation() {
        return location;
    }
}
