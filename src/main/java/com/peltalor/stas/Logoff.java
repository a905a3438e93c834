package com.peltalor.stas;

/**
 * Logs off from STAS.
 *
 */
public class Logoff extends AbstractStasObject {
  public Logoff(String userName) {
    // Only the user name is sent with the logoff.
    super("3363");
    this.setValue("Usr", userName);
  }
}
