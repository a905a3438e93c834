/*
 * Prism template sent with message id 4366, which both the handler and the constructor use.
 */
package com.peltalor.stas;

public class PrismTemplateAmend extends PrismTemplate {
    public static final MessageHandler<PrismTemplateAmend> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismTemplateAmend.class, null, "4366");

    public PrismTemplateAmend() {
        super("4366");
    }
}
