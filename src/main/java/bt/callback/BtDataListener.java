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
     * 标记位发生改变
     * @param flag 标记值
     */
    void onFlagChanged(boolean flag);
}
