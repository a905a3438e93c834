package com.peltalor.api.pdd;

import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.Tradable;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.msghandler.PricePublisherConnection;
import com.peltalor.msghandler.pricemsgs.PriceArrayMessage;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.dingo.MessageLogger;

import java.util.Date;
import java.util.List;

/**
 * Builds PDD price messages from a tradable and sends them through the inherited publisher
 * connection. Each update sends a price array message with the top-of-book fields, then a variable
 * depth message with up to 20 ask and 20 bid levels. Both read the tradable's current prices at
 * send time and are stamped with the current time.
 */
public class PddPricePublisherConnection extends PricePublisherConnection {

    /**
     * @param addresses
     * @param ssl
     * @param msgLogger
     * @param exchange
     * @param majorVersion
     * @param minorVersion
     */
    public PddPricePublisherConnection(List<AddressAndPort> addresses, boolean ssl, MessageLogger msgLogger,
                                        String exchange, int majorVersion, int minorVersion) {
        // All settings pass straight to PricePublisherConnection.
        super(addresses, ssl, msgLogger, exchange, majorVersion, minorVersion);
    }

    /**
     * Publish the prices for the tradable
     *
     * @param tradable
     * @throws MsgHandlerException
     */
    public void sendPriceUpdate(Tradable tradable) throws MsgHandlerException {
        // If the price array send throws, the depth message is not sent.
        sendPriceArrayMessage(tradable);
        sendDepthMessage(tradable);
    }

    /**
     * Publish the prices for the tradable of the event.
     *
     * @param priceEvent
     * @throws MsgHandlerException
     */
    public void sendPriceUpdate(PriceEvent priceEvent) throws MsgHandlerException {
        // Only the event's tradable is used; its change flags are not consulted.
        sendPriceUpdate(priceEvent.getTradable());
    }

    /**
     * Sends a PriceArrayMessage for a particular tradable.
     *
     * @param tradable
     * @throws MsgHandlerException
     */
     public void sendPriceArrayMessage(Tradable tradable) throws MsgHandlerException {
        PriceArrayMessage msg = new PriceArrayMessage();
        msg.setExchange(tradable.getExchange().getName());
        msg.setContract(tradable.getCommodity().getName());
        msg.setDate(tradable.getName());
        // Price slots used: 0 fills the bid, 1 the ask, 5 the last, 2 the implied bid and 3 the
        // implied ask.
        Price price = tradable.getPrice(0);
        // A missing slot leaves both value and quantity as empty strings; quantities are the
        // volume turned into text, e.g. a volume of 25 becomes "25".
        msg.setBid(price == null ? "" : price.getStringValue());
        msg.setBidQty(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(1);
        msg.setAsk(price == null ? "" : price.getStringValue());
        msg.setAskQty(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(5);
        msg.setLast(price == null ? "" : price.getStringValue());
        msg.setLastQty(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(2);
        msg.setImpliedBid(price == null ? "" : price.getStringValue());
        msg.setImpliedBidQty(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(3);
        msg.setImpliedAsk(price == null ? "" : price.getStringValue());
        msg.setImpliedAskQty(price == null ? "" : price.getVolume() + "");
        msg.setTimeStamp(new Date());
        sendMessage(msg);
    }


     /**
     * Sends the depth message for a particular tradable.
     *
     * @param tradable The tradable to send prices for.
     * @throws MsgHandlerException
     */
    public void sendDepthMessage(Tradable tradable) throws MsgHandlerException {
        VariableDepthMessage msg = new VariableDepthMessage();
        msg.setExchange(tradable.getExchange().getName());
        msg.setContract(tradable.getCommodity().getName());
        msg.setDate(tradable.getName());
        // Asks read slots 50 to 69 and bids slots 30 to 49, each stopping at the first empty slot,
        // as built by PriceMonitor.createPriceList.
        List<VariableDepthMessage.PriceStruct> asks = PriceMonitor.createPriceList(tradable, 50);
        msg.setAsks(asks);
        List<VariableDepthMessage.PriceStruct> bids = PriceMonitor.createPriceList(tradable, 30);
        msg.setBids(bids);
        msg.setTimestamp(new Date());
        // Empty lists are still sent when the tradable has no depth.
        sendMessage(msg);
    }



}
