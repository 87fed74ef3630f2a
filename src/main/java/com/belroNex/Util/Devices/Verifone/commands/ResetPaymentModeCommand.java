/*
 * Builds the "RP" command, which has no payload and reports true from willWaitConfirmation.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class ResetPaymentModeCommand extends VerifoneCommand {

  public ResetPaymentModeCommand() {
    super("RP");
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
