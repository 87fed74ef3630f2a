/*
 * Keeps a Bluetooth serial link to a meter, sends it one command at a time and caches the latest
 * values it reports. Each public request method returns at once while a command is outstanding;
 * otherwise it passes a command code and an optional ASCII payload to sendAndRetry. sendAndRetry
 * encodes the frame, writes it through the connected thread and arms CommandRetryTask on a
 * 2-second timer. handleResponse cancels that timer, folds replies and unsolicited broadcasts into
 * the cached fields and clears the busy flag once an exchange ends. ConnectThread opens the socket
 * and hands it to manageConnectedSocket, and results and errors reach the caller as Messages on
 * the callback handler.
 */
package ca.galsaren.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.FailureState;
import ca.galsaren.meter.enums.MeterState;
import ca.galsaren.meter.enums.PrinterStatus;
import ca.galsaren.meter.enums.WorkingState;
import ca.galsaren.meter.users.CreditCard;
import ca.galsaren.meter.users.DeviceInfo;
import ca.galsaren.meter.users.Statistics;
import ca.galsaren.meter.users.TripInfo;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public final class BluetoothMeterService {

	/**
	 * These are the what codes of Messages posted to callbackHandler. arg1 carries the detail: the
	 * new state for STATE_CHANGE, the broadcast type for BROADCAST, the data type for DATA, and
	 * for ERROR 1 for a failed connect, 2 for a lost connection, 3 for not connected and 4 for no
	 * reply after retries.
	 */
	public static final int MESSAGE_DEVICE_NAME = 2;
	public static final int MESSAGE_METER_BROADCAST = 3;
	public static final int MESSAGE_METER_DATA = 4;
	public static final int MESSAGE_METER_ERROR = 5;
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * The standard Serial Port Profile UUID, used by ConnectThread to create the RFCOMM socket.
	 */
	static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String DEVICE_NAME = "device_name";				 
	/**
	 * Built once; ackIt writes this frame as is.
	 */
	static final byte[] ACK = MeterProtocol.commandFrame(90);
	
	final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	final Handler callbackHandler;
	ConnectThread connectThread;
	CreditCard creditCard; 
	DeviceInfo deviceInfo;
	Statistics dailyStats;
	Statistics totalStats;
	TripInfo tripInfo;
	boolean connecting;
	
	int meterState = MeterState.VACANT.getValue();
	int failureState = FailureState.NO_FAILURE.getValue();
	int workingState = WorkingState.ENABLED.getValue();
	/**
	 * These keep their initial values until the meter reports; replies overwrite them with decoded
	 * ASCII digits.
	 */
	int printerStatus = PrinterStatus.UNAVAILABLE.getValue();
	int currentRate = 1;
	int extras = 0;
	int mtaTax = 0;
	int totalFare = 0;
	/**
	 * Set to 32 or 24 by reply 99 and used by printLine as the truncation width.
	 */
	int printerColumns = 24;
	
	/**
	 * False from sendAndRetry until a final reply, a send error or retry exhaustion. Every request
	 * method checks it, so only one command waits for a reply at a time.
	 */
	boolean idle = true;
	
	/**
	 * These are shared with CommandRetryTask. lastResponse holds the encoded frame of the last
	 * command, which retries resend unchanged.
	 */
	int retryLimit = 2;
	int retryCount = 0;
	int lastCommand = 0;
	byte[] lastResponse = null;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the service must
	 * be built on a Looper thread; retries run there.
	 */
	Handler handler = new Handler();
	Runnable retryTask = new CommandRetryTask(this);
	
	/**
	 * The thread owning the live socket; writeToConnected sends through it only while state is 2.
	 */
	private ConnectedThread connectThread2;
	// 0: none, 1: connecting, 2: connected
	private int state = 0;

	/**
	 * Every model starts as an empty built object, so the fallback reads in handleResponse always
	 * have a previous value to copy.
	 */
	public BluetoothMeterService(Handler handler) {

		this.callbackHandler = handler;
		
		this.creditCard = new CreditCard.Builder().build();
		this.deviceInfo = new DeviceInfo.Builder().build();
		this.dailyStats = new Statistics.Builder().build();
		this.totalStats = new Statistics.Builder().build();
		this.tripInfo = new TripInfo.Builder().build();
		
	}

	/**
	 * Writes directly instead of through sendAndRetry, so it sets no busy flag, arms no retry and
	 * drops the write result.
	 */
	public final void ackIt() {
		
		this.writeToConnected(ACK);
		
	}
	
	public final int activeState() {
		
		return this.meterState;
		
	}

	public final synchronized boolean busyProcessing() {
		
		return !this.idle;
		
	}

	/**
	 * Like the other request methods, it returns without sending or posting anything when a
	 * command is outstanding.
	 */
	public final void clearDailyStats() {
		
		if (this.busyProcessing()) return;

		this.sendAndRetry(83, null);
		
	}
	
	/**
	 * A pending connect attempt is closed only while state is 1, but any connected thread is
	 * always cancelled before the new attempt starts.
	 */
	public final synchronized void connect(BluetoothDevice device, boolean secure) {
		
		// Cancel any thread attempting to make a connection
		if (this.state == 1) {
			if (this.connectThread != null) {
				this.connectThread.closeSocket();
				this.connectThread = null;
			}
		}
		
		// Cancel any thread currently running a connection
		if (this.connectThread2 != null) {
			this.connectThread2.cancel();
			this.connectThread2 = null;
		}
		
		// Start the thread to connect with the given device
		this.connectThread = new ConnectThread(this, device, secure);
		this.connectThread.start();
		this.setState(1);
		
	}

	public final CreditCard creditCard() {
		
		return this.creditCard;
		
	}
	
	public final int currentRate() {
		
		return this.currentRate;
		
	}

	public final Statistics dailyStats() {

		return this.dailyStats;
		
	}

	public final DeviceInfo deviceInfo() {

		return this.deviceInfo;
		
	}
	
	public final void disableMeter() {

		if (this.busyProcessing()) return;

		// The payload is the single ASCII digit '0' (0 + 48); enableMeter sends '1' with the same
		// command 71.
		byte[] rate = new byte[] { (byte)(0x00 + 48) };
		
		this.sendAndRetry(71, rate);
		
	}

	/**
	 * Tears down both threads and posts state 0.
	 */
	public final synchronized void disconnect() {
		
		if (this.connectThread != null) {
			this.connectThread.closeSocket();
			this.connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (this.connectThread2 != null) {
			this.connectThread2.cancel();
			this.connectThread2 = null;
		}

		this.setState(0);
		
	}

	public final void enableMeter() {

		if (this.busyProcessing()) return;

		byte[] rate = new byte[] { (byte)(0x01 + 48) };
		
		this.sendAndRetry(71, rate);
		
	}
	
	public final int extras() {
		
		return this.extras;
		
	}

	public final int failureState() {
		
		return this.failureState;
		
	}

	public final void getCurrentRate() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(97, null);
		
	}
	
	public final void getDailyStats() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(82, null);
				
	}

	public final void getMeterConfig() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(99, null);
		
	}

	public final void getMeterInfo() {
		
		if (this.busyProcessing()) return;

		this.sendAndRetry(101, null);
		
	}

	public final void getMeterStatus() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(73, null);
				
	}

	public final void getPrinterStatus() {
		
		if (this.busyProcessing()) return;

		this.sendAndRetry(72, null);
				
	}
	
	public final synchronized int getState() {

		return this.state;
		
	}

	public final void getTotalStats() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(78, null);
				
	}

	public final void getTripInfo() {

		if (this.busyProcessing()) return;

		this.sendAndRetry(68, null);
		
	}
	
	public final void goVacant() {

		if (this.busyProcessing()) return;
				
		this.sendAndRetry(118, null);
		
	}

	public final int mtaTax() {
		
		return this.mtaTax;
		
	}

	public final void printLargeBlock(String text) {
		
		if (this.busyProcessing()) return;
		
		if (text.isEmpty()) return;
		
		if (text.length() > 0xFF) {
			text = text.substring(0, 0xFF);
		}
		
		// The text is cut to 255 characters before formatBlock and then encoded as US-ASCII, where
		// characters outside ASCII become '?'.
		this.sendAndRetry(100, FieldCodec.formatBlock(text).getBytes(Charset.forName("US-ASCII")));
		
	}
	
	public final void printLine(String text) {

		if (this.busyProcessing()) return;
		
		if (text.isEmpty()) return;
		
		// A zero width from the config falls back to 24, so a 40-character line with 32 columns
		// sends only its first 32.
		if (this.printerColumns == 0) this.printerColumns = 24;

		if (text.length() > this.printerColumns) {
			text = text.substring(0, this.printerColumns);
		}
		
		this.sendAndRetry(69, text.getBytes(Charset.forName("US-ASCII")));
		
	}
	
	public final int printerColumns() {
		
		return this.printerColumns;
	}

	public final int printerStatus() {

		return this.printerStatus;
		
	}
	
	public final void setDateTime(Date date) {
		
		if (this.busyProcessing()) return;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		// Fourteen ASCII digits in the order seconds, minutes, hour, day, month, year
		// (ssmmHHddMMyyyy). The month gets +1 because Calendar months start at 0. The default time
		// zone applies.
		byte[] clock = String.format(	"%02d%02d%02d%02d%02d%04d", 
										calendar.get(Calendar.SECOND), 
										calendar.get(Calendar.MINUTE), 
										calendar.get(Calendar.HOUR_OF_DAY), 
										calendar.get(Calendar.DAY_OF_MONTH), 
										calendar.get(Calendar.MONTH) + 1, 
										calendar.get(Calendar.YEAR)).getBytes();
		
		this.sendAndRetry(244, clock);
		
	}

	public final void setExtras(int e) {
		
		if (this.busyProcessing()) return;
		
		if (e < 0 || e > 9999) {
			e = 0;
		}
		
		// An out-of-range value becomes 0, and 250 is sent as "0250".
		byte[] extras = String.format("%04d", e).getBytes();
		
		this.sendAndRetry(106, extras);
		
	}

	public final void setMeterConfiguration(boolean hack, boolean uberXTemplate, boolean ipv6, boolean volumeSliders) {

		if (this.busyProcessing()) return;
		
		// Each flag becomes ASCII '1' (0x31) or '0' (0x30), four bytes in parameter order.
		byte[] config = 
			new byte[] {
				(byte)(hack ? 0x31 : 0x30),
				(byte)(uberXTemplate ? 0x31 : 0x30),
				(byte)(ipv6 ? 0x31 : 0x30),
				(byte)(volumeSliders ? 0x31 : 0x30)
			};
		
		this.sendAndRetry(103, config);
		
	}

	public final void setMeterRate(int r) {

		if (this.busyProcessing()) return;
		
		// The rate is clamped to 1 when it falls outside 1..99.
		if (r <= 0 || r > 99) {
			r = 1;
		}
		
		byte[] rate = null;
		
		// Rates above 16 go as '0' plus two digits, so 25 sends '0','2','5'. Lower rates go as one
		// byte r + 48, so 5 sends '5' and 10 sends byte 58.
		if (r > 16) {
			String str = String.valueOf(r);
			rate = new byte[] { 
				(byte)0x30, 
				(byte)str.charAt(0), 
				(byte)str.charAt(1) 
			};
		} else {
			rate = new byte[] { (byte)(r + 48) };
		}

		this.sendAndRetry(98, rate);

	}

	public final void setNegotiatedFare(int f) {
		
		if (this.busyProcessing()) return;
		
		if (f < 0 || f > 99999) {
			f = 0;
		}
		
		// Zero-padded to five digits, so 1234 is sent as "01234".
		byte[] fare = String.format("%05d", f).getBytes();
		
		this.sendAndRetry(105, fare);
		
	}

	public final int totalFare() {
		
		return this.totalFare;
		
	}
	
	public final Statistics totalStats() {

		return this.totalStats;
		
	}

	public final TripInfo tripInfo() {
		
		return this.tripInfo;
		
	}

	public final int workingState() {
		
		return this.workingState;
		
	}
	
	/**
	 * Called from ConnectThread.run after connect succeeds, once that thread has already cleared
	 * connectThread. The busy flag is reset so a command left open on an earlier link cannot block
	 * requests. The device name is posted before state 2.
	 */
	final synchronized void manageConnectedSocket(BluetoothSocket socket, BluetoothDevice device, String type) {
		if (this.connectThread != null) {
			this.connectThread.closeSocket();
			this.connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (this.connectThread2 != null) {
			this.connectThread2.cancel();
			this.connectThread2 = null;
		}

		// Start the thread to manage the connection and perform transmissions
		this.connectThread2 = new ConnectedThread(this, socket);
		this.connectThread2.start();
		this.idle = true;

		// Send the name of the connected device back to the handler
		Message msg = this.callbackHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		msg.setData(bundle);
		this.callbackHandler.sendMessage(msg);

		this.setState(2);
	}

	synchronized void setState(int state) {
		this.state = state;
		
		// Posts STATE_CHANGE with the new state in arg1.
		this.callbackHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	void connectionLost() {
		this.setState(0);
		// Posts state 0 first, then error 2.
		this.callbackHandler.obtainMessage(MESSAGE_METER_ERROR, 2, 0).sendToTarget();
	}

	final void handleResponse(int code, byte[] data) {

		// Any incoming code, including a broadcast, cancels the pending retry.
		this.handler.removeCallbacks(this.retryTask);

		// Unsolicited broadcasts from the meter
		if (MeterProtocol.isBroadcast(code)) {

			int type;

			switch (code) {
			case 65: {
				// With the widths 1,1,5,4,4,2, a 17-character body yields six fields.
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 1, 1, 5, 4, 4, 2 });
				int count = fields.length;
				if (count > 0) this.meterState = FieldCodec.toInt(fields[0]);
				if (count > 1) this.currentRate = FieldCodec.toInt(fields[1]);
				if (count > 2) this.totalFare = FieldCodec.toInt(fields[2]);
				if (count > 3) this.extras = FieldCodec.toInt(fields[3]);
				if (count > 4) this.mtaTax = FieldCodec.toInt(fields[4]);
				// The 2-character field overwrites the rate from field 1 whenever both are
				// present.
				if (count > 5) this.currentRate = FieldCodec.toInt(fields[5]);
				type = BroadcastType.STATE_CHANGE.getValue();
				break;
			}
			case 66:
				this.failureState = FieldCodec.toInt(new String(data));
				type = BroadcastType.FAILURE_STATE_CHANGE.getValue();
				break;
			case 67: {
				CreditCard card = this.creditCard;
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 19, 33, 8, 10 });
				int count = fields.length;
				// Fields the body is too short to hold keep the previous card's values.
				this.creditCard = new CreditCard.Builder()
						.accountNumber(count > 0 ? fields[0] : card.accountNumber())
						.extraFields(count > 1 ? fields[1] : card.extraFields())
						.totalFare(count > 2 ? FieldCodec.toInt(fields[2]) : card.totalFare())
						.totalDistance(count > 3 ? FieldCodec.toInt(fields[3]) : card.totalDistance()).build();
				type = BroadcastType.CREDIT_CARD_DATA.getValue();
				break;
			}
			case 104: {
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 8, 8, 4 });
				int count = fields.length;
				if (count > 0) this.totalFare = FieldCodec.toInt(fields[0]);
				if (count > 1) this.extras = FieldCodec.toInt(fields[1]);
				if (count > 2) this.mtaTax = FieldCodec.toInt(fields[2]);
				type = BroadcastType.RUNNING_CRT_FARE.getValue();
				break;
			}
			case 112:
				this.meterState = FieldCodec.toInt(new String(data));
				type = BroadcastType.PING.getValue();
				break;
			default:
				type = 0;
				break;
			}

			this.callbackHandler.obtainMessage(MESSAGE_METER_BROADCAST, type, 0).sendToTarget();
			return;
		}

		if (MeterProtocol.isControlResponse(code, data)) {
			// An ACK for a command with a reply to come: wait for it once more
			if (code == 90 && MeterProtocol.expectsReply(this.lastCommand)) {
				// The ACK only confirms receipt, so idle stays false and one more 2-second wait is
				// armed. With limit 1, CommandRetryTask's first run reaches the limit and posts
				// error 4 without resending.
				this.scheduleRetry(1);
				return;
			}
		} else if (code != 103) {

			switch (code) {
			case 70:
				if ((data == null ? 0 : data.length) > 0) {
					// The first byte is an ASCII digit, so '1' (49) becomes 1.
					this.printerStatus = data[0] - 48;
				}
				break;
			case 74: {
				int size = data == null ? 0 : data.length;
				if (size > 0) this.meterState = data[0] - 48;
				if (size > 1) this.failureState = data[1] - 48;
				if (size > 2) this.workingState = data[2] - 48;
				break;
			}
			case 75: {
				TripInfo trip = this.tripInfo;
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 8, 8, 4, 8, 8, 4, 6 });
				int count = fields.length;
				// Missing trailing fields keep the previous trip values.
				this.tripInfo = new TripInfo.Builder()
						.totalFare(count > 0 ? FieldCodec.toInt(fields[0]) : trip.totalFare())
						.totalTax(count > 1 ? FieldCodec.toInt(fields[1]) : trip.totalTax())
						.extrasPlusMta(count > 2 ? FieldCodec.toInt(fields[2]) : trip.extrasPlusMta())
						.netTotalFare(count > 3 ? FieldCodec.toInt(fields[3]) : trip.netTotalFare())
						.paidDistance(count > 4 ? FieldCodec.toInt(fields[4]) : trip.paidDistance())
						.mtaTax(count > 5 ? FieldCodec.toInt(fields[5]) : trip.mtaTax())
						.timeDelay(count > 6 ? FieldCodec.toInt(fields[6]) : trip.timeDelay()).build();
				break;
			}
			case 79:
			case 82: {
				// 82 answers the daily statistics, 79 the totals
				Statistics stats = code == 82 ? this.dailyStats : this.totalStats;
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 1, 10, 10, 10, 10, 10, 10, 10 });
				int count = fields.length;
				Statistics statistics = new Statistics.Builder()
						.distanceUnit(count > 0 ? FieldCodec.toInt(fields[0]) : stats.distanceUnit())
						.totalFare(count > 1 ? FieldCodec.toInt(fields[1]) : stats.totalFare())
						.totalExtras(count > 2 ? FieldCodec.toInt(fields[2]) : stats.totalExtras())
						.totalTax(count > 3 ? FieldCodec.toInt(fields[3]) : stats.totalTax())
						.totalDistance(count > 4 ? FieldCodec.toInt(fields[4]) : stats.totalDistance())
						.totalPaidDistance(count > 5 ? FieldCodec.toInt(fields[5]) : stats.totalPaidDistance())
						.totalTrips(count > 6 ? FieldCodec.toInt(fields[6]) : stats.totalTrips())
						.totalMtaTax(count > 7 ? FieldCodec.toInt(fields[7]) : stats.totalMtaTax()).build();
				if (code == 82) {
					this.dailyStats = statistics;
				} else {
					this.totalStats = statistics;
				}
				break;
			}
			case 98: {
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 1, 2 });
				int count = fields.length;
				if (count > 0) this.currentRate = FieldCodec.toInt(fields[0]);
				// The 2-character field overrides the 1-character one, as in broadcast 65.
				if (count > 1) this.currentRate = FieldCodec.toInt(fields[1]);
				break;
			}
			case 99: {
				DeviceInfo info = this.deviceInfo;
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 1, 4, 9, 5, 1 });
				int count = fields.length;
				if (count > 4) {
					// The fifth field selects the width: 2 gives 32 columns, any other value gives
					// 24. The remaining device fields are carried over from the previous info.
					this.printerColumns = FieldCodec.toInt(fields[4]) == 2 ? 32 : 24;
				}
				this.deviceInfo = new DeviceInfo.Builder()
						.eeSize(info.eeSize())
						.framSize(info.framSize())
						.hardwareRevision(info.hardwareRevision())
						.microSize(info.microSize())
						.runNumber(info.runNumber())
						.serialNumber(count > 3 ? FieldCodec.toInt(fields[3]) : info.serialNumber())
						.customerId(info.customerId())
						.deviceId(info.deviceId())
						.firmwareChecksum(count > 1 ? fields[1] : info.firmwareChecksum())
						.firmwareVersion(count > 2 ? fields[2] : info.firmwareVersion())
						.spmVersion(info.spmVersion()).build();
				break;
			}
			case 101: {
				DeviceInfo info = this.deviceInfo;
				String[] fields = FieldCodec.splitFields(new String(data), new int[] { 5, 10, 4 });
				int count = fields.length;
				int size = data == null ? 0 : data.length;
				// Bytes 19 onwards are raw hardware values
				this.deviceInfo = new DeviceInfo.Builder()
						.serialNumber(count > 0 ? FieldCodec.toInt(fields[0]) : info.serialNumber())
						.customerId(count > 1 ? fields[1] : info.customerId())
						.runNumber(count > 2 ? FieldCodec.toInt(fields[2]) : info.runNumber())
						.microSize(size > 19 ? (data[19] == 1 ? 128 : 256) : info.microSize())
						.eeSize(size > 20 ? (data[20] == 1 ? 64 : 128) : info.eeSize())
						.framSize(size > 21 ? (data[21] == 1 ? 2 : 1) : info.framSize())
						.hardwareRevision(size > 22 ? (int) data[22] : info.hardwareRevision())
						.deviceId(size > 24 ? String.format("%02X%02X", data[23], data[24]) : info.deviceId())
						.spmVersion(size > 26 ? String.format("%d.%d", data[25], data[26]) : info.spmVersion()).build();
				break;
			}
			default:
				break;
			}

			// MeterProtocol.dataType maps the reply code to arg1.
			this.callbackHandler.obtainMessage(MESSAGE_METER_DATA, MeterProtocol.dataType(code), 0).sendToTarget();
		}

		this.idle = true;
	}

	private int sendAndRetry(int command, byte[] data) {
		
		this.lastCommand = command;
		this.lastResponse = MeterProtocol.encodeCommand(command, data);
		this.idle = false;
		
		// The write result goes back unchanged: 0 when written, 3 when not connected, or the
		// connected thread's own code.
		int ret = this.writeToConnected(this.lastResponse);
		
		// 0 means the packet was written
		if (ret == 0) {
			// With limit 3, the task resends at 2 s and 4 s and posts error 4 at 6 s unless a
			// reply arrives first.
			this.scheduleRetry(3);
		} else {
			this.idle = true;
			// On failure the busy flag is cleared at once and the write code goes out as the
			// error's arg1.
			this.callbackHandler.obtainMessage(MESSAGE_METER_ERROR, ret, 0).sendToTarget();
		}
		
		return ret;
	}
	
	final void scheduleRetry(int attempts) {
		// This resets the count for a fresh round. handleResponse removes any earlier post first,
		// so only one timer runs.
		this.retryLimit = attempts;
		this.retryCount = 0;
		
		this.handler.postDelayed(this.retryTask, 2000);
	}
	
	int writeToConnected(byte[] data) {
		ConnectedThread c;
		
		// State and thread are read together under the lock, but the write itself runs outside it,
		// so other synchronized methods are not held up by a slow write.
		synchronized (this) {
			// 3: not connected
			if (this.state != 2) return 3;
			c = this.connectThread2;
		}
		return c.write(data);
	}


}
