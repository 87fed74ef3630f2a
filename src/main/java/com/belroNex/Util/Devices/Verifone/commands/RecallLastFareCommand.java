/*
 * Builds the "R" command, which has no payload and reports true from willWaitConfirmation.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class RecallLastFareCommand extends VerifoneCommand {

  public RecallLastFareCommand() {
    super("R");
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
