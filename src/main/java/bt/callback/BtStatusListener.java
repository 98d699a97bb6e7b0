package bt.callback;

/**
 * 设备信息监听器
 */

public interface BtStatusListener extends BtDataListener {

    /**
     * 模式改变
     * @param mode 模式
     */
    void onModeChanged(int mode);

    /**
     * 范围改变
     * @param min 最小值
     * @param max 最大值
     */
    void onRangeChanged(int min, int max);

    /**
     * 滤波器改变
     * @param index 滤波器模式下标
     */
    void onCodeChanged(int index);

    /**
     * 等级改变
     * @param level 等级
     */
    void onLevelChanged(int level);
}
