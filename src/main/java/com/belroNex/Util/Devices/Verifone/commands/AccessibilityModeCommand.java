/*
 * Builds an "AM" command whose payload sets the accessibility mode: Mode is 1 when enabled and 0
 * when disabled. willWaitConfirmation reports true.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class AccessibilityModeCommand extends VerifoneCommand {

  private static String getCommandData(boolean accessibilityModeEnabled) {
    return String.format("<Mode>%d</Mode>", accessibilityModeEnabled ? 1 : 0);
  }

  public AccessibilityModeCommand(boolean accessibilityModeEnabled) {
    super("AM", getCommandData(accessibilityModeEnabled));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
