/*
 * Represents one leg of a strategy decoded from STAS Externals, holding volume ratio, delta, raw
 * price and buy/sell side until link resolves the leg's tradable from a key map. create chooses a
 * subclass with a separate price ratio when one is supplied; otherwise the price ratio equals the
 * volume ratio. The side comes from the externals, or from the sign of the default ratio.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Price;
import com.peltalor.api.StrategyLeg;
import com.peltalor.stas.Externals;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of Strategy Leg for an exchange 
 */
public class JStrategyLeg implements StrategyLeg
{
  private static Logger logger = Logger.getLogger(JStrategyLeg.class);
  
  private Externals externals;
  private int ratio;
  private JTradable tradable;
  private int delta;
  private String price;
  private BuySell buySell;

  /**
   * The ratio is always stored as an absolute value, so the side has to come from elsewhere; the
   * side is set here only when the externals state one.
   */
  private JStrategyLeg(Externals externals, int defaultRatio, boolean legRatioAvailable) {
    this.externals = externals;
    this.price = externals.getPrice();
    this.delta = externals.getDelta();
    if (legRatioAvailable) {
      ratio = Math.abs(externals.getLegRatio());
    } else {
      ratio = Math.abs(defaultRatio);
    }
    
    if(externals.getBuySell() != Externals.LegSide.UNKNOWN) {
        buySell = externals.getBuySell() == Externals.LegSide.BUY_SIDE ? BuySell.BUY : BuySell.SELL;
    }
  }
  
  /**
   * Needs link to have found a tradable first, because the raw price is parsed with that
   * tradable's price format.
   */
  public Price getPrice() {
    return getTradable().getPriceFormat().getPriceFor(price);
  }
  
  @Override
  public JTradable getTradable() {
    return tradable;
  }
  
  @Override
  public int getVolumeRatio() {
    return ratio;
  }
  
  public double getPriceRatio() {
    return ratio;
  }
  
  void setBuySell(BuySell buySell) {
    this.buySell = buySell;
  }

  @Override
  public BuySell getBuySell() {
    // Falls back to the externals only while no side is set; create always sets one, so this path
    // is not reached for legs built by create.
    if (buySell == null) {
      if (externals.getBuySell() == Externals.LegSide.BUY_SIDE) {
        buySell = BuySell.BUY;
      } else if (externals.getBuySell() == Externals.LegSide.SELL_SIDE) {
        buySell = BuySell.SELL;
      }
    }
    return buySell;
  }

  @Override
  public int getDelta() {
    // Integer division of the stored value, so 250 gives 25 and 7 gives 0.
    return delta / 10;
  }

  public String getRawPrice() {
    return price;
  }

  /**
   * Tries the primary ext key, then the alias key. If neither matches, the tradable stays null and
   * the leg is only logged.
   */
  public void link(Map<String, JTradable> extContractMap) {
    if (externals != null) {
      tradable = extContractMap.get(JTradable.getExtKey(externals, true));
 
      // Alias support: fall back to the alternative ext key
      if(tradable == null) {
        tradable = extContractMap.get(JTradable.getExtKey(externals, true, true));
      }
      if(tradable == null) {
        logger.info("Failed to link strategy leg: " + externals);
      }
    }
  }

  public static JStrategyLeg create(Externals e, Double priceRatio, int defaultRatio,
                                    boolean legRatioAvailable) {
    JStrategyLeg result;
    if (priceRatio == null) {
      result = new JStrategyLeg(e, defaultRatio, legRatioAvailable);
    } else {
      result = new StrategyLegWithPriceRatio(e, priceRatio, defaultRatio, legRatioAvailable);
    }
    // When no leg ratio is available, the default ratio's sign overrides any side from the
    // externals; a negative default ratio gives SELL.
    if (!legRatioAvailable
        || result.getBuySell() == null
        ) {
      if (defaultRatio < 0) {
        result.setBuySell(BuySell.SELL);
      } else {
        result.setBuySell(BuySell.BUY);
      }
    }
    return result;
  }

  /**
   * @return the externals of this leg
   */
  public Externals getExternals() {
    return externals;
  }
  
  public void setExternals(Externals externals) {
    this.externals = externals;
  }

  /**
   * Keeps a fractional price ratio alongside the integer volume ratio inherited from the parent.
   */
  private static class StrategyLegWithPriceRatio extends JStrategyLeg {

    private double priceRatio;
    
    private StrategyLegWithPriceRatio(Externals externals, double priceRatio, int defaultRatio,
                                      boolean legRatioAvailable) {
      super(externals, defaultRatio, legRatioAvailable);
      this.priceRatio = priceRatio;
    }
    
    @Override
    public double getPriceRatio() {
      return priceRatio;
    }
    
  }

}
