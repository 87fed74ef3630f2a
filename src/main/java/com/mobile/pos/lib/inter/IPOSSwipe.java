package com.mobile.pos.lib.inter;

import com.mobile.pos.lib.Socket.POSBleDevice;

/**
 * POS刷卡器接口
 *
 */
public interface IPOSSwipe {

    /**
     * 连接设备
     *
     * @param macAddress     蓝牙地址
     * @param timeoutSeconds 连接超时时间
     */
    void connectDevice(String macAddress, long timeoutSeconds);

    /**
     * 扫描有效设备
     *
     * @param macAddresses   有效MAC地址列表
     * @param timeoutSeconds 超时时间
     */
    void startScan(String[] macAddresses, long timeoutSeconds);

    /**
     * 停止扫描
     */
    void stopScan();

    /**
     * 连接设备
     *
     * @return 是否正在连接
     */
    boolean isConnecting();

    /**
     * 连接成功
     *
     * @return 是否连接成功
     */
    boolean isConnected();

    /**
     * 断开连接
     */
    void disconnectDevice();

    /**
     * 设置监听
     *
     * @param swiperControllerListener 监听回调
     */
    void setSwipeListener(POSSwipeListener swiperControllerListener);

    /**
     * 获取SDK版本
     *
     * @return 版本号
     */
    String getSDKVersion();

    /**
     * 注入主密钥
     *
     * @param key 主密钥密文
     * @return 注入结果
     */
    boolean importMKey(String key);

    /**
     * 注入工作密钥
     *
     * @param key        工作密钥密文
     * @param pinKey     Pin密钥密文
     * @param macKeyCheckValue macKey密钥check value
     * @return 注入结果
     */
    boolean importWKey(String key,String pinKey, String macKeyCheckValue);

    /**
     * MAC加密
     *
     * @param data 待MAC加密的数据
     * @return 加密结果
     */
    String calcMac(String data);

    /**
     * PIN密钥加密
     *
     * @param pin pin密钥
     * @return 加密结果
     */
    String encryptPin(String pin);

    /**
     * 获取设备信息
     */
    void getDeviceInfo();

    /**
     * 刷卡
     *
     * @param amount          交易金额
     * @param transDate       交易日期
     * @param timeoutSeconds 超时时间
     */
    void startSwipe(int amount, String transDate,long timeoutSeconds);

    /**
     * 取消交易
     */
    void cancelTrans();

    /**
     * 输入密码
     *
     * @param showPinNo 是否显示密码
     */
    void getPinBlock(int showPinNo);

    /**
     * 获取连接的设备
     * @return 已连接的设备
     */
    POSBleDevice getConnectDevice();

}
