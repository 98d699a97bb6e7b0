package bt.callback;

/**
 * 数据监听器
 */

public interface BtDataListener {
    /**
     * 获取数据
     * @param bytes 数据
     */
    void onDataReceived(byte[] bytes);

    /**
     * 连接状态发生改变
     * @param connected true：已连接，false：已断开
     */
    void onConnectionStateChanged(boolean connected);
}
