/*
 * Callback contract for page-load completion, load errors and ad-view closing.
 */
package com.meltavex.rmob.base.webview;

public interface RmobActionListener
{
	void onPageFinished();

	void onReceiveError(String errorMsg);
	
	void onAdViewClose();
	
}
