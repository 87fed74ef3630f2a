/*
 * Builds a "Q" command that lists each question as a numbered element (Q1, Q2 and so on), followed
 * by a Sign flag of Y or N.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class RequestAccountCommand extends VerifoneCommand {

  private static String getData(boolean signatureRequired, String[] question) {
    String questionData = "";
    // A null or empty question array yields only the Sign element, for example <Sign>N</Sign>.
    if (question != null && question != null && question.length > 0) {
      int counter = 1;
      for (String q : question) {
        // The numbering starts at 1 and follows array order.
        questionData += String.format("<Q%1$d>%2$s</Q%1$d>", counter++, q);
      }
    }
    return String.format("%s<Sign>%s</Sign>", questionData, signatureRequired ? "Y" : "N");
  }

  public RequestAccountCommand(boolean signatureRequired, String[] question) {
    super("Q", getData(signatureRequired, question));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
