/*
 * Tests that an OrderedListModel sorted case-insensitively places, re-sorts and removes elements
 * correctly, and fires the expected events. A listener records each ListDataEvent as text in a
 * shared list, so every test checks both the contents and the events fired.
 */
package com.peltalor.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

/**
 * A list model kept sorted by upper-cased name, as exchanges keep their commodities.
 */
public class OrderedListModelTest {

    private final OrderedListModel model = new OrderedListModel(new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Upper-casing makes "corn" and "Corn" compare equal, so their final order shows where
            // ties go.
            return a.toUpperCase().compareTo(b.toUpperCase());
        }
    });
    private final List<String> events = new ArrayList<String>();

    {
        // The instance initializer runs after the field initializers, so the model already exists,
        // and JUnit's fresh instance per test gives each test its own listener and event list.
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                events.add("added " + e.getIndex0() + "-" + e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                events.add("removed " + e.getIndex0() + "-" + e.getIndex1());
            }

            public void contentsChanged(ListDataEvent e) {
                events.add("changed " + e.getIndex0() + "-" + e.getIndex1());
            }
        });
    }

    private List<Object> contents() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < model.getSize(); i++) {
            list.add(model.getElementAt(i));
        }
        return list;
    }

    @Test
    public void elementsGoToTheirSortedPlaceAfterEqualOnes() {
        model.addElement("corn");
        model.addElement("BOND");
        model.addElement("Corn");
        model.addElement("wheat");

        assertEquals(Arrays.<Object>asList("BOND", "corn", "Corn", "wheat"), contents());
        // "BOND" sorts before "corn" and so is added at 0; "Corn" ties with "corn" and lands after
        // it at 2.
        assertEquals(Arrays.asList("added 0-0", "added 0-0", "added 2-2", "added 3-3"), events);
    }

    @Test
    public void unorderedElementsAreAppendedAndSortedWhenOrderingReturns() {
        model.setOrdered(false);
        model.addElement("wheat");
        model.addElement("bond");

        model.setOrdered(true);

        assertEquals(Arrays.<Object>asList("bond", "wheat"), contents());
        // Re-enabling ordering reports the whole range 0-1 as changed, not as separate moves.
        assertEquals(Arrays.asList("added 0-0", "added 1-1", "changed 0-1"), events);
    }

    @Test
    public void removalReportsTheIndexTheElementHad() {
        model.addElement("bond");
        model.addElement("corn");
        // Clearing drops the setup's add events, so only removal events are checked.
        events.clear();

        model.removeElement("corn");
        // "oats" is absent, and the expected events show that no event is fired for it.
        model.removeElement("oats");

        assertEquals(Arrays.<Object>asList("bond"), contents());
        assertEquals(Arrays.asList("removed 1-1"), events);
    }
}
