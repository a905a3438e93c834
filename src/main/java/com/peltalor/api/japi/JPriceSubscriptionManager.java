/*
 * Gives price-subscription callers access to one Session: it resolves codes to priceable tradables
 * and reports the session description and user. It also posts exchange messages to the global
 * message handler on the Swing event thread.
 */
package com.peltalor.api.japi;

import com.peltalor.api.PriceSubscriptionManager;
import com.peltalor.api.Priceable;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.util.MessageHandler;

import javax.swing.SwingUtilities;

public class JPriceSubscriptionManager implements PriceSubscriptionManager {

  private Session session;

  public JPriceSubscriptionManager(Session session) {
    this.session = session;
  }

  /**
   * Returns null when the code is unknown or its tradable is not Priceable.
   */
  public Priceable getPriceable(String code) {
    Priceable prc = null;
    Tradable trb = session.getRefDataManager().getTradableFromCode(code);
    if (trb instanceof Priceable) {
      prc = (Priceable)trb;
    }
    return prc;
  }

  public String getApiVersion() {
      return session.getSessionDescription();
  }

  public String getApiUser() {
      return session.getUserID();
  }

  public void handleExchangeMessage(final String exchange, final String text) {
    final JExchangeMessage message = new JExchangeMessage(exchange, text);
    // The message is built on the calling thread, but it is added to the handler later on the
    // Swing event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        MessageHandler.getMessageHandler().addMessage(message);
      }
    });
  }

  public Session getCurrentSession() {
    return session;
  }
}
