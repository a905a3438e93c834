/*
 * A read-only rating record whose only field is its name. Its handler accepts a single message id
 * and uses that rating name as each message's destination id.
 */
package com.peltalor.stas;

import org.apache.log4j.Logger;

public class StasRating extends AbstractStasObject {

  public StasRating() {
    super("3670");
  }

  public String getRatingName() {
    return getValue("Rat");
  }

  public static final MessageHandler MESSAGE_HANDLER = new RatingHandler();

  private static Logger logger = Logger.getLogger(StasRating.class);

  private static class RatingHandler extends AbstractMessageHandler<StasRating> {
    protected Class<StasRating> getDestinationClass() {
      return StasRating.class;
    }
    public String getMessageId() {
      return "3670";
    }

    /**
     * Routes by the same "Rat" field that getRatingName reads.
     */
    public String getDestinationId(StasMessage message) {
      return message.getValue("Rat");
    }

  }

}
