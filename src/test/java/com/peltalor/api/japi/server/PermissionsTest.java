/*
 * Checks Permissions.isPermitted against group, category, order-type and user-attribute data,
 * which is loaded through the same add and delete methods a server session uses. Permissions and
 * UserAttributes are process-wide singletons, and the permission-check switch is a system
 * property, so each test starts and ends with all three reset. The mapping helpers build STAS
 * mapping messages with RefDataFixture.msg and pass them to the matching add method. check() runs
 * a table of cases, each giving the user, subject, action, any string parameters and, last, the
 * expected answer.
 */
package com.peltalor.api.japi.server;

import static org.junit.Assert.assertEquals;

import com.peltalor.api.japi.RefDataFixture;
import com.peltalor.api.japi.server.Permissions.AccessAction;
import com.peltalor.api.japi.server.Permissions.AccessSubject;
import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.stas.UserAttributes;
import com.peltalor.util.config.Config;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The permission rules, with the mappings taken from STAS mapping messages as a server session
 * receives them and the permission checks turned on.
 */
public class PermissionsTest {

    /**
     * The singleton instance; it is shared across tests, which is why setUp() and tearDown() both
     * clear it.
     */
    private final Permissions permissions = Permissions.getInstance();

    @Before
    public void setUp() {
        permissions.clear();
        UserAttributes.getInstance().clear();
        // On for every test unless the test clears it itself; tearDown() clears it whatever the
        // test did.
        System.setProperty(Config.PERMISSION_CHECK_PROPERTY, "true");
    }

    @After
    public void tearDown() {
        System.clearProperty(Config.PERMISSION_CHECK_PROPERTY);
        permissions.clear();
        UserAttributes.getInstance().clear();
    }

    /** A mapping message: the group or category, then one entry of tag-value pairs per value. */
    private static <T extends StasObject> T mapping(T object, String id, String tag, String value, String[]... entries) {
        // The message starts with the single tag-value pair naming the group or category, followed
        // by the entries; the object reads its values from that message.
        object.setValues(RefDataFixture.msg(id, new String[] {tag, value}, entries), null);
        return object;
    }

    private static String[][] entries(String tag, String... values) {
        // e.g. entries("TA", "A1", "A2") gives {{"TA","A1"}, {"TA","A2"}}; with no values it gives
        // an empty array.
        String[][] entries = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            entries[i] = new String[] {tag, values[i]};
        }
        return entries;
    }

    /**
     * Each helper uses a fixed message id and tag for its kind of mapping.
     */
    private void groupAccounts(String group, String... accounts) {
        permissions.addTraderAccountGroupTraderAccountMapping(
                mapping(new TraderAccountGroupTraderAccountMapping(), "4711", "TAG", group, entries("TA", accounts)));
    }

    private void groupUsers(String group, String... users) {
        permissions.addTraderAccountGroupUserMapping(
                mapping(new TraderAccountGroupUserMapping(), "4701", "TAG", group, entries("Usr", users)));
    }

    private void categoryAccounts(String category, String... accounts) {
        permissions.addContractCategoryTraderAccountMapping(
                mapping(new ContractCategoryTraderAccountMapping(), "4721", "CCat", category, entries("TA", accounts)));
    }

    /** contracts as exchange, commodity pairs */
    private void categoryContracts(String category, String... contracts) {
        // Values are consumed in pairs, e.g. ("X","CRUDE","X","BOND") gives
        // {{"Ex","X","C","CRUDE"}, {"Ex","X","C","BOND"}}; integer division drops an odd trailing
        // value.
        String[][] entries = new String[contracts.length / 2][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new String[] {"Ex", contracts[2 * i], "C", contracts[2 * i + 1]};
        }
        permissions.addContractCategoryContractMapping(
                mapping(new ContractCategoryContractMapping(), "4731", "CCat", category, entries));
    }

    private void check(Object[][] cases) {
        for (Object[] c : cases) {
            // For {"U1", contract, trade, "X", "CRUDE", true}, the copy covers indices 3 and 4,
            // giving ["X","CRUDE"]. A null parameter, as in the order-type table, copies through,
            // but any element that is not a String throws ArrayStoreException.
            String[] params = Arrays.copyOfRange(c, 3, c.length - 1, String[].class);
            // The whole row is the failure message; the expected Boolean is compared with the
            // boxed result.
            assertEquals(Arrays.toString(c), c[c.length - 1],
                    permissions.isPermitted((String) c[0], (AccessSubject) c[1], (AccessAction) c[2], params));
        }
    }

    @Test
    public void accountsAndContractsFollowTheGroupAndCategoryMappings() {
        // U1 and U2 reach account A1 through G1, and A1 is in C1, so they can reach the X
        // contracts. U3 reaches B1 through G2, and B1 is in C2, so U3 gets Y/GOLD only.
        groupAccounts("G1", "A1", "A2");
        groupUsers("G1", "U1", "U2");
        groupAccounts("G2", "B1");
        groupUsers("G2", "U3", "Aa");
        categoryAccounts("C1", "A1");
        categoryContracts("C1", "X", "CRUDE", "X", "BOND");
        categoryAccounts("C2", "B1");
        categoryContracts("C2", "Y", "GOLD");

        AccessSubject account = AccessSubject.TRADER_ACCOUNT;
        AccessSubject contract = AccessSubject.CONTRACT;
        AccessAction trade = AccessAction.TRADE;
        AccessAction list = AccessAction.LIST;
        check(new Object[][] {
            {"U1", account, trade, "A1", true},
            {"U2", account, trade, "A2", true},
            {"U3", account, trade, "A1", false},
            {"U3", account, trade, "B1", true},
            {"BB", account, trade, "B1", false},     // a name with the same hash code as Aa's
            {"U1", account, list, "A1", false},      // accounts are mapped for trading only
            {"U1", contract, trade, "X", "CRUDE", true},
            {"U2", contract, list, "X", "BOND", true},
            {"U1", contract, trade, "Y", "GOLD", false},
            {"U1", contract, trade, "X", "GOLD", false},
            {"U3", contract, trade, "Y", "GOLD", true},
            {"U3", contract, trade, "X", "CRUDE", false},
            {"U4", account, trade, "A1", false},
            {"", account, trade, "A1", true},          // no user: nothing to check
            {null, contract, trade, "X", "CRUDE", true},
        });
        // Set equality ignores ordering, so the returned set may be of any kind. A null user gets
        // every account in any group.
        assertEquals(new TreeSet<String>(Arrays.asList("A1", "A2")), permissions.getTraderAccounts("U1"));
        assertEquals(new TreeSet<String>(Arrays.asList("A1", "A2", "B1")), permissions.getTraderAccounts(null));
    }

    /** Mappings that change after a check has mapped the permissions are mapped again at the next check. */
    @Test
    public void mappingsChangedAfterACheckApplyToTheNextCheck() {
        groupAccounts("G1", "A1");
        groupUsers("G1", "U1", "U2");
        // Without a category, A1 leads to no contract, so the contract check fails.
        check(new Object[][] {
            {"U1", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "A1", true},
            {"U1", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", false},
        });

        categoryAccounts("C1", "A1");
        categoryContracts("C1", "X", "CRUDE");
        check(new Object[][] {
            {"U2", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", true},
        });

        // After this, U2 is in no group and loses both checks. G1's new account A2 is permitted to
        // U1, and U1 keeps X/CRUDE through A1.
        permissions.deleteTraderAccountGroupUserPair("G1", "U2");
        permissions.addTraderAccountGroupTraderAccountPair("G1", "A2");
        check(new Object[][] {
            {"U1", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", true},
            {"U2", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", false},
            {"U2", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "A1", false},
            {"U1", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "A2", true},
        });

        // U1's remaining account A2 is in no category, so X/CRUDE goes along with A1.
        permissions.deleteTraderAccountGroupTraderAccountPair("G1", "A1");
        check(new Object[][] {
            {"U1", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "A1", false},
            {"U1", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", false},
        });
    }

    /** Order types: the user's own entry, else the order type's for any user, else the exchange's, else the global one. */
    @Test
    public void orderTypeConfigFallsBackToWildcards() {
        permissions.addOrderTypeConfig("X", "2", "U1", true);
        permissions.addOrderTypeConfig("X", "2", "#", false);
        permissions.addOrderTypeConfig("X", "#", "#", true);
        permissions.addOrderTypeConfig("Y", "1", "U1", false);
        permissions.addOrderTypeConfig("#", "#", "#", false);

        AccessSubject orderType = AccessSubject.ORDER_TYPE;
        AccessAction trade = AccessAction.TRADE;
        // Trace: U2 on X/2 finds X/2/# (false); U2 on X/3 falls back to X/#/# (true); U2 on Y/1
        // finds neither a Y/1/# nor a Y/#/# entry and ends at the global false, as does the null
        // exchange.
        check(new Object[][] {
            {"U1", orderType, trade, "X", "2", true},
            {"U2", orderType, trade, "X", "2", false},
            {"U2", orderType, trade, "X", "3", true},
            {"U1", orderType, trade, "Y", "1", false},
            {"U2", orderType, trade, "Y", "1", false},
            {"U2", orderType, trade, null, "1", false},
        });

        permissions.deleteOrderTypeConfig("#", "#", "#");
        // Adding the same key again replaces U1's earlier true, as the second row below shows.
        permissions.addOrderTypeConfig("X", "2", "U1", false);
        check(new Object[][] {
            {"U2", orderType, trade, "Y", "1", true},  // no entry at all
            {"U1", orderType, trade, "X", "2", false},
        });
    }

    /** Market data follows the MKDATA user attribute of the exchange and subexchange, checks on or off. */
    @Test
    public void marketDataFollowsTheUserAttributes() {
        UserAttributes attributes = UserAttributes.getInstance();
        // The values "N", "false" and "no" all turn market data off, and "Y" turns it on. The
        // lower-case "mkdata" name still counts, while the attribute named OTHER has no effect.
        attributes.addUserAttribute("U1", "MKDATA", "X", "CRUDE", "N");
        attributes.addUserAttribute("U1", "mkdata", "X", "BOND", "false");
        attributes.addUserAttribute("U1", "MKDATA", "X", "GOLD", "Y");
        attributes.addUserAttribute("U2", "MKDATA", "X", "CRUDE", "no");
        attributes.addUserAttribute("U2", "OTHER", "X", "BOND", "N");

        AccessSubject contract = AccessSubject.CONTRACT;
        AccessAction data = AccessAction.MARKET_DATA;
        Object[][] cases = {
            {"U1", contract, data, "X", "CRUDE", false},
            {"U1", contract, data, "X", "BOND", false},
            {"U1", contract, data, "X", "GOLD", true},
            {"U1", contract, data, "Y", "CRUDE", true},
            {"U2", contract, data, "X", "CRUDE", false},
            {"U2", contract, data, "X", "BOND", true},   // not a known attribute
            {"U3", contract, data, "X", "CRUDE", true},
            {"U1", contract, data, "X", true},            // no subexchange
            {"U1", AccessSubject.TRADER_ACCOUNT, data, "X", "CRUDE", true},
        };
        check(cases);
        // The same cases must give the same answers with the switch off, so market data is checked
        // either way.
        System.clearProperty(Config.PERMISSION_CHECK_PROPERTY);
        check(cases);

        // Once U1's CRUDE attribute is gone, that contract falls back to permitted.
        attributes.deleteUserAttribute("U1", "MKDATA", "X", "CRUDE");
        check(new Object[][] {{"U1", contract, data, "X", "CRUDE", true}});
    }

    @Test
    public void withoutThePermissionCheckTradingIsNotChecked() {
        // Cleared before any data is loaded. U2 is in no group and the global order-type entry is
        // false, yet all three checks pass.
        System.clearProperty(Config.PERMISSION_CHECK_PROPERTY);
        groupAccounts("G1", "A1");
        groupUsers("G1", "U1");
        permissions.addOrderTypeConfig("#", "#", "#", false);
        check(new Object[][] {
            {"U2", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "A1", true},
            {"U2", AccessSubject.CONTRACT, AccessAction.TRADE, "X", "CRUDE", true},
            {"U2", AccessSubject.ORDER_TYPE, AccessAction.TRADE, "X", "2", true},
        });
    }
}
