package com.peltalor.stas;

/**
 * Response received at login indicating failure.
 *
 */
public class LoginFailed extends AbstractStasObject {

  /**
   * Gets the message handler for this message.
   */
  public static final MessageHandler<LoginFailed> MESSAGE_HANDLER =
    new DefaultMessageHandler<>(LoginFailed.class, null, "3626");

  public LoginFailed() {
    super("3626");
  }

  /**
   * Gets the reason why this message was sent.
   *
   * @return the reason
   */
  public String getReason() {
    // The free-text reason comes from "Txt".
    return this.getValue("Txt");
  }

  /**
   * Gets the error status of this message.
   *
   * @return the status.
   */
  public int getErrorStatus() {
    // Returns 0 when the message carries no "Sts" value.
    return this.getIntValue("Sts", 0);
  }

  public String getUserName() {
     return this.getValue("Usr");
  }
}
