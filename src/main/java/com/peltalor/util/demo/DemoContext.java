package com.peltalor.util.demo;

import com.peltalor.util.SystemPropertyReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Demo mode and its data files. Demo mode is on when the system property {@value #DEMO_PROPERTY}
 * is "true"; connections then use the local demo exchange instead of sockets.
 * <p>
 * The data files are shipped as classpath resources next to this class; a file's path is the
 * resource's own path when it is a plain file, else that of a temporary copy made once.
 */
public enum DemoContext {
    /**
     * The single enum instance, so the cache of resource files is shared by all callers.
     */
    INSTANCE;

    private static final Logger logger = Logger.getLogger(DemoContext.class);

    /** "true" turns demo mode on. */
    public static final String DEMO_PROPERTY = "peltalor.demo";

    /** The recorded STAS messages replayed as reference data. */
    private static final String STAS_RESOURCE = "demo.stas";
    /** The recorded PDD price messages. */
    private static final String PDD_RESOURCE = "demo.pdd";
    /** The price generator configuration. */
    private static final String PRICE_CONFIG_RESOURCE = "demo-prices.cfg";

    /** Resource name to the file path made for it. */
    private final Map<String, String> resourceFiles = new HashMap<String, String>();

    /**
     * @return true if the {@value #DEMO_PROPERTY} system property is "true".
     */
    public boolean isDemo() {
        return "true".equalsIgnoreCase(SystemPropertyReader.getJNLPProperty(DEMO_PROPERTY));
    }

    /**
     * @return the path of the recorded STAS message file, or null if there is none.
     */
    public String getStasFile() {
        return getResourceFile(STAS_RESOURCE);
    }

    /**
     * @return the path of the recorded PDD price file, or null if there is none.
     */
    public String getPddFile() {
        return getResourceFile(PDD_RESOURCE);
    }

    /**
     * @return the path of the price generator configuration file, or null if there is none.
     */
    public String getPriceConfigFile() {
        return getResourceFile(PRICE_CONFIG_RESOURCE);
    }

    /**
     * Returns a file path for a resource next to this class, copying it to a temporary file the
     * first time when it is not a plain file (for example inside a jar).
     */
    private synchronized String getResourceFile(String resource) {
        // The method lock makes lookup and copy one step, so concurrent callers get a single
        // temporary copy per resource.
        String path = resourceFiles.get(resource);
        if (path != null) {
            return path;
        }
        // A relative name, resolved against the package of this class.
        URL url = DemoContext.class.getResource(resource);
        if (url == null) {
            logger.error("Demo resource " + resource + " not found");
            return null;
        }
        try {
            if ("file".equals(url.getProtocol())) {
                // Going through the URI decodes escapes such as %20, which the URL's own path
                // would keep.
                path = new File(url.toURI()).getPath();
            } else {
                path = copyToTempFile(url, resource);
            }
        } catch (URISyntaxException e) {
            logger.error("Bad demo resource location " + url, e);
            return null;
        } catch (IOException e) {
            logger.error("Cannot copy demo resource " + url, e);
            return null;
        }
        // Only found paths are cached; a missing or failed resource is tried again on the next
        // call.
        resourceFiles.put(resource, path);
        return path;
    }

    private static String copyToTempFile(URL url, String resource) throws IOException {
        int dot = resource.lastIndexOf('.');
        // The name keeps its extension: "demo.stas" gives a file like demo-12345.stas. All three
        // resource names contain the dot this split needs.
        File file = File.createTempFile(resource.substring(0, dot) + "-", resource.substring(dot));
        // The file is removed when the JVM exits normally, and the cached path stays valid until
        // then.
        file.deleteOnExit();
        try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; the buffer is never empty, so 0 does not
            // occur.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }
}
