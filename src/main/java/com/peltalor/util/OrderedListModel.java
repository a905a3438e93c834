package com.peltalor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator. Each element is inserted at its
 * sorted place (after any elements that compare equal to it) and the matching
 * {@link javax.swing.event.ListDataEvent}s are fired to the listeners.
 * <p>
 * Ordering can be switched off, for example while a large download arrives: elements are then
 * appended, and switching ordering back on sorts the list once and fires a contents change.
 * <p>
 * Access is synchronized on the model; events are fired outside the lock.
 */
public class OrderedListModel extends AbstractListModel<Object> {

    private final List<Object> elements = new ArrayList<Object>();
    /**
     * Null when the model is built from a collection. Elements are then always appended and
     * setOrdered never sorts.
     */
    private final Comparator<Object> comparator;
    /**
     * Starts on. It has no effect without a comparator.
     */
    private boolean ordered = true;

    /**
     * Creates an empty model sorted by the given comparator.
     */
    @SuppressWarnings("unchecked")
    public OrderedListModel(Comparator<?> comparator) {
        // Unchecked: the comparator must accept every element that is added, or compare throws
        // ClassCastException.
        this.comparator = (Comparator<Object>) comparator;
    }

    /**
     * Creates a model holding the given elements in the given order. It has no comparator, so
     * further elements are appended.
     */
    public OrderedListModel(Collection<?> elements) {
        this.comparator = null;
        // The elements are copied, so later changes to the collection do not show here.
        this.elements.addAll(elements);
    }

    /**
     * Switches sorted insertion on or off. Switching it on sorts the current elements.
     */
    public void setOrdered(boolean ordered) {
        int size;
        synchronized (this) {
            // Sorts only on a change from off to on. Turning ordering on when it is already on
            // does nothing.
            boolean sort = ordered && !this.ordered && comparator != null;
            this.ordered = ordered;
            if (!sort) {
                return;
            }
            // Collections.sort is stable, so equal elements keep the order in which they were
            // appended.
            Collections.sort(elements, comparator);
            size = elements.size();
        }
        // An empty list fires nothing, because the interval 0..-1 has no elements.
        if (size > 0) {
            fireContentsChanged(this, 0, size - 1);
        }
    }

    /**
     * Inserts the element at its sorted place, or at the end when ordering is off.
     */
    public void addElement(Object element) {
        int index;
        synchronized (this) {
            // The position is found and used under one lock, so another add cannot shift it in
            // between.
            index = insertionIndex(element);
            elements.add(index, element);
        }
        // Fired outside the lock. Listeners that read the model may already see later changes made
        // by other threads.
        fireIntervalAdded(this, index, index);
    }

    /**
     * Same as {@link #addElement(Object)}.
     */
    public void add(Object element) {
        addElement(element);
    }

    /**
     * Removes the first element equal to the given one.
     *
     * @return true if an element was removed.
     */
    public boolean removeElement(Object element) {
        int index;
        synchronized (this) {
            // Matches by equals, not by the comparator, and only the first equal element is
            // removed.
            index = elements.indexOf(element);
            if (index < 0) {
                return false;
            }
            elements.remove(index);
        }
        fireIntervalRemoved(this, index, index);
        return true;
    }

    /**
     * Same as {@link #removeElement(Object)}.
     */
    public boolean remove(Object element) {
        return removeElement(element);
    }

    /**
     * Removes the element at the given index.
     *
     * @return the removed element.
     */
    public Object remove(int index) {
        Object removed;
        synchronized (this) {
            // An index out of range throws here, before any event is fired.
            removed = elements.remove(index);
        }
        fireIntervalRemoved(this, index, index);
        return removed;
    }

    /**
     * Removes every element.
     */
    public void clear() {
        int size;
        synchronized (this) {
            size = elements.size();
            elements.clear();
        }
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    public synchronized boolean contains(Object element) {
        return elements.contains(element);
    }

    public synchronized Object get(int index) {
        return elements.get(index);
    }

    public synchronized int size() {
        return elements.size();
    }

    @Override
    public synchronized int getSize() {
        return elements.size();
    }

    @Override
    public synchronized Object getElementAt(int index) {
        return elements.get(index);
    }

    /**
     * Binary search for the first position whose element sorts after the given one.
     */
    private int insertionIndex(Object element) {
        if (!ordered || comparator == null) {
            return elements.size();
        }
        int low = 0;
        int high = elements.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            // Using <= 0 moves past equal elements, so a new element goes after its equals.
            // Inserting 2 into [1, 2, 2, 3] gives index 3.
            if (comparator.compare(elements.get(mid), element) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
