package com.peltalor.stas.eos;

import com.peltalor.stas.AbstractStasObject;

/**
 * Representation of abstract STAS End of Session
 */
public abstract class AbstractEndOfSession extends AbstractStasObject {

    /**
     * The id is the STAS message id for the concrete end-of-session message.
     */
    public AbstractEndOfSession(String id) {
        super(id);
    }

    /**
     * Returns Exchange name
     * 
     * @return Name of the exchange.
     */
    public String getExchange() {
        return getValue("Ex");
    }    
}
