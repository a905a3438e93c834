package com.peltalor.util.dingo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box that edits an enumerated property of a logged item. Subclasses pass the choices and
 * write the chosen one into the item's object in {@link #selectionSetTo(Object)}; the message is
 * then rebuilt and a "dingo" property change fired.
 */
@SuppressWarnings("serial")
public abstract class EnumComponent extends JComboBox<Object> implements DingoPropertyComponent {

    /** The item whose property is edited. */
    protected DingoPlayItem logItem;

    /** Set while the value is shown, so that setting it is not taken for a user edit. */
    private boolean updating = false;

    public EnumComponent(Object[] values) {
        super(values);
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // setDisplayValue sets updating because setSelectedItem also fires action events;
                // without this check, showing a value would be written back as an edit. With no
                // item set, there is nothing to edit.
                if (updating || logItem == null) {
                    return;
                }
                // Order matters here. The object is updated first so the rebuilt message holds the
                // new choice, and listeners are told only after the rebuild.
                selectionSetTo(getSelectedItem());
                logItem.reCreateMessage();
                firePropertyChange("dingo", null, null);
            }
        });
    }

    /**
     * Writes the selected choice into the logged object.
     */
    protected abstract void selectionSetTo(Object selectedItem);

    @Override
    public Object getDisplayValue() {
        return getSelectedItem();
    }

    @Override
    public void setDisplayValue(Object value) {
        updating = true;
        try {
            setSelectedItem(value);
        } finally {
            updating = false;
        }
    }

    @Override
    public void setLogPlayItem(DingoPlayItem value, String propertyName) {
        logItem = value;
        setName(propertyName);
    }

    @Override
    public DingoPlayItem getLogPlayItem() {
        return logItem;
    }

    @Override
    public void setDingoAnnotiation(dingo annotation) {
        // A null annotation leaves the enabled state unchanged.
        if (annotation != null) {
            setEnabled(!annotation.viewOnly());
        }
    }
}
