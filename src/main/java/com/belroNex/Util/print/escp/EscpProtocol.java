package com.belroNex.Util.print.escp;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belroNex.Util.Devices.Connection.ClientProtocol;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandFile;
import com.belroNex.Util.Devices.Connection.FileClientConnection;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.print.IBTPrinterListener;
import com.belroNex.Util.print.IPrintInitListener;
import com.belroNex.Util.print.IPrintListener;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ESC/POS protocol of receipt printers. initPrinter starts a job in memory, the print calls append
 * to it, and print() sends it as one command. In test mode (printers that answer DLE EOT, such as
 * Epson's) the printer's status is asked on connection, on initPrinter and after each job, and
 * decoded into a PrinterError; otherwise every step reports PrinterError.None.
 */
public class EscpProtocol extends ClientProtocol {
    private static final byte LF = 0x0A;
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    /**
     * DLE EOT 2: why the printer is offline (cover open, paper end, error).
     */
    private static final byte STATUS_OFFLINE = 2;
    /**
     * ESC t 16 selects code page WPC1252, which the text is encoded in.
     */
    private static final byte CODE_PAGE_WPC1252 = 16;
    private static final Charset CHARSET = Charset.forName("windows-1252");

    private final IBTPrinterListener mPrinter;
    private final boolean mTestPrint;
    private final ByteArrayOutputStream mJob = new ByteArrayOutputStream();
    /**
     * One callback per status request sent, answered in the order sent.
     */
    private final Queue<ObjectRunnable<PrinterError>> mStatusRequests = new ConcurrentLinkedQueue<ObjectRunnable<PrinterError>>();

    public EscpProtocol(IBTPrinterListener printer, boolean testPrint) {
        mPrinter = printer;
        mTestPrint = testPrint;
    }

    /**
     * In test mode asks the status and returns true: an answer then reports the printer
     * connected, no answer reports it disconnected. Returns false otherwise.
     */
    public boolean getPrinterStatus() {
        if (!mTestPrint)
            return false;
        requestStatus(new ObjectRunnable<PrinterError>() {
            @Override
            public void run(PrinterError error) {
                if (error == PrinterError.NoAnswer)
                    mPrinter.disconnected();
                else
                    mPrinter.connected();
            }
        });
        return true;
    }

    /**
     * Starts a new job with ESC @ (reset) and the code page.
     */
    public void initPrinter(final IPrintInitListener listener) {
        synchronized (mJob) {
            mJob.reset();
            append(ESC, '@');
            append(ESC, 't', CODE_PAGE_WPC1252);
        }
        if (mTestPrint) {
            requestStatus(new ObjectRunnable<PrinterError>() {
                @Override
                public void run(PrinterError error) {
                    listener.printerInit(error);
                }
            });
        } else {
            listener.printerInit(PrinterError.None);
        }
    }

    public void lineFeed() {
        append(LF);
    }

    /**
     * ESC d n: prints and feeds nb lines.
     */
    public void lineFeed(int nb) {
        append(ESC, 'd', nb);
    }

    /**
     * GS V 65 0: feeds to the cutter, then cuts.
     */
    public void feedPapercut() {
        append(GS, 'V', 65, 0);
    }

    /**
     * GS V 0: cuts where the paper is.
     */
    public void papercut() {
        append(GS, 'V', 0);
    }

    /**
     * GS h / GS w / GS k m d1...dk NUL, with the type numbers of Printer.BarCode (UPC-A to NW-7),
     * the module width (2 to 6) and the height in dots.
     */
    public void printBarCode(byte type, String code, byte width, byte height) {
        synchronized (mJob) {
            append(GS, 'h', height);
            append(GS, 'w', width);
            append(GS, 'k', type);
            append(code.getBytes(CHARSET));
            append(0);
        }
    }

    public void printText(String text) {
        printText(text, TextAlign.LEFT);
    }

    public void printText(String text, TextAlign align) {
        printText(text, align, false, false, false, false, false);
    }

    /**
     * One line of text. ESC/POS has no italic face, so italic text prints upright.
     */
    public void printText(String text, TextAlign align, boolean doubleHeight, boolean doubleWidth,
                          boolean underline, boolean emphased, boolean italic) {
        synchronized (mJob) {
            append(ESC, 'a', align.getValue());
            append(GS, '!', (doubleWidth ? 0x10 : 0) | (doubleHeight ? 0x01 : 0));
            append(ESC, '-', underline ? 1 : 0);
            append(ESC, 'E', emphased ? 1 : 0);
            append(text.getBytes(CHARSET));
            append(LF);
        }
    }

    /**
     * GS v 0: the image scaled to width x height dots, one bit a dot, dark where the pixel is
     * opaque and its luminance below half.
     */
    public void printImage(int width, int height, Bitmap image) {
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            scaled.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128)
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        synchronized (mJob) {
            append(GS, 'v', '0', 0, bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8);
            append(data);
        }
    }

    /**
     * Sends the job. The listener hears once it is written (test mode: from the status asked
     * after it), or NoAnswer when it cannot be written.
     */
    public void print(IPrintListener listener) {
        byte[] job;
        synchronized (mJob) {
            job = mJob.toByteArray();
            mJob.reset();
        }
        addCommand(new PrintJobCommand(job, listener));
    }

    private void requestStatus(ObjectRunnable<PrinterError> callback) {
        mStatusRequests.add(callback);
        addCommand(new PrinterStatusCommand(STATUS_OFFLINE));
    }

    /**
     * Bits 1 and 4 of a status byte are always set, bits 0 and 7 clear.
     */
    private static PrinterError toError(byte status) {
        if ((status & 0x93) != 0x12)
            return PrinterError.DataError;
        if ((status & 0x04) != 0)
            return PrinterError.PaperLeverIsOpen;
        if ((status & 0x20) != 0)
            return PrinterError.MissingPaper;
        if ((status & 0x40) != 0)
            return PrinterError.DataError;
        if ((status & 0x08) != 0)
            return PrinterError.Busy;
        return PrinterError.None;
    }

    private void append(int... bytes) {
        synchronized (mJob) {
            for (int b : bytes)
                mJob.write(b);
        }
    }

    private void append(byte[] bytes) {
        synchronized (mJob) {
            mJob.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Each byte received answers the oldest status request.
     */
    @Override
    protected void processCommand(byte[] buf) {
        for (byte status : buf) {
            ObjectRunnable<PrinterError> callback = mStatusRequests.poll();
            if (callback == null)
                break;
            callback.run(toError(status));
        }
    }

    @Override
    protected void sendCommand(Command command) throws IOException {
        super.sendCommand(command);
        if (command instanceof PrintJobCommand) {
            final IPrintListener listener = ((PrintJobCommand) command).mListener;
            if (mTestPrint) {
                requestStatus(new ObjectRunnable<PrinterError>() {
                    @Override
                    public void run(PrinterError error) {
                        listener.onPrintFinish(error);
                    }
                });
            } else {
                listener.onPrintFinish(PrinterError.None);
            }
        }
    }

    @Override
    public void commandFailed(Command command) {
        if (command instanceof PrintJobCommand) {
            ((PrintJobCommand) command).mListener.onPrintFinish(PrinterError.NoAnswer);
        } else if (command instanceof PrinterStatusCommand) {
            ObjectRunnable<PrinterError> callback = mStatusRequests.poll();
            if (callback != null)
                callback.run(PrinterError.NoAnswer);
        }
    }

    @Override
    protected void sendCommand(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    protected byte[] receiveCommand() throws IOException {
        byte[] buffer = new byte[64];
        int length = read(buffer, 0, buffer.length);
        if (length <= 0)
            return null;
        return Arrays.copyOf(buffer, length);
    }

    @Override
    protected Command keepAlive() {
        return null;
    }

    @Override
    public void sendFileCommand(FileClientConnection fileStreamHelper, byte[] bytes) throws IOException {
    }

    @Override
    protected void sendFileFailed(CommandFile command) {
    }

    @Override
    public boolean requiresSendFile() {
        return false;
    }

    @Override
    public boolean requiresSend() {
        return true;
    }

    @Override
    public boolean requiresRead() {
        return true;
    }

    /**
     * A whole job, with the listener told when it is written.
     */
    private static class PrintJobCommand extends EscpCommand {
        private final IPrintListener mListener;

        public PrintJobCommand(byte[] data, IPrintListener listener) {
            super(data);
            mListener = listener;
        }
    }
}
