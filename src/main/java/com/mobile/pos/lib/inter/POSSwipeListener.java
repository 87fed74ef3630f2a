package com.mobile.pos.lib.inter;

import com.mobile.pos.lib.Socket.POSBleDevice;

import java.util.Map;

/**
 * POS刷卡连接与交易回调
 *
 */
public interface POSSwipeListener {

    /**
     * 连接状态 开始连接
     */
    void onWaitingForDevice();

    /**
     * 扫描结果
     */
    void onListRefresh(POSBleDevice device);

    /**
     * 扫描结束
     */
    void onScanStopped();

    /**
     * 正在扫描中
     */
    void onScanning();

    /**
     * 连接成功
     */
    void onConnected();

    /**
     * 连接失败
     */
    void onConnectedFailed();

    /**
     * 断开连接
     */
    void onDisconnected();

    /**
     * 等待刷卡
     */
    void onWaitingForCardSwipe();

    /**
     * 检测到卡
     */
    void onDetectedCard();

    /**
     * 插入IC卡
     */
    void onNeedInsertICCard();

    /**
     * 获取PIN密码
     *
     * @param pinBlock pin密码
     */
    void onReturnPinBlock(String pinBlock);

    /**
     * 获取卡信息
     *
     * @param cardInfo 卡信息
     */
    void onReturnCardInfo(Map<String, String> cardInfo);

    /**
     * 提示信息
     *
     * @param codeInfo 交互信息
     */
    void onReturnInfo(Map<String, String> codeInfo);

    /**
     * 错误信息
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);

    /**
     * 超时
     */
    void onTimeout();

    /**
     * 取消输入密码
     */
    void onPressCancelKey();
}
