package com.peltalor.api.prism;

/**
 * Told of the outcome of a prism template request (create, amend, delete) sent to the server.
 */
public interface PrismTemplateStatusListener {

    /**
     * @param exchange the exchange of the template
     * @param group the group (commodity) of the template
     * @param name the template name
     * @param result the outcome: 1 when the server reported the request as failed
     */
    void statusUpdate(String exchange, String group, String name, int result);
}
