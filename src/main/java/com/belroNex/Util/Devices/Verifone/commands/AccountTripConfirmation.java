/*
 * Builds an "AC" command that confirms an account trip. The payload flags whether an account
 * number was given, keeps only its tail, adds the approval code and encodes whether a signature is
 * required.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class AccountTripConfirmation extends VerifoneCommand {

  private static String getData(String accountNum, String approvalCode, boolean signatureRequired) {
    // Keeps at most the last four characters, so "123456789" becomes "6789". A shorter number is
    // kept whole because the start index clamps at 0.
    String formattedAccountNum = (accountNum == null) ? "" : accountNum.substring(Math.max(accountNum.length() - 4, 0));
    String formattedApprovalCode = (approvalCode == null) ? "" : approvalCode;
    // ON is 0 only for a null account number; an empty string still gives 1. A required signature
    // is sent as 2, not 1.
    return String.format("<ON>%d</ON><ACC_NUM>%s</ACC_NUM><APP_CODE>%s</APP_CODE><SIG>%d</SIG>", (accountNum == null) ? 0 : 1, formattedAccountNum, formattedApprovalCode, (signatureRequired) ? 2 : 0);
  }

  public AccountTripConfirmation(String accountNum, String approvalCode, boolean signatureRequired) {
    super("AC", getData(accountNum, approvalCode, signatureRequired));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
