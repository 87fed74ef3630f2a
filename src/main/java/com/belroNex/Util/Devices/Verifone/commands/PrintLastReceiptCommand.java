package com.belroNex.Util.Devices.Verifone.commands;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;

public class PrintLastReceiptCommand extends VerifoneCommand {

  public PrintLastReceiptCommand() {
    // The payload is fixed, and LastR is always 1.
    super("PR", "<LastR>1</LastR>");
  }

  @Override
  public boolean willWaitConfirmation() {
    return true;
  }
}
