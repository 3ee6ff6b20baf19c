// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase), which cannot be had here:
// WeChat's answer to a request (errCode 0 = done, -2 = cancelled by the user).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public int errCode;

	/** The kind of the request answered (5 = pay). */
	public abstract int getType();
}
