package com.peltalor.util;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * A shared list model that is always empty. It never changes, so it sends no events and does not
 * keep the listeners added to it.
 */
public final class EmptyListModel implements ListModel<Object> {

    private static final EmptyListModel INSTANCE = new EmptyListModel();

    private EmptyListModel() {
    }

    public static EmptyListModel getInstance() {
        return INSTANCE;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public Object getElementAt(int index) {
        // Every index throws, because the size is always 0.
        throw new IndexOutOfBoundsException("Empty list, index " + index);
    }

    /**
     * No event is ever fired, so listeners are not kept and need no removal.
     */
    @Override
    public void addListDataListener(ListDataListener l) {
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
    }
}
