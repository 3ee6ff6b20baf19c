// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase), which cannot be had here:
// a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** The request kind (5 = pay). */
	public abstract int getType();
}
