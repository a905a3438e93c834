/*
 * Keeps the in-memory access rules behind one shared instance and answers whether a user may list,
 * trade or get market data for contracts, trader accounts and order types. The add and delete
 * methods record raw relations: groups to users, groups to trader accounts, and contract
 * categories to accounts and to contracts, plus per exchange, order type and user switches.
 * Changing group or category relations only clears a flag. The next read goes through
 * ensureMapped, which rebuilds the derived account-user map and the per-user permission sets from
 * those relations. isPermitted looks up a key list built from the user and the caller's
 * parameters, while order types and market data use separate lookups.
 */
package com.peltalor.api.japi.server;

import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.stas.UserAttributeType;
import com.peltalor.stas.UserAttributes;
import com.peltalor.util.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Permissions {

    public enum AccessSubject {
        CONTRACT, TRADER_ACCOUNT, ORDER_TYPE
    }

    public enum AccessAction {
        LIST, TRADE, MARKET_DATA
    }

    /**
     * Attribute values that deny market data in checkUserAttributes, compared after upper-casing;
     * any other non-null value allows it.
     */
    private static final String[] NO_VALUES = { "NO", "N", "FALSE" };

    private static final Logger LOGGER = Logger.getLogger(Permissions.class);

    private static Permissions INSTANCE = new Permissions();

    /**
     * Trader account group to its users, filled by the group user add methods and read by
     * mapAccounts.
     */
    private final Map<String, Set<String>> tagUsers = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> tagTraderAccounts = new HashMap<String, Set<String>>();

    /**
     * Derived by mapAccounts: each trader account to every user of any group that holds it,
     * rebuilt from scratch on each remap.
     */
    private final Map<String, Set<String>> traderAccountToUserMap = new HashMap<String, Set<String>>();

    /**
     * Contract category to contract strings, which mapUsersToContracts splits on '|' into separate
     * key parts.
     */
    private final Map<String, Set<String>> ccatContracts = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> ccatTraderAccounts = new HashMap<String, Set<String>>();

    /**
     * Read by mdContractUserMapped as a user mapped to entries of the form exchange|contract.
     */
    private final Map<String, Set<String>> userToMDContractMap = new HashMap<String, Set<String>>();

    /**
     * Per subject, a key list of the user followed by item parts, mapped to the allowed actions.
     * User u1 on account A1 has key [u1, A1]; lists compare by content, so keys built later from
     * equal strings match.
     */
    private final Map<AccessSubject, Map<List<String>, Set<AccessAction>>> permissions =
            new HashMap<AccessSubject, Map<List<String>, Set<AccessAction>>>();

    /**
     * Keys are exchange/orderType/user, and '#' in any part acts as a wildcard during lookup.
     */
    private final Map<String, Boolean> orderTypeConfig = new HashMap<String, Boolean>();

    /**
     * False after any change to group data; makes ensureMapped rebuild the derived maps.
     */
    private boolean mapped = false;
    /**
     * False after any change to contract category data, with the same effect as mapped.
     */
    private boolean contractMapped = false;

    /**
     * Creates an empty map for every subject, so permissions.get(subject) is never null in the
     * lookups below.
     */
    private Permissions() {
        for (final AccessSubject subject : AccessSubject.values()) {
            permissions.put(subject, new HashMap<List<String>, Set<AccessAction>>());
        }
    }

    /**
     * For each tradeAccountGroup to tradeAccount mapping, adds permissions to
     * each user in the tagTraderAccountMap (specifically the users in the
     * tagUserMap) permitting the actions provided on items in tag.
     * 
     * @param actions
     *            allowed TRADE etc
     */
    private void mapAccounts(final AccessAction... actions) {
        final Map<List<String>, Set<AccessAction>> accountPermissions = permissions.get(AccessSubject.TRADER_ACCOUNT);
        // Both derived maps are emptied first, so pairs deleted since the last remap leave no
        // stale grants behind.
        accountPermissions.clear();
        traderAccountToUserMap.clear();

        for (final String tag : tagTraderAccounts.keySet()) {
            // A group with accounts but no users gets an empty set: its accounts still appear in
            // traderAccountToUserMap but gain no permissions.
            final Set<String> users = tagUsers.getOrDefault(tag, new HashSet());

            final Set<String> traderAccounts = tagTraderAccounts.get(tag);
            for (final String ta : traderAccounts) {
                Set<String> accountUsers = traderAccountToUserMap.get(ta);
                if (accountUsers == null) {
                    accountUsers = new HashSet<String>();
                    traderAccountToUserMap.put(ta, accountUsers);
                }
                accountUsers.addAll(users);
                for (final String user : users) {
                    // Each user/account key gets a fresh set of the given actions, replacing any
                    // earlier one, so a user who reaches an account through two groups gets the
                    // same set.
                    accountPermissions.put(getSubjectKey(user, ta), new HashSet<AccessAction>(Arrays.asList(actions)));
                }
            }
        }
    }

    /**
     * For each ccat to account mapping, adds permissions to each user in the
     * map permitting the actions provided on items in tag.
     * 
     * @param actions
     *            allowed TRADE etc
     */
    private void mapUsersToContracts(final AccessAction... actions) {
        final Map<List<String>, Set<AccessAction>> contractPermissions = permissions.get(AccessSubject.CONTRACT);
        // Contract grants are rebuilt from nothing on each remap.
        contractPermissions.clear();
        for (final String category : ccatTraderAccounts.keySet()) {
            final Set<String> traderAccounts = ccatTraderAccounts.get(category);
            final Set<String> contracts = ccatContracts.get(category);
            // Categories with accounts but no contracts are skipped. Categories with contracts but
            // no accounts are never visited, because the loop runs over ccatTraderAccounts.
            if (contracts != null) {
                for (final String ta : traderAccounts) {
                    // Reads the users that mapAccounts just derived, so an account without users
                    // grants nothing.
                    final Set<String> users = traderAccountToUserMap.get(ta);
                    if (users != null) {
                        for (final String user : users) {
                            for (final String contract : contracts) {
                                // Contract EX1|C1 for user u1 gives key [u1, EX1, C1], which
                                // isPermitted(u1, CONTRACT, action, "EX1", "C1") matches.
                                final List<String> key = getSubjectKey(user, contract.split("\\|"));
                                Set<AccessAction> actionSet = contractPermissions.get(key);
                                if (actionSet == null) {
                                    actionSet = new HashSet<Permissions.AccessAction>();
                                    contractPermissions.put(key, actionSet);
                                }
                                // Sets are merged, so a user who reaches a contract through
                                // several accounts keeps the union of actions.
                                actionSet.addAll(Arrays.asList(actions));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ensures that the mapping above has been carried out or is called to
     * rectify this state.
     */
    private synchronized void ensureMapped() {
        // Both maps are rebuilt if either flag is false, and in this order, because the contract
        // pass reads the account users built first. Accounts get TRADE only; contracts get LIST
        // and TRADE.
        if (!mapped || !contractMapped) {
            mapAccounts(AccessAction.TRADE);
            mapUsersToContracts(AccessAction.LIST, AccessAction.TRADE);
            mapped = true;
            contractMapped = true;
        }
    }

    /** Checks user attributes. Assumes MARKET_DATA as action */
    private boolean checkUserAttributes(final String user, final AccessSubject subject, final AccessAction action,
                                        final String[] params) {
        assert (action == AccessAction.MARKET_DATA);
        // Only a contract check with exactly two parameters consults attributes; every other call
        // is allowed.
        if (subject != AccessSubject.CONTRACT || params.length != 2) {
            return true;
        }

        final String userAttribute =
                UserAttributes.getInstance().getUserAttribute(user, UserAttributeType.MKDATA.toString(), params[0],
                        params[1]);
        // A missing attribute allows access. The values n, No or false in any letter case deny it,
        // and any other value allows it.
        return userAttribute == null || !Arrays.asList(NO_VALUES).contains(userAttribute.toUpperCase());
    }

    /**
     * @return an instance on the Permissions class.
     */
    public static Permissions getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a Trader Account Group, User Mapping.
     */
    public synchronized void addTraderAccountGroupUserMapping(final TraderAccountGroupUserMapping mapping) {
        // Only the group flag is reset; permissions are rebuilt lazily on the next read.
        mapped = false;
        Set<String> users = tagUsers.get(mapping.getTraderAccountGroup());
        if (users == null) {
            users = new HashSet<String>();
            tagUsers.put(mapping.getTraderAccountGroup(), users);
        }
        // Users are merged into any existing set for the group, and duplicates collapse.
        users.addAll(mapping.getUsers());
    }

    /**
     * Adds a Trader Account Group, TraderAccount mapping.
     */
    public synchronized void addTraderAccountGroupTraderAccountMapping(final TraderAccountGroupTraderAccountMapping mapping) {
        mapped = false;
        Set<String> traderAccounts = tagTraderAccounts.get(mapping.getTraderAccountGroup());
        if (traderAccounts == null) {
            traderAccounts = new HashSet<String>();
            tagTraderAccounts.put(mapping.getTraderAccountGroup(), traderAccounts);
        }
        traderAccounts.addAll(mapping.getTraderAccounts());
    }

    /**
     * Adds a mapping of list of tader accounts to the specified contract
     * category.
     */
    public synchronized void addContractCategoryTraderAccountMapping(final ContractCategoryTraderAccountMapping mapping) {
        // Only the contract flag is reset, but ensureMapped rebuilds both maps whenever either
        // flag is false.
        contractMapped = false;
        Set<String> traderAccounts = ccatTraderAccounts.get(mapping.getContractCategory());
        if (traderAccounts == null) {
            traderAccounts = new HashSet<String>();
            ccatTraderAccounts.put(mapping.getContractCategory(), traderAccounts);
        }
        traderAccounts.addAll(mapping.getTraderAccounts());
    }

    /**
     * Adds a mapping of list of contracts to the specified contract category.
     */
    public synchronized void addContractCategoryContractMapping(final ContractCategoryContractMapping mapping) {
        contractMapped = false;
        Set<String> contracts = ccatContracts.get(mapping.getContractCategory());
        if (contracts == null) {
            contracts = new HashSet<String>();
            ccatContracts.put(mapping.getContractCategory(), contracts);
        }
        contracts.addAll(mapping.getContracts());
    }

    /**
     * Adds the specified user to the specified trader account group
     */
    public synchronized void addTraderAccountGroupUserPair(final String group, final String user) {
        // Creates the group's user set on first use.
        mapped = false;
        Set<String> users = tagUsers.get(group);
        if (users == null) {
            users = new HashSet<String>();
            tagUsers.put(group, users);
        }

        users.add(user);
    }

    /**
     * Removes the given user from a given trader account group
     * 
     * @param group
     * @param user
     */
    public synchronized void deleteTraderAccountGroupUserPair(final String group, final String user) {
        // Deleting from an unknown group changes nothing but still forces a remap.
        mapped = false;
        final Set<String> users = tagUsers.get(group);
        if (users != null) {
            users.remove(user);
        }
    }

    /**
     * Adds the specified trader account to the specified trader account group
     */
    public synchronized void addTraderAccountGroupTraderAccountPair(final String group, final String traderAccount) {
        mapped = false;
        Set<String> traderAccounts = tagTraderAccounts.get(group);
        if (traderAccounts == null) {
            traderAccounts = new HashSet<String>();
            tagTraderAccounts.put(group, traderAccounts);
        }

        traderAccounts.add(traderAccount);
    }

    /**
     * Removes the given trader account from a given trader account group
     * 
     * @param group
     * @param traderAccount
     */
    public synchronized void deleteTraderAccountGroupTraderAccountPair(final String group, final String traderAccount) {
        // As with users, an unknown group is ignored, yet the next read still remaps.
        mapped = false;
        final Set<String> traderAccounts = tagTraderAccounts.get(group);
        if (traderAccounts != null) {
            traderAccounts.remove(traderAccount);
        }
    }

    private String getOrderTypeConfigKey(final String exchange, final String orderTypeId, final String userName) {
        String key = "";
        // For EX1, 7 and u1 the key is EX1/7/u1. If any part is null, no parts are joined.
        if ((exchange != null) && (orderTypeId != null) && (userName != null)) {
            key = exchange;
            key += "/";
            key += orderTypeId;
            key += "/";
            key += userName;
        }
        return key;
    }

    /**
     * Add or replace an ordertype Configuration entry
     */
    public synchronized void addOrderTypeConfig(final String exchange, final String orderTypeId, final String userName,
                                                final boolean enabled) {
        // Null parts are ignored without error, and an existing entry with the same key is
        // overwritten.
        if ((exchange != null) && (orderTypeId != null) && (userName != null)) {
            final String key = getOrderTypeConfigKey(exchange, orderTypeId, userName);
            orderTypeConfig.put(key, enabled);
        }
    }

    /**
     * Remove an ordertype Configuration entry
     */
    public synchronized void deleteOrderTypeConfig(final String exchange, final String orderTypeId, final String userName) {
        // Removes only the exact key, so wildcard entries covering this combination stay in force.
        if ((exchange != null) && (orderTypeId != null) && (userName != null)) {
            final String key = getOrderTypeConfigKey(exchange, orderTypeId, userName);
            orderTypeConfig.remove(key);
        }
    }

    private boolean mdContractUserMapped(final String user, final String exchange, final String contract) {
        // Null or blank input counts as mapped. Otherwise the user must hold the entry
        // exchange|contract.
        if ((user == null) || (user.length() <= 0) || (exchange == null) || (exchange.length() <= 0) || (contract == null)
            || (contract.length() <= 0)) {
            return true;
        }
        ensureMapped();
        final Set<String> contracts = userToMDContractMap.get(user);
        return (contracts != null && contracts.contains(exchange + "|" + contract));
    }

    /**
     * Builds [user, params...]; with no params the key is just [user].
     */
    private List<String> getSubjectKey(final String user, final String... params) {
        final List<String> key = new ArrayList<String>();
        key.add(user);
        key.addAll(Arrays.asList(params));
        return key;
    }

    /**
     * @param userName
     *            if not null and not 0 length, getTraderAccounts will return a
     *            list of all tradeAccountsToUser value sets which include the
     *            given user name
     * @return a set of all Trador Accounts permissed for the user
     */
    public synchronized Set<String> getTraderAccounts(final String userName) {
        // A TreeSet returns the accounts in sorted order.
        final Set<String> traderAccounts = new TreeSet<>();
        ensureMapped();

        for (final String traderAccount : traderAccountToUserMap.keySet()) {
            // A null or blank user name returns every account in the derived map, including
            // accounts whose groups have no users.
            if (userName == null || userName.trim().length() == 0
                || traderAccountToUserMap.get(traderAccount).contains(userName)) {
                traderAccounts.add(traderAccount);
            }
        }
        return traderAccounts;
    }

    /**
     * Returns true if the specified action is permitted for the specified user
     */
    public synchronized boolean isPermitted(final String user,
                               final AccessSubject subject,
                               final AccessAction action,
                               final String... params) {
        // Null or empty users are allowed without any check.
        boolean result = true;

        if (user != null && user.length() > 0) {
            ensureMapped();

            switch (action) {
                case MARKET_DATA:
                    // Market data skips the permission maps and the config switch, and only user
                    // attributes decide.
                    result = checkUserAttributes(user, subject, action, params);
                    break;
                default:
                    // When the config disables checks, every action other than market data is
                    // allowed.
                    if (Config.allowPermissionCheck()) {
                        if (subject == AccessSubject.ORDER_TYPE) {
                            // Order type checks read params[0] as the exchange and params[1] as
                            // the order type id, so at least two params are needed.
                            result = isOrderTypePermitted(params[0], params[1], user);
                        } else {
                            // A key with no entry, or one built from a different number of params
                            // than the stored key, is denied.
                            final Set<AccessAction> perm = permissions.get(subject).get(getSubjectKey(user, params));
                            result = perm != null && perm.contains(action);
                        }
                    }
                    break;
            }
        }
        return result;
    }

    private boolean isOrderTypePermitted(final String exchange, final String orderTypeId, final String userName) {

        // Null arguments skip every lookup and deny the order type.
        if (exchange != null && orderTypeId != null && userName != null) {
            String key = getOrderTypeConfigKey(exchange, orderTypeId, userName);
            Boolean result = orderTypeConfig.get(key);

            /* check for wild card*/
            if (result == null) {
                // Lookup falls back from most to least specific: exact, then any user, then any
                // order type and user, then all wildcards. For EX1, 7 and u1 with only EX1/#/#
                // stored, the third lookup decides.
                key = getOrderTypeConfigKey(exchange, orderTypeId, "#");
                result = orderTypeConfig.get(key);
            }
            if (result == null) {
                key = getOrderTypeConfigKey(exchange, "#", "#");
                result = orderTypeConfig.get(key);
            }
            if (result == null) {
                key = getOrderTypeConfigKey("#", "#", "#");
                result = orderTypeConfig.get(key);
            }
            if (LOGGER.isEnabledFor(Level.DEBUG)) {
                LOGGER.log(Level.DEBUG, "isOrderTypePermitted: Exchange=" + exchange + " orderTyeId=" + orderTypeId
                        + " userName=" + userName
                        + " OrderTypeConfig=" + orderTypeConfig + " Result=" + result);
            }
            // If no level matches, the order type is allowed.
            return (result == null ? true : result.booleanValue());

        }
        return false;
    }

    /**
     * Removes all mappings.
     */
    public synchronized void clear() {
        // The derived maps are emptied along with the sources, so they match whether or not the
        // flags later trigger a remap.
        tagUsers.clear();
        tagTraderAccounts.clear();
        traderAccountToUserMap.clear();
        ccatContracts.clear();
        ccatTraderAccounts.clear();
        userToMDContractMap.clear();
        orderTypeConfig.clear();
        for (final AccessSubject accessSubject : permissions.keySet()) {
            permissions.get(accessSubject).clear();
        }
    }
}
