/*
 * Risk allocation message with id 4003, which both the constructor and the shared handler use.
 */
package com.peltalor.stas;

public class NewRiskAllocation extends AbstractRiskAllocation {
    
    public static final MessageHandler<NewRiskAllocation> MESSAGE_HANDLER =
        new DefaultMessageHandler<>(NewRiskAllocation.class, null, "4003");
        
    public NewRiskAllocation() {
        super("4003");
    }
    
}
