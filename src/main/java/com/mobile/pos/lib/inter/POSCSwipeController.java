/*
 * Wraps a Bluetooth card reader behind one controller: it scans and connects through a
 * BlueManager, runs card reads, PIN entry, MAC, key loading and AES requests, and reports outcomes
 * to a single POSSwipeListener. Device callbacks reach the BleDeviceCallback field and are
 * re-posted as numbered messages to mHandler, which calls the listener on the Looper thread that
 * built the controller. Card reads and PIN entry run on worker threads that store the device reply
 * in the shared resMap field and then post a message, so mHandler parses resMap afterwards.
 * Replies are maps keyed by string tags, with "0000" holding a status that checkError interprets.
 * The isTransfering flag makes checkPOSStatus refuse new requests, and m_cardType must be set by a
 * card result before getPinBlock or encryptPin will run.
 */
package com.mobile.pos.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mobile.pos.lib.Global.CommandFrame;
import com.mobile.pos.lib.Global.POSCharUtils;
import com.mobile.pos.lib.Global.POSConstant;
import com.mobile.pos.lib.Socket.POSBleDevice;
import com.mobile.pos.lib.blue.BlueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端刷卡器入口类
 */
public class POSCSwipeController {

	/**
	 * Log tag passed to every POSCharUtils.showLogD and showLogE call in this class.
	 */
	private static final String TAG = "POSCSwipeController";
	
	/**磁道信息Map中获取道信息的key值**/
	public static final String DCSWIPER_RETURN_MAP_KEY_CRADTYPE = "CRADTYPE";
	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";
	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 = "TRACK1";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	/**
	 * Filled only when the value under key "0A" is longer than 60 characters; in that case TRACK2
	 * is not set at all.
	 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK23 = "TRACK23";
	public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";
	
	/**无错误**/
	public static final int DCSWIPER_ERROR_OK= 0;
	/**读卡号失败**/
	public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 1002;
	/**读道1码失败**/
	public static final int DCSWIPER_ERROR_READ_TRACK1 = 1003;
	/**读道2码失败**/
	public static final int DCSWIPER_ERROR_READ_TRACK2 = 1004;
	/**读道3码失败**/
	public static final int DCSWIPER_ERROR_READ_TRACK3 = 1005;
	/**使用了刷卡终端**/
	public static final int DCSWIPER_ERROR_SWIPER_IC = 1006;
	/**正在被调用**/
	public static final int DCSWIPER_ERROR_TRANSMITING = 1007;
	/**不支持操作卡**/
	public static final int DCSWIPER_ERROR_OPERATE_CARD = 1008;
	/**参数错误**/
	public static final int DCSWIPER_ERROR_PARAM = 1009;
	/**需要刷卡器**/
	public static final int DCSWIPER_ERROR_NEED_SWIPER = 1010;
	
	/**失败**/
	public static final int DCSWIPER_ERROR_FAILED = 10001;
	
	/** 交易被拒绝 **/
	public static final int DCSWIPER_ERROR_TRANS_REFUSE = 2000; 
	/** 刷卡终端不支持此交易 **/
	public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 2001; 
	/** 交易异常 **/
	public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 2002;
	/** 蓝牙服务未开启 **/
	public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 2003;
	
	private static POSCSwipeController instance;
	
	/** 上下文 **/
	private Context m_ctx = null;
	/** 刷卡器Listener实例 **/
	private POSSwipeListener m_swipeControllerListener = null;
	/** 对象控制刷卡**/
	private BlueManager m_blueManager = null;
	/**	蓝牙适配器 **/
	private BluetoothAdapter m_bluetoothAdapter = null;
	private List<POSBleDevice> list = new ArrayList<POSBleDevice>();
	/** 响应数据集合**/
	private Map<String, String> resMap = null;
	/** 卡信息集合**/
	private Map<String, String> cardInfos = null;
	/** 标识是否正在操作刷卡器。 false:未使用刷卡器; true:正在使用刷卡器**/
	private boolean isTransfering = false;
	/** 交易类型 **/
	private int m_transType = 0;
	/** 交易金额 **/
	private String m_amount = "";
	/** 卡类型 **/
	private char m_cardType = 0;
	/** 卡号**/
	private String m_cardNumber = "";
	
	/**电池状态**/
	private final int BATTERYNORMAL = 1;
	/**
	 * Together with BATTERYNORMAL, these are the values getBatteryStatus returns on a successful
	 * read; failures return DCSWIPER_ERROR_FAILED instead.
	 */
	private final int BATTERYLOW = 0;
	private final int BATTERYVLOW = -1;

	/**
	 * Field initializers run before this body, so listener and both handlers already exist when
	 * passed on here. Both handlers bind to the Looper of the thread running this constructor.
	 */
	public POSCSwipeController(Context ctx) {
		this.m_ctx = ctx;
		// The callback given here is the only route by which scan and connection events reach
		// mHandler.
		m_blueManager = BlueManager.getInstance(m_ctx, listener);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Translates BlueManager callbacks into mHandler messages instead of calling the listener
	 * directly, so listener methods run on the handler's thread rather than the caller's.
	 */
	private BleDeviceCallback listener = new BleDeviceCallback() {
		
		@Override
		public void onDeviceStatus(int state, POSBleDevice device) {
			POSCharUtils.showLogD(TAG,"state::"+state);
			switch (state) {
			// State 1 carries a found device; it travels as msg.obj and mHandler case 1063 hands
			// it to onListRefresh.
			case 1:
				// 扫描到设备
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = 1063;
					msg.obj = device;
					mHandler.sendMessage(msg);
				}
			
				break;
			// State 0 marks the end of a scan and becomes message 1064, which turns into
			// onScanStopped.
			case 0:
				// 扫描结束
				if (mHandler != null)
					mHandler.sendEmptyMessage(1064);

				break;
			}
		}

		@Override
		public void onDeviceError(int errorcode, POSBleDevice device) {
			POSCharUtils.showLogD(TAG,"state::"+errorcode);
			switch (errorcode) {
			// Error code 0 maps to 1002 (onConnectedFailed) and code 1 to 1001 (onConnected).
			case 0:
				// 连接失败
				if (mHandler != null)
					mHandler.sendEmptyMessage(1002);
				break;

			case 1:
				// 已连接
				if (mHandler != null)
					mHandler.sendEmptyMessage(1001);
			
				break;

			// Any other code is treated as a disconnect, message 1004, which also clears
			// isTransfering.
			default:
				// 已断开
				if (mHandler != null)
					mHandler.sendEmptyMessage(1004);
				break;
			}
		}
	};
	
	/**
	 * Central dispatcher: connection messages come from the callback above, and card and PIN
	 * messages from the worker threads. Cases 1022, 1026, 1070 and 1032 read the resMap field, so
	 * they depend on the worker having assigned it before sending.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1064:
				// 扫描结束
				POSCharUtils.showLogD(TAG, "POSConstant.STATE_SCAN_OVER");
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onScanStopped();
				}
				break;

			case 1063:
				// 扫描到设备
				POSCharUtils.showLogD(TAG, "POSConstant.STATE_SCAN_SUCCESS");
				if (m_swipeControllerListener != null)
				{
					if (msg.obj != null && msg.obj instanceof POSBleDevice)
					{
						m_swipeControllerListener.onListRefresh((POSBleDevice)msg.obj);
					}
				}
				break;
			case 1001:
				// 已连接
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onConnected();
				}
				break;

			// Disconnects, "not connected" and connection failures all clear isTransfering, so a
			// dropped link does not leave the controller refusing later requests.
			case 1004:
				// 已断开
				isTransfering = false;
				POSCharUtils.showLogD(TAG, "POSConstant.STATE_DISCONNECTED");
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onDisconnected();
				}
				break;
			case 1003:
				// 未连接
				isTransfering = false;
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onWaitingForDevice();
				}
				break;

			case 1002:
				// 连接失败
				isTransfering = false;
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onConnectedFailed();
				}
				break;
				
			// Magnetic-stripe result: getTrackInfoTLV parses resMap. On null it returns without a
			// success callback, because the parser or checkError has already reported the error
			// (or, for status "0006" or an unknown code, reports nothing).
			case 1022:
				// 磁条卡信息返回
				isTransfering = false;
				
				cardInfos = getTrackInfoTLV(resMap);
				if (cardInfos == null) {
					return;
				}
				
				// m_cardType is remembered here; getPinBlock and encryptPin later derive readMode
				// from it (1 selects readMode 1, 2 or 3 select readMode 0).
				m_cardType = '\1';
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "1");
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "1");
				
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
				
			// Chip-card result parsed by dealPBOCTransTLV; CRADTYPE "0" and ICCARDFLAG "2"
			// separate it from the stripe result above.
			case 1026:
				// IC卡信息返回
				isTransfering = false;
				
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos == null) {
					return;
				}
				
				m_cardType = '\2';
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "0");
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "2");
				
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onReturnCardInfo(cardInfos);
				}
				
				break;
				
			// Same parsing as case 1026, but it records card type 3 and ICCARDFLAG "3".
			case 1070:
				// 卡类型3的卡信息返回
				isTransfering = false;
				
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos == null) {
					return;
				}
				
				m_cardType = '\3';
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CRADTYPE, "0");
				cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "3");
				
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onReturnCardInfo(cardInfos);
				}
				
				break;
				
			// PIN entry result from getPinBlock's worker; dealPinBlockForListener decides between
			// onReturnPinBlock, onPressCancelKey and onError.
			case 1032:
				// PinBlock返回
				isTransfering = false;
				
				dealPinBlockForListener(resMap);
				
				break;
			// Message 1069 is posted by no code in this class; it only relays onNeedInsertICCard.
			case 1069:
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onNeedInsertICCard();
				}
				
				break;
			// Posted by dealOpenDevice once key "01" of the open reply is present and is not the
			// cancel code.
			case 1067:
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onDetectedCard();
				}
				
				break;

			// Also reached through checkError when a reply's status is "0002".
			case 1068:
				// 超时
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onTimeout();
				}
				
				break;
			// Posted by dealOpenDevice when the first character of key "01" is '\4'.
			case 1071:
				// 按键取消
				if (m_swipeControllerListener != null) {
					m_swipeControllerListener.onPressCancelKey();
				}
				break;
			default:
				break;
			}
		}

	};


	/**
	 * Status in "0000" is checked first. Key "01" equal to "00" means the user cancelled, key "02"
	 * holds the PIN block, and a missing "01" ends silently with no callback.
	 */
	private void dealPinBlockForListener(Map<String, String> resMap) {
		POSCharUtils.showLogD(TAG, "dealPinBlockForListener...");
		if (resMap == null) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		}
		
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			
			String pinStr = resMap.get("01");
			if (pinStr == null) {
				return;
			}
			if (pinStr.equals("00")) {
				m_swipeControllerListener.onPressCancelKey();
				return;
			}
			
			String pinBlock = resMap.get("02");
			if (pinBlock == null) {
				m_swipeControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return;
			}
			
			m_swipeControllerListener.onReturnPinBlock(pinBlock);
		}
	}

	/**
	 * Turns a chip-card reply into the listener's map. The value under "57" is required and
	 * becomes TRACK2. "DF75" decides ICDATA and NEEDPIN or an error. "5A", "5F34" and "5F24"
	 * supply the card number, sequence number and expiry. Returns null after reporting the error,
	 * so callers must stop on null.
	 */
	private Map<String, String> dealPBOCTransTLV(Map<String, String> resMap) {
		POSCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		if (resMap == null) {
			// Sent through errorHandler, so onError arrives after this method has already returned
			// null.
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
			return null;
		}
		Map<String, String> map_ret = new HashMap<String, String>();
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			String track2Str = resMap.get("57");
			if (track2Str != null) {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2Str);
			} else {
				m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
				return null;
			}
			
			// When "DF75" is absent, neither ICDATA nor NEEDPIN is put. "09" sets NEEDPIN "01" and
			// "03" sets "00", both copying key "55" into ICDATA. "02" is reported as refused, "05"
			// as not allowed, and any other value as a transaction exception.
			String fallbackStr = resMap.get("DF75");
			if (fallbackStr != null) {
				if (("09").equals(fallbackStr)) {
					String region_55_Str = resMap.get("55");
					POSCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str);
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
				} else if (("03").equals(fallbackStr)) {
					String region_55_Str = resMap.get("55");
					POSCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str);
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
					
				} else if (("02").equals(fallbackStr)) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_TRANS_REFUSE);
					return null;
				} else if (("05").equals(fallbackStr)) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
					return null;
				} else {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_TRANS_EXCEPTION);
					return null;
				}
			}
			
			// When "5A" is missing, no CARDNUMBER key is written, but m_cardNumber keeps whatever
			// an earlier read stored.
			String cardNumber = resMap.get("5A");
			if (cardNumber != null) {
				// Strips every 'F' padding character, e.g. "6222021234FFFF" becomes "6222021234";
				// a value made only of F's leaves an empty string and fails with READ_CARDNUMBER.
				m_cardNumber = cardNumber.replaceAll("F", "");
				if (m_cardNumber == null || "".equals(m_cardNumber)) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
			}
			
			// A missing or empty sequence number defaults to "00" so the key is present in every
			// successful result.
			String crdsqn =  resMap.get("5F34");
			if (crdsqn != null && !"".equals(crdsqn)) {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, crdsqn);
			} else {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, "00");
			}
			
			String expirytime = resMap.get("5F24");
			if (expirytime != null && !"".equals(expirytime)) {
				// Only the first four characters are kept, e.g. "251231" becomes "2512"; a missing
				// or empty expiry becomes "00".
				if (expirytime.length() > 4) {
					expirytime = expirytime.substring(0, 4);
				}
				
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, expirytime);
			} else {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
			}

			return map_ret;
			
		} else {
			return null;
		}
	}

	/**
	 * Parses a magnetic-stripe reply. The keys are "01" card state, "04" random, "05" card number,
	 * "06" expiry, "07" to "09" track lengths in hex bytes, "0A" track 2 and "0B" track 1. Returns
	 * null on a failed status or a bad state, reporting the error first where one applies.
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> resMap) {
		Map<String, String> map_ret = new HashMap<String, String>();
		
		POSCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		if (resMap == null) {
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
			return null;
		}
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			// A missing state is accepted; any present value other than "00" fails the whole read.
			String cardState  = resMap.get("01");
			if (cardState != null && !"00".equals(cardState)) {
				m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}
			String random = resMap.get("04");
			if (random != null) {
				if (m_cardNumber == null) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, random);
			}
			
			// Same F-stripping as the chip path; unlike there, an all-F number yields an empty
			// CARDNUMBER rather than an error.
			String cardNumber = resMap.get("05");
			if (cardNumber != null) {
				m_cardNumber = cardNumber.replaceAll("F", "");
				if (m_cardNumber == null) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
			}
			
			String expirytime = resMap.get("06");
			if (expirytime != null) {
				if (expirytime.length() > 4) {
					expirytime = expirytime.substring(0, 4);
				}
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, expirytime);
				
			} else {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
			}
			
			// The length is a hex byte count doubled to hex characters, e.g. "1A" becomes 26 bytes
			// and "52". "00" and "FF" mean no track and add no key. A non-hex value makes
			// Integer.parseInt throw.
			String track1Length = resMap.get("07");
			if (track1Length != null && track1Length != null && !"00".equals(track1Length) && !"FF".equals(track1Length)) {
				int byteNum = Integer.parseInt(track1Length, 16);
				int charLen = byteNum * 2;
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH, charLen + "");
			}
			
			// When present, track 2 length must be real: "00" or "FF" fails the read with
			// READ_TRACK2. When absent, the key is simply skipped.
			String track2Length = resMap.get("08");
			if (track2Length != null) {
				if (track2Length == null || "00".equals(track2Length) || "FF".equals(track2Length)) {
					m_swipeControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
					return null;
				}
				int byteNum = Integer.parseInt(track2Length, 16);
				int charLen = byteNum * 2;
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, charLen + "");
			}
			
			String track3Length = resMap.get("09");
			if (track3Length != null && track3Length != null && !"00".equals(track3Length) && !"FF".equals(track3Length)) {
				int byteNum = Integer.parseInt(track3Length, 16);
				int charLen = byteNum * 2;
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, charLen + "");
			}
			
			// track3Str stays empty, so in the else branch TRACK3LENGTH is set to "", replacing
			// any value computed from key "09" above.
			String track2Str = resMap.get("0A");
			String track1Str = resMap.get("0B");
			String track3Str = "";
			// Over 60 characters, the "0A" value is passed on as combined TRACK23 data. Otherwise
			// it is TRACK2, even when null, and a missing track 1 blanks TRACK1LENGTH.
			if (track2Str != null && track2Str.length() > 60) {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH, "");
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK23, track2Str);
				
			} else {
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2Str);
				
				if (track1Str != null) {
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, track1Str);
				} else {
					map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH, "");
				}
				
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, track3Str);
			}
			
			// Every successful stripe result asks for a PIN.
			map_ret.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

		} else {
			return null;
		}
		
		return map_ret;
	}

	/**
	 * 检查命令执行结果
	 * 
	 * @param errorCode
	 * @return true：正确执行；false：执行中存在错误
	 */
	private boolean checkError(String errorCode) {
		// Returns true only for "0000" and "0005". "0001" and "0003" post error codes, and "0002"
		// posts the timeout message. "0006", null and unknown codes return false with no callback.
		// Posted errors reach the listener after the caller has seen false.
		if ("0001".equals(errorCode)) {
			// 失败
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
			return false;
			
		} else if ("0002".equals(errorCode)) {
			// 超时
			mHandler.sendEmptyMessage(1068);
			return false;

		} else if ("0003".equals(errorCode)) {
			// 不支持
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_OPERATE_CARD);
			return false;

		} else if ("0005".equals(errorCode)) {
			// 正常退出
			return true;

		} else if ("0006".equals(errorCode)) {
			// 按键取消
			return false;

		} else if ("0000".equals(errorCode)) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * 检查刷卡器状态
	 * 
	 * @return true：未连接或正在使用；false：可以操作
	 */
	private boolean checkPOSStatus() {
		// The result is inverted: true means the caller must abort. A disconnected reader yields
		// onWaitingForDevice, and a busy one yields DCSWIPER_ERROR_TRANSMITING through
		// errorHandler.
		if (!isConnected()) {
			// 未连接
			mHandler.sendEmptyMessage(1003);
			return true;
		}
		
		if (isTransfering) {
			// 当前正在执行中
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_TRANSMITING);
			return true;
		}
		
		return false;
	}

	/**
	 * 处理线程返回的PinBlock数据
	 * 
	 * @param resMap
	 * @return PinBlock数据
	 */
	private String dealPinBlock(Map<String, String> resMap) {
		POSCharUtils.showLogD(TAG, "dealPinBlock...");
		
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			return resMap.get("01");
		} else {
			return null;
		}
	}

	/**
	 * 处理线程返回的开启设备结果
	 * 
	 * @param resMap
	 * @return 卡类型
	 */
	private int dealOpenDevice(Map<String, String> resMap) {
		// Maps the first character of key "01" to a card type: '\1', '\2' and '\3' give 1 to 3,
		// and anything else gives 0. Type 0 makes startSwipe's worker stop without a follow-up
		// read. Any non-null "02" is stored in the static POSConstant.MACKey, where later code can
		// read it.
		POSCharUtils.showLogD(TAG, "dealOpenDevice...");
		int cardType = 0;
		
		if (this.resMap == null) {
			POSCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
			return cardType;
		}
		
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			String cardInfo = resMap.get("01");
			if (cardInfo != null) {
				if (cardInfo.charAt(0) == '\2') {
					cardType = 2;
					
				} else if (cardInfo.charAt(0) == '\1') {
					cardType = 1;
					
				} else if (cardInfo.charAt(0) == '\3') {
					cardType = 3;
					
				} else if (cardInfo.charAt(0) == '\4') {
					// 按键取消
					mHandler.sendEmptyMessage(1071);
					return cardType;
				} else {
					cardType = 0;
				}
				mHandler.sendEmptyMessage(1067);
			}
				
			String mac = resMap.get("02");
			if (mac != null) {
				POSConstant.MACKey = mac;
			}
		}
		
		return cardType;
	}
	
	/**
	 * Forwards msg.what straight to onError, so the what-values posted here are the public
	 * DCSWIPER_ERROR_* codes rather than internal message numbers.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_swipeControllerListener != null) {
				m_swipeControllerListener.onError(msg.what);
			}
		}
	};
	
	/**
	 * 处理线程返回的Mac计算
	 * 
	 * @param resMap
	 * @return MAC计算
	 */
	private String dealMacTLV(Map<String, String> resMap) {
		POSCharUtils.showLogD(TAG, "dealMacTLV...");
		String errorCode = resMap.get("0000");
		if (checkError(errorCode)) {
			return resMap.get("01");
		} else {
			return null;
		}
	}

	/**
	 * 连接刷卡器
	 */
	public void connectDevice(String devicePath,long timeoutSecond) {
		POSCharUtils.showLogD(TAG, "enter connectDevice ......");
		// Seconds become milliseconds, e.g. 15 becomes 15000, before being handed to
		// BlueManager.connect.
		long timeout = timeoutSecond * 1000;
		if (!m_bluetoothAdapter.isEnabled()) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
			return;
		}
		
		m_blueManager.connect(devicePath,timeout);
	}

	/**
	 * 设置刷卡器监听器
	 * 
	 * @param swipeControllerListener 刷卡器监听
	 */
	public void setM_swipeControllerListener(
			POSSwipeListener swipeControllerListener) {
		this.m_swipeControllerListener = swipeControllerListener;
	}

	/**
	 * 开始刷卡
	 * 
	 * @param transType
	 *            交易类型
	 * @param amount
	 *            交易金额
	 * @param commandTimeOutSecond
	 *            超时时间（单位秒）
	 */
	public void startSwipe(int transType, String amount, long commandTimeOutSecond) {
		POSCharUtils.showLogD(TAG, "enter startSwipe ......");
		
		// Caller codes are remapped into m_transType: 1 becomes 4, 2 stays 2, 3 stays 3, and any
		// other value becomes 4. getPinBlock later accepts only 2 or 4.
		int type = 4;
		
		switch (transType) {
		case 1:
			type = 4;
			break;

		case 2:
			type = 2;
			break;

		case 3:
			type = 3;
			break;

		default:
			break;
		}
		
		// m_transType is written before checkPOSStatus, so the assignment happens even when the
		// call is then refused.
		m_transType = type;
		
		if (checkPOSStatus()) {
			return;
		}
		
		if (amount == null || "".equals(amount)) {
			// An empty or null amount is sent as "0.01".
			m_amount = "0.01";
		} else {
			m_amount = amount;
		}
		
		final int type_fin = transType;
		final long timeout_fin = commandTimeOutSecond;
		// Set before the thread starts so that a second startSwipe, or any other checked call, is
		// refused while this one runs.
		isTransfering = true;
		m_swipeControllerListener.onWaitingForCardSwipe();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					if (m_blueManager != null) {
						/*开始刷卡流程*/
						resMap = m_blueManager.startCardSwipe(m_amount,
								'\3', (int) timeout_fin, type_fin);
						POSCharUtils.showLogD(TAG, "startCSwipe end......");
						int deviceType = dealOpenDevice(resMap);
						
						// The open reply picks the second request. Its reply replaces resMap
						// before the matching message is posted, so the handler parses the second
						// reply, not the first.
						if (deviceType == 1) {
							resMap = m_blueManager.getCardNumber();
							mHandler.sendEmptyMessage(1022);
						} else if (deviceType == 2) {
							resMap = m_blueManager.dealPbocStandTrans(m_transType, m_amount);
							mHandler.sendEmptyMessage(1026);
						} else if (deviceType == 3) {
							resMap = m_blueManager.dealPbocStandTransAlt(m_transType, m_amount);
							mHandler.sendEmptyMessage(1070);
						}
						
					} else {
						POSCharUtils.showLogE(TAG, "startCSwipe... m_blueManager is null");
					}
					
				} finally {
					isTransfering = false;
				}
			}
			
		}).start();
	}

	/**
	 * 删除固化数据
	 * 
	 * @return 声明类型Boolean
	 */
	public boolean clearInit() {
		// Runs synchronously on the caller's thread and returns false when the reader is not
		// connected or is busy.
		if (checkPOSStatus()) {
			return false;
		}
		
		boolean result = false;
		if (m_blueManager != null) {
			result = m_blueManager.deleteInitData();
		}
		
		return result;
	}

	/**
	 * 清除硬件数据，包括公钥、密钥。
	 * 
	 * @return 声明类型Boolean
	 */
	public boolean clearHardware() {
		if (checkPOSStatus()) {
			return false;
		}
		
		boolean result = false;
		if (m_blueManager != null) {
			result = m_blueManager.updateHardware();
		}
		
		return result;
	}

	/**
	 * 结束刷卡线程
	 */
	public void cancelTrans() {
		// This skips checkPOSStatus, so cancellation can be sent while a swipe is in progress;
		// when disconnected it only reports onWaitingForDevice.
		POSCharUtils.showLogD(TAG, "enter cancelTrans ......");
		if (m_blueManager != null) {
			if (!m_blueManager.isConnected()) {
				m_swipeControllerListener.onWaitingForDevice();
				return;
			}
			
			/**发送结束刷卡命令**/
			m_blueManager.cancelCommand();
		}
	}

	/**
	 * 根据传入的命令，计算出N组Mac字串
	 * 
	 * @param data
	 *            命令
	 * @return 返回Mac字串，返回空为计算出错
	 */
	public String calcMac(String data) {
		// Runs synchronously; data must be a non-empty hex string of even length, e.g. "0A1B"
		// becomes two bytes, and an odd length such as "ABC" is rejected with
		// DCSWIPER_ERROR_FAILED.
		POSCharUtils.showLogD(TAG, "enter calcMac ......");
		if (checkPOSStatus()) {
			return null;
		}
		
		if (data == null || data.length() == 0
				|| (data.length() % 2) != 0) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		}

		isTransfering = true;
		Map<String, String> map_ret = m_blueManager.calcMac(1, POSCharUtils.hexString2ByteArray(data), true);
		isTransfering = false;
		return dealMacTLV(map_ret);
	}

	/**
	 * Pin加密接口 调用
	 * 
	 * @param pinValue
	 *            明文Pin
	 * @return 加密过的pin
	 */
	public String encryptPin(String pinValue) {
		POSCharUtils.showLogD(TAG, "enter encryptPin ......");
		if (checkPOSStatus()) {
			return null;
		}
		
		// 1: 磁条卡; 0: IC卡
		int readMode;
		if (m_cardType == '\1') {
			readMode = 1;
		} else if (m_cardType == '\2' || m_cardType == '\3'){
			readMode = 0;
		} else {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return null;
		}
		
		// The clear PIN is reformatted by CommandFrame.formatPin, and that output is converted
		// from hex to bytes.
		pinValue = CommandFrame.formatPin(pinValue);
		isTransfering = true;
		Map<String, String> map_ret = m_blueManager.getPinBlockBytes(POSCharUtils.hexString2ByteArray(pinValue), readMode);
		isTransfering = false;
		return dealPinBlock(map_ret);
	}

	/**
	 * AES加密
	 * 
	 * @param type
	 *            类型
	 * @param mode
	 *            模式
	 * @param sourceData
	 *            数据
	 * @param iv
	 *            向量
	 * @return 返回加密的数据
	 */
	public String AESEncrypt(int type, int mode, String sourceData,
			String iv) {
		// This skips checkPOSStatus, so it runs even when disconnected or busy. A null map from
		// encryptAes throws at the get below, leaving isTransfering false.
		POSCharUtils.showLogD(TAG, "enter AESEncrypt ......");
		isTransfering = true;
		Map<String, String> map_ret = m_blueManager.encryptAes(type, mode, sourceData, iv);
		isTransfering = false;
		if (checkError(map_ret.get("0000"))) {
			return map_ret.get("01");
		}
		return null;
	}

	/**
	 * AES解密
	 * 
	 * @param type
	 *            类型
	 * @param mode
	 *            模式
	 * @param sourceData
	 *            密文
	 * @param iv
	 *            向量
	 * @return 返回解密的数据
	 */
	public String AESDecrypt(int type, int mode, String sourceData, String iv) {
		// Same flow as AESEncrypt: the flag is set only around the device call, and the result is
		// the value under "01".
		POSCharUtils.showLogD(TAG, "enter AESDecrypt ......");
		isTransfering = true;
		Map<String, String> map_ret = m_blueManager.decryptAes(type, mode, sourceData, iv);
		isTransfering = false;
		if (checkError(map_ret.get("0000"))) {
			return map_ret.get("01");
		}
		return null;
	}

	/**
	 * 导入工作秘钥 调用
	 * 
	 * @param ksn
	 * @param pik
	 * @param pak
	 * @return true导入成功
	 */
	public boolean importWorkingKey(String ksn, String pik, String pak) {
		// The result is the boolean from loadKey; the flag brackets only the synchronous device
		// call.
		POSCharUtils.showLogD(TAG, "enter importWKey ......");

		if (checkPOSStatus()) {
			return false;
		}

		isTransfering = true;
		boolean flag = m_blueManager.loadKey(1, ksn, pik, pak, null);
		isTransfering = false;

		return flag;
	}

	/**
	 * 导入主密钥
	 * 
	 * @param mk
	 * @return true导入成功
	 */
	public boolean importMainKey(String mk) {
		POSCharUtils.showLogD(TAG, "enter importMKey ......");
		
		if (checkPOSStatus()) {
			return false;
		}
		
		int mkeylen = 0;
		byte[] mkey = null;
		if (mk != null) {
			// The byte count is half the hex length, e.g. "00112233" gives 4. Null, empty or
			// one-character input leaves 0 and fails with DCSWIPER_ERROR_PARAM.
			mkeylen = mk.length() / 2;
			mkey = POSCharUtils.hexString2ByteArray(mk);
		}

		if (mkeylen == 0) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return false;
		}

		// Copies exactly mkeylen bytes from the converted key into the block that is written to
		// the device.
		byte[] keyBlock = new byte[mkeylen];
		if (mkeylen != 0) {
			System.arraycopy(mkey, 0, keyBlock, 0, mkeylen);
		}

		boolean flag = false;
		
		isTransfering = true;
		flag = m_blueManager.writeKeyValue(1, keyBlock, null);
		isTransfering = false;

		return flag;
	}

	/**
	 * 设置KSN
	 * 
	 * @param ksn
	 *            16位KSN
	 * @return true设置成功
	 */
	public boolean setKSN(String ksn) {
		POSCharUtils.showLogD(TAG, "enter setKSN ......");
		
		if (checkPOSStatus()) {
			return false;
		}
		
		// The KSN must be exactly 16 characters; anything else, including null, fails with
		// DCSWIPER_ERROR_PARAM.
		if (ksn == null || ksn.length() != 16) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return false;
		}
		
		isTransfering = true;
		boolean flag = m_blueManager.setKSN(ksn);
		isTransfering = false;
		
		return flag;
	}

	/**
	 * 获取pinBlock(非联合交易) 不管是磁道思路还是芯片卡都用此方法
	 * 
	 * @param timeout
	 *            超时时间
	 */
	public void getPinBlock(final int timeout) {
		POSCharUtils.showLogD(TAG, "enter getPinBlock ......");
		
		if (checkPOSStatus()) {
			return;
		}

		if (m_cardType != '\1' && m_cardType != '\2' && m_cardType != '\3') {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		
		if (m_transType != 2 && m_transType != 4) {
			
			m_swipeControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		
		// 1: 磁条卡; 0: IC卡
		int readMode;
		if (m_cardType == '\1') {
			readMode = 1;
		} else if (m_cardType == '\2' || m_cardType == '\3'){
			readMode = 0;
		} else {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		
		// Unlike startSwipe, the worker does not clear the flag; mHandler case 1032 does, so a
		// null m_blueManager here leaves the controller busy.
		isTransfering = true;
		final int readMode_fin = readMode;
		
		// The thread field keeps only the most recent PIN worker.
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if (m_blueManager != null) {
					resMap = m_blueManager.getPinBlock(readMode_fin, m_transType,
							m_amount, timeout);
					mHandler.sendEmptyMessage(1032);
				} else {
					POSCharUtils.showLogE(TAG, "startCSwipe... m_blueManager is null");
				}
			}
		});
		
		thread.start();
	}
	
	private Thread thread;
	
	/**
	 * Returns BATTERYNORMAL (1), BATTERYLOW (0), BATTERYVLOW (-1) or DCSWIPER_ERROR_FAILED
	 * (10001). The first two characters of "01" are dropped and the rest parsed as hex.
	 */
	public int getBatteryStatus() {
		try {
			POSCharUtils.showLogD(TAG, "enter getBatteryStatus ......");
			
			if (checkPOSStatus()) {
				return DCSWIPER_ERROR_FAILED;
			}
			
			isTransfering = true;
			Map<String, String> resMap = m_blueManager.getBatteryStatus();
			isTransfering = false;
			
			if (resMap == null) {
				POSCharUtils.showLogD(TAG, "getBatteryStatus...resMap is null");
				m_swipeControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return DCSWIPER_ERROR_FAILED;
			}

			String errorCode = resMap.get("0000");
			if (checkError(errorCode)) {
				Map<String, String> map_ret = new HashMap<String, String>();
				map_ret.put(DCSWIPER_RETURN_MAP_KEY_BATTERY, resMap.get("01"));
				
				// Example: "0102" parses "02" to 2, which is normal; "0101" parses to 1, which is
				// low; "0100" parses to 0, which is very low.
				int batteryNumber = Integer.parseInt((resMap.get("01")).substring(2, (resMap.get("01")).length()), 16);
				
				if (batteryNumber >= 2) {
					return BATTERYNORMAL;
					
				} else if (1 <= batteryNumber && batteryNumber < 2) {
					return BATTERYLOW;
					
				} else {
					return BATTERYVLOW;
				}

			} else {
				return DCSWIPER_ERROR_FAILED;
			}
			
		} catch (Exception ex) {
			isTransfering = false;
			POSCharUtils.showLogE(TAG, ex.getMessage());
			return DCSWIPER_ERROR_FAILED;
		}
	}
	
	/**
	 * 取得当前连接的设备
	 */
	public POSBleDevice getConnectDevice() {
		// Delegates to BlueManager; it throws once resetSwiperController has nulled m_blueManager.
		return m_blueManager.getConnectedDevice();
	}
	
	/**
	 * The query runs in an AsyncTask after a 200 ms sleep. onPostExecute runs on the main thread,
	 * clears the flag and passes the reply map to onReturnInfo only when its status passes
	 * checkError.
	 */
	public void getDeviceInfo() {
		POSCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		
		if (checkPOSStatus()) {
			return;
		}
		
		isTransfering = true;
		POSCharUtils.showLogD(TAG, "enter getDeviceInfo ......" + isTransfering);
		
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					Thread.sleep(200);
					return m_blueManager.getDeviceInfo();
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Object result) {
				isTransfering = false;
				
				// A null result covers both a thrown exception in the background step and a null
				// reply.
				if (result == null) {
					POSCharUtils.showLogD(TAG, "getDeviceInfo...resMap is null");
					errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
					return;
				}
				
				if (result instanceof Map) {
					Map<String, String> map = (Map<String, String>) result;
					String errorCode = map.get("0000");
					
					if (checkError(errorCode)) {
						m_swipeControllerListener.onReturnInfo(map);
					}
				}
			}
		};
		
		task.execute();
		
	}

	/**
	 * 断开连接
	 */
	public void disconnectDevice() {
		POSCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		if (m_blueManager != null) {
			m_blueManager.disconnectDevice();
		}
	}

	/**
	 * 是否已连接
	 */
	public boolean isConnected() {
		// Connection state comes from BlueManager; this returns false after a reset because the
		// manager reference is gone.
		if (m_blueManager != null) {
			return m_blueManager.isConnected();
		}
		return false;
	}

	/**
	 * 是否正在连接
	 */
	public boolean isConnecting() {
		if (m_blueManager != null) {
			return m_blueManager.isConnecting();
		}
		return false;
	}

	public boolean isTransfering() {
		return isTransfering;
	}
	
	/**
	 * 重置
	 */
	public void resetSwiperController() {
		// Tears down the controller: BlueManager.onDestroy runs and every reference is nulled.
		// Only the constructor obtains a manager, so a new controller is needed afterwards.
		// startScan then returns silently because the adapter is null.
		this.isTransfering = false;
		this.list.clear();
		this.resMap = null;
		this.cardInfos = null;
		this.m_transType = 0;
		this.m_amount = "";
		this.m_cardType = 0;
		this.m_cardNumber = "";
		m_blueManager.onDestroy();
		this.m_blueManager = null;
		this.m_bluetoothAdapter = null;
		this.m_ctx = null;
	}

	/**
	 * 取得设备列表，并在指定超时时间之后停止蓝牙扫描
	 * @param nameFilters 蓝牙名称前缀 为 null 获取所有的设备
	 * @param timeoutSecond 超时时间（单位秒）
	 */
	public void startScan(String[] nameFilters, long timeoutSecond) {
		POSCharUtils.showLogD(TAG, "enter startScan ......");
		// Seconds become milliseconds for startDiscovery, e.g. 10 becomes 10000.
		long timeout = timeoutSecond * 1000;
		if (m_bluetoothAdapter == null) {
			return;
		}

		if (!m_bluetoothAdapter.isEnabled()) {
			m_swipeControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
			return;
		}

		List<String> bleNames = null;
		// A null or empty filter array passes null to setNameFilters, which the doc comment above
		// describes as scanning all devices.
		if (nameFilters != null && nameFilters.length != 0) {
			bleNames = new ArrayList<String>();
			for (int loopi = 0; loopi < nameFilters.length; loopi++) {
				bleNames.add(nameFilters[loopi]);
			}
		}
		
		// onScanning fires before discovery starts; found devices and the end of the scan arrive
		// later as messages 1063 and 1064.
		m_swipeControllerListener.onScanning();
		m_blueManager.setNameFilters(bleNames);
		m_blueManager.startDiscovery(timeout);
	}
	
	/**
	 * 停止扫描
	 */
	public void stopScan() {
		// Only stops discovery; the scan-stopped callback still comes through the device callback
		// path.
		POSCharUtils.showLogD(TAG, "enter stopScan ......");
		if (m_blueManager != null) {
			m_blueManager.stopDiscovery();
		}
	}

}
