/*
 * Links the app's booking, meter and GPS state to a Clover terminal through a ConnectionService
 * that carries a CloverProtocol. initialize must run first: it builds the connection and the PSA
 * helper that connect, file and updatePSA rely on. connect refreshes PSA data, then starts the
 * connection, and onConnected logs in. Outgoing calls go through mConnection.getProtocol() and are
 * skipped while no connection exists. The terminal calls back through request, file, get, payment,
 * email and panic, and meter events are forwarded only while a booking is active.
 */
package com.belroNex.Util.PIM.Clover;

import android.location.Location;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.GPSPoint;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Devices.Connection.ConnectionType;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.MapDownloaderListener;
import com.belroNex.Util.MapDownloaderProgress;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.Meter.PanicType;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterData;
import com.belroNex.Util.Meter.belroNexMeterError;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionStatus;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PIM.belroNexPaymentData;
import com.belroNex.Util.WeakObjectRunnable;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloverPIM extends PIMManager implements ICloverCommandListener, IConnectionServiceListener, IMeterListener {
	private ConnectionService<CloverProtocol> mConnection;

	private PSA mPSA;
	/**
	 * Holds one pending callback per property name. A second get for the same property replaces
	 * the first, so only the latest caller hears the reply.
	 */
	private HashMap<String, ObjectRunnable<String>> mGetRunnable = new HashMap<String, ObjectRunnable<String>>();
	private Object mGetRunnableLock = new Object();

	@Override
	protected String getName() {
		return "Clover";
	}

	@Override
	protected void connect(JSONObject data) {
		// The start logic is passed as a callback to mPSA.update. When data has no "psa" array,
		// updatePSA does nothing and connect does not start the connection.
		updatePSA(data, new Runnable() {
			@Override
			public void run() {
				if (getContext().MapDownloader().isDownloading()) {
					getContext().MapDownloader().addActionListener(new MapDownloaderListener() {
						@Override
						public void run(MapDownloaderProgress e) {
							// A FilesCount of zero is taken as the point where the download is
							// done, so the connection starts only after the map files are in
							// place.
							if (e.FilesCount == 0) {
								if (mConnection != null) mConnection.start();
							}
						}
					});

				} else {
					if (mConnection != null) {
						mConnection.start();
					}
				}
			}
		});
	}

	@Override
	protected void disconnect() {
		if (mConnection != null) {
			mConnection.stop();
		}
	}

	belroNexMeterManager mMeterManager;

	@Override
	public void setMeter(belroNexMeterManager meter) {
		mMeterManager = meter;
		// addListener is called on the class, not on this instance, and destroy removes the
		// registration the same way.
		if (mMeterManager != null) belroNexMeterManager.addListener(this);
	}

	@Override
	public boolean supportsVIP() {
		return true;
	}

	@Override
	public boolean supportsSignature() {
		return false;
	}

	@Override
	public boolean supportsSettings() {
		return true;
	}

	@Override
	public void settings() {
		if (mConnection != null) {
			mConnection.getProtocol().settings();
		}
	}

	@Override
	public void printLastReceipt(Booking bookingDetails) {
		if (mConnection != null) {
			mConnection.getProtocol().printLastReceipt(bookingDetails);
		}
	}

	@Override
	public void set(String property, String value) {
		if (mConnection != null) {
			mConnection.getProtocol().set(property, value);
		}
	}

	@Override
	public void get(String property, ObjectRunnable<String> callback) {
		// The callback is stored before the request is sent, under the same lock the reply handler
		// takes, so a fast reply cannot arrive before its callback is registered.
		synchronized (mGetRunnableLock) {
			mGetRunnable.put(property, callback);

			if (mConnection != null) {
				mConnection.getProtocol().get(property);
			}
		}
	}

	@Override
	public void clear() {
		if (mConnection != null) {
			mConnection.getProtocol().clear();
		}
	}

	@Override
	public void initialize(ConnectionType type) {
		mPSA = new PSA(getContext());

		// Double-brace initialization builds the parameter map. The SSID and password are added
		// only when pushed PIM data exists. Without a configured SSID it falls back to
		// "CloverPIMAP_" plus the vehicle ref, for example "CloverPIMAP_42" for ref 42.
		mConnection = ConnectionService.get(getContext(), ConnectionService.CONNECTION_HOTSTOP, new HashMap<String, String>() {{
			put("name", "CloverNSDServiceJMAP");

			if (PushedConfig.getInstance().getPIMData() != null) {
				if (PushedConfig.getInstance().getPIMData().has("network_ssid")) {
					put("network_ssid", PushedConfig.getInstance().getPIMData().optString("network_ssid"));
				} else {
					put("network_ssid", "CloverPIMAP_" + PushedConfig.getInstance().getVehicleRef());
				}
				if (PushedConfig.getInstance().getPIMData().has("network_password")) {
					put("network_password", PushedConfig.getInstance().getPIMData().optString("network_password"));
				} else {
					put("network_password", "8pjBpG4F");
				}
			}

		}}, new CloverProtocol(this));
		mConnection.addConnectionListener(this);
	}

	@Override
	protected void changeState(belroNexMeterState state) {
		if (mConnection != null) {
			mConnection.getProtocol().changeState(state, getContext().getActiveId());
		}
	}

	@Override
	public void login(JSONObject data) {
		if (mConnection != null) {
			mConnection.getProtocol().login(data);
		}
	}

	private void updatePSA(JSONObject data, Runnable callback) {
		if (data.has("psa")) {
			try {
				JSONArray psa = data.getJSONArray("psa");

				// A JSONException from a malformed "psa" value is only printed, so the callback is
				// not run.
				mPSA.update(psa, callback);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void logout() {
		if (mConnection != null) {
			mConnection.getProtocol().logout();
		}
	}

	private long mLastGPS = 0L;

	@Override
	public void gps(Location location) {
		// Throttles location updates to at most one per five seconds. With sends at t=0 and t=3000
		// ms, the second is dropped and the next fix after t=5000 goes through. Because mLastGPS
		// starts at 0, the first fix is always sent.
		if (mConnection != null && System.currentTimeMillis() - mLastGPS > 5000L) {
			mLastGPS = System.currentTimeMillis();

			mConnection.getProtocol().location(location);
		}
	}

	@Override
	public void meterPayment(belroNexMeterData meterData) {

	}

	@Override
	public void payment(belroNexPaymentData payment) {
		if (payment != null) {
			onPayment(payment);
		}
	}

	@Override
	public void file(String name, String service) {
		if (name.equalsIgnoreCase("map")) {
			try {
				// The map archive is named from the client ID, for example "17.zip" for ID 17. If
				// the file is missing, no reply is sent for a map request.
				File file = MapDownloader.getActualLocation(String.format("%d.zip", Integer.valueOf(PushedConfig.getInstance().getClientID())));

				if (file.exists()) {
					mConnection.getProtocol().sendFile(name, service, file.length(), file.getName(), file.getPath());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (name.equalsIgnoreCase("psa")) {
			mPSA.download(service, new WeakObjectRunnable<CloverPIM, File>(this) {
				@Override
				public void run(File file) {
					if (file != null && file.exists()) {
						// Either sends the downloaded file, or answers with length 0 and null name
						// and path so the terminal still gets a reply when no PSA file is
						// available.
						mConnection.getProtocol().sendFile(name, service, file.length(), file.getName(), file.getPath());

					} else mConnection.getProtocol().sendFile(name, service, 0L, null, null);
				}
			});
		}
	}

	@Override
	public void route() {
		Booking booking = mContext.getActiveRequest();
		if (booking != null) {
			// The route is the pickup point followed by the destination. The destination entry is
			// null when the booking has no data.
			sendRoute(new GPSPoint[] {
					new GPSPoint(booking.getLatitude(), booking.getLongitude()),
					booking.getData() != null ? new GPSPoint(booking.getData().getDestinationLatitude(), booking.getData().getDestinationLongitude()) : null
			});
		}
	}

	@Override
	public void panic(PanicType type) {

	}

	@Override
	public void request(String name) {
		if ("login".equalsIgnoreCase(name)) {
			login(PushedConfig.getInstance().getPIMData());

		} else if ("state".equalsIgnoreCase(name)) {
			// Without a meter manager, NOT_AVAILABLE is reported as VACANT. With a meter manager,
			// a NOT_AVAILABLE state sends nothing.
			if (mMeterManager == null) {
				belroNexMeterState state = getContext().getState();
				if (state != belroNexMeterState.NOT_AVAILABLE) changeState(state);
				else changeState(belroNexMeterState.VACANT);

			} else {
				if (mMeterManager.getState() != belroNexMeterState.NOT_AVAILABLE) {
					changeState(mMeterManager.getState());
				}
			}

		} else if ("data".equalsIgnoreCase(name)) {
			if (mMeterManager == null) {
				onChangeMeter(getContext().getMeter().getMeterData());

			} else if (mMeterManager.getData() != null && getContext().getActiveRequest() != null) {
				onChangeMeter(getMeterData(mMeterManager.getData()));
			}
		}
	}

	@Override
	public void panic() {
		mContext.customerPanic();
	}

	@Override
	public void email(int id, String address) {
		if (getContext() != null && getContext().API() != null && address != null && address.length() > 0) {
			// Sends only for a non-empty address. The extra arguments are passed as 0 and null.
			getContext().API().paymentEmail(id, address, 0, null);
		}
	}

	@Override
	public void get(String property, String value) {
		synchronized (mGetRunnableLock) {
			// Runs the matching callback once, then removes it, so a repeated reply for the same
			// property is ignored. The callback runs while the lock is held.
			if (mGetRunnable.containsKey(property)) {
				ObjectRunnable<String> callback = mGetRunnable.get(property);
				if (callback != null) {
					callback.run(value);
				}

				mGetRunnable.remove(property);
			}
		}
	}

	private void sendRoute(GPSPoint[] route) {
		if (mConnection != null) {
			mConnection.getProtocol().route(route);
		}
	}

	@Override
	public void onChangeMeter(FareCalculator.belroNexMeterData meter) {
		if (mConnection != null && meter != null) {
			mConnection.getProtocol().onChangeMeter(meter);
		}
	}

	@Override
	public void onConnecting() {
		setStatus(PIMConnectionStatus.CONNECTING);
	}

	@Override
	public void onConnected() {
		// Logs in before reporting CONNECTED, so listeners that react to the status see a session
		// that has already started.
		login(PushedConfig.getInstance().getPIMData());

		setStatus(PIMConnectionStatus.CONNECTED);
	}

	@Override
	public void onDisconnected() {
		setStatus(PIMConnectionStatus.DISCONNECTED);
	}

	@Override
	public void recallLastFare() {

	}

	@Override
	public void requestSignature(int accountId, String accountRef, String paymentType, AccountField[] accountFields, boolean signatureRequired) {

	}

	@Override
	public void stateChanged(belroNexMeterState state) {
		// Meter events are forwarded only while a booking is active. This also guards
		// getMeterData, which needs the active booking.
		if (getContext().getActiveRequest() != null) {
			onChangeState(state);
		}
	}

	@Override
	public void meterRunningData(belroNexMeterData data) {
		if (getContext().getActiveRequest() != null) {
			onChangeMeter(getMeterData(data));
		}
	}

	/**
	 * Copies booking identifiers and the meter's amounts into the fare form. Money arrives in
	 * hundredths, so a Meter of 1250 becomes 12.5. Email is set only when the user has a non-empty
	 * one.
	 */
	private FareCalculator.belroNexMeterData getMeterData(belroNexMeterData data) {
		FareCalculator.belroNexMeterData mData = new FareCalculator.belroNexMeterData();
		Booking b = getContext().getActiveRequest();
		// Uses the attached payment's ID when a payment object exists. Otherwise it uses the
		// booking's stored payment ID.
		mData.setPaymentID(b.getPayment() == null ? b.getPaymentId() : b.getPayment().getID());
		mData.setID(b.getID());
		mData.setRequestID(b.getRequestId());
		mData.setPermId(b.getPermId());
		if (b.getUser() != null && b.getUser().getEmail() != null && b.getUser().getEmail().length() != 0) {
			mData.setEmail(b.getUser().getEmail());
		}

		mData.setPrice(data.Meter / 100.0f);
		mData.setExtras(data.Extras / 100.0f);
		mData.setTolls(data.Tolls / 100.0f);
		mData.setPassengers(data.Passengers);
		mData.setWaiting(data.Waiting);
		mData.setWaitingPrice(data.WaitingPrice / 100.0f);

		// Mileage is scaled by the configured meter unit, and the cast truncates any fractional
		// meters.
		mData.setMeters((int)(data.Mileage * ClientConfig.getInstance().getMeterUnit()));

		mData.setTolls(data.Tolls / 100.0f);
		return mData;
	}

	@Override
	public void extrasChanged(BookingExtra[] extras) {	}

	@Override
	public void statusChanged(belroNexMeterConnectionStatus status) {	}

	@Override
	public void error(belroNexMeterError error) {	}

	@Override
	public void onAvailable() {

	}

	@Override
	public void onUnavailable() {

	}

	@Override
	protected void destroy() {
		// Removes this from the meter listeners before the parent teardown, matching the
		// registration made in setMeter.
		if (mMeterManager != null) belroNexMeterManager.removeListener(this);
		super.destroy();
	}
}
