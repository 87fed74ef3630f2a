/*
 * Drives a fare meter over a byte connection. Commands queued with addCommand reach
 * sendCommand(Command), which sends each command's numbered packets between a line request byte
 * and a bus release byte, and retries packets that need confirmation. Incoming frames arrive
 * through receiveCommand, which routes control bytes to processCommandInternal, while
 * processCommand decodes a two-letter name and reports state, trip data or printer results to the
 * listener. Print lines collect in a DigitaxPrinter. Acks of spooler commands and PB replies
 * schedule more print() calls on the Handler, and failed printer commands end the job as Busy.
 */
package com.belroNex.Util.Meter.Digitax;

import android.os.Handler;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.Meter.Digitax.commands.ChangeStateCommand;
import com.belroNex.Util.Meter.Digitax.commands.DisableCommand;
import com.belroNex.Util.Meter.Digitax.commands.EnableCommand;
import com.belroNex.Util.Meter.Digitax.commands.FlatRateCommand;
import com.belroNex.Util.Meter.Digitax.commands.KeyPressedCommand;
import com.belroNex.Util.Meter.Digitax.commands.LoginCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrintLastReceiptCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerDataCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerPrintCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerResetCommand;
import com.belroNex.Util.Meter.Digitax.commands.RequestMeterDataCommand;
import com.belroNex.Util.Meter.Digitax.commands.RequestMeterStatusCommand;
import com.belroNex.Util.Meter.Digitax.commands.RequestPrinterStatus;
import com.belroNex.Util.Meter.Digitax.commands.SelectTariffCommand;
import com.belroNex.Util.Meter.Digitax.commands.SetExtrasCommand;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.mMath;
import com.belroNex.Util.print.IPrintInitListener;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;

import java.io.IOException;
import java.util.List;

public class DigitaxProtocol extends ClientProtocol {

    /**
     * Gets the decoded meter state, trip data and printer results; the message handlers skip the
     * call when it is null.
     */
    private final IDigitaxCommandListener mCommandListener;
    /**
     * Shared across ST messages: from updates it in place, so a shorter message leaves later
     * fields at their earlier values. It starts with zero amounts and no trip number.
     */
    private TripInfo mTripInfo = new TripInfo.Builder().build();

    private long mGPSLastTime = 0;
    private long mGPSSystemTime = 0;
    /**
     * Collects lines from printText and lineFeed. print, startPrint and sendPrint are called as
     * the device answers, and clear drops the lines when a printer error is reported.
     */
    private DigitaxPrinter mDigitaxPrinter;
	/**
	 * Schedules the delayed print() retries; the runnables hold this protocol weakly.
	 */
	private final Handler mhandler;

    public DigitaxProtocol(IDigitaxCommandListener ICommandListener, Handler mHandler){
    	this.mhandler = mHandler;
        mCommandListener = ICommandListener;
        mDigitaxPrinter = new DigitaxPrinter(this);
    }
    
    @Override
    protected byte[] receiveCommand() throws IOException {
        // DigitaxCommand reads the frames; the control bytes it hands back go to
        // processCommandInternal through a weak reference to this protocol.
        return DigitaxCommand.receiveCommand(this, new WeakControlCommand<DigitaxProtocol>(this) {
            @Override
            public void receivedControl(byte[] bytes) {
                mParent.get().processCommandInternal(bytes);
            }
        });
    }

    /**
     * Sequence counter handed to getPackets; it starts at 0 and afterwards stays in the range 1 to
     * 7.
     */
    private byte mCurrentPackage = 0;

    @Override
    protected void sendCommand(Command ibc) throws IOException {
        Command ibcCopy;

		try {
			// Each command waits 200 ms before taking the line. An interrupt keeps the thread's
			// interrupt status and stops the send.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
        
        // The command in flight is published under mCurrentCommandLock and set back to null after
        // the last packet and any failure report.
        synchronized(mCurrentCommandLock){
            mCurrentCommand = ibc;
        	ibcCopy = ibc;
        }
        // Read once, so all packets of this command either wait for confirmation or all skip it.
        final boolean confirmation = ibcCopy.willWaitConfirmation();
        final List<byte[]> softcommands = ((DigitaxCommand) ibcCopy).getPackets(mCurrentPackage);
        boolean result = true;
        sendCommand(new byte[]{1}); //So try to get line
        for (byte[] softcommand : softcommands) {
           	// After the first failed packet the rest are skipped, but the loop still runs; with
           	// three packets where the second fails, the third is never written and result ends
           	// false.
           	if (!result || !sendPacket(confirmation, softcommand)) {
                result = false;
            }
        }
        // The release byte goes out even when a packet failed, so the line is not left held.
        sendCommand(new byte[]{4}); //Release bus
        // The counter steps once per packet as getPackets numbers them, skipping 0, so it holds
        // the last packet's number. For example, 6 plus 3 packets sends 7, 1, 2 and gives 2.
        for (int i = 0; i < softcommands.size(); i++) {
            mCurrentPackage = (byte) ((mCurrentPackage + 1) % 8);
            if (mCurrentPackage == 0) {
                mCurrentPackage = 1;
            }
        }
        // One failed packet fails the whole command; commandFailed below turns failures of printer
        // commands into a Busy report.
        if (!result) {
            commandFailed(ibcCopy);
        }
		synchronized(mCurrentCommandLock){
	        mCurrentCommand = null;
        }
    }
    
    /**
     * Makes up to getRetryTimes() attempts, 200 ms apart, and returns true once one is accepted.
     * Without confirmation the first write counts; with it, three unanswered waits take c from 3
     * to 0 and return false. An interrupted sleep is only logged and the attempt goes on.
     */
    private boolean sendPacket(boolean withConfirmation, byte[] softcommand) throws IOException {
        int c = getRetryTimes();
    	while(true){
    		try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
	        if (c > 0) {
	            // Old permits are dropped so that a confirmation left over from an earlier packet
	            // can't end this wait.
	            mSendWaitConfirmation.drainPermits();
	            sendCommand(softcommand);
	            if (!withConfirmation || waitConfirmation()) {
	            	break;
	            }
	            c--;
	            continue;
	       	}
	        break;
        }
    	return c > 0;        	
    }

    @Override
    protected void sendCommand(byte[] command) throws IOException {
    	// Logs the bytes as hex to standard output, then writes the whole array.
    	System.out.println("%%%%%%%%%%%%%%%%%%%");
    	System.out.println("SEND:"+mMath.hex(command, 0));
    	System.out.println("%%%%%%%%%%%%%%%%%%%");
        write(command, 0, command.length);
    }

    @Override
    protected void processCommand(byte[] bytes) {
    	System.out.println("COMMAND RECEIVED ##################");
    	System.out.println(mMath.hex(bytes, 0));
    	System.out.println("END COMMAND RECEIVED ##################");
        // Frames shorter than two bytes have no command name and are dropped.
        if (bytes.length < 2)
            return;

        // The frame is decoded first. The first two decoded bytes name the command and the rest is
        // the payload, so a decoded SM with payload byte 2 reports HIRED.
        bytes = DigitaxCommand.fromASCIIEncoding(bytes);

        String commandName = new String(bytes, 0, 2);

        byte[] payload = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, payload, 0, bytes.length - 2);

        // Names not listed here are ignored.
        switch (commandName) {
            case "SM":
                onStateChanged(getState(payload));
                break;
            case "ST":
                // The payload is read as text into mTripInfo, and the refreshed values go to
                // onData.
                onData(parsePaymentData(new String(payload)));
                break;
            case "PR":
                mDigitaxPrinter.startPrint();
            		break;
            case "PO":
                // The first payload byte selects the PrinterError; the pending lines are cleared
                // before the listener hears of it.
                reportPrinterError(getPrinterError(payload));
                break;
            case "PB":
                // Retries print() 500 ms later on the Handler; the runnable reaches this protocol
                // through a weak reference.
                mhandler.postDelayed(new WeakRunnable<DigitaxProtocol>(this) {
					@Override
					public void run() {
						mParent.get().print();
					}
            	}, 500); //Try another time
                break;
        }
    }
    
    /**
     * Clears the printer first, so the next job starts without the failed job's lines.
     */
    private void reportPrinterError(PrinterError printerError){
        mDigitaxPrinter.clear();
        if (mCommandListener != null) {
            mCommandListener.printerFinished(printerError);
        }    	
    }
    
    /**
     * Maps the first payload byte: 1, 2, 0x04 and 0x10 have their own errors. Any other value,
     * such as 0x03, or an empty payload gives Busy.
     */
    private PrinterError getPrinterError(byte[] p){
    	if(p.length > 0){
        	switch(p[0]){
        		case 1:
        			return PrinterError.MissingPaper;
        		case 2:
        			return PrinterError.PoweredOff;
        		case 0x04:
        			return PrinterError.PaperLeverIsOpen;
        		case 0x10:
        			return PrinterError.NoAnswer;
        	}   			
    	}
    	return PrinterError.Busy;
    }

    /**
     * Updates the shared TripInfo in place rather than building a new one, then converts it.
     */
    private belroNexMeterData parsePaymentData(String data) {
        mTripInfo.from(data);
        return mTripInfo.toMeterData();
    }

    /**
     * Builds a fresh TripInfo and swaps it in only when equals says it differs, so an equal result
     * keeps the existing instance.
     */
    private belroNexMeterData parseFareData(String data) {
        TripInfo tripInfo = mTripInfo;
        TripInfo iTripInfo = new TripInfo.Builder().from(data).build();
        if (!iTripInfo.equals(tripInfo)) {
            mTripInfo = iTripInfo;
        }

        return mTripInfo.toMeterData();
    }

    private void onRunningData(belroNexMeterData data) {
        if (mCommandListener != null) {
            mCommandListener.onRunningData(data);
        }
    }

    private void onData(belroNexMeterData data) {
        if (mCommandListener != null) {
            mCommandListener.onData(data);
        }
    }

    /**
     * Bytes 1, 2 and 3 give VACANT, HIRED and PAYMENT; any other value or an empty payload gives
     * DISABLED.
     */
    private belroNexMeterState getState(byte[] bytes) {
        if (bytes.length > 0) {
            if(bytes[0] == 1)
                return belroNexMeterState.VACANT;
            if(bytes[0] == 2)
                return belroNexMeterState.HIRED;
            if(bytes[0] == 3)
                return belroNexMeterState.PAYMENT;
        }
        
        return belroNexMeterState.DISABLED;
    }

    private void onStateChanged(belroNexMeterState processState) {
        if (mCommandListener != null) {
            mCommandListener.onStateChanged(processState);
        }
    }

    /**
     * These requests only queue a command; nothing is written until the connection sends it.
     */
    public void disableMeter() {
        addCommand(new DisableCommand());
    }

    public void enableMeter() {
        addCommand(new EnableCommand());
    }

    public void getTripInfo() {
        addCommand(new RequestMeterDataCommand());
    }

    public void getMeterStatus() {
        addCommand(new RequestMeterStatusCommand());
    }

    public void printLastReceipt() {
        addCommand(new PrintLastReceiptCommand());
    }

    public void setFixedFare(double fare) {
        addCommand(new FlatRateCommand(fare));
    }

    public void sendExtras(double extras) {
        addCommand(new SetExtrasCommand(extras));
    }

    /**
     * Login is queued ahead of the status request.
     */
    public void init() {
        addCommand(new LoginCommand());
        getMeterStatus();
    }

    public void changeState(belroNexMeterState state) {
        // Only these five states produce a ChangeStateCommand; any other, such as DISABLED, is
        // dropped without a message.
        if(state == belroNexMeterState.HIRED || 
        	state == belroNexMeterState.POB || 
        	state == belroNexMeterState.PAYMENT || 
        	state == belroNexMeterState.VACANT ||
        	state == belroNexMeterState.ARRIVED)
        {
        	addCommand(new ChangeStateCommand(state));
        }
    }

    public void setTariff(String tariff) {
    	// Non-numeric text, values over 127, and values of 0 or below leave number at 0 or less,
    	// so nothing is queued. For example, 3 queues tariff 3 while 200 is rejected.
    	byte number = 0;
    	try { number = Byte.parseByte(tariff); } catch(NumberFormatException ex) { }
        if (number > 0) {
            addCommand(new SelectTariffCommand(number));
        }
    }

    /**
     * Reports PrinterError.None at once without talking to the device; a null listener is skipped.
     */
    public void initPrinter(IPrintInitListener listener) {
        if(listener != null){
        	listener.printerInit(PrinterError.None);
        }
    }

    public void lineFeed() {
        mDigitaxPrinter.addLineFeed();
    }

    /**
     * A count of 0 or less adds nothing.
     */
    public void lineFeed(int n) {
    	for(int i=0;i<n;i++)
    		lineFeed();
    }
    
    public void printText(String text) {
        printText(text, TextAlign.LEFT, false, false, false, false, false);
    }

    public void printText(String text, TextAlign align) {
        printText(text, align, false, false, false, false, false);
    }

    /**
     * Every branch passes the text unchanged to addLine, so a $HEADER$ or $FOOTER$ marker stays in
     * the line.
     */
    public void printText(String text, TextAlign align, boolean doubleWidth, boolean doubleHeight, boolean underline, boolean isReverse, boolean isFlash) {
        if (text.trim().startsWith("$HEADER$")) {
            mDigitaxPrinter.addLine(text, align, doubleWidth, doubleHeight, underline, isReverse, isFlash);
        } else {
        	if (text.trim().startsWith("$FOOTER$")) {
            	mDigitaxPrinter.addLine(text, align, doubleWidth, doubleHeight, underline, isReverse, isFlash);
        	} else {
           	mDigitaxPrinter.addLine(text, align, doubleWidth, doubleHeight, underline, isReverse, isFlash);
        	}
        }
    }

    public void papercut() {
    }

    /**
     * Adds three line feeds; papercut above sends nothing.
     */
    public void feedPapercut() {
    	lineFeed(3);
    }

    /**
     * When the printer's print returns false, the job is reported finished with PrinterError.None.
     */
    public void print() {
        if (!mDigitaxPrinter.print()) {
            mCommandListener.printerFinished(PrinterError.None);
        }
    }

    @Override
    public void commandAck(Command command) {
        // An ack of a spooler print command calls print() again after 1500 ms, and an ack of a
        // spooler reset calls sendPrint. The base class sees the ack afterwards.
        if (PrinterSpoolerPrintCommand.class.isInstance(command) && mCommandListener != null) {
		        mhandler.postDelayed(new WeakRunnable<DigitaxProtocol>(this) {
					@Override
					public void run() {
						mParent.get().print();
					}
            	}, 1500);
        } else if (PrinterSpoolerResetCommand.class.isInstance(command)) {
            mDigitaxPrinter.sendPrint();
        }

        super.commandAck(command);
    }

    @Override
    public void commandFailed(Command command) {
        // Failed spooler or printer status commands end the print job as Busy, which also clears
        // the pending lines; every command still reaches the base class.
        if (PrinterSpoolerResetCommand.class.isInstance(command) || 
        	PrinterSpoolerDataCommand.class.isInstance(command) ||
        	PrinterSpoolerPrintCommand.class.isInstance(command) ||
        	RequestPrinterStatus.class.isInstance(command)) 
        {
        	if (mCommandListener != null) {
        		reportPrinterError(PrinterError.Busy);
        	}
        }
        super.commandFailed(command);
    }

    @Override
    protected Command keepAlive() {
        return null;
    }

    @Override
    public boolean requiresRead() {
        return true;
    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    @Override
    public boolean requiresSendFile() {
        return false;
    }

    @Override
    public void sendFileCommand(FileClientConnection fileConnection, byte[] ft) throws IOException {
    }

    /**
     * Number of attempts per packet in sendPacket.
     */
    @Override
    protected int getRetryTimes() {
        return 3;
    }

    @Override
    protected void sendFileFailed(CommandFile commandFile) {
    }

	/**
	 * Queues the K2_LONG key command.
	 */
	public void resumeState() {
        addCommand(KeyPressedCommand.K2_LONG);
	}
}
