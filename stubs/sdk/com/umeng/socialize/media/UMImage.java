// Stand-in for the Umeng share SDK (com.umeng.socialize.media), which cannot be had here:
// an image (by URL) to share; it does not touch the Context (the app makes it in field initializers).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String imageUrl;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
