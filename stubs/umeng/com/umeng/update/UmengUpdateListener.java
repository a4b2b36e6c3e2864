/*
 * Stand-in: a plain stand-in for the umeng update service, which can't be had (see
 * UmengUpdateAgent).
 */
package com.umeng.update;

/**
 * Gets the answer of UmengUpdateAgent.update: status 0 update, 1 no update, 2 no Wi-Fi,
 * 3 time out. The stand-in only ever answers 1, with a null UpdateResponse.
 */
public interface UmengUpdateListener {
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
