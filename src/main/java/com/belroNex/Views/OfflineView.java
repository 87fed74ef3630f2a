/*
 * Shows the choices a driver has while going off duty: long or short break, the street job
 * variants, logout and back. Each button listener calls back into this view, and some actions
 * first open a destination picker. A 15-second timer is restarted by show and by each picker. When
 * it finishes, revertHome may put the driver online again and returns to HomeView. A successful
 * break request cancels that timer, and close also cancels it, so a completed action is not undone
 * later. show uses the buttons, so it needs onInitialize to have run first.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Area;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterConnectionStatus;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.domain.driver.model.DriverStatus;
import com.belroNex.domain.driver.model.DriverStatusOfflineReason;

import java.lang.ref.WeakReference;

public class OfflineView extends belroNexBaseView {

	/**
	 * Countdown in milliseconds for the revert timer: 15000 ms is 15 seconds, ticking every 1000
	 * ms.
	 */
	private static final long DEFAULT_INTERVAL = 15000;

	private Button mEngagedButton;
	private Button mStepoutButton;
	private Button mHiredButton;
	private Button mSharedHiredButton;
	private Button mHiredFixedFareButton;
	private Button mLogoutButton;
	private Button mBackButton;

	/**
	 * Set by show. When true and the service reports offline, close and revertHome send an online
	 * request.
	 */
	private boolean mRevert;

	/**
	 * At most one timer is live at a time. startRevertHomeTimer cancels the old one first, and
	 * cancelRevertHomeTimer nulls the field, so repeated cancels do nothing.
	 */
	CountDownTimer mReturnHomeTimer;

	public OfflineView(final Context context, final belroNexActivity parent) {
		super(context, parent);
	}

	@Override
	public void onInitialize() {
		this.setContentView(R.layout.offline);

		mEngagedButton = (Button) findView(R.id.offline_engaged_button);
		mEngagedButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				// Long break and short break share offlineClick and differ only in the reason sent
				// to the API.
				View().offlineClick(DriverStatusOfflineReason.LongBreak);
			}

		});

		mStepoutButton = (Button) findView(R.id.offline_stepout_button);
		mStepoutButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().offlineClick(DriverStatusOfflineReason.ShortBreak);
			}

		});

		mHiredButton = (Button) findView(R.id.offline_hired);
		mHiredButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().hired();
			}

		});

		mSharedHiredButton = (Button) findView(R.id.offline_shared_hired);
		mSharedHiredButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().sharedHired();
			}

		});

		mHiredFixedFareButton = (Button) findView(R.id.offline_hired_fixed_fare);
		mHiredFixedFareButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().hiredFixedFare();
			}

		});

		mLogoutButton = (Button) findView(R.id.offline_logout_button);
		mLogoutButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().logout();
			}

		});

		mBackButton = (Button) findView(R.id.offline_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<OfflineView>(this) {
			@Override
			public void onClick(View v) {
				View().onBackPressed();
			}

		});
	}

	private void sharedHired() {
		// Disabled while the shared view is open. When that view runs the callback, this view
		// closes, which may send the driver online.
		mSharedHiredButton.setEnabled(false);
		Service().showHiredShareView(new WeakRunnable<OfflineView>(this) {

			@Override
			public void run() {
				mParent.get().close();
			}
		});
	}
	
	protected void hired() {
		// Disabled until the street job request answers; hiredInternal re-enables it on success
		// and on failure alike.
		mHiredButton.setEnabled(false);

		if (PIMManager.getInstance() != null)
			PIMManager.getInstance().clear();

		// When the pushed config requires a street job destination, the picker opens and the timer
		// restarts. If the picker is not answered within 15 seconds, revertHome runs.
		if (Service().PushedConfig().getRequireStreetJobDestination()) {
			if (Service() != null) {
				startRevertHomeTimer(DEFAULT_INTERVAL);

				Service().showDestionationUpdateView(false, new DestionationUpdate<OfflineView>(OfflineView.this) {
					@Override
					public void run(Zone z, Area a, int t) {
						// Only the zone is forwarded, and a null zone becomes id 0, the same value
						// used when no destination is required.
						mParent.get().hiredInternal(z == null ? 0 : z.getID());
					}

				}, null, 2, true);
			}
		}
		else {
			hiredInternal(0);
		}
	}

	protected void hiredInternal(int zone) {
		Service().API().streetJob(false, zone, 0, 0, 0, false, R.string.loader_default_title,
				new WeakResponseRunnable<Driver, OfflineView>(this) {
					@Override
					public void run(final APIResponse<Driver> parameter) {
						// The result is handled on the UI thread because it switches views, shows
						// dialogs and touches widgets.
						mParent.get().Service().runOnUiThread(new WeakRunnable<OfflineView>(mParent.get()) {
							@Override
							public void run() {
								// On success the offline-waiting flag is cleared and onBackPressed
								// closes this view, which also cancels the timer. A null or failed
								// response is shown as an error and the view stays.
								if (parameter != null && parameter.succeded()) {
									Service().setOfflineWaiting(false);
									mParent.get().onBackPressed();
								}
								else {
									mParent.get().Service().showError(parameter);
								}

								// The button is re-enabled in both cases.
								mParent.get().mHiredButton.setEnabled(true);
							}

						});
					}
				});
	}

	protected void hiredFixedFare() {
		Service().showHiredFixedFareView(new WeakRunnable<OfflineView>(this) {
			@Override
			public void run() {
				mParent.get().close();
			}
		});
	}

	protected void logout() {
		// Logout is dropped silently only when every part of the chain holds: config present,
		// meter mode 2 or 3, meter manager present and not CONNECTED. If any part is null, the
		// dialog shows.
		if (Service() != null && Service().PushedConfig() != null
				&& (Service().PushedConfig().getMeterEnabled() == 2 || Service().PushedConfig().getMeterEnabled() == 3)
				&& belroNexMeterManager.getInstance() != null
				&& belroNexMeterManager.getInstance().getStatus() != belroNexMeterConnectionStatus.CONNECTED) {
			return;
		}
		
		// Only the positive button acts, by stopping the application. Cancel has no listener and
		// just dismisses the dialog.
		new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.offline_logout_title).setMessage(R.string.offline_logout_message)
				.setPositiveButton(R.string.offline_logout_ok, new WeakDialogInterfaceOnClickListener<OfflineView>(this) {
					public void onClick(DialogInterface dialog, int which) {
						if (View().Service() != null) {
							View().Service().stopApplication(false);
						}
					}

				}).setNegativeButton(R.string.offline_logout_cancel, null).show();
	}

	private void offlineClick(final DriverStatusOfflineReason reason) {
		// If the engaged destination is required, the picker supplies zone, area and time.
		// Otherwise all three are sent as 0.
		if (Service().PushedConfig().getRequireEngagedDestination()) {
			if (Service() != null) {
				startRevertHomeTimer(DEFAULT_INTERVAL);

				Service().showDestionationUpdateView(false, new DestionationUpdate<OfflineView>(OfflineView.this) {
					@Override
					public void run(Zone z, Area a, int t) {
						// A null zone or area becomes id 0, while t is passed through unchanged.
						mParent.get().offline(reason, z == null ? 0 : z.getID(), a == null ? 0 : a.getID(), t);
					}

				}, null, 2, true);
			}
		}
		else {
			offline(reason, 0, 0, 0);
		}
	}

	private void offline(DriverStatusOfflineReason reason, int zoneId, int areaId, int timeValue) {
		stop();

		Service().API().offline(reason, zoneId, areaId, timeValue, true, R.string.loader_default_title,
				new WeakResponseRunnable<Driver, OfflineView>(this) {
					public void run(final APIResponse<Driver> offlineDriver) {
						mParent.get().Service().runOnUiThread(new WeakRunnable<OfflineView>(mParent.get(), offlineDriver) {

							@Override
							public void run() {
								// The response is read from mData, which was handed to the
								// WeakRunnable constructor, rather than from the enclosing
								// parameter.
								APIResponse<Driver> offlineDriver = (APIResponse<Driver>) mData;

								if (offlineDriver != null && offlineDriver.succeded()) {
									// Cancelling here stops revertHome from putting the driver
									// back online after the break succeeded. The home data is then
									// updated from the returned driver, the view returns to home,
									// and an info dialog is shown whose OK only dismisses it.
									cancelRevertHomeTimer();

									Service().setOfflineWaiting(false);
									mParent.get().Service().updateHome(offlineDriver.getResponse());

									Service().showPreviousView(HomeView.class, OfflineView.class);
									new AlertDialog.Builder(mParent.get().Service()).setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(R.string.offline_message_title).setMessage(R.string.offline_message_message)
											.setPositiveButton(R.string.offline_message_ok,
													new WeakDialogInterfaceOnClickListener<OfflineView>(mParent.get()) {
														public void onClick(DialogInterface dialog, int which) {
															// No-Op
														}

													}).show();
								}
								else {
									// On failure the timer keeps running, so revertHome can still
									// fire.
									Service().showError(offlineDriver);
								}
							}
						});
					}
				});
	}

	@Override
	public void onBackPressed() {
		// close may send the online request and cancels the timer before the base class handles
		// back navigation.
		close();

		super.onBackPressed();
	}

	private void close() {
		if (shouldRevert()) {
			// The response is not inspected: offline waiting is cleared whatever the result.
			Service().API().online(0, new WeakResponseRunnable<Driver, OfflineView>(this) {
				public void run(APIResponse<Driver> onlineDriver) {
					Service().setOfflineWaiting(false);
				}
			});
		}

		// The timer is cancelled whether or not a revert request was sent.
		cancelRevertHomeTimer();
	}

	private void startRevertHomeTimer(long durationMS) {
		cancelRevertHomeTimer();

		// The timer holds this view only weakly. Its ticks do nothing; only onFinish acts.
		mReturnHomeTimer = new BackToHomeCountDownTimer(this, durationMS, 1000);
		mReturnHomeTimer.start();
	}

	private void cancelRevertHomeTimer() {
		if (mReturnHomeTimer != null) {
			mReturnHomeTimer.cancel();
			mReturnHomeTimer = null;
		}
	}

	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Runs when the timer finishes. It makes the same conditional online request as close, then
	 * returns to HomeView unless the service reports a booking.
	 */
	public void revertHome() {
		if (Service() != null) {
			if (shouldRevert()) {
				Service().API().online(0, new WeakResponseRunnable<Driver, OfflineView>(this) {
					public void run(APIResponse<Driver> onlineDriver) {
						Service().setOfflineWaiting(false);
					}
				});
			}

			if (!Service().isBooked()) {
				Service().showPreviousView(HomeView.class, OfflineView.class);
			}
		}
	}

	/**
	 * If the view has been collected or cleared, onFinish does nothing.
	 */
	static class BackToHomeCountDownTimer extends CountDownTimer {
		WeakReference<OfflineView> mView;

		public BackToHomeCountDownTimer(OfflineView view, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			mView = new WeakReference<OfflineView>(view);
		}

		@Override
		public void onFinish() {
			if (mView != null && mView.get() != null)
				mView.get().revertHome();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// No-Op
		}

		@Override
		protected void finalize() throws Throwable {
			clear();

			super.finalize();
		}

		public void clear() {
			// Clearing the reference turns any later onFinish into a no-op.
			if (mView != null)
				mView.clear();
			mView = null;
		}
	}

	private boolean shouldRevert() {
		// Both conditions must hold. For example, with revert true but the service already online,
		// no request is sent.
		return mRevert && Service().isOffline();
	}

	public void show(DriverStatus status, DriverStatusOfflineReason reason, boolean revert) {
		// Visibility comes from each button's own client-config flag. The button is disabled only
		// when all three hold: disabled-on-penalty is set, the status is Offline and the reason is
		// Penalty. So Offline for Penalty gives disabled, and Offline for ShortBreak gives
		// enabled.
		mHiredButton.setVisibility(ClientConfig.getInstance().getStreetJobsEnabled() ? View.VISIBLE : View.GONE);
		mHiredButton.setEnabled(!ClientConfig.getInstance().isStreetJobDisabledOnPenalty() || status != DriverStatus.Offline || reason != DriverStatusOfflineReason.Penalty);

		mHiredFixedFareButton.setVisibility(ClientConfig.getInstance().isStreetJobFixedFareEnabled() ? View.VISIBLE : View.GONE);
		mHiredFixedFareButton.setEnabled(!ClientConfig.getInstance().isStreetJobDisabledOnPenalty() || status != DriverStatus.Offline || reason != DriverStatusOfflineReason.Penalty);

		mSharedHiredButton.setVisibility(ClientConfig.getInstance().getSharedStreetJobsEnabled() ? View.VISIBLE : View.GONE);
		mSharedHiredButton.setEnabled(!ClientConfig.getInstance().isStreetJobDisabledOnPenalty() || status != DriverStatus.Offline || reason != DriverStatusOfflineReason.Penalty);

		mRevert = revert;

		// Every show restarts the 15-second revert timer.
		startRevertHomeTimer(DEFAULT_INTERVAL);

		mEngagedButton.setVisibility(ClientConfig.getInstance().getLongBreakDisabled() ? View.GONE : View.VISIBLE);
		mStepoutButton.setVisibility(ClientConfig.getInstance().getShortBreakDisabled() ? View.GONE : View.VISIBLE);
		// Both break buttons are disabled when the status is already Offline and enabled for any
		// other status.
		switch (status) {
			case Offline:
				mEngagedButton.setEnabled(false);
				mStepoutButton.setEnabled(false);
				break;
			default:
				mEngagedButton.setEnabled(true);
				mStepoutButton.setEnabled(true);
				break;

		}
	}

	@Override
	public void onDestroy() {
		// Listeners and references are dropped and the timer is cancelled, so revertHome cannot
		// run on a destroyed view.
		if (mEngagedButton != null)
			mEngagedButton.setOnClickListener(null);
		mEngagedButton = null;

		if (mStepoutButton != null)
			mStepoutButton.setOnClickListener(null);
		mStepoutButton = null;

		if (mHiredButton != null)
			mHiredButton.setOnClickListener(null);
		mHiredButton = null;

		if (mLogoutButton != null)
			mLogoutButton.setOnClickListener(null);
		mLogoutButton = null;

		if (mBackButton != null)
			mBackButton.setOnClickListener(null);
		mBackButton = null;

		cancelRevertHomeTimer();

		super.onDestroy();
	}
}
