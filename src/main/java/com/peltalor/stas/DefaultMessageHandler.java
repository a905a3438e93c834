/*
 * Message handler configured with a class, an optional tag and a message id; the destination id is
 * read from that tag.
 */
package com.peltalor.stas;

public class DefaultMessageHandler<DEST extends StasObject>
		extends AbstractMessageHandler<DEST> {

	private Class<DEST> clazz;
	private String idTag;
	private String messageId;

	public DefaultMessageHandler(Class<DEST> clazz, String idTag, String messageId) {
		this.clazz = clazz;
		this.idTag = idTag;
		this.messageId = messageId;
	}

	@Override
	protected Class<DEST> getDestinationClass() {
		return clazz;
	}

	@Override
	public String getDestinationId(StasMessage message) {
        // A null tag, as in ApiNewWholeSaleOrder and DownloadComplete, gives no destination id for
        // any message.
        if (idTag == null) {
            return null;
        }
		return message.getValue(idTag);
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

}
