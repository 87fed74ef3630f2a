package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class NackCommand extends VerifoneCommand {

  public NackCommand() {
    super("Y");
  }

  /**
   * No confirmation is awaited for this code, as with AckCommand.
   */
  @Override
  public boolean willWaitConfirmation() {
    return false;
  }
}
