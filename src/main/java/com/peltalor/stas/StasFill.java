/*
 * Holds one fill as keyed string values on the base object, with typed accessors that convert
 * codes to numbers, dates and OrderSide values. Reading the fill time adjusts it by the zone of
 * the fill's own exchange, read from "Ex" at call time. Reading the host received time depends on
 * the "UTC" flag. FillHandler uses message id "3602", the same id the constructor passes, and
 * takes the destination id from "FID", the key setFillId writes. DingoOrderSideDisplay lists every
 * OrderSide and writes the chosen one back through setSide.
 */
package com.peltalor.stas;

import com.peltalor.util.GUID;

import java.util.Date;

public class StasFill extends AbstractStasObject {
	  
    public StasFill() {
       super("3602");      
    }
       
 
    public String getFillId() {
        return getValue("FID");
    }
    
    public void setFillId(String id) {
        setValue("FID", id);
    }    
            
    public int getLots() {
        return getIntValue("Fil", 0);
    }
        
    public void setLots(int lots) {
        setIntValue("Fil", lots);
    }
    
    public String getOrderId() {
        return getValue("OID");
    }
        
    public void setOrderId(String id) {
    	 setValue("OID", id);
    }
    
    public Date getFillTime() {
    	// The exchange name stored under "Ex" is passed as the zone argument, so the result
    	// depends on setExchange having been called before this read.
    	return getTimeZoneAjustedDateAndTimeValue(getExchange(),"DF");
    }
     
	public Date getTimeHostReceived() {
		// When the UTC flag is set, the raw stored time is returned. Otherwise the time is
		// adjusted with the fixed "STAS" argument instead of the fill's exchange.
		if(isUTC()) {
			return getDateAndTimeValue("HRx", true);
		}
		else {
			return getTimeZoneAjustedDateAndTimeValue("STAS", "HRx");
		}
	}
    
    public void setFillTime(Date d) {
    	// Unlike getFillTime, the setter passes no zone argument.
    	setDateAndTimeValue("DF",d);
    }
    
    public void setTimeHostReceived(Date d) {
    	setDateAndTimeValue("HRx",d);
    }
    
    
    public String getExchangeFillId() {
    	return getValue("EFID");
    }
    
    public void setExchangeFillId(String id) {
    	setValue("EFID", id);
    }
    
    public int getFillType() {
    	// Defaults to 1 when "FTy" is absent, unlike the other int fields here, which default to
    	// 0.
    	return getIntValue("FTy", 1);
    }
    
    public int getOpenClose() {
        // The comparisons ignore case and are called on the literal, so a null value is safe and
        // falls through to 2. Mapping: O gives 0, C gives 1, D gives 3, E gives 4, F gives 5, G
        // gives 6 and Y gives 7. For example, "c" returns 1 and "Z" returns 2.
        String opCl=getValue("OC");
       if("O".equalsIgnoreCase(opCl))
            return 0;
       else if("C".equalsIgnoreCase(opCl))
            return 1;
       else if("Y".equalsIgnoreCase(opCl))
           return 7;
       else if("D".equalsIgnoreCase(opCl))
           return 3;
       else if("E".equalsIgnoreCase(opCl))
           return 4;
       else if("F".equalsIgnoreCase(opCl))
           return 5;
       else if("G".equalsIgnoreCase(opCl))
           return 6;
       else 
            return 2;
    }

    public int getFillSubType() {
    	return getIntValue("FSTy", 0);
    }
    
     public void setFillType(int fillType) {
    	setIntValue("FTy", fillType);
    }    

    public String getCounterPart() {
    	return getValue("CtP");
    }
    
    public String getTraderAccount() {
    	return getValue("TA");
    }
    
    public String getUser() {
    	return getValue("Usr");
    }
    
    public int getLegNumber() {
    	return getIntValue("Leg", 0);
    }
    
    public GUID getGuid() {
        return getGuid("GUID");
    }
 
    public void setGuid(GUID guid) {
        setGuid("GUID", guid);
    }
    
    public String getPrice() {
        return getValue("Pr");
    }
    public void setPrice(String price) {
    	setValue("Pr",price);
    }

   public static class DingoOrderSideDisplay extends com.peltalor.util.dingo.EnumComponent {
   
      public DingoOrderSideDisplay() {
         super(OrderSide.values());
      }

      protected void selectionSetTo(Object selectedItem) {
         // The cast assumes the edited item wraps a StasFill; any other object makes it throw
         // ClassCastException.
         StasFill f = (StasFill)logItem.getObject();
         f.setSide((OrderSide) selectedItem);
      }
   }

   /**
    * Links getSide to the enum display component above, which edits the value through setSide.
    */
   @com.peltalor.util.dingo.dingo(displayClass=DingoOrderSideDisplay.class)
   public OrderSide getSide() {
	   // "1", "2" and "3" map to BUY, SELL and TWO_SIDED. Any other value, including a missing
	   // one, reads as CROSS.
	   String v = getValue("BS"); 
	   if ( "1".equals(v) ) {
		   return OrderSide.BUY;
	   }
	   else if ( "2".equals(v) ) {
		   return OrderSide.SELL;
	   }
       else if ( "3".equals(v) ) {
           return OrderSide.TWO_SIDED;
       }
	   return OrderSide.CROSS;	   
   }
   
   public void setSide(OrderSide s) {
	   String buySell;
	   if ( s == OrderSide.BUY ) {
		   buySell = "1";
	   }
	   else if ( s == OrderSide.SELL ) {
		   buySell = "2";
	   }
       else if ( s == OrderSide.TWO_SIDED ) {
           buySell = "3";
       }
	   else {
		   // CROSS, null and any side without its own code are stored as "4", which getSide reads
		   // back as CROSS.
		   buySell = "4";
	   }
	   setValue("BS", buySell);
   }   
      

   /**
    * @param name  Exchange identifier
    */
   public void setExchange(String name) {
        setValue("Ex", name);
   }

   /**
    * @param fillNumber  Fill number
    */   
   public void setFillNumber(int fillNumber) {
        setIntValue("FNo", fillNumber);   
   }

   /**
    * @param legNumber  Leg number
    */
   public void setLegNumber(int legNumber) {
        setIntValue("Leg", legNumber);       
   }

   /**
    * @param name Commodity name for fill request
    */
   public void setCommodity(String name) {
         setValue("C", name);      
   }

   /**
    * @param date Contract date for fill request
    */
   public void setContractDate(String date) {
         setValue("CD", date);      
   }

   /**
    * @param name Trader account identifier which made fill
    */
   public void setTraderAccount(String name) {
         setValue("TA", name);      
   }
   
   
   private static class FillHandler extends AbstractMessageHandler<StasFill> {   
      protected Class<StasFill> getDestinationClass() {
         return StasFill.class;
      }

      public String getMessageId() {
         return "3602";
      }
      
     public String getDestinationId(StasMessage asm) {
		return asm.getValue("FID");
	 }
   }
   public static final MessageHandler<StasFill> MESSAGE_HANDLER = new FillHandler();

 
   public boolean isUTC() {
       // Within this class the flag only chooses the branch in getTimeHostReceived; getFillTime
       // ignores it.
       return getYesNoValue("UTC");
   }
   
   public void setUTC(boolean onOff) {
	  setYesNoValue("UTC", onOff);   
   }
   
   /** Returns the name of the exchange on which the fill occurred */
   public String getExchange() {
	   return getValue("Ex");
   }
   
   public String getCommodity() {
       return getValue("C");
   }
   
   public String getContractDate() {
       return getValue("CD");
   }
   
   
   /** Returns the exchange assigned trade ID */
   public String getTradeID() {
	   return getValue("TdID");
   }
   
   public void setTradeID(String tradeID) {
	   setValue("TdID", tradeID);
   }
   
   @Override
   public long getOrderSequenceNumber() {
	  // Returns -1 when "Seq" is absent.
	  return getLongValue("Seq", -1);
   }
   
   /** Method not supported for this message */
   @Override
   public long getReferenceSequenceNumber() {
      // Always -1, whatever the message holds.
      return -1;
   }
   
   
   /** Exchange trade date applied to this fill */
   public Date getTradeDate() {
	   return getDateValue("TrD");
   }
   
   public void setTradeDate(final Date tradeDate) {
      setDateValue("TrD", tradeDate);
   }

   
   /** Helper method that returns the raw value of the price as received from the exchange*/
   public String getExchangeRawPrice() {
       return getValue("ErPr");
   }
   
   /** Returns the exchange assigned identification number of an execution.*/
   public String getExecutionID() {
	   return getValue("XcnId");
   }
   
   public long getOrderHistorySequenceNumber(){
	      // Returns -1 when "OHSq" is absent.
	      return getLongValue("OHSq",-1);
    }
	   
	    public void setOrderHistorySequenceNumber(long orderHistorySeq){
	     setLongValue("OHSq",orderHistorySeq);
    }
}
