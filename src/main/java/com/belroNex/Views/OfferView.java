/*
 * Shows an incoming offer and lets the driver accept or decline it, in one of two layouts chosen
 * by the accept-type preference: a large accept button with a separate decline button, or a row of
 * buttons with an info text. setOffer resets the screen, fills it from the offer's theme and three
 * text lines, and starts a background thread that beeps until a shared counter runs out. When a
 * callback is set, accept and decline only report true or false to it; otherwise they call the
 * server API, clear the service's current offer and return to the previous view. The beep counter
 * is shared between the UI and the sound thread under mJobSoundLock.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Driver;
import com.belroNex.API.Entities.Offer;
import com.belroNex.API.Entities.Theme;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.AutoFitButton;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.domain.offer.AcceptType;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import org.acra.ACRA;

public class OfferView extends belroNexBaseView {

	/**
	 * Offer on screen; set by setOffer and set to null by onDestroy.
	 */
	private Offer mOffer;

	/**
	 * Beeps still to play: set to JOB_ALERTS by startAlertJob, lowered by one per beep cycle, and
	 * set to 0 to stop the sound thread.
	 */
	private int mPlayJobSound;

	private final ReentrantLock mJobSoundLock = new ReentrantLock();

	/**
	 * Each beep is followed by a 2000 ms sleep, so 8 alerts last about 16 seconds unless stopped.
	 */
	private static final int JOB_ALERTS = 8;

	private ViewGroup mBigButtonGroup;
	private ViewGroup mButtonsGroup;

	private Button mDeclineButton;
	private AutoFitButton mAcceptButton;
	private ScrollView mAcceptButtonBox;
	private Button mButtonsAcceptButton;
	private Button mButtonsDeclineButton;
	private TextView mButtonsInfo;

	/**
	 * When non-null, accept and decline pass their result here instead of calling the API.
	 */
	private ObjectRunnable<Boolean> mCallback;

	/**
	 * Set by cancel() and cleared by setOffer; when set, a successful accept response plays no
	 * success alert.
	 */
	private boolean mCanceled = false;

	public OfferView(Context context, belroNexActivity activity) {
		super(context, activity);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.offer);

		mBigButtonGroup = (ViewGroup) findView(R.id.offer_big_button_box);
		mButtonsGroup = (ViewGroup) findView(R.id.offer_buttons_box);

		mDeclineButton = (Button) findView(R.id.offer_decline_button);
		mDeclineButton.setOnClickListener(new WeakOnClickListener<OfferView>(this) {
			@Override
			public void onClick(View v) {
				View().decline();
			}
		});
		mAcceptButton = (AutoFitButton) findView(R.id.offer_accept_button);
		mAcceptButtonBox = (ScrollView) findView(R.id.offer_accept_button_box);
		// Waits until the scroll box has been measured, makes the accept button at least as tall
		// as the box, then removes itself so this runs once.
		mAcceptButtonBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewGroup.MarginLayoutParams marginParams = (android.view.ViewGroup.MarginLayoutParams) mAcceptButtonBox.getLayoutParams();
				mAcceptButton.setMinHeight(mAcceptButtonBox.getMeasuredHeight());
				mAcceptButtonBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		mAcceptButton.setOnClickListener(new WeakOnClickListener<OfferView>(this) {
			@Override
			public void onClick(View v) {
				View().accept();
			}
		});

		mButtonsInfo = (TextView) findView(R.id.offer_buttons_info);

		mButtonsAcceptButton = (Button) findView(R.id.offer_buttons_accept_button);
		mButtonsAcceptButton.setOnClickListener(new WeakOnClickListener<OfferView>(this) {
			@Override
			public void onClick(View v) {
				View().accept();
			}
		});

		mButtonsDeclineButton = (Button) findView(R.id.offer_buttons_decline_button);
		mButtonsDeclineButton.setOnClickListener(new WeakOnClickListener<OfferView>(this) {
			@Override
			public void onClick(View v) {
				View().decline();
			}
		});		
	}

	/**
	 * Stops the beeping and disables accept first, so the driver cannot accept twice while the
	 * request is pending.
	 */
	protected void accept() {
		enableAccept(false);
		stopAlertJob();

		if (mCallback != null) {
			mCallback.run(true);

			if (getVisibility() == VISIBLE)
				Service().showPreviousView(OfferView.class);

			enableDecline(true);
			return;
		}

		if (Service() != null && mOffer != null) {
			if (Service().getAppAnalytics() != null) {
				Service().getAppAnalytics().acceptJobEvent();
			}
			// A zone id of 0 is sent when the offer has no zone.
			Service().API().accept(mOffer.getID(), mOffer.getZone() != null ? mOffer.getZone().getID() : 0, Service().isBooked(),
					R.string.loader_default_title, new WeakResponseRunnable<Driver, OfferView>(this) {

						@Override
						public void run(APIResponse<Driver> response) {
							// The current offer is cleared whatever the outcome.
							mParent.get().Service().clearCurrentOffer();
							if (response != null && response.succeded()) {
								// A success with no bookings returns to the previous view on the
								// UI thread; with bookings the view stays and plays the success
								// alert unless cancel() was called.
								if (response.getResponse() == null || response.getResponse().getBookings() == null
										|| response.getResponse().getBookings().length <= 0) {
									mParent.get().Service().runOnUiThread(new WeakRunnable<OfferView>(mParent.get()) {

										@Override
										public void run() {
											mParent.get().showPrev();
										}
									});
								} else {
									if (!mParent.get().mCanceled) {
										mParent.get().Service().AlertManager().alert("success", 500, 200);
									}
								}
							} else {
								// On failure or a null response the error is shown and the view
								// returns to the previous one.
								Service().showError(response);
								mParent.get().Service().runOnUiThread(new WeakRunnable<OfferView>(mParent.get()) {

									@Override
									public void run() {
										mParent.get().showPrev();
									}
								});
							}
						}

					});
		} else {
			// With no service or no offer there is nothing to send, so the view only closes and
			// re-enables decline.
			if (getVisibility() == VISIBLE)
				Service().showPreviousView(OfferView.class);
			enableDecline(true);
		}

	}

	/**
	 * Picks the button of whichever layout enableInterface made visible.
	 */
	private void enableAccept(boolean enable) {
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			mAcceptButton.setEnabled(enable);
		} else {
			mButtonsAcceptButton.setEnabled(enable);
		}
	}

	private void enableDecline(boolean enable) {
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			mDeclineButton.setEnabled(enable);
		} else {
			mButtonsDeclineButton.setEnabled(enable);
		}
	}

	protected void showPrev() {
		Service().showPreviousView(OfferView.class);
	}

	/**
	 * Without a service or offer this only reports false and closes, without stopping the alert.
	 */
	protected void decline() {
		if (Service() == null || mOffer == null) {
			if (mCallback != null)
				mCallback.run(false);
			if (getVisibility() == VISIBLE && Service() != null)
				Service().showPreviousView(OfferView.class);
			enableDecline(true);
			return;
		}

		enableDecline(false);
		stopAlertJob();

		if (mCallback != null) {
			mCallback.run(false);

			if (getVisibility() == VISIBLE)
				Service().showPreviousView(OfferView.class);

			enableDecline(true);

			return;
		}

		// For offers whose workflow type is "JOB", when the pushed config has a non-empty decline
		// message, the driver must confirm first; Cancel re-enables the decline button that was
		// disabled above.
		if (mOffer.getWorkflow() != null && mOffer.getWorkflow().getType() != null && mOffer.getWorkflow().getType().equals("JOB")
				&& Service().PushedConfig().getJobDecline() != null && Service().PushedConfig().getJobDecline().length() > 0) {
			new AlertDialog.Builder(Service()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.offer_decline_title).setMessage(Service().PushedConfig().getJobDecline())
					.setPositiveButton(R.string.offer_decline_ok, new WeakDialogInterfaceOnClickListener<OfferView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							View().declineCall();
						}
					}).setNegativeButton(R.string.offer_decline_cancel, new WeakDialogInterfaceOnClickListener<OfferView>(this) {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							View().enableDecline(true);
						}
					}).show();
		} else
			declineCall();

	}

	/**
	 * Expects mOffer to be set; decline reaches this only after its null check. The response
	 * clears the current offer, shows any error, then always closes the view and re-enables
	 * decline on the UI thread.
	 */
	protected void declineCall() {
		if (Service() != null) {
			if (Service().getAppAnalytics() != null) {
				Service().getAppAnalytics().declineJobEvent();
			}
			Service().API().decline(mOffer.getID(), mOffer.getZone() != null ? mOffer.getZone().getID() : 0,
					R.string.loader_default_title, new WeakResponseRunnable<Driver, OfferView>(this) {

						@Override
						public void run(APIResponse<Driver> response) {
							mParent.get().Service().clearCurrentOffer();
							if (response == null || !response.succeded()) {
								mParent.get().Service().showError(response);
							}

							mParent.get().Service().runOnUiThread(new WeakRunnable<OfferView>(mParent.get()) {

								@Override
								public void run() {
									Service().showPreviousView(OfferView.class);
									enableDecline(true);
								}
							});
						}

					});
		}
	}

	/**
	 * Reads the old count and resets it under the lock. If beeps were still pending, the running
	 * thread keeps looping with the new count: a count of 3 becomes 8, and no second thread
	 * starts.
	 */
	private void startAlertJob() {
		mJobSoundLock.lock();
		boolean allreadyPlaying = mPlayJobSound > 0;
		try {
			mPlayJobSound = JOB_ALERTS;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mJobSoundLock.unlock();
		}

		if (allreadyPlaying)
			return;

		new SoundThread(this).start();
	}

	/**
	 * Holds the view through a weak reference, so the running thread does not keep the view alive.
	 */
	static class SoundThread extends Thread {
		WeakReference<OfferView> mView;

		public SoundThread(OfferView view) {
			mView = new WeakReference<OfferView>(view);
		}

		@Override
		public void run() {
			mView.get().playAlertSount();
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		public void clear() {
			if (mView != null)
				mView.clear();
			mView = null;
		}
	}

	/**
	 * Loops beep, sleep 2 s, decrement. If stopAlertJob sets the count to 0 during the sleep, the
	 * decrement takes it to -1 and the loop still ends, since the test is > 0. Any exception,
	 * interruption included, is reported through ACRA.
	 */
	public void playAlertSount() {
		try {
			while (mPlayJobSound > 0) {
				if (Service() != null)
					Service().AlertManager().alert("beep", 500, 200);
				Thread.sleep(2000);

				mJobSoundLock.lock();
				try {
					mPlayJobSound--;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mJobSoundLock.unlock();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleException(e);
		}
	}

	/**
	 * Zeroes the count; the sound thread ends after its current sleep.
	 */
	private void stopAlertJob() {
		mJobSoundLock.lock();
		try {
			mPlayJobSound = 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mJobSoundLock.unlock();
		}
	}

	/**
	 * Resets the callback, the cancel flag, the buttons and the text before storing the offer, so
	 * nothing from the previous offer is left. A null offer stops the beeping and leaves the text
	 * empty.
	 */
	public void setOffer(Offer offer, ObjectRunnable<Boolean> callback) {
		mCallback = callback;
		mCanceled = false;
		enableInterface();
		fillInterface(null, null, null);

		if (Service() != null)
			Service().startAutoAdjustBrightness();

		mOffer = offer;

		if (offer == null)
			stopAlertJob();

		if (Service() != null && offer != null) {
			startAlertJob();

			String theme = mOffer.getTheme();

			Drawable background = null;
			ColorStateList textColor = null;

			// The theme's background and text colour win; each missing value falls back to the
			// offer resources.
			Theme t = ClientConfig.getInstance().getTheme(theme);
			if (t != null) {
				background = t.getDrawable();
				textColor = t.getTextColor();
			}

			if (background == null) {
				background = getContext().getResources().getDrawable(this.getThemeResourceId(R.attr.offer_background));
			}

			if (textColor == null) {
				textColor = getContext().getResources().getColorStateList(R.color.offer_detail_label);
			}

			// The three lines are joined with <br/> and rendered as HTML by fillInterface; a null
			// line appears as the text "null" through string concatenation.
			String label = "";

			label += mOffer.getLine1() + "<br/>";
			label += mOffer.getLine2() + "<br/>";
			label += mOffer.getLine3();

			fillInterface(background, textColor, label);
		}
	}

	/**
	 * Shows only the group for the current accept type and enables both of its buttons.
	 */
	private void enableInterface() {
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			mBigButtonGroup.setVisibility(VISIBLE);
			mButtonsGroup.setVisibility(GONE);
		} else {
			mBigButtonGroup.setVisibility(GONE);
			mButtonsGroup.setVisibility(VISIBLE);
		}
		enableDecline(true);
		enableAccept(true);
	}

	/**
	 * A null background or colour keeps the current one; a null text clears the label.
	 */
	private void fillInterface(Drawable background, ColorStateList textColor, String textInfo) {
		if (belroNexDriverPreference.getInstance().getOfferAcceptType() == AcceptType.Default) {
			if (background != null)
				mAcceptButtonBox.setBackgroundDrawable(background);

			if (textColor != null)
				mAcceptButton.setTextColor(textColor);

			mAcceptButton.setText(textInfo == null ? "" : Html.fromHtml(textInfo));
			mAcceptButton.invalidate();
			mAcceptButtonBox.invalidate();
		} else {
			if (background != null)
				mButtonsGroup.setBackgroundDrawable(background);

			if (textColor != null)
				mButtonsAcceptButton.setTextColor(textColor);

			mButtonsInfo.setText(textInfo == null ? "" : Html.fromHtml(textInfo));
			mButtonsInfo.invalidate();
			mButtonsGroup.invalidate();
		}
	}

	/**
	 * Left empty so the back key cannot dismiss an offer.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void stop() {
		stopAlertJob();
		super.stop();
	}

	/**
	 * Marks the offer as cancelled so a pending accept response skips the success alert, and hides
	 * the loader.
	 */
	public void cancel() {
		mCanceled = true;
		Service().hideLoader();
	}

	/**
	 * Detaches the click listeners, drops the offer and stops the sound before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {

		if (mAcceptButton != null)
			mAcceptButton.setOnClickListener(null);
		mAcceptButton = null;

		if (mDeclineButton != null)
			mDeclineButton.setOnClickListener(null);
		mDeclineButton = null;

		if (mButtonsAcceptButton != null)
			mButtonsAcceptButton.setOnClickListener(null);
		mButtonsAcceptButton = null;

		if (mButtonsDeclineButton != null)
			mButtonsDeclineButton.setOnClickListener(null);
		mButtonsDeclineButton = null;

		mOffer = null;

		stopAlertJob();

		super.onDestroy();
	}
}
