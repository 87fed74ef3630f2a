package com.belroNex.Driver;
import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Receipt;
import com.belroNex.API.Entities.enums.StatusProviderAction;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.DriverMC.R;
import com.belroNex.Meter.data.ExtraCharge;
import com.belroNex.Pubsub.sync.BookingChannel;
import com.belroNex.Pubsub.sync.ChannelManager;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.Meter.MeterType;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.SMS;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.print.BTPrinter;
import com.belroNex.Util.print.IPrint;
import com.belroNex.Util.print.IPrintInitListener;
import com.belroNex.Util.print.IPrintListener;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.PrinterType;
import com.belroNex.Util.print.TextAlign;
import com.belroNex.Util.print.escp.XMLPrinter;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.Util.statusprovider.Status;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ExtrasView;
import com.belroNex.Views.InactivityView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler,
		PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {
	
	static class GPSAccuracy implements IGPSRunnable {

		private double mAccuracy = 0;

		@Override
		public void rawLocationChanged(Location location) {
			if (location == null) return;
			// This is a running average that gives the newest reading half the weight. It starts
			// from 0, so the first fix is halved: readings 10 then 20 give 5 and then 12.5. Null
			// locations leave the value unchanged.
			mAccuracy = (mAccuracy + location.getAccuracy()) / 2;
		}
		
		public double getAccuracy() {
			return mAccuracy;
		}	

		@Override
		public void locationChanged(Location location) {} @Override
		public void onAvailable() {} @Override
		public void onUnavailable() {}
	}
	
	private Printer mPrinter;
	
	private GPSAccuracy mGPSAccuracy;

	private int mInactivityTimes;

	private Booking mActiveBooking;

	private BookingChannel mBookingChannel;
	
	private boolean mActive;
	
	private Handler mDimHandler;
	
	private ReentrantLock mViewStackLockSync = new ReentrantLock();
	
	private void startUserInteraction() {
		ensureInactivityClosed();
		try {
			// This resets the inactivity count whenever the user interacts.
			mInactivityTimes = -1;			
			if (mDimHandler == null)
				return;
			mDimHandler.removeCallbacks(mInactivityTimer);
			// The setting is in seconds, so 30 schedules the inactivity runnable after 30000 ms.
			// Removing it before posting keeps only one pending. A setting of 0 schedules nothing
			// here.
			if (ClientConfig.getInstance().getInactivityTimer() != 0) {
				mDimHandler.removeCallbacks(mInactivity);
				mDimHandler.postDelayed(mInactivity, ClientConfig.getInstance().getInactivityTimer() * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void ensureInactivityClosed() {
		if (mViewStackLockSync == null)
			return;
		// The lock covers only the view lookup. Exceptions are swallowed, so the lock is still
		// released and the method carries on.
		mViewStackLockSync.lock();
		belroNexBaseView inview = null;
		try {
			belroNexBaseView found = ViewFactory.getInstance().getView(InactivityView.class, false);
			if ((found != null) && (found.getVisibility() == View.VISIBLE)) {
				inview = found;
				inview.setPopup(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mViewStackLockSync == null)
				return;
			mViewStackLockSync.unlock();
		}
		// The previous view is shown after the lock is released, so navigation never runs while
		// holding it.
		if (inview != null)
			showPreviousView(inview.getClass());
	}
	
	public boolean isActive() {
		return mActive;
	}
	
	public belroNexMeterState getState() {
		// The order matters. Offline always reports DISABLED, even with a meter, and a meter's own
		// state takes precedence over the plain online VACANT.
		if (isOffline())
			return belroNexMeterState.DISABLED;
		if (getMeter() != null)
			return getMeter().getState();
		else if (isOnline())
			return belroNexMeterState.VACANT;
		return belroNexMeterState.NOT_AVAILABLE;
	}

	public int getActiveId() {
		// With no active booking, this returns 0, as do the request id and place getters below.
		if (mActiveBooking != null)
			return mActiveBooking.getID();
		return 0;
	}
	
	public int getActiveRequestId() {
		if (mActiveBooking != null)
			return mActiveBooking.getRequestId();
		return 0;
	}
	
	public int getActiveRequestPlace() {
		if (mActiveBooking != null)
			return mActiveBooking.getRequestPlace();
		return 0;
	}
	
	public String getActivePermaId() {
		if (mActiveBooking != null)
			return String.format("%d%s", mActiveBooking.getRequestId(), getRequestPlaceLetters(mActiveBooking.getRequestPlace()));
		return null;
	}
	
	public DriverStatus getDriverStatus() {
		if (API() != null)
			return API().getDriverStatus();
		return DriverStatus.Unknown;
	}
	
	public DriverStatusOfflineReason getDriverStatusReason() {
		if (API() != null)
			return API().getDriverStatusReason();
		return DriverStatusOfflineReason.Unknown;
	}
	
	// Encodes the place number as letters (1 = A ... 26 = Z), lowest letter first
	private String getRequestPlaceLetters(int requestPlace) {
		String result = "";
		int temp;
		// Each pass takes one letter for the lowest place and subtracts it before dividing, so
		// there is no zero digit. For example, 28 gives 'B' and then 1 gives 'A', making "BA", and
		// 52 gives 'Z' and then 'A', making "ZA". A place of 0 or less yields no letters.
		for (int div = requestPlace; div > 0; div = (div - temp) / 26) {
			temp = div % 26;
			// A remainder of 0 stands for 'Z' (26), so exact multiples of 26 end in Z instead of
			// carrying an extra digit.
			if (temp == 0)
				temp = 26;
			// Adding 64 maps 1 to 'A' (65) and 26 to 'Z' (90).
			result += (char)(temp + 64);
		}
		return result;
	}
	
	public void clearBookingChannel() {
		if (mBookingChannel != null)
			mBookingChannel.destroy();
		mBookingChannel = null;
	}
	
	public BookingChannel getBookingChannel() {
		// The channel is created lazily once and cached until clearBookingChannel. It stays null
		// when there is no active booking or the booking has no pubsub channel.
		if ((mActiveBooking != null) && (mActiveBooking.getPubsubChannel() != null) && mBookingChannel == null)
			mBookingChannel = ChannelManager.BookingChannel(this, mActiveBooking.getPubsubChannel());
		return mBookingChannel;
	}
	
	public void setOrientation(int orientation) {
		// With the flip preference on, portrait and landscape are turned into their reverse
		// variants. Other orientations pass through unchanged.
		if ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && belroNexDriverPreference.getInstance().getFlipApp())
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && belroNexDriverPreference.getInstance().getFlipApp())
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		// The resource configuration is set before the request so code reading it sees the target
		// orientation.
		getResources().getConfiguration().orientation = getConfigOrientation(orientation);
		setRequestedOrientation(orientation);
	}
	
	public void startPrinter(PrinterType printerType) {
		belroNexDriverPreference.getInstance().setPrinterType(printerType);		
		// The printer is built only once, so a later call with a different type updates the
		// preference but keeps the existing printer.
		if (mPrinter == null) {
            ArrayList<String> addresses = null;
            // With a Bluetooth meter, the meter's stored address is passed to the printer.
            // Otherwise the address list is null.
            if ((belroNexMeterManager.getInstance() != null) && (PushedConfig().getMeterType() == MeterType.Bluetooth)) {
            	addresses = new ArrayList<String>();
            	addresses.add(belroNexDriverPreference.getInstance().getMeterAddress(belroNexMeterManager.getInstance().getName()));
            }
			mPrinter = new BTPrinter(this, printerType == PrinterType.EPSON, addresses);
		}
		mPrinter.start();
	}
	
	/**
	 * The preference is cleared and the type reset to DEFAULT even when no printer was running.
	 */
	public void stopPrinter() {
		if (mPrinter != null)
			mPrinter.stop();
		mPrinter = null;
		belroNexDriverPreference.getInstance().setPrinter(null);
		belroNexDriverPreference.getInstance().setPrinterType(PrinterType.DEFAULT);
	}
	
	public void togglePrinter() {
		if (mPrinter != null) {
			// Restarting needs a printer started here. A meter used as the printer is not
			// restarted.
			mPrinter.stop();
			mPrinter.start();
		}
	}
	
	public boolean isPrinterConnected() {
		return hasPrinter() && (getPrinter().getPrinterState() == ConnectionState.CONNECTED);
	}
	
	public void printTest(final IPrintListener listener) {
		IPrint printer = getPrinter();
		if (printer == null)
			return;
		printTestInternal(printer, listener);
	}
	
	private void printTestInternal(final IPrint printer, final IPrintListener listener) {
		printer.initPrinter(new IPrintInitListener() {
			
			@Override
			public void printerInit(final PrinterError error) {
				// On an init error, only the listener is told and nothing is printed. The lines
				// below are fixed sample data, not real shift figures.
				if (error != PrinterError.None) {
					listener.onPrintFinish(error);
					return;
				}
				printer.printText("Example Cab Co", TextAlign.CENTER, true, false, false, true, false);
				printer.printText("CURRENT SHIFT REPORT", TextAlign.CENTER, false, false, false, true, false);
				printer.lineFeed();
				printer.printText("04/03/2016 16:25", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Driver Number", "6464", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Shift Start", "04/03/2016 15:47", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Hours Total", "1:27", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Total Paid Distance", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Total Fares", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Total Extras", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Total Tolls", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("Total Tips", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.lineFeed();
				printer.printValue("Total Earned", "0.00", TextAlign.CENTER, false, false, false, true, false);
				printer.lineFeed();
				printer.printValue("Cash Collected", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("On Card", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("On Account", "0.00", TextAlign.CENTER, false, false, false, false, false);
				printer.printValue("No of Hirings", "1", TextAlign.CENTER, false, false, false, false, false);
				printer.feedPapercut();
				printer.print(listener);
			}
		});
	}
	
	public boolean hasPrinter() {
		return getPrinter() != null;
	}
	
	/**
	 * A printer started here takes precedence. Otherwise the meter is used when it can print
	 * itself.
	 */
	public IPrint getPrinter() {
		if (mPrinter != null)
			return mPrinter;
		else if ((belroNexMeterManager.getInstance() != null) && IPrint.class.isInstance(belroNexMeterManager.getInstance()))
			return (IPrint) belroNexMeterManager.getInstance();
		return null;
	}
	
	public void printReceipt(final int receiptId) {
		API().getReceipt(receiptId, R.string.loader_default_title, new WeakResponseRunnable<Receipt[], belroNexActivity>(this) {
			@Override
			public void run(APIResponse<Receipt[]> response) {
				if (response.succeded())
					mParent.get().printReceipts(response.getResponse(), false, 0);
				else mParent.get().showError(response);
			}
		});
	}
	
	/**
	 * Receipts print one at a time: the next index starts only from the onFinish of the previous
	 * one. Once the client copies are done and driver copies are enabled, the whole set runs again
	 * with driverCopy true, and that flag stops a third pass. Null or empty input still takes the
	 * driver-copy branch, which then returns at once.
	 */
	private void printReceipts(final Receipt[] receipts, final boolean driverCopy, final int index) {
		if ((receipts == null) || (receipts.length == 0) || (index >= receipts.length)) {
	    	if (!driverCopy && belroNexDriverPreference.getInstance(this).getPrintDriverCopy())
	    		printReceipts(receipts, true, 0);
			return;
		}
		String label = null;
		if (belroNexDriverPreference.getInstance(this).getPrintDriverCopy())
			label = getString(driverCopy ? R.string.receipt_driver_copy : R.string.receipt_client_copy);
		printReport(receipts[index].getXML(), label, new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				printReceipts(receipts, driverCopy, index + 1);
			}
		});
	}

	public void printReport(String xml, String copy, Runnable onFinish) {
		IPrint printer = getPrinter();
		// With no printer, onFinish is never run, so a receipt chain simply stops here.
		if (printer == null)
			return;
		if (!new XMLPrinter(this, printer).print(xml, copy, onFinish))
			showError(R.string.printer_error);
	}
	
	@NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
	public void startGPSInternal() {
		GPS().start();
		mGPSAccuracy = new GPSAccuracy();
		GPS().addActionListener(mGPSAccuracy);
	}
	
	public void startGPS() {
		// This goes through the PermissionsDispatcher helper so startGPSInternal runs only once
		// the location permissions are granted.
		belroNexActivityPermissionsDispatcher.startGPSInternalWithPermissionCheck(this);
	}
	
	@NeedsPermission({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
	public void startServiceInternal() {
		startServiceProc();
	}

	private void startService() {
		belroNexActivityPermissionsDispatcher.startServiceInternalWithPermissionCheck(this);
	}
	
	@OnShowRationale({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
	void showRationaleForPHONE(final PermissionRequest request) {
		// The dialog is not cancelable, so the pending request always ends in either proceed or
		// cancel.
		new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.permission_error_title).setMessage(R.string.permission_phone_rationale)
		.setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((PermissionRequest)mData).proceed();
			}
		}).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((PermissionRequest)mData).cancel();
			}
		}).show();
	}
	
	@OnPermissionDenied({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
	void showDeniedForPHONE() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_phone_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG})
	void showNeverAskForPHONE() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_phone_neverask, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result is required for the dispatcher to run the pending method or the
		// denied and never-ask handlers.
		belroNexActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
	
	@OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
	void showRationaleForCamera(final PermissionRequest request) {
		new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.permission_error_title).setMessage(R.string.permission_location_rationale)
		.setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((PermissionRequest)mData).proceed();
			}
		}).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((PermissionRequest)mData).cancel();
			}
		}).show();
	}

	@OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
	void showDeniedForLocation() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_location_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
	void showNeverAskForLocation() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_location_neverask, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@NeedsPermission({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
	public void sendSMSInternal(String number, String message) {
		SMS.getInstance().sendSMS(number, message);
	}
	
	public void sendSMS(String number, String message) {
		belroNexActivityPermissionsDispatcher.sendSMSInternalWithPermissionCheck(this, number, message);
	}
	
	@OnShowRationale({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
	void showRationaleForSMS(final PermissionRequest request) {
		new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.permission_error_title).setMessage(R.string.permission_sms_rationale)
				.setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PermissionRequest)mData).proceed();
					}
				}).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PermissionRequest)mData).cancel();
					}
				}).show();
	}

	@OnPermissionDenied({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
	void showDeniedForSms() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_sms_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@OnNeverAskAgain({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
	void showNeverAskForSms() {
		runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_sms_neverask, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showExtrasView(double rate, ExtraCharge[] extras, int segment, ObjectRunnable<ExtraCharge[]> callback) {
		setDisableShowMeterTimer(true);
		// The view works on copies, so the caller's extras are untouched until the callback hands
		// back a result. Null stays null.
		final ExtraCharge[] clonedExtraCharges = cloneExtras(extras);
		WeakObjectRunnable<belroNexActivity, ExtrasView> visibleViewRunnable = new WeakObjectRunnable<belroNexActivity, ExtrasView>(this) {
			@Override
			public void run(ExtrasView extrasView) {
				extrasView.setCallback(rate, clonedExtraCharges, segment, callback);
			}
		};
		setVisibleView(ExtrasView.class, false, true, visibleViewRunnable);
	}

	private ExtraCharge[] cloneExtras(ExtraCharge[] extras) {
		if (extras == null)
			return null;

		ExtraCharge[] clonedExtraCharges = new ExtraCharge[extras.length];
		for (int i = 0; i < extras.length; i++) {
			// Each element is replaced by a new ExtraCharge built from the original.
			clonedExtraCharges[i] = new ExtraCharge(extras[i]);
		}

		return clonedExtraCharges;
	}
	
	@Override
	public void onStatusChanged(Status status) {
		// An Offline status reacts according to the pushed config. MarkUnavailable goes offline on
		// a short break only when currently online. GenerateStreetBooking hires only when not
		// already booked.
		if (status == Status.Offline) {
			if (PushedConfig().getStatusProviderAction() == StatusProviderAction.MarkUnavailable) {
				if (isOnline() && (API() != null)) {
					API().offline(DriverStatusOfflineReason.ShortBreak, 0, 0, 0, true, 0, null);
				}
			} else if ((PushedConfig().getStatusProviderAction() == StatusProviderAction.GenerateStreetBooking) && !isBooked()) {
				hire(false, false, new WeakResponseRunnable<Driver, belroNexActivity>(this) {				
					@Override
					public void run(APIResponse<Driver> response) {
						// A null or failed response shows an error.
						if ((response == null) || !response.succeded())
							mParent.get().showError(response);
					}
				});
			}
		} else if (isOffline() && (API() != null))
			API().online(0);
	}
}
