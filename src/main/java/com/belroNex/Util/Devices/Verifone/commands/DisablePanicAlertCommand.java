/*
 * Builds the "0" command, which has no payload and reports false from willWaitConfirmation.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class DisablePanicAlertCommand extends VerifoneCommand {

  public DisablePanicAlertCommand() {
    super("0");
  }

  @Override
  public boolean willWaitConfirmation() {
    return false;
  }
}
