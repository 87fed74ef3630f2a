/*
 * Builds an "E" command that lists every booking extra with a positive value as numbered label and
 * value pairs: L1/V1, L2/V2 and so on.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class DetailedExtrasCommand extends VerifoneCommand {

  private static String getData(BookingExtra[] extras) {
    String data = "";
    int counter = 1;
    for (BookingExtra bookingExtra : extras) {
      if(bookingExtra.getValue()>0) {
        // The counter advances only for extras that are included, so the numbering has no gaps.
        // For values 0 and 3.5, only the second extra is sent, as L1 with V1 set to 3.50.
        data += String.format("<L%1$d>%2$s</L%1$d><V%1$d>%3$.2f</V%1$d>", counter++, bookingExtra.getName(), bookingExtra.getValue());
      }
    }
    return data;
  }

  public DetailedExtrasCommand(BookingExtra[] extras) {
    super("E", getData(extras));
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
