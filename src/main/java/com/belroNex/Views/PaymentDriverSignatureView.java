/*
 * Captures a signature on a drawing pad in landscape and hands it to a caller-supplied callback as
 * bytes. show() must run after onInitialize. It clears the pad, disables OK until a stroke exists,
 * stores the callback and forces landscape. Confirming in a dialog passes the signature bytes.
 * Back, or a signature that yields no bytes, passes null through the same callback after the
 * screen orientation is restored.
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

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Widgets.SignatureView;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;

public class PaymentDriverSignatureView extends belroNexBaseView {

	/**
	 * Receives the signature bytes on confirmation and null when the screen is left without one.
	 */
	private ObjectRunnable<byte[]> mCallback;
	private SignatureView mSignatureView;
	private Button mOKButton;
	private TextView mSignatureTtitle;

	public PaymentDriverSignatureView(Context context, belroNexActivity service) {
		super(context, service);
	}

	@Override
	public void onInitialize() {
		setContentView(R.layout.driver_signature);
		mSignatureView = (SignatureView) findViewById(R.id.driver_signature_signature);
		mSignatureView.initialize(Service().getLogo(), Service().getResources().getColor(getThemeResourceId(R.attr.text)));	
		mSignatureView.setPathChanged(new ObjectRunnable<Path>() {
			@Override
			public void run(Path param) {
				// OK is enabled only while the drawn path is non-empty, so an empty pad cannot be
				// confirmed.
				mOKButton.setEnabled(!param.isEmpty());
			}
		});
		mSignatureTtitle = (TextView) findViewById(R.id.driver_signature_title);
		mOKButton = (Button) findView(R.id.driver_signature_finish_button);
        mOKButton.setOnClickListener(new WeakOnClickListener<PaymentDriverSignatureView>(this) {
			@Override
			public void onClick(View v) {
			    View().onFinishSignature();
			}
		});
        ((Button) findView(R.id.driver_signature_clear_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    mSignatureView.clear();
			}
		});
        ((Button) findView(R.id.driver_signature_back_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
		});
	}
	
	/**
	 * The dialog asks for confirmation first. Cancel only closes the dialog and leaves the pad as
	 * drawn.
	 */
	private void onFinishSignature() {
		new AlertDialog.Builder(Service())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.driver_signature_confirm_title)
        .setMessage(R.string.driver_signature_confirm_message)
        .setPositiveButton(R.string.driver_signature_confirm_ok, new WeakDialogInterfaceOnClickListener<PaymentDriverSignatureView>(this) {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	View().finishSignature();
            }

       })
       .setNegativeButton(R.string.driver_signature_confirm_cancel, null)
       .show();
	}
	
	private void finishSignature() {
		// The meter timer flag is reset before the callback runs, on both the success and the
		// fallback path.
		Service().setDisableShowMeterTimer(false);
	    if (mCallback != null) {
	    	byte[] buff = mSignatureView.getSignature();
	    	// If the pad yields no bytes, this is handled like back, and the callback receives
	    	// null.
	    	if (buff != null) {
	        	mCallback.run(buff);
	    	}
	    	else {
	    		onBackPressed();
	    	}
	    }
	}
	
	@Override
	public void onBackPressed() {
		Service().setDisableShowMeterTimer(false);		
		// Restores the orientation given by getOrientation, undoing the landscape lock set in
		// show().
		Service().setOrientation(Service().getOrientation());
		super.onBackPressed();
		// The callback runs after the base back handling and receives null, which tells the caller
		// that no signature was taken.
		if (mCallback != null) {
			mCallback.run(null);
		}
	}
	
	public void show(ObjectRunnable<byte[]> callback) {
		mOKButton.setEnabled(false);
	    mSignatureView.clear();
	    mCallback = callback;
	    // The title is raised above the signature pad so strokes do not hide it.
	    mSignatureTtitle.bringToFront();
		Service().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
