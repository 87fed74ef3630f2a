package com.belroNex.Driver;
import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.widget.Toast;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.CardField;
import com.belroNex.API.Entities.CardFieldValue;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.Type;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Data.belroNexDatabase;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.DeviceSelector;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.IActivityRunnerListener;
import com.belroNex.Util.ImageDownloader;
import com.belroNex.Util.ImageDownloaderRunnable;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PIM.PIMConnectionStatus;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.BluetoothDevicesView;
import com.belroNex.Views.DeviceDisconnectedView;
import com.belroNex.Views.DevicesView;
import com.belroNex.Views.PIMDeviceConnectionStatusView;
import com.belroNex.Views.PickerView;
import com.belroNex.Views.USBSerialDevicesView;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import wei.mark.standout.StandOutWindow;

@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity implements IActivityListener, Thread.UncaughtExceptionHandler, PickListAlertDialogFragment.OnItemClickedListener, IStatusProviderListener, IRooflightListener, IDeviceSelectorViewProvider, ICardReaderConfigProvider {
	private static SparseArray<Zone> mZones;
	private DeviceDisconnectedView mDeviceDisconnectedView;
	private PIMDeviceConnectionStatusView mPIMDeviceConnectionStatusView;
	private boolean mDisableShowMeterTimer = false;
	private List<IActivityRunnerListener> mResultListeners = new ArrayList<IActivityRunnerListener>();
	private DeviceSelector mDeviceSelector;
	private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();
	private ReentrantLock mViewStackLockSync = new ReentrantLock();

	@NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
	public void showFloatingInternal(Class<? extends StandOutWindow> clazz, int id) {
		mService.showFloating(clazz, id);
	}

	@OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
	void showRationaleForSystemAlert(final PermissionRequest request) {
		// The dialog cannot be cancelled, so the request always ends in either proceed or cancel.
		// The request is handed to each listener as its data.
		new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.permission_error_title) //
				.setMessage(R.string.permission_system_alert_rationale) //
				.setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionRequest request = (PermissionRequest) mData;
						request.proceed();
					}
				}).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionRequest request = (PermissionRequest) mData;
						request.cancel();
					}
				}).show();
	}

	@OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
	void showDeniedForSystemAlert() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_system_alert_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@OnNeverAskAgain(Manifest.permission.SYSTEM_ALERT_WINDOW)
	void showNeverAskForSystemAlert() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_system_alert_neverask, Toast.LENGTH_SHORT).show();
			}
		});
	}





	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	public void storageInitInternal(Runnable completed) {
		// Runs only once the storage permission is granted. A null callback is allowed.
		if (completed != null)
			completed.run();
	}

	public void storageInit(Runnable completed) {
		// Goes through the generated dispatcher. Calling storageInitInternal directly would skip
		// the permission check.
		belroNexActivityPermissionsDispatcher.storageInitInternalWithPermissionCheck(this, completed);
	}

	public MapDownloader MapDownloader() {
		return mService.MapDownloader();
	}

	@OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	void showRationaleForStorage(final PermissionRequest request) {
		// Same non-cancellable rationale dialog, for storage.
		new belroNexAlertDialog(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.permission_error_title) //
				.setMessage(R.string.permission_storage_rationale) //
				.setPositiveButton(R.string.button_allow, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionRequest request = (PermissionRequest) mData;
						request.proceed();
					}
				}).setNegativeButton(R.string.button_deny, new WeakDialogInterfaceOnClickListener<belroNexActivity>(this, request) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionRequest request = (PermissionRequest) mData;
						request.cancel();
					}
				}).show();
	}

	@OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	void showDeniedForStorage() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	void showNeverAskForStorage() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				Toast.makeText(mParent.get(), R.string.permission_storage_neverask, Toast.LENGTH_SHORT).show();
			}
		});
	}


	private static belroNexService mService;

	private Bitmap mLogoBitmap;

	private ImageDownloader mDownloader;

	private belroNexDriverPreference mConfiguration;


	@Override
	public void onUserInteraction() {
		startUserInteraction();
		super.onUserInteraction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		runActivityResultListeners(requestCode, resultCode, data);
		// Listeners get the result first, then the dispatcher. SYSTEM_ALERT_WINDOW is granted
		// through a settings screen and comes back as an activity result, so dropping this call
		// would leave that request unresolved.
		belroNexActivityPermissionsDispatcher.onActivityResult(this, requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void runActivityResultListeners(int requestCode, int resultCode, Intent data) {
		// The list is iterated directly, so a listener must not add or remove listeners from
		// inside its own onActivityResult.
		for (IActivityRunnerListener result : mResultListeners)
			result.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void addOnActivityResultListener(IActivityRunnerListener result) {
		// Duplicates are ignored, so each listener gets a result only once per call.
		if (!mResultListeners.contains(result))
			mResultListeners.add(result);
	}

	@Override
	public void removeOnActivityResultListener(IActivityRunnerListener result) {
		if (mResultListeners.contains(result))
			mResultListeners.remove(result);
	}

	/**
	 * Holds the activity weakly, so a pending logo download does not keep a destroyed activity
	 * alive.
	 */
	static class SplashImageDownloaderRunnable extends ImageDownloaderRunnable {

		WeakReference<belroNexActivity> mView;
		ObjectRunnable<Bitmap> mDownloadCompleted;

		public SplashImageDownloaderRunnable(belroNexActivity view, ObjectRunnable<Bitmap> downloadCompleted) {
			super(view);
			mView = new WeakReference<belroNexActivity>(view);
			mDownloadCompleted = downloadCompleted;
		}

		@Override
		public void ready(Bitmap bitmap) {
			// the activity may already have been collected when the download finishes
			belroNexActivity view = mView.get();
			if (view != null)
				view.imageDownloadRunnable(bitmap);
			if (mDownloadCompleted != null)
				mDownloadCompleted.run(bitmap);
		}

		/**
		 * Drops the callback and activity references when this object is finalized.
		 */
		@Override
		protected void finalize() throws Throwable {
			mDownloadCompleted = null;
			if (mView != null)
				mView.clear();
			mView = null;
			super.finalize();
		}
	}

	/**
	 * A null bitmap keeps the logo that is already set.
	 */
	private void imageDownloadRunnable(Bitmap bitmap) {
		if (bitmap != null)
			mLogoBitmap = bitmap;
	}

	public void downloadLogo(ObjectRunnable<Bitmap> downloadCompleted) {
		// The bundled logo is set first, so getLogo has a value before the download finishes, or
		// when none is started. A download starts only when Driverauth supplies a logo.
		mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.belronex);
		if (Driverauth.getInstance().getLogo() != null)
			mDownloader.download(Driverauth.getInstance().getLogo(), new SplashImageDownloaderRunnable(this, downloadCompleted));
	}

	public Bitmap getLogo() {
		return mLogoBitmap;
	}


	public belroNexDriverPreference getConfiguration() {
		return mConfiguration;
	}


	public void showMessage(String message, boolean failed) {
		com.belroNex.API.Entities.Message msg = new com.belroNex.API.Entities.Message(message);
		showNotificationMessage(new com.belroNex.API.Entities.Message[] { msg });
		// The activity is brought forward only when no credit card payment is running and the
		// message type is NOTICE or INFO (ignoring case). Focus suppression must also be off, or
		// the driver must not be booked.
		if (isNotCreditcardPayment() && (msg.getType().compareToIgnoreCase("NOTICE") == 0 || msg.getType().compareToIgnoreCase("INFO") == 0) && (!ClientConfig.getInstance().getFocusSuppress() || !isBooked())) {
			startActivity();
		}
	}

	public void showSpoofingMessage() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				// The dialog cannot be cancelled. Its only button forces authentication again.
				new belroNexAlertDialog(mParent.get()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.spoofing_title) //
						.setMessage(R.string.spoofing_message) //
						.setPositiveButton(R.string.spoofing_ok_button, new WeakDialogInterfaceOnClickListener<belroNexActivity>(mParent.get()) {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								View().ensureAuthentication(true);
							}
						}).show();
			}
		});
	}





	public void showCreditCards(final ObjectRunnable<Type> callback) {
		if (API() != null)
			API().creditCardTypes(null, R.string.loader_default_title, new WeakResponseRunnable<Type[], belroNexActivity>(this, callback) {
				@Override
				public void run(APIResponse<Type[]> result) {
					mParent.get().creditCardTypes(result, (ObjectRunnable<Type>) mData);
				}
			});
	}

	protected void creditCardTypes(final APIResponse<Type[]> result, final ObjectRunnable<Type> callback) {
		// A null result is also passed on to showError.
		if (result == null || !result.succeded() || result.getResponse() == null)
			showError(result);
		else
			setVisibleView(PickerView.class, new ObjectRunnable<PickerView>() {
				@Override
				public void run(PickerView value) {
					Type[] response = result.getResponse();
					// names[i] is the name of response[i], so the picker's labels line up with the
					// objects it returns.
					String[] names = new String[response.length];
					int cnt = 0;
					for (Type u : response) {
						names[cnt] = u.getName();
						cnt++;
					}
					value.setValues(belroNexActivity.this.getString(R.string.card_select_card_type_title), names, response, callback);
				}
			});
	}

	public void showCardFieldPickerView(final CardField field, final String parentvalue, final ObjectRunnable<String> callback) {
		setVisibleView(PickerView.class, new ObjectRunnable<PickerView>() {
			@Override
			public void run(PickerView value) {
				// A field with a parent takes its values from the entry keyed by the parent's
				// value. If that key is absent, the picker is left unfilled.
				ArrayList<CardFieldValue> vals = field.getValues();
				if (field.getParent() != null) {
					vals = null;
					if (field.getValuesHash().containsKey(parentvalue))
						vals = field.getValuesHash().get(parentvalue).getValues();
				}
				if (vals != null) {
					String[] names = new String[vals.size()];
					String[] ids = new String[vals.size()];
					// Null entries leave null slots at the same index, so ids and names stay
					// aligned with vals.
					for (int i = 0; i < vals.size(); i++) {
						CardFieldValue val = vals.get(i);
						if (val == null)
							continue;
						names[i] = val.getName();
						ids[i] = val.getValue();
					}
					// Here ids come before names. creditCardTypes passes names and then the Type
					// objects.
					value.setValues(field.getPlaceholder(), ids, names, callback);
				}
			}
		});
	}

	/**
	 * Built once from the database on first call and shared by every instance. Later database
	 * changes are not picked up. If two zones share an ID, the later one replaces the earlier.
	 */
	public static SparseArray<Zone> getZones() {
		if (mZones == null) {
			mZones = new SparseArray<Zone>();
			Zone[] zonesList = belroNexDatabase.getInstance().getZones();
			for (Zone zone : zonesList) {
				mZones.put(zone.getID(), zone);
			}
		}
		return mZones;
	}

	private Driver mCurrentResponse;

	public Driver getCurrentResponse() {
		return mCurrentResponse;
	}


	public boolean isOnline() {
		return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Online;
	}

	public boolean isBooked() {
		return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Booked;
	}

	public boolean isPOB() {
		// Past-POB is checked only while booked. Any other status gives false.
		if (isBooked()) {
			Booking request = getActiveRequest();
			return request != null && (request.isAfterPOB());
		}
		return false;
	}

	public boolean isOfflineWithReason(boolean checkReason) {
		// Offline counts here when there is no driver response at all, or the status is Offline.
		// With checkReason true, a LongBreak or ShortBreak reason stops it counting. For example,
		// Offline on ShortBreak gives false with checkReason true and true with checkReason false.
		return mCurrentResponse == null || (mCurrentResponse.getStatus() == DriverStatus.Offline && !((mCurrentResponse.getReason() == DriverStatusOfflineReason.LongBreak || mCurrentResponse.getReason() == DriverStatusOfflineReason.ShortBreak) && checkReason));
	}

	public boolean isOffline() {
		return mCurrentResponse != null && mCurrentResponse.getStatus() == DriverStatus.Offline;
	}

	/**
	 * Looks only at the top of the view stack, which is its last element, while holding the stack
	 * lock. An empty stack gives false, because isInstance(null) is false.
	 */
	public <View extends belroNexBaseView> boolean isView(Class<View> viewClass) {
		if (mViewStackLockSync == null)
			return false;
		mViewStackLockSync.lock();
		try {
			// checks the view on top of the stack
			return (viewClass.isInstance(mViewStack.size() > 0 ? mViewStack.get(mViewStack.size() - 1) : null));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mViewStackLockSync == null)
				return false;
			mViewStackLockSync.unlock();
		}
		return true;
	}

	@Override
	public <D, V extends DevicesView> void showDevicesView(final IDeviceSelected<D> selectedDevice, final String name, final Object data, Class<V> viewClass) {
		System.out.println("WILL SHOW BLUETOOTH DEVICES !!!!!!!!!!!");
		// Nothing happens if this view class is already on top, which avoids stacking the same
		// devices view twice. The meter timer is disabled before the view is shown.
		if (!isView(viewClass)) {
			setDisableShowMeterTimer(true);
			System.out.println("SHOWING BLUETOOTH DEVICES !!!!!!!!!!!");
			setVisibleView(viewClass, true, new ObjectRunnable<V>() {
				@Override
				public void run(V view) {
					System.out.println("SETTING BLUETOOTH DEVICES !!!!!!!!!!!");
					view.show(selectedDevice, name, data);
				}
			});
		}
	}

	public void backToActive() {
		ViewFactory.getInstance().getView(ActiveBookingView.class).backToActive();
	}

	public void setDisableShowMeterTimer(boolean disable) {
		mDisableShowMeterTimer = disable;
	}

	public boolean getDisableShowMeterTimer() {
		return mDisableShowMeterTimer;
	}

	public void resetActiveMeterTimer() {
		ViewFactory.getInstance().getView(ActiveBookingMeterView.class).resetShowTimer();
	}

	public void free() {
		ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if (view != null)
			view.free();
	}

	public boolean isMeterAvailable() {
		return ViewFactory.getInstance().getView(ActiveBookingView.class).isMeterAvailable();
	}

	public void resumeMeter() {
		ActiveBookingMeterView view = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
		if (view != null)
			view.resumeMeter();
	}

	private FareCalculator mCalculator;

	/**
	 * Caches the first non-null calculator. While the meter view is absent, it returns null and
	 * retries on the next call.
	 */
	public FareCalculator getMeter() {
		if (mCalculator == null) {
			ActiveBookingMeterView view = ViewFactory.getInstance().getView(ActiveBookingMeterView.class);
			if (view != null)
				mCalculator = view.getFareCalculator();
		}
		return mCalculator;
	}

	/**
	 * Returns 0 when there is no active booking view.
	 */
	public double getDetailedExtras() {
		ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if (view != null)
			return view.getDetailedExtras();
		return 0;
	}

	/**
	 * Returns false when there is no active booking view.
	 */
	public boolean allowBids() {
		ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if (view != null)
			return view.allowBids();
		return false;
	}

	/**
	 * Returns 0 when there is no active booking view.
	 */
	public double getSurcharges() {
		ActiveBookingView view = ViewFactory.getInstance().getView(ActiveBookingView.class);
		if (view != null)
			return view.getSurcharges();
		return 0;
	}

	@Override
	public <D> void showDevicesList(IDeviceSelected<D> selectedDevice, String title, Object data, Class<D> devClass, IDevicesViewProvider resId) {
		if (mDeviceSelector == null)
			mDeviceSelector = new DeviceSelector<D>(this);
		// An explicit view provider takes priority over the lookup by device type. The selector is
		// created once and then reused.
		mDeviceSelector.showDeviceSelector(title, selectedDevice, data, resId == null ? getViewClass(devClass) : resId.getView());
	}

	// picks the devices view matching the device type
	private <D> Class getViewClass(Class<D> clazz) {
		// isAssignableFrom tests whether clazz is a supertype of the device class. Passing
		// Object.class therefore matches BluetoothDevice first and yields BluetoothDevicesView.
		// Any other type gives null.
		if (clazz.isAssignableFrom(BluetoothDevice.class))
			return BluetoothDevicesView.class;
		else if (clazz.isAssignableFrom(UsbDevice.class)) {
			return USBSerialDevicesView.class;
		} else
			return null;
	}


	/**
	 * Callers may be on any thread, so the status view is updated on the UI thread. The activity
	 * is referenced weakly.
	 */
	public void showDeviceStatus(final belroNexMeterConnectionStatus status, final String name, final boolean connected) {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				mParent.get().showDeviceStatusInternal(status, name, connected);
			}
		});
	}

	private void showDeviceStatusInternal(belroNexMeterConnectionStatus status, String deviceName, boolean connected) {
		// One view is created lazily with the application context and reused on every later call.
		// It is registered as a notification before its status is set.
		if (mDeviceDisconnectedView == null)
			mDeviceDisconnectedView = new DeviceDisconnectedView(getApplicationContext(), this);
		addNotification(mDeviceDisconnectedView);
		mDeviceDisconnectedView.show();
		mDeviceDisconnectedView.setStatus(status, deviceName, connected);
	}

	public void removeDeviceDisconnected() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				mParent.get().removeDeviceDisconnectedInternal();
			}
		});
	}

	private void removeDeviceDisconnectedInternal() {
		// Does nothing if the view was never shown.
		if (mDeviceDisconnectedView != null) {
			mDeviceDisconnectedView.hide();
			removeNotification(mDeviceDisconnectedView);
		}
	}

	public void showPIMDeviceDisconnected(final PIMConnectionStatus status, final String name) {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				mParent.get().showPIMDeviceDisconnectedInternal(status, name);
			}
		});
	}

	private void showPIMDeviceDisconnectedInternal(PIMConnectionStatus status, String deviceName) {
		// Same lazy create-and-reuse pattern as the meter status view.
		if (mPIMDeviceConnectionStatusView == null)
			mPIMDeviceConnectionStatusView = new PIMDeviceConnectionStatusView(getApplicationContext(), this);
		addNotification(mPIMDeviceConnectionStatusView);
		mPIMDeviceConnectionStatusView.show();
		mPIMDeviceConnectionStatusView.setStatus(status, deviceName);
	}

	public void removePIMDeviceDisconnected() {
		this.runOnUiThread(new WeakRunnable<belroNexActivity>(this) {
			@Override
			public void run() {
				mParent.get().removePIMDeviceDisconnectedInternal();
			}
		});
	}

	private void removePIMDeviceDisconnectedInternal() {
		if (mPIMDeviceConnectionStatusView != null) {
			mPIMDeviceConnectionStatusView.hide();
			removeNotification(mPIMDeviceConnectionStatusView);
		}
	}

}
