package com.peltalor.api;

/**
 * How commodities are named: by name, by code, or by both in either order.
 */
public enum CommodityDisplay {
    /**
     * NAME_AND_CODE and CODE_AND_NAME differ only in which part comes first.
     */
    NAME, CODE, NAME_AND_CODE, CODE_AND_NAME
}
