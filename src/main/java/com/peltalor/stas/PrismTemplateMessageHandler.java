/*
 * Handler for prism template messages that takes its target class and message id from the
 * constructor, and routes each message by its exchange, commodity and contract date.
 */
package com.peltalor.stas;

class PrismTemplateMessageHandler<TYPE extends StasObject> extends AbstractMessageHandler<TYPE> {
    private String messageId;

    private Class<TYPE> clazz;

    PrismTemplateMessageHandler(Class<TYPE> clazz, String messageId) {
        this.clazz = clazz;
        this.messageId = messageId;
    }

    @Override
    protected Class<TYPE> getDestinationClass() {
        return clazz;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getDestinationId(StasMessage message) {
        // Joins Ex, C and CD with slashes, so Ex E, C K and CD D give E/K/D; a null value is
        // appended as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(message.getValue("Ex"));
        sb.append("/");
        sb.append(message.getValue("C"));
        sb.append("/");
        sb.append(message.getValue("CD"));
        return sb.toString();
    }
}
