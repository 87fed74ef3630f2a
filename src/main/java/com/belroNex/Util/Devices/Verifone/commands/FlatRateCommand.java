/*
 * Builds an "F" command that carries a flat amount to two decimals. For example, 12.5 becomes
 * <Amount>12.50</Amount>.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class FlatRateCommand extends VerifoneCommand {

  public FlatRateCommand(double amount) {
    super("F", String.format("<Amount>%.2f</Amount>", amount));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
