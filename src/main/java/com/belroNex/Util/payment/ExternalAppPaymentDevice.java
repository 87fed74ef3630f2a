/*
 * Runs card payments through a separate installed app chosen by PushedConfig's payment device
 * name, reaching it only through intents and broadcasts. Setup first checks that the app is
 * installed at the configured version. If it is not, the package is downloaded on a background
 * thread, the system installer is opened, and the app is polled every three seconds until it
 * appears; then the app's setup screen opens. A payment launches the app with amount, fee, order
 * and config extras. Replies come back as broadcasts to a static receiver registered in the
 * constructor, and resultReceived routes them to onFinishedSetup or onPaymentFinished.
 */
package com.belroNex.Util.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.belroNex.API.ApiUtils;
import com.belroNex.API.Entities.Driverauth;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.PathUtil;
import com.belroNex.Util.WeakRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

import org.acra.ACRA;

public class ExternalAppPaymentDevice extends PaymentDevice {

    private static final int PAYMENT_START_APP_DETAIL_REQUEST_CODE = 98;
    private static final int PAYMENT_SECURE_PAY_REQUEST_CODE = 99;

    /**
     * A single static receiver object is shared by every instance; it is registered in the
     * constructor and unregistered in destroy.
     */
    private static BroadcastReceiver mPaymentBroadcastReceiver = new PaymentBroadcastReceiver();

    public ExternalAppPaymentDevice(belroNexActivity service) {
        super(service);

        // The filter matches the action "com.belronex.PAYMENT" in the default category, which is
        // where the external app's setup and payment results arrive.
        IntentFilter iPR = new IntentFilter();
        iPR.addAction("com.belronex.PAYMENT");
        iPR.addCategory(Intent.CATEGORY_DEFAULT);

        service.registerReceiver(mPaymentBroadcastReceiver, iPR);
    }

    @Override
    protected String getPaymentDeviceName() {
        // This name also builds the package name, both intent actions, the download path and the
        // cache folder, so every step depends on it.
        return PushedConfig.getInstance().getPaymentDevice();
    }

    @Override
    protected boolean requireSetup() {
        // Setup is needed whenever the app is missing or installed at a version other than the
        // configured one, so an outdated app is downloaded again.
        return !isApplicationAvailable();
    }

    @Override
    protected void onStartPayment(int amount, int applicationFee, int requestID, String orderid, boolean isTipActive) {
        // The blocker alert is shown before launching the app and is dismissed in resultReceived
        // once a payment result arrives.
        mService.get().initPaymentBlockerAlert();
        startPaymentActivity(amount, applicationFee, requestID, orderid, isTipActive);
    }

    /**
     * Looks up the package "com.belronex." plus the device name; device "abc" gives
     * "com.belronex.abc". It returns true only when that package's versionName equals the
     * configured version, ignoring case; a missing package returns false.
     */
    private boolean isApplicationAvailable() {
        PackageManager pm = mService.get().getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo("com.belronex." + PushedConfig.getInstance().getPaymentDevice(),
                    PackageManager.GET_INTENT_FILTERS);
            if (pi.versionName.equalsIgnoreCase(PushedConfig.getInstance().getPaymentDeviceVersion()))
                return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    @Override
    protected void onStartSetup() {
        if (requireSetup()) {

            // The download does network and file I/O, so it runs on a new thread. It hands
            // storageInit a callback that calls installApplication.
            new Thread(new WeakRunnable<ExternalAppPaymentDevice>(this) {
                @Override
                public void run() {
                    mService.get().storageInit(new WeakRunnable<ExternalAppPaymentDevice>(mParent.get()) {
                        @Override
                        public void run() {
                            mParent.get().installApplication();
                        }
                    });
                }
            }).start();

            // poll until the downloaded application is installed
            mService.get().getWorkeHandler().postDelayed(mInstallAppRunnable, 3 * 1000);
        } else {
            // The app is already present at the right version, so setup goes straight to its setup
            // screen.
            startSetupActivity();
        }
    }

    /**
     * Opens the app's setup screen via the action
     * "belronex.<device>.intent.action.START_APP_DETAIL". Merchant name and token are added only
     * when non-null, so the app sees them as absent rather than null.
     */
    private void startSetupActivity() {
        Intent intent = new Intent(Intents.getSetupPaymentAction(PushedConfig.getInstance().getPaymentDevice()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(Intents.EXTRA_URL, getURL());
        intent.putExtra(Intents.EXTRA_SERVER, getServer());

        if (PushedConfig.getInstance().getMerchantName() != null) {
            // The analytics event is skipped when no analytics object exists, but the merchant
            // name is still passed to the app.
            if (mService.get().getAppAnalytics() != null) {
                mService.get().getAppAnalytics()
                        .merchantDeviceNameEvent(PushedConfig.getInstance().getMerchantName());
            }

            intent.putExtra(Intents.EXTRA_MERCHANT_NAME, PushedConfig.getInstance().getMerchantName());
        }

        if (PushedConfig.getInstance().getPaymentDeviceToken() != null) {
            intent.putExtra(Intents.EXTRA_TOKEN, PushedConfig.getInstance().getPaymentDeviceToken());
        }

        mService.get().startActivity(intent);
    }

    private String getURL() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("server", getServer());
        return ApiUtils.getURL("creditcard", "to" + PushedConfig.getInstance().getPaymentDevice(), params,
                "http://" + Driverauth.getInstance().getHost(),
                belroNexDriverPreference.getInstance().getDriverId(), belroNexDriverPreference.getInstance().getToken(),
                0, true, true);
    }

    /**
     * Downloads the package from a fixed asset location whose path holds the device name and
     * configured version, then asks the system to install it. On any failure, the error is
     * reported and shown instead.
     */
    private void installApplication() {

        InputStream in = null;
        try {
            URL url = new URL(
                    String.format(
                            "https://s3-eu-west-1.amazonaws.com/belronex.assets/apps/%s/app_%s.apk",
                            PushedConfig.getInstance().getPaymentDevice(),
                            PushedConfig.getInstance().getPaymentDeviceVersion()));

            URLConnection conn = url.openConnection();
            FileOutputStream out;

            String fileName = PushedConfig.getInstance().getPaymentDevice() + ".apk";
            File paymentAppFolder = PathUtil.getCacheDirectory(mService.get(), PushedConfig.getInstance()
                    .getPaymentDevice());
            // The file is "<device>.apk" in the device's cache folder; a new FileOutputStream
            // overwrites any earlier download.
            File fileLocal = new File(paymentAppFolder, fileName);
            out = new FileOutputStream(fileLocal);

            // initialization of vars
            int buffersize = 4096;
            byte[] buffer = new byte[buffersize];

            try {
                in = conn.getInputStream();
                // The loop copies until read returns -1 at end of stream; the len > 0 test also
                // ends it on a zero-length read.
                while (true) {
                    int len = in.read(buffer);
                    if (len > 0) {
                        // write the downloaded apk to the cache file
                        out.write(buffer, 0, len);
                    } else {
                        break;
                    }
                }
                out.flush();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Rethrowing sends control to the outer catch, so a failed download never launches
                // the installer and the user sees the error dialog.
                throw ex;
            } finally {
                out.close();
                if (in != null)
                    in.close();
            }

            Intent installIntent = new Intent();
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(mService.get(),
                        mService.get().getApplicationContext().getPackageName() + ".provider", fileLocal);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.fromFile(fileLocal);
            }
            // The package-archive MIME type lets the system installer handle the ACTION_VIEW
            // intent.
            installIntent.setDataAndType(data, "application/vnd.android.package-archive");
            mService.get().startActivity(installIntent);
        } catch (Exception e) {
            // Stops the three-second install polling so it does not run forever after a failed
            // download.
            mService.get().getWorkeHandler().removeCallbacks(mInstallAppRunnable);
            mService.get().hideLoader();
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
            if (mService != null) {
                // installApplication runs on a background thread, so the dialog is built and shown
                // on the UI thread.
                mService.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mService.get()).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.payment_device_error_updating_title)
                                .setMessage(R.string.payment_device_error_updating_message)
                                .setPositiveButton(R.string.payment_device_error_updating_ok, null).show();
                    }
                });
            }
        }
    }

    /**
     * Launches the app's payment screen via
     * "belronex.<device>.intent.action.START_SECURE_PAYMENT". Amount and fee are sent as ints;
     * merchant name and token are sent only when non-null.
     */
    private void startPaymentActivity(int amount, int applicationFee, int requestID, String orderid,
                                      boolean isTipActive) {

        // Open the payment application to process the transaction
        Intent intent = new Intent(Intents.getPaymentAction(PushedConfig.getInstance().getPaymentDevice()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(Intents.EXTRA_URL, getURL());

        intent.putExtra(Intents.EXTRA_SERVER, getServer());

        if (PushedConfig.getInstance().getPaymentDeviceToken() != null) {
            intent.putExtra(Intents.EXTRA_TOKEN, PushedConfig.getInstance().getPaymentDeviceToken());
        }

        intent.putExtra(Intents.EXTRA_ORDERID, orderid);

        // A fresh random UUID with its hyphens removed, 32 hex characters, tags each attempt. The
        // app can return it in EXTRA_TRANSACTION_UUID, and resultReceived passes it on.
        intent.putExtra(Intents.EXTRA_TRANSACTION_UUID, UUID.randomUUID().toString().replace("-", ""));
        intent.putExtra(Intents.EXTRA_DRIVER_REF, PushedConfig.getInstance().getDriverRef());
        intent.putExtra(Intents.EXTRA_VEHICLE_REF, PushedConfig.getInstance().getVehicleRef());

        // Location is "lat@lng" with six decimals; 51.5 and -0.12 give "51.500000@-0.120000".
        intent.putExtra(Intents.EXTRA_LOCATION, String.format("%f@%f", mService.get().GPS().getLat(), mService
                .get().GPS().getLng()));
        intent.putExtra(Intents.EXTRA_CURRENCY_SYMBOL, com.belroNex.API.Entities.ClientConfig.getInstance()
                .getCurrencySymbol());

        if (PushedConfig.getInstance().getMerchantName() != null) {
            intent.putExtra(Intents.EXTRA_MERCHANT_NAME, PushedConfig.getInstance().getMerchantName());
        }

        intent.putExtra(Intents.EXTRA_CURRENCY, com.belroNex.API.Entities.ClientConfig.getInstance().getCurrency());
        intent.putExtra(Intents.EXTRA_PRINTER_AVAILABLE, com.belroNex.API.Entities.ClientConfig.getInstance()
                .getPrinter());
        intent.putExtra(Intents.EXTRA_AMOUNT, amount);
        intent.putExtra(Intents.EXTRA_APPLICATION_FEE, applicationFee);
        intent.putExtra(Intents.EXTRA_CAPTURE_TIP, isTipActive);

        mService.get().startActivity(intent);
    }

    /**
     * Picks the branch by comparing EXTRA_ACTION, ignoring case, with the two actions built for
     * the current device; other actions are ignored. A missing EXTRA_RESULT defaults to 0, which
     * equals RESULT_CANCELED.
     */
    public void resultReceived(Intent data) {
        String action = data.getStringExtra(Intents.EXTRA_ACTION);
        int result = data.getIntExtra(Intents.EXTRA_RESULT, 0);

        if (Intents.getSetupPaymentAction(PushedConfig.getInstance().getPaymentDevice()).equalsIgnoreCase(action)) {
            // The token is refreshed only if one is already configured; when the reply has no
            // token, the stored one is kept.
            if (PushedConfig.getInstance().getPaymentDeviceToken() != null) {
                String token = data.hasExtra(Intents.EXTRA_TOKEN) ? data.getStringExtra(Intents.EXTRA_TOKEN)
                        : PushedConfig.getInstance().getPaymentDeviceToken();
                PushedConfig.getInstance().setPaymentDeviceToken(token);
            }
            // Only OK (-1) and CANCELED (0) finish setup; any other code, such as
            // RESULT_FIRST_USER (1), leaves setup unfinished.
            if (result == Activity.RESULT_OK || result == Activity.RESULT_CANCELED) {
                onFinishedSetup(result == Activity.RESULT_OK);
            }
        } else if (Intents.getPaymentAction(PushedConfig.getInstance().getPaymentDevice()).equalsIgnoreCase(action)) {
            if (PushedConfig.getInstance().getPaymentDeviceToken() != null) {
                String token = data.hasExtra(Intents.EXTRA_TOKEN) ? data.getStringExtra(Intents.EXTRA_TOKEN)
                        : PushedConfig.getInstance().getPaymentDeviceToken();
                PushedConfig.getInstance().setPaymentDeviceToken(token);
            }
            // Every optional field becomes null when its extra is absent; the amount comes back as
            // a String even though it was sent as an int.
            String amount = data.hasExtra(Intents.EXTRA_AMOUNT) ? data.getStringExtra(Intents.EXTRA_AMOUNT) : null;
            String clientPan = data.hasExtra(Intents.EXTRA_CARDNUMBER) ? data
                    .getStringExtra(Intents.EXTRA_CARDNUMBER) : null;
            String transactionId = data.hasExtra(Intents.EXTRA_PAYMENTID) ? data
                    .getStringExtra(Intents.EXTRA_PAYMENTID) : null;
            String transactionUUId = data.hasExtra(Intents.EXTRA_TRANSACTION_UUID) ? data
                    .getStringExtra(Intents.EXTRA_TRANSACTION_UUID) : null;
            String cardLabel = data.hasExtra(Intents.EXTRA_SCHEME) ? data.getStringExtra(Intents.EXTRA_SCHEME) : null;
            String tip = data.hasExtra(Intents.EXTRA_TIP) ? data.getStringExtra(Intents.EXTRA_TIP) : null;
            String owner = data.hasExtra(Intents.EXTRA_OWNER) ? data.getStringExtra(Intents.EXTRA_OWNER) : null;

            // Success means exactly RESULT_OK, so a missing result counts as a failure. The
            // print-receipt flag defaults to false.
            onPaymentFinished(result == Activity.RESULT_OK, amount, tip, null, transactionId, transactionUUId,
                    data.hasExtra(Intents.EXTRA_AUTHCODE) ? data.getStringExtra(Intents.EXTRA_AUTHCODE) : null,
                            cardLabel, clientPan, owner,
                            data.hasExtra(Intents.EXTRA_EXPIRY_MONTH) ? data.getStringExtra(Intents.EXTRA_EXPIRY_MONTH)
                                    : null,
                                    data.hasExtra(Intents.EXTRA_EXPIRY_YEAR) ? data.getStringExtra(Intents.EXTRA_EXPIRY_YEAR)
                                            : null, data.getBooleanExtra(Intents.EXTRA_PRINT_RECEIPT, false));

            // The blocker alert is dismissed after every payment result, whether it succeeded or
            // not.
            mService.get().dismissPaymentBlockerAlert();
        }
    }

    @Override
    public void destroy() {
        // The receiver is unregistered and polling stopped only while the service is still
        // reachable.
        if (mPaymentBroadcastReceiver != null && mService != null && mService.get() != null) {
            mService.get().unregisterReceiver(mPaymentBroadcastReceiver);
            mService.get().getWorkeHandler().removeCallbacks(mInstallAppRunnable);
        }

        super.destroy();
    }

    /**
     * Checks every three seconds for the installed app. Once it is available, onStartSetup runs
     * again, now sees requireSetup as false, and opens the setup screen.
     */
    private Runnable mInstallAppRunnable = new WeakRunnable<ExternalAppPaymentDevice>(this) {
        @Override
        public void run() {
            if (isApplicationAvailable())
                onStartSetup();
            else {
                mService.get().getWorkeHandler().postDelayed(mInstallAppRunnable, 3 * 1000);
            }
        }
    };

    /**
     * The server name is always "Live"; it is sent as EXTRA_SERVER and as the "server" parameter
     * of the callback URL.
     */
    private String getServer() {
        return "Live";
    }
}
