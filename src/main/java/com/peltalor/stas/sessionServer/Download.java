/*
 * Converts the session's reference data into STAS messages once, keeps them in static lists, and
 * replays them to each client that logs in. init must run before performDownLoad, because
 * performDownLoad only writes what init has already collected. init fills the lists in a fixed
 * order: trader accounts, exchanges with their order types, commodity contracts, then contract
 * dates. performDownLoad writes the login reply, those lists, one of the two order-type lists
 * depending on the client kind, then completed and working orders with their history, and ends
 * with DownloadComplete. createContractDateObject is also used after login to convert tradables
 * that are added later.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.Currency;
import com.peltalor.api.DailyPrompts;
import com.peltalor.api.Exchange;
import com.peltalor.api.Future;
import com.peltalor.api.Option;
import com.peltalor.api.Order;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderType;
import com.peltalor.api.Session;
import com.peltalor.api.Strategy;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JCommodity;
import com.peltalor.api.japi.JOrderType;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.DownloadComplete;
import com.peltalor.stas.Externals;
import com.peltalor.stas.LoginSucceeded;
import com.peltalor.stas.ReportDownloadComplete;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasOrderType;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.stas.StasTraderAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * Builds the reference data sent to a STAS client after login.
 */
public class Download {

    /**
     * List of STAS objects to be downloaded
     */
    private static List<StasObject> traderAccounts = new LinkedList<StasObject>();
    /**
     * Like traderAccounts, these lists are static, so every Download instance and every connection
     * that logs in shares them; init only appends to them.
     */
    private static List<StasExchange> exchanges = new LinkedList<StasExchange>();
    private static List<StasContract> contracts = new LinkedList<StasContract>();
    private static List<STASContractDate> contractDates = new LinkedList<STASContractDate>();
    private static List<StasCurrency> currencies = new LinkedList<StasCurrency>();
    /**
     * Order types whose id is 202 go to orderTypesBrokerClient and all others go here; a
     * connection receives exactly one of the two lists.
     */
    private static List<StasObject> orderTypesNormal = new LinkedList<StasObject>();
    private static List<StasObject> orderTypesBrokerClient = new LinkedList<StasObject>();

    private Session session;
    /**
     * Supplies the reference sequence numbers stamped on accounts, contracts, contract dates and
     * the login reply.
     */
    private StasSessionServer server;

    public Download(StasSessionServer server) {
        this.server = server;
        session = server.getSession();
    }

    /**
     * Each object calls server.getNextSequenceNumber() as it is created, so this call order sets
     * the order in which the numbers are drawn. initExchanges also fills both order-type lists.
     */
    public void init() {
        initTraderAccounts();
        initExchanges();
        initCommodities();
        initContractDates();
    }

    /**
     * Produces one StasContract per commodity across all exchanges; an exchange whose commodity
     * model is null adds nothing.
     */
    private void initCommodities() {
        ListModel exchanges = session.getRefDataManager().getExchanges();
        for (int i=0;i<exchanges.getSize();i++) {
            Exchange exchange = (Exchange) exchanges.getElementAt(i);
            ListModel commodities = exchange.getCommodities();
            if (commodities == null) {
                continue;
            }
            for (int j=0;j<commodities.getSize();j++) {
                Commodity commodity = (Commodity) commodities.getElementAt(j);
                contracts.add(createStasContract(commodity));
            }
        }
    }

    /**
     * Tick size and ticks per point are taken from the commodity's FUTURE settings.
     * createContractDateObject compares each tradable against this baseline. The GUID cast
     * requires the commodity to be a JCommodity.
     */
    private StasContract createStasContract(Commodity commodity) {
        StasContract stasContract = new StasContract();
        stasContract.setCommodityName(commodity.getName());
        stasContract.setCurrency(commodity.getCurrency());
        stasContract.setTickSize(commodity.getTickSize(Tradable.Type.FUTURE));
        stasContract.setTicksPerPoint(commodity.getTicksPerPoint(Tradable.Type.FUTURE));
        stasContract.setValueOfOnePoint(commodity.getOnePoint());
        stasContract.setExchangeName(commodity.getExchange().getName());
        stasContract.setReferenceSequenceNumber(server.getNextSequenceNumber());
        stasContract.setGuid(((JCommodity)commodity).getGUID());
        return stasContract;
    }

    /**
     * For each commodity it walks futures, options, strategies and daily prompts in that order and
     * keeps every non-null contract date, so a strategy rejected by createContractDateObject is
     * simply left out.
     */
    private void initContractDates() {
        ListModel exchanges = session.getRefDataManager().getExchanges();
        for (int i=0;i<exchanges.getSize();i++) {
            Exchange exchange = (Exchange) exchanges.getElementAt(i);
            ListModel commodities = exchange.getCommodities();
            if (commodities == null) {
                continue;
            }
            for (int j=0;j<commodities.getSize();j++) {
                Commodity commodity = (Commodity) commodities.getElementAt(j);

                ListModel futures = commodity.getTradables(Tradable.Type.FUTURE);
                for (int k=0;k<futures.getSize();k++) {
                    Future future = (Future) futures.getElementAt(k);
                    STASContractDate scd = createContractDateObject(future);
                    if (scd != null) {
                        contractDates.add(scd);
                    }
                }

                ListModel options = commodity.getTradables(Tradable.Type.OPTION);
                for (int k=0;k<options.getSize();k++) {
                    Option option = (Option) options.getElementAt(k);
                    STASContractDate scd = createContractDateObject(option);
                    if (scd != null) {
                        contractDates.add(scd);
                    }
                }

                ListModel strategies = commodity.getTradables(Tradable.Type.STRATEGY);
                for (int k=0;k<strategies.getSize();k++) {
                    Strategy strat = (Strategy) strategies.getElementAt(k);
                    STASContractDate scd = createContractDateObject(strat);
                    if (scd != null) {
                        contractDates.add(scd);
                    }
                }

                ListModel prompts = commodity.getTradables(Tradable.Type.DAILY_PROMPTS);
                for (int k=0;k<prompts.getSize();k++) {
                    DailyPrompts prompt = (DailyPrompts) prompts.getElementAt(k);
                    STASContractDate scd = createContractDateObject(prompt);
                    if (scd != null) {
                        contractDates.add(scd);
                    }
                }
            }

        }
    }

    /**
     * Package-private so that ContractRouter can reuse it. It returns null only for a strategy
     * that has a leg it cannot describe. A tradable that is none of the four handled types keeps
     * extList as null.
     */
    STASContractDate createContractDateObject(Tradable t) {

        STASContractDate result = new STASContractDate();
        result.setExchange(t.getExchange().getName());

        Commodity commodity = t.getCommodity();
        result.setCommodity(commodity.getName());

        result.setReferenceSequenceNumber(server.getNextSequenceNumber());

        List<Externals> extList = null;

        if (t instanceof Future) {
            extList = createExternalsForFuture((Future)t);
        } else if (t instanceof Option) {
            extList = createExternalsForOption((Option)t);
        } else if (t instanceof Strategy) {
            extList = createExternalsForStrategy((Strategy)t);
            if (extList == null) {
                return null;
            }
        } else if (t instanceof DailyPrompts) {
            extList = createExternalsForDailyPrompt((DailyPrompts)t);
        }

        // Each contract date also draws a sequence number above, even if the tradable is later
        // found to be a strategy that returns null.
        result.setExternals(extList);

        // Overrides are sent only when they differ from the commodity's future defaults. For
        // example, with future ticks per point 4, an option with 2 gets 2 set, while an option
        // with 4 leaves the field unset.
        if (t.getTicksPerPoint() != t.getCommodity().getTicksPerPoint(Tradable.Type.FUTURE)) {
            result.setTicksPerPoint(t.getTicksPerPoint());
        }

        if (t.getTickSize() != t.getCommodity().getTickSize(Tradable.Type.FUTURE)) {
            result.setTickSize(t.getTickSize());
        }

        result.setExpiryDate(t.getExpiryDate());
        result.setLastTradeDate(t.getLastTradeDate());
        result.setContractDate(t.getDate());

        // Only JTradable instances carry a GUID; for any other tradable the field is left unset.
        if (t instanceof JTradable) {
            result.setGuid(((JTradable)t).getGUID());
        }
        return result;
    }

    /**
     * An option is described by a single Externals at index 0 that carries its call or put code as
     * the contract type, plus the strike.
     */
    private List<Externals> createExternalsForOption(Option option) {
        Externals external = new Externals(0,option.getExchange().getName());
        List<Externals> result = new ArrayList<Externals>();
        setAttributesForOption(external,option,false);
        result.add(external);
        return result;
    }

    /**
     * For the first leg of a strategy, the contract-type slot already holds the strategy's own
     * code, so the leg's code goes into strategyLegType. Later legs and standalone tradables put
     * their own code in contractType.
     */
    private void setAttributesForOption(Externals external,Option option,boolean firstLeg) {
        external.setCommodityCode(option.getCommodity().getCommodityCode());
        external.setMaturity(option.getExternalMaturityCode());
        String contractType = getContractTypeCode(option);
        if (firstLeg) {
            external.setStrategyLegType(contractType);
        } else {
            external.setContractType(contractType);
        }
        external.setStrike(option.getStrikeAsString());
    }

    /**
     * Same as the option case but without a strike.
     */
    private void setAttributesForFuture(Externals external,Future future,boolean firstLeg) {
        external.setCommodityCode(future.getCommodity().getCommodityCode());
        external.setMaturity(future.getExternalMaturityCode());
        String contractType = getContractTypeCode(future);
        if (firstLeg) {
            external.setStrategyLegType(contractType);
        } else {
            external.setContractType(contractType);
        }
    }

    private void setAttributesForDailyPrompt(Externals external,DailyPrompts prompts,boolean firstLeg) {
        external.setCommodityCode(prompts.getCommodity().getCommodityCode());
        external.setMaturity(prompts.getExternalMaturityCode());
        String contractType = getContractTypeCode(prompts);
        if (firstLeg) {
            external.setStrategyLegType(contractType);
        } else {
            external.setContractType(contractType);
        }
    }

    /**
     * A future is described by one Externals at index 0 with contract type "F".
     */
    private List<Externals> createExternalsForFuture(Future future) {
        Externals external = new Externals(0,future.getExchange().getName());
        List<Externals> result = new ArrayList<Externals>();
        setAttributesForFuture(external,future,false);
        result.add(external);
        return result;
    }

    /**
     * A daily prompt is described by one Externals at index 0 with contract type "Fd", "Fr" or
     * "E", depending on its subtype.
     */
    private List<Externals> createExternalsForDailyPrompt(DailyPrompts prompt) {
        Externals external = new Externals(0,prompt.getExchange().getName());
        List<Externals> result = new ArrayList<Externals>();
        setAttributesForDailyPrompt(external,prompt,false);
        result.add(external);
        return result;
    }

    /**
     * Builds one Externals per leg, indexed by leg position. For example, a two-future-leg
     * strategy of subtype 3 gives leg 0 contract type "B" and leg type "F", and leg 1 contract
     * type "F". A leg of any other kind makes the whole strategy return null.
     */
    private List<Externals> createExternalsForStrategy(Strategy strat) {
        List<Externals> result = new ArrayList<Externals>();
        for (int i=0;i< strat.getSubObjectCount();i++) {
            Externals e = new Externals(i,strat.getExchange().getName());
            StrategyLeg leg = strat.getLeg(i);
            Tradable t = leg.getTradable();
            if (i==0) {
                e.setContractType(getContractTypeCode(strat));
            }
            if (t instanceof Future) {
                setAttributesForFuture(e,(Future)t,i==0);
            } else if (t instanceof Option) {
                setAttributesForOption(e,(Option)t,i==0);
            } else if (t instanceof DailyPrompts) {
                setAttributesForDailyPrompt(e,(DailyPrompts)t,i==0);
            } else {
                System.out.println("Can't find strategy leg "+i+" "+strat.getFullDisplayName());
                return null;
            }
            // The volume ratio and side are set per leg after the type-specific attributes.
            Externals.LegSide legSide = getSideFromBuySell(leg.getBuySell());
            e.setLegRatio(leg.getVolumeRatio(),legSide);
            result.add(e);
        }
        return result;
    }

    /**
     * Any value other than BUY, including null, maps to SELL_SIDE.
     */
    private Externals.LegSide getSideFromBuySell(BuySell buySell) {
        if (buySell == BuySell.BUY) {
            return Externals.LegSide.BUY_SIDE;
        } else {
            return Externals.LegSide.SELL_SIDE;
        }
    }

    /**
     * Returns a string indicating the sub-type for this tradable.
     */
    private String getContractTypeCode(Tradable t) {
        // An option with subtype 0 maps to "C" and any other subtype to "P". A daily prompt with
        // subtype 0 maps to "Fd" and with subtype 1 to "Fr".
        if (t.getType() == Tradable.Type.FUTURE) {
            return "F";
        }
        else if (t.getType() == Tradable.Type.OPTION) {
            if (t.getSubtype() == 0) {
                return "C";
            }
            else {
                return "P";
            }
        }
        else if (t.getType() == Tradable.Type.STRATEGY) {
            // The switch has no default, so a strategy subtype not listed (for example 4) falls
            // out of it and reaches the final return "E", while subtype 5 returns "Y".
            switch(t.getSubtype()) {
                case 3:
                    return "B";
                case 5:
                    return "Y";
                case 8:
                    return "E";
                case 17:
                    return "W";
                case 26:
                    return "O";
                case 33:
                    return "S";
                case 107:
                    return "E";
            }
        }
        else if (t.getType() == Tradable.Type.DAILY_PROMPTS) {
            if (t.getSubtype() == 0) {
                return "Fd";
            }
            else if (t.getSubtype() == 1) {
                return "Fr";
            }
        }
        // Also reached for a daily prompt whose subtype is neither 0 nor 1, and for any type not
        // tested above.
        return "E";
    }

    /**
     * Order types are read in the same pass, so each order-type list is grouped by exchange in
     * exchange-list order.
     */
    private void initExchanges() {
        ListModel exchangesList = session.getRefDataManager().getExchanges();
        for (int i=0;i< exchangesList.getSize();i++) {
            StasExchange exchangeObject = new StasExchange();
            Exchange exchange = (Exchange) exchangesList.getElementAt(i);
            exchangeObject.setName(exchange.getName());
            exchangeObject.setISOCode(exchange.getISOCode());
            setTicketType(exchange,exchangeObject);
            exchanges.add(exchangeObject);
            initOrderTypes(exchange);
        }
    }

    private void initCurrencies() {
        ListModel currencyList = session.getRefDataManager().getCurrencies();
        for (int i=0;i< currencyList.getSize();i++) {
            StasCurrency currencyObject = new StasCurrency();
            Currency currency = (Currency) currencyList.getElementAt(i);
            currencyObject.setCurrency(currency.getName());
            currencyObject.setExchangeRate(currency.getExchangeRate());
            currencyObject.setReferenceSequenceNumber(server.getNextSequenceNumber());
            currencies.add(currencyObject);
        }
    }

    private void initRatings() {
    }

    /**
     * Only six exchange behaviours map to a ticket type; for any other behaviour the ticket type
     * is left unset.
     */
    private static void setTicketType(Exchange exchange, StasExchange exchangeObject) {
        if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.CME) {
            exchangeObject.setTicketType("E");
        } else if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.LME) {
            exchangeObject.setTicketType("L");
        } else if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.FX) {
            exchangeObject.setTicketType("F");
        } else if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.TGE) {
            exchangeObject.setTicketType("T");
        } else if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.TDEXPLUS) {
            exchangeObject.setTicketType("X");
        } else if (exchange.getExchangeBehaviour() == Exchange.ExchangeBehaviour.CTP) {
            exchangeObject.setTicketType("Y");
        }
    }

    /**
     * Copies each order type of the exchange into a StasOrderType tagged with the exchange name.
     */
    private void initOrderTypes(Exchange exchange) {
        ListModel orderTypes = exchange.getOrderTypes();
        for (int i=0;i<orderTypes.getSize();i++) {
            StasOrderType orderTypeObject = new StasOrderType();
            OrderType orderType = (OrderType) orderTypes.getElementAt(i);
            orderTypeObject.setOrderTypeId(orderType.getOrderTypeId());
            orderTypeObject.setExchange(exchange.getName());
            orderTypeObject.setDatesRequired(orderType.getNumDatesReqd());
            orderTypeObject.setPricesRequired(orderType.getNumPricesReqd());
            orderTypeObject.setName(orderType.getOrderType());
            orderTypeObject.setSynthetic(orderType.isSynthetic());
            orderTypeObject.setTimeTriggered(orderType.isTimeTriggered());
            orderTypeObject.setTicketType(orderType.getTicketTypeId());
            orderTypeObject.setVolumesRequired(orderType.getNumVolumesReqd());
            orderTypeObject.setDatesRequired(orderType.getNumDatesReqd());
            orderTypeObject.setMultiDayOrder(orderType.isMultiDayOrder());
            // The algo file is copied only for JOrderType instances with a non-null value.
            if (orderType instanceof JOrderType) {
                if (((JOrderType)orderType).getAlgoFile() != null)
                orderTypeObject.setAlgoFile(((JOrderType)orderType).getAlgoFile());
            }
            if (orderType.getOrderTypeId() == 202) {
                orderTypesBrokerClient.add(orderTypeObject);
            } else {
                orderTypesNormal.add(orderTypeObject);
            }
        }
    }

    /**
     * Every account is sent as tradable, and each one draws its own sequence number.
     */
    private void initTraderAccounts() {
        ListModel accounts = session.getRefDataManager().getTraderAccounts();
        for (int i=0;i<accounts.getSize();i++) {
            TraderAccount ta = (TraderAccount) accounts.getElementAt(i);
            StasTraderAccount account = new StasTraderAccount();
            account.setBackOfficeId(ta.getBackOfficeID());
            account.setLossLimit(ta.getLossLimit());
            account.setName(ta.getName());
            account.setReferenceSequenceNumber(server.getNextSequenceNumber());
            account.setTradable(true);
            traderAccounts.add(account);
        }
    }

    /**
     * Sends the login reply, the cached reference data and the current orders to the client.
     */
    public void performDownLoad(StasConnection connection,String user) {
        // The connection must be a StasServerSocketConnection; otherwise this cast throws before
        // anything is written.
        StasServerSocketConnection serverConnection = (StasServerSocketConnection) connection;
        LoginSucceeded success = new LoginSucceeded();
        success.setUserID(user);
        success.setDefaultTraderAccount(session.getRefDataManager().getDefaultTraderAccount().getName());
        success.setReferenceSequenceNumber(server.getNextSequenceNumber());
        // The trade date is the server's current time when the login is processed.
        success.setTradeDate(new Date());
        setEnabledFeatures(success);
        connection.write(success);
        // Write order to the client: login reply, trader accounts, exchanges, contracts, contract
        // dates, order types, orders, then DownloadComplete.
        for (Iterator i=traderAccounts.iterator();i.hasNext();) {
            StasObject so = (StasObject) i.next();
            if (so instanceof ReportDownloadComplete) {
                System.out.println("rdlc");
            }
            connection.write(so);
        }

        for (Iterator i=exchanges.iterator();i.hasNext();) {
            StasExchange ex = (StasExchange) i.next();
            connection.write(ex);
        }
        for (Iterator i=contracts.iterator();i.hasNext();) {
            StasContract sc = (StasContract) i.next();
            connection.write(sc);
        }
        for (Iterator i=contractDates.iterator();i.hasNext();) {
            STASContractDate scd = (STASContractDate) i.next();
            connection.write(scd);
        }
        // Broker-intervention clients receive only the id-202 order types, and other clients
        // receive all the rest.
        if (serverConnection.isBrokerInterventionClient()) {
            for (Iterator i = orderTypesBrokerClient.iterator();i.hasNext();) {
                StasObject so = (StasObject) i.next();
                if (so instanceof ReportDownloadComplete) {
                    System.out.println("rdlc");
                }
                connection.write(so);
            }
        } else {
            for (Iterator i = orderTypesNormal.iterator();i.hasNext();) {
                StasObject so = (StasObject) i.next();
                if (so instanceof ReportDownloadComplete) {
                    System.out.println("rdlc");
                }
                connection.write(so);
            }
        }
        // Completed orders are sent before working ones, each with its whole history.
        ListModel completedOrders = session.getOrderManager().getCompletedOrders();
        ListModel workingOrders = session.getOrderManager().getWorkingOrders();
        sendOrders(serverConnection,completedOrders);
        sendOrders(serverConnection,workingOrders);
        // Marks the end of the login download for the client.
        connection.write(new DownloadComplete());
    }

    /**
     * While getHistoricalOrders returns an empty model, sendOrders writes nothing and only the
     * ReportDownloadComplete marker is sent.
     */
    public void downloadHistoricalOrders(StasServerSocketConnection serverConnection) {
        sendOrders(serverConnection,getHistoricalOrders());
        serverConnection.write(new ReportDownloadComplete());
    }

    /**
     * For each order, its own history goes first, then the history of each direct sub-order;
     * sub-orders of sub-orders are not visited.
     */
    private void sendOrders(StasServerSocketConnection connection,ListModel orders) {
        for (int i=0;i<orders.getSize();i++) {
            Order order = (Order) orders.getElementAt(i);
            sendOrderWithHistory(connection,order);
            if (order.getSubObjectCount() > 0) {
                for(Iterator subOrderIter = order.getSubObjects().iterator();subOrderIter.hasNext();) {
                    Order subOrder = (Order) subOrderIter.next();
                    sendOrderWithHistory(connection,subOrder);
                }
            }
        }
    }

    /**
     * Each history entry becomes a separate update message, sent in history order.
     */
    private void sendOrderWithHistory(StasServerSocketConnection connection,Order order) {
        ListModel history = order.getOrderHistory();
        for (int j=0;j<history.getSize();j++) {
            OrderInfo orderInfo = (OrderInfo) history.getElementAt(j);
            StasOrderInfo message = OrderRouter.createOrderUpdateObject(order,orderInfo,connection.isBrokerInterventionClient());
            // Entries for which OrderRouter returns null are skipped.
            if (message != null) {
                connection.write(message);
            }
        }
    }

    /**
     * Returns the historical orders; currently always an empty list.
     */
    public ListModel getHistoricalOrders() {
        return new DefaultListModel();
    }

    /**
     * Flags are only ever set to true here; an unsupported feature leaves the LoginSucceeded
     * default. Some flags are reachable from more than one feature id, for example the prism flag
     * from 22 or 4 and the remote-inactive flag from 15 or 16.
     */
    private void setEnabledFeatures(LoginSucceeded loginSucceeded) {
        if (session.isFeatureSupported(22) || session.isFeatureSupported(4)) {
            loginSucceeded.setPrismEnabled(true);
        }
        if (session.isFeatureSupported(33)) {
            loginSucceeded.setBoiEnabled(true);
        }
        if (session.isFeatureSupported(21)) {
            loginSucceeded.setBrokerDeskEnabled(true);
        }
        if (session.isFeatureSupported(26)) {
            loginSucceeded.setBrokerInterventionEnabled(true);
        }
        if (session.isFeatureSupported(1)) {
            loginSucceeded.setBuyingPowerEnabled(true);
        }
        if (session.isFeatureSupported(23)) {
            loginSucceeded.setChartingEnabled(true);
        }
        if (session.isFeatureSupported(29)) {
            loginSucceeded.setDomEnabled(true);
        }
        if (session.isFeatureSupported(31)) {
            loginSucceeded.setFloorEnabled(true);
        }
        if (session.isFeatureSupported(15)) {
            loginSucceeded.setRemoteInactiveEnabled(true);
        }
        if (session.isFeatureSupported(37)) {
            loginSucceeded.setMatrixEnabled(true);
        }
        if (session.isFeatureSupported(30)) {
            loginSucceeded.setOptionsEnabled(true);
        }
        if (session.isFeatureSupported(32)) {
            loginSucceeded.setOrmEnabled(true);
        }
        if (session.isFeatureSupported(25)) {
            loginSucceeded.setPostTradeAmendEnabled(true);
        }
        if (session.isFeatureSupported(4)) {
            loginSucceeded.setPrismEnabled(true);
        }
        if (session.isFeatureSupported(36)) {
            loginSucceeded.setProMarkEnabled(true);
        }
        if (session.isFeatureSupported(34)) {
            loginSucceeded.setReflectorEnabled(true);
        }
        if (session.isFeatureSupported(16)) {
            loginSucceeded.setRemoteInactiveEnabled(true);
        }
        if (session.isFeatureSupported(38)) {
            loginSucceeded.setReportsEnabled(true);
        }
        if (session.isFeatureSupported(9)) {
            loginSucceeded.setStrategyCreationEnabled(true);
        }
    }
}
