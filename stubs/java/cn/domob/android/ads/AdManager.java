/*
 * Declares only three ad error codes.
 */
package cn.domob.android.ads;

/**
 * Stand-in for the Domob ad SDK's AdManager: only the error codes that listeners receive.
 */
public class AdManager {

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
