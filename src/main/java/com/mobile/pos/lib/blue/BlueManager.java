package com.mobile.pos.lib.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.mobile.pos.lib.Global.CommandFrame;
import com.mobile.pos.lib.Global.CryptoUtil;
import com.mobile.pos.lib.Global.Global;
import com.mobile.pos.lib.Global.POSCharUtils;
import com.mobile.pos.lib.Socket.POSBleDevice;
import com.mobile.pos.lib.Socket.SocketClient;
import com.mobile.pos.lib.inter.BleDeviceCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlueManager {
   public static BlueManager instance;
   private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyMMddHHmmss");
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
   private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
   private static Context appContext;
   private BleDeviceCallback listener;
   private List<String> pendingNames = null;
   private List<String> nameFilters = null;
   private List<POSBleDevice> foundDevices = new ArrayList<>();
   private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   private SocketClient socketClient;
   private boolean discovering = false;
   private boolean connected = false;
   private char sequence = '\0';
   private byte[] lastCommand = null;
   private boolean connecting = false;
   private int blockSize = 256;
   private int version = 1;
   private int seqNo = 0;
   private int errorCount = 0;
   private int retries = 0;
   private int state = 0;
   private Map<String, String> extraParams = new HashMap<>();
   private final String dataTags = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
   private final String cardTags = "9F269F279F109F379F36959A9C9F025F2A829F1A9F039F339F349F359F1E849F099F41";
   private POSBleDevice connectedDevice;
   private String pairingAddress;
   private boolean registered;
   private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
      private BluetoothDevice btDevice;

      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("android.bluetooth.device.action.FOUND".equals(action)) {
            this.btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            POSCharUtils.showLogD("BlueManager", "onDeviceDiscovered...");
            String deviceName = this.btDevice.getName();
            if (deviceName == null) {
               POSCharUtils.showLogE("BlueManager", "设备名称为空...地址::" + this.btDevice.getAddress());
               deviceName = this.btDevice.getAddress().replace(":", "");
            }

            POSCharUtils.showLogD("BlueManager", "获得设备名称::" + deviceName);
            POSBleDevice device = new POSBleDevice(deviceName, this.btDevice.getAddress(), "");
            if (BlueManager.this.isNameAllowed(device.getDeviceName())) {
               BlueManager.this.foundDevices.add(device);
               BlueManager.this.listener.onDeviceStatus(1, device);
            }
         } else {
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
               this.btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
               POSCharUtils.showLogD("BlueManager", "蓝牙连接断开:" + this.btDevice.getAddress().substring(0, 2));
               if (BlueManager.this.connectedDevice != null && BlueManager.this.connectedDevice.getAddress().equals(this.btDevice.getAddress())) {
                  BlueManager.this.connected = false;
                  BlueManager.this.listener.onDeviceError(2, BlueManager.this.connectedDevice);
               }
            } else {
               if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                  POSCharUtils.showLogD("BlueManager", "ACTION_BOND_STATE_CHANGED。。。");
                  return;
               }

               if ("android.bluetooth.adapter.action.SCAN_MODE_CHANGED".equals(action)) {
                  POSCharUtils.showLogD("BlueManager", "ACTION_SCAN_MODE_CHANGED");
                  return;
               }

               if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                  int bleState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                  POSCharUtils.showLogD("BlueManager", "ACTION_STATE_CHANGED>>>bleState::" + bleState);
                  return;
               }

               if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                  POSCharUtils.showLogD("BlueManager", "PAIRING_REQUEST...");

                  try {
                     BluetoothDevice pairingDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     String expectedAddress = BlueManager.this.pairingAddress;
                     if (pairingDevice != null && BlueManager.this.connecting && expectedAddress != null && expectedAddress.equalsIgnoreCase(pairingDevice.getAddress())) {
                        pairingDevice.setPairingConfirmation(true);
                        this.abortBroadcast();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         }

      }
   };
   Handler delayHandler = new Handler() {
      public void handleMessage(Message msg) {
         switch(msg.what) {
            case 1:
               POSCharUtils.showLogD("BlueManager", "receive delay msg");
               if (BlueManager.this.discovering) {
                  BlueManager.this.stopDiscovery();
               }
            default:
         }
      }
   };

   public static BlueManager getInstance(Context context, BleDeviceCallback callback) {
      if (instance == null || !instance.registered) {
         appContext = context;
      }
      if (instance == null) {
         POSCharUtils.showLogD("BlueManager", "blueManager is null...");
         instance = new BlueManager();
         instance.socketClient = new SocketClient();
         if (instance.registered) {
            instance.unregisterReceiver();
         }

         instance.registered = true;
         instance.registerReceiver();
      } else if (!instance.registered) {
         instance.registerReceiver();
      }

      instance.listener = callback;
      return instance;
   }

   private String buildTlvField(String tag, String value) {
      if (Global.isEmpty(value)) {
         return tag + "00";
      } else {
         int length = value.length();
         char lengthByte;
         if (length <= 254) {
            StringBuilder builder = new StringBuilder();
            lengthByte = (char)(length / 2);
            return tag + POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(builder.append(lengthByte).toString())) + value;
         } else if (256 <= length && length <= 510) {
            StringBuilder builder = new StringBuilder();
            lengthByte = (char)(length / 2);
            return tag + "81" + POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(builder.append(lengthByte).toString())) + value;
         } else {
            int high = (length / 2) >> 8;
            int low = (length / 2) & 0xFF;
            String field = tag + "82" + POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)high)) + POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)low));
            field = field + value;
            return field;
         }
      }
   }

   private Map<String, String> toTlvMap(ArrayList<ReaderState> items, int decodeMode) {
      if (items == null) {
         return null;
      } else {
         Map<String, String> result = new HashMap<>();
         int count = items.size();

         for(int index = 0; index < count; ++index) {
            ReaderState item = items.get(index);
            int tagLength = item.getStatus();
            char tag1 = item.getCardType();
            char tag2 = item.getSlot();
            int valueLength = item.getLength();
            String value;
            if (decodeMode == 0) {
               value = new String(POSCharUtils.hexString2ByteArray(item.getData()));
            } else if (decodeMode == 1) {
               value = new String(POSCharUtils.ByteToCharArray(POSCharUtils.hexString2ByteArray(item.getData())));
            } else {
               value = item.getData();
            }

            POSCharUtils.showLogD("BlueManager", "tLen::" + tagLength + ">>>T::" + Integer.toHexString(tag1) + ">>>T2::" + Integer.toHexString(tag2) + ">>>L::" + valueLength + ">>>V::" + value);
            String key;
            if (tagLength == 1) {
               key = POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + tag1));
               result.put(key, value);
            } else if (tagLength == 2) {
               StringBuilder builder = new StringBuilder();
               builder.append("").append(tag1).append(tag2);
               key = POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(builder.toString()));
               result.put(key, value);
            }
         }

         return result;
      }
   }

   private boolean checkResponse(Map<String, String> result, byte[] response, char cmd1, char cmd2) {
      String code;
      if (response == null) {
         code = "0001";
         result.put("0000", code);
         return true;
      } else if (response.length == 2 && response[0] == 48 && response[1] == 55) {
         code = "0002";
         result.put("0000", code);
         return true;
      } else if (response.length > 5 && POSCharUtils.byte2char(response[0]) == 2) {
         byte status1 = response[1];
         byte status2 = response[2];
         byte id1 = response[3];
         byte id2 = response[4];
         POSCharUtils.showLogD("BlueManager", "id::" + POSCharUtils.showResult16Str(new byte[]{id1, id2}));
         if (POSCharUtils.byte2char(id1) == cmd1 && POSCharUtils.byte2char(id2) == cmd2) {
            if (status1 == 48 && status2 == 55) {
               code = "0002";
            } else if (status1 == 48 && status2 == 54) {
               code = "0003";
            } else {
               if (status1 != 48 || status2 != 57) {
                  return false;
               }

               code = "0005";
               result.put("0000", code);
               return false;
            }

            result.put("0000", code);
            return true;
         } else {
            code = "0006";
            result.put("0000", code);
            return true;
         }
      } else {
         return false;
      }
   }

   private boolean checkStatus(byte[] response, char cmd1, char cmd2) {
      if (response == null) {
         return false;
      } else if (response.length < 6) {
         return false;
      } else {
         byte id1 = response[3];
         byte id2 = response[4];
         POSCharUtils.showLogD("BlueManager", "id::" + POSCharUtils.showResult16Str(new byte[]{id1, id2}));
         if (POSCharUtils.byte2char(id1) == cmd1 && POSCharUtils.byte2char(id2) == cmd2) {
            byte status1 = response[1];
            byte status2 = response[2];
            POSCharUtils.showLogD("BlueManager", "id::" + POSCharUtils.showResult16Str(new byte[]{status1, status2}));
            return POSCharUtils.byte2char(status1) == 48 && POSCharUtils.byte2char(status2) == 48;
         } else {
            return false;
         }
      }
   }

   private byte[] stripResponseHeader(byte[] response) {
      int length = response.length - 5;
      byte[] body = new byte[length];
      System.arraycopy(response, 5, body, 0, length);
      return body;
   }

   private boolean isNameAllowed(String name) {
      if (this.nameFilters == null) {
         return true;
      } else {
         for(int index = 0; index < this.nameFilters.size(); ++index) {
            if (name.indexOf(this.nameFilters.get(index)) != -1) {
               return true;
            }
         }

         return false;
      }
   }

   private byte[] decodeResponse(byte[] response) {
      if (response == null) {
         return null;
      } else {
         try {
            byte lenHigh = response[1];
            byte lenLow = response[2];
            POSCharUtils.showLogD("BlueManager", "lenH::" + (int) POSCharUtils.byte2char(lenHigh) + ">>>lenL::" + (int) POSCharUtils.byte2char(lenLow));
            int high = POSCharUtils.byte2char(lenHigh) << 8;
            int dataLen = POSCharUtils.byte2char(lenLow);
            dataLen += high;
            POSCharUtils.showLogD("BlueManager", "dataLen::" + dataLen);
            byte[] lrcBlock = new byte[dataLen + 4];
            System.arraycopy(response, 1, lrcBlock, 0, lrcBlock.length);
            if (!POSCharUtils.checkOutStr_XOR(new String(POSCharUtils.ByteToCharArray(lrcBlock)))) {
               POSCharUtils.showLogD("BlueManager", "LRC 校验失败...");
               return null;
            }

            byte[] data = new byte[dataLen];
            System.arraycopy(response, 3, data, 0, data.length);
            data = CryptoUtil.decrypt(POSCharUtils.hexString2ByteArray(CommandFrame.dataKey), data);
            POSCharUtils.showLogI("BlueManager", "decryptData length:" + (data == null ? 0 : data.length));
            if (data == null) {
               POSCharUtils.showLogD("BlueManager", "data数据解密失败");
               return null;
            }

            byte[] random = Global.subByte(data, 0, 8);
            String encryptedRandom = POSCharUtils.showResult16Str(CryptoUtil.encrypt(POSCharUtils.hexString2ByteArray(CommandFrame.checkKey), random));
            String checkValue = POSCharUtils.showResult16Str(Global.subByte(data, 8, 4));
            if (encryptedRandom != null && encryptedRandom.length() >= 8) {
               if (!encryptedRandom.substring(0, 8).equals(checkValue)) {
                  POSCharUtils.showLogD("BlueManager", "checkValue校验失败");
                  return null;
               } else {
                  return Global.subByte(data, 12, data.length - 12);
               }
            } else {
               POSCharUtils.showLogD("BlueManager", "随机数加密失败");
               return null;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   private byte[] sendAndReceive(byte[] sendBytes, int timeout) {
      if (timeout <= 0) {
         timeout = 30;
      }

      byte[] received;
      if (sendBytes == null) {
         POSCharUtils.showLogE("BlueManager", "sendBytes is null...");
      }

      if ((received = this.socketClient.transceive(sendBytes, timeout)) == null) {
         return null;
      } else {
         if (received.length != 2 || received[0] != 48 || received[1] != 55) {
            POSCharUtils.showLogD("BlueManager", "revBytes::" + POSCharUtils.showResult16Str(received));
            received = this.decodeResponse(received);
            POSCharUtils.showLogD("BlueManager", "verifyReVBytes>>>revBytes::" + POSCharUtils.showResult16Str(received));
         }

         return received;
      }
   }

   private void registerReceiver() {
      POSCharUtils.showLogD("BlueManager", "regisitBluetoothReceiver...");
      this.registered = true;
      IntentFilter filter = new IntentFilter();
      filter.setPriority(1000);
      filter.addAction("android.bluetooth.device.action.FOUND");
      filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
      filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
      filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
      filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
      filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      filter.addAction("android.bluetooth.device.action.NAME_CHANGED");
      filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
      filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
      appContext.registerReceiver(this.bluetoothReceiver, filter);
   }

   private void unregisterReceiver() {
      POSCharUtils.showLogD("BlueManager", "unRegistReceive...isRegist::" + this.registered);
      if (this.registered) {
         appContext.unregisterReceiver(this.bluetoothReceiver);
      }

      this.registered = false;
   }

   private void nextSequence() {
      this.sequence = this.sequence == 255 ? (char)1 : (char)(this.sequence + 2);
   }

   public Map<String, String> getPinBlock(int encryptMode, int amountMode, String amount, int timeout) {
      POSCharUtils.showLogD("BlueManager", "getPinBlock...");
      Map<String, String> result = new HashMap<>();
      String code;
      if (!this.connected) {
         code = "0004";
         result.put("0000", code);
         return result;
      } else {
         this.nextSequence();
         int encryptFlag = encryptMode == 1 ? 1 : 0;
         int noAmountFlag = amountMode == 2 ? 0 : 1;
         String money;
         if (noAmountFlag == 1) {
            money = "000000000000";
         } else {
            money = POSCharUtils.dealMoneyStr(amount);
         }

         String command = this.buildTlvField("01", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)timeout)));
         String field02 = this.buildTlvField("02", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)encryptFlag)));
         String field03 = this.buildTlvField("03", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)noAmountFlag)));
         String field04 = this.buildTlvField("04", money);
         command = command + field02 + field03 + field04;
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', (char)3, POSCharUtils.hexString2ByteArray(command), (char)3);
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0082', '\u0003')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  ArrayList<ReaderState> items = POSCharUtils.praseTLVStr(this.stripResponseHeader(response));
                  if (items != null) {
                     Map<String, String> values = this.toTlvMap(items, 2);
                     if (values != null) {
                        result.putAll(values);
                        return result;
                     }
                  }
               }
            }

            code = "0001";
            result.put("0000", code);
            return result;
         }
      }
   }

   public Map<String, String> encryptAes(int keyType, int cipherMode, String key, String data) {
      POSCharUtils.showLogD("BlueManager", "AESEncrypt...");
      String keyFlag = "00";
      String modeFlag = "00";
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         String field01 = this.buildTlvField("01", keyFlag);
         switch(keyType) {
            case 0:
            default:
               keyFlag = "00";
               break;
            case 1:
               keyFlag = "01";
         }

         String field02 = this.buildTlvField("02", keyFlag);
         switch(cipherMode) {
            case 0:
            default:
               modeFlag = "00";
               break;
            case 1:
               modeFlag = "01";
               break;
            case 2:
               modeFlag = "02";
         }

         String field03 = this.buildTlvField("03", modeFlag);
         if (keyType == 0) {
            key = "00000000000000000000000000000000";
         }

         String field04 = this.buildTlvField("04", key);
         String field05 = this.buildTlvField("05", data);
         String command = field01 + field02 + field03 + field04 + field05;
         POSCharUtils.showLogI("BlueManager", command);
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', (char)5, POSCharUtils.hexString2ByteArray(command), (char)3);
         POSCharUtils.showLogD("BlueManager", "send::" + POSCharUtils.showResult16Str(this.lastCommand));
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0082', '\u0005')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  result.putAll(values);
                  return result;
               }
            }

            String code = "0001";
            result.put("0000", code);
            return result;
         }
      }
   }

   public Map<String, String> dealPbocStandTrans(int tradeType, String amount) {
      POSCharUtils.showLogD("BlueManager", "dealPBOCStandTrans...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         String date = dateFormat.format(new Date());
         String time = timeFormat.format(new Date());
         String money;
         String transCode;
         String tagList;
         if (tradeType == 4) {
            money = "000000000000";
            transCode = "31";
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
         } else if (tradeType == 2) {
            money = POSCharUtils.dealMoneyStr(amount);
            transCode = "00";
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
         } else if (tradeType == 3) {
            money = POSCharUtils.dealMoneyStr(amount);
            transCode = "20";
            tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
         } else {
            tagList = "";
            transCode = "";
            money = "";
         }

         String tlv = "";
         if (date != null && !"".equals(date)) {
            tlv = tlv + this.buildTlvField("9A", date);
         }

         if (time != null && !"".equals(time)) {
            tlv = tlv + this.buildTlvField("9F21", time);
         }

         if (money != null && !"".equals(money)) {
            tlv = tlv + this.buildTlvField("9F02", money);
         }

         String otherAmount = "000000000000";
         if (otherAmount != null && !"".equals(otherAmount)) {
            tlv = tlv + this.buildTlvField("9F03", otherAmount);
         }

         if (transCode != null && !"".equals(transCode)) {
            tlv = tlv + this.buildTlvField("9C", transCode);
         }

         String fixedValue = "01";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF7C", fixedValue);
         }

         fixedValue = "00";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF70", fixedValue);
         }

         fixedValue = "06";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF71", fixedValue);
         }

         fixedValue = "01";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF72", fixedValue);
         }

         fixedValue = "00";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF73", fixedValue);
         }

         fixedValue = "";
         if (fixedValue != null && !"".equals(fixedValue)) {
            tlv = tlv + this.buildTlvField("DF74", fixedValue);
         }

         if (tagList != null && !"".equals(tagList)) {
            tlv = tlv + this.buildTlvField("DF35", tagList);
         }

         POSCharUtils.showLogD("BlueManager", "tlvStr::" + tlv);
         this.lastCommand = CommandFrame.build('\u0002', '\u0081', '\u0002', POSCharUtils.hexString2ByteArray(this.buildTlvField("01", tlv)), '\u0003');
         POSCharUtils.showLogD("BlueManager", "send::" + POSCharUtils.showResult16Str(this.lastCommand));
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0081', '\u0002')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  ArrayList<ReaderState> items = POSCharUtils.praseTLVStr(this.stripResponseHeader(response));
                  if (items == null) {
                     result.put("0000", "0001");
                     return result;
                  }

                  String emvData = items.get(0).getData();
                  if (emvData != null && !"".equals(emvData)) {
                     items = POSCharUtils.praseTLVStr(POSCharUtils.hexString2ByteArray(emvData));
                     Map<String, String> emvMap = this.toTlvMap(items, 2);
                     if (emvMap == null) {
                        result.put("0000", "0001");
                        return result;
                     }

                     String field55 = EmvDataBuilder.buildPacket(emvMap, tradeType);
                     String expiryDate;
                     if (emvMap.get("5F24") == null) {
                        expiryDate = "";
                     } else {
                        expiryDate = emvMap.get("5F24");
                     }

                     emvMap.put("55", field55);
                     emvMap.put("5F24", expiryDate);
                     result.putAll(emvMap);
                     return result;
                  }

                  result.put("0000", "0001");
                  return result;
               }
            }

            result.put("0000", "0001");
            return result;
         }
      }
   }

   public Map<String, String> calcMac(int macType, byte[] macData, boolean zeroMode) {
      POSCharUtils.showLogD("BlueManager", "calcMac...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         String dataHex = POSCharUtils.showResult16Str(macData);
         this.nextSequence();
         String command;
         if (zeroMode) {
            String modeByte = "\u0000";
            command = this.buildTlvField("01", dataHex) + this.buildTlvField("02", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(modeByte)));
         } else {
            String modeByte = "\u0001";
            command = this.buildTlvField("01", dataHex) + this.buildTlvField("02", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(modeByte)));
         }

         this.lastCommand = CommandFrame.build('\u0002', '\u0082', '\u0002', POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0082', '\u0002')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  result.putAll(values);
                  return result;
               }

               if (status1 == 48 && status2 == 55) {
                  result.put("0000", "0002");
                  return result;
               }
            }

            result.put("0000", "0001");
            return result;
         }
      }
   }

   /**
    * 刷卡
    */
   public Map<String, String> startCardSwipe(String amount, char slot, int timeout, int mode) {
      POSCharUtils.showLogD("BlueManager", "startCSwipe...");
      Map<String, String> respMap = new HashMap<>();
      String message = null;
      if (!this.connected) {
         message = "0004";
      } else {
         this.nextSequence();
         String slotS = Integer.toString(slot);
         int slotLength = slotS.length();
         if (slotLength == 1) {
            slotS = "0" + slotS;
         } else if (slotLength > 2) {
            slotS = slotS.substring(slotLength - 2);
         }

         String slotValue = this.buildTlvField("01", slotS);

         String timeoutHex = Integer.toHexString(timeout);
         int timeoutLength = timeoutHex.length();
         if (timeoutLength == 1) {
            timeoutHex = "0" + timeoutHex;
         } else if (timeoutLength > 2) {
            timeoutHex = timeoutHex.substring(timeoutLength - 2);
         }

         String timeoutTLV = this.buildTlvField("02", timeoutHex);
         String amountTLV = this.buildTlvField("03", POSCharUtils.dealMoneyStr(amount));
         String current = this.buildTlvField("04", dateTimeFormat.format(new Date()));
         String cardMode = this.buildTlvField("05", mode == 2 ? "00" : "01");
         String swipeCommand = slotValue + timeoutTLV + amountTLV + current + cardMode;
         this.lastCommand = CommandFrame.build('\u0002', '\u0081', '\u0000', POSCharUtils.hexString2ByteArray(swipeCommand), '\u0003');
         POSCharUtils.showLogD("BlueManager", "send::" + POSCharUtils.showResult16Str(this.lastCommand));
         byte[] response = this.sendAndReceive(this.lastCommand, timeout + 10);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(respMap, response, '\u0081', '\u0000')) {
            return respMap;
         } else {
            if (response.length > 5) {
               byte flag1 = response[1];
               byte flag2 = response[2];
               if (flag1 == 48 && flag2 == 48) {
                  respMap.put("0000", "0000");
                  ArrayList<ReaderState> dataList = POSCharUtils.praseTLVStr(this.stripResponseHeader(response));
                  if (dataList == null) {
                     return respMap;
                  }
                  Map<String, String> dataMap = this.toTlvMap(dataList, 1);
                  if (dataMap == null) {
                     return respMap;
                  }
                  respMap.putAll(dataMap);
                  return respMap;
               }
            }
            message = "0001";
            respMap.put("0000", message);
            return respMap;
         }
      }
      respMap.put("0000", message);
      return respMap;
   }

   public Map<String, String> getPinBlockBytes(byte[] data, int keyIndex) {
      POSCharUtils.showLogD("BlueManager", "getPinBlock...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         String command = this.buildTlvField("01", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)keyIndex)));
         command = command + this.buildTlvField("02", POSCharUtils.showResult16Str(data));
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', (char)4, POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0082', '\u0004')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  result.putAll(values);
                  return result;
               }
            }

            String code = "0001";
            result.put("0000", code);
            return result;
         }
      }
   }

   public void stopDiscovery() {
      POSCharUtils.showLogD("BlueManager", "stopDiscovery...");
      if (this.discovering) {
         this.discovering = false;
         this.bluetoothAdapter.cancelDiscovery();
         POSCharUtils.showLogD("BlueManager", "bluetoothAdapter.is Discovering..." + this.bluetoothAdapter.isDiscovering());
         this.listener.onDeviceStatus(0, (POSBleDevice)null);
      } else {
         POSCharUtils.showLogD("BlueManager", "bluetoothAdapter.is not Discovering...");
      }

   }

   public void startDiscovery(long duration) {
      if (this.foundDevices != null) {
         this.foundDevices.clear();
      }

      if (duration < 5000L) {
         duration = 5000L;
      }

      this.discovering = true;
      POSCharUtils.showLogD("BlueManager", "正在搜索>>>蓝牙版本:3.0");
      this.delayHandler.removeMessages(1);
      if (this.bluetoothAdapter.isDiscovering()) {
         POSCharUtils.showLogD("BlueManager", "isDiscovering");
      } else {
         for(boolean started = this.bluetoothAdapter.startDiscovery(); !started && this.bluetoothAdapter.isEnabled(); started = this.bluetoothAdapter.startDiscovery()) {
            POSCharUtils.showLogD("BlueManager", "startDiscovery failed, try again...");

            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         this.delayHandler.sendEmptyMessageDelayed(1, duration);
      }

   }

   public void connect(final String address, final long timeout) {
      POSCharUtils.showLogD("BlueManager", "link begin" + address);

      if (this.discovering) {
         this.stopDiscovery();
      }

      this.connected = false;
      if (!this.connecting) {
         this.pairingAddress = address;
         this.connecting = true;
         POSCharUtils.showLogD("BlueManager", "开始连接>>>addStr::" + address);
         (new Thread(new Runnable() {
            private void attemptConnect() {
               for (int attempt = 0; attempt <= 2; ++attempt) {
                  BlueManager.this.socketClient.connect(address, BlueManager.appContext, timeout);
                  if (BlueManager.this.socketClient.isConnected()) {
                     break;
                  }

                  SystemClock.sleep(2000L);
               }

               if (BlueManager.this.socketClient.isConnected()) {
                  POSCharUtils.showLogD("BlueManager", "连接" + address + "成功");
                  BlueManager.this.connected = true;
                  BlueManager.this.connectedDevice = BlueManager.this.socketClient.getDevice();
                  BlueManager.this.listener.onDeviceError(1, BlueManager.this.connectedDevice);
               } else {
                  BlueManager.this.connected = false;
                  POSCharUtils.showLogD("BlueManager", "连接" + address + "失败");
                  BlueManager.this.listener.onDeviceError(0, BlueManager.this.connectedDevice);
               }

            }

            public void run() {
               try {
                  this.attemptConnect();
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  BlueManager.this.connecting = false;
               }

            }
         })).start();
      }

   }

   public void setNameFilters(List<String> filters) {
      this.nameFilters = filters;
   }

   public boolean loadKey(int keyType, String pinKey, String macKey, String trackKey, byte[] reserved) {
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         String command = this.buildTlvField("01", pinKey) + this.buildTlvField("02", macKey) + this.buildTlvField("03", trackKey);
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', '\u0001', POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         return this.checkStatus(response, '\u0082', '\u0001');
      }
   }

   public boolean writeKeyValue(int keyIndex, byte[] keyData, byte[] checkValue) {
      if (!this.connected) {
         return false;
      } else if (keyData == null) {
         return false;
      } else {
         this.nextSequence();
         String command = this.buildTlvField("01", POSCharUtils.showResult16Str(keyData)) + this.buildTlvField("02", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray("" + (char)keyIndex)));
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', '\u0000', POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         return this.checkStatus(response, '\u0082', '\u0000');
      }
   }

   public boolean loadDataKey(String value) {
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         String command = this.buildTlvField("01", POSCharUtils.showResult16Str(POSCharUtils.StringToByteArray(value)));
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\b', POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         return this.checkStatus(response, '\u0083', '\b');
      }
   }

   public Map<String, String> decryptAes(int keyType, int cipherMode, String key, String data) {
      POSCharUtils.showLogD("BlueManager", "AESDecrypt...");
      String keyFlag = "00";
      String operation = "01";
      String modeFlag = "00";
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         String field01 = this.buildTlvField("01", operation);
         switch(keyType) {
            case 0:
            default:
               keyFlag = "00";
               break;
            case 1:
               keyFlag = "01";
         }

         String field02 = this.buildTlvField("02", keyFlag);
         switch(cipherMode) {
            case 0:
            default:
               modeFlag = "00";
               break;
            case 1:
               modeFlag = "01";
               break;
            case 2:
               modeFlag = "02";
         }

         String field03 = this.buildTlvField("03", modeFlag);
         if (keyType == 0) {
            key = "00000000000000000000000000000000";
         }

         String field04 = this.buildTlvField("04", key);
         String field05 = this.buildTlvField("05", data);
         String command = field01 + field02 + field03 + field04 + field05;
         this.lastCommand = CommandFrame.build('\u0002', '\u0082', (char)5, POSCharUtils.hexString2ByteArray(command), (char)3);
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0082', '\u0005')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  result.putAll(values);
                  return result;
               }
            }

            String code = "0001";
            result.put("0000", code);
            return result;
         }
      }
   }

   public Map<String, String> dealPbocStandTransAlt(int tradeType, String amount) {
      POSCharUtils.showLogD("BlueManager", "dealPBOCStandTrans...");
      Map<String, String> result = new HashMap<>();
      String date = dateFormat.format(new Date());
      String time = timeFormat.format(new Date());
      String money;
      String transCode;
      String tagList;
      if (tradeType == 4) {
         money = "000000000000";
         transCode = "31";
         tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
      } else if (tradeType == 2) {
         money = POSCharUtils.dealMoneyStr(amount);
         transCode = "00";
         tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
      } else if (tradeType == 3) {
         money = POSCharUtils.dealMoneyStr(amount);
         transCode = "20";
         tagList = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";
      } else {
         money = "";
         tagList = "";
         transCode = "";
      }

      String tlv = "";
      if (date != null && !"".equals(date)) {
         tlv = tlv + this.buildTlvField("9A", date);
      }

      if (time != null && !"".equals(time)) {
         tlv = tlv + this.buildTlvField("9F21", time);
      }

      if (money != null && !"".equals(money)) {
         tlv = tlv + this.buildTlvField("9F02", money);
      }

      String fixedValue = "000000000000";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("9F03", fixedValue);
      }

      if (transCode != null && !"".equals(transCode)) {
         tlv = tlv + this.buildTlvField("9C", transCode);
      }

      fixedValue = "01";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF7C", fixedValue);
      }

      fixedValue = "00";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF70", fixedValue);
      }

      fixedValue = "06";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF71", fixedValue);
      }

      fixedValue = "01";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF72", fixedValue);
      }

      fixedValue = "00";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF73", fixedValue);
      }

      fixedValue = "";
      if (fixedValue != null && !"".equals(fixedValue)) {
         tlv = tlv + this.buildTlvField("DF74", fixedValue);
      }

      if (tagList != null && !"".equals(tagList)) {
         tlv = tlv + this.buildTlvField("DF35", tagList);
      }

      POSCharUtils.showLogD("BlueManager", "tlvStr::" + tlv);
      this.lastCommand = CommandFrame.build('\u0002', '\u0081', '\u0004', POSCharUtils.hexString2ByteArray(this.buildTlvField("01", tlv)), '\u0003');
      POSCharUtils.showLogD("BlueManager", "send::" + POSCharUtils.showResult16Str(this.lastCommand));
      byte[] response = this.sendAndReceive(this.lastCommand, 0);
      POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
      if (this.checkResponse(result, response, '\u0081', '\u0004')) {
         return result;
      } else {
         if (response.length > 5) {
            byte status1 = response[1];
            byte status2 = response[2];
            if (status1 == 48 && status2 == 48) {
               result.put("0000", "0000");
               ArrayList<ReaderState> items = POSCharUtils.praseTLVStr(this.stripResponseHeader(response));
               if (items == null) {
                  result.put("0000", "0001");
                  return result;
               }

               String emvData = items.get(0).getData();
               if (emvData != null && !"".equals(emvData)) {
                  items = POSCharUtils.praseTLVStr(POSCharUtils.hexString2ByteArray(emvData));
                  Map<String, String> emvMap = this.toTlvMap(items, 2);
                  if (emvMap == null) {
                     result.put("0000", "0001");
                     return result;
                  }

                  String field55 = EmvDataBuilder.buildPacket(emvMap, tradeType);
                  String expiryDate;
                  if (emvMap.get("5F24") == null) {
                     expiryDate = "";
                  } else {
                     expiryDate = emvMap.get("5F24");
                  }

                  emvMap.put("55", field55);
                  emvMap.put("5F24", expiryDate);
                  result.putAll(emvMap);
                  return result;
               }

               result.put("0000", "0001");
               return result;
            }
         }

         result.put("0000", "0001");
         return result;
      }
   }

   public boolean updateHardware() {
      POSCharUtils.showLogD("BlueManager", "updateHardware...");
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\u0006', (byte[])null, '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         return this.checkStatus(response, '\u0083', '\u0006');
      }
   }

   public boolean deleteInitData() {
      POSCharUtils.showLogD("BlueManager", "deleteInitData...");
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\u0005', (byte[])null, '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + response);
         return this.checkStatus(response, '\u0083', '\u0005');
      }
   }

   public Map<String, String> getDeviceInfo() {
      POSCharUtils.showLogD("BlueManager", "getDeviceInfo...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\u0002', (byte[])null, '\u0003');
         POSCharUtils.showLogD("BlueManager", "sendMsg::" + POSCharUtils.showResult16Str(this.lastCommand));
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0083', '\u0002')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  String infoHex = values.get("07");
                  String info = new String(POSCharUtils.ByteToCharArray(POSCharUtils.hexString2ByteArray(infoHex)));
                  int length = info.length();
                  StringBuffer buffer = new StringBuffer();

                  // drop 0xFF padding characters
                  for(int index = 0; index < length; ++index) {
                     char ch = info.charAt(index);
                     if (ch != 255) {
                        buffer.append("" + ch);
                     }
                  }

                  values.put("07", buffer.toString());
                  result.putAll(values);
                  return result;
               }
            }

            result.put("0000", "0001");
            return result;
         }
      }
   }

   public Map<String, String> getBatteryStatus() {
      POSCharUtils.showLogD("BlueManager", "getBatteryStatus...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.buildWithHeader('L', 'K', '/', '\u001d', (char)16, this.sequence, (byte[])null, '\u0003');
         POSCharUtils.showLogD("BlueManager", "sendMsg::" + POSCharUtils.showResult16Str(this.lastCommand));
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, (char)29, (char)16)) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  String battery = values.get("01");
                  values.put("01", battery);
                  result.putAll(values);
                  return result;
               }
            }

            result.put("0000", "0001");
            return result;
         }
      }
   }

   public Map<String, String> getCardNumber() {
      POSCharUtils.showLogD("BlueManager", "getCardNumber...");
      Map<String, String> result = new HashMap<>();
      if (!this.connected) {
         result.put("0000", "0004");
         return result;
      } else {
         this.nextSequence();
         String cardFlag = "07";
         String mask = "00000000ffffff000000";
         String command = this.buildTlvField("01", cardFlag);
         command = command + this.buildTlvField("02", mask);
         this.lastCommand = CommandFrame.build('\u0002', '\u0081', '\u0001', POSCharUtils.hexString2ByteArray(command), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         POSCharUtils.showLogD("BlueManager", "receiveRes::" + POSCharUtils.showResult16Str(response));
         if (this.checkResponse(result, response, '\u0081', '\u0001')) {
            return result;
         } else {
            if (response.length > 5) {
               byte status1 = response[1];
               byte status2 = response[2];
               if (status1 == 48 && status2 == 48 || status1 == 48 && status2 == 57) {
                  result.put("0000", "0000");
                  Map<String, String> values = this.toTlvMap(POSCharUtils.praseTLVStr(this.stripResponseHeader(response)), 2);
                  result.putAll(values);
                  return result;
               }
            }

            result.put("0000", "0001");
            return result;
         }
      }
   }

   public boolean isConnecting() {
      return this.connecting;
   }

   public boolean resetDevice() {
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\u0007', (byte[])null, '\u0003');
         byte[] command = this.lastCommand;
         this.socketClient.send(command, 5);
         return true;
      }
   }

   public void cancelCommand() {
      if (this.connected) {
         this.nextSequence();
         this.socketClient.send(CommandFrame.build('\u0002', '\u0081', '\u0003', (byte[])null, '\u0003'), 5);
      }
   }

   public boolean setKSN(String ksn) {
      if (!this.connected) {
         return false;
      } else {
         this.nextSequence();
         this.lastCommand = CommandFrame.build('\u0002', '\u0083', '\t', POSCharUtils.hexString2ByteArray(this.buildTlvField("01", ksn)), '\u0003');
         byte[] response = this.sendAndReceive(this.lastCommand, 0);
         return this.checkStatus(response, '\u0083', '\t');
      }
   }

   public boolean disconnectDevice() {
      POSCharUtils.showLogD("BlueManager", "disconnectDevice...");
      if (!this.connected) {
         return true;
      } else {
         if (this.socketClient != null && this.socketClient.isConnected()) {
            this.connected = false;
            return this.socketClient.disconnect();
         } else {
            if (this.connectedDevice == null) {
               ;
            }

            return true;
         }
      }
   }

   public boolean isConnected() {
      return this.connected;
   }

   public void onDestroy() {
      POSCharUtils.showLogD("BlueManager", "blueManager is onDestroy...");
      this.unregisterReceiver();
      if (this.discovering) {
         this.stopDiscovery();
      }
      if (this.connected) {
         this.disconnectDevice();
      }

   }

   public POSBleDevice getConnectedDevice() {
      return this.connected ? this.connectedDevice : null;
   }
}
