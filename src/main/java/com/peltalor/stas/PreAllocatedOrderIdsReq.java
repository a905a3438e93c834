/*
 * Request message with id 3341; each new instance also runs the inherited create() in its
 * constructor.
 */
package com.peltalor.stas;

public class PreAllocatedOrderIdsReq extends AbstractStasObject {
    
    public static MessageHandler<PreAllocatedOrderIdsReq> MESSAGE_HANDLER =
        new DefaultMessageHandler<>(PreAllocatedOrderIdsReq.class, null,
            "3341");
            
    public PreAllocatedOrderIdsReq() {
        super("3341");
        create();
    }
    
}
