/*
 * Builds the "O" acknowledgement command, which carries no payload and reports false from
 * willWaitConfirmation.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class AckCommand extends VerifoneCommand {

  public AckCommand() {
    super("O");
  }

  @Override
  public boolean willWaitConfirmation() {
    return false;
  }
}
