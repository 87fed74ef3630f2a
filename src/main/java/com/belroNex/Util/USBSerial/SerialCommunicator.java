package com.belroNex.Util.USBSerial;

import android.content.Context;

import com.belroNex.Util.USBSerial.Driver.framework.EventRunnable;
import com.belroNex.Util.USBSerial.Driver.uart.UartConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for a serial driver. Subclasses implement the line I/O, and this class hands out one
 * shared InputStream and OutputStream that go through read and write.
 */
public abstract class SerialCommunicator {

	// Event types.
	public static final byte FT_EVENT_RXCHAR = 1;
	/**
	 * Event values are separate bits (1, 2, 4, 8), so they can be combined in the
	 * setEventNotification mask; RXCHAR|REMOVED gives 9.
	 */
	public static final byte FT_EVENT_MODEM_STATUS = 2;
	public static final byte FT_EVENT_LINE_STATUS = 4;
	/**
	 * Event type for the device being removed.
	 */
	public static final byte FT_EVENT_REMOVED = 8;

	/**
	 * Each stream is created on first request and reused after that. Both streams wrap this
	 * object, so closing either one closes the device.
	 */
	private UsbInputStream mInputStream;
	private UsbOutputStream mOutputStream;

	public SerialCommunicator(Context context) {
	}

	/**
	 * Try to open the driver and set parameters.
	 * 
	 * @throws IOException
	 *             if the driver cannot be opened.
	 */
	public abstract void connect() throws IOException;

	/**
	 * Closes the device.
	 * 
	 * @return If it was closed.
	 */
	public abstract boolean close();

	/**
	 * Get 'is opened' from calling thread parameters.
	 * 
	 * @return boolean with the status.
	 */
	public abstract boolean isOpened();

	/**
	 * Get 'RTS' from calling thread parameters.
	 * 
	 * @return boolean with the status.
	 */
	public abstract boolean getRts();

	/**
	 * Get 'DTR' from calling thread parameters.
	 * 
	 * @return boolean with the status.
	 */
	public abstract boolean getDtr();

	/**
	 * Get 'baudrate' from calling thread parameters.
	 * 
	 * @return integer with the baudrate.
	 */
	public abstract int getBaudrate();

	/**
	 * Get 'Data bits' from calling thread parameters.
	 * 
	 * @return integer with data bits.
	 */
	public abstract int getDataBits();

	/**
	 * Get 'Stop bits' from calling thread parameters.
	 * 
	 * @return integer with stop bits.
	 */
	public abstract int getStopBits();

	/**
	 * Get 'parity' from calling thread parameters.
	 * 
	 * @return integer with parity configuration.
	 */
	public abstract int getParity();

	/**
	 * Returns the whole line setup as one object, alongside the getters for each field.
	 */
	public abstract UartConfig getUartConfig();

	/**
	 * Writes a byte array to a device.
	 * 
	 * @param buffer
	 *            The byte array to write.
	 * @param numBytes
	 *            The number of bytes to write.
	 * @return the write result.
	 * @throws IOException
	 *             If there is any problem writing.
	 * 
	 */
	protected abstract int write(byte[] buffer, int numBytes) throws IOException;

	/**
	 * Reads numBytes from the device.
	 * 
	 * @param buffer
	 *            A byte array for filling on read the actual data.
	 * @param numBytes
	 *            The number of bytes to be read.
	 * @return the number of read bytes.
	 */
	protected abstract int read(byte[] buffer, int numBytes) throws IOException;

	/**
	 * Sets the device baudrate.
	 * 
	 * @param baudrate
	 *            baudrate of the serial line.
	 * @return If the baudrate is set in the driver.
	 */
	public abstract boolean setBaudrate(int baudrate);

	/**
	 * @param databits
	 *            Specify the number of data bits.
	 * @return If the data bits are set.
	 */
	public abstract boolean setDataBits(int databits);

	/**
	 * @param stopbits
	 *            Specify the number of stop bits.
	 * @return If the stop bits are set.
	 */
	public abstract boolean setStopBits(int stopbits);

	/**
	 * @param parity
	 *            The new parity value.
	 * @return If the parity is set.
	 */
	public abstract boolean setParity(int parity);

	/**
	 * Applies the whole line setup at once instead of calling each setter.
	 */
	public abstract boolean setUartConfig(UartConfig config);

	/**
	 * @param dtr
	 *            The new DTR value.
	 * @param rts
	 *            The new RTS value.
	 * @return If the values are set.
	 */
	public abstract boolean setDtrRts(boolean dtr, boolean rts);

	/**
	 * Sets the events that trigger a call to the given runnable.
	 * 
	 * @param mask
	 *            mask of the events that will trigger the runnable.
	 * @param events
	 *            runnable to notify.
	 */
	public abstract void setEventNotification(int mask, EventRunnable events);

	/**
	 * This function clears the driver read buffer.
	 * 
	 */
	public abstract void clearBuffer();

	/**
	 * This function flushes the driver buffer.
	 */
	protected abstract void flush();

	//-------------------------------------------------------------------------------------------------------------
	// ------------------------------------- <USB MANAGEMENT> Methods
	//-------------------------------------------------------------------------------------------------------------

	/**
	 * Get the InputStream, creating it if needed.
	 */
	public InputStream getInputStream() throws IOException {
		// Repeated calls return the same stream instance.
		createInputIfNotExists();
		return mInputStream;
	}

	/**
	 * If the input does not exists, it will be created.
	 */
	private void createInputIfNotExists() {
		// Only the first call creates the stream; later calls reuse it.
		if (mInputStream == null) {
			mInputStream = new UsbInputStream(this);
		}
	}

	/**
	 * Get the OutputStream, creating it if needed.
	 */
	public OutputStream getOutputStream() throws IOException {
		// Repeated calls return the same stream instance.
		createOutputIfNotExists();
		return mOutputStream;
	}

	/**
	 * If the output does not exists, it will be created.
	 */
	private void createOutputIfNotExists() {
		if (mOutputStream == null) {
			mOutputStream = new UsbOutputStream(this);
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	// ------------------------------------- <USB MANAGEMENT> Methods - end
	//-------------------------------------------------------------------------------------------------------------

}
