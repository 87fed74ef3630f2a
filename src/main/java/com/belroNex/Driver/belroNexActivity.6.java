package com.belroNex.Driver;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.belroNex.API.API;
import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Comment;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Tariff;
import com.belroNex.API.Entities.Zone;
import com.belroNex.API.Entities.enums.SilentPanic;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.CardReader.ICardReaderConfigProvider;
import com.belroNex.Util.CommentRunnable;
import com.belroNex.Util.IActivityListener;
import com.belroNex.Util.MapDownloader;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.PaymentTypeRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.analytics.AppAnalytics;
import com.belroNex.Util.rooflight.IRooflightListener;
import com.belroNex.Util.statusprovider.IStatusProviderListener;
import com.belroNex.View.Data.DestionationUpdate;
import com.belroNex.View.base.IDeviceSelectorViewProvider;
import com.belroNex.View.base.PickListAlertDialogFragment;
import com.belroNex.Views.AccessibilityMenuView;
import com.belroNex.Views.ActiveBookingMeterView;
import com.belroNex.Views.ActiveBookingNoticeView;
import com.belroNex.Views.ActiveBookingOptionsView;
import com.belroNex.Views.ActiveBookingPaymentTypeView;
import com.belroNex.Views.ActiveBookingView;
import com.belroNex.Views.BaseMessageAddView;
import com.belroNex.Views.CommentView;
import com.belroNex.Views.ContactBaseView;
import com.belroNex.Views.DestionationRequestView;
import com.belroNex.Views.DestionationUpdateView;
import com.belroNex.Views.DevicesMenuView;
import com.belroNex.Views.EarningsView;
import com.belroNex.Views.GPSSettingsView;
import com.belroNex.Views.GeneralCommentView;
import com.belroNex.Views.HiredFixedFareView;
import com.belroNex.Views.HiredSharedView;
import com.belroNex.Views.HomeOptionsView;
import com.belroNex.Views.MapDownloadView;
import com.belroNex.Views.MapsView;
import com.belroNex.Views.MessageNotificationView;
import com.belroNex.Views.MessageResponseView;
import com.belroNex.Views.MessageView;
import com.belroNex.Views.MessagesView;
import com.belroNex.Views.MeterSealCalibrationView;
import com.belroNex.Views.MeterSealView;
import com.belroNex.Views.MeterSettingsView;
import com.belroNex.Views.OBDSettingsView;
import com.belroNex.Views.OffersOldView;
import com.belroNex.Views.OffersView;
import com.belroNex.Views.OfflineView;
import com.belroNex.Views.PIMSettingsView;
import com.belroNex.Views.PanicCancelView;
import com.belroNex.Views.RooflightSettingsView;
import com.belroNex.Views.SettingsView;
import com.belroNex.Views.TariffView;
import com.belroNex.Views.TicketView;
import com.belroNex.Views.ZoneView;
import com.belroNex.Views.ZonesActivityView;
import com.belroNex.Views.ZonesClearView;
import com.belroNex.Views.belroNexBaseView;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import org.osmdroid.util.GeoPoint;
import permissions.dispatcher.RuntimePermissions;

/**
 * Abstract base for the driver screens. Each show method hands setVisibleView a view class and a
 * callback that fills the instance it is given. Extra boolean flags are passed through unchanged.
 */
@RuntimePermissions
public abstract class belroNexActivity extends FragmentActivity
		implements

		IActivityListener,

		Thread.UncaughtExceptionHandler,

		PickListAlertDialogFragment.OnItemClickedListener,

		IStatusProviderListener,

		IRooflightListener,

		IDeviceSelectorViewProvider,

		ICardReaderConfigProvider {

	/**
	 * Static, so it is shared by every instance of this activity. The map methods check it for
	 * null before asking for its MapDownloader.
	 */
	private static belroNexService mService = null;

	@Inject
	AppAnalytics mAppAnalytics;

	private Booking mActiveBooking;

	/**
	 * Holds the views shown through setVisibleView. Entries are also removed from callbacks, as
	 * the map download flow does.
	 */
	private List<belroNexBaseView> mViewStack = new Vector<belroNexBaseView>();

	/**
	 * The latest Driver state. The home menu and the offline view read it, and showOfflineView may
	 * replace it.
	 */
	private Driver mCurrentResponse;

	/**
	 * While true, showNotificationMessage refuses new messages.
	 */
	private boolean mStoppingApplication = false;

	public void showPIMSettingsView(final boolean hideHome) {
		setVisibleView(PIMSettingsView.class, new ObjectRunnable<PIMSettingsView>() {
			@Override
			public void run(PIMSettingsView data) {
				data.show(hideHome);
			}
		});
	}

	public void showSettingsView() {
		setVisibleView(SettingsView.class, new ObjectRunnable<SettingsView>() {
			@Override
			public void run(SettingsView data) {
				data.show();
			}
		});
	}

	public void showDevicesMenuView(final boolean hideHome) {
		setVisibleView(DevicesMenuView.class, new ObjectRunnable<DevicesMenuView>() {
			@Override
			public void run(DevicesMenuView data) {
				data.show(hideHome);
			}
		});
	}

	public void showEarningsView() {
		setVisibleView(EarningsView.class, new ObjectRunnable<EarningsView>() {
			@Override
			public void run(EarningsView data) {
				data.show();
			}
		});
	}

	public void showMeterSettingsView(final boolean hideHome) {
		setVisibleView(MeterSettingsView.class, new ObjectRunnable<MeterSettingsView>() {
			@Override
			public void run(MeterSettingsView data) {
				data.show(hideHome);
			}
		});
	}

	public void showRooflightSettingsView(final boolean hideHome) {
		setVisibleView(RooflightSettingsView.class, new ObjectRunnable<RooflightSettingsView>() {
			@Override
			public void run(RooflightSettingsView data) {
				data.show(hideHome);
			}
		});
	}

	public void showOBDSettingsView(final boolean hideHome) {
		setVisibleView(OBDSettingsView.class, false, true, new ObjectRunnable<OBDSettingsView>() {
			@Override
			public void run(OBDSettingsView data) {
				data.show(hideHome);
			}
		});
	}

	public void showGPSSettingsView(final boolean hideHome) {
		setVisibleView(GPSSettingsView.class, new ObjectRunnable<GPSSettingsView>() {
			@Override
			public void run(GPSSettingsView data) {
				data.show(hideHome);
			}
		});
	}

	public void showAccessibilityMenuView(final boolean hideHome) {
		setVisibleView(AccessibilityMenuView.class, new ObjectRunnable<AccessibilityMenuView>() {
			@Override
			public void run(AccessibilityMenuView data) {
				data.show(hideHome);
			}
		});
	}

	public void showMeterSealView(final boolean hideHome) {
		setVisibleView(MeterSealView.class, new ObjectRunnable<MeterSealView>() {
			@Override
			public void run(MeterSealView data) {
				data.show(hideHome);
			}
		});
	}

	public void showMeterSealCalibrationView(final boolean hideHome) {
		setVisibleView(MeterSealCalibrationView.class, new ObjectRunnable<MeterSealCalibrationView>() {
			@Override
			public void run(MeterSealCalibrationView data) {
				data.show(hideHome);
			}
		});
	}

	public void showTicketView(final boolean showHome) {
		// The meter timer flag is set before the ticket view is requested.
		setDisableShowMeterTimer(true);
		setVisibleView(TicketView.class, true, true, new ObjectRunnable<TicketView>() {
			@Override
			public void run(TicketView data) {
				data.show(showHome);
			}
		});
	}

	public void showTariffView(final boolean hideHome) {
		if (API() != null) {
			// Nothing is shown if API() is null. The tariff view opens only on a successful
			// response. A null or failed response goes to showError, including the null itself.
			API().getTariff(com.belroNex.DriverMC.R.string.loader_default_title, new WeakResponseRunnable<Tariff, belroNexActivity>(this) {
				@Override
				public void run(final APIResponse<Tariff> response) {
					if (response != null && response.succeded()) {
						// The callback reaches the activity through mParent rather than capturing
						// this.
						mParent.get().setVisibleView(TariffView.class, new ObjectRunnable<TariffView>() {
							@Override
							public void run(TariffView data) {
								data.show(response.getResponse(), hideHome);
							}
						});
					} else {
						mParent.get().showError(response);
					}
				}
			});
		}
	}

	public void showMapView() {
		// While offline maps are still downloading, the download screen is shown first and the map
		// opens from its completion callback. With no service, the map opens at once.
		if ((mService != null) && (mService.MapDownloader().isDownloading())) {
			setVisibleView(MapDownloadView.class, new WeakObjectRunnable<belroNexActivity, MapDownloadView>(this) {
				@Override
				public void run(MapDownloadView data) {
					data.show(new WeakRunnable<belroNexActivity>(mParent.get()) {
						@Override
						public void run() {
							mParent.get().showMapViewInternal();
							// Remove the download screen only after the map has been shown, so
							// that going back from the map skips the finished download screen.
							// Removing it first would leave the map with nothing to replace.
							mParent.get().mViewStack.remove(ViewFactory.getInstance().getView(MapDownloadView.class));
						}
					});
				}
			});
		} else {
			showMapViewInternal();
		}
	}

	/**
	 * Opens the map directly, without the download check. The public showMapView decides when to
	 * call this.
	 */
	private void showMapViewInternal() {
		setVisibleView(MapsView.class, new ObjectRunnable<MapsView>() {
			@Override
			public void run(MapsView data) {
				data.showMap();
			}
		});
	}

	public void showMapView(boolean isActiveBooking, final double latitude, final double longtitude, final double destination_latitude, final double destination_longtitude, final boolean zone, final boolean fitDestination, final List<GeoPoint> points) {
		if ((mService != null) && (mService.MapDownloader().isDownloading())) {
			WeakObjectRunnable<belroNexActivity, MapDownloadView> o = new WeakObjectRunnable<belroNexActivity, MapDownloadView>(this) {
				@Override
				public void run(MapDownloadView data) {
					data.show(new WeakRunnable<belroNexActivity>(mParent.get()) {
						@Override
						public void run() {
							mParent.get().showMapViewInternal(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
							// As above, the download screen is dropped from the stack once the map
							// with these coordinates is shown.
							mParent.get().mViewStack.remove(ViewFactory.getInstance().getView(MapDownloadView.class));
						}
					});
				}
			};
			setVisibleView(MapDownloadView.class, false, isActiveBooking, o);
		} else {
			showMapViewInternal(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
		}
	}

	/**
	 * Coordinate variant of the direct map open. It sets the meter timer flag before switching
	 * view.
	 */
	private void showMapViewInternal(final double latitude, final double longtitude, final double destination_latitude, final double destination_longtitude, final boolean zone, final boolean fitDestination, final List<GeoPoint> points) {
		setDisableShowMeterTimer(true);
		ObjectRunnable<MapsView> o = new ObjectRunnable<MapsView>() {
			@Override
			public void run(MapsView data) {
				data.showMap(latitude, longtitude, destination_latitude, destination_longtitude, zone, fitDestination, points);
			}
		};
		setVisibleView(MapsView.class, o);
	}

	/**
	 * Returns true only when the comment view exists and accepts the comment. On false nothing is
	 * shown.
	 */
	public boolean showCommentView(Comment comment) {
		CommentView view = ViewFactory.getInstance().getView(CommentView.class);
		if (view != null) {
			if (view.setComment(comment)) {

				// The comment travels as mData and is cast back in run, so the callback does not
				// capture the parameter.
				setVisibleView(CommentView.class, true, new WeakObjectRunnable<belroNexActivity, CommentView>(this, comment) {

					@Override
					public void run(CommentView data) {
						data.show((Comment) mData);
					}

				});
				return true;
			}

		}
		return false;
	}

	public boolean showNotificationMessage(com.belroNex.API.Entities.Message[] messages) {

		// No notification is raised while the application is stopping. False tells the caller
		// nothing was shown.
		if (mStoppingApplication) return false;

		MessageNotificationView view = ViewFactory.getInstance().getView(MessageNotificationView.class);
		if (view != null) {
			if (view.setMessages(messages)) {

				// The notification is only restarted when nothing is on screen or the notification
				// view is hidden, so a message being read is not reset. True is still returned
				// because the view accepted the messages.
				if (!view.hasCurrentMessage() || !isMessageNotificationVisible()) {
					setVisibleView(MessageNotificationView.class, true, new ObjectRunnable<MessageNotificationView>() {
						@Override
						public void run(MessageNotificationView data) {
							data.showMessage();
						}
					});

				}
				return true;
			}
		}
		return false;
	}

	public void showMessage(final com.belroNex.API.Entities.Message message, final ObjectRunnable<com.belroNex.API.Entities.Message> callback, final boolean hideHome) {
		setVisibleView(MessageView.class, false, new ObjectRunnable<MessageView>() {
			@Override
			public void run(MessageView data) {
				data.setMessage(message, callback, hideHome);
			}
		});
	}

	public void showMessagesView(final boolean hideHome) {
		setVisibleView(MessagesView.class, new ObjectRunnable<MessagesView>() {
			@Override
			public void run(MessagesView data) {
				data.show(hideHome);
			}
		});
	}

	public void showMessageResponseView(final com.belroNex.API.Entities.Message message, final ObjectRunnable<String> callback) {
		setVisibleView(MessageResponseView.class, true, new ObjectRunnable<MessageResponseView>() {
			@Override
			public void run(MessageResponseView data) {
				data.setMessage(message, callback);
			}
		});
	}

	public void showHomeOptions() {
		mAppAnalytics.homeMenuScreenView();
		setVisibleView(HomeOptionsView.class, new WeakObjectRunnable<belroNexActivity, HomeOptionsView>(this) {
			@Override
			public void run(HomeOptionsView data) {
				// Status is only pushed to the home menu once a Driver response is known.
				// Otherwise the view keeps whatever it had.
				if (mParent.get().mCurrentResponse != null) {
					data.setStatus(mParent.get().mCurrentResponse.getStatus(), mParent.get().mCurrentResponse.getActiveDestinationRequest());
				}
			}
		});

	}

	/**
	 * Same as the four-argument form with the animation kept.
	 */
	public void showBidsListView(boolean open, Class cls, boolean showHome) {
		showBidsListView(open, cls, showHome, false);
	}

	public void showBidsListView(final boolean readonly, final Class backClass, final boolean showHome, boolean hideAnimation) {
		mAppAnalytics.bidsScreenView();
		setDisableShowMeterTimer(true);
		// The client config chooses between the two offer screens. Both receive the same readonly
		// and backClass.
		if (ClientConfig.getInstance().getBidingStyle()) {
			setVisibleView(OffersView.class, false, showHome, new ObjectRunnable<OffersView>() {
				@Override
				public void run(OffersView data) {
					data.show(readonly, backClass);
				}
			}, hideAnimation);
		} else {
			setVisibleView(OffersOldView.class, false, showHome, new ObjectRunnable<OffersOldView>() {
				@Override
				public void run(OffersOldView data) {
					data.show(readonly, backClass);
				}
			}, hideAnimation);
		}
	}

	public void showContactBaseView(final boolean activeBooking) {
		mAppAnalytics.baseScreenView();
		setVisibleView(ContactBaseView.class, new ObjectRunnable<ContactBaseView>() {
			@Override
			public void run(ContactBaseView data) {
				data.show(activeBooking);
			}
		});
	}

	public void showBaseMessageAddView(final boolean activeBooking) {
		mAppAnalytics.baseScreenView();
		// The meter timer flag is set before the message list from the client config is loaded
		// into the view.
		setDisableShowMeterTimer(true);
		setVisibleView(BaseMessageAddView.class, new ObjectRunnable<BaseMessageAddView>() {
			@Override
			public void run(BaseMessageAddView data) {
				data.setBaseMessages(activeBooking, ClientConfig.getInstance().getMessages());
			}
		});
	}

	public void showPanicView(boolean showHome, final ObjectRunnable<Boolean> response) {
		setDisableShowMeterTimer(true);
		mAppAnalytics.panicScreenView();
		PanicCancelView view = ViewFactory.getInstance().getView(PanicCancelView.class);
		// A silent panic is sent straight away unless one was already sent
		if (view != null && ClientConfig.getInstance().getSilentPanic() != SilentPanic.Disabled && !view.panicSent()) {
			view.sendPanic(response);
		} else {
			// This branch is reached when silent panic is Disabled, when no PanicCancelView
			// exists, or when a panic was already sent. Under DispatchDisabled nothing is shown
			// and response is not called here.
			if (ClientConfig.getInstance().getSilentPanic() != SilentPanic.DispatchDisabled) {
				setVisibleView(PanicCancelView.class, true, showHome, new ObjectRunnable<PanicCancelView>() {
					@Override
					public void run(PanicCancelView data) {
						data.start(response);
					}
				});
			}
		}

	}

	public void showOfflineView(final boolean revert, final Driver driver) {
		setVisibleView(OfflineView.class, false, false, new WeakObjectRunnable<belroNexActivity, OfflineView>(this) {
			@Override
			public void run(OfflineView data) {
				mAppAnalytics.sendBusyEvent();
				// This reads the status and reason from the current mCurrentResponse before it is
				// replaced by driver, so the view shows the old values. It dereferences
				// mCurrentResponse without a check, so that field must already be set.
				data.show(mParent.get().mCurrentResponse.getStatus(), mParent.get().mCurrentResponse.getReason(), revert);
				if (driver != null) {
					mCurrentResponse = driver;
				}
			}
		});
	}

	public void showHiredShareView(Runnable runnable) {
		// The runnable is passed as mData and handed to the view in run.
		setVisibleView(HiredSharedView.class, false, false, new WeakObjectRunnable<belroNexActivity, HiredSharedView>(this, runnable) {
			@Override
			public void run(HiredSharedView data) {
				data.show((Runnable) mData);
			}
		});
	}

	public void showHiredFixedFareView(Runnable runnable) {
		// The runnable is passed as mData in the same way as for the shared hire view.
		setVisibleView(HiredFixedFareView.class, false, false, new WeakObjectRunnable<belroNexActivity, HiredFixedFareView>(this, runnable) {
			@Override
			public void run(HiredFixedFareView data) {
				data.show((Runnable) mData);
			}
		});
	}

	/**
	 * lastView and skipArea are handed to the view unchanged. The meter timer flag is set first.
	 */
	public void showDestionationUpdateView(boolean activeBooking, final DestionationUpdate callback, final Runnable backCallback, final int lastView, final boolean skipArea) {
		setDisableShowMeterTimer(true);
		ObjectRunnable<DestionationUpdateView> o = new ObjectRunnable<DestionationUpdateView>() {
			@Override
			public void run(DestionationUpdateView data) {
				data.show(callback, backCallback, lastView, skipArea);
			}
		};
		setVisibleView(DestionationUpdateView.class, false, activeBooking, o);
	}

	public void showDestionationRequestView() {
		setVisibleView(DestionationRequestView.class, false, true, new ObjectRunnable<DestionationRequestView>() {
			@Override
			public void run(DestionationRequestView data) {
				data.show();
			}
		});
	}

	public void showGeneralCommentView(final boolean isActiveBooking, final CommentRunnable commentDelegate) {
		showGeneralCommentView(isActiveBooking, false, commentDelegate);
	}
	
	/**
	 * The two-argument overload passes hideback as false.
	 */
	public void showGeneralCommentView(final boolean isActiveBooking, final boolean hideback, final CommentRunnable commentDelegate) {
		setDisableShowMeterTimer(true);
		setVisibleView(GeneralCommentView.class, false, isActiveBooking, new ObjectRunnable<GeneralCommentView>() {
			@Override
			public void run(GeneralCommentView data) {
				data.setCommentDelegate(commentDelegate, hideback);
			}
		});
	}

	public void showZonesClear() {
		setVisibleView(ZonesClearView.class, new ObjectRunnable<ZonesClearView>() {
			@Override
			public void run(ZonesClearView data) {
				data.show();
			}
		});
	}

	public void showZonesActivity(final boolean readonly, final Class backClass) {
		mAppAnalytics.zonesScreenView();
		setVisibleView(ZonesActivityView.class, new ObjectRunnable<ZonesActivityView>() {
			@Override
			public void run(ZonesActivityView data) {
				data.show(readonly, backClass);
			}
		});
	}

	public void showZoneView(final Zone zone, final Runnable runnable, final boolean readonly, final Class backClass) {
		mAppAnalytics.zonesScreenView();
		ObjectRunnable<ZoneView> o = new ObjectRunnable<ZoneView>() {
			@Override
			public void run(ZoneView data) {
				data.setZone(zone, runnable, readonly, backClass);
			}
		};
		setVisibleView(ZoneView.class, o);
	}

	public void showActiveBookingNoticeView(final String notice) {
		setVisibleView(ActiveBookingNoticeView.class, false, true, new ObjectRunnable<ActiveBookingNoticeView>() {
			@Override
			public void run(ActiveBookingNoticeView data) {
				data.setNotice(notice);
			}
		});
	}


	public void showActiveBookingOptionsView(final Booking booking) {
		setVisibleView(ActiveBookingOptionsView.class, false, true, new ObjectRunnable<ActiveBookingOptionsView>() {
			@Override
			public void run(ActiveBookingOptionsView data) {
				data.setBooking(booking);
			}
		});
	}

	/**
	 * Only refreshes the meter view while a booking is active. The view is fetched again, not
	 * taken from the stack.
	 */
	public void updateActiveBookingMeterView() {
		if (mActiveBooking != null) {
			ViewFactory.getInstance().getView(ActiveBookingMeterView.class).showView();
		}
	}

	/**
	 * The meter view is shown even without an active booking. Only the analytics event depends on
	 * one.
	 */
	public void showActiveBookingMeterView() {
		if (mActiveBooking != null) {
			mAppAnalytics.activeBookingScreenView();
		}
		setVisibleView(ActiveBookingMeterView.class, false, true, new ObjectRunnable<ActiveBookingMeterView>() {
			@Override
			public void run(ActiveBookingMeterView data) {
				ActiveBookingView activeBookingView = ViewFactory.getInstance().getView(ActiveBookingView.class);
				if (activeBookingView != null) {
					// Showing the meter itself clears the meter notifier on the booking view.
					activeBookingView.showMeterNotifier(false);
				}
				data.showView();
			}
		});
	}

	public void showActiveBookingPaymentTypeView(final boolean showDigitalPayments, final boolean allowSwitchAccount, final boolean allowCashCard, final boolean forceCard, final boolean allowSmsLink, PaymentTypeRunnable runnable) {
		// Without an active booking no view is shown and runnable is never called.
		if (mActiveBooking != null) {
			setDisableShowMeterTimer(true);
			// The payment runnable is carried as mData and cast back when the view is filled.
			WeakObjectRunnable<belroNexActivity, ActiveBookingPaymentTypeView> o = new WeakObjectRunnable<belroNexActivity, ActiveBookingPaymentTypeView>(this, runnable) {
				@Override
				public void run(ActiveBookingPaymentTypeView data) {
					data.showView(showDigitalPayments, allowSwitchAccount, allowCashCard, forceCard, allowSmsLink, (PaymentTypeRunnable) mData);
				}
			};
			setVisibleView(ActiveBookingPaymentTypeView.class, true, true, o);
		}
	}

	/**
	 * This does nothing when there is no active booking or the view was never created.
	 */
	public void enableActiveBookingPaymentTypeView() {
		if (mActiveBooking != null) {
			ActiveBookingPaymentTypeView view = ViewFactory.getInstance().getView(ActiveBookingPaymentTypeView.class);
			if (view != null) {
				view.setButtonsEnabled(true);
			}
		}
	}

	/**
	 * As with enabling, this does nothing without an active booking or an existing view.
	 */
	public void updateActiveBookingPaymentTypeView(boolean canTimeOut) {
		if (mActiveBooking != null) {
			ActiveBookingPaymentTypeView view = ViewFactory.getInstance().getView(ActiveBookingPaymentTypeView.class);
			if (view != null) {
				view.updateCanTimeout(canTimeOut);

			}
		}
	}

}
