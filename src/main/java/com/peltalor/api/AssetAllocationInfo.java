/*
 * Holds four asset allocation strings of an order as mutable fields, each read and written through
 * its own getter and setter; the class does no checking, parsing or formatting of them.
 */
package com.peltalor.api;

/**
 * Asset allocation details of an order. They travel in the order's big reference as
 * "1003=itmSequence|1042=matchingItmSequence|880=matchingCode|654=componentLegKey|".
 */
public class AssetAllocationInfo {

    /**
     * Each field starts null and stays null until its setter is called; setters take any string,
     * null or empty included.
     */
    private String itmSequence;
    private String matchingITMSequence;
    private String matchingCode;
    private String componentLegKey;

    public String getITMSequence() {
        return itmSequence;
    }

    public void setITMSequence(String itmSequence) {
        this.itmSequence = itmSequence;
    }

    public String getMatchingITMSequence() {
        return matchingITMSequence;
    }

    public void setMatchingITMSequence(String matchingITMSequence) {
        this.matchingITMSequence = matchingITMSequence;
    }

    public String getMatchingCode() {
        return matchingCode;
    }

    public void setMatchingCode(String matchingCode) {
        this.matchingCode = matchingCode;
    }

    public String getComponentLegKey() {
        return componentLegKey;
    }

    public void setComponentLegKey(String componentLegKey) {
        this.componentLegKey = componentLegKey;
    }
}
