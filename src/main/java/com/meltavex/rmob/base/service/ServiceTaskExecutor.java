/*
 * Unit of work that RmobAdService's binder runs on its thread pool.
 */
package com.meltavex.rmob.base.service;

public interface ServiceTaskExecutor {
	void execTask();
}
