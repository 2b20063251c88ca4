/*
 * Holds two settings, close-button visibility and request frequency, in plain get/set pairs
 * without checks; they default to false and 0.
 */
package com.meltavex.rmob.base.data;

public class RmobConfigItem {
	private boolean mCloseBtnVisible;
	private int mRequestFrequency;

	public void setCloseBtnVisible(boolean closeBtnVisible) {
		this.mCloseBtnVisible = closeBtnVisible;
	}

	public boolean getCloseBtnVisible() {
		return mCloseBtnVisible;
	}

	public void setRequestFrequency(int requestFrequency) {
		this.mRequestFrequency = requestFrequency;
	}

	public int getRequestFrequency() {
		return mRequestFrequency;
	}
}
