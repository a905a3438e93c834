/*
 * Holds a status update message with a status code, a relation kind, a list of values stored as
 * one comma-joined string with its own count, and multi-valued order ids. Both enums map to their
 * wire codes through toString, and their private fromString methods search by those codes. The
 * single handler uses id "3701", the same id the constructor passes, and returns null as the
 * destination id for every message.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

public class StasGTStatusUpdate extends AbstractStasObject {

  private static final String STAS_STATUS_ACTIVE = "A";
  private static final String STAS_STATUS_INACTIVE = "I";
  private static final String STAS_STATUS_EXPIRED = "E";
  private static final String STAS_STATUS_RETAINED_FILL = "R";
  private static final String STAS_STATUS_EXPIRED_FILL = "X";

  public static enum GTStatus {
    ACTIVE(STAS_STATUS_ACTIVE),
    INACTIVE(STAS_STATUS_INACTIVE),
    EXPIRED(STAS_STATUS_EXPIRED),
    RETAINED_FILL(STAS_STATUS_RETAINED_FILL),
    EXPIRED_FILL(STAS_STATUS_EXPIRED_FILL);

    private final String stasStatus;

    GTStatus(String stasStatus) {
      this.stasStatus = stasStatus;
    }

    /**
     * Matches on the wire code, not the constant name: "A" gives ACTIVE, while "ACTIVE", an
     * unknown code or null gives null.
     */
    private static GTStatus fromString(String stasStatus) {
      GTStatus result = null;
      for (GTStatus status: GTStatus.values()) {
        if (status.toString().equals(stasStatus)) {
          result = status;
          break;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return this.stasStatus;
    }
  }
  
  public static enum GTRelation {
    CONTRACT("CONTRACT"),
    ORDER("ORDER"),
    FILL("FILL"),
    EXCHANGE("EXCHANGE");

    private final String relation;

    GTRelation(String relation) {
      this.relation = relation;
    }

    /**
     * Same lookup as GTStatus. An unmatched or null string gives null.
     */
    private static GTRelation fromString(String relationStr) {
      GTRelation result = null;
      for (GTRelation relation: GTRelation.values()) {
        if (relation.toString().equals(relationStr)) {
          result = relation;
          break;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return this.relation;
    }
  }

  
  private static class StasGTStatusUpdateMessageHandler extends AbstractMessageHandler<StasGTStatusUpdate> {
    protected Class<StasGTStatusUpdate> getDestinationClass() {
      return StasGTStatusUpdate.class;
    }

    @Override
    public String getDestinationId(StasMessage asm) {
      return null;
    }

    public String getMessageId() {
      return "3701";
    }
  }
  
  public static final MessageHandler<StasGTStatusUpdate> MESSAGE_HANDLER = new StasGTStatusUpdateMessageHandler();

  public StasGTStatusUpdate() {
    super("3701");
  }
  
  public GTStatus getGTStatus() {
    String value = getValue("Act");
    return GTStatus.fromString(value);
  }

  public void setGTStatus(GTStatus status) {
    // status must be non-null, or toString throws NullPointerException.
    setValue("Act", status.toString());
  }
  
  public int getValuesCount() {
    // Throws NumberFormatException when "COUNT" is missing or not numeric. The count is stored
    // apart from "VALUES", and setValues does not update it.
    return Integer.parseInt(getValue("COUNT"));
  }

  public void setValuesCount(int count) {
    setValue("COUNT", (count + ""));
  }

  public List<String> getValues() {
    List<String> result = new ArrayList<String>();
    String value = getValue("VALUES");
    if (value != null) {
      // A value that contained a comma when it was written comes back as several tokens. An empty
      // stored string yields one empty element.
      String [] tokens = value.split(",");
      for (String token : tokens) {
        result.add(token);
      }
    }
    return result;
  }
  
  public void setValues(List<String> values) {
    StringBuilder builder = new StringBuilder();
    for (String value : values) {
      builder.append(value).append(",");
    }
    // drop the trailing separator
    if (builder.length() > 0) {
      // Removes the trailing comma: ["a","b"] builds "a,b," and is stored as "a,b". An empty list
      // is stored as an empty string.
      builder.setLength(builder.length() - 1);
    }
    setValue("VALUES", builder.toString());
  }
  
  public GTRelation getRelation() {
    String value = getValue("RLN");
    return GTRelation.fromString(value);
  }

  public void setRelation(GTRelation value) {
    super.setValue("RLN", value.toString());
  }

  public List<String> getOrderIDs() {
    List<String> result = getMultiValue("OID");
    // An absent "OID" gives a new empty list, so callers never receive null.
    return result == null ? new ArrayList<String>() : result;
  }
  
  public void setOrderIds(List<String> orderIds) {
    setMultiValue("OID", orderIds);
  }
}
