/*
 * Asks for a phone number and requests an SMS payment link for the booking total, using a
 * confirmation state for phone entry and a progress state while the link is pending. show fills in
 * the total and a masked hint and resets the entry. send validates the number, calls
 * Service().processPayment, and switches to progress when the reply says the payment is not yet
 * processed. cancel and back from confirmation both go through close, which runs the caller's
 * callback and re-enables the meter timer. Keyboard events hide the help image so the entry stays
 * visible.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.Payment;
import com.belroNex.API.Entities.enums.PaymentStatus;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.StringUtils;
import com.belroNex.Widgets.IKeyboardListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.domain.payment.PaymentDetail;

public class ActiveBookingSmsLinkView extends belroNexBaseView implements IKeyboardListener {

	private Button mBackButton;

	private Button mSendButton, mCancelButton;
	private EditText mPhoneEdit;
	private TextView mTotalText, mHelpText;
	private ImageView mHelpImage;

	/**
	 * State ids used by showInternal and onBackPressed.
	 */
	private static final int CONFIRMATION_VIEW = 0;
	private static final int PROGRESS_VIEW = 1;

	private int mCurrentView;

	private PanicUseCase mPanicUsecase;

	private Runnable mCallback;

	private ProgressBar mSmsPaymentProgress;

	/**
	 * Number supplied by show; send uses it when the field is empty or contains '*'.
	 */
	private String mPhoneNumber;

	public ActiveBookingSmsLinkView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	protected void onInitialize() {
		setContentView(R.layout.active_booking_sms_link);

		mTotalText = (TextView) findViewById(R.id.active_booking_sms_link_total);
		mHelpImage = (ImageView) findViewById(R.id.active_booking_sms_link_image);
		mPhoneEdit = (EditText) findViewById(R.id.active_booking_sms_link_phone);
		mHelpText = (TextView) findViewById(R.id.active_booking_sms_link_help);

		mSmsPaymentProgress = (ProgressBar) findViewById(R.id.active_booking_sms_link_progress);

		mBackButton = (Button) findView(R.id.active_booking_sms_link_back_button);
		mBackButton.setOnClickListener(new WeakOnClickListener<ActiveBookingSmsLinkView>(this) {

			@Override
			public void onClick(View arg0) {
				View().onBackPressed();
			}
		});

		Button panicButton = (Button) findView(R.id.active_booking_sms_link_panic_button);
		mPanicUsecase = new PanicUseCase(Service(), panicButton);

		mSendButton = (Button) findView(R.id.active_booking_sms_link_send_button);
		mSendButton.setOnClickListener(new WeakOnClickListener<ActiveBookingSmsLinkView>(this) {

			@Override
			public void onClick(View v) {
				View().send();
			}
		});

		mCancelButton = (Button) findView(R.id.active_booking_sms_link_cancel_button);
		mCancelButton.setOnClickListener(new WeakOnClickListener<ActiveBookingSmsLinkView>(this) {

			@Override
			public void onClick(View v) {
				View().cancel();
			}
		});

		// Registration is undone in onDestroy.
		Service().addKeyboardListener(this);
	}

	/**
	 * Skips this view's onBackPressed, so it leaves directly even from the progress state.
	 */
	private void cancel() {
		close();
		super.onBackPressed();
	}

	private void send() {
		String phone = mPhoneEdit.getText().toString().trim();
		// An empty or masked entry falls back to the stored number; for example, leaving the field
		// blank sends mPhoneNumber.
		if ((phone == null) || (phone.length() == 0) || phone.contains("*")) {
			phone = mPhoneNumber;
		}
		if ((phone == null) || (phone.length() == 0)) {
			mPhoneEdit.setError(Service().getString(R.string.active_booking_sms_link_phone_required));
		} else if (!StringUtils.isPhone(phone)) {
			mPhoneEdit.setError(Service().getString(R.string.active_booking_sms_link_phone_valid));
		} else {
			// A number that still contains '*' is passed as null rather than as the masked text.
			String customer = (phone.indexOf('*') == -1) ? phone : null;
			WeakResponseRunnable<Payment, ActiveBookingSmsLinkView> callback = new WeakResponseRunnable<Payment, ActiveBookingSmsLinkView>(this) {

				@Override
				public void run(APIResponse<Payment> response) {
					// A null mCancelButton means the view was destroyed before the reply arrived.
					// Only a successful, non-null response with a status other than PROCESSED
					// moves to progress; any other reply leaves the state unchanged.
					if ((ActiveBookingSmsLinkView.this.mCancelButton != null) && (response != null) && response.succeded() && (response.getResponse() != null)
							&& (response.getResponse().getStatus() != PaymentStatus.PROCESSED)) {
						ActiveBookingSmsLinkView.this.showInternal(PROGRESS_VIEW);
					}
				}
			};
			Service().processPayment(customer, callback);
		}
	}

	@Override
	public void onDestroy() {
		if (mSendButton != null) {
			mSendButton.setOnClickListener(null);
		}
		mSendButton = null;
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(null);
		}
		mCancelButton = null;
		if (mBackButton != null) {
			mBackButton.setOnClickListener(null);
		}
		mBackButton = null;
		if (mPanicUsecase != null) {
			mPanicUsecase.onDestroy();
		}
		mPanicUsecase = null;
		if (Service() != null) {
			Service().removeKeyboardListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back from progress only returns to confirmation; the callback is not run and the view
		// stays open.
		if (mCurrentView == PROGRESS_VIEW) {
			showInternal(CONFIRMATION_VIEW);
		} else {
			close();
			super.onBackPressed();
		}
	}

	private void close() {
		if (mCallback != null) {
			mCallback.run();
		}
		Service().setDisableShowMeterTimer(false);
	}

	public void show(PaymentDetail detail, String phoneNumber, Runnable callback) {
		mCallback = callback;
		// The total is in hundredths, so 1250 is formatted as 12.50 with the currency symbol.
		mTotalText.setText(String.format(Service().getString(R.string.currency_format), ClientConfig.getInstance().getCurrencySymbol(), (double) detail.getTotal() / 100));
		mPhoneNumber = phoneNumber;
		clean();
		// The field is cleared and the hint shows a secured form of the stored number.
		mPhoneEdit.setHint(StringUtils.getSecurePhone(mPhoneNumber));
		showInternal(CONFIRMATION_VIEW);

	}

	private void clean() {
		mPhoneEdit.setText(null);
		mPhoneEdit.setError(null);
	}

	private void showInternal(int view) {
		mCurrentView = view;
		switch (view) {
		case CONFIRMATION_VIEW:
			showConfirmationView();
			break;
		case PROGRESS_VIEW:
			showProgressView();
			break;
		}
	}

	/**
	 * Progress state: only cancel is offered and the phone entry is hidden.
	 */
	private void showProgressView() {
		mCancelButton.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.GONE);
		mPhoneEdit.setVisibility(View.GONE);
		mHelpImage.setImageResource(R.drawable.sms_link_progress);
		mSmsPaymentProgress.setVisibility(View.VISIBLE);
		mHelpText.setText(R.string.active_booking_sms_link_progress_help);
	}

	private void showConfirmationView() {
		mCancelButton.setVisibility(View.GONE);
		mSendButton.setVisibility(View.VISIBLE);
		mPhoneEdit.setVisibility(View.VISIBLE);
		mHelpImage.setImageResource(R.drawable.sms_link_phone);
		mSmsPaymentProgress.setVisibility(View.GONE);
		mHelpText.setText(R.string.active_booking_sms_link_phone_help);
	}

	@Override
	public void onShowKeyboard(int keyboardHeight) {
		mHelpImage.setVisibility(View.GONE);
	}

	@Override
	public void onHideKeyboard() {
		mHelpImage.setVisibility(View.VISIBLE);
	}

	@Override
	public int getPrioriy() {
		return 3;
	}
}
