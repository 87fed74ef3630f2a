package com.belroNex.Util.print.escp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.IClientConnection;
import com.belroNex.Util.print.IBTPrinterListener;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The receipt printer's ESC/POS output and the decoding of its status answers (DLE EOT 2), on a
 * link that only records what is queued and written.
 */
public class EscpProtocolTest {

    private final List<Command> queued = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final List<String> printer = new ArrayList<>();
    private final List<PrinterError> results = new ArrayList<>();

    private EscpProtocol protocol(boolean testPrint) {
        EscpProtocol protocol = new EscpProtocol(new IBTPrinterListener() {
            @Override
            public void connected() {
                printer.add("connected");
            }

            @Override
            public void disconnected() {
                printer.add("disconnected");
            }
        }, testPrint);
        protocol.setConnection(new IClientConnection() {
            @Override
            public int read(byte[] buffer, int offset, int length) {
                return -1;
            }

            @Override
            public int write(byte[] buffer, int offset, int length) {
                written.write(buffer, offset, length);
                return length;
            }

            @Override
            public void queueCommand(Command command) {
                queued.add(command);
            }

            @Override
            public void clearCommands() {
                queued.clear();
            }
        });
        return protocol;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void aJobIsTheResetAndCodePageThenEachLineWithItsModesAndIsSentWhole() throws Exception {
        EscpProtocol escp = protocol(false);
        escp.initPrinter(results::add);
        // a printer that is not asked its status is ready at once
        assertEquals(PrinterError.None, results.get(0));
        escp.printText("Fare £5", TextAlign.RIGHT, true, true, true, true, true);
        escp.printText("Total");
        escp.lineFeed();
        escp.lineFeed(3);
        escp.printBarCode(com.belroNex.Util.print.Printer.BarCode.EAN8, "1234567", (byte) 3, (byte) 80);
        escp.feedPapercut();
        escp.papercut();
        assertTrue("nothing goes out before print", queued.isEmpty());
        escp.print(results::add);

        byte[] job = concat(
                bytes(0x1b, '@', 0x1b, 't', 16),
                // right, double width and height, underline, bold ("italic" has no ESC/POS mode)
                bytes(0x1b, 'a', 2, 0x1d, '!', 0x11, 0x1b, '-', 1, 0x1b, 'E', 1), bytes('F', 'a', 'r', 'e', ' ', 0xa3, '5', '\n'),
                bytes(0x1b, 'a', 0, 0x1d, '!', 0, 0x1b, '-', 0, 0x1b, 'E', 0), "Total\n".getBytes("US-ASCII"),
                bytes('\n'), bytes(0x1b, 'd', 3),
                bytes(0x1d, 'h', 80, 0x1d, 'w', 3, 0x1d, 'k', 3), "1234567".getBytes("US-ASCII"), bytes(0),
                bytes(0x1d, 'V', 65, 0), bytes(0x1d, 'V', 0));
        assertEquals(1, queued.size());
        assertArrayEquals(job, queued.get(0).getBytes());
        assertFalse(queued.get(0).willWaitConfirmation());

        // sending writes the job as it is and finishes the print
        escp.sendCommand(queued.get(0));
        assertArrayEquals(job, written.toByteArray());
        assertEquals(PrinterError.None, results.get(1));

        // the next job starts empty
        escp.print(results::add);
        assertEquals(0, queued.get(1).getBytes().length);
    }

    @Test
    public void eachStatusByteAnswersTheOldestRequestAndIsDecoded() {
        EscpProtocol escp = protocol(true);
        // on connecting, a compliant printer is asked why it would be offline (DLE EOT 2)
        assertTrue(escp.getPrinterStatus());
        assertArrayEquals(bytes(0x10, 0x04, 2), queued.get(0).getBytes());
        assertTrue(queued.get(0).willWaitConfirmation());
        escp.processCommand(bytes(0x12));
        assertEquals("[connected]", printer.toString());

        // each job start asks again; bits 1 and 4 always set, 0 and 7 clear
        int[] answers = {0x12, 0x16, 0x32, 0x52, 0x1a, 0x00, 0x92, 0x3e};
        for (int i = 0; i < answers.length; i++) escp.initPrinter(results::add);
        assertEquals(1 + answers.length, queued.size());
        // several answers can arrive in one read; one too many is dropped
        byte[] read = new byte[answers.length + 1];
        for (int i = 0; i < answers.length; i++) read[i] = (byte) answers[i];
        read[answers.length] = 0x16;
        escp.processCommand(read);
        assertEquals("[None, PaperLeverIsOpen, MissingPaper, DataError, Busy, DataError, DataError, PaperLeverIsOpen]", results.toString());
    }

    @Test
    public void aCompliantPrintersJobIsFinishedByTheStatusAfterItAndSilenceIsNoAnswer() throws Exception {
        EscpProtocol escp = protocol(true);
        escp.initPrinter(results::add);
        escp.processCommand(bytes(0x12));
        escp.printText("Total");
        escp.print(results::add);
        // sent: the status is asked after the job, and its answer ends the print (paper out)
        escp.sendCommand(queued.get(1));
        assertArrayEquals(bytes(0x10, 0x04, 2), queued.get(2).getBytes());
        assertEquals("[None]", results.toString());
        escp.processCommand(bytes(0x32));
        assertEquals("[None, MissingPaper]", results.toString());

        // a status request nobody answers: the printer is gone
        assertTrue(escp.getPrinterStatus());
        escp.commandFailed(queued.get(3));
        assertEquals("[disconnected]", printer.toString());
        // a job that cannot be written
        escp.print(results::add);
        escp.commandFailed(queued.get(4));
        assertEquals("[None, MissingPaper, NoAnswer]", results.toString());

        // a printer that does not answer DLE EOT is never asked
        EscpProtocol other = protocol(false);
        int before = queued.size();
        assertFalse(other.getPrinterStatus());
        assertEquals(before, queued.size());
    }
}
