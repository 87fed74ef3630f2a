// Stand-in for the card reader maker's SDK class (not served anywhere): a plain reader that connects
// and answers every trade as a reader with no card presented. Written from CardReader/TR330/CardReaderService.
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPOSService {

	public enum CommunicationMode { BLUETOOTH }

	public enum Display { CLEAR_DISPLAY_MSG, MSR_DATA_READY, PLEASE_WAIT, PROCESSING, REMOVE_CARD, TRY_ANOTHER_INTERFACE }

	public enum DoTradeResult { NONE, MCR, BAD_SWIPE, NO_RESPONSE }

	public enum Error {
		CASHBACK_NOT_SUPPORTED, CMD_NOT_AVAILABLE, CMD_TIMEOUT, COMM_ERROR, CRC_ERROR, DEVICE_BUSY, DEVICE_RESET,
		INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INPUT_ZERO_VALUES, MAC_ERROR, TIMEOUT, UNKNOWN
	}

	public enum TransactionResult { }

	public enum TransactionType { INQUIRY }

	public enum UpdateInformationResult { }

	public interface QPOSServiceListener {
		void onRequestWaitingUser();
		void onDoTradeResult(DoTradeResult arg0, Hashtable<String,String> arg1);
		void onRequestSetAmount();
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onRequestNoQposDetected();
		void onError(Error arg0);
		void onRequestDisplay(Display arg0);
		void onAddKey(boolean arg0);
		void onBluetoothBoardStateResult(boolean arg0);
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onBluetoothBonded();
		void onBluetoothBonding();
		void onCbcMacResult(String arg0);
		void onConfirmAmountResult(boolean arg0);
		void onDeviceFound(BluetoothDevice arg0);
		void onEmvICCExceptionData(String arg0);
		void onEncryptData(String arg0);
		void onFinishMifareCardResult(boolean arg0);
		void onGetCardNoResult(String arg0);
		void onGetInputAmountResult(boolean arg0, String arg1);
		void onGetPosComm(int arg0, String arg1, String arg2);
		void onGetShutDownTime(String arg0);
		void onGetSleepModeTime(String arg0);
		void onLcdShowCustomDisplay(boolean arg0);
		void onOperateMifareCardResult(Hashtable<String,String> arg0);
		void onPinKey_TDES_Result(String arg0);
		void onQposDoGetTradeLog(String arg0, String arg1);
		void onQposDoGetTradeLogNum(String arg0);
		void onQposDoSetRsaPublicKey(boolean arg0);
		void onQposDoTradeLog(boolean arg0);
		void onQposGenerateSessionKeysResult(Hashtable<String,String> arg0);
		void onQposIdResult(Hashtable<String,String> arg0);
		void onQposInfoResult(Hashtable<String,String> arg0);
		void onQposIsCardExist(boolean arg0);
		void onQposKsnResult(Hashtable<String,String> arg0);
		void onReadBusinessCardResult(boolean arg0, String arg1);
		void onReadMifareCardResult(Hashtable<String,String> arg0);
		void onRequestBatchData(String arg0);
		void onRequestCalculateMac(String arg0);
		void onRequestDeviceScanFinished();
		void onRequestFinalConfirm();
		void onRequestIsServerConnected();
		void onRequestOnlineProcess(String arg0);
		void onRequestSelectEmvApp(ArrayList<String> arg0);
		void onRequestSetPin();
		void onRequestSignatureResult(byte[] arg0);
		void onRequestTime();
		void onRequestTransactionLog(String arg0);
		void onRequestTransactionResult(TransactionResult arg0);
		void onRequestUpdateKey(String arg0);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult arg0);
		void onReturnApduResult(boolean arg0, String arg1, int arg2);
		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer,String> arg0);
		void onReturnCustomConfigResult(boolean arg0, String arg1);
		void onReturnDownloadRsaPublicKey(HashMap<String,String> arg0);
		void onReturnGetEMVListResult(String arg0);
		void onReturnGetPinResult(Hashtable<String,String> arg0);
		void onReturnGetQuickEmvResult(boolean arg0);
		void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);
		void onReturnPowerOffIccResult(boolean arg0);
		void onReturnPowerOffNFCResult(boolean arg0);
		void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);
		void onReturnRSAResult(String arg0);
		void onReturnReversalData(String arg0);
		void onReturnSetMasterKeyResult(boolean arg0);
		void onReturnSetSleepTimeResult(boolean arg0);
		void onReturnUpdateEMVRIDResult(boolean arg0);
		void onReturnUpdateEMVResult(boolean arg0);
		void onReturnUpdateIPEKResult(boolean arg0);
		void onReturniccCashBack(Hashtable<String,String> arg0);
		void onSearchMifareCardResult(Hashtable<String,String> arg0);
		void onSetBuzzerResult(boolean arg0);
		void onSetManagementKey(boolean arg0);
		void onSetParamsResult(boolean arg0, Hashtable<String,Object> arg1);
		void onSetSleepModeTime(boolean arg0);
		void onUpdateMasterKeyResult(boolean arg0, Hashtable<String,String> arg1);
		void onUpdatePosFirmwareResult(UpdateInformationResult arg0);
		void onVerifyMifareCardResult(boolean arg0);
		void onWaitingforData(String arg0);
		void onWriteBusinessCardResult(boolean arg0);
		void onWriteMifareCardResult(boolean arg0);
		void getMifareCardVersion(Hashtable<String,String> arg0);
		void getMifareFastReadData(Hashtable<String,String> arg0);
		void getMifareReadData(Hashtable<String,String> arg0);
		void transferMifareData(String arg0);
		void verifyMifareULData(Hashtable<String,String> arg0);
		void writeMifareULData(String arg0);
	}

	private static QPOSService sInstance;

	private Context mContext;
	private Handler mHandler;
	private QPOSServiceListener mListener;
	private boolean mConnected;
	private boolean mDisplayAmount;
	private int mTradeTimeout;

	public static synchronized QPOSService getInstance(CommunicationMode mode) {
		if (sInstance == null) sInstance = new QPOSService();
		return sInstance;
	}

	public void setConext(Context context) {
		mContext = context;
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		mHandler = handler;
		mListener = listener;
	}

	/** False when the attempt cannot start: no Bluetooth, or not a Bluetooth address. */
	public boolean connectBT(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				mListener.onRequestQposConnected();
			}
		});
		return true;
	}

	/** Asks for the amount; the trade then waits timeout seconds for a card. */
	public void doTrade(int timeout) {
		mTradeTimeout = timeout;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnected) mListener.onRequestSetAmount();
				else mListener.onRequestNoQposDetected();
			}
		});
	}

	public void setPosDisplayAmountFlag(boolean display) {
		mDisplayAmount = display;
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onRequestWaitingUser();
			}
		});
		// No card is ever presented to this reader.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListener.onDoTradeResult(DoTradeResult.NONE, null);
			}
		}, mTradeTimeout * 1000L);
	}

	/** This reader sends its track data unencrypted. */
	public String getPlainData(String ksn, String data) {
		return data;
	}
}
