package bt.callback;

/**
 * 设备信息监听器
 */

public interface BtStatusListener extends BtDataListener {

    /**
     * 服务发现完成
     * @param status GATT 状态
     */
    void onServicesDiscovered(int status);

    /**
     * MTU 改变
     * @param status GATT 状态
     * @param mtu 新的 MTU
     */
    void onMtuChanged(int status, int mtu);

    /**
     * 特征通知已打开（描述符已写入）
     * @param status GATT 状态
     */
    void onCharacteristicNotifyEnabled(int status);

    /**
     * 特征写入完成
     * @param status GATT 状态
     */
    void onWritten(int status);
}
