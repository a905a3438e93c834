package com.peltalor.util.dingo;

/**
 * A component that shows and edits one property of a logged item in the dingo log player, named
 * by {@link dingo#displayClass()}. It fires a "dingo" property change when the user edits the
 * value.
 */
public interface DingoPropertyComponent {

    Object getDisplayValue();

    /**
     * Shows a value without treating it as an edit: no "dingo" change is fired and the item is
     * left as it is.
     */
    void setDisplayValue(Object value);

    /**
     * Sets the item whose property is shown, and the property's name.
     */
    void setLogPlayItem(DingoPlayItem item, String propertyName);

    DingoPlayItem getLogPlayItem();

    /**
     * Applies the property's annotation (e.g. view only); null when the getter has none.
     */
    void setDingoAnnotiation(dingo annotation);
}
