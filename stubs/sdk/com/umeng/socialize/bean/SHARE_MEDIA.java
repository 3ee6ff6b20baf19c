// Stand-in for the Umeng share SDK (com.umeng.socialize.bean), which cannot be had here:
// the platforms a share can go to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE
}
