package com.peltalor.api;

/**
 * Thrown when an order cannot be placed, amended, cancelled or otherwise acted on. The message is
 * meant for the user; the type, when given, tells a program why.
 */
public class OrderException extends Exception {

    private static final long serialVersionUID = 1L;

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

    private final Type type;

    /**
     * An exception of no particular type; {@link #getType()} gives null.
     */
    public OrderException(String message) {
        this(message, null);
    }

    public OrderException(String message, Type type) {
        super(message);
        this.type = type;
    }

    /**
     * @return why the action was refused, or null when the exception has no type
     */
    public Type getType() {
        return type;
    }
}
