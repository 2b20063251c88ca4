/*
 * Keeps one process-wide binding to RmobAdService and passes work to it through the binder
 * captured when the connection comes up. The constructor binds at once, but until
 * onServiceConnected stores the binder, submitTask and startTimerTask only log and drop the work.
 * A disconnect rebinds with the same intent and connection, and start binds again while no binder
 * is held. stop and close both clear the binder and unbind; stop also stops the service, while
 * close unbinds only if the last bind request was accepted.
 */
package com.meltavex.rmob.base.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.meltavex.rmob.base.utils.RmobLogUtils;

public class ServiceManager {
    private static ServiceManager sInstance;
    /**
     * Static, so every caller shares one binder; it is written by the connection callbacks on the
     * main thread and read without locking.
     */
    private static RmobAdService.RmobBinder mRmobBinder;
    private Context mContext;
    private ServiceConnection mServiceConnect;
    private Intent mServiceIntent;
    private boolean isBind = false;

    private ServiceManager(Context context) {
        this.mContext = context;
        mServiceIntent = new Intent(mContext, RmobAdService.class);
        mServiceConnect = new ServiceConnection() {
            // The cast holds only for a binder from this process, since RmobBinder is a plain
            // Binder subclass returned by RmobAdService.onBind.
            @Override
            public void onServiceConnected(ComponentName cName, IBinder binder) {
                mRmobBinder = (RmobAdService.RmobBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                RmobLogUtils.d("--**--> onServiceDisconnected <--**---");
                if (null != mContext) {
                    // Rebinding after the service goes away makes onServiceConnected fire again
                    // once it is back, which stores a fresh binder.
                    mContext.bindService(mServiceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
                }
            }
        };
        // isBind records whether the bind request was accepted, not whether the connection has
        // arrived yet.
        isBind = mContext.bindService(mServiceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取ServiceManager单例管理器
     */
    public static ServiceManager getInstance(Context context) {
        // The context given on the first call is kept for the singleton's lifetime; contexts
        // passed later are ignored.
        if (null == sInstance) {
            synchronized (ServiceManager.class) {
                if (null == sInstance) {
                    sInstance = new ServiceManager(context);
                }
            }
        }
        return sInstance;
    }

    public void submitTask(ServiceTaskExecutor executor) {
        if (isBinderNull()) {
            RmobLogUtils.d("-----------when submitTask ServiceManager isBinderNull ------------- ");
        } else {
            mRmobBinder.execTask(executor);
        }
    }

    public void startTimerTask(int timeInterval, Runnable task) {
        if (isBinderNull()) {
            RmobLogUtils.d("-----------when startTimerTask ServiceManager isBinderNull ------------- ");
        } else {
            mRmobBinder.startTimerTask(timeInterval, task);
        }
    }

    public void start() {
        // Skipped while a binder is held, so repeated calls on a live connection add no extra
        // bindings.
        if (mRmobBinder == null) {
            isBind = mContext.bindService(mServiceIntent, mServiceConnect,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void stop() {
        // Acts only once connected; clearing the binder first makes submitTask and startTimerTask
        // drop work from here on.
        if (mRmobBinder != null) {
            mRmobBinder = null;
            mContext.unbindService(mServiceConnect);
            isBind = false;
            mContext.stopService(mServiceIntent);
        }
    }

    public boolean isBinderNull() {
        return mRmobBinder == null;
    }

    public void close() {
        RmobLogUtils.d("-------------ServiceManager close()------------- ");
        mRmobBinder = null;
        if (isBind) {
            mContext.unbindService(mServiceConnect);
            isBind = false;
        }
    }
}
