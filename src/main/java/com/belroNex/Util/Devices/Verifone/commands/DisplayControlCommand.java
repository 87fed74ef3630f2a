/*
 * Builds a "DC" command that sends a display status as the enum constant's ordinal.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;
import com.belroNex.Util.Devices.Verifone.commands.enums.Display;

public class DisplayControlCommand extends VerifoneCommand {

  private static String getData(Display status) {
    // ordinal() follows declaration order, so reordering or inserting Display constants changes
    // the number sent.
    return String.format("<Status>%d</Status>", status.ordinal());
  }

  public DisplayControlCommand(Display status) {
    super("DC", getData(status));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
