/*
 * Frames one outgoing Verifeye command. getBytes lays out START, 0x01, the command byte, a data
 * length byte, the data, a two-byte CRC and END, then byte-stuffs everything between the markers.
 * The command does not ask to wait for a confirmation and matches no reply as one.
 */
package com.belroNex.Util.Sensors.Verifeye;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

public class VerifeyeCommand extends Command<String> {
	
	private byte mCommand;
	public VerifeyeCommand(byte command,String data) {
    	super(data);
    	mCommand = command;
    	
	}
	@Override
	public boolean willWaitConfirmation() {
		
		return false;
	}

	@Override
	public byte[] getBytes() {
		
		return getCommendBytes();
	}

	@Override
	public CommandConfirmation isConfirmationCommand(byte[] command) {
		return CommandConfirmation.NO;
	}
	
	private byte[] getCommendBytes() {
    	
    	// Seven fixed bytes plus one per data char; e.g. command 0x60 with null data gives 02 01
    	// 60 00 crc crc 03.
    	int length=(mData==null?0:mData.length())+7;
    	byte[] cmds = new byte[length];
    	int pos=0;
    	cmds[pos++] = VerifeyeProtocol.COMMAND_START;
    	cmds[pos++] = (byte)0x01;
    	cmds[pos++] = mCommand;
    	// The length is cast to one byte, so data of 256 chars or more wraps in this field.
    	cmds[pos++] = (byte)(mData==null?0:mData.length());
    	if (mData != null) {
    		for (int i=0;i<mData.length();i++) {
    			cmds[pos++] = (byte)(mData.charAt(i));
    		}
    	}
    	// calc crc
    	this.crc(cmds,length,cmds, pos);
    	// crc wrote the two checksum bytes at pos and pos+1, so pos skips past them to the END
    	// slot.
    	pos += 2;
    	cmds[pos++] = VerifeyeProtocol.COMMAND_END;
    	return dleCommand(cmds, length);
    }
    
    /**
     * Escapes every 0x02, 0x03 or 0x10 between the markers as 0x10 followed by the byte plus 0x10,
     * e.g. 0x03 becomes 10 13, so a raw END byte can only close the frame.
     */
    private byte[] dleCommand(byte[] cmd,int length) {
    	
    	StringBuffer data = new StringBuffer();
    	data.append((char)VerifeyeProtocol.COMMAND_START);
    	for (int i=1;i<length-1;i++) {
    		if ((cmd[i]&0xff) == VerifeyeProtocol.COMMAND_END || (cmd[i]&0xff) == 0x10
    				|| (cmd[i]&0xff) == VerifeyeProtocol.COMMAND_START) {
    			data.append((char)0x10);
    			int dc = cmd[i]+0x10;
    			data.append((char)dc);
    		} else {
    			data.append((char)cmd[i]);
    		}
    	}
    	data.append((char)VerifeyeProtocol.COMMAND_END);
    	
    	return getBytes(data.toString());
    }
    
    private void crc(byte[] cmd,int len,byte[] copy,int pos) {
    	char crc=0x0000;
    	int i,j;
    	
    	// CRC-16 with reflected polynomial 0xA001 and zero start value over bytes 1 to len-4, from
    	// the 0x01 through the data; for a 7-byte frame that is indices 1 to 3.
    	for ( i=1; i < len-3; i++ ) {
    		crc ^= cmd[i] &0x00FF;
    		for ( j=0; j < 8; j++ ) {
    			if ( ( crc & (char)0x0001 )!=0 )
    				crc = (char)( ( crc >> 1 ) ^ 0xA001L );	// 1010 0000 0000 0001
    			else
    				crc >>= 1;
    		}
    	}
    	// Swapping the bytes means the low byte of the CRC is stored first.
    	crc = (char)(((crc<<8)&0xFF00)+((crc>>8)&0x00FF));
    	byte hc = (byte)((crc>>8)&0xFF);
     	byte lc = (byte)(crc&0xFF);
    	copy[pos] = hc;
    	copy[pos+1] = lc;
     	
    }
    
    private byte[] getBytes(String data) {
    	byte[] b = new byte[data.length()];
    	char[] c = data.toCharArray();
    	for (int i=0;i<c.length;i++) {
    		// Masking keeps the original byte even for a negative byte that was widened to a char
    		// such as 0xFF80.
    		b[i] = (byte)(c[i] & 0xFF);
    	}
    	return b;
    }
    
}
