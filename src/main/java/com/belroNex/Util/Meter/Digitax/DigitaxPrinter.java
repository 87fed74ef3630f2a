/*
 * Collects print lines as byte arrays and hands them to the DigitaxProtocol as spooler commands.
 * Each line is usually a style control byte, the windows-1252 text and a 0x0C terminator. print
 * only queues a printer status request when lines exist, and startPrint queues a spooler reset.
 * sendPrint moves lines from the front of the list into one data command of up to 2048 bytes,
 * followed by a print command. addLine, addLineFeed and sendPrint take mLock around mLines.
 */
package com.belroNex.Util.Meter.Digitax;

import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerDataCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerPrintCommand;
import com.belroNex.Util.Meter.Digitax.commands.PrinterSpoolerResetCommand;
import com.belroNex.Util.Meter.Digitax.commands.RequestPrinterStatus;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DigitaxPrinter {
	
	private Object mLock=new Object();
	private List<byte[]> mLines;
	private int MAX_PRINT_SIZE=2048;
	private final DigitaxProtocol mProtocol;
	
    DigitaxPrinter(DigitaxProtocol prot)
    {
    	mProtocol = prot;
    	mLines=new ArrayList<byte[]>();
    	clear();
    }

	public void clear() {
		mLines.clear();
	}

	public void reportPrinterError(PrinterError error) {
		
	}

	void addLine(String text, TextAlign align, boolean doubleWidth, boolean doubleHeight,boolean underline, boolean isReverse, boolean isFlash) {
		byte control=getZoom(isReverse,doubleWidth,doubleHeight);
		if(align==TextAlign.CENTER) {
			addCenteredLine(text,control);
		} else {
			addLine(text,control);
		}
	}

	private static final int CHARS_PER_LINE=12*2;

	/**
	 * Text longer than 24 characters is cut at the last space at or before index 24, and the rest
	 * goes to following lines. Text with no such space stays as one line.
	 */
	private void addCenteredLine(String text, byte control) {
		String part1,part2;
		part2="";
		part1=text;
		while(true) {
			if(part1.length()>CHARS_PER_LINE) {
				int ind=part1.lastIndexOf(" ",CHARS_PER_LINE);
				if(ind!=-1){
					part2=part1.substring(ind+1);
					part1=part1.substring(0,ind);
				}
			}
			
			addLine(getCentredLineText(part1),control);
			if(part2.length()<=0)
				break;
			part1=part2;
			part2="";
		}
	}

	private String getCentredLineText(String input) {
		int len=CHARS_PER_LINE-input.length();
		if(len==0)
			return input;
		// Pads on the left only: "HELLO" leaves 19 free, so the width is 5+9=14, giving nine
		// spaces and then the text.
		return String.format("%"+Integer.toString(input.length()+(len/2))+"s",input);
	}

	private void addLine(String line,byte control) {
		synchronized(mLock) {
		boolean addControlCharAndNewLineCharAsWell=true;
			
		// The 8-character marker is stripped, and such lines get no control byte.
		if(line.trim().startsWith("$HEADER$") || line.trim().startsWith("$FOOTER$")) {
			addControlCharAndNewLineCharAsWell=false;
			line=line.trim().substring(8);
		}
		
		byte[] b;
		try {
			b=line.getBytes("windows-1252");
		} catch (UnsupportedEncodingException e) {
			b=line.getBytes();
		}
		// Replace euro and pound signs with printable values
		for(int i=0;i<b.length;i++)
		{
			if (b[i] == (byte) 0x80)
			{
				// Euro sign
				b[i] = '|';
			}
			
			if (b[i] == (byte) 0xA3)
			{
				// Pound sign
				b[i] = ' ';
			}
		}
		int len=b.length;
		
		// A line of exactly 24 characters gets no 0x0C; the check counts characters of the
		// stripped text, not encoded bytes. For example, "ABC" with control 0x80 becomes
		// {0x80,'A','B','C',0x0C}.
		if(line.length()!=CHARS_PER_LINE)
			len++;
		if(addControlCharAndNewLineCharAsWell)
			len++;
		
		byte[] bline=new byte[len];
		int skip;
		if(addControlCharAndNewLineCharAsWell) {
			bline[0]=control;
			skip=1;
		} else {
			skip=0;
		}

		// This copies every encoded byte of the line.
		System.arraycopy(b, 0,bline,skip,b.length);
		if(line.length()!=CHARS_PER_LINE)
			bline[len-1]=0x0C;

		mLines.add(bline);
		}
	}
	
	public boolean print() {
		if(mLines.size()==0)
			return false;
		
		mProtocol.addCommand(new RequestPrinterStatus());
		return true;
	}

	public void startPrint() {
		mProtocol.addCommand(new PrinterSpoolerResetCommand());
	}
	
	public boolean sendPrint() {
		synchronized(mLock) {
			if(mLines.size()==0)
				return false;
			ByteArrayOutputStream baos=new ByteArrayOutputStream(MAX_PRINT_SIZE);
			// The two leading bytes, 1 and 0, are not counted in cursize.
			baos.write((byte)1);
			baos.write((byte)0);
			boolean linesAdded=false;
			int cursize=0;
			while(mLines.size()>0) {
				byte[] next = mLines.get(0);
				// Lines are removed only after they are written, so any line that does not fit
				// stays for the next sendPrint.
				if(cursize + next.length > MAX_PRINT_SIZE)
					break;
				cursize += next.length;
				baos.write(next,0,next.length);
				mLines.remove(0);
				linesAdded=true;
			}
			if(linesAdded) {
				mProtocol.addCommand(new PrinterSpoolerDataCommand(baos.toByteArray()));
				mProtocol.addCommand(new PrinterSpoolerPrintCommand());
				return true;
			}
			return false;
		}	
	}

	void addLineFeed() {
		synchronized(mLock) {
	    	mLines.add(new byte[]{0x0C});
		}
	}
	
    /**
     * Returns 0x81 when doubleWidth or isReverse is set, otherwise 0x80.
     */
    private static byte getZoom(boolean isReverse, boolean doubleWidth,boolean doubleHeight) {
    	byte ucontrol=(byte)0x80;
    	
		if(doubleWidth || isReverse)
		    ucontrol=(byte) (ucontrol +(byte)0x01);

		return ucontrol;
	}
    
}
