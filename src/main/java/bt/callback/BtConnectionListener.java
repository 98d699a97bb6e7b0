package bt.callback;

import android.bluetooth.BluetoothDevice;

/**
 * 设备连接监听器
 */

public interface BtConnectionListener {
    /**
     * 开始时回调
     */
    void onStart();

    /**
     * 获取数据时回调
     * @param device 设备信息
     * @param rssi 信号强度
     * @param buf 原始数据
     */
    void onDataReceived(BluetoothDevice device, int rssi, byte[] buf);

    /**
     * 停止时回调
     */
    void onStop();
}
