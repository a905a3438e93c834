/*
 * Wraps another message inside one with id 4000. The wrapped message's own Msg id is kept under
 * ActualMsg, while Msg and RequestID stay with the item; setWrappedMessage packs a message and
 * getWrappedMessage unpacks it.
 */
package com.peltalor.stas;

public class PrismDownloadItem extends AbstractStasObject {
    public PrismDownloadItem() {
        super("4000");
    }

    public String getRequestId() {
        return getValue("RequestID");
    }

    public void setRequestId(String id) {
        setValue("RequestID", id);
    }

    public String getActualMessageId() {
        return getValue("ActualMsg");
    }

    public void setActualMessageId(String id) {
        setValue("ActualMsg", id);
    }

    /**
     * Moves the ActualMsg value back into Msg and sets ActualMsg and RequestID to null, so an item
     * with Msg A, ActualMsg X and RequestID R yields a message with Msg X, the reverse of
     * setWrappedMessage.
     */
    public StasMessage getWrappedMessage() {
        StasMessage message = getMessageCopy();
        String actualId = getActualMessageId();
        message.setValue("Msg", actualId);
        message.setValue("ActualMsg", null);
        message.setValue("RequestID", null);
        return message;
    }

    public void setWrappedMessage(StasMessage message) {
        // Msg and RequestID are read before setValues and written back after it, so the wrapped
        // message's values for those keys do not remain; wrapping a message with Msg X into an
        // item with Msg A and RequestID R leaves Msg A, ActualMsg X, RequestID R.
        String messageId = getValue("Msg");
        String downloadId = getValue("RequestID");
        setValues(message, null);
        setActualMessageId(message.getValue("Msg"));
        setValue("Msg", messageId);
        setValue("RequestID", downloadId);
    }
}
