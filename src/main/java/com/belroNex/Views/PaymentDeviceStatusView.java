/*
 * Shows the progress and result of a card payment run by a PaymentManager on one screen with three
 * panels: live status, a result summary and a receipt email form. show() must be called first. It
 * stores the manager and registers this view as its callback, so later status, completion and
 * receipt events from the manager fill in the panels. Button clicks pass through weak listeners to
 * private methods that send abort, retry, finish and receipt requests back to the manager.
 * onDestroy unregisters the callback and drops the manager reference.
 */
package com.belroNex.Views;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.payment.stripe.PaymentManager;
import com.belroNex.Util.payment.stripe.UIHelper;
import com.belroNex.Widgets.WeakOnClickListener;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

/**
 * The user leaves this screen only through its buttons, because onBackPressed is overridden to do
 * nothing. Only abortPayment calls the base back-press directly.
 */
public class PaymentDeviceStatusView extends belroNexBaseView implements PaymentManager.Callback {

	/**
	 * All widget fields are bound in onInitialize and stay null until it has run, so none of the
	 * other methods may be called before it.
	 */
	private TextView mTitle,
		mStatusText,
		mSchemaIcon,
		mAccountNumberText,
		mSummaryStatusText,
		mAmountText,
		mDateText;
	private ImageView mStatusIcon;
	private Button mAbortButton,
		mRetryButton,
		mCloseButton,
		mSummaryRetry,
		mSendEmail;
	/**
	 * Set by show() and cleared in onDestroy. finishPayment and retryPayment check it for null
	 * before calling it.
	 */
	private PaymentManager mManager;
	/**
	 * At any time showView makes at most one of the three panels visible. mSummaryStatusView is
	 * only the box behind the summary status text, and its background is coloured by the result.
	 */
	private ViewGroup mStatusView,
		mSummaryView,
		mEmailView,
		mSummaryStatusView;
	private EditText mEmailText;

	public PaymentDeviceStatusView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	protected void onInitialize() {
		// The layout must be set before any findView call, or the lookups below would find
		// nothing.
		setContentView(R.layout.paymet_device);
		mStatusView = (ViewGroup) findView(R.id.payment_device_status);
		mSummaryView = (ViewGroup) findView(R.id.payment_device_summary);
		mEmailView = (ViewGroup) findView(R.id.payment_device_email);
		mTitle = (TextView) findView(R.id.payment_device_title);
		mStatusIcon = (ImageView) findView(R.id.payment_device_status_icon);
		mStatusText = (TextView) findView(R.id.payment_device_status_text);
		mAbortButton = (Button) findView(R.id.payment_device_abort);
		// The listener reaches this view through View() instead of keeping a direct reference to
		// the outer instance.
		mAbortButton.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().abortPayment();
			}
		});
		mRetryButton = (Button) findView(R.id.payment_device_retry);
		mRetryButton.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().retryPayment();
			}
		});
		mCloseButton = (Button) findView(R.id.payment_device_close);
		mCloseButton.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().finishPayment();
			}
		});
		
		mSummaryStatusView = (ViewGroup) findView(R.id.paymet_device_summary_status_box);
		mSummaryStatusText = (TextView) findView(R.id.payment_device_summary_status_text);
		mAmountText = (TextView) findView(R.id.payment_device_summary_amount_text);
		mSchemaIcon = (TextView) findView(R.id.payment_device_summary_schema);
		mAccountNumberText = (TextView) findView(R.id.payment_device_summary_account_text);
		mDateText = (TextView) findView(R.id.payment_device_summary_date_text);
		
		// A local variable is reused for buttons that need no field, because their visibility is
		// never changed later.
		Button button = (Button) findView(R.id.payment_device_summary_close);
		button.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().finishPayment();
			}
		});
		button = (Button) findView(R.id.payment_device_summary_finish_receipt);
		button.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().showEmail();
			}
		});
		mSummaryRetry = (Button) findView(R.id.payment_device_summary_retry);
		mSummaryRetry.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().retryPayment();
			}
		});
		
		mEmailText = (EditText) findView(R.id.payment_device_email_text);
		mSendEmail = (Button) findView(R.id.payment_device_email_send);
		mSendEmail.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
			    View().sendEmail();
			}
		});
		button = (Button) findView(R.id.payment_device_email_back);
		button.setOnClickListener(new WeakOnClickListener<PaymentDeviceStatusView>(this) {
			@Override
			public void onClick(View v) {
				View().backEmail();
			}
		});
	}
	
	/**
	 * Returns to the summary without sending anything. It hides the keyboard first so the summary
	 * is not covered.
	 */
	private void backEmail() {
	    Service().hideKeybord(mEmailText);
	    showView(R.id.payment_device_summary);
	}
	
	private void sendEmail() {
	    Service().hideKeybord(mEmailText);
	    String mail = mEmailText.getText().toString();
	    // An empty or malformed entry fails the match. The field then shows the invalid-address
	    // error, and no request is made.
	    if (Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
	        // Send is disabled so a second tap cannot start another receipt request.
	        // onReceiptCompleted turns it back on whatever the outcome.
	        mSendEmail.setEnabled(false);
    	    sendReceipt(mail);
    	}
	    else {
    	    mEmailText.setError(Service().getString(R.string.payment_device_email_invalid));
    	}
	}
	
	private void sendReceipt(String email) {
	    mManager.sendReceipt(email);
	}
	
	private void showEmail() {
	    showView(R.id.payment_device_email);
        // The field is cleared each time the form opens, so a previously typed address is not
        // reused.
        mEmailText.setText("");
	}
	
	private void finishPayment() {
	    if (mManager != null) {
	        mManager.finishPayment();
	    }
	}

	/**
	 * The status panel is shown even when there is no manager, so the user always goes back to the
	 * progress view after tapping retry.
	 */
	private void retryPayment() {
        if (mManager != null) {
            mManager.retryTransaction();
        }
        showView(R.id.payment_device_status);
    }
	
	/**
	 * This aborts with the flag set to true and then calls the base back-press directly, because
	 * this class's own onBackPressed does nothing.
	 */
	private void abortPayment() {
	    mManager.abortTransaction(true);
	    super.onBackPressed();
	}

	@Override
	public void onStatusChanged(String amount,
	        String status,
            TransactionProcessDetailsState state,
            TransactionProcessDetailsStateDetails details,
            boolean abortable) {
	    	    
	    // While the payment is in progress, only abort can be offered, and only as far as the
	    // manager reports the step as abortable. Retry and close stay hidden until onCompleted.
	    showStatus(amount, status, UIHelper.statusIcon(state, details), abortable, false, false);
    }
	
	/**
	 * The status panel starts blank, with an empty amount, empty text and icon 0, until the first
	 * onStatusChanged arrives.
	 */
	public void show(PaymentManager manager) {
	    mManager = manager;
	    mManager.addCallback(this);
	    showView(R.id.payment_device_status);
	    showStatus("", "", 0, false, false, false);
	}
	
	/**
	 * All three panels are hidden first, so exactly one is visible afterwards. An id that matches
	 * none of the cases leaves all of them hidden.
	 */
	private void showView(int view) {
	    mStatusView.setVisibility(View.GONE);
	    mSummaryView.setVisibility(View.GONE);
	    mEmailView.setVisibility(View.GONE);
	    switch (view) {
    	case R.id.payment_device_email:
    	    mEmailView.setVisibility(View.VISIBLE);
    	    break;
        case R.id.payment_device_status:
            mStatusView.setVisibility(View.VISIBLE);
            break;
        case R.id.payment_device_summary:
            mSummaryView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        
	    }
	}
	
	private void showStatus(String amount, String status, int icon, boolean canAbort, boolean canRetry,
	        boolean canFinish) {
	    mRetryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
	    mCloseButton.setVisibility(canFinish ? View.VISIBLE : View.GONE);
	    mAbortButton.setVisibility(canAbort ? View.VISIBLE : View.GONE);
	    // The title string is formatted with the amount. On show() the amount is "", so the title
	    // carries no figure yet.
	    mTitle.setText(String.format(Service().getString(R.string.payment_device_title), amount));
        // Resource id 0, passed by show(), leaves the image view without a drawable.
        mStatusIcon.setImageResource(icon);
        mStatusText.setText(status);
	}

	/**
	 * Success requires both a transaction and no error message. The amount is taken from
	 * mManager.getFormattedAmount, not from the transactionUuid parameter. Any failure shows the
	 * decline icon and a close button, plus retry when the retry flag is set.
	 */
	@Override
	public void onCompleted(String transactionUuid, Transaction transaction, String errorMessage, boolean retry) {
	    if (transaction != null && errorMessage == null) {
	        showSummary(mManager.getFormattedAmount(transaction), transaction, retry);
	    }
		else {
		    showStatus(mManager.getFormattedAmount(transaction),
		            errorMessage,
		            R.drawable.payment_device_decline, false, retry, true);
		}
	}
	
	@Override
	public void onReceiptCompleted(String errorMessage) {
	    // Send is re-enabled on both success and failure so the user can try again.
	    mSendEmail.setEnabled(true);
	    // On success a toast appears and the view goes back to the summary. On failure the email
	    // form stays open behind an error dialog, so the address can be corrected and sent again.
	    if (errorMessage == null) {
	        Toast.makeText(Service(), R.string.payment_device_email_succeded, Toast.LENGTH_LONG).show();
	        showView(R.id.payment_device_summary);
	    }
	    else {
	        Service().showErrorDialog(errorMessage);
	    }
	    
	}
	
	private void showSummary(String amount, Transaction transaction, boolean retry) {
	    // Retry is shown only for a result that is not approved while the retry flag is set. For
	    // example, a declined transaction with retry=true shows the button, and an approved one
	    // with retry=true hides it.
	    mSummaryRetry.setVisibility(!TransactionStatus.APPROVED.equals(transaction.getStatus()) && retry ?
                        View.VISIBLE :
                            View.GONE);
	    // The summary replaces the amount-formatted status title with a fixed summary title.
	    mTitle.setText(Service().getString(R.string.paymet_device_summary_title));
	    showTransactionStatusAndAmount(amount, transaction);
        showSchemeAndAccountNumber(transaction);
        showTransactionDateTime(transaction);
	    showView(R.id.payment_device_summary);
	}
	
	private void showTransactionStatusAndAmount(String amount, Transaction transaction) {
	    mSummaryStatusText.setText(UIHelper.getStatusText(transaction));
        // The box behind the status text takes the approved colour only for an APPROVED status.
        // Any other status, or a null transaction, gets the declined colour.
        mSummaryStatusView.setBackgroundResource(transaction != null &&
                transaction.getStatus() == TransactionStatus.APPROVED ?
                        R.color.payment_device_status_approved :
                            R.color.payment_device_status_declined);

        mAmountText.setText(amount);
	}
	
	private void showTransactionDateTime(Transaction transaction) {
	    // A timestamp of 0 is treated as unknown, so the date line is hidden instead of showing
	    // the start of the epoch.
	    if (transaction.getCreatedTimestamp() == 0L) {
            mDateText.setVisibility(View.GONE);
        }
        else {
            mDateText.setVisibility(View.VISIBLE);
            // The creation time is formatted in the device locale with date, year and time of day.
            mDateText.setText(DateUtils.formatDateTime(Service().getApplicationContext(),
                    transaction.getCreatedTimestamp(), DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        }
	}
	
	private void showSchemeAndAccountNumber(Transaction transaction) {
	    PaymentDetails details = transaction.getPaymentDetails();
        if (details == null) {
            mAccountNumberText.setVisibility(View.GONE);
            mSchemaIcon.setVisibility(View.GONE);
            return;
        }
        // A missing scheme is replaced with UNKNOWN, so the drawable lookup below always receives
        // a value.
        PaymentDetailsScheme scheme = details.getScheme() != null ? details.getScheme() : PaymentDetailsScheme.UNKNOWN;
        
        String accountNumber = transaction.getPaymentDetails().getMaskedAccountNumber();
        // Without a masked account number, both the number and the scheme marker are hidden, even
        // if a scheme is known.
        if (accountNumber == null) {
            mAccountNumberText.setVisibility(View.GONE);
            mSchemaIcon.setVisibility(View.GONE);
            return;
        }

        mAccountNumberText.setVisibility(View.VISIBLE);
        mSchemaIcon.setVisibility(View.VISIBLE);
        mAccountNumberText.setText(UIHelper.formatAccountNumber(accountNumber));
        // -1 means no drawable exists for this card scheme
        if (UIHelper.getDrawableIdForCardScheme(scheme) != -1) {
            // The text is cleared so that only the scheme drawable shows next to the account
            // number.
            mSchemaIcon.setText("");
            mSchemaIcon.setCompoundDrawablesWithIntrinsicBounds(UIHelper.getDrawableIdForCardScheme(scheme), 0, 0, 0);
        }
        else if (scheme != null) {
            // When there is no drawable, the scheme's name is shown as text instead. Left padding
            // spaces it from the edge.
            mSchemaIcon.setText(scheme.toString());
            int padding = getResources().getDimensionPixelSize(R.dimen.payment_device_content_padding);
            mSchemaIcon.setPadding(padding, 0, 0, 0);
        }
        else {
            mAccountNumberText.setVisibility(View.GONE);
            mSchemaIcon.setVisibility(View.GONE);
        }
	}

	/**
	 * These callbacks are left empty. This view reacts only to status changes, completion and
	 * receipt results.
	 */
	@Override
	public void onFinish(String transactionUuid, Transaction transaction) {}

	@Override
	public void onSignatureRequired(String displayAmount, PaymentDetailsScheme scheme) {}

	@Override
	public void onCreditDebitSelectionRequired() {}
	
	/**
	 * Back is ignored so the payment screen cannot be dismissed in the middle of a transaction.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	public void onDestroy() {
	    if (mManager != null) {
	        // The callback is removed before the reference is dropped, so the manager stops
	        // calling into a destroyed view.
	        mManager.removeCallback(this);
	    }
	    mManager = null;
	    super.onDestroy();
	}
	
	@Override
	public int getPrioriy() {
	    return 10;
	}
}
