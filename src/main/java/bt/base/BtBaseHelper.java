/*
 * Keeps a Bluetooth adapter fetched once in the constructor, one replaceable connection listener
 * and a connected flag for subclasses. Subclasses report events through the notify methods, which
 * update the flag and then forward to the listener if one is set, so isConnected reflects
 * whichever of notifyConnected or notifyDisconnected ran last.
 */
package bt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import bluetooth.BtHelper;
import bt.callback.BtConnectionListener;

/**
 * 蓝牙基础类
 */

public abstract class BtBaseHelper {
    protected final String tag = getClass().getSimpleName();

    private BluetoothAdapter adapter;
    private BtConnectionListener listener;
    /**
     * Starts false and changes only in notifyConnected and notifyDisconnected; it is updated even
     * when no listener is attached.
     */
    private boolean connected = false;

    public BtBaseHelper(Context context) {
        adapter = BtHelper.getBluetoothAdapter(context);
    }

    /**
     * 获取数据
     * @param device 设备信息
     * @param rssi 信号强度
     * @param buf 原始数据
     */
    protected void notifyDataReceived(BluetoothDevice device, int rssi, byte[] buf) {
        if (listener != null)
            listener.onDataReceived(device, rssi, buf);
    }

    /**
     * 连接操作
     */
    protected void notifyConnected() {
        connected = true;

        if (listener != null)
            listener.onStart();
    }

    /**
     * 断开操作
     */
    protected void notifyDisconnected() {
        connected = false;

        if (listener != null)
            listener.onStop();
    }

    /**
     * 判断是否已经连接
     * @return true：已连接，false：没有连接
     */
    protected boolean isConnected() {
        return connected;
    }

    /**
     * 获取适配器
     * @return 适配器
     */
    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * 设置监听器
     * @param listener 监听器
     */
    public void setListener(BtConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * 清空监听器
     */
    public void clearListener() {
        listener = null;
    }
}
