/*
 * Prism template sent with message id 4367, which both the handler and the constructor use.
 */
package com.peltalor.stas;

public class PrismTemplateDelete extends PrismTemplate {
    public static final MessageHandler<PrismTemplateDelete> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismTemplateDelete.class, null, "4367");

    public PrismTemplateDelete() {
        super("4367");
    }
}
