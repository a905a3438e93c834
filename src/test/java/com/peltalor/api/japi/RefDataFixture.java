package com.peltalor.api.japi;

import com.peltalor.stas.MessageHandler;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasGTStatusUpdate;
import com.peltalor.stas.StasGTStatusUpdate.GTRelation;
import com.peltalor.stas.StasGTStatusUpdate.GTStatus;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasOrderInfo;
import com.peltalor.stas.StasTraderAccount;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

/**
 * A JSession with no connection whose reference data and fills arrive as STAS messages through
 * the same message handlers and J* updaters a download feeds (the updaters accept a null
 * connection because the session has none). As a rule, the session is there for each test (as a
 * class rule, for the class) and closed after it.
 */
public final class RefDataFixture extends ExternalResource {

    /**
     * All reference data sits under this exchange, so tradable codes read
     * "TEX/<commodity>/<date>".
     */
    public static final String EXCHANGE = "TEX";

    public JSession session;

    @Override
    protected void before() {
        // Set before the session is built, as AWT reads the headless setting once and keeps it.
        System.setProperty("java.awt.headless", "true");
        session = new JSession(false);
        JUser user = new JUser();
        user.setUserId("TESTER");
        user.setLoginName("TESTER");
        session.user = user;
        session.startUpdaters();
        // Exchange and currency go first because every contract message names both.
        send(StasExchange.MESSAGE_HANDLER, "3664", "Ex", EXCHANGE);
        send(StasCurrency.MESSAGE_HANDLER, "3661", "Cur", "USD", "ER", "1");
    }

    /**
     * Tags and values must come in pairs; an odd count throws at tagValues[i + 1].
     */
    public static StasMessage msg(String id, String... tagValues) {
        StasMessage m = new StasMessage(id);
        for (int i = 0; i < tagValues.length; i += 2) {
            m.setValue(tagValues[i], tagValues[i + 1]);
        }
        return m;
    }

    /** A message of tag-value pairs, then one group of pairs per entry. */
    public static StasMessage msg(String id, String[] tagValues, String[]... entries) {
        StasMessage m = msg(id, tagValues);
        for (int i = 0; i < entries.length; i++) {
            // Entries become sub-messages numbered from 0 in the order given.
            m.addSubMessage(msg(null, entries[i]), i);
        }
        return m;
    }

    /** The host sends a message of tag-value pairs to the handler. */
    public static void send(MessageHandler<?> handler, String id, String... tagValues) {
        handler.newMessage(msg(id, tagValues), null);
    }

    /** Lets the Swing thread finish what the updaters handed it. */
    public static void swing() throws Exception {
        // An empty task run with invokeAndWait returns only after everything queued on the Swing
        // thread before it has run. It must not be called on the Swing thread itself.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The future most tests trade: BOND in 32nds, a point worth 1000, December 2030. */
    public JTradable bond() {
        // 32 ticks per point at 0.03125 each, so one tick is worth 1000 / 32 = 31.25.
        commodity("BOND", 32, "0.03125", "1000");
        return future("BOND", "203012");
    }

    /** A commodity whose futures default to the given ticks per point and tick size. */
    public JCommodity commodity(String name, int tpp, String tickSize, String onePoint) {
        send(StasContract.MESSAGE_HANDLER, "3655", "Ex", EXCHANGE, "C", name, "Cur", "USD",
                "TPP", "" + tpp, "TSz", tickSize, "VOP", onePoint);
        return (JCommodity) session.getRefDataManager().getExchange(EXCHANGE).getCommodity(name);
    }

    /** A future of the commodity for a yyyyMM maturity, named by that maturity. */
    public JTradable future(String commodity, String maturity) {
        // The date doubles as the name, so bond() yields "TEX/BOND/203012".
        return contract(commodity, maturity, "F", maturity, null);
    }

    /** A call ("C") or put ("P") of the commodity for a yyyyMM maturity and strike. */
    public JTradable option(String commodity, String maturity, String callPut, String strike) {
        // The date joins maturity, type and strike, for example "203012C100".
        return contract(commodity, maturity + callPut + strike, callPut, maturity, strike);
    }

    private JTradable contract(String commodity, String date, String type, String maturity, String strike) {
        // Expiry and last trade both fall on the 20th of the maturity month: "203012" + "20" gives
        // "20301220".
        StasMessage cd = msg("3658", "Ex", EXCHANGE, "C", commodity, "CD", date,
                "XD", maturity + "20", "LT", maturity + "20");
        StasMessage leg = msg(null, "X1", type, "X2", commodity, "X3", maturity, "X4", strike);
        cd.addSubMessage(leg, 1);
        STASContractDate.MESSAGE_HANDLER.newMessage(cd, null);
        // The contract is looked up by the code the message just created; nothing is found if the
        // handler made no contract.
        return (JTradable) session.getRefDataManager().getTradableFromCode(EXCHANGE + "/" + commodity + "/" + date);
    }

    public JTraderAccount account(String name) {
        send(StasTraderAccount.MESSAGE_HANDLER, "3679", "TA", name, "Acs", "1");
        return (JTraderAccount) session.getRefDataManager().getTraderAccount(name);
    }

    /** A fill message for a tradable, of an order O-fillId: side "1" buys, "2" sells. */
    public void fill(String fillId, JTradable tradable, JTraderAccount account, String side, int lots,
            String price) {
        // The order id is derived from the fill id: "F1" belongs to order "O-F1".
        fill(fillId, "O-" + fillId, tradable, account, side, lots, price);
    }

    public void fill(String fillId, String orderId, JTradable tradable, JTraderAccount account, String side,
            int lots, String price) {
        send(StasFill.MESSAGE_HANDLER, "3602", "FID", fillId, "Fil", "" + lots, "Pr", price,
                "BS", side, "Ex", EXCHANGE, "C", tradable.getCommodity().getName(), "CD", tradable.getDate(),
                "TA", account.getName(), "OID", orderId);
    }

    /** A working limit order from the host: a buy of 5 lots at 99'00. */
    public JOrder workingOrder(String orderId, JTradable tradable, JTraderAccount account) {
        StasOrderInfo o = new StasOrderInfo();
        o.setOrderId(orderId);
        o.setOrderHistoryPos(1);
        o.setTraderAccount(account.getName());
        o.setExchange(EXCHANGE);
        o.setCommodity(tradable.getCommodity().getName());
        o.setContractDate(tradable.getDate());
        o.setSide(OrderSide.BUY);
        o.setTargetLots(5);
        o.setOrderState(3);
        o.setOrderTypeId(1);
        o.setOrderType("Limit");
        o.setPrice("99'00");
        StasOrderInfo.MESSAGE_HANDLER.newMessage(o.getStasMessage(), null);
        return session.getOrderManager().getOrder(orderId);
    }

    /** A good-till status update from the host for the exchanges, orders or fills named. */
    public static void gtStatus(GTStatus status, GTRelation relation, String... values) throws Exception {
        StasGTStatusUpdate gt = new StasGTStatusUpdate();
        gt.setGTStatus(status);
        gt.setRelation(relation);
        gt.setValues(Arrays.asList(values));
        // The count is sent alongside the list and must equal its length.
        gt.setValuesCount(values.length);
        StasGTStatusUpdate.MESSAGE_HANDLER.newMessage(gt.getStasMessage(), null);
        // Waits for the Swing work the updaters handed on, so callers can assert straight away.
        swing();
    }

    @Override
    protected void after() {
        session.close();
    }
}
