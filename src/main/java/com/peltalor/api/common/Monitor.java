package com.peltalor.api.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;

/**
 * Collects items (fills, order progress notifications, ...) for several consumers. Each consumer
 * asks for the list of its own tag, and from then on every item added to the monitor is appended
 * to that list, so the consumer can listen to it for new items. A consumer that is done releases
 * its tag.
 */
public class Monitor {

    /**
     * Insertion order makes each item reach the lists in the order their tags were first asked
     * for.
     */
    private final Map<String, DefaultListModel> monitors = new LinkedHashMap<String, DefaultListModel>();

    /**
     * @return the list of the tag, created empty on the first call for that tag
     */
    public synchronized DefaultListModel getMonitor(String tag) {
        // Every caller asking for the same tag shares this one list.
        DefaultListModel model = monitors.get(tag);
        if (model == null) {
            model = new DefaultListModel();
            monitors.put(tag, model);
        }
        return model;
    }

    /**
     * Drops the list of the tag; later items are no longer collected for it.
     */
    public synchronized void release(String tag) {
        // A consumer still holding the list keeps its items, but the list stops growing.
        monitors.remove(tag);
    }

    /**
     * Appends the item to the list of every tag in use.
     */
    @SuppressWarnings("unchecked")
    public void add(Object item) {
        List<DefaultListModel> models;
        synchronized (this) {
            // The copy is taken under the lock, so asking for or releasing a tag during delivery
            // cannot disturb the loop; a tag released after the copy still receives this item.
            models = new ArrayList<DefaultListModel>(monitors.values());
        }
        // The lists' listeners are called outside the monitor's lock, so a listener may ask for
        // or release a tag.
        for (DefaultListModel model : models) {
            model.addElement(item);
        }
    }
}
