/*
 * Shows the payment-type choice for an active booking as two panes: a main selector of payment
 * buttons and a grid of booking referrers for digital payment. showView stores the caller's flags
 * and callback and opens the main pane; show switches panes by hiding both and revealing the
 * chosen one. Each button carries its PaymentType as a view tag, and a shared listener passes it
 * to onPayment, which either opens the referrer grid or calls setPayment. setPayment disables the
 * buttons, then either asks the Verifone meter or PIM to recall the last fare or runs the
 * callback. showView relies on the views looked up in onInitialize.
 */
package com.belroNex.Views;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belroNex.API.Entities.BookingReferrer;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.driver.settings.Orientation;
import com.belroNex.API.PaymentType;
import com.belroNex.Adapters.ActiveBookingPaymentTypeReferrerAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.PaymentTypeRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnItemClickListener;
import com.belroNex.Widgets.layout.FlowLayout;

public class ActiveBookingPaymentTypeView extends belroNexBaseView {

	private ViewGroup mPaymentTypeBox;
	private ViewGroup mDigitalPamentBox;

	private GridView mDigitalPamentGridView;
	private ActiveBookingPaymentTypeReferrerAdapter mDigitalPayments;

	private Button mCashButton;
	private Button mCardButton;
	private Button mInvoiceButton;
	private Button mSmsLinkButton;
	private Button mDigitalButton;
	private Button mBackButton;
	private Button mSelectorBackButton;
	private Button mPrepaidButton;

	private boolean mShowDigitalPayments;
	private boolean mAllowSwitchAccount;
	private boolean mAllowCashCard;
	private boolean mForceCard;
	private boolean mAllowSmsLink;

	private PaymentTypeRunnable mCallback;

	/**
	 * Shared by the cash, card, prepaid, invoice, SMS link and digital buttons; it reads back the
	 * PaymentType tag set in onInitialize and reaches this view through View().
	 */
	private View.OnClickListener mPaymentSelectedListener = new WeakOnClickListener<ActiveBookingPaymentTypeView>(this) {

		@Override
		public void onClick(View view) {
			View().onPayment((PaymentType) view.getTag());
		}
	};

	/**
	 * Layout id of the pane last passed to show; onBackPressed uses it to decide between leaving
	 * the view and returning to the main selector.
	 */
	private int mCurrentView;

	public ActiveBookingPaymentTypeView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	protected void onInitialize() {
		setContentView(R.layout.active_booking_payment_type);

		mPaymentTypeBox = (ViewGroup) findViewById(R.id.active_booking_payment_type_selector);

		mDigitalPamentBox = (ViewGroup) findViewById(R.id.active_booking_payment_type_digital_selector);
		mDigitalPamentGridView = (GridView) findViewById(R.id.active_booking_payment_type_digital_grid);
		mDigitalPayments = new ActiveBookingPaymentTypeReferrerAdapter(getContext(), R.layout.active_booking_payment_type_referrer_row);
		mDigitalPamentGridView.setAdapter(mDigitalPayments);
		mDigitalPamentGridView.setOnItemClickListener(new WeakOnItemClickListener<ActiveBookingPaymentTypeView>(this) {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
				View().onDigitalPaymentSelected(index);
			}
		});

		mCashButton = (Button) findViewById(R.id.active_booking_payment_type_cash);
		mCashButton.setTag(PaymentType.CASH);
		mCashButton.setOnClickListener(mPaymentSelectedListener);

		mCardButton = (Button) findViewById(R.id.active_booking_payment_type_card);
		mCardButton.setTag(PaymentType.CARD);
		mCardButton.setOnClickListener(mPaymentSelectedListener);

		mPrepaidButton = (Button) findViewById(R.id.active_booking_payment_type_prepaid);
		// The tag is chosen once here, PREPAIDCARD when many prepaid cards are configured and
		// CARDONE otherwise; showPayments picks the matching icon and text on every display.
		mPrepaidButton.setTag(ClientConfig.getInstance().haveManyPrepaid() ? PaymentType.PREPAIDCARD : PaymentType.CARDONE);
		mPrepaidButton.setOnClickListener(mPaymentSelectedListener);

		mInvoiceButton = (Button) findViewById(R.id.active_booking_payment_type_invoice);
		mInvoiceButton.setTag(PaymentType.INVOICE);
		mInvoiceButton.setOnClickListener(mPaymentSelectedListener);

		mSmsLinkButton = (Button) findViewById(R.id.active_booking_payment_type_sms_link);
		mSmsLinkButton.setTag(PaymentType.SMSLINK);
		mSmsLinkButton.setOnClickListener(mPaymentSelectedListener);

		mDigitalButton = (Button) findViewById(R.id.active_booking_payment_type_digital);
		mDigitalButton.setTag(PaymentType.DIGITAL);
		mDigitalButton.setOnClickListener(mPaymentSelectedListener);

		// On first draw fix buttons
		((ViewGroup) mPaymentTypeBox.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Sizes are read after layout because they are zero before the first pass.
				// Example: xdpi 320 over DENSITY_DEFAULT 160 gives a factor of 2, so margin 40 and
				// halfMargin 10; with width 1000 a single column gives itemWidth 1000 - 80 = 920.
				int width = mPaymentTypeBox.getWidth();
				int height = mPaymentTypeBox.getHeight();
				int headerHeight = mPaymentTypeBox.getChildAt(0).getHeight();
				DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
				int margin = Math.round((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * 20);
				int halfMargin = Math.round((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * 5);
				int itemWidth;

				// Landscape, or a header taller than the box, switches to two columns with the
				// smaller margin: width 1000 and halfMargin 10 give itemWidth 500 - 20 = 480.
				if ((PushedConfig.getInstance().getOrientation() == Orientation.LANDSCAPE) || (headerHeight > height)) {
					margin = halfMargin;
					itemWidth = (int) (width * 0.5) - 2 * margin;
				} else {
					itemWidth = width - 2 * margin;
				}

				FlowLayout.LayoutParams cashButtonLayout = new FlowLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				cashButtonLayout.setMargins(margin, halfMargin, margin, halfMargin);
				mCashButton.setLayoutParams(cashButtonLayout);

				FlowLayout.LayoutParams cardButtonLayout = new FlowLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				cardButtonLayout.setMargins(margin, halfMargin, margin, halfMargin);
				mCardButton.setLayoutParams(cardButtonLayout);

				FlowLayout.LayoutParams invoiceButtonLayout = new FlowLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				invoiceButtonLayout.setMargins(margin, halfMargin, margin, halfMargin);
				mInvoiceButton.setLayoutParams(invoiceButtonLayout);

				FlowLayout.LayoutParams smsLinkButtonLayout = new FlowLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				smsLinkButtonLayout.setMargins(margin, halfMargin, margin, halfMargin);
				mSmsLinkButton.setLayoutParams(smsLinkButtonLayout);

				FlowLayout.LayoutParams digitalButtonLayout = new FlowLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				digitalButtonLayout.setMargins(margin, halfMargin, margin, halfMargin);
				mDigitalButton.setLayoutParams(digitalButtonLayout);
				// The listener removes itself so the sizing runs once; before Jelly Bean the
				// removal method has a different name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					((ViewGroup) mPaymentTypeBox.getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					((ViewGroup) mPaymentTypeBox.getParent()).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		mBackButton = (Button) findViewById(R.id.active_booking_payment_type_digital_selector_back);
		mBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingPaymentTypeView>(this) {

			@Override
			public void onClick(View arg0) {
				// Leaves the referrer grid and rebuilds the main selector from the stored flags.
				show(R.id.active_booking_payment_type_selector);
			}

		});

		mSelectorBackButton = (Button) findViewById(R.id.active_booking_payment_type_selector_back);
		mSelectorBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingPaymentTypeView>(this) {

			@Override
			public void onClick(View arg0) {
				// The selector pane is current here, so this view's onBackPressed falls through to
				// the base class.
				View().onBackPressed();
			}

		});
	}

	/**
	 * Resets mCanTimeout to false, so the card button ignores timeouts until updateCanTimeout is
	 * called again. The buttons are re-enabled because a previous setPayment left them disabled.
	 */
	public void showView(boolean showDigitalPayments, boolean allowSwitchAccount, boolean isAllowCashCard, boolean isForceCard, boolean isAllowSmsLink,
			PaymentTypeRunnable callback) {
		setButtonsEnabled(true);
		mCallback = callback;
		mShowDigitalPayments = showDigitalPayments;
		mAllowSwitchAccount = allowSwitchAccount;
		mAllowCashCard = isAllowCashCard;
		mForceCard = isForceCard;
		mAllowSmsLink = isAllowSmsLink;
		mCanTimeout = false;
		show(R.id.active_booking_payment_type_selector);
	}

	/**
	 * Both panes are hidden first so at most one is visible; an id matching neither case leaves
	 * both hidden.
	 */
	private void show(int id) {
		mPaymentTypeBox.setVisibility(View.GONE);
		mDigitalPamentBox.setVisibility(View.GONE);
		mCurrentView = id;
		switch (mCurrentView) {
		case R.id.active_booking_payment_type_selector:
			showPayments();
			break;
		case R.id.active_booking_payment_type_digital_selector:
			showDigitalPayments();
			break;
		}
	}

	private void showPayments() {
		updateCardButton();
		// Cash, prepaid and digital all require mAllowCashCard; prepaid also needs prepaid enabled
		// in the client config.
		mCashButton.setVisibility(mAllowCashCard ? View.VISIBLE : View.GONE);
		mPrepaidButton.setVisibility((mAllowCashCard && ClientConfig.getInstance().isPrepaidEnabled()) ? View.VISIBLE : View.GONE);
		// A resource id of 0 means no drawable, so with a single prepaid type and CardOne disabled
		// the button shows only its text.
		int prepaidIcon = 0;
		int prepaidText = 0;
		if (ClientConfig.getInstance().haveManyPrepaid()) {
			prepaidIcon = getThemeResourceId(R.attr.payment_type_prepaid);
			prepaidText = R.string.active_booking_payment_type_selector_prepaid;
		} else {
			if (ClientConfig.getInstance().isCardOneEnabled()) {
				prepaidIcon = getThemeResourceId(R.attr.payment_type_cardone);
			}
			prepaidText = R.string.active_booking_payment_type_selector_cardone;
		}
		mPrepaidButton.setCompoundDrawablesWithIntrinsicBounds(0, prepaidIcon, 0, 0);
		mPrepaidButton.setText(prepaidText);

		mDigitalButton.setVisibility((mAllowCashCard) && (mShowDigitalPayments) ? View.VISIBLE : View.GONE);
		mInvoiceButton.setVisibility(mAllowSwitchAccount ? View.VISIBLE : View.GONE);
		mSmsLinkButton.setVisibility(mAllowSmsLink ? View.VISIBLE : View.GONE);
		mPaymentTypeBox.setVisibility(View.VISIBLE);

	}

	private void showDigitalPayments() {
		populateBookingReferrals();
		mDigitalPamentBox.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the grid from the client config on every visit; change notifications are suspended
	 * during the adds so the grid refreshes once. An empty array leaves the grid empty.
	 */
	private void populateBookingReferrals() {
		BookingReferrer[] referrals = ClientConfig.getInstance().getBooking().getmBookingReferrals();

		mDigitalPayments.clear();
		mDigitalPayments.setNotifyOnChange(false);
		for (BookingReferrer info : referrals) {
			mDigitalPayments.add(info);
		}
		mDigitalPayments.setNotifyOnChange(true);
		mDigitalPayments.notifyDataSetChanged();
	}

	private void onPayment(PaymentType type) {
		// DIGITAL opens the referrer grid instead of paying; every other type completes through
		// setPayment with no referrer.
		if (type.ordinal() == PaymentType.DIGITAL.ordinal()) {
			show(R.id.active_booking_payment_type_digital_selector);
		} else {
			setPayment(type, null);
		}
	}

	/**
	 * A referrer choice is reported as CASH together with that referrer's id.
	 */
	private void onDigitalPaymentSelected(int index) {
		BookingReferrer info = mDigitalPayments.getItem(index);
		setPayment(PaymentType.CASH, info.getId());
	}

	/**
	 * The Verifone recall path applies only to CARD when an active request exists and is not
	 * shared. Otherwise, for example with a shared request, CARD runs the callback like any other
	 * type.
	 */
	private void setPayment(PaymentType type, String referrerId) {
		// Buttons stay disabled from here on. On the Verifone card path with a device, or when no
		// callback is set, nothing re-enables them until showView or front runs.
		setButtonsEnabled(false);
		if (mCallback != null) {
			if ((Service().getActiveRequest() != null) && !Service().getActiveRequest().isShared()) {
				if ((PushedConfig.getInstance().isVerifone() || PushedConfig.getInstance().isVerifonePIM()) && (type == PaymentType.CARD)) {
					// Recall the last fare on the Verifone device instead of completing the payment here
					if (PushedConfig.getInstance().isVerifonePIM()) {
						// With PIM configured but no PIM set, nothing is recalled, so the buttons
						// are enabled again and the method returns without completing the payment.
						if (PushedConfig.getInstance().getPIM() != null) {
							PIMManager.getInstance().recallLastFare();
						} else {
							setButtonsEnabled(true);
						}
					} else {
						belroNexMeterManager.getInstance().recallLastFare();
					}
					return;
				}
			}
			// The meter timer is re-enabled before the callback runs.
			close();
			mCallback.run(type, referrerId);
		}
	}

	/**
	 * The null checks let this run before onInitialize or after onDestroy. The selector back
	 * button stays disabled, even when enabling, if both meter mode and disable finish are set.
	 */
	public void setButtonsEnabled(boolean enabled) {
		if (mCashButton != null) {
			mCashButton.setEnabled(enabled);
		}
		if (mCardButton != null) {
			mCardButton.setEnabled(enabled);
		}
		if (mInvoiceButton != null) {
			mInvoiceButton.setEnabled(enabled);
		}
		if (mSmsLinkButton != null) {
			mSmsLinkButton.setEnabled(enabled);
		}
		if (mDigitalButton != null) {
			mDigitalButton.setEnabled(enabled);
		}
		if (mPrepaidButton != null) {
			mPrepaidButton.setEnabled(enabled);
		}
		if (mSelectorBackButton != null) {
			mSelectorBackButton.setEnabled(enabled && !(PushedConfig.getInstance().isMeter() && PushedConfig.getInstance().getDisableFinish()));
		}
		if (mDigitalPamentGridView != null) {
			mDigitalPamentGridView.setEnabled(enabled);
		}
	}

	private void close() {
		Service().setDisableShowMeterTimer(false);
	}

	/**
	 * Drops listeners and references so the weak listeners cannot reach a destroyed view; later
	 * calls to setButtonsEnabled or updateCardButton skip the cleared buttons.
	 */
	@Override
	public void onDestroy() {
		if (mCashButton != null) {
			mCashButton.setOnClickListener(null);
		}
		mCashButton = null;
		if (mCardButton != null) {
			mCardButton.setOnClickListener(null);
		}
		mCardButton = null;
		if (mInvoiceButton != null) {
			mInvoiceButton.setOnClickListener(null);
		}
		mInvoiceButton = null;
		if (mSmsLinkButton != null) {
			mSmsLinkButton.setOnClickListener(null);
		}
		mSmsLinkButton = null;
		if (mDigitalButton != null) {
			mDigitalButton.setOnClickListener(null);
		}
		mDigitalButton = null;
		if (mBackButton != null) {
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		if (mSelectorBackButton != null) {
			mSelectorBackButton.setOnClickListener(null);
		}
		mSelectorBackButton = null;
		if (mDigitalPamentGridView != null) {
			mDigitalPamentGridView.setOnItemClickListener(null);
		}
		mDigitalPamentGridView = null;
	}

	@Override
	public void onBackPressed() {
		// Back from the referrer grid returns to the main selector instead of leaving the view.
		if (mCurrentView == R.id.active_booking_payment_type_digital_selector) {
			show(R.id.active_booking_payment_type_selector);
		} else {
			super.onBackPressed();
		}
	}

	private boolean mCanTimeout;

	/**
	 * The flag is stored at once, but the visibility change is posted to the UI thread, so this
	 * may be called from another thread.
	 */
	public void updateCanTimeout(boolean canTimeout) {
		mCanTimeout = canTimeout;
		Service().runOnUiThread(new WeakRunnable<ActiveBookingPaymentTypeView>(this) {
			@Override
			public void run() {
				mParent.get().updateCardButton();
			}
		});
	}

	/**
	 * Card is shown when forced, or when cash and card are allowed and any card is configured, a
	 * timeout is possible or Verifone is in use. Example: not forced, allowed, no card, no
	 * timeout, no Verifone gives GONE.
	 */
	private void updateCardButton() {
		if (mCardButton != null) {
			mCardButton.setVisibility((mForceCard || (mAllowCashCard && (ClientConfig.getInstance().hasAnyCard() || mCanTimeout || isVerifoneCardPayment())))
					? View.VISIBLE : View.GONE);
		}
	}

	private boolean isVerifoneCardPayment() {
		return PushedConfig.getInstance().isVerifone() || PushedConfig.getInstance().isVerifonePIM();
	}
	
	/**
	 * Returning to the front restores the buttons that setPayment disabled.
	 */
	@Override
	public void front() {
		super.front();
		setButtonsEnabled(true);
	}

	@Override
	public int getPrioriy() {
		return 3;
	}
}
