package com.belroNex.Util.USBSerial.Driver.uart;

/**
 * Line setup of a serial port. Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. Stop bits: 1 or 2.
 */
public class UartConfig {
	public int baudrate;
	public int dataBits;
	public int stopBits;
	public int parity;
	public boolean rtsCts;
	public boolean dtrDsr;

	public UartConfig(int baudrate, int dataBits, int stopBits, int parity, boolean rtsCts, boolean dtrDsr) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.rtsCts = rtsCts;
		this.dtrDsr = dtrDsr;
	}
}
