package com.belroNex.Util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.belroNex.API.APIResponse;
import com.belroNex.Util.Devices.IDeviceSelected;
import com.belroNex.Util.Devices.IDevicesViewProvider;
import com.belroNex.Views.CardView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device helpers and the screens ask of the main activity.
 */
public interface IActivityListener {

	// Android

	public Object getSystemService(String name);
	public void startActivity(Intent intent);
	public void startActivityForResult(Intent intent, int requestCode);

	// Activity results and Bluetooth

	public void addOnActivityResultListener(IActivityRunnerListener result);
	public void removeOnActivityResultListener(IActivityRunnerListener result);
	public void checkBluetoothPermisions(Runnable runnable);
	public boolean isBLESupported();
	public <D> void showDevicesList(IDeviceSelected<D> selectedDevice, String title, Object data, Class<D> devClass, IDevicesViewProvider resId);

	/**
	 * The list of the older BluetoothDevices: its devices, by name or else address, in a plain
	 * list dialog. The device picked goes back to its deviceSelected.
	 */
	public default void showBluetoothDevicesList(final BluetoothDevices devices, String title) {
		final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>(devices.getDevices());
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.get(i).getName() != null ? list.get(i).getName() : list.get(i).getAddress();
		new AlertDialog.Builder((Context) this)
			.setTitle(title)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					devices.deviceSelected(list.get(which));
				}
			})
			.show();
	}

	// Screens

	public void showLoginView();
	public void showCaptureOdometerView(Runnable callback);
	public void showCreditcardPaymentView();
	public void showCardView(boolean animated, int amount, int tollAmount, int tipsAmount, int extrasAmount, boolean isUberPaymentMethod, ObjectRunnable<CardView.CardPaymentResult> callback);
	public void showPaymentSignatureView(double passengerFare, boolean mileage, int waitingTime, boolean via, boolean finishAutomatically, boolean showConfirmation, ObjectRunnable<byte[]> callback);
	public void showPaymentDriverSignatureView(ObjectRunnable<byte[]> callback);
	public void showHandbookView();
	public void showUserManualView();

	// Loader, errors, keyboard and brightness

	public void showLoader(int resourceMessageID);
	public void showLoader(int resourceMessageID, long timeout);
	public void hideLoader();
	public void showError(int resourceMessage);
	public void showError(APIResponse<?> response);
	public void showError(APIResponse<?> response, int resourceMessage);
	public void showErrorDialog(String message);
	public void showErrorDialog(String title, String message);
	public void hideKeybord(View theView);
	public void adjustBrightness(int brightness);
	public void startAutoAdjustBrightness();
	public void startAutoAdjustBrightness(boolean isBrightnessEnabled);

	// Sync and offers

	public void apiActionPerformed();
	public void setOfferRead();
	public boolean haveOffers();
	public boolean areNewOffersOld();
}
