/*
 * Builds a short-form ISO 7816 command APDU from the header bytes CLA, INS, P1 and P2, optional
 * command data and an expected-length byte, and turns it into bytes. The header is fixed at
 * construction, and setData sets the data and its length together. getType picks one of four cases
 * from whether Lc and Le are nonzero, and serialize uses that case to choose the byte layout.
 */
package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

public class ApduCommand {
	public static final int TYPE_NODATA_NORESPONSE = 1;
	public static final int TYPE_NODATA_RESPONSE = 2;
	public static final int TYPE_DATA_NORESPONSE = 3;
	public static final int TYPE_DATA_RESPONSE = 4;
	
	private final byte cla;
	private final byte ins;
	private final byte p1;
	private final byte p2;
	/**
	 * Zero means no command data; only setData changes it, so it stays equal to the data length
	 * cast to a byte.
	 */
	private byte lc = 0;
	private byte[] data = null;
	/**
	 * getType reads zero as no expected response length, so an Le of zero is never written by
	 * serialize.
	 */
	private byte le = 0;
	
	public ApduCommand (byte cla, byte ins, byte p1, byte p2) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
	}
	
	public ApduCommand (byte cla, byte ins, byte p1, byte p2, byte le) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = le;
	}
	
	public ApduCommand (byte cla, byte ins, byte p1, byte p2, byte[] data) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		setData(data);
	}
	
	public ApduCommand (byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		setData(data);
		this.le = le;
	}
	
	/**
	 * Lc is one byte, so more than 255 bytes is rejected; 255 casts to the byte -1, which is still
	 * nonzero for getType. An empty array gives Lc 0, and the command is then treated as having no
	 * data.
	 */
	private void setData(byte[] data) {
		if (data.length > 0xFF) {
			throw new RuntimeException("The data is too long. Only up to 255 bytes are accepted by the 'normal' short ApduCommand standard. The extended LC fields are not supported.");
		}
		this.data = data;
		this.lc = (byte) data.length;
	}
	
	public byte getCla() {
		return cla;
	}
	
	public byte[] getData() {
		return data;
	}

	public byte getIns() {
		return ins;
	}

	public byte getLc() {
		return lc;
	}

	public byte getLe() {
		return le;
	}

	public byte getP1() {
		return p1;
	}

	public byte getP2() {
		return p2;
	}
	
	public int getType() {
		boolean hasData = (lc != 0);
		boolean hasLe = (le != 0);
		
		if (hasData) {
			if (hasLe) {
				return TYPE_DATA_RESPONSE;
			} else {
				return TYPE_DATA_NORESPONSE;
			}
		} else {
			if (hasLe) {
				return TYPE_NODATA_RESPONSE;
			} else {
				return TYPE_NODATA_NORESPONSE;
			}
		}
	}
	
	public byte[] serialize() {
		ByteBuffer buffer;
		int type = getType();
		switch (type) {
		case TYPE_NODATA_NORESPONSE:
			buffer = ByteBuffer.allocate(4);
			buffer.put(cla);
			buffer.put(ins);
			buffer.put(p1);
			buffer.put(p2);
			break;
		case TYPE_NODATA_RESPONSE:
			buffer = ByteBuffer.allocate(5);
			buffer.put(cla);
			buffer.put(ins);
			buffer.put(p1);
			buffer.put(p2);
			buffer.put(le);
			break;
		case TYPE_DATA_NORESPONSE:
			buffer = ByteBuffer.allocate(data.length+5);
			buffer.put(cla);
			buffer.put(ins);
			buffer.put(p1);
			buffer.put(p2);
			buffer.put(lc);
			buffer.put(data);
			break;
		case TYPE_DATA_RESPONSE:
			// With 3 data bytes and Le 0x10 this allocates 3 + 6 = 9 bytes: CLA, INS, P1, P2, Lc
			// 0x03, the three data bytes, then Le.
			buffer = ByteBuffer.allocate(data.length+6);
			buffer.put(cla);
			buffer.put(ins);
			buffer.put(p1);
			buffer.put(p2);
			buffer.put(lc);
			buffer.put(data);
			buffer.put(le);
			break;
		default:
			throw new RuntimeException("Cannot serialize due to invalid type: "+type);
		}
		return buffer.array();
	}

}
