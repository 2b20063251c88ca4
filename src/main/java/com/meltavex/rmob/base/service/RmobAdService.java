package com.meltavex.rmob.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service whose binder runs submitted work on a fixed thread pool and timer work on a scheduled
 * pool, and which reports state every minute once bound.
 */
public class RmobAdService extends Service {
	/**
	 * Pool size grows with cores: 4 cores gives 4 * 3 + 2 = 14 threads. The scheduled pool uses
	 * the same size.
	 */
	private static final int MAX_THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 3 + 2;
	private ExecutorService mService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
	private ScheduledExecutorService mViewMonitorService;

	private RmobBinder mBinder = new RmobBinder();

	@Override
	public IBinder onBind(Intent intent) {
		RmobLogUtils.d("");
        startStateReport();
		return mBinder;
	}
	 Handler handler =new Handler();

	// 每分钟上报一次状态
	private void startStateReport(){
		// The task re-posts itself after each run, so reportState repeats every 60000 ms on the
		// Handler's thread. Each call to startStateReport starts one more such chain.
		Runnable task = new Runnable() {
			public void run() {

				 AdManager.getInstance(getApplicationContext()).reportState();

				handler.postDelayed(this, 60000);
			}

		};
		handler.postDelayed(task, 60000);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		RmobLogUtils.d("");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		RmobLogUtils.d("");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RmobLogUtils.d("");

		// shutdown lets queued tasks finish but rejects new ones, so execTask after onDestroy
		// throws RejectedExecutionException.
		if (mService != null && !mService.isShutdown()) {
			mService.shutdown();
		}
		if (null != mViewMonitorService && !mViewMonitorService.isShutdown()) {
			mViewMonitorService.shutdown();
		}
		// the minute report ends with the service
		handler.removeCallbacksAndMessages(null);
	}

	class RmobBinder extends Binder {

		public void execTask(final ServiceTaskExecutor executor) {
			// Work runs on a pool thread, never on the caller's thread.
			mService.submit(new Runnable() {
				@Override
				public void run() {
					executor.execTask();
				}
			});
		}

		public void startTimerTask(int timeInterval,final Runnable task) {
			// The first call makes the pool; later tasks run on it too, and onDestroy stops them all.
			if (mViewMonitorService == null) {
				mViewMonitorService = Executors.newScheduledThreadPool(MAX_THREAD_COUNT);
			}
			// The first run is immediate. timeInterval is in milliseconds and must be positive, or
			// scheduleWithFixedDelay throws IllegalArgumentException.
			mViewMonitorService.scheduleWithFixedDelay(task, 0, timeInterval, TimeUnit.MILLISECONDS);
		}
	}
}
