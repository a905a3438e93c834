package com.peltalor.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model that shows other list models one after another, in the order they were added.
 * It does not copy their elements: changes to a part show up here at once, and the part's
 * {@link ListDataEvent}s are passed on with their indexes shifted by the sizes of the parts before
 * it.
 */
public class CompoundListModel extends AbstractListModel<Object> {

    /**
     * Iteration works on a snapshot, so adding a part while sizes are summed does not throw.
     */
    private final List<ListModel<?>> parts = new CopyOnWriteArrayList<ListModel<?>>();

    public CompoundListModel() {
    }

    public CompoundListModel(ListModel<?>[] models) {
        for (ListModel<?> model : models) {
            addListModel(model);
        }
    }

    /**
     * Appends a list model to the end of this one. Its current elements are announced as added.
     */
    public void addListModel(ListModel<?> model) {
        // Taken before the add, so it equals the new part's index in parts.
        int position = parts.size();
        parts.add(model);
        // Parts are never removed, so the position a listener holds stays correct.
        model.addListDataListener(new PartListener(position));
        int size = model.getSize();
        if (size > 0) {
            // Parts of sizes 3 and 2 before it give offset 5, so a new part of 4 elements is
            // announced as 5..8.
            int offset = getOffset(position);
            fireIntervalAdded(this, offset, offset + size - 1);
        }
    }

    @Override
    public int getSize() {
        int size = 0;
        for (ListModel<?> part : parts) {
            size += part.getSize();
        }
        return size;
    }

    @Override
    public Object getElementAt(int index) {
        int local = index;
        for (ListModel<?> part : parts) {
            int size = part.getSize();
            if (local >= 0 && local < size) {
                return part.getElementAt(local);
            }
            // Index 4 over parts of sizes 3 and 2 becomes local 1 of the second part.
            local -= size;
        }
        // Reached for a negative index or one at or past the total size.
        throw new IndexOutOfBoundsException("Index " + index + ", size " + getSize());
    }

    /**
     * Returns the index in this model of the first element of the part at the given position.
     */
    private int getOffset(int position) {
        int offset = 0;
        for (int i = 0; i < position; i++) {
            offset += parts.get(i).getSize();
        }
        return offset;
    }

    /**
     * Passes the events of one part on, shifted to that part's place in this model.
     */
    private class PartListener implements ListDataListener {

        private final int position;

        PartListener(int position) {
            this.position = position;
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            // Computed when the event arrives, because earlier parts may have grown or shrunk
            // since the part was added.
            int offset = getOffset(position);
            fireIntervalAdded(CompoundListModel.this, shift(e.getIndex0(), offset), shift(e.getIndex1(), offset));
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            int offset = getOffset(position);
            fireIntervalRemoved(CompoundListModel.this, shift(e.getIndex0(), offset), shift(e.getIndex1(), offset));
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            int offset = getOffset(position);
            fireContentsChanged(CompoundListModel.this, shift(e.getIndex0(), offset), shift(e.getIndex1(), offset));
        }

        /**
         * A negative index (meaning "unknown") is passed on as it is.
         */
        private int shift(int index, int offset) {
            return index < 0 ? index : index + offset;
        }
    }
}
