/*
 * Turns decoded price-feed messages into updates on the local Priceable for each instrument. Each
 * update writes prices, volumes, depth levels, market status, RFQs, block trades or counterparty
 * orders into numbered price slots. handlePrice is the main entry point: outside demo mode it
 * first drops messages for unsubscribed instruments and unsubscribes them, then dispatches by
 * message ID to one handler per message kind. handlePriceTypeMessage, handleGenericPrice and
 * handleBlockTrade override base-feed hooks and feed the same Priceables. The class keeps no state
 * of its own besides its logger; the instrument lookup, subscriptions and address index come from
 * ClientPriceFeed. The depth, composite, variable-depth and price-type handlers end by firing a
 * price-message event code, so listeners run once all fields are written.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.AtBest;
import com.peltalor.api.BlockTradeVolume;
import com.peltalor.api.BuySell;
import com.peltalor.api.Priceable;
import com.peltalor.api.RFQ;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.AbstractBlockTradeVolume;
import com.peltalor.api.common.CounterpartyOrder;
import com.peltalor.api.common.MarketStatus;
import com.peltalor.msghandler.ClientPriceFeed;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;
import com.peltalor.msghandler.pricemsgs.CompositePriceMsg;
import com.peltalor.msghandler.pricemsgs.DepthPriceMsg;
import com.peltalor.msghandler.pricemsgs.IndicativePriceMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.OrderDepthMessage;
import com.peltalor.msghandler.pricemsgs.PriceBlankingMessage;
import com.peltalor.msghandler.pricemsgs.PriceSettlementMsg;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.SubMessage;
import com.peltalor.util.AddressAndPort;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PDDFeedConnection
    extends ClientPriceFeed
{
    private static final Logger logger = Logger.getLogger(PDDFeedConnection.class);

    /**
     * Delegates to the base feed's no-argument constructor, which may throw IOException.
     */
    public PDDFeedConnection()
        throws IOException
    {
        super();
    }

    /**
     * Passes the candidate server addresses, the SSL flag and the message logger straight to
     * ClientPriceFeed.
     */
    public PDDFeedConnection(List<AddressAndPort> addresses, boolean ssl, MessageLogger msgLogger)
    {
        super(addresses, ssl, msgLogger);
    }

    /**
     * Copies one level of a fixed-depth book into a Priceable slot. For example, bid level 3 goes
     * to slot 33 and ask level 3 to slot 53. A null or empty price clears the slot instead of
     * writing a zero price.
     */
    private void setPrice(Priceable p, DepthPriceMsg depthMessage, int depth, boolean isBid)
    {
        String price;
        int volume;
        int destType;

        // Depth slots: bids start at 30, asks start at 50
        if (isBid)
        {
            price = depthMessage.getBidPrice(depth);
            volume = depthMessage.getBidVolume(depth);
            destType = 30 + depth;
        }
        else
        {
            price = depthMessage.getAskPrice(depth);
            volume = depthMessage.getAskVolume(depth);
            destType = 50 + depth;
        }
        if (price == null || price.length() <= 0)
        {
            p.clearPrice(destType);
            return;
        }
        try
        {
            // The depth message's own timestamp is kept so the stored price reflects exchange
            // time.
            p.setPrice(price, volume, destType, depthMessage.getTimeStamp());
        }
        catch (NumberFormatException exception)
        {
            // A price string the Priceable cannot parse clears the slot, so a stale value never
            // stays visible next to a logged error.
            p.clearPrice(destType);
            logger.error("Error processing DOM price : '" + price + " " + exception.getMessage());
        }
    }

    /**
     * Writes a volume-only field from a composite message. A null or blank field writes volume 0
     * rather than clearing. A non-numeric field clears the destination slot.
     */
    private void setVolume(Priceable p, CompositePriceMsg composite, int sourceType, int destType)
    {
        try
        {
            int volume = 0;
            String vol = composite.getPriceByIndex(sourceType);
            if (vol != null && vol.trim().length() > 0)
            {
                volume = Integer.parseInt(vol);
            }
            p.setVolume(volume, destType, composite.getTimeStamp());
        }
        catch (NumberFormatException ex)
        {
            p.clearPrice(destType);
        }
    }

    /**
     * Copies one composite field into a slot, optionally paired with a volume field. When
     * sourceTypeVol is -1 no volume is read and 0 is sent. A NumberFormatException from either the
     * volume parse or the Priceable clears the destination. For example, source 1 with volume
     * field 11 fills slot 1.
     */
    private void setPrice(Priceable p, CompositePriceMsg composite, int sourceType, int sourceTypeVol,
                          int destType)
    {
        String price = composite.getPriceByIndex(sourceType);
        int volume = 0;
        try
        {
            if (sourceTypeVol != -1) volume = getVolumeFromCompositeMessage(composite, sourceTypeVol);
            p.setPrice(price, volume, destType, composite.getTimeStamp());
        }
        catch (NumberFormatException ex)
        {
            p.clearPrice(destType);
        }
    }

    /**
     * Parses a composite field as an integer volume, giving 0 for null or blank. A non-numeric
     * value throws NumberFormatException to the caller, which decides whether to clear or log.
     */
    private int getVolumeFromCompositeMessage(CompositePriceMsg composite, int sourceType)
    {
        int volume = 0;
        String vol = composite.getPriceByIndex(sourceType);
        if (vol != null && vol.trim().length() > 0)
        {
            volume = Integer.parseInt(vol);
        }
        return volume;
    }

    /**
     * Writes or clears a single typed price on the named instrument. Unknown instruments are
     * logged and ignored.
     */
    @Override
    protected void handleGenericPrice(String tradable, int priceType, String price, Date time)
    {
        Priceable p = getPriceable(tradable);
        if (p == null)
        {
            logger.warn("Ignored generic price received for " + tradable + " as it does not exist");
            return;
        }
        try
        {
            if (price.trim().length() > 0)
            {
                // Type 90 carries a quantity rather than a price. The text is parsed as the volume
                // and stored with price "0": for example "250" becomes setPrice("0", 250, 90,
                // time).
                if (priceType == 90)
                {
                    p.setPrice("0", Integer.parseInt(price), priceType, time);
                }
                else
                {
                    p.setPrice(price, priceType, time);
                }
            }
            else
            {
                // A blank price means the value has been withdrawn, so the slot is cleared.
                p.clearPrice(priceType);
            }
        }
        catch (NumberFormatException e)
        {
            p.clearPrice(priceType);
            logger.error("Unparsable price : '" + price + "' for price type " + priceType);
        }
    }

    /**
     * Maps a wire price type to a block-trade kind. Types 33–35 are single EFP, EFS and
     * block-trade volumes; 36–38 are the same kinds flagged cumulative. Any other type leaves type
     * null and is ignored without logging.
     */
    @Override
    protected void handleBlockTrade(String tradable, int priceType, final int vol, Date time)
    {
        BlockTradeVolume.Type type = null;
        boolean cumulative = false;
        switch (priceType)
        {
        case 33:
            type = BlockTradeVolume.Type.EFP;
            break;
        case 34:
            type = BlockTradeVolume.Type.EFS;
            break;
        case 35:
            type = BlockTradeVolume.Type.BLOCK_TRADE;
            break;
        case 36:
            type = BlockTradeVolume.Type.EFP;
            cumulative = true;
            break;
        case 37:
            type = BlockTradeVolume.Type.EFS;
            cumulative = true;
            break;
        case 38:
            type = BlockTradeVolume.Type.BLOCK_TRADE;
            cumulative = true;
            break;
        }
        if (type != null)
        {
            final Priceable p = getPriceable(tradable);
            if (p != null)
            {
                // The anonymous subclass only adds getTradable, returning the Priceable cast to
                // Tradable at call time. The volume is stamped with the local clock at receipt,
                // not the time argument.
                BlockTradeVolume btv = new AbstractBlockTradeVolume(type, vol, cumulative, new Date())
                {

                    public Tradable getTradable()
                    {
                        return (Tradable)p;
                    }

                };
                p.setBlockTrade(btv);
            }
            else
            {
                logger.error("Ignored Block Trade price received for " + tradable
                        + " as it does not exist");
            }
        }
    }

    /**
     * Applies a full composite snapshot to one instrument: trade time, best and other price
     * levels, two volume-only fields, then market status. It finishes with event 4096 and a
     * market-status alarm. Non-composite messages are ignored.
     */
    protected void handleCompositePriceMessage(Message message)
    {
        if (!(message instanceof CompositePriceMsg))
        {
            return;
        }
        CompositePriceMsg compositePriceMsg = (CompositePriceMsg)message;
        String name = compositePriceMsg.getInstrumentDescription();
        Priceable p = getPriceable(name);
        if (p == null)
        {
            logger.warn("Ignored composite price received for " + name + " as it does not exist");
            return;
        }

        // If there have been trades, then update the last traded date/time
        int volume = 0;
        // Field 13 is the traded volume, also used below as the volume paired with field 2. A
        // parse failure is only logged and leaves volume at 0, so the last-traded time is not
        // updated.
        try
        {
            volume = getVolumeFromCompositeMessage(compositePriceMsg, 13);
        }
        catch (NumberFormatException ex)
        {
            logger.error("Incorrect traded volume " + ex.getMessage());
        }
        if (volume > 0)
        {
            p.setLastTradedDateTime(compositePriceMsg.getLastTradedDateTime());
        }

        // Set price levels with volumes
        setPrice(p, compositePriceMsg, 1, 11, 1);
        setPrice(p, compositePriceMsg, 0, 10, 0);
        setPrice(p, compositePriceMsg, 2, 13, 5);
        setPrice(p, compositePriceMsg, 16, 17, 3);

        // Set further price levels; -1 means the price has no volume field
        setPrice(p, compositePriceMsg, 6, -1, 29);
        setPrice(p, compositePriceMsg, 3, -1, 26);
        setPrice(p, compositePriceMsg, 4, -1, 27);
        setPrice(p, compositePriceMsg, 14, 15, 2);
        setPrice(p, compositePriceMsg, 5, -1, 28);
        setPrice(p, compositePriceMsg, 8, -1, 74);

        // Set volume levels for those without price fields
        setVolume(p, compositePriceMsg, 18, 4);
        setVolume(p, compositePriceMsg, 12, 25);

        // Field 19 is a numeric status code. When it is missing, empty or unparsable, c stays -1
        // and the text stays "", and that pair is still written to the Priceable.
        String status = compositePriceMsg.getPriceByIndex(19);
        int c = -1;
        String string = "";
        if (!(status == null || status.equals("")))
        {
            try
            {
                c = Integer.parseInt(status);
                string = MarketStatus.toString(c);
            }
            catch (NumberFormatException ex)
            {
                logger.error("Incorrect status code " + status + " " + ex.getMessage());
            }
        }
        // The previous code is read before setStatus so the alarm listener receives the old and
        // new codes as a transition.
        int oldStatus = p.getMarketStatusCode();
        p.setStatus(c, string);
        // The event fires only after every price, volume and status field is written, so listeners
        // see a consistent snapshot.
        p.firePriceMessageReceivedEvent(4096);
        MarketStatusAlarmListener.getInstance().alertMarketStatus(oldStatus, c);
    }

    /**
     * Applies a 10-level depth-of-market message. Asks go to slots 50–59 and bids to slots 30–39.
     */
    protected void handleDepthMessage(Message message)
    {
        if (!(message instanceof DepthPriceMsg))
        {
            return;
        }
        DepthPriceMsg depth = (DepthPriceMsg)message;
        int n = 10;
        String name = depth.getInstrumentDescription();
        Priceable p = getPriceable(name);
        if (p != null)
        {
            for (int i = 0; i < n; i++)
            {
                setPrice(p, depth, i, false);
                setPrice(p, depth, i, true);
            }
            // Clear down any greater depth prices
            for (int count = n; count < 20; count++)
            {
                p.clearPrice(30 + count);
                p.clearPrice(50 + count);
            }
            p.firePriceMessageReceivedEvent(56);
        }
        else
        {
            logger.error("Ignored DOM price received for " + name + " as it does not exist");
        }
    }

    @Override
    public void handlePrice(Message message)
    {
        try
        {
            // In demo mode every message is processed. Blanking messages (806) also skip this
            // check, because they can address a whole exchange or contract rather than one
            // subscribed instrument.
            if (!DemoContext.INSTANCE.isDemo() && message.getID() != 806)
            {
                String instrumentName  = message.getInstrumentDescription();
                if (!isSubScribed(instrumentName))
                {
                    // A message for an instrument the client no longer tracks triggers an
                    // unsubscribe, so the server stops sending it.
                    unsubscribeAndLog(instrumentName);
                    return;
                }
            }

            // IDs not listed here are silently ignored.
            switch (message.getID())
            {
            case 56:
                handleDepthMessage(message);
                break;
            case 84:
                handleCompositePriceMessage(message);
                break;
            case 85:
                handlePriceSettlementMessage(message);
                break;
            case 810:
                handleIndicativePriceMessage(message);
                break;
            case 806:
                handlePriceBlankingMessage(message);
                break;
            case 57:
                handleAtBestMessage(message);
                break;
            case 812:
                handleOrderDepthSnapshotMessage(message);
                break;
            case 813:
                handleOrderDepthDeltaMessage(message);
                break;
            case 65:
                handleVariableDepthMessage(message);
                break;

            }
        }
        catch (Exception e)
        {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Splits the description on "/" into at most three parts and passes them to unsubscribe. For
     * example, "A/B" gives ("A", "B", null), and "A/B/C/D" gives ("A", "B", "C/D") because the
     * limit keeps the remainder together. A null or blank name is only logged.
     */
    private void unsubscribeAndLog(final String instrumentName)
    {
        logger.warn("Price message received for " + instrumentName + " which is not subscribed");

        if (instrumentName != null && instrumentName.trim().length() > 0)
        {
            final String[] arrInstrumentName = instrumentName.split("/", 3);
            unsubscribe(arrInstrumentName[0],
                    arrInstrumentName.length > 1 ? arrInstrumentName[1] : null,
                    arrInstrumentName.length > 2 ? arrInstrumentName[2] : null, true);
        }
    }

    @Override
    protected void handlePriceTypeMessage(PriceTypeMessage priceTypeMessage)
    {
        int type = priceTypeMessage.getPriceType();
        Date time = priceTypeMessage.getTimeSent();
        String id = priceTypeMessage.getInstrumentDescription();
        String price = priceTypeMessage.getPrice();
        switch (type)
        {
        case 7:
            handleGenericPrice(id, 75, price, time);
            break;
        case 21:
            handleGenericPrice(id, 70, price, time);
            break;
        case 22:
            handleGenericPrice(id, 71, price, time);
            break;
        case 24:
            handleGenericPrice(id, 77, price, time);
            break;
        case 25:
            handleGenericPrice(id, 76, price, time);
            break;
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            if (price.trim().length() > 0)
            {
                try
                {
                    // Block-trade volumes arrive as decimal text and are rounded half up before
                    // truncation. For example, "12.5" gives 13 and "12.4" gives 12.
                    int vol = (int)(Double.parseDouble(price) + 0.5);
                    handleBlockTrade(id, type, vol, time);
                }
                catch (NumberFormatException e)
                {
                    logger.error("Unparsable price : '" + price + "' for price type " + 38);
                }
            }
            break;
        case 43:
            handleGenericPrice(id, 90, price, time);
            break;
        case 44:
            handleGenericPrice(id, 91, price, time);
            break;
        case 45:
            handleGenericPrice(id, 92, price, time);
            break;
        case 46:
            handleGenericPrice(id, 93, price, time);
            break;
        case 47:
            handleGenericPrice(id, 94, price, time);
            break;
        case 48:
            handleGenericPrice(id, 95, price, time);
            break;
        }
        // Event 86 fires for any instrument that exists, even when the type matched no case and
        // nothing was written.
        String name = priceTypeMessage.getInstrumentDescription();
        Priceable p = getPriceable(name);
        if (p != null)
        {
            p.firePriceMessageReceivedEvent(86);
        }
    }

    /**
     * Groups at-best entries by side and writes the summed volumes with the headline prices. An
     * entry of type 'B' counts as a bid; every other type counts as an offer. Slots 82 and 83 are
     * written only when the bid or ask price is non-empty, stamped with the local clock. The lists
     * and last buyer and seller are always replaced.
     */
    private void handleAtBest(Priceable priceable, AtBestPriceMessage atBestPriceMessage)
    {
        List<AtBestPriceMessage.AtBest> prices = atBestPriceMessage.getAtBest();
        int bidVol = 0;
        int offerVol = 0;
        List<AtBest> bids = new LinkedList<AtBest>();
        List<AtBest> offers = new LinkedList<AtBest>();
        Date stamp = new Date();
        for (AtBestPriceMessage.AtBest price : prices)
        {
            if (price.getType() == 'B')
            {
                bids.add(new AtBestImpl(price));
                bidVol += price.getVolume();
            }
            else
            {
                offers.add(new AtBestImpl(price));
                offerVol += price.getVolume();
            }
        }
        if (!atBestPriceMessage.getBidPrice().isEmpty())
        {
            priceable.setPrice(atBestPriceMessage.getBidPrice(), bidVol, 82,
                    stamp);
        }
        if (!atBestPriceMessage.getAskPrice().isEmpty())
        {
            priceable.setPrice(atBestPriceMessage.getAskPrice(), offerVol,
                    83, stamp);
        }
        priceable.setAtBest(bids, offers);
        priceable.setAtBestLastBuyer(atBestPriceMessage.getLastBuyer());
        priceable.setAtBestLastSeller(atBestPriceMessage.getLastSeller());

    }

    /**
     * Rebuilds the counterparty order book from a snapshot. Both sides are cleared first, so price
     * levels absent from the snapshot disappear. Each sub-message is one price level, and each
     * nested sub-message is one order at that level.
     */
    private void handleOrderDepthSnapshotMessage(Message message)
    {
        if (!(message instanceof OrderDepthMessage))
        {
            return;
        }
        final OrderDepthMessage priceTypeMessage = (OrderDepthMessage)message;
        Priceable priceable = getPriceable(priceTypeMessage.getContractName());
        if (priceable != null)
        {
            priceable.clearCounterpartyOrders(BuySell.BUY);
            priceable.clearCounterpartyOrders(BuySell.SELL);
            for (final SubMessage subMessage1 : priceTypeMessage.getSubMesages())
            {
                if (subMessage1.getMessage() != null)
                {
                    final StasMessage message1 = subMessage1.getMessage();
                    final String bsValue = message1.getValue("BS");
                    final String price = message1.getValue("Pr");
                    BuySell buySell = BuySell.BUY;
                    // "1" means buy. Any other value, including a missing field, is treated as
                    // sell.
                    if ("1".equals(bsValue))
                    {
                        buySell = BuySell.BUY;
                    }
                    else
                    {
                        buySell = BuySell.SELL;
                    }
                    List<CounterpartyOrder> orderGroup = new ArrayList<CounterpartyOrder>();
                    for (final SubMessage subMessage2 : subMessage1.getMessage().getSubMessages())
                    {
                        final StasMessage message2 = subMessage2.getMessage();
                        // Vol and Pos must be integer text. A missing or non-numeric value throws
                        // here, and handlePrice catches and logs it, which stops the snapshot
                        // part-way.
                        final int volume = Integer.valueOf(message2.getValue("Vol")).intValue();
                        final int pos = Integer.valueOf(message2.getValue("Pos")).intValue();
                        final String firmID = message2.getValue("Fid");
                        CounterpartyOrder co = new CounterpartyOrder(volume,firmID);
                        // Positions are 1-based and must arrive in order. If pos - 1 exceeds the
                        // list's current size, ArrayList.add throws IndexOutOfBoundsException.
                        // Orders 1, 2, 3 fill indexes 0, 1, 2.
                        orderGroup.add((pos -1), co);
                    }
                    priceable.setCounterpartyOrderGroup(buySell,price, orderGroup);
                }
            }
        }
        else
        {
            logger.error("Ignored order depth message received for " + priceTypeMessage.getContractName()
                    + " as it does not exist");
        }
    }

    /**
     * Applies incremental changes to the counterparty order book without clearing it first. Each
     * nested sub-message carries an action code: 3 adds, 0 updates, 1 removes, 2 increments the
     * order at the given price and position. Any other action code is skipped.
     */
    private void handleOrderDepthDeltaMessage(Message message)
    {
        if (!(message instanceof OrderDepthMessage))
        {
            return;
        }
        final OrderDepthMessage priceTypeMessage = (OrderDepthMessage)message;
        Priceable priceable = getPriceable(priceTypeMessage.getContractName());
        if (priceable != null)
        {
            for (final SubMessage subMessage1 : priceTypeMessage.getSubMesages())
            {
                if (subMessage1.getMessage() != null)
                {
                    final StasMessage message1 = subMessage1.getMessage();
                    final String bsValue = message1.getValue("BS");
                    final String price = message1.getValue("Pr");
                    BuySell buySell = BuySell.BUY;
                    // Unlike the snapshot handler, a missing BS field throws NullPointerException
                    // here, and handlePrice logs it.
                    if (bsValue.equals("1"))
                    {
                        buySell = BuySell.BUY;
                    }
                    else
                    {
                        buySell = BuySell.SELL;
                    }
                    for (final SubMessage subMessage2 : subMessage1.getMessage().getSubMessages())
                    {
                        final StasMessage message2 = subMessage2.getMessage();
                        final String action = message2.getValue("Act");
                        if (action.equals("3"))
                        {
                            final int volume = Integer.valueOf(message2.getValue("Vol")).intValue();
                            final int pos = Integer.valueOf(message2.getValue("Pos")).intValue();
                            final String firmID = message2.getValue("Fid");
                            CounterpartyOrder co = new CounterpartyOrder(volume,firmID);
                            priceable.addCounterpartyOrder(buySell, price, pos, co);
                        }
                        else if (action.equals("0"))
                        {
                            final int volume = Integer.valueOf(message2.getValue("Vol")).intValue();
                            final int pos = Integer.valueOf(message2.getValue("Pos")).intValue();
                            final String firmID = message2.getValue("Fid");
                            priceable.updateCounterpartyOrder(buySell, price, pos, volume, firmID);
                        }
                        else if (action.equals("1"))
                        {
                            // A removal needs only the position; volume and firm are not read.
                            final int pos = Integer.valueOf(message2.getValue("Pos")).intValue();
                            priceable.removeCounterpartyOrder(buySell, price, pos);
                        }
                        else if (action.equals("2"))
                        {
                            final int volume = Integer.valueOf(message2.getValue("Vol")).intValue();
                            final int pos = Integer.valueOf(message2.getValue("Pos")).intValue();
                            final String firmID = message2.getValue("Fid");
                            priceable.incrementCounterpartyOrder(buySell, price, pos, volume, firmID);
                        }
                    }
                }
            }
        }
        else
        {
            logger.error("Ignored order depth message received for " + priceTypeMessage.getContractName()
                    + " as it does not exist");
        }
    }

    /**
     * Applies a book of variable length. Bids and asks are packed into consecutive slots from 30
     * and 50, and market bid and offer volumes are set last. Unknown instruments are dropped
     * without logging.
     */
    private void handleVariableDepthMessage(Message message)
    {
        if (!(message instanceof VariableDepthMessage))
        {
            return;
        }

        VariableDepthMessage vdm = (VariableDepthMessage)message;
        Priceable contract = getPriceable(vdm.getInstrumentDescription());
        if (contract == null)
        {
            return;
        }

        int count = 0;
        for (VariableDepthMessage.PriceStruct p : vdm.getBids())
        {
            // Bid entries with a blank price or zero volume are skipped without using a slot. For
            // example, bids [100/5, blank, 99/3] fill slot 30 with 100 and slot 31 with 99.
            if (p.price != null && p.price.trim().length() != 0 && p.vol != 0)
            {
                contract.setPrice(p.price, p.vol, 30 + count, vdm.getTimestamp());
                count++;
                // The loop stops once count exceeds 20.
                if (count > 20)
                {
                    break;
                }
            }
        }

        // Bid slots after the last written level, up to slot 49, are cleared so a shorter book
        // leaves nothing stale.
        while (count < 20)
        {
            contract.clearPrice(30 + count);
            count++;
        }

        count = 0;
        for (VariableDepthMessage.PriceStruct p : vdm.getAsks())
        {
            // A blank ask clears slot 50 + count without advancing count, so the next valid ask
            // overwrites that same slot. Ask volume is not checked, so zero-volume asks are
            // written.
            if (p.price == null || p.price.trim().length() == 0)
            {
                contract.clearPrice(50 + count);
            }
            else
            {
                contract.setPrice(p.price, p.vol, 50 + count, vdm.getTimestamp());
                count++;
                if (count > 20)
                {
                    break;
                }
            }
        }

        while (count < 20)
        {
            contract.clearPrice(50 + count);
            count++;
        }

        int marketBid = vdm.getMarketBid();
        int marketOffer = vdm.getMarketAsk();
        contract.setMarketBidVolume(marketBid);
        contract.setMarketOfferVolume(marketOffer);
        // Uses the same event code as the fixed-depth handler, so listeners treat both book
        // formats alike.
        contract.firePriceMessageReceivedEvent(56);
    }

    /**
     * Writes a settlement price to slot 75. A blank price clears the slot. An unparsable price
     * clears it and logs the text.
     */
    private void handlePriceSettlementMessage(Message message)
    {
        if (!(message instanceof PriceSettlementMsg))
        {
            return;
        }

        PriceSettlementMsg settlement = (PriceSettlementMsg)message;
        String name = settlement.getInstrumentDescription();
        Priceable p = getPriceable(name);
        if (p == null)
        {
            logger.warn("Ignored settlement price received for " + name + " as it does not exist");
            return;
        }
        String price = settlement.getPrice();
        try
        {
            if (price.trim().length() > 0)
            {
                p.setPrice(price, 75, settlement.getTimeSent());
            }
            else
            {
                p.clearPrice(75);
            }
        }
        catch (NumberFormatException e)
        {
            p.clearPrice(75);
            logger.error("Unparsable price : '" + price + "' for settlement price ");
        }
    }

    /**
     * Maps indicative and RFQ messages to slots by message type and side. This handler fires no
     * price event itself. Side values not listed under types 26 and 27 are ignored.
     */
    private void handleIndicativePriceMessage(Message message)
    {
        if (!(message instanceof IndicativePriceMessage))
        {
            return;
        }
        IndicativePriceMessage priceMessage = (IndicativePriceMessage)message;
        String name = priceMessage.getInstrumentDescription();
        Priceable p = getPriceable(name);
        if (p == null)
        {
            logger.warn("Ignored indicative price received for " + name + " as it does not exist");
            return;
        }
        switch (priceMessage.getType())
        {
        // Type 26 is an indicative RFQ. Sides 1, 2 and 3 (bid, offer, two-sided) go to slots 99,
        // 100 and 101 with price "0" and the requested volume, and an RFQ is also recorded.
        case 26:
            switch (priceMessage.getSide())
            {
            case 1:
                p.setPrice("0", priceMessage.getVolume(), 99, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.INDICATIVE, RFQ.Side.BID, priceMessage.getVolume(), priceMessage
                        .getTimeSent());
                break;
            case 2:
                p.setPrice("0", priceMessage.getVolume(), 100,
                        priceMessage.getTimeSent());
                p.addRFQ(RFQ.Type.INDICATIVE, RFQ.Side.OFFER, priceMessage.getVolume(),
                        priceMessage.getTimeSent());
                break;
            case 3:
                p.setPrice("0", priceMessage.getVolume(), 101, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.INDICATIVE, RFQ.Side.TWOSIDED, priceMessage.getVolume(),
                        priceMessage.getTimeSent());
                break;
            }
            break;
        // Type 27 is a tradable RFQ. Sides 1–4 (bid, offer, two-sided, cross) go to slots 102–105,
        // with the same "0" price convention.
        case 27:
            switch (priceMessage.getSide())
            {
            case 1:
                p.setPrice("0", priceMessage.getVolume(), 102, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.TRADABLE, RFQ.Side.BID, priceMessage.getVolume(), priceMessage
                        .getTimeSent());
                break;
            case 2:
                p.setPrice("0", priceMessage.getVolume(), 103, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.TRADABLE, RFQ.Side.OFFER, priceMessage.getVolume(), priceMessage
                        .getTimeSent());
                break;
            case 3:
                p.setPrice("0", priceMessage.getVolume(), 104, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.TRADABLE, RFQ.Side.TWOSIDED, priceMessage.getVolume(),
                        priceMessage.getTimeSent());
                break;
            case 4:
                p.setPrice("0", priceMessage.getVolume(), 105, priceMessage
                        .getTimeSent());
                p.addRFQ(RFQ.Type.TRADABLE, RFQ.Side.CROSS, priceMessage.getVolume(), priceMessage
                        .getTimeSent());
                break;
            }
            break;
        // Side 1 goes to slot 78, sides 5 and 6 to slot 98, and every other side to slot 79.
        case 28:
            if (priceMessage.getSide() == 1)
            {
                p.setPrice(priceMessage.getPrice(), 78, priceMessage
                        .getTimeSent());
            }
            else if (priceMessage.getSide() != 5 && priceMessage.getSide() != 6)
            {
                p.setPrice(priceMessage.getPrice(), 79,
                        priceMessage.getTimeSent());
            }
            else
            {
                p.setPrice(priceMessage.getPrice(), 98, priceMessage
                        .getTimeSent());
            }
            break;
        // Types 40, 41 and 42 each pair two slots: side 1 uses 84, 86 or 88, and any other side
        // uses the following slot.
        case 40:
            if (priceMessage.getSide() == 1)
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(), 84,
                        priceMessage.getTimeSent());
            }
            else
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(), 85,
                        priceMessage.getTimeSent());
            }
            break;
        case 41:
            if (priceMessage.getSide() == 1)
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(),
                        86, priceMessage.getTimeSent());
            }
            else
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(),
                        87, priceMessage.getTimeSent());
            }
            break;
        case 42:
            if (priceMessage.getSide() == 1)
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(),
                        88, priceMessage.getTimeSent());
            }
            else
            {
                p.setPrice(priceMessage.getPrice(), priceMessage.getVolume(),
                        89, priceMessage.getTimeSent());
            }
            break;
        }
    }

    /**
     * Blanks prices at one of three scopes. A non-empty date targets the single instrument in the
     * message. Otherwise, a non-empty contract blanks every subscription matching both exchange
     * and contract. Failing both, every subscription on the exchange is blanked.
     */
    private void handlePriceBlankingMessage(Message message)
    {
        if (!(message instanceof PriceBlankingMessage))
        {
            return;
        }

        PriceBlankingMessage  priceMessage = (PriceBlankingMessage)message;
        String exchangeName = priceMessage.getExchange();
        String contractName = priceMessage.getContract();

        if (priceMessage.getDate().length() > 0)
        {
            String name = priceMessage.getInstrumentDescription();
            Priceable priceable = getPriceable(name);
            if (priceable == null)
            {
                logger.warn("Ignored price blanking received for " + name + " as it does not exist");
                return;
            }

            blankPrices(priceable);
        }
        else
        {
            //Blank based on exchange blanking or contract blanking
            if (contractName.length() > 0)
            {
                // Subscriptions are mapped back to Priceables through their toString form.
                // Subscriptions without a Priceable are skipped silently.
                for (SubscribedContract contract : getPriceSubscriptions())
                {
                    if (exchangeName.equals(contract.getExchange())
                            && contractName.equals(contract.getContract()))
                    {
                        Priceable priceable = getPriceable(contract.toString());

                        if (priceable != null)
                            blankPrices(priceable);
                    }
                }
            }
            else
            {
                for (SubscribedContract contract : getPriceSubscriptions())
                {
                    if (exchangeName.equals(contract.getExchange()))
                    {
                        Priceable priceable = getPriceable(contract.toString());

                        if (priceable != null)
                            blankPrices(priceable);
                    }
                }
            }
        }
    }

    /**
     * Same at-best logic as handleAtBest, applied directly to the message's instrument.
     */
    private void handleAtBestMessage(Message message)
    {
        if (!(message instanceof AtBestPriceMessage))
        {
            return;
        }

        AtBestPriceMessage bestPriceMessage = (AtBestPriceMessage)message;
        // Unlike the other handlers, there is no null check on the lookup, so a message for an
        // unknown instrument throws on the first write to priceable. handlePrice catches and logs
        // it.
        Priceable priceable = getPriceable(bestPriceMessage.getInstrumentDescription());
        List<AtBestPriceMessage.AtBest> prices = bestPriceMessage.getAtBest();
        int bidVol = 0;
        int offerVol = 0;
        List<AtBest> bids = new LinkedList<AtBest>();
        List<AtBest> offers = new LinkedList<AtBest>();
        Date stamp = new Date();
        for (AtBestPriceMessage.AtBest price : prices)
        {
            if (price.getType() == 'B')
            {
                bids.add(new AtBestImpl(price));
                bidVol += price.getVolume();
            }
            else
            {
                offers.add(new AtBestImpl(price));
                offerVol += price.getVolume();
            }
        }

        // Slots 82 and 83 hold the at-best bid and ask, each with the total volume of its side's
        // entries.
        if (!bestPriceMessage.getBidPrice().isEmpty())
        {
            priceable.setPrice(bestPriceMessage.getBidPrice(), bidVol, 82,
                    stamp);
        }
        if (!bestPriceMessage.getAskPrice().isEmpty())
        {
            priceable.setPrice(bestPriceMessage.getAskPrice(), offerVol,
                    83, stamp);
        }

        priceable.setAtBest(bids, offers);
        priceable.setAtBestLastBuyer(bestPriceMessage.getLastBuyer());
        priceable.setAtBestLastSeller(bestPriceMessage.getLastSeller());
    }

    /**
     * Exposes the base feed's full list of server addresses.
     */
    public String[] getAddresses()
    {
        return getAllAddresses();
    }

    /**
     * Returns the inherited index of the address last used for connection.
     */
    @Override
    public int getCurrentAddressIndex()
    {
        return lastAddressIndex;
    }
}
