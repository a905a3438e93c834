/*
 * Holds one currency record as keyed values on the base object: a currency code, a GUID and an
 * exchange rate that defaults to 1.0 when unset. The three static handlers are instances of the
 * private handler class and differ only in their message id. Each handler reports StasCurrency as
 * its destination class and takes the destination id from the message's "Cur" value, the same key
 * setCurrency writes.
 */
package com.peltalor.stas;

import com.peltalor.util.GUID;

public class StasCurrency extends AbstractStasObject {

   public static MessageHandler<StasCurrency> MESSAGE_HANDLER = new CurrencyHandler("3661");
   public static MessageHandler<StasCurrency> MESSAGE_HANDLER_UPD = new CurrencyHandler("3662");
   public static MessageHandler<StasCurrency> MESSAGE_HANDLER_DEL = new CurrencyHandler("3663");
   
   
	   public StasCurrency() {
	   super("3661");      
   }
   
   public double getExchangeRate() {
       return getDoubleValue("ER", 1.0);
   }
   
   public void setExchangeRate(double rate) {
	   // A rate of exactly 1.0 passes null for "ER" instead of storing the number; getExchangeRate
	   // supplies 1.0 as its default, so the stored value is kept only for rates other than 1.0.
	   if ( rate == 1.0 ) {
		  setValue("ER", null);   
	   }
	   else {
          setDoubleValue("ER", rate);
	   }
   }
   
   public String getCurrency() {
       return getValue("Cur");
   }
   
   public void setCurrency(String currency) {
       setValue("Cur", currency);
   }
   
   public GUID getGuid() {
       return getGuid("GUID");
   }
   
   public void setGuid(GUID guid) {
       setGuid("GUID", guid);
   }

   private static class CurrencyHandler extends AbstractMessageHandler<StasCurrency> {

      private String m_MessageID;

      public CurrencyHandler(String messageID) {
         m_MessageID = messageID;
      }

      protected Class<StasCurrency> getDestinationClass() {
         return StasCurrency.class;
      }

      public String getMessageId() {
         return m_MessageID;
      }

      /**
       * The key matches setCurrency, so a currency's code is its destination id.
       */
      public String getDestinationId(StasMessage message) {
         return message.getValue("Cur");
      }
   }  
   
   public String toString() {
       return new org.apache.commons.lang.builder.ToStringBuilder(this)
               .append("currency", getCurrency())
               .append("rate", getExchangeRate())
               .toString();
   }
   
}
