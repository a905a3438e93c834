/*
 * Message 3620 with no fields of its own; its handler gives no destination id.
 */
package com.peltalor.stas;

public class DownloadComplete extends AbstractStasObject {
	
	public static final MessageHandler<DownloadComplete> MESSAGE_HANDLER = new DefaultMessageHandler<DownloadComplete>(DownloadComplete.class, null, "3620");

	public DownloadComplete() {
		super("3620");
	}

}
