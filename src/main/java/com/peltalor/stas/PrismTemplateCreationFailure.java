package com.peltalor.stas;

/**
 * The message used to indicate to the client
 * the prism template creation/update/deletion failed.
 */
public class PrismTemplateCreationFailure extends PrismTemplateCreationReply {
    /**
     * Reply id "4629"; it covers failed create, update and delete alike.
     */
    public static final MessageHandler<PrismTemplateCreationFailure> MESSAGE_HANDLER = new DefaultMessageHandler<>(PrismTemplateCreationFailure.class, null, "4629");

    /**
     * Creates a new {@link PrismTemplateCreationFailure} with
     * a default message id of 4629.
     */
    public PrismTemplateCreationFailure() {
        super("4629");
    }

    /**
     * Gets the reason for failure.
     * @return the reason for failure.
     */
    public String getReason() {
        // Failure text is carried in the "Txt" field.
        return getValue("Txt");
    }

    /**
     * Sets the reason for failure.
     * @param reason the reason for the failure.
     */
    public void setReason(String reason) {
        setValue("Txt", reason);
    }
}
