package com.peltalor.core.algo;

import com.peltalor.api.AlgoTag;
import com.peltalor.api.AlgoValue;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderType;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads algo definitions (the tags and constant values of algo order types) from algo files and
 * keeps them by file and order type name. The manager is the Spring bean "AlgoManager" of
 * AlgoManager.xml.
 * <p>
 * An algo file is XML:
 * <pre>
 * &lt;algo&gt;
 *   &lt;orderType name="TWAP"&gt;
 *     &lt;tag name="End time" tag="7001" type="STRING"/&gt;
 *     &lt;tag name="Volume" tag="7002" type="VOLUME" field="LOTS_FIELD"/&gt;
 *     &lt;constant tag="7000" value="TWAP"/&gt;
 *   &lt;/orderType&gt;
 * &lt;/algo&gt;
 * </pre>
 * The type is a name of {@link AlgoTag.Type}, the optional field a name of
 * {@link AlgoTag.PatsField}. Tags and constants written directly under the root are used for
 * order types that have no orderType element of their own in the file.
 */
public class AlgoManager {

    private static final Logger logger = Logger.getLogger(AlgoManager.class);

    /** Algo definitions, keyed by file name and order type name. */
    private final Map<String, OrderType> algos = new HashMap<String, OrderType>();

    /** The folder the algo files are read from. */
    private static final String ALGO_DIRECTORY = "algo";

    /**
     * Returns the algo definition of an order type, reading its file on first use.
     *
     * @param algoFile the name of the algo file
     * @param orderType the name of the order type
     * @return an order type that holds the algo tags and constants
     * @throws IOException if the file cannot be found or read
     * @throws TransformerException if the file is not well formed XML
     */
    public synchronized OrderType getAlgo(String algoFile, String orderType)
            throws TransformerException, IOException {
        // One cache entry per file and order type, so two order types of one file read the file
        // twice.
        String key = algoFile + "/" + orderType;
        OrderType algo = algos.get(key);
        if (algo == null) {
            // A failing read throws before put, so nothing is cached and the next call reads the
            // file again.
            algo = readAlgo(algoFile, orderType);
            algos.put(key, algo);
        }
        return algo;
    }

    private OrderType readAlgo(String algoFile, String orderType)
            throws TransformerException, IOException {
        URL location = findAlgoFile(algoFile);
        DOMResult result = new DOMResult();
        // Closed in the finally below even when the transform fails.
        InputStream in = location.openStream();
        try {
            // An identity transform into a DOMResult parses the file into a DOM document; the
            // system id lets relative references in the file resolve against its location.
            TransformerFactory.newInstance().newTransformer().transform(
                    new StreamSource(in, location.toExternalForm()), result);
        } finally {
            in.close();
        }
        Element root = ((Document) result.getNode()).getDocumentElement();
        // The root's own tags and constants are used when no orderType element matches.
        Element definition = root;
        // With several orderType elements of the same name the last one wins.
        for (Element e : children(root, "orderType")) {
            if (orderType.equals(e.getAttribute("name"))) {
                definition = e;
            }
        }
        List<AlgoTag> tags = new ArrayList<AlgoTag>();
        Map<String, AlgoTag> tagsByTag = new HashMap<String, AlgoTag>();
        for (Element e : children(definition, "tag")) {
            AlgoTag tag = new AlgoTagImpl(e.getAttribute("name"), e.getAttribute("tag"),
                    enumValue(AlgoTag.Type.class, e.getAttribute("type"), algoFile),
                    e.hasAttribute("field")
                            ? enumValue(AlgoTag.PatsField.class, e.getAttribute("field"), algoFile)
                            : null);
            tags.add(tag);
            // Indexed by tag number so constants below can reuse a declared tag; with duplicates
            // the later tag wins here while both stay in the list.
            tagsByTag.put(tag.getTag(), tag);
        }
        List<AlgoValue> constants = new ArrayList<AlgoValue>();
        for (Element e : children(definition, "constant")) {
            AlgoTag tag = tagsByTag.get(e.getAttribute("tag"));
            if (tag == null) {
                // A constant whose tag is not declared gets a STRING tag named by its number, so
                // its value is kept as text.
                tag = new AlgoTagImpl(e.getAttribute("tag"), e.getAttribute("tag"),
                        AlgoTag.Type.STRING);
            }
            constants.add(new AlgoValue(tag, e.getAttribute("value")));
        }
        logger.info("Read algo " + orderType + " from " + location + ": " + tags.size()
                + " tags, " + constants.size() + " constants");
        return new AlgoDefinition(orderType, tags, constants);
    }

    private URL findAlgoFile(String algoFile) throws IOException {
        File file = new File(ALGO_DIRECTORY, algoFile);
        // A directory or a missing file is refused here rather than when opening.
        if (!file.isFile()) {
            throw new FileNotFoundException("Algo file " + file.getAbsolutePath() + " not found");
        }
        // ALGO_DIRECTORY is relative, so the file is looked for under the working directory.
        return file.toURI().toURL();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Walks only the immediate children, so elements nested deeper are not picked up.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, String algoFile)
            throws IOException {
        try {
            // Surrounding spaces are ignored; names are case sensitive. A missing attribute reads
            // as empty and fails here too.
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            // Reported as IOException, so callers handle a bad value like an unreadable file.
            throw new IOException("Invalid " + type.getSimpleName() + " '" + name + "' in algo file "
                    + algoFile);
        }
    }

    /**
     * The algo definition of one order type. It stands in as the algo delegate of the real order
     * type, so only its tags and constants are used.
     */
    private static class AlgoDefinition extends OrderType {

        private final List<AlgoTag> tags;
        private final List<AlgoValue> constants;

        AlgoDefinition(String orderType, List<AlgoTag> tags, List<AlgoValue> constants) {
            // No delegate; the overrides below supply what callers use.
            super(orderType, null);
            this.tags = Collections.unmodifiableList(tags);
            this.constants = Collections.unmodifiableList(constants);
        }

        @Override
        public List<AlgoTag> getAlgoTags() {
            return tags;
        }

        @Override
        public List<AlgoValue> getAlgoConstants() {
            return constants;
        }

        @Override
        public ExpiryStatus getExpiryStatus() {
            // Always VALID, since a definition read from a file has no expiry of its own.
            return ExpiryStatus.VALID;
        }

        // a definition read from a file does not change, so there is nothing to listen to

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void addPropertyChangeListener(String propertyName,
                PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(String propertyName,
                PropertyChangeListener listener) {
        }
    }
}
