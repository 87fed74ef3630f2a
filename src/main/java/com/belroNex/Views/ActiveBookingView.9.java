package com.belroNex.Views;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Account;
import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingConfig;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.enums.DisplayType;
import com.belroNex.API.Entities.enums.MeterEnabled;
import com.belroNex.API.Entities.enums.TipType;
import com.belroNex.API.PaymentType;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Adapters.AccountFiledsAdapter;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.FareCalculator;
import com.belroNex.Util.Meter.IMeterListener;
import com.belroNex.Util.PIM.belroNexPaymentRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.PriceEditText;
import com.belroNex.domain.meter.PaymentCapture;
import com.belroNex.domain.payment.PaymentDetail;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Active booking screen with four panels picked by a short code: 1 instructions, 2 payment, 3
 * totals, anything else details. Payment fields are read from and restored to mPaymentCaptureData
 * per booking segment.
 */
public class ActiveBookingView extends belroNexBaseView implements IMeterListener, belroNexPaymentRunnable
{
	private PaymentCapture				mPaymentCaptureData;
	private FareCalculator				mCalculator;
	private short						mCurrentView;
	private RelativeLayout				mDetailsContainer;
	private LinearLayout				mTotalContainer;
	private LinearLayout				mInstructionsContainer;
	private LinearLayout				mPaymentContainer;
	private PriceEditText				mFareEditText;
	private PriceEditText				mExtrasEditText;
	private PriceEditText				mTollEditText;
	private PriceEditText				mTipEditText;
	private PriceEditText				mMileageEditText;
	private CheckBox					mVoucherCheckbox;
	private LinearLayout				mVoucherCheckboxBox;
	private EditText					mPPLEditText;
	private EditText					mWaitingEditText;
	private EditText					mVoucherText;
	private EditText					mAccountText;
	private EditText					mAccountPINText;
	private LinearLayout				mVoucherTextBox;
	private LinearLayout				mAccountTextBox;
	private LinearLayout				mAccountPINTextBox;
	private LinearLayout				mTollEditTextBox;
	private LinearLayout				mTipEditTextBox;
	private LinearLayout				mMileageBox;
	private LinearLayout				mExtrasEditTextBox;
	private LinearLayout				mPPLEditTextBox;
	private LinearLayout				mWaitingEditTextBox;
	private LinearLayout				mExtrasEditorTextBox;
	private LayoutInflater				mInflater;
	belroNexActivity.ShowBookingForm		mData;
	private Button						mSwitchPaymentButton;
	private RecyclerView				mFieldsListView;
	private AccountFiledsAdapter		mFieldsAddaper;
	private TextView					mCollectText;
	private LinearLayout				mEmailEditTextBox;
	private EditText					mEmailText;
	private Booking						mSwitchAccountBookingData;
	private Booking							mBooking				= null;
	/**
	 * Set while the payment type selector is open; showViewInternal closes that selector and
	 * clears the flag before switching panels.
	 */
	AtomicBoolean						mPaymantSelector = new AtomicBoolean(false);
	
	/**
	 * Deletes the booking's current payment, then reloads the booking. Does nothing when there is
	 * no booking or no payment. Each callback reaches the view only through a weak reference and
	 * re-posts to the UI thread before touching it. Any failure is passed to showError.
	 */
	private void deletePayment()
	{
		if(mBooking != null && mBooking.getPayment() != null)
		{
			Service().API().deletePayment(mBooking.getPayment().getID(), R.string.loader_default_title, new WeakResponseRunnable<Payment, ActiveBookingView>(this)
			{
				@Override
				public void run(APIResponse<Payment> response)
				{
					mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
					{
						@Override
						public void run()
						{
							APIResponse mData = (APIResponse)this.mData;
							if(mData != null && mData.succeded())
							{
								// Uses the booking held at the time the delete succeeds, not at
								// the time it was requested.
								mParent.get().Service().API().getBookingDetails(ActiveBookingView.this.mBooking.getID(), 0, new WeakResponseRunnable<Booking, ActiveBookingView>(mParent.get())
								{
									@Override
									public void run(APIResponse<Booking> response)
									{
										mParent.get().Service().runOnUiThread(new WeakRunnable<ActiveBookingView>(mParent.get(), response)
										{
											@Override
											public void run()
											{
												APIResponse mData = (APIResponse)this.mData;
												if(mData != null && mData.succeded() && mData.getResponse() != null)
												{
													Booking response = (Booking)mData.getResponse();
													// The reloaded booking is flagged as reloaded and
													// the panel is reset to details (0) before
													// setBooking receives it.
													response.setReloaded(true);
													mParent.get().mCurrentView = 0;
													mParent.get().setBooking(response);
												}
												else
												{
													mParent.get().Service().showError(mData);
												}
											}
										});
									}
								});
							}
							else
							{
								mParent.get().Service().showError(mData);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Can be called from any thread; the switch is always posted to the UI thread.
	 */
	private void showView(final short view)
	{
		mService.get().runOnUiThread(new WeakRunnable<ActiveBookingView>(this)
		{
			@Override
			public void run()
			{
				ActiveBookingView.this.showViewInternal(view);
			}
		});
	}
	
	/**
	 * Must run on the UI thread. All four containers are hidden first, so exactly one is visible
	 * afterwards.
	 */
	private void showViewInternal(final short view)
	{
		if(mPaymantSelector.get())
		{
			mPaymantSelector.set(false);
			Service().showPreviousView(ActiveBookingView.class, ActiveBookingPaymentTypeView.class);
		}

		hideKeybord();
		mCurrentView = view;
		
		mDetailsContainer.setVisibility(View.GONE);
		mInstructionsContainer.setVisibility(View.GONE);
		mPaymentContainer.setVisibility(View.GONE);
		mTotalContainer.setVisibility(View.GONE);
		
		switch((int)view)
		{
			case 1:
			{
				populateInstructions();
				mInstructionsContainer.setVisibility(View.VISIBLE);
				break;
			}
			
			case 2:
			{
				populatePayment();
				mPaymentContainer.setVisibility(View.VISIBLE);
				mFareEditText.requestFocus();
				// Entering payment while the meter view is active disables the meter timer, then
				// leaves the meter view.
				if(Service() != null && Service().isMeterActiveView())
				{
					Service().setDisableShowMeterTimer(true);
					Service().showPreviousView(ActiveBookingMeterView.class);
				}
				break;
			}
			
			case 3:
			{
				// Finish buttons are re-enabled every time totals are shown.
				enableFinishButtons(true);
				populateTotals();
				mTotalContainer.setVisibility(View.VISIBLE);
				break;
			}
			
			default:
			{
				populateDetails();
				mDetailsContainer.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	public void clearErrors()
	{
		mFareEditText.setError(null);
		mExtrasEditText.setError(null);
		mTollEditText.setError(null);
		mTipEditText.setError(null);
		mPPLEditText.setError(null);
		mWaitingEditText.setError(null);
		mVoucherText.setError(null);
		mAccountText.setError(null);
		mAccountPINText.setError(null);
		mVoucherCheckbox.setError(null);
		mMileageEditText.setError(null);
		mEmailText.setError(null);
	}
	
	/**
	 * Hides the keyboard, clears field errors and stops the info, POB and ETA alerts.
	 */
	@Override
	public void stop()
	{
		hideKeybord();
		clearErrors();
		stopInfoAlert();
		stopPOBAlert();
		stopETAAlert();
	}
	
	private void hideKeybord()
	{
		Service().hideKeybord(mFareEditText);
		Service().hideKeybord(mExtrasEditText);
		Service().hideKeybord(mTollEditText);
		Service().hideKeybord(mTipEditText);
		Service().hideKeybord(mPPLEditText);
		Service().hideKeybord(mWaitingEditText);
		Service().hideKeybord(mAccountText);
		Service().hideKeybord(mAccountPINText);
		Service().hideKeybord(mVoucherText);
		Service().hideKeybord(mMileageEditText);
		Service().hideKeybord(mEmailText);
		
		// The adapter may not exist yet; when it does, its account-field edit boxes also lose the
		// keyboard.
		if(mFieldsAddaper != null)
		{
			for(EditText et : mFieldsAddaper.getEditBoxes())
			{
				Service().hideKeybord(et);
			}
		}
	}
	
	/**
	 * Rebuilds the payment form for the booking's current segment. Each field is shown and enabled
	 * only when its capture flag is set. A previously captured value is restored; otherwise the
	 * field is usually cleared. Expects mBooking and mPaymentCaptureData to be non-null.
	 */
	private void populatePayment()
	{
		PaymentDetail detail;
		boolean isEnabled;
		
		enablePaymentButtons(true);
		
		detail = null;
		isEnabled = false;
		
		
		if(getMeterEnabled())
		{
			if(this.mCalculator != null)
			{
				// The calculator is told whether the current payment type must be captured before
				// the meter notifier is shown.
				this.mCalculator.setCapture(mustCapture(this.mBooking.getCurrentPaymentType()));
				
				this.showMeterNotifier(true);
				
				this.Service().showBookingFormDetails();
			}
		}
		
		this.getConfig();
		// The "driver collects" text is set only when the collect amount is above zero; otherwise
		// it keeps its earlier text.
		isEnabled = (this.mBooking != null && this.mBooking.getPayment() != null && this.mBooking.getPayment().getDriverCollects() > 0);
		
		if(isEnabled)
		{
			mCollectText.setText(String.format(mService.get().getString(R.string.active_booking_driver_collects), ClientConfig.getInstance().getCurrencySymbol(),
					this.mBooking.getPayment().getDriverCollects()));
		}
		
		String pt = this.mBooking.getCurrentPaymentType();
		if(!pt.equalsIgnoreCase(PaymentType.CARD.getValue()))
		{
			pt.equalsIgnoreCase(PaymentType.SMSLINK.getValue());
		}
		
		// A SMS link is offered only when the current payment type matches SMSLINK, ignoring case.
		if((!pt.equalsIgnoreCase(PaymentType.CARD.getValue()) || !ClientConfig.getInstance().hasAnyCard()) && pt.equalsIgnoreCase(PaymentType.SMSLINK.getValue()))
		{
			this.allowSmsLink();
		}
		
		// The fare is editable when fare capture is on. It is also filled from captured data when
		// the booking has no payment or no positive price.
		isEnabled = this.mPaymentCaptureData.isCaptureFare(this.mBooking.getSegment());
		if(isEnabled || this.mBooking == null || this.mBooking.getPayment() == null || this.mBooking.getPayment().getPrice() <= 0)
		{
			if(this.mPaymentCaptureData.hasFare(this.mBooking.getSegment()))
			{
				this.mFareEditText.setPrice(this.mPaymentCaptureData.getCurrentFare(this.mBooking.getSegment()));
			}
			else
			{
				this.mFareEditText.setText("");
			}
		}
		else
		{
			// Shows the booking's cost or price, depending on the display type, with two decimals,
			// e.g. 12.5 -> "12.50". The default locale picks the decimal separator.
			this.mFareEditText.setText(String.format("%1$.2f", (this.mBooking.getConfig().getDisplayType() == DisplayType.Cost ? this.mBooking.getPayment()
					.getCost() : this.mBooking.getPayment().getPrice())));
		}
		
		this.mFareEditText.setEnabled(isEnabled);
		this.mFareEditText.setFocusable(isEnabled);
		this.mFareEditText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureVoucher(this.mBooking.getSegment());
		
		mVoucherTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		
		if(this.mPaymentCaptureData.hasVoucher(this.mBooking.getSegment()))
		{
			this.mVoucherText.setText(this.mPaymentCaptureData.getCurrentVoucher(this.mBooking.getSegment()));
		}
		else
		{
			this.mVoucherText.setText("");
		}
		
		this.mVoucherText.setEnabled(isEnabled);
		this.mVoucherText.setFocusable(isEnabled);
		this.mVoucherText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureVoucherReceived(this.mBooking.getSegment());
		mVoucherCheckboxBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		mVoucherCheckbox.setEnabled(isEnabled);
		// Reset first, so a value left from an earlier booking never carries over.
		mVoucherCheckbox.setChecked(false);
		if(this.mPaymentCaptureData.hasVoucherReceived(this.mBooking.getSegment()))
		{
			mVoucherCheckbox.setChecked(this.mPaymentCaptureData.getCurrentVoucherReceived(this.mBooking.getSegment()));
		}
		else
		{
			mVoucherCheckbox.setChecked(false);
		}
		
		isEnabled = this.mPaymentCaptureData.isCaptureAccount(this.mBooking.getSegment());
		mAccountTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasAccount(this.mBooking.getSegment()))
		{
			this.mAccountText.setText(this.mPaymentCaptureData.getCurrentAccount(this.mBooking.getSegment()));
		}
		else
		{
			this.mAccountText.setText("");
		}
		this.mAccountText.setEnabled(isEnabled);
		this.mAccountText.setFocusable(isEnabled);
		this.mAccountText.setFocusableInTouchMode(isEnabled);
		
		// The PIN field is never refilled from captured data; only its visibility and enabled
		// state change here.
		isEnabled = mustCapturePIN();
		mAccountPINTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		this.mAccountPINText.setEnabled(isEnabled);
		this.mAccountPINText.setFocusable(isEnabled);
		this.mAccountPINText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureToll(this.mBooking.getSegment());
		mTollEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasToll(this.mBooking.getSegment()))
		{
			this.mTollEditText.setPrice(this.mPaymentCaptureData.getCurrentToll(this.mBooking.getSegment()));
		}
		else
		{
			this.mTollEditText.setText("");
		}
		this.mTollEditText.setEnabled(isEnabled);
		this.mTollEditText.setFocusable(isEnabled);
		this.mTollEditText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureTip(this.mBooking.getSegment());
		mTipEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		
		if(this.mPaymentCaptureData.hasTip(this.mBooking.getSegment()))
		{
			this.mTipEditText.setPrice(this.mPaymentCaptureData.getCurrentTip(this.mBooking.getSegment()));
		}
		else if((this.mBooking.getPayment() != null && this.mBooking.getPayment().getTipType() == TipType.PERCENTAGE && this.mBooking.getPayment().getTip() > 0))
		{
			detail = calculatePaymentDetailInternal();
			this.mPaymentCaptureData.setDefaultTip(this.mBooking.getSegment(), detail.getTip() / 100.0);
			this.mTipEditText.setPrice(detail.getTip() / 100.0);
		}
		
		this.mTipEditText.setEnabled(isEnabled);
		this.mTipEditText.setFocusable(isEnabled);
		this.mTipEditText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureWaiting(this.mBooking.getSegment());
		mWaitingEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasWaiting(this.mBooking.getSegment()))
		{
			this.mWaitingEditText.setText(this.mPaymentCaptureData.getCurrentWaiting(this.mBooking.getSegment()).toString());
		}
		else
		{
			this.mWaitingEditText.setText("");
		}
		this.mWaitingEditText.setEnabled(isEnabled);
		this.mWaitingEditText.setFocusable(isEnabled);
		this.mWaitingEditText.setFocusableInTouchMode(isEnabled);
		
		
		isEnabled = this.mPaymentCaptureData.isCapturePassengers(this.mBooking.getSegment());
		mPPLEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasPassengers(this.mBooking.getSegment()))
		{
			this.mPPLEditText.setText(this.mPaymentCaptureData.getCurrentPassengers(this.mBooking.getSegment()).toString());
		}
		else
		{
			this.mPPLEditText.setText("");
		}
		
		this.mPPLEditText.setEnabled(isEnabled);
		this.mPPLEditText.setFocusable(isEnabled);
		this.mPPLEditText.setFocusableInTouchMode(isEnabled);

		isEnabled = this.mPaymentCaptureData.isCaptureExtras(this.mBooking.getSegment());
		
		// When extras capture is on and the config lists at least one extra, the extras editor is
		// shown. The plain extras field is then hidden and disabled.
		mExtrasEditorTextBox.setVisibility(isEnabled && this.mBooking.getConfig().getExtras() != null && this.mBooking.getConfig().getExtras().length > 0 ? View.VISIBLE : View.GONE);
		// Configured extras are captured through the extras editor instead of the plain field
		if(isEnabled && this.mBooking.getConfig().getExtras() != null && this.mBooking.getConfig().getExtras().length > 0)
		{
			isEnabled = false;
		}
		mExtrasEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		
		if(this.mPaymentCaptureData.hasExtras(this.mBooking.getSegment()))
		{
			this.mExtrasEditText.setPrice(this.mPaymentCaptureData.getCurrentExtras(this.mBooking.getSegment()));
		}
		else
		{
			this.mExtrasEditText.setText("");
		}
		
		this.mExtrasEditText.setEnabled(isEnabled);
		this.mExtrasEditText.setFocusable(isEnabled);
		this.mExtrasEditText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureMileage(this.mBooking.getSegment());		
		mMileageBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		// Unlike the other fields, mileage is not cleared when nothing was captured, so it keeps
		// its current text.
		if(this.mPaymentCaptureData.hasMileage(this.mBooking.getSegment()))
		{
			this.mMileageEditText.setPrice(this.mPaymentCaptureData.getCurrentMileage(this.mBooking.getSegment()));
		}
		this.mMileageEditText.setEnabled(isEnabled);
		this.mMileageEditText.setFocusable(isEnabled);
		this.mMileageEditText.setFocusableInTouchMode(isEnabled);
		
		isEnabled = this.mPaymentCaptureData.isCaptureEmail(this.mBooking.getSegment());
		mEmailEditTextBox.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		if(this.mPaymentCaptureData.hasEmail(this.mBooking.getSegment()))
		{
			this.mEmailText.setText(this.mPaymentCaptureData.getCurrentEmail(this.mBooking.getSegment()));
		}
		else
		{
			this.mEmailText.setText("");
		}
		this.mEmailText.setEnabled(isEnabled);
		this.mEmailText.setFocusable(isEnabled);
		this.mEmailText.setFocusableInTouchMode(isEnabled);
		
		this.stopInfoAlert();
		this.stopETAAlert();
		
		this.enableCompleteButton(true);
		
		// For card payment capture, switch availability comes from the client card booking config;
		// otherwise it comes from the booking config.
		isEnabled = (this.mPaymentCaptureData.isCardPaymentCapture(this.mBooking.getSegment()) ? ClientConfig.getInstance().getCard().getBooking() : this.mBooking.getConfig()).getSwitchAvailable();
		
		// A forced payment selector always hides the switch button.
		if(!ClientConfig.getInstance().getForcePaymentSelector() && isEnabled)
		{
			this.mSwitchPaymentButton.setVisibility(View.VISIBLE);
			this.mSwitchPaymentButton.setEnabled(true);
			
			int resID = R.string.active_booking_payment_switch;
			// The label reads "switch to cash" for card bookings and for invoice bookings when no
			// card is set up. It reads "switch to card" for cash bookings and uses the generic
			// text otherwise. compareToIgnoreCase(...) == 0 is a case-insensitive equality test.
			if((this.mBooking.isInvoicePayment() && !ClientConfig.getInstance().hasCard())
					|| this.mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CARD.getValue()) == 0)
			{
				resID = R.string.active_booking_payment_switch_cash;
			}
			else if(this.mBooking.getCurrentPaymentType().compareToIgnoreCase(PaymentType.CASH.getValue()) == 0)
			{
				resID = R.string.active_booking_payment_switch_card;
			}
			this.mSwitchPaymentButton.setText(resID);
		}
		else
		{
			this.mSwitchPaymentButton.setVisibility(View.GONE);
			this.mSwitchPaymentButton.setEnabled(false);
		}
		
		// The field list is cleared on every call. It is refilled from the active account (the
		// switched one if set) before the adapter is notified.
		this.mFieldsAddaper.clear();
		if(this.mPaymentCaptureData.isCaptureAccountFields(this.mBooking.getSegment()))
		{
			this.mFieldsListView.setVisibility(View.VISIBLE);
			
			AccountField[] fields = getAccount().getFields();
			
			for(AccountField f : fields)
			{
				mFieldsAddaper.add(f);
			}
		}
		else
		{
			this.mFieldsListView.setVisibility(View.GONE);
		}
		
		mFieldsAddaper.notifyDataSetChanged();
	}
	
	/**
	 * When an account switch is pending, its booking config takes precedence over the current
	 * booking's config.
	 */
	private BookingConfig getConfig()
	{
		BookingConfig config;
		
		if(this.mSwitchAccountBookingData != null)
		{
			config = this.mSwitchAccountBookingData.getConfig();
		}
		else
		{
			config = this.mBooking.getConfig();
		}
		
		return config;
	}
	
	/**
	 * Same precedence as getConfig: the switched-account booking first, otherwise the current
	 * booking.
	 */
	private Account getAccount()
	{
		if(this.mSwitchAccountBookingData != null)
		{
			return mSwitchAccountBookingData.getAccount();
		}
		else
		{
			return mBooking.getAccount();
		}
	}
	
	/**
	 * After an account switch, the meter runs only if the new config enables it, the current
	 * booking's payment has a tariff and the booking is not prepaid. Otherwise this defers to the
	 * booking's own flag.
	 */
	private boolean getMeterEnabled()
	{
		if(this.mSwitchAccountBookingData != null)
		{
			BookingConfig config = this.mSwitchAccountBookingData.getConfig();
			boolean meterEnabled = (config.getMeterEnabled() == MeterEnabled.Enabled) && (mBooking.getPayment() != null) && (mBooking.getPayment().getTariff() != null)
					&& !mBooking.getPaymentPrepaid();
			return meterEnabled;
		}
		else
		{
			return mBooking.getMeterEnabled();
		}
	}
	
	private void addInstructionRowFlat(TableLayout table, int label, CharSequence value)
	{
		this.addInstructionRowFlat(table, this.getContext().getString(label), value);
	}
	
	/**
	 * Adds a label/value row whose value text can hold clickable links, then applies the driver's
	 * chosen font to the whole row.
	 */
	private void addInstructionRowFlat(TableLayout table, CharSequence label, CharSequence value)
	{
		// Inflated without a parent, so the layout_* attributes on the row's root are ignored and
		// the table's defaults apply.
		View row = mInflater.inflate(R.layout.active_booking_instruction_row_flat, null);
		
		TextView textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_flat_label);
		
		if(textView != null)
		{
			textView.setText(label);
		}
		
		textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_flat_value);
		
		if(textView != null)
		{
			textView.setText(value);
		}

		// Makes links in the value text respond to taps.
		if(LinkMovementMethod.getInstance() != null)
			textView.setMovementMethod(LinkMovementMethod.getInstance());

		table.addView(row);
		
		setFontRecursive(row, belroNexDriverPreference.getInstance(Service()).getFont());
	}
	
	private void addInstructionRow(TableLayout table, int label, CharSequence value)
	{
		this.addInstructionRow(table, this.getContext().getString(label), value);
	}
	
	/**
	 * Same as the flat row but with the regular row layout and no link handling.
	 */
	private void addInstructionRow(TableLayout table, CharSequence label, CharSequence value)
	{
		View row = mInflater.inflate(R.layout.active_booking_instruction_row, null);
		
		TextView textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_label);
		
		if(textView != null)
		{
			textView.setText(label);
		}
		
		textView = (TextView)row.findViewById(R.id.active_booking_instruction_row_value);
		
		if(textView != null)
		{
			textView.setText(value);
		}
		
		table.addView(row);
		
		setFontRecursive(row, belroNexDriverPreference.getInstance(Service()).getFont());
	}
}
