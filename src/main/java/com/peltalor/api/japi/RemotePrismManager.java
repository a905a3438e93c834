/*
 * Manages PRISM strategies for a session by turning PrismSpecification objects into create, amend
 * and delete template messages sent through JSession; it does no local synthetic order handling.
 * Each call looks up the PRISM exchange from the session's reference data rather than caching it,
 * and the strategies found there serve lookups by code. Creation and removal push audit entries
 * built from resource bundle text. Template status reports are passed to registered listeners in
 * the order they were added.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.PricingValue;
import com.peltalor.api.PrismManager;
import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.SyntheticOrderManager;
import com.peltalor.api.Tradable;
import com.peltalor.api.prism.PrismTemplateStatusListener;
import com.peltalor.api.prism.util.PrismAuditWriter;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.PrismLeg;
import com.peltalor.stas.PrismTemplate;
import com.peltalor.stas.PrismTemplateAmend;
import com.peltalor.stas.PrismTemplateCreate;
import com.peltalor.stas.PrismTemplateDelete;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

class RemotePrismManager implements PrismManager {

  /** The logging framework */
  private static final Logger logger = Logger.getLogger( RemotePrismManager.class );

  private JSession session;

  private PrismExchange prismExchange;

  /** The status report listeners */
  private List< PrismTemplateStatusListener > prismStatusListeners =
          new ArrayList< PrismTemplateStatusListener >();

  /** ResourceBundle for the API side resource file */
  protected static ResourceBundle bundle =
          ResourceBundle.getBundle( "com.peltalor.api.prism.prism" );

  RemotePrismManager( JSession session ) {

    this.session = session;
    // Sets a static flag, so auditing stays enabled for every PrismAuditWriter user from the first
    // manager constructed onward.
    PrismAuditWriter.PRISM_AUDITING_ENABLED = true;

  }

  @Override
  public JExchange getExchange() {

    return (JExchange)session.getRefDataManager().getExchange( "PRISM" );
  }

  public ListModel getTradables() {

    Exchange pex = session.getRefDataManager().getExchange( "PRISM" );
    // Returns null, not an empty model, when reference data has no PRISM exchange.
    if( pex != null )
      return pex.getTradables();
    return null;
  }

  public SyntheticOrderManager getSyntheticOrderManager() {

    return null;
  }

  @Override
  public PrismStrategy createTradable( PrismSpecification spec ) {

    PrismTemplateCreate template = new PrismTemplateCreate();
    populatePrismTemplate( template, spec );
    // The template is sent before the local strategy object is built, so the message goes out even
    // if building or auditing the strategy afterwards fails.
    session.sendMessage( template );

    // Built from the same template that was sent, under the commodity named by the spec's group;
    // the audit entries below read the code, display name and flags from this object.
    RemotePrismStrategy rps =
            new RemotePrismStrategy( (JCommodity)session.getRefDataManager()
                    .getExchange( "PRISM" ).getCommodity( spec.getGroup() ), template );

    // Log for audit writer
    PrismAuditWriter.push( new String[] { rps.getCode(), rps.getFullDisplayName(),
        bundle.getString( "CLIENTPRISMMANAGER_ADDING_PRISM_STRATEGY" ) + "\n"
                + rps.getCopyOfSpecification().getXMLString() } );

    // If applicable audit shadow-on-fill
    if( rps.getShadowOnFill() ) {
      PrismAuditWriter.push( new String[] { rps.getCode(), rps.getFullDisplayName(),
          bundle.getString( "CLIENTPRISMMANAGER_ADDING_PRISM_STRATEGY_SHADOW_ON_FILL" ) } );
    }

    // If applicable audit illiquid market management
    if( rps.getIlliquidManagement() ) {

      PrismAuditWriter
              .push( new String[] { rps.getCode(),
                  rps.getFullDisplayName(),
                  bundle.getString( "CLIENTPRISMMANAGER_ILLIQUID_MARKET_MANAGEMENT" ) } );

    }

    // Return the prism strategy
    return rps;
  }

  @Override
  public PrismStrategy modifyTradable( PrismStrategy tradable, PrismSpecification newSpec ) {

    // Builds and sends the amend message and gives a local strategy object; nothing is audited
    // here.
    PrismTemplateAmend template = new PrismTemplateAmend();
    populatePrismTemplate( template, newSpec );
    session.sendMessage( template );
    // Built from the amend template under the commodity of the new spec's group, so a changed
    // group places the returned strategy under a different commodity.
    return new RemotePrismStrategy( (JCommodity)session.getRefDataManager()
            .getExchange( "PRISM" ).getCommodity( newSpec.getGroup() ), template );
  }

  @Override
  public void removeTradable( PrismStrategy tradable ) {

    // A null tradable only logs a warning; no delete message or audit entry is produced.
    if( tradable == null ) {
      logger.warn( "Attempt to delete a Prism Template failed due to null tradable." );
      return;
    }
    PrismTemplateDelete ptDel = new PrismTemplateDelete();
    ptDel.setExchange( tradable.getExchange().getName() );
    ptDel.setGroup( tradable.getCommodity().getName() );
    ptDel.setTemplateName( tradable.getName() );
    ptDel.setUser( session.getUserID() );

    session.sendMessage( ptDel );

    // Unlike the create entry, the label and the XML specification are separated by a tab rather
    // than a newline.
    PrismAuditWriter.push( new String[] { tradable.getCode(),
        tradable.getFullDisplayName(),
        bundle.getString( "CLIENTPRISMMANAGER_REMOVING_PRISM_STRATEGY" ) + "\t"
                + tradable.getCopyOfSpecification().getXMLString() } );

    logger.warn( "Sent request to delete Prism Template " + tradable.getCode() );
  }

  public void stop( Order order ) throws OrderException {

  }

  public List< String > getGroups() {

    // Stays null when the PRISM exchange is absent, so callers must tell that case apart from an
    // empty list.
    List< String > groups = null;
    JExchange exchange = getExchange();
    if( exchange != null ) {

      groups = exchange.getCommodityMapValues();

    }

    return groups;
  }

  @Override
  public PrismStrategy getTradableFromCode( String code ) {

    JExchange pex = (JExchange)session.getRefDataManager().getExchange( "PRISM" );
    if( pex != null ) {

      ListModel cml = pex.getCommodities();
      // Scans every commodity and every PRISM strategy under it and returns the first whose code
      // equals the given one. The cost grows with the total number of strategies, and null is
      // returned when nothing matches or the exchange is absent.
      for( int i = 0; i < cml.getSize(); ++i ) {
        Commodity c = (Commodity)cml.getElementAt( i );
        if( c != null ) {
          ListModel trl = c.getTradables( Tradable.Type.PRISM_STRATEGY );
          for( int j = 0; j < trl.getSize(); ++j ) {
            PrismStrategy ps = (PrismStrategy)trl.getElementAt( j );
            if( ps != null ) {
              if( code.equals( ps.getCode() ) ) {
                return ps;
              }
            }
          }
        }
      }

    }

    return null;

  }

  public void addToOrderManager( OrderManager om ) {

  }

  public boolean isClientSidePrismManager() {

    return false;
  }

  @Override
  public void notifyPrismTemplateStatus( String exchange, String group, String name,
          int result ) {

    // Listeners are called on the calling thread in registration order; adding or removing a
    // listener from inside statusUpdate can make this ArrayList iteration fail with
    // ConcurrentModificationException.
    for( PrismTemplateStatusListener l : prismStatusListeners )
      l.statusUpdate( exchange, group, name, result );
  }

  public void addPrismTemplateStatusListener( PrismTemplateStatusListener l ) {

    // Duplicates are not checked, so a listener added twice is notified twice and needs two
    // removals.
    prismStatusListeners.add( l );
  }

  public void removePrismTemplateStatusListener( PrismTemplateStatusListener l ) {

    prismStatusListeners.remove( l );
  }

  private PrismLeg translateLeg( PrismStrategyLeg leg ) {

    PrismLeg pLeg = new PrismLeg();
    pLeg.setPrincipal( leg.isPrincipal() );
    pLeg.setExchange( leg.getTradable().getExchange().getName() );
    pLeg.setCommodity( leg.getTradable().getCommodity().getName() );
    pLeg.setContractDate( leg.getTradable().getDate() );
    // Any value other than BUY is sent as SELL.
    pLeg.setSide( (leg.getBuySell() == BuySell.BUY
            ? OrderSide.BUY
            : OrderSide.SELL) );
    pLeg.setVolumeRatio( leg.getVolumeRatio() );
    pLeg.setPriceRatio( leg.getPriceRatio() );
    pLeg.setLegOrderType( leg.getOrderType() );
    pLeg.setVolumeProtection( leg.getVolumeProtection() );
    pLeg.setUseImplied( leg.getUsesImplied() );
    pLeg.setOffsetTicks( leg.getOffsetTicks() );

    pLeg.setHotZoneRecalc( leg.getHotZoneRecalc() );
    pLeg.setColdZoneRecalc( leg.getColdZoneRecalc() );
    // The rounding preference is sent as the enum constant's name.
    pLeg.setRounding( leg.getRoundingPreference().name() );
    pLeg.setLegNumber( leg.getLegNumber() );
    // The trader account is optional; when it is null the leg's account is left unset.
    if( leg.getTraderAccount() != null ) {
      pLeg.setTraderAccount( leg.getTraderAccount().getName() );

    }

    return pLeg;
  }

  private void populatePrismTemplate( PrismTemplate template, PrismSpecification spec ) {

    // Requires the PRISM exchange to be present in reference data, since its name is read
    // directly.
    template.setExchange( session.getRefDataManager().getExchange( "PRISM" ).getName() );
    template.setGroup( spec.getGroup() );
    template.setTemplateName( spec.getName() );
    template.setNumberOfLegs( spec.getNumberOfLegs() );
    template.setPricingValue( PricingValue.formatPricingValue( spec.getPricingValue() ) );
    template.setHotZoneSize( spec.getHotZoneSize() );
    template.setColor( spec.getColour() );
    template.setDepthLevel( spec.getDepthLevel() );
    template.setSettlementUsed( spec.isSettlementUsed() );

    // Principal legs are added before shadow legs, so the message lists every principal leg first,
    // whatever their leg numbers.
    for( PrismStrategyLeg leg : spec.getPrincipalLegs() ) {

      template.addPrismLeg( translateLeg( leg ) );

    }
    for( PrismStrategyLeg leg : spec.getShadowLegs() ) {

      template.addPrismLeg( translateLeg( leg ) );

    }

    template.setShadowOnFill( spec.getShadowOnFill() );
    // The illiquid management flag is carried in the template's volume tracker field.
    template.setVolumeTracker( spec.getIlliquidManagement() );

    template.setPublic( spec.isPublic() );
    template.setUser( spec.getUser() );
  }

}
