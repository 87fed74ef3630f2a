/*
 * Drives the printer settings screen: picking and connecting a printer, printing a test page,
 * reprinting the last receipt, and printing the server reports listed in the client config.
 * onInitialize wires the widgets and adds one button per report. show registers the view as a
 * connection listener on the current printer, and onBackPressed removes it. Connection callbacks
 * and the select checkbox all lead to updatePrinter, which posts a refresh of labels and enabled
 * states to the UI thread. Report printing is a round trip: the API may answer with a message and
 * buttons, and the chosen button key is sent back in a second request.
 */
package com.belroNex.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.Report;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.Devices.Connection.IConnectionServiceListener;
import com.belroNex.Util.Meter.belroNexMeterManager;
import com.belroNex.Util.PIM.PIMManager;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.print.IPrintListener;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.PrinterType;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakToggleButtonOnCheckedChangeListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.util.Map;

public class PrinterView extends belroNexBaseView implements IConnectionServiceListener {

	private Button mHomeButton;
	private Button mBackButton;

	private CheckBox mPrintDriverCopy;

	private CheckBox mPrinterSelect;
	private Button mPrinterConnectButon;
	private Button mPrintTestButton;
	private Button mPrintLastReceipt;
	private ViewGroup mButtons;

	public PrinterView(Context context, belroNexActivity activity) {
		super(context, activity);
	}

	/**
	 * Shared by every report button. The Report comes from the clicked view's tag, set in
	 * createReportButton, and the first request is sent with no key.
	 */
	private View.OnClickListener mPrintReportRuanble = new WeakOnClickListener<PrinterView>(this) {
		@Override
		public void onClick(View v) {
			printReport((Report) v.getTag(), null);
		}
	};

	/**
	 * Asks the API for the report under key, which is null on the first click. A reply carrying a
	 * message goes to showConfirmation so the user can choose. Otherwise getReport() of the reply
	 * goes to the one-argument printReport overload. A failed call is shown as an error.
	 */
	private void printReport(Report report, final String key) {

		Service().API().getReport(report.getKey(), key, R.string.loader_default_title, new WeakResponseRunnable<Report, PrinterView>(this) {

			@Override
			public void run(APIResponse<Report> response) {
				if (response.succeded()) {
					if (response.getResponse().getMessage() != null) {
						mParent.get().showConfirmation(response.getResponse());
					} else {
						mParent.get().printReport(response.getResponse().getReport());
					}
				} else {
					mParent.get().Service().showError(response);
				}

			}
		});
	}

	/**
	 * Posts the dialog build to the UI thread, passing the report as the runnable's data.
	 */
	private void showConfirmation(Report report) {
		Service().runOnUiThread(new WeakRunnable<PrinterView>(this,report) {
			
			@Override
			public void run() {
				mParent.get().showConfirmationInternal((Report)mData);
				
			}
		});
	}
	
	/**
	 * Builds a non-cancelable alert from the report's message. Each of the keys P, N and M found
	 * in the button map adds the positive, negative or neutral button, labeled with the map value.
	 * Clicking that button re-requests the report with its key. With a null or empty map the
	 * dialog shows only the message.
	 */
	private void showConfirmationInternal(final Report report) {
		belroNexAlertDialog d = new belroNexAlertDialog(Service()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setMessage(report.getMessage());
		Map<String, String> button = report.getButtons();
		if (button != null) {
			if (button.containsKey("P")) {
				d.setPositiveButton(button.get("P"), new WeakDialogInterfaceOnClickListener<PrinterView>(this,report) {
					public void onClick(DialogInterface dialog, int which) {
						View().printReport((Report)mData, "P");
					}
				});
			}
			if (button.containsKey("N")) {
				d.setNegativeButton(button.get("N"), new WeakDialogInterfaceOnClickListener<PrinterView>(this,report) {
					public void onClick(DialogInterface dialog, int which) {
						View().printReport((Report)mData, "N");
					}
				});
			}
			if (button.containsKey("M")) {
				d.setNeutralButton(button.get("M"), new WeakDialogInterfaceOnClickListener<PrinterView>(this,report) {
					public void onClick(DialogInterface dialog, int which) {
						View().printReport((Report)mData, "M");
					}
				});
			}

		}
		d.show();
	}

	/**
	 * Must run before show or front, which use mHomeButton, mPrinterConnectButon and
	 * mPrinterSelect without null checks.
	 */
	@Override
	public void onInitialize() {
		setContentView(R.layout.printer);
		mButtons = (ViewGroup) findViewById(R.id.printer_content);

		mBackButton = (Button) findView(R.id.printer_back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mHomeButton = (Button) findView(R.id.printer_home_button);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Service().showPreviousView(HomeView.class, PrinterView.class);
			}
		});
		
		mPrinterSelect = (CheckBox) findViewById(R.id.printer_printer_select);
		// The checkbox starts checked when a printer name is stored in preferences, and its label
		// is that name or the select prompt.
		mPrinterSelect.setChecked(belroNexDriverPreference.getInstance(getContext()).getPrinter() != null);
		mPrinterSelect.setText(belroNexDriverPreference.getInstance(getContext()).getPrinter() == null ? Service().getString(R.string.printer_printer_select) : belroNexDriverPreference
				.getInstance(getContext()).getPrinter());
		mPrinterSelect.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<PrinterView>(this) {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking opens the selector and shows a waiting label until updatePrinter
				// rewrites it; unchecking stops the printer and refreshes the screen.
				if (isChecked) {
					mView.get().selectPrinter();
					mView.get().mPrinterSelect.setText(R.string.printer_printer_select_wating);
				} else {
					mView.get().Service().stopPrinter();
					updatePrinter();
				}
			}
		});

		mPrinterConnectButon = (Button) findView(R.id.printer_printer_connect);
		mPrinterConnectButon.setOnClickListener(new WeakOnClickListener<PrinterView>(this) {
			public void onClick(View v) {
				mView.get().Service().togglePrinter();

			}
		});
		mPrintTestButton = (Button) findView(R.id.printer_print_test);
		// Enabled only while connected; updatePrinterInternal re-evaluates this on each connection
		// change.
		mPrintTestButton.setEnabled(Service().isPrinterConnected());
		mPrintTestButton.setOnClickListener(new WeakOnClickListener<PrinterView>(this) {
			@Override
			public void onClick(View v) {
				mView.get().Service().printTest(new IPrintListener() {
					
					@Override
					public void onPrintFinish(PrinterError error) {
						if(error != PrinterError.None){
							showPrintError(error);
						}
						
					}
				});
			}
			
			
		});
		
		mPrintLastReceipt = (Button) findView(R.id.printer_print_last_receipt);
		mPrintLastReceipt.setOnClickListener(new WeakOnClickListener<PrinterView>(this) {
			
			@Override
			public void onClick(View v) {
				mView.get().printReceipt();
			}
		});
		// Report buttons are appended to mButtons, so mButtons must be found before this call.
		createReports();
		
		mPrintDriverCopy = (CheckBox) findViewById(R.id.printer_print_driver_copy);
		mPrintDriverCopy.setChecked(belroNexDriverPreference.getInstance(getContext()).getPrintDriverCopy());
		mPrintDriverCopy.setOnCheckedChangeListener(new WeakToggleButtonOnCheckedChangeListener<PrinterView>(this) {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				belroNexDriverPreference.getInstance(getContext()).setPrintDriverCopy(isChecked);				
			}
		});
	}
		
	/**
	 * After the user picks a printer type, the service starts that printer and the view registers
	 * as its listener. Registering here is needed because addPrinterListener does nothing while no
	 * printer exists, as when show ran before a printer was chosen.
	 */
	private void selectPrinter() {
		new PrintViewSelector(Service()).show(new WeakObjectRunnable<PrinterView,PrinterType>(this) {

			@Override
			public void run(PrinterType printer) {
				mParent.get().Service().startPrinter(printer);	
				mParent.get().addPrinterListener();
				
			}
		});
	}

	/**
	 * Returns without adding anything when the config lists no reports; otherwise adds buttons in
	 * array order.
	 */
	private void createReports() {
		if (ClientConfig.getInstance().getReports() == null) {
			return;
		}
		Report[] reports = ClientConfig.getInstance().getReports();
		for (Report report : reports) {
			createReportButton(report);
		}
	}

	private Button createReportButton(Report report) {
		// Each button gets the print-button style through a themed context and carries its Report
		// as the tag that mPrintReportRuanble reads.
		ContextThemeWrapper context = new ContextThemeWrapper(Service(), R.style.printer_print_button);
		final Button b = new Button(context, null, 0);
		b.setTag(report);
		b.setOnClickListener(mPrintReportRuanble);
		b.setText(report.getLabel());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 10dp to pixels for the display density; for example, density 2.0 gives 20px
		// above and below each button.
		int margins10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Service().getResources().getDisplayMetrics());
		param.setMargins(0, margins10dp, 0, margins10dp);
		mButtons.addView(b, param);
		return b;

	}

	/**
	 * With no printer and a PIM instance, the last booking is requested and printed through PIM
	 * only when it has a payment; otherwise printer_error is shown. This request does not return
	 * early, so the later checks still run. With no printer, a meter config and a meter manager,
	 * the meter prints and the method returns. Otherwise a connected printer prints receipt 0, and
	 * without a connection the screen is only refreshed.
	 */
	private void printReceipt() {
		if(!Service().hasPrinter()) {
			//use api
			if(PIMManager.getInstance() != null) {
				Service().API().getLastBookingDetails(R.string.loader_default_title, new WeakResponseRunnable<Booking, PrinterView>(this) {
	
					@Override
					public void run(APIResponse<Booking> response) {
						if (response.succeded()) {
							if (response.getResponse() != null && response.getResponse().getPayment() != null) {
								PIMManager.getInstance().printLastReceipt(response.getResponse());
							} else {
								mParent.get().Service().showError(R.string.printer_error);
							}
						} else {
							mParent.get().Service().showError(response);
						}
					}
				});
			}
		}

		if(!Service().hasPrinter() && PushedConfig.getInstance().isMeter() && belroNexMeterManager.getInstance() != null) {
			belroNexMeterManager.getInstance().printLastReceipt();
			return;
		}

		if(Service().isPrinterConnected()) {
			Service().printReceipt(0);
		} else if(!Service().isPrinterConnected()) {
			updatePrinter();
		}
	}

	/**
	 * Unregisters from the printer before leaving, so the view stops receiving connection
	 * callbacks.
	 */
	public void onBackPressed() {
		removePrinterListener();
		super.onBackPressed();
	}

	/**
	 * Used from connection callbacks and listeners; the refresh itself runs on the UI thread, and
	 * nothing happens when Service() is null.
	 */
	public void updatePrinter() {
		if (Service() != null) {
			Service().runOnUiThread(new WeakRunnable<PrinterView>(this) {
				
				@Override
				public void run() {
					mParent.get().updatePrinterInternal();
					
				}
			});
		}
	}

	/**
	 * Each widget is null-checked because the fields stay null until onInitialize assigns them.
	 */
	private void updatePrinterInternal() {
		if (mPrinterSelect != null) {
			mPrinterSelect.setText(belroNexDriverPreference.getInstance(getContext()).getPrinter() == null ? Service().getString(R.string.printer_printer_select) : belroNexDriverPreference
					.getInstance(getContext()).getPrinter());
		}
		if (mPrinterConnectButon != null) {
			mPrinterConnectButon.setEnabled(getPrinterButtonEnabled());
			mPrinterConnectButon.setText(Service().getString(getPrinterButtonState()));
		}
		if(mPrintTestButton != null){
			mPrintTestButton.setEnabled(Service().isPrinterConnected());
		}
		if(mPrintLastReceipt != null){
			mPrintLastReceipt.setEnabled(Service().isPrinterConnected());
		}
		invalidate();
	}

	/**
	 * Disabled with no printer and while connecting, so togglePrinter cannot be pressed
	 * mid-connect.
	 */
	private boolean getPrinterButtonEnabled() {
		return Service().hasPrinter() && Service().getPrinter().getPrinterState() != ConnectionState.CONNECTING;
	}

	/**
	 * CONNECTING shows the connecting label and CONNECTED offers disconnect; any other state, or
	 * no printer, offers connect.
	 */
	private int getPrinterButtonState() {
		if (Service().hasPrinter()) {
			if (Service().getPrinter().getPrinterState() == ConnectionState.CONNECTING) {
				return R.string.printer_printer_connecting;
			}
			if (Service().getPrinter().getPrinterState() == ConnectionState.CONNECTED) {
				return R.string.printer_printer_disconnect;
			}
		}
		return R.string.printer_printer_connect;
	}

	/**
	 * Receives the value carried by a report reply and hands it to the connected printer. Without
	 * a connection it shows a non-cancelable printer error alert on the UI thread.
	 */
	private void printReport(final String url) {
		if (Service() == null) {
			return;
		}
		if (Service().isPrinterConnected()) {
			Service().printReport(url, null, null);
		} else {
			Service().runOnUiThread(
					new WeakRunnable<PrinterView>(this) {

						@Override
						public void run() {
							new belroNexAlertDialog(Service()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.printer_printer_error)
									.setPositiveButton(R.string.print_error_ok, null).show();

						}
					});
		}
	}

	/**
	 * Called when the screen is displayed. It hides the home button when asked, registers for
	 * connection events and refreshes the printer state.
	 */
	public void show(boolean hideHome) {
		mHomeButton.setVisibility(hideHome? View.GONE : View.VISIBLE);
		addPrinterListener();
		updatePrinter();
	}

	private void addPrinterListener() {
		if (Service().hasPrinter()) {
			Service().getPrinter().addListener(this);
		}
	}

	private void removePrinterListener() {
		if (Service().hasPrinter()) {
			Service().getPrinter().removeListener(this);
		}

	}

	/**
	 * The select checkbox is shown only when the client config enables a printer; the connect
	 * button is always made visible.
	 */
	@Override
	public void front() {
		mPrinterConnectButon.setVisibility(View.VISIBLE);
		mPrinterSelect.setVisibility(ClientConfig.getInstance().getPrinter() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each connection callback only schedules the UI refresh.
	 */
	public void onConnecting() {
		updatePrinter();	
	}

	public void onConnected() {
		updatePrinter();	
	}

	public void onDisconnected() {
		updatePrinter();	
	}

	private void showPrintError(PrinterError error) {
		
	}

}
