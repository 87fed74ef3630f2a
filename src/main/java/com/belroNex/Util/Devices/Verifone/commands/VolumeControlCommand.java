/*
 * Builds a "VC" command that sends a volume level as the enum constant's ordinal.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;
import com.belroNex.Util.Devices.Verifone.commands.enums.Volume;

public class VolumeControlCommand extends VerifoneCommand {

  private static String getData(Volume level) {
    // ordinal() follows declaration order, so reordering or inserting Volume constants changes the
    // number sent.
    return String.format("<Level>%d</Level>", level.ordinal());
  }

  public VolumeControlCommand(Volume level) {
    super("VC", getData(level));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
