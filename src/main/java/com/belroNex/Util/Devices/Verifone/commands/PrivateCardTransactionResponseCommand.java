/*
 * Builds a "PCT" reply for a private card transaction with echo number, activation code, approval
 * code and amount. getBalance decides what fills the Balance element.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class PrivateCardTransactionResponseCommand extends VerifoneCommand {

  private static String getData(int echoNumber, int activationCode, String appCode, double amount, double balance, int displaySaleResult) {
    // A null appCode is written as the text "null" by %s.
    return String.format("<EchoNum>%d</EchoNum><ActCode>%d</ActCode><AppCode>%s</AppCode><Amount>%.2f</Amount>%s", echoNumber, activationCode, appCode, amount, getBalance(balance, displaySaleResult));
  }

  private static String getBalance(double balance, int displaySaleResult) {
    // A positive balance is sent as money, so 4.2 gives $4.20. A zero or negative balance sends
    // the displaySaleResult integer instead: balance 0 with result 3 gives <Balance>3</Balance>.
    if (balance > 0) {
      return String.format("<Balance>$%.2f</Balance>", balance);
    } else {
      return String.format("<Balance>%d</Balance>", displaySaleResult);
    }
  }

  public PrivateCardTransactionResponseCommand(int echoNumber, int activationCode, String appCode, double amount, double balance, int displaySaleResult) {
    super("PCT", getData(echoNumber, activationCode, appCode, amount, balance, displaySaleResult));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
