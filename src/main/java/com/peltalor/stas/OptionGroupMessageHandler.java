/*
 * Message handler for a destination class and id supplied by the caller. Its destination id joins
 * the Ex, C and CD values with slashes, for example X/Y/Z; a null value appears as the text null,
 * since StringBuilder appends it that way.
 */
package com.peltalor.stas;

class OptionGroupMessageHandler<TYPE extends StasObject> extends AbstractMessageHandler<TYPE> {
    
    private String messageId;
    private Class<TYPE> clazz;
    
    OptionGroupMessageHandler(String messageId, Class<TYPE> clazz) {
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
        StringBuilder sb = new StringBuilder();
        sb.append(message.getValue("Ex"));
        sb.append("/");
        sb.append(message.getValue("C"));
        sb.append("/");
        sb.append(message.getValue("CD"));
        return sb.toString();
    }
    
}
