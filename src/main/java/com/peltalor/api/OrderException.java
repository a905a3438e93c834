package com.peltalor.api;

/**
 * Thrown when an order cannot be placed, amended, cancelled or otherwise acted on. The message is
 * meant for the user; the type, when given, says why (it is not kept: nothing reads it).
 */
public class OrderException extends Exception {

    /**
     * Why an order action was refused.
     */
    public enum Type {
        /** The user may not trade. */
        USER_CANNOT_TRADE,
        /** The order has no trader account. */
        NO_ACCOUNT,
        /** The trader account may only view, not trade. */
        VIEW_ONLY_TRADER
    }

    /**
     * An exception of no particular type.
     */
    public OrderException(String message) {
        // No cause is kept, and the message is shown to the user.
        super(message);
    }

    /**
     * Once built, this is the same as the one-argument form; getMessage() is all that remains.
     */
    public OrderException(String message, Type type) {
        super(message);
    }
}
