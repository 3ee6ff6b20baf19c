// Stand-in for the JPush SDK (cn.jpush.android.api), which cannot be had here.
// Keeps the alias the app sets (answering code 0 on the main thread) and whether push is
// stopped (isPushStopped). Test hooks: getAlias() and deliverMessage(Context, String, String),
// which sends the app the custom-message broadcast the real SDK would send.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static volatile String alias = null;
	private static volatile boolean stopped = false;

	/** Keeps the alias (tags are not kept) and answers code 0 on the main thread. */
	public static void setAliasAndTags(Context context, final String newAlias,
			final Set<String> newTags, final TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.gotResult(0, newAlias, newTags);
				}
			});
		}
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	// ---- for tests ----

	/** The alias last set by the app (null if never set, "" once cleared). */
	public static String getAlias() {
		return alias;
	}

	/**
	 * Delivers a custom message as JPush does: the broadcast ACTION_MESSAGE_RECEIVED with
	 * EXTRA_MESSAGE (and EXTRA_EXTRA when not null), to the app's own package.
	 */
	public static void deliverMessage(Context ctx, String message, String extras) {
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.addCategory(ctx.getPackageName());
		intent.setPackage(ctx.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		if (extras != null) {
			intent.putExtra(EXTRA_EXTRA, extras);
		}
		ctx.sendBroadcast(intent);
	}
}
