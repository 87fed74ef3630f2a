/*
 * Collects the card holder's signature for a card payment run by a PaymentManager. show() stores
 * the manager, forces landscape, clears the pad and fills in the amount and the card scheme image.
 * The driver then either continues, which hands the signature bitmap to the manager, or aborts the
 * transaction. Both paths apply getOrientation()'s value through setOrientation() and leave
 * through onBackPressed().
 */
package com.belroNex.Views;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.payment.stripe.PaymentManager;
import com.belroNex.Util.payment.stripe.UIHelper;
import com.belroNex.Widgets.SignatureView;
import com.belroNex.Widgets.WeakOnClickListener;

import io.mpos.paymentdetails.PaymentDetailsScheme;

public class PaymentDeviceSignatureView extends belroNexBaseView
{
	private TextView mAmountText;
	private ImageView mSchemaImage;
	private TextView mAuthorizeAmountText;
	private SignatureView mSignatureView;
	private Button mContinueButton;
	private Button mClearButton;

	public PaymentDeviceSignatureView(Context context, belroNexActivity applicationService)
	{
		super(context, applicationService);
	}

	@Override
	protected void onInitialize()
	{
		setContentView(R.layout.paymet_device_signature);

		mAmountText = (TextView)findView(R.id.payment_device_signature_amount);
		mSchemaImage = (ImageView)findView(R.id.payment_device_signature_scheme);
		mAuthorizeAmountText = (TextView)findView(R.id.payment_device_signature_authorize_amount);
		mSignatureView = (SignatureView)findView(R.id.payment_device_signature_view);
		// The stroke colour comes from the theme's text attribute.
		mSignatureView.initialize(null, Service().getResources().getColor(getThemeResourceId(R.attr.text)));
		mSignatureView.setPathChanged(new ObjectRunnable<Path>()
		{
			@Override
			public void run(Path data)
			{
				// Continue needs a non-empty path, and any path change enables Clear again.
				mContinueButton.setEnabled(!data.isEmpty());
				mClearButton.setEnabled(true);
			}
		});

		mContinueButton = (Button)findView(R.id.payment_device_signature_continue);
		mContinueButton.setOnClickListener(new WeakOnClickListener<PaymentDeviceSignatureView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().continueWithSignature();
			}
		});

		mClearButton = (Button)findView(R.id.payment_device_signature_clear_button);
		mClearButton.setOnClickListener(new WeakOnClickListener<PaymentDeviceSignatureView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().clearSignature();
			}
		});

		((Button)findView(R.id.payment_device_signature_abort_button)).setOnClickListener(new WeakOnClickListener<PaymentDeviceSignatureView>(this)
		{
			@Override
			public void onClick(View v)
			{
				View().abortPayment();
			}
		});
	}

	private void abortPayment()
	{
		// Aborts through the manager that show() stored, so show() must have run before this.
		mManager.abortTransaction(false);
		
		// Applies the orientation returned by getOrientation() in place of the landscape lock set
		// in show().
		Service().setOrientation(Service().getOrientation());

		onBackPressed();
	}

	private void clearSignature()
	{
		mSignatureView.clear();

		mClearButton.setEnabled(false);
	}

	private void continueWithSignature()
	{
		// The bitmap is taken from whatever is currently drawn on the pad and passed on with true.
		Bitmap bitmapSignature = mSignatureView.getBitmapSignature();

		mManager.continueWithSignature(bitmapSignature, true);
		
		Service().setOrientation(Service().getOrientation());

		onBackPressed();
	}
	
	private PaymentManager mManager;

	/**
	 * Requires onInitialize() to have created the views. The manager stored here is the one used
	 * by later continue and abort actions.
	 */
	public void show(PaymentManager manager, String amount, PaymentDetailsScheme scheme)
	{
		mManager = manager;
		
		Service().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Wipes any signature left from an earlier payment and disables Clear.
		clearSignature();
		
		mAmountText.setText(amount);
		mSchemaImage.setImageResource(UIHelper.getDrawableIdForCardScheme(scheme));
		// Inserts the amount into the localized authorization text.
		mAuthorizeAmountText.setText(String.format(Service().getString(R.string.payment_device_signature_authorize_amount), amount));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
