package com.peltalor.stas;

/**
 * The base message received from the server when
 * creating/updating/deleting a prism template.
 */
public abstract class PrismTemplateCreationReply extends AbstractPrismStasObject {
    /**
     * Package-private so only the success and failure replies in this package can extend it.
     */
    PrismTemplateCreationReply(String id) {
        super(id);
    }
}
