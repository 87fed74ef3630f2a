package com.belroNex.Util.USBSerial.Driver.uart;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.belroNex.Util.USBSerial.Driver.UsbVidList;
import com.belroNex.Util.USBSerial.Driver.framework.EventRunnable;
import com.belroNex.Util.USBSerial.SerialCommunicator;

import java.io.IOException;

/**
 * Serial driver for FTDI USB-UART chips with the 3 MHz baud clock (FT232R, FT232B, FT2232C/D),
 * talking to the chip through the Android USB host API: vendor control requests for the line
 * setup and bulk transfers for the data. It opens the first attached FTDI device the app may use.
 */
public class UartFtdi extends SerialCommunicator {

	// Vendor control requests of the chip (host to device).
	private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
	private static final int SIO_RESET = 0;
	private static final int SIO_MODEM_CTRL = 1;
	private static final int SIO_SET_FLOW_CTRL = 2;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;

	private static final int SIO_RESET_SIO = 0;
	private static final int SIO_RESET_PURGE_RX = 1;
	// SIO_MODEM_CTRL: the high byte says which of DTR (bit 0) and RTS (bit 1) the low byte sets.
	private static final int SIO_SET_DTR_RTS_MASK = 0x0300;
	// SIO_SET_FLOW_CTRL: handshake in the high byte of the index.
	private static final int SIO_RTS_CTS_HS = 0x0100;
	private static final int SIO_DTR_DSR_HS = 0x0200;
	/**
	 * Fractions of eighths of the divisor as the chip encodes them in bits 14 to 16.
	 */
	private static final int[] DIVISOR_FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

	/**
	 * Every packet the chip sends starts with a modem status and a line status byte.
	 */
	private static final int STATUS_LENGTH = 2;
	private static final int BUFFER_SIZE = 4096;
	private static final int USB_TIMEOUT = 5000;

	private final UsbManager mManager;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;
	/**
	 * Port number in the index of each request: 0 on single port chips, 1 for the first port of a
	 * multi port chip.
	 */
	private int mPort;
	private UartConfig mConfig = new UartConfig(9600, 8, 1, 0, false, false);
	private boolean mDtr;
	private boolean mRts;

	private final byte[] mPacketBuffer = new byte[BUFFER_SIZE];
	private final byte[] mWriteBuffer = new byte[BUFFER_SIZE];
	private final byte[] mData = new byte[BUFFER_SIZE];
	private int mDataStart;
	private int mDataEnd;

	private int mEventMask;
	/**
	 * The modem lines last reported by the chip: CTS 0x10, DSR 0x20, RI 0x40, DCD 0x80.
	 */
	private int mModemStatus;
	private EventRunnable mEventRunnable;

	public UartFtdi(Context context) {
		super(context);
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Opens the device, resets the chip, applies the current line setup and raises DTR and RTS,
	 * as opening a serial port does.
	 */
	@Override
	public void connect() throws IOException {
		UsbDevice device = null;
		for (UsbDevice candidate : mManager.getDeviceList().values()) {
			if (candidate.getVendorId() == UsbVidList.FTDI.getVid() && mManager.hasPermission(candidate)) {
				device = candidate;
				break;
			}
		}
		if (device == null)
			throw new IOException("No FTDI device");
		mConnection = mManager.openDevice(device);
		if (mConnection == null)
			throw new IOException("Cannot open " + device.getDeviceName());
		mInterface = device.getInterface(0);
		if (!mConnection.claimInterface(mInterface, true)) {
			close();
			throw new IOException("Cannot claim " + device.getDeviceName());
		}
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = mInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					mEndpointIn = endpoint;
				else
					mEndpointOut = endpoint;
			}
		}
		if (mEndpointIn == null || mEndpointOut == null) {
			close();
			throw new IOException("No bulk endpoints on " + device.getDeviceName());
		}
		mPort = device.getInterfaceCount() > 1 ? 1 : 0;
		mDataStart = mDataEnd = 0;
		mModemStatus = 0;
		if (!control(SIO_RESET, SIO_RESET_SIO, 0) || !setUartConfig(mConfig) || !setDtrRts(true, true)) {
			close();
			throw new IOException("Cannot set up " + device.getDeviceName());
		}
	}

	@Override
	public boolean close() {
		if (mConnection == null)
			return false;
		if (mInterface != null)
			mConnection.releaseInterface(mInterface);
		mConnection.close();
		mConnection = null;
		mInterface = null;
		mEndpointIn = null;
		mEndpointOut = null;
		return true;
	}

	@Override
	public boolean isOpened() {
		return mConnection != null;
	}

	@Override
	public boolean getRts() {
		return mRts;
	}

	@Override
	public boolean getDtr() {
		return mDtr;
	}

	@Override
	public int getBaudrate() {
		return mConfig.baudrate;
	}

	@Override
	public int getDataBits() {
		return mConfig.dataBits;
	}

	@Override
	public int getStopBits() {
		return mConfig.stopBits;
	}

	@Override
	public int getParity() {
		return mConfig.parity;
	}

	@Override
	public UartConfig getUartConfig() {
		return mConfig;
	}

	/**
	 * Sends the bytes in bulk transfers of at most BUFFER_SIZE.
	 */
	@Override
	protected int write(byte[] buffer, int numBytes) throws IOException {
		UsbDeviceConnection connection = mConnection;
		if (connection == null)
			throw new IOException("Device not open");
		int offset = 0;
		while (offset < numBytes) {
			int length = Math.min(numBytes - offset, mWriteBuffer.length);
			System.arraycopy(buffer, offset, mWriteBuffer, 0, length);
			int written = connection.bulkTransfer(mEndpointOut, mWriteBuffer, length, USB_TIMEOUT);
			if (written < 0)
				throw new IOException("Write failed");
			offset += written;
		}
		return offset;
	}

	/**
	 * Blocks until at least one byte has arrived and returns up to numBytes of them. A failed
	 * transfer means the device is gone: it raises FT_EVENT_REMOVED and throws.
	 */
	@Override
	protected int read(byte[] buffer, int numBytes) throws IOException {
		while (mDataStart >= mDataEnd)
			fill();
		int length = Math.min(numBytes, mDataEnd - mDataStart);
		System.arraycopy(mData, mDataStart, buffer, 0, length);
		mDataStart += length;
		return length;
	}

	/**
	 * The chip answers a bulk read at least every latency period (16 ms), with only the two
	 * status bytes when nothing came in; those are stripped from each packet.
	 */
	private void fill() throws IOException {
		UsbDeviceConnection connection = mConnection;
		UsbEndpoint in = mEndpointIn;
		if (connection == null || in == null)
			throw new IOException("Device not open");
		int length = connection.bulkTransfer(in, mPacketBuffer, mPacketBuffer.length, USB_TIMEOUT);
		if (length < 0) {
			notifyEvent(FT_EVENT_REMOVED, 0);
			throw new IOException("Read failed");
		}
		int packetSize = in.getMaxPacketSize();
		int end = 0;
		for (int position = 0; position < length; position += packetSize) {
			modemStatus(mPacketBuffer[position] & 0xF0);
			int chunk = Math.min(packetSize, length - position) - STATUS_LENGTH;
			if (chunk > 0) {
				System.arraycopy(mPacketBuffer, position + STATUS_LENGTH, mData, end, chunk);
				end += chunk;
			}
		}
		mDataStart = 0;
		mDataEnd = end;
		if (end > 0)
			notifyEvent(FT_EVENT_RXCHAR, end);
	}

	/**
	 * A change of the modem lines raises FT_EVENT_MODEM_STATUS with the lines now set.
	 */
	private void modemStatus(int lines) {
		if (lines == mModemStatus)
			return;
		mModemStatus = lines;
		notifyEvent(FT_EVENT_MODEM_STATUS, lines);
	}

	private void notifyEvent(int event, int result) {
		EventRunnable runnable = mEventRunnable;
		if (runnable != null && (mEventMask & event) != 0)
			runnable.run(event, result);
	}

	/**
	 * Divisor of the 3 MHz clock in eighths, e.g. 9600 gives 0x4138: 312 and 4/8.
	 */
	@Override
	public boolean setBaudrate(int baudrate) {
		if (baudrate <= 0)
			return false;
		int divisor3 = (24000000 + baudrate / 2) / baudrate;
		int divisor = (divisor3 >> 3) | (DIVISOR_FRACTION[divisor3 & 7] << 14);
		// The chip reads 0 as 3 000 000 baud and 1 as 2 000 000 baud.
		if (divisor == 1)
			divisor = 0;
		else if (divisor == 0x4001)
			divisor = 1;
		int index = divisor >> 16;
		if (mPort != 0)
			index = (index << 8) | mPort;
		if (!control(SIO_SET_BAUD_RATE, divisor & 0xFFFF, index))
			return false;
		mConfig.baudrate = baudrate;
		return true;
	}

	@Override
	public boolean setDataBits(int databits) {
		return setData(databits, mConfig.stopBits, mConfig.parity);
	}

	@Override
	public boolean setStopBits(int stopbits) {
		return setData(mConfig.dataBits, stopbits, mConfig.parity);
	}

	@Override
	public boolean setParity(int parity) {
		return setData(mConfig.dataBits, mConfig.stopBits, parity);
	}

	/**
	 * Value bits 0-7 data bits, 8-10 parity (0 none to 4 space), 11-13 stop bits (0 one, 2 two).
	 */
	private boolean setData(int dataBits, int stopBits, int parity) {
		int value = dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11);
		if (!control(SIO_SET_DATA, value, mPort))
			return false;
		mConfig.dataBits = dataBits;
		mConfig.stopBits = stopBits;
		mConfig.parity = parity;
		return true;
	}

	@Override
	public boolean setUartConfig(UartConfig config) {
		int handshake = (config.rtsCts ? SIO_RTS_CTS_HS : 0) | (config.dtrDsr ? SIO_DTR_DSR_HS : 0);
		if (!setBaudrate(config.baudrate) || !setData(config.dataBits, config.stopBits, config.parity)
				|| !control(SIO_SET_FLOW_CTRL, 0, handshake | mPort))
			return false;
		mConfig.rtsCts = config.rtsCts;
		mConfig.dtrDsr = config.dtrDsr;
		return true;
	}

	@Override
	public boolean setDtrRts(boolean dtr, boolean rts) {
		if (!control(SIO_MODEM_CTRL, SIO_SET_DTR_RTS_MASK | (dtr ? 1 : 0) | (rts ? 2 : 0), mPort))
			return false;
		mDtr = dtr;
		mRts = rts;
		return true;
	}

	@Override
	public void setEventNotification(int mask, EventRunnable events) {
		mEventMask = mask;
		mEventRunnable = events;
	}

	/**
	 * Drops what was received but not yet read, here and in the chip.
	 */
	@Override
	public void clearBuffer() {
		mDataStart = mDataEnd = 0;
		control(SIO_RESET, SIO_RESET_PURGE_RX, mPort);
	}

	/**
	 * Writes go out synchronously, so nothing is left to flush.
	 */
	@Override
	protected void flush() {
	}

	private boolean control(int request, int value, int index) {
		UsbDeviceConnection connection = mConnection;
		return connection != null && connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, USB_TIMEOUT) >= 0;
	}
}
