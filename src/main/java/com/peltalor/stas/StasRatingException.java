/*
 * Holds margin and adjustment-factor values for one rating name, scoped by trader account,
 * exchange, commodity and contract date, any of which may be absent. The key methods build nested
 * slash-joined paths, the contract-date key extending the commodity key, and return null when a
 * part is missing. Insert, update and delete handlers share a private class that routes by rating
 * name.
 */
package com.peltalor.stas;

public class StasRatingException extends AbstractStasObject {

  public static final MessageHandler<StasRatingException> MESSAGE_HANDLER = new RatingHandler("3673");
  public static final MessageHandler<StasRatingException> MESSAGE_HANDLER_UPD = new RatingHandler("3674");
  public static final MessageHandler<StasRatingException> MESSAGE_HANDLER_DEL = new RatingHandler("3675");


  public StasRatingException() {
    super("3673");
  }

  public String getRatingName() {
    return getValue("Rat");
  }

  public void setRatingName(String value) {
    setValue("Rat", value);
  }

  public String getExchangeName() {
    return getValue("Ex");
  }

  public void setExchangeName(String value) {
    setValue("Ex", value);
  }

  /**
   * Exchange "X" and commodity "Gold" give "X/Gold", and it is null if either is missing.
   */
  public String getCommodityKey() {
    String excangeName = getExchangeName();
    String commodityName = getCommodityName();

    if (excangeName != null && commodityName != null) {
      return excangeName + "/" + commodityName;
    } else {
      return null;
    }
  }

  private String getCommodityName() {
    return getValue("C");
  }

  public String getContractDateKey() {
    // Builds on the commodity key, so it needs exchange, commodity and contract date all set; "X",
    // "Gold" and "CD1" give "X/Gold/CD1".
    String commodityName = getCommodityKey();
    String contractDate = getContractDateName();

    if (contractDate != null && commodityName != null) {
      return commodityName + "/" + contractDate;
    } else {
      return null;
    }
  }

  private String getContractDateName() {
    return getValue("CD");
  }

  public int getMargin() {
    // Margin passes 1 and the adjustment factor passes 0.0 when read.
    return getIntValue("Mar", 1);
  }

  public void setMargin(int value) {
    setIntValue("Mar", value);
  }

  public double getAdjustmentFactor() {
    return getDoubleValue("Adj", 0.0);
  }

  public void setAdjustmentFactor(double value) {
    setDoubleValue("Adj", value);
  }

    public String getTraderAccount() {
        return getValue("TA");
    }

    public void setTraderAccount(String value) {
        setValue("TA", value);
    }
    
    public void setCommodity(String value) {
      setValue("C", value);
    }

    public void setContractDate(String value) {
      setValue("CD", value);
    }

  public String toString() {
      // The rating name always comes first, then each present part after a slash in the order
      // account, exchange, commodity, date. Rating "R" with only exchange "X" set prints "R/X".
      StringBuffer sBuf = new StringBuffer();

      sBuf.append(getRatingName());

      if (getTraderAccount() != null) {
          sBuf.append("/").append(getTraderAccount());
      }

      if (getExchangeName() != null) {
          sBuf.append("/").append(getExchangeName());
      }

      if (getCommodityName() != null) {
          sBuf.append("/").append(getCommodityName());
      }

    if (getContractDateName() != null) {
          sBuf.append("/").append(getContractDateName());
      }

      return sBuf.toString();
  }

  private static class RatingHandler extends AbstractMessageHandler<StasRatingException> {
    private String messageID;

    public RatingHandler(String messageID) {
      this.messageID = messageID;
    }

    protected Class<StasRatingException> getDestinationClass() {
      return StasRatingException.class;
    }

    public String getMessageId() {
      return messageID;
    }

    public String getDestinationId(StasMessage message) {
      return message.getValue("Rat");
    }

  }

}
