package com.peltalor.stas;

import com.peltalor.util.GUID;

public class StasExchange extends AbstractStasObject {
   
   public static final String TICKET_TYPE_FX = "F";
   public static final String TICKET_TYPE_LME = "L";
   public static final String TICKET_TYPE_TGE = "T";
   public static final String TICKET_TYPE_CME_EURODOLLAR = "E";
   public static final String TICKET_TYPE_BROKER_TEC = "B";
   public static final String TICKET_TYPE_PRISM = "P";
   public static final String TICKET_TYPE_TDEXPLUS = "X";
   public static final String TICKET_TYPE_CTP = "Y";
   
   public static final MessageHandler<StasExchange> MESSAGE_HANDLER = new ExchangeMessageHandler("3664");
   public static final MessageHandler<StasExchange> MESSAGE_HANDLER_UPD = new ExchangeMessageHandler("3665");
   public static final MessageHandler<StasExchange> MESSAGE_HANDLER_DEL = new ExchangeMessageHandler("3666");
   
   
   public StasExchange() {
	   super("3664");      
   }
   
   public String getName() {
       return getValue("Ex");
   }
   
   public void setName(String name) {
       setValue("Ex", name);
   }
   
   public GUID getGuid() {
       return getGuid("GUID");
   }
   
   public void setGuid(GUID guid) {
       setGuid("GUID", guid);
   }

   private static class ExchangeMessageHandler extends AbstractMessageHandler<StasExchange> {

      private String m_MessageID;

      public ExchangeMessageHandler(String messageID) {
         m_MessageID = messageID;
      }

      protected Class<StasExchange> getDestinationClass() {
         return StasExchange.class;
      }

      public String getMessageId() {
         return m_MessageID;
      }

      public String getDestinationId(StasMessage message) {
         // Exchange messages are keyed by exchange name.
         return message.getValue("Ex");
      }
   }


   public boolean isRFQTsupported() {
       return getYesNoValue("RFQT");
   }
   public boolean isRFQASupported() {
       return getYesNoValue("RFQA");
   }

   public void setRFQTsupported(boolean yesNo) {
       setYesNoValue("RFQT", yesNo);
   }

   public void setRFQASupported(boolean val) {
       setYesNoValue("RFQA", val);
   }

	   public String getISOCode() {
	       return getValue("EISO");
	   }

	   public void setISOCode(String isoCode) {
	       setValue("EISO", isoCode);
	   }
	   
	   /**
	    * Reads the same "EISO" field as getISOCode.
	    */
	   public String getEISOCode() {
	       return getValue("EISO");
	   }
	   
	   public String getTicketType() {
		   return getValue("TicT");
	   }
	   
	   public void setTicketType(String ticT){
		   setValue("TicT",ticT);
	   }
	   public boolean isQueryEnabled() {
	        return getYesNoValue("QE");
	   }
	   public void setQueryEnabled(boolean enabled) {
	        setYesNoValue("QE", enabled);
	   }   
	   /**
	    * Returns the miniumNumberOfDecimalsForAveragePrice, if any, or 0 if unspecified.  This method checks
	    * isNumberOfDecimalsCustomized itself and returns 0 if there is no customization.
	    */
	   public int getMiniumNumberOfDecimalsForAveragePrice() {
	      // The stored count is ignored unless the customized flag is set, so a leftover "Dcs"
	      // value is never shown once the flag is cleared.
	      if (!isNumberOfDecimalsCustomized()) {
	         return 0;
	      }
	      else {
	         return getIntValue("Dcs", 0);
	      }
	   }
	   
	   /**
	    * Sets the minimum number of decimals to present for average prices.  The customized flag is set
	    * when the number is greater than 0 and cleared otherwise.
	    */
	   public void setMiniumNumberOfDecimalsForAveragePrice(int val) {
	      // Zero or a negative value clears the flag, which makes the getter return 0 whatever is
	      // stored in "Dcs".
	      setNumberOfDecimalsCustomized(val > 0);
	      setIntValue("Dcs", val);
	   }
	   
	   /**
	    * @return  True if the miniumNumberOfDecimalsForAveragePrice field is customized for the object.
	    */
	   public boolean isNumberOfDecimalsCustomized() {
	      return getYesNoValue("CDe");
	   }

	   /**
	    * @param flag  Set if the number of decimals is customized, see isNumberOfDecimalsCustomized for details.
	    */
	   public void setNumberOfDecimalsCustomized(boolean flag) {
	      setYesNoValue("CDe", flag);
	   }
	   
	   public boolean isStragegyLegRatioAvailable () {
		   // An absent flag counts as available, so true is returned unless the field is
		   // explicitly set to no.
		   if (getValue("RFg")!=null)
		   return getYesNoValue("RFg");
		   else
			return true; //Return the default value if this value is not set
	   }
	   
	   public void setStragegyLegRatioAvailable (boolean flag) {
		   setYesNoValue("RFg",flag);
	   }

   
   /** Falls back to the exchange name when no destination is set */
   @Override
   public String getDestination() {
      // When no destination is set, the exchange name is used in its place.
      String destination = super.getDestination();
      if ( destination == null ) {
    	  return getValue("Ex");
      }
      return destination;
   }
   
   @Override
   public long getOrderSequenceNumber() {
      // Exchanges carry no order sequence, so this always returns -1.
      return -1;
   }
   /**
    * Returns a char flag representing the current status of the Exchange, or a blank if no status is set.
    */
   public char getExchangeStatus() {
		String status = getValue("Sts");
		// Only the first character of the status is returned; a missing status gives a blank.
		return status == null ? ' ' : status.charAt(0);
   }
   
   public String toString() {
       return new org.apache.commons.lang.builder.ToStringBuilder(this)
               .append("name", getName())
               .toString();
   }
   
}
