/*
 * Builds the "V" command, which has no payload and reports true from willWaitConfirmation.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class VoidLastCardTransactionCommand extends VerifoneCommand {

  public VoidLastCardTransactionCommand() {
    super("V");
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
