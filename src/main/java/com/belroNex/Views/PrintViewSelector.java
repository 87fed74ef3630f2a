/*
 * Dialog offering two printer choices that map to PrinterType.EPSON or PrinterType.DEFAULT. It
 * passes the choice to the callback given to show(callback) and then closes.
 */
package com.belroNex.Views;

import android.view.View;
import android.widget.TextView;

import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.print.PrinterType;
import com.belroNex.Widgets.WeakOnClickListener;

public class PrintViewSelector extends ViewDialog {

	private ObjectRunnable<PrinterType> mCallback;

	public PrintViewSelector(belroNexActivity parent) {
		super(parent);
	}

	@Override
	protected void onInitialize() {
		setContentView(R.layout.print_selector);
		((TextView) findView(R.id.print_selector_compliant)).setOnClickListener(new WeakOnClickListener<PrintViewSelector>(this) {
			@Override
			public void onClick(View v) {
				View().selected(PrinterType.EPSON);
			}
		});
		((TextView) findView(R.id.print_selector_non_compliant)).setOnClickListener(new WeakOnClickListener<PrintViewSelector>(this) {
			@Override
			public void onClick(View v) {
				View().selected(PrinterType.DEFAULT);
			}
		});
		// Because the dialog is non-cancelable, it is left through one of the two options, and
		// each option closes it after running the callback.
		setCancelable(false);
	}

	private void selected(PrinterType printerType) {
		if (mCallback != null) {
			mCallback.run(printerType);
		}
		close();
	}

	public void show(ObjectRunnable<PrinterType> callback) {
		// The callback is stored before showing, so a choice made right away reaches it.
		mCallback = callback;
		show();
	}
}
