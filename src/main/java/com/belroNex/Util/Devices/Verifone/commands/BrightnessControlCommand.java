/*
 * Builds a "BC" command that sends a brightness level as the enum constant's ordinal.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;
import com.belroNex.Util.Devices.Verifone.commands.enums.Brightness;

public class BrightnessControlCommand extends VerifoneCommand {

  private static String getData(Brightness level) {
    // ordinal() follows declaration order, so reordering or inserting Brightness constants changes
    // the number sent.
    return String.format("<Level>%d</Level>", level.ordinal());
  }

  public BrightnessControlCommand(Brightness level) {
    super("BC", getData(level));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
