package com.peltalor.api;

import java.util.Date;

/**
 * The specification of a LIFFE basis trade: a future traded against a cash bond, entered as a
 * buy and a sell order, the other side being the
 * {@link #getOpposingOrderSpecification() opposing specification}.
 */
public class LiffeBasisOrderSpecification extends OrderSpecification {

    /**
     * The cash bond details are kept as text, as given, and stay null until set; the constructor
     * sets none of them.
     */
    private String isinCode;
    /**
     * Kept as a string, so no price rounding or tick checks apply here.
     */
    private String cashPrice;
    private String refNo;
    private String methodology;

    /**
     * The arguments are those of {@link OrderSpecification}.
     */
    public LiffeBasisOrderSpecification(BuySell buySell, Tradable tradable,
            TraderAccount traderAccount, OrderType orderType, Price price, Price price2, int lots,
            boolean inactive, int openClose, Date gtd, String reference) {
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
    }

    /**
     * @return the ISIN of the cash bond
     */
    public String getIsinCode() {
        return isinCode;
    }

    public void setIsinCode(String isinCode) {
        this.isinCode = isinCode;
    }

    /**
     * @return the price of the cash bond
     */
    public String getCashPrice() {
        return cashPrice;
    }

    public void setCashPrice(String cashPrice) {
        this.cashPrice = cashPrice;
    }

    /**
     * @return the reference number of the trade
     */
    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    /**
     * @return how the basis was worked out; only its first character is sent
     */
    public String getMethodology() {
        return methodology;
    }

    /**
     * Stored whole. Any cut to the first character happens when it is sent, not here.
     */
    public void setMethodology(String methodology) {
        this.methodology = methodology;
    }
}
