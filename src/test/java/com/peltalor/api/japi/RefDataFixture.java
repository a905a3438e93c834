package com.peltalor.api.japi;

import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasContract;
import com.peltalor.stas.StasCurrency;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasTraderAccount;

/**
 * A JSession with no connection whose reference data and fills arrive as STAS messages through
 * the same message handlers and J* updaters a download feeds (the updaters accept a null
 * connection because the session has none).
 */
public final class RefDataFixture {

    public static final String EXCHANGE = "TEX";

    public final JSession session;

    public RefDataFixture() {
        System.setProperty("java.awt.headless", "true");
        session = new JSession(false);
        JUser user = new JUser();
        user.setUserId("TESTER");
        user.setLoginName("TESTER");
        session.user = user;
        session.startUpdaters();
        StasExchange.MESSAGE_HANDLER.newMessage(msg("3664", "Ex", EXCHANGE), null);
        StasCurrency.MESSAGE_HANDLER.newMessage(msg("3661", "Cur", "USD", "ER", "1"), null);
    }

    public static StasMessage msg(String id, String... tagValues) {
        StasMessage m = new StasMessage(id);
        for (int i = 0; i < tagValues.length; i += 2) {
            m.setValue(tagValues[i], tagValues[i + 1]);
        }
        return m;
    }

    /** A commodity whose futures default to the given ticks per point and tick size. */
    public JCommodity commodity(String name, int tpp, String tickSize, String onePoint) {
        StasContract.MESSAGE_HANDLER.newMessage(msg("3655", "Ex", EXCHANGE, "C", name, "Cur", "USD",
                "TPP", "" + tpp, "TSz", tickSize, "VOP", onePoint), null);
        return (JCommodity) session.getRefDataManager().getExchange(EXCHANGE).getCommodity(name);
    }

    /** A future of the commodity for a yyyyMM maturity, named by that maturity. */
    public JTradable future(String commodity, String maturity) {
        return contract(commodity, maturity, "F", maturity, null);
    }

    /** A call ("C") or put ("P") of the commodity for a yyyyMM maturity and strike. */
    public JTradable option(String commodity, String maturity, String callPut, String strike) {
        return contract(commodity, maturity + callPut + strike, callPut, maturity, strike);
    }

    private JTradable contract(String commodity, String date, String type, String maturity, String strike) {
        StasMessage cd = msg("3658", "Ex", EXCHANGE, "C", commodity, "CD", date,
                "XD", maturity + "20", "LT", maturity + "20");
        StasMessage leg = msg(null, "X1", type, "X2", commodity, "X3", maturity, "X4", strike);
        cd.addSubMessage(leg, 1);
        STASContractDate.MESSAGE_HANDLER.newMessage(cd, null);
        return (JTradable) session.getRefDataManager().getTradableFromCode(EXCHANGE + "/" + commodity + "/" + date);
    }

    public JTraderAccount account(String name) {
        StasTraderAccount.MESSAGE_HANDLER.newMessage(msg("3679", "TA", name, "Acs", "1"), null);
        return (JTraderAccount) session.getRefDataManager().getTraderAccount(name);
    }

    /** A fill message for a tradable: side "1" buys, "2" sells. */
    public void fill(String fillId, JTradable tradable, JTraderAccount account, String side, int lots,
            String price) {
        StasFill.MESSAGE_HANDLER.newMessage(msg("3602", "FID", fillId, "Fil", "" + lots, "Pr", price,
                "BS", side, "Ex", EXCHANGE, "C", tradable.getCommodity().getName(), "CD", tradable.getDate(),
                "TA", account.getName(), "OID", "O-" + fillId), null);
    }

    public void close() {
        session.close();
    }
}
