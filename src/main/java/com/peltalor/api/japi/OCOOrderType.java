/*
 * Defines the fixed order type for combined one-cancels-other orders. Its name is read from the
 * API resource bundle, and it allows limit and stop price types. It reports no expiry status, and
 * every listener method is a no-op, so registering listeners has no effect.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderPriceType;
import com.peltalor.api.OrderType;

import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

class OCOOrderType extends OrderType {
    /**
     * Loaded once with the class; a missing bundle or key fails when the class loads or an
     * instance is constructed.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources"); //$NON-NLS-1$
    
    public OCOOrderType() {
        super(bundle.getString("OCOOrderType"), "", 0, new OrderPriceType[]{OrderPriceType.LIMIT_PRICE, OrderPriceType.STOP_PRICE}, 1); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public ExpiryStatus getExpiryStatus() {
        return null;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {}

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {}

    public void removePropertyChangeListener(PropertyChangeListener l) {}

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {}
}
