package com.peltalor.stas;

/**
 * The echo response message received when prism
 * creation/update/deletion was successful.
 */
public class PrismTemplateCreationSuccess extends PrismTemplateCreationReply {
    /**
     * Reply id "4628", the echo for a successful create, update or delete.
     */
    public static final MessageHandler<PrismTemplateCreationSuccess> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismTemplateCreationSuccess.class, null, "4628");

    /**
     * Creates a new {@link PrismTemplateCreationSuccess} with
     * a default message id of 4628
     */
    public PrismTemplateCreationSuccess() {
        // No fields of its own beyond what the reply base class holds.
        super("4628");
    }
}
