package com.peltalor.api.common;

import com.peltalor.api.Session;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.ExternalIDMgr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Builds the descriptive names of tradables that have no name of their own, such as strategies
 * and cash contracts. Words come from the resource bundle api_common_resources, keyed by the
 * tradable type ("Cash", "Strategy") or by the name of the strategy type (e.g. "CALENDAR", the
 * names the externals configuration uses); a missing key falls back to a readable form of the
 * key, e.g. "Call Spread" for "CALL_SPREAD".
 */
public final class NameGenerator {

    private static final Logger logger = Logger.getLogger(NameGenerator.class);

    /**
     * Created eagerly; the class holds no per-instance state.
     */
    private static final NameGenerator INSTANCE = new NameGenerator();

    private static final String BUNDLE_NAME = "com.peltalor.api.common.api_common_resources";

    /** The names of the strategy types, by type. */
    private static final Map<Integer, String> STRATEGY_NAMES = new HashMap<Integer, String>();

    static {
        // Keys are strategy type codes; each name doubles as the bundle key, so renaming one
        // changes which text is looked up. Codes absent here, e.g. 40 or 45, are described as
        // "Strategy" plus the code.
        name(1, "CALL_BUTTERFLY"); name(2, "PUT_BUTTERFLY"); name(3, "BUTTERFLY"); name(4, "BOX");
        name(5, "BUNDLE"); name(6, "CALENDAR_PUT_BS"); name(7, "CALENDAR_CALL_BS"); name(8, "CALENDAR");
        name(9, "CALL_SPREAD"); name(10, "CALL_SPREAD_VS_PUT"); name(11, "CALL_SPREAD_VS_PUT_VS_UL");
        name(12, "CALL_SPREAD_VS_UL"); name(13, "COMBO"); name(14, "COMBO_VS_UL"); name(15, "PUT_CONDOR");
        name(16, "CALL_CONDOR"); name(17, "CONDOR"); name(18, "CONV_REV");
        name(19, "DIAGONAL_STRADDLE_SB"); name(20, "DIAGONAL_CALENDAR_CALL");
        name(21, "DIAGONAL_CALENDAR_PUT"); name(22, "GUTS"); name(23, "IRON_BUTTERFLY");
        name(24, "CALL_LADDER"); name(25, "PUT_LADDER_BSS"); name(26, "PACK");
        name(27, "PUT_LADDER_VS_UL_BBS"); name(28, "CALL_LADDER_VS_UL"); name(29, "PUT_SPREAD");
        name(30, "PUT_SPREAD_VS_CALL"); name(31, "PUT_SPREAD_VS_CALL_VS_UL"); name(32, "PUT_SPREAD_VS_UL");
        name(33, "STRADDLE"); name(34, "STRADDLE_VS_UL"); name(35, "2x3_PUT"); name(36, "STRADDLE_CAL");
        name(37, "STRADDLE_VS_STRIKE"); name(38, "STRANGLE"); name(39, "STRIP"); name(41, "2x1_CALL_BS");
        name(42, "2x1_PUT_BS"); name(43, "VOLATILITY_CALL"); name(44, "VOLATILITY_PUT"); name(47, "ICS");
        name(48, "DIAGONAL_CALENDAR_CALL_VS_UL"); name(49, "DIAGONAL_CALENDAR_PUT_VS_UL");
        name(51, "IRON_CONDOR"); name(52, "IRON_CONDOR_VS_UL"); name(54, "JELLY_ROLL");
        name(55, "IRON_BUTTERFLY_VS_UL"); name(56, "STRADDLE_CAL_VS_UL");
        name(57, "DIAGONAL_STRADDLE_CAL_VS_UL"); name(58, "GUTS_VS_UL"); name(59, "2x1_CALL_VS_UL");
        name(60, "2x1_PUT_VS_UL"); name(61, "PACK_BUTTERFLY"); name(62, "PACK_SPREAD"); name(63, "RTS");
        name(64, "SYNTHETIC_UL"); name(65, "RISK_REVERSE"); name(66, "STRIP_CALL"); name(67, "STRIP_PUT");
        name(68, "1x3_CALL"); name(69, "1x3_PUT"); name(70, "2x3_CALL"); name(71, "GENERIC");
        name(72, "CONDITIONAL_CURVE_C"); name(73, "STRADDLE_STRIP"); name(74, "CALL_DOUBLE");
        name(75, "PUT_DOUBLE"); name(76, "MONTH_VS_PACK"); name(77, "DOUBLE_BUTTERFLY");
        name(78, "BUNDLE_SPREAD"); name(79, "CALL_CAL_SPREAD_VS_UL"); name(80, "PUT_CAL_SPREAD_VS_UL");
        name(81, "STRANGLE_VS_UL"); name(82, "PUT_LADDER_VS_UL_SSB"); name(83, "GEN_VS_U");
        name(84, "COND_CURVE_VS_U_C"); name(85, "STRAD_STRIP_VS_U"); name(86, "BUTTERFLY_VS_UL");
        name(87, "BUTTERFLY_VS_UL"); name(88, "CALL_CONDOR_VS_UL"); name(89, "PUT_CONDOR_VS_UL");
        name(90, "CALL_DOUBLE_VS_U"); name(91, "PUT_DOUBLE_VS_U"); name(92, "1x3_CALL_VS_UL");
        name(93, "1x3_PUT_VS_UL"); name(94, "2x3_CALL_VS_UL"); name(95, "2x3_PUT_VS_UL");
        name(96, "STRIP_C_VS_U"); name(97, "STRIP_P_VS_U"); name(98, "CALENDAR_PUT_SB");
        name(99, "CALENDAR_CALL_SB"); name(100, "2x1_PUT_SB"); name(101, "2x1_CALL_SB");
        name(102, "CONDITIONAL_CURVE_P"); name(103, "COND_CURVE_VS_U_P");
        name(104, "PUT_CAL_SPREAD_VS_BS_UL"); name(105, "CALL_CAL_SPREAD_VS_BS_UL");
        name(106, "PUT_LADDER_SSB"); name(107, "CARRY"); name(108, "AVERAGE");
        name(109, "JELLY_ROLL_CALLPUT"); name(110, "STRADDLE_VS_STRIKE_CALLPUT");
        name(111, "DIAGONAL_STRADDLE_BS"); name(112, "IMPLIED_CRUSH_SPREAD");
        name(2000, "PUT_SKINNY_BUTTERFLY"); name(2001, "CALL_SKINNY_BUTTERFLY");
    }

    private static void name(int strategyType, String name) {
        STRATEGY_NAMES.put(strategyType, name);
    }

    private NameGenerator() {
    }

    public static NameGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * @param session the session of the tradable
     * @param tradable the tradable to describe
     * @return the description of the tradable's type: the strategy type for a strategy (e.g.
     *         "Calendar"), otherwise the tradable type (e.g. "Cash")
     */
    public String getTypeDescription(Session session, Tradable tradable) {
        if (tradable instanceof Strategy) {
            // A strategy is described by its strategy type, never by its tradable type.
            return getStrategyTypeDescription(((Strategy) tradable).getStrategyType());
        }
        // The enum constant is made readable before the lookup, so the bundle key for a constant
        // CASH is "Cash".
        return getString(readable(tradable.getType().name()));
    }

    /**
     * @return the exchange's code of the strategy type (e.g. "EF") followed by the strategy's
     *         contract date, e.g. "EF MAR24-JUN24"
     */
    public String getAbbreviatedName(Strategy strategy) {
        return getStrategyCode(strategy) + " " + strategy.getDate();
    }

    /**
     * @return the strategy type followed by the strategy's contract date, e.g.
     *         "Calendar MAR24-JUN24"
     */
    public String getShortDisplayName(Strategy strategy) {
        return getStrategyTypeDescription(strategy.getStrategyType()) + " " + strategy.getDate();
    }

    private String getStrategyTypeDescription(int strategyType) {
        String name = STRATEGY_NAMES.get(strategyType);
        if (name == null) {
            // An unlisted type gives e.g. "Strategy 45".
            return getString("Strategy") + " " + strategyType;
        }
        // The key is the constant, e.g. "CALENDAR"; without a bundle entry the text is "Calendar".
        return getString(name);
    }

    /**
     * The exchange's code of the strategy type; a type without a code gives the initials of its
     * description, e.g. "CS" for "Call Spread".
     */
    private String getStrategyCode(Strategy strategy) {
        String code = null;
        try {
            // A failed lookup is logged and handled as if the exchange had no code.
            code = ExternalIDMgr.instance().getStrategyCode(strategy.getStrategyType(), strategy.getExchange());
        } catch (IOException e) {
            logger.error("Could not look up the strategy code", e);
        }
        // An empty code or "?" counts as no code.
        if (code != null && !code.isEmpty() && !"?".equals(code)) {
            return code;
        }
        StringBuilder initials = new StringBuilder();
        // Initials follow the description, so changing a bundle text changes them; "Strategy 45"
        // gives "S4".
        for (String word : getStrategyTypeDescription(strategy.getStrategyType()).split(" ")) {
            // Doubled spaces in a bundle text produce empty words, which are skipped.
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    /**
     * @return the bundle's text for the key, or else the key in readable form
     */
    private static String getString(String key) {
        try {
            // ResourceBundle caches loaded bundles, so repeated calls do not reload the file; a
            // missing bundle also throws MissingResourceException and so also falls back.
            return getBundle().getString(key);
        } catch (MissingResourceException e) {
            // E.g. "2x1_CALL_BS" gives "2x1 Call Bs".
            return readable(key);
        }
    }

    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }

    /**
     * Turns a constant name into words, e.g. "CALL_SPREAD" into "Call Spread".
     */
    private static String readable(String constant) {
        StringBuilder sb = new StringBuilder();
        for (String word : constant.toLowerCase().split("_")) {
            // Leading, trailing or doubled underscores give empty words; skipping them avoids
            // extra spaces.
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
