// Stand-in for the Umeng share SDK's logger (com.umeng.socialize.utils.Log), which cannot be had
// here: writes through android.util.Log (a null message is written as "null").
package com.umeng.socialize.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(String.valueOf(tag), String.valueOf(msg));
	}
}
