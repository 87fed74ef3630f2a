/*
 * Formats and prints a fare receipt for a Booking through an IPrint printer, and shows an error
 * dialog with a retry option when printing fails. print first checks that the printer is
 * connected, then initialises it; on success printInternal lays out one copy, or a client copy
 * followed by a driver copy when the driver-copy preference is set, and then starts the print job.
 * Receipt content comes from the booking together with the ClientConfig and PushedConfig
 * singletons. The hosting activity is held through a weak reference, and the printer callbacks use
 * weak listener wrappers that carry this Receipt and the booking. The retry button calls print
 * again, so the whole flow restarts from the connection check.
 */
package com.belroNex.Util.receipt;

import android.content.DialogInterface;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.BookingExtra;
import com.belroNex.API.Entities.BookingReferrer;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.API.Entities.enums.ReceiptDriver;
import com.belroNex.API.PaymentType;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.DateUtil;
import com.belroNex.Util.Devices.Connection.ConnectionState;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Util.print.IPrint;
import com.belroNex.Util.print.Printer;
import com.belroNex.Util.print.PrinterError;
import com.belroNex.Util.print.TextAlign;
import com.belroNex.Util.print.WeakPrintInitListener;
import com.belroNex.Util.print.WeakPrintListener;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.belroNexAlertDialog;

import java.lang.ref.WeakReference;
import java.util.Date;

public class Receipt {

    private static final String ns = null;

    /**
     * Held weakly so the receipt does not keep the activity alive; every mService.get() call
     * dereferences it directly, so the activity must still exist while printing runs.
     */
    private final WeakReference<belroNexActivity> mService;
    private final IPrint mPrinter;

    public Receipt(belroNexActivity service, IPrint printer) {
        this.mService = new WeakReference<belroNexActivity>(service);
        this.mPrinter = printer;
    }

    /**
     * Returns true once the connection check or initialisation has been started, not when printing
     * succeeds, and false only if an exception is thrown synchronously; actual printer failures
     * arrive later through showReceiptPrintError.
     */
    public boolean print(final Booking entry) {
        try {
            if (mPrinter.getPrinterState() != ConnectionState.CONNECTED) {
                    showReceiptPrintError(PrinterError.NoAnswer, entry);
            } else {
                // The booking travels as listener data and is cast back in the callback;
                // successful initialisation continues to printInternal, and any other error shows
                // the retry dialog.
                mPrinter.initPrinter(new WeakPrintInitListener<Receipt>(this, entry) {
                    @Override
                    public void printerInit(PrinterError error) {
                        if(error == PrinterError.None){
                            mParent.get().printInternal((Booking) mData);
                        }
                        else {
                            mParent.get().showReceiptPrintError(error, (Booking) mData);
                        }
                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lays out every required copy first and then calls mPrinter.print once, after all of them
     * have been written.
     */
    private void printInternal(final Booking entry) {
        try {
            // With driver copies enabled, the first copy is titled as the client copy; otherwise
            // the title is null and no title line is printed.
            printInternal(entry, belroNexDriverPreference.getInstance(mService.get()).getPrintDriverCopy() ? mService.get().getString(R.string.receipt_client_copy) : null);
            // If needed, print driver copy after client copy
            if (belroNexDriverPreference.getInstance(mService.get()).getPrintDriverCopy()) {
                // Three blank lines separate the client copy from the driver copy.
                mPrinter.lineFeed();
                mPrinter.lineFeed();
                mPrinter.lineFeed();
                printInternal(entry, mService.get().getString(R.string.receipt_driver_copy));
            }
            // The finish callback always goes through showReceiptPrintError, which does nothing
            // when the error is None.
            mPrinter.print(new WeakPrintListener<Receipt>(this, entry) {
                @Override
                public void onPrintFinish(PrinterError error) {
                    mParent.get().showReceiptPrintError(error, (Booking) mData);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one receipt copy in sections separated by printLine: header, date and vehicle
     * details, job details, charges, total, payment method, an optional balance, the footer, and
     * the title last.
     */
    private void printInternal(final Booking entry, String title) {
        // Print header
        if (ClientConfig.getInstance().getReceiptHeader() != null) {
            mPrinter.printText(ClientConfig.getInstance().getReceiptHeader(), TextAlign.CENTER, true, false, false, true, false);
        }
        mPrinter.printLine();

        // Insert details
        String date = DateUtil.format((entry != null && entry.getPayment() != null && entry.getPayment().getPaymentDate() != 0) ? entry.getPayment().getPaymentDate() * 1000 : new Date().getTime(), ClientConfig.getInstance()
                .getDateFormat());
        // Date and time use the payment date, which is stored in seconds and multiplied by 1000
        // into milliseconds; a missing payment or a zero date falls back to the current time.
        mPrinter.printValue(mService.get().getString(R.string.receipt_date), date);

        String time = DateUtil.format((entry != null && entry.getPayment() != null && entry.getPayment().getPaymentDate() != 0) ? entry.getPayment().getPaymentDate() * 1000 : new Date().getTime(), ClientConfig.getInstance()
                .getTimeFormat());
        mPrinter.printValue(mService.get().getString(R.string.receipt_time), time);

        // Use receipt refs
        mPrinter.printValue(mService.get().getString(R.string.receipt_car), PushedConfig.getInstance().getVehicleRef());
        // A missing registration or plate number prints as an empty string rather than null.
        mPrinter.printValue(mService.get().getString(R.string.receipt_registration), PushedConfig.getInstance().getRegistrationPlate() == null ? "" : PushedConfig.getInstance().getRegistrationPlate());
        // The driver line shows the PSV value when the client config selects ReceiptDriver.PSV,
        // and the driver reference otherwise.
        mPrinter.printValue(mService.get().getString(R.string.receipt_driver), ClientConfig.getInstance().getReceiptDriver() == ReceiptDriver.PSV ? PushedConfig.getInstance().getDriverPsv() : PushedConfig.getInstance().getDriverRef());

        mPrinter.printValue(mService.get().getString(R.string.receipt_plate_number), PushedConfig.getInstance().getPlateNumber() == null ? "" : PushedConfig.getInstance().getPlateNumber());
        mPrinter.printLine();

        mPrinter.printValue(mService.get().getString(R.string.receipt_job_number), entry.getPermId());
        // The fare type is Fixed only when a payment exists and is flagged fixed; a booking
        // without a payment prints as Metered.
        mPrinter.printValue(mService.get().getString(R.string.receipt_fare_type), entry.getPayment() != null && entry.getPayment().getFixed() ? "Fixed" : "Metered");
        // Contact and close dates are in seconds; a zero value means unset and prints the current
        // time instead.
        mPrinter.printValue(mService.get().getString(R.string.receipt_start_time), DateUtil.format((entry.getContactDate() == 0 ? new Date().getTime() : entry.getContactDate() * 1000), ClientConfig.getInstance().getTimeFormat()));
        mPrinter.printValue(mService.get().getString(R.string.receipt_end_time), DateUtil.format((entry.getCloseDate() == 0 ? new Date().getTime() : entry.getCloseDate() * 1000), ClientConfig.getInstance().getTimeFormat()));

        // Distance is shown to two decimals followed by the configured unit, e.g. 12.5 with unit
        // km prints as 12.50km.
        if (entry.getPayment() != null)
            mPrinter.printValue(mService.get().getString(R.string.receipt_distance), String.format("%.2f%s", entry.getPayment().getDistance(), ClientConfig.getInstance().getDistanceUnits()));

        mPrinter.printLine();

        // Insert payment entries
        String price = "";
        if (entry.getPayment() != null) {
            // The fare line adds the waiting price to the base price, e.g. 10.00 plus 2.50 prints
            // as 12.50 after the currency symbol.
            price = getPrice(entry.getPayment().getPrice() + entry.getPayment().getWaitingPrice());
            mPrinter.printValue(mService.get().getString(R.string.receipt_fare), price);
        }

        // Send toll just if it is > 0
        if (entry.getPayment() != null && entry.getPayment().getTolls() > 0) {
            // Tolls, tips and surcharges print only when they are positive; price is reused to
            // hold each formatted amount in turn.
            price = getPrice(entry.getPayment().getTolls());
            mPrinter.printValue(mService.get().getString(R.string.receipt_toll), price);
        }

        // Send booking extras one by one if > 0, otherwise the total extras price
        if (entry.getExtras() != null && entry.getExtras().length > 0) {
            // Each extra with a positive value is listed under its own name. When the booking has
            // no extras array, or the array is empty, a single total-extras line from the payment
            // is printed instead, even when that total is zero.
            for (BookingExtra extra : entry.getExtras()) {
                if (extra.getValue() > 0) {
                    price = getPrice(extra.getValue());
                    mPrinter.printValue(extra.getName(), price);
                }
            }
        } else if (entry.getPayment() != null) {
            price = getPrice(entry.getPayment().getExtras());
            mPrinter.printValue(mService.get().getString(R.string.receipt_extras), price);
        }
        // Send tip just if it is >0
        if (entry.getPayment() != null && entry.getPayment().getTip() > 0) {
            price = getPrice(entry.getPayment().getTip());
            mPrinter.printValue(mService.get().getString(R.string.receipt_tip), price);
        }
        // Send surcharge just if is >0
        if (entry.getPayment() != null && entry.getPayment().getServiceCharge() > 0) {
            price = getPrice(entry.getPayment().getServiceCharge());
            mPrinter.printValue(mService.get().getString(R.string.receipt_surcharge), price);
        }
        mPrinter.printLine();
        // Send total
        if (entry.getPayment() != null) {
            // The total comes from the payment's own total field rather than from a sum of the
            // lines above, and it is printed with the same style flags as the header.
            price = getPrice(entry.getPayment().getTotal());
            mPrinter.printValue(mService.get().getString(R.string.receipt_total), price, TextAlign.LEFT, true, false, false, true, false);
        }
        mPrinter.printLine();
        // Print payment details
        if (entry != null &&
                entry.getCurrentPaymentType().equalsIgnoreCase(PaymentType.CARD.getValue())) {
            // Card payments are matched case-insensitively and print as either prepaid or paid;
            // the auth-code line appears only when an auth code is present.
            if(entry.getPaymentPrepaid()) {
                mPrinter.printText(mService.get().getString(R.string.receipt_prepaid_by_card), TextAlign.CENTER);
            }
            else {
                mPrinter.printText(mService.get().getString(R.string.receipt_paid_by_card), TextAlign.CENTER);
            }
            if (entry.getPayment() != null && entry.getPayment().getAuthCode() != null)
                mPrinter.printText(mService.get().getString(R.string.receipt_paid_by_card_auth_code) + entry.getPayment().getAuthCode(), TextAlign.CENTER);
        } else if (entry != null &&
                entry.getCurrentPaymentType().equalsIgnoreCase(PaymentType.INVOICE.getValue())) {
            // Invoice payments append the account's personal ID in upper case, or nothing when the
            // ID is missing or empty.
            String accountNumber = "";
            if (entry.getAccount() != null && entry.getAccount().getPersonalID() != null && entry.getAccount().getPersonalID().length() > 0) {
                accountNumber = entry.getAccount().getPersonalID();
            }
            mPrinter.printText(mService.get().getString(R.string.receipt_paid_by_account) + accountNumber.toUpperCase(), TextAlign.CENTER);
        } else if (entry!=null &&
                (
                        (entry.getReferrerName()!=null && entry.getReferrerName().length()>0) ||
                        (entry.getReferrerId()!=null && entry.getReferrerId().length()>0)
                )) {
            // Reached for bookings that are neither card nor invoice but have a referrer name or
            // ID. A non-empty name is used directly; otherwise the ID is matched
            // case-insensitively against the configured referrers, and the first match wins. If
            // nothing matches, the name stays empty.
            String referrerName = "";

            if(entry.getReferrerName()!=null && entry.getReferrerName().length()>0) {
                referrerName = entry.getReferrerName().toUpperCase();
            }
            else if(ClientConfig.getInstance().getBooking().getmBookingReferrals() != null) {
                    for (BookingReferrer referrer : ClientConfig.getInstance().getBooking().getmBookingReferrals()) {
                            if (referrer.getId().equalsIgnoreCase(entry.getReferrerId())) {
                                referrerName = referrer.getName();
                            break;
                        }
                    }
            }
            mPrinter.printText(mService.get().getString(R.string.receipt_paid_by_digital_payment) + referrerName, TextAlign.CENTER);
        } else {
            // Any booking without card, invoice or referrer data is printed as a cash payment.
            mPrinter.printText(mService.get().getString(R.string.receipt_paid_by_cash), TextAlign.CENTER);
        }


        mPrinter.printLine();
        // If balance is >0 print balance after total
        if (entry.getPayment() != null && entry.getPayment().getBalance() > 0) {
            // With a positive balance, the paid amount is printed first when it is positive, then
            // the balance, both with the bold-style flags, followed by a separator line.
            if (entry.getPayment().getPaidAmount() > 0) {
                price = getPrice(entry.getPayment().getPaidAmount());
                mPrinter.printValue(mService.get().getString(R.string.receipt_paid), price, TextAlign.LEFT, true, false, false, true, false);
            }
            price = getPrice(entry.getPayment().getBalance());
            mPrinter.printValue(mService.get().getString(R.string.receipt_balance), price, TextAlign.LEFT, true, false, false, true, false);
            mPrinter.printLine();
        }

        // Print footer
        if (ClientConfig.getInstance().getReceiptFooter() != null) {
            mPrinter.printText(ClientConfig.getInstance().getReceiptFooter(), TextAlign.CENTER);
        }

        // Last print title if needed
        if (title != null && title.length() > 0) {
            // The copy title is printed last, so it appears at the bottom of each copy.
            mPrinter.printText(title, TextAlign.CENTER);
        }

        // A trailing line feed separates this copy from whatever is printed next.
        mPrinter.lineFeed();
    }


    /**
     * For any error other than None, shows a non-cancelable dialog whose retry button calls print
     * again for the same booking, so the connection check and initialisation run again.
     */
    private void showReceiptPrintError(final PrinterError error, final Booking booking) {
        if (error != PrinterError.None) {
            // Posted through runOnUiThread so the dialog is built on the UI thread, whichever
            // thread reported the error.
            mService.get().runOnUiThread(new WeakRunnable<Receipt>(this, booking) {
                @Override
                public void run() {
                    new belroNexAlertDialog(Receipt.this.mService.get()).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.print_error_title)
                            .setMessage(Printer.getError(error))
                            .setPositiveButton(R.string.print_error_retry, new WeakDialogInterfaceOnClickListener<Receipt>(mParent.get(), mData) {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    View().print((Booking) mData);
                                }
                            })
                            .setNegativeButton(R.string.print_error_cancel, null)
                            .show();
                }
            });

        }
    }

    /**
     * Puts the configured currency symbol in front of the amount and rounds it to two decimals,
     * e.g. symbol $ and 7.5 give $7.50.
     */
    private static String getPrice(double price) {
        return String.format("%s%.2f", ClientConfig.getInstance().getCurrencySymbol(), price);
    }

}
