/*
 * Prism template sent with message id 4365, which both the handler and the constructor use.
 */
package com.peltalor.stas;

public class PrismTemplateCreate extends PrismTemplate {
    public static final MessageHandler<PrismTemplateCreate> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismTemplateCreate.class, null, "4365");

    public PrismTemplateCreate() {
        super("4365");
    }
}
