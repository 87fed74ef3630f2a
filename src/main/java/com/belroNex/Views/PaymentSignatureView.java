/*
 * Captures a signature in landscape and returns it as bytes through a callback, while also showing
 * a total and a wait-time line. show() sets the amount, mileage or currency display, the wait
 * count and two flags that choose the confirmation text, then locks landscape. Confirming passes
 * the signature bytes to the callback. If the pad yields nothing, an error dialog appears and the
 * screen stays open. Back restores orientation and passes null to the callback.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Widgets.SignatureView;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;

public class PaymentSignatureView extends belroNexBaseView {

	private ObjectRunnable<byte[]> mCallback;
	private SignatureView mSignatureView;
	private Button mOKButton;
	private TextView mSignatureTotal;
	/**
	 * Both flags are set by show() and read only by getConfirmationMessage.
	 */
	private boolean mVia;
	private boolean mShowFinishConfirmation;
	private TextView mSignatureTtitle;
	private TextView mSignatureWaittime;

	public PaymentSignatureView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.signature);
		mSignatureView = (SignatureView) findViewById(R.id.signature_signature);
		mSignatureView.initialize(Service().getLogo(), Service().getResources().getColor(getThemeResourceId(R.attr.text)));	
		mSignatureView.setPathChanged(new ObjectRunnable<Path>() {
			@Override
			public void run(Path param) {
				// OK is enabled only while the drawn path is non-empty.
				mOKButton.setEnabled(!param.isEmpty());
				
			}
		});
		mSignatureTtitle = (TextView) findViewById(R.id.signature_title);
		mSignatureWaittime = (TextView) findViewById(R.id.signature_waittime);
		mSignatureTotal = (TextView) findViewById(R.id.signature_total);
		mOKButton = (Button) findView(R.id.signature_finish_button);
        mOKButton.setOnClickListener(new WeakOnClickListener<PaymentSignatureView>(this) {
			@Override
			public void onClick(View v) {
			    View().onFinishSignature();
			}
		});
        ((Button) findView(R.id.signature_clear_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    mSignatureView.clear();
			}
		});
        ((Button) findView(R.id.signature_back_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
		});
	}
	
	private void onFinishSignature() {
		new AlertDialog.Builder(Service())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.signature_confirm_title)
        .setMessage(getConfirmationMessage())
        .setPositiveButton(R.string.signature_confirm_ok, new WeakDialogInterfaceOnClickListener<PaymentSignatureView>(this) {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	View().finishSignature();
            }

       })
       .setNegativeButton(R.string.signature_confirm_cancel, null)
       .show();
	}
	
	/**
	 * The via flag takes precedence. With via=false and showFinishConfirm=true, the finish message
	 * is used. When both flags are false, the via message is returned as well.
	 */
	private int getConfirmationMessage() {
		if (mVia)
			return R.string.signature_confirm_via_message;
		if (mShowFinishConfirmation)
			return R.string.signature_finish_confirm_message;
		return R.string.signature_confirm_via_message;
	}
	
	private void finishSignature() {
		// The meter timer flag is reset before the signature is read, whether or not bytes come
		// back.
		Service().setDisableShowMeterTimer(false);
	    if (mCallback != null) {
	    	byte[] buff = mSignatureView.getSignature();
	    	if (buff != null) {
	        	mCallback.run(buff);
	    	}
	    	else {
		    	// An empty signature shows an error dialog whose OK button does nothing. The
		    	// callback is not run, so the user stays on the pad and can sign again.
		    	new AlertDialog.Builder(Service())
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.signature_error_title)
		        .setMessage(R.string.signature_error_message)
		        .setPositiveButton(R.string.signature_error_ok, new WeakDialogInterfaceOnClickListener<PaymentSignatureView>(this) {
		
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		
		       })
		       .show();	    		
	    	}
	    }
	}
	
	@Override
	public void onBackPressed() {
		Service().setDisableShowMeterTimer(false);		
		// Restores the orientation from getOrientation, undoing the landscape lock set in show().
		Service().setOrientation(Service().getOrientation());
		super.onBackPressed();
		// The caller gets null after the base back handling, which marks the signature as not
		// taken.
		if (mCallback != null) {
			mCallback.run(null);
		}
	}
	
	public void show(double amount, boolean isMileage, int waitTime, boolean via, boolean showFinishConfirm, ObjectRunnable<byte[]> callback) {
		mOKButton.setEnabled(false);
	    mVia = via;
	    mShowFinishConfirmation = showFinishConfirm;
	    mSignatureView.clear();
	    // Mileage is shown as the amount with the configured distance units. Otherwise the amount
	    // is shown as currency. A non-mileage amount of exactly 0.0 leaves the total blank.
	    if (isMileage) {
	        mSignatureTotal.setText(String.format(getContext().getString(R.string.payment_signature_mileage), amount, ClientConfig.getInstance().getDistanceUnits()));
	    }
	    else {
	        if (amount == 0.0) {
	            mSignatureTotal.setText("");
	        }
	        else {
	            mSignatureTotal.setText(String.format(getContext().getString(R.string.currency_format), ClientConfig.getInstance().getCurrency(), amount));
	        }
	    }
        // The wait line is cleared first. A value of 1 uses the singular string, a value above 1
        // formats the plural string with the count (for example, 3 fills signature_waittimes with
        // 3), and 0 or below leaves the line blank.
        mSignatureWaittime.setText("");
	    if (waitTime == 1) {
	        mSignatureWaittime.setText(getContext().getString(R.string.signature_waittime));
	    }
        else if (waitTime > 0) {
            mSignatureWaittime.setText(String.format(getContext().getString(R.string.signature_waittimes), waitTime));
        }
	    mCallback = callback;
	    // The three text views are raised above the signature pad so strokes do not cover them.
	    mSignatureWaittime.bringToFront();
	    mSignatureTotal.bringToFront();
	    mSignatureTtitle.bringToFront();
		// Landscape is forced for signing, and onBackPressed restores the previous orientation.
		Service().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
