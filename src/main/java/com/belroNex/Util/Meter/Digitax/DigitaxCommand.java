/*
 * Turns a command code and optional payload into framed, checksummed packets and reads framed
 * replies back. getPackets splits the payload into chunks, and getPackageBytes frames each chunk
 * as start byte, destination, source, hex command, sequence number, hex data, LRC and end byte.
 * receiveCommand reads one byte at a time and collects the packets that arrive between
 * COMMAND_START and COMMAND_END. It checks each packet with checkPackage and answers ACK or NACK.
 * Hex encoding keeps every payload byte within '0'-'9' and 'A'-'F', so no payload byte can be
 * taken for a framing or control byte.
 */
package com.belroNex.Util.Meter.Digitax;

import com.belroNex.Util.ArrayUtils;
import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;
import com.belroNex.Util.mMath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class DigitaxCommand extends Command<byte[]> {

	public static final byte COMMAND_START=(byte)0x01;
	public static final byte PACKAGE_START=(byte)0x02;
	public static final byte PACKAGE_END=(byte)0x03;
	public static final byte COMMAND_END=(byte)0x04;
	public static final byte NACK_COMMAND=(byte)0x15;
	public static final byte ACK_COMMAND=(byte)0x06;
	
	private String mCommand;
	private static final String DESTINATION="0200";
	private static final String SOURCE="0100";
	private static final byte[] SOURCE_BYTES=SOURCE.getBytes();
	private static final byte[] DESTINATION_BYTES=DESTINATION.getBytes();
	/**
	 * Raw payload bytes per packet; after hex encoding each packet carries twice this, 1006
	 * characters.
	 */
	private static final int PACKAGE_SIZE=503;
	
	/**
	 * The packet count is a ceiling division: 1006 bytes give two packets of 503, and 1007 give
	 * three with one byte in the last. A null or empty payload still yields one packet with no
	 * data.
	 */
	public List<byte[]> getPackets(byte lastSequenceNumber) {
		int allpacks;
		if(mData==null || mData.length<=0)
			allpacks=1;
		else
			allpacks=mData.length/getPackageSize() + (mData.length%getPackageSize()==0? 0 : 1);
		
		List<byte[]> packages = new ArrayList<byte[]>();
		
		for(int j=0;j<allpacks;j++)
		{
			// Sequence numbers cycle from 1 to 7 and skip 0: after 7, (7+1)%8 is 0, which becomes
			// 1.
			byte sequenceNumber=(byte)((lastSequenceNumber+1)%8);
	
			if(sequenceNumber==0)
				sequenceNumber=0x01;
			lastSequenceNumber=sequenceNumber;
			
			int packageDataLength;
			if(mData==null || mData.length==0)
				packageDataLength=0;
			else {
				if(j==allpacks-1)
					packageDataLength=mData.length-getPackageSize()*j;
				else
					packageDataLength=getPackageSize();
			}
			packages.add(getPackageBytes(mData,getPackageSize()*j, packageDataLength, sequenceNumber));
		}
		return packages;
	}

	private byte[] getPackageBytes(byte[] data, int pos, int size,byte sequenceNumber)
	{
		int sizeofdata=0;
		if(data!=null && size>0)
			sizeofdata=size*2;
		
		// The 2+16 bytes hold start, destination, source, sequence, LRC and end (14 bytes) plus 4
		// hex characters of the command, so the size fits a two-character command code.
		byte[] b = new byte[2+sizeofdata+16];
		
		b[0]=PACKAGE_START;
		System.arraycopy(DESTINATION_BYTES, 0, b, 1, 4);
		System.arraycopy(SOURCE_BYTES, 0, b, 1+4, 4);
		byte[] cmd=toASCIIEncode(mCommand);
		System.arraycopy(cmd, 0, b, 1+4+4, cmd.length);
		
		int curpos=9+cmd.length;
		byte[] bsn=toASCIIEncode(sequenceNumber);
		System.arraycopy(bsn, 0, b, curpos, bsn.length);
		curpos+=bsn.length;
		
		if(data!=null && data.length>0) {
			byte[] txdata=toASCIIEncode(data,pos, size);
			System.arraycopy(txdata, 0, b, curpos, txdata.length);
			curpos+=txdata.length;
		}
		// The LRC covers every byte except the last three, which hold the two LRC characters and
		// the end byte.
		byte[] lrc=toASCIIEncode(getLRC(b,b.length-3));
		System.arraycopy(lrc, 0, b, curpos, lrc.length);
		curpos+=lrc.length;
		b[curpos]=PACKAGE_END;
		
		return b;
	}

	@Override
	public boolean willWaitConfirmation() {
		return true;
	}

	@Override
	public CommandConfirmation isConfirmationCommand(byte[] receivedbuffer) {
		if(receivedbuffer[0]==ACK_COMMAND) {
			return CommandConfirmation.POSITIVE;
		}
		if(NACK_COMMAND==receivedbuffer[0]) {
			return CommandConfirmation.NEGATIVE;
		}
		return CommandConfirmation.NO;
	}
	
	public DigitaxCommand(String cmd) {
		super((byte[])null);
		mCommand=cmd;
	}	
	public DigitaxCommand(String cmd, String data) {
		super(data.getBytes());
		mCommand=cmd;
	}
	public DigitaxCommand(String cmd, byte[] data) {
		super(data);
		mCommand=cmd;
	}

	public int getPackageSize() {
		return PACKAGE_SIZE;
	}
	
	/**
	 * Blocks until COMMAND_END arrives. It then returns the 4 hex command characters of the first
	 * accepted packet, followed by the data of each accepted packet, still hex-encoded. A read
	 * that returns -1 throws IOException.
	 */
	public static byte[] receiveCommand(DigitaxProtocol cc, IControlCommand controlListener) throws IOException {
		ByteArrayOutputStream bufpacket=new ByteArrayOutputStream(1024);
		ByteArrayOutputStream buffer=new ByteArrayOutputStream(1024);
		ByteArrayOutputStream logBufpacket=new ByteArrayOutputStream(1024);
		// -1 never equals a sequence number from 1 to 7, so the first packet is never taken for a
		// repeat.
		byte lastSequenceNumber=(byte)-1;
		boolean commandstarted=false;
		while(true) {
			byte[] tmp=new byte[1];
			while(true) {
				int numread=cc.read(tmp,0,1);
				if(numread>-1) {
					logBufpacket.write(tmp,0,numread);

					if(tmp[0]==COMMAND_START) {
						System.out.println("COMMAND_START RECEIVED ##################");
						System.out.println(mMath.hex(logBufpacket.toByteArray(),0));
						System.out.println("END COMMAND_START RECEIVED ##################");
						bufpacket.reset();
						logBufpacket.reset();
						logBufpacket.write(tmp,0,numread);
						bufpacket.write(tmp,0,numread);
					}
					else
					if((ACK_COMMAND==tmp[0]) || (NACK_COMMAND==tmp[0])) {
						System.out.println("ACK_COMMAND RECEIVED ##################");
						System.out.println(mMath.hex(logBufpacket.toByteArray(),0));
						System.out.println("END ACK_COMMAND RECEIVED ##################");
						if(controlListener!=null)
							controlListener.receivedControl(tmp);
					}
					else
					if(tmp[0]==PACKAGE_START) {
						bufpacket.reset();
						bufpacket.write(tmp,0,numread);
						System.out.println("DATA RECEIVED ##################");
						System.out.println(mMath.hex(bufpacket.toByteArray(),0));
						System.out.println("END DATA RECEIVED ##################");
					}
					else
					if(tmp[0]==PACKAGE_END) {
						System.out.println("PACKAGE_END RECEIVED ##################");
						System.out.println(mMath.hex(bufpacket.toByteArray(),0));
						System.out.println("END PACKAGE_END RECEIVED ##################");

						// Malformed or foreign packet: restart reading
						if(bufpacket.size()<9)
							break;
						byte[] packetbytes=bufpacket.toByteArray();
						String dest=new String(packetbytes,1,4);
						String source=new String(packetbytes,5,4);
						// A reply travels the other way, so its destination must equal our SOURCE
						// and its source our DESTINATION; case is ignored.
						if(!DigitaxCommand.DESTINATION.equalsIgnoreCase(source) || !DigitaxCommand.SOURCE.equalsIgnoreCase(dest))
							break;
						// The two sequence characters follow the start byte, both addresses and 4
						// command characters, at offset 13.
						byte sequenceNumber=fromASCIIEncoding(packetbytes,13);
						// A repeated sequence number means the sender resent a packet whose ACK it
						// missed. The packet is acknowledged again but its data is not stored
						// twice.
						if(lastSequenceNumber!=sequenceNumber) {
							if(checkPackage(packetbytes)) {
								lastSequenceNumber=sequenceNumber;
								if(!commandstarted) {
									commandstarted=true;
									buffer.write(packetbytes,9, 4);
								}
								// Data begins at offset 15, and its length is the total minus 17
								// framing bytes.
								buffer.write(packetbytes, 15,packetbytes.length-2-5-10);
								cc.sendCommand(new byte[]{ACK_COMMAND});
							}
							else
								cc.sendCommand(new byte[]{NACK_COMMAND});
						} else {
							cc.sendCommand(new byte[]{ACK_COMMAND});
						}
					}
					else
					if(tmp[0]==COMMAND_END) {
						System.out.println("COMMAND RECEIVED ##################");
						System.out.println(mMath.hex(logBufpacket.toByteArray(),0));
						System.out.println("END COMMAND RECEIVED ##################");
						return buffer.toByteArray();
					}
					else {
						bufpacket.write(tmp,0,numread);
					}

				} else
					throw new IOException("End of stream");
			}
		}
	}
	
	/**
	 * Because + binds tighter than ^, each byte is added to the running sum, the sum is XORed with
	 * the byte's 1-based position, and 8 bits are kept. Example: {0x02,0x30} gives (0+2)^1=3, then
	 * (3+0x30)^2=0x31. A null array gives 0.
	 */
	private static byte getLRC(byte[] p,int len){
		if(p==null)
			return (byte)0x00;
		int ret=0;
		for(int i=0;i<len;i++)
			ret=(ret+p[i]^(i+1))&0xff;
		
		return (byte)(ret&0xff);
	}
	
	/**
	 * Expects a packet without its end byte, whose last two bytes are the hex LRC of everything
	 * before them.
	 */
	public static boolean checkPackage(byte[] p) {
		byte[] c=toASCIIEncode(getLRC(p,p.length-2));
		return p[p.length-2]==c[0] && p[p.length-1]==c[1];
	}
	
    /**
     * Writes the high and low nibbles as uppercase hex characters, so 0x3F gives '3','F'; adding
     * 0x37 maps 10 to 'A'.
     */
    public static byte[] toASCIIEncode(byte KiloByte) {
        byte[] retunAsci = new byte[2];
        retunAsci[0] = (byte) ((KiloByte >> 4) & 0x0F);
        if (retunAsci[0] > 9)
            retunAsci[0] += 0x37;
        else
            retunAsci[0] += 0x30;
        retunAsci[1] = (byte) (KiloByte & 0x0F);
        if (retunAsci[1] > 9)
            retunAsci[1] += 0x37;
        else
            retunAsci[1] += 0x30;
        return retunAsci;
    }
    
    public static byte[] toASCIIEncode(byte[] KiloByte) {
        return toASCIIEncode(KiloByte,0, KiloByte.length);
    }
    public static byte[] toASCIIEncode(byte[] KiloByte,int pos, int size) {
        byte[] asciiByte = new byte[size * 2];
        for (int i = 0; i < size; i++)
        {
            byte[] encodeResult = toASCIIEncode(KiloByte[pos+i]);
            int asciiIndex = i * 2;
            asciiByte[asciiIndex] = encodeResult[0];
            asciiByte[asciiIndex + 1] = encodeResult[1];
        }
        return asciiByte;
    }
    public static byte[] toASCIIEncode(String in) {
    	return toASCIIEncode(in.getBytes());
    }
    public static byte[] fromASCIIEncoding(byte[] ascii) {
        int bytenum = ascii.length / 2;
        byte[] retunAsci = new byte[bytenum];
        for (int i = 0; i < retunAsci.length; i++)
            retunAsci[i] = fromASCIIEncoding(ascii[i * 2],ascii[i * 2 + 1]);
            
        return retunAsci;
    }
    public static byte fromASCIIEncoding(byte[] ascii,int pos) {

        return fromASCIIEncoding(ascii[pos],ascii[pos+1]);
    }
    /**
     * Reverses toASCIIEncode for uppercase digits: 'A'-55 is 10, so "3F" gives 0x3F.
     */
    public static byte fromASCIIEncoding(byte High, byte Low) {
        byte KiloByte;
        KiloByte = (byte) ((High >= 'A') ? (High - 55) : (High - '0'));
        KiloByte = (byte) (KiloByte << 4);
        KiloByte = (byte) (KiloByte | (((byte) ((Low >= 'A') ? (Low - 55) : (Low - '0'))) & 0x0F));
        KiloByte = (byte) (KiloByte & 0xFF);
        
        return KiloByte;
    }

	@Override
	public byte[] getBytes() {
		return null;
	}
	
	/**
	 * Shifts two decimal places, truncates to an int, left-pads with five zeros and keeps the last
	 * precision digits. For example, 12.345 with precision 6 gives 1234 and then "001234".
	 * precision must not exceed the padded length.
	 */
	public static String getCents(double value,int precision) {
		String s="00000"+Integer.toString(BigDecimal.valueOf(value).movePointRight(2).intValue());
		return s.substring(s.length()-precision, s.length());
	}
	public static byte[] getLSBMSB(int index) {
        // ByteBuffer writes big-endian by default; the array then goes to ArrayUtils.reverse.
        byte[] bytes = ByteBuffer.allocate(4).putInt(index).array();
        ArrayUtils.reverse(bytes);
        return bytes;
	}
	public static byte[] getLSBMSB(double index) {
        byte[] bytes = ByteBuffer.allocate(8).putDouble(index).array();
        ArrayUtils.reverse(bytes);
        return bytes;
	}
}
