package com.meltavex.rmob.base.receiver;

/**
 * 屏幕亮灭
 */
public interface RmobScreenStateListener {

    /**
     * 灭屏
     */
    void onScreenOff();

    /**
     * 开屏
     */
    void onScreenOn();
}
