/*
 * Passes the system's screen-off and screen-on broadcasts to one RmobScreenStateListener through a
 * receiver registered on the held context. setScreenListener both stores the listener and
 * registers the receiver. stopScreenListener unregisters that same receiver, so it belongs after a
 * setScreenListener call.
 */
package com.meltavex.rmob.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 屏幕亮灭监听
 */
public class RmobScreenObserver {

    private Context mContext;
    private RmobScreenStateListener mScreenStateListener;
    /**
     * There is one receiver instance per observer, so stopScreenListener unregisters exactly the
     * receiver that was registered.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mScreenStateListener.onScreenOn();
            }
        }
    };

    public RmobScreenObserver(Context context) {
        mContext = context;
    }

    /**
     * 开始监听屏幕亮灭
     */
    public void setScreenListener(RmobScreenStateListener listener) {
        // The listener is stored before registering, so the first broadcast that arrives already
        // finds it.
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    /**
     * 停止监听
     */
    public void stopScreenListener() {
        mContext.unregisterReceiver(mScreenReceiver);
    }
}
