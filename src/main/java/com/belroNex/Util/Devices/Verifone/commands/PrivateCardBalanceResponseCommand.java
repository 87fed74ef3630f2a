/*
 * Builds a "PCB" reply to a private card balance query. It echoes the echo number and activation
 * code and sends the balance.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class PrivateCardBalanceResponseCommand extends VerifoneCommand {

  private static String getData(int echoNumber, int activationCode, double balance) {
    // The balance gets a literal dollar sign before two decimals, so 7.5 becomes $7.50.
    return String.format("<EchoNum>%d</EchoNum><ActCode>%d</ActCode><Balance>$%.2f</Balance>", echoNumber, activationCode, balance);
  }

  public PrivateCardBalanceResponseCommand(int echoNumber, int activationCode, double balance) {
    super("PCB", getData(echoNumber, activationCode, balance));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
