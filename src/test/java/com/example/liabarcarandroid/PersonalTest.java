package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.clip.ClipImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Personal information: load, edit and save; the avatar and the document photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTest extends AppTestBase {

	/** Logs in and opens the profile from the side menu's header, as the user does. */
	private PersonalActivity openPersonal() {
		MainActivity main = startMain();
		login(MOBILE, PASSWORD);
		main.findViewById(R.id.left_top_relative).performClick();
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		return personal;
	}

	/** Taps a button of the photo menu that popped up: head_photo_btn (camera) or head_native_btn (album). */
	private static IntentForResult choose(Activity activity, int button) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(button).performClick();
		assertTrue(!menu.isShowing());
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static File picture(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Two fingers at (x - span / 2, y) and (x + span / 2, y), moving from one span to the other. */
	private static void pinch(View v, float x, float y, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
		for (int i = 0; i <= 10; i++) {
			float s = (from + (to - from) * i / 10) / 2;
			v.dispatchTouchEvent(fingers(t, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE, x, y, s));
		}
		v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | 1 << 8, x, y, to / 2));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - to / 2, y, 0));
	}

	private static MotionEvent fingers(long t, int action, float x, float y, float s) {
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
		a.x = x - s;
		b.x = x + s;
		a.y = b.y = y;
		return MotionEvent.obtain(t, t, action, 2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { a, b }, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void waitForToast(final String text) {
		settleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void personalInfo_loadsEditsAndSaves() throws Exception {
		PersonalActivity personal = openPersonal();
		assertEquals(MOBILE, text(personal, R.id.personal_mobile_tv));
		assertEquals("张三", text(personal, R.id.personal_name_et));
		assertEquals("小猎", text(personal, R.id.personal_nick_et));
		personal.findViewById(R.id.positive_btn).performClick();
		assertNull("verified documents cannot be changed", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		type(personal, R.id.personal_nick_et, "大猎");
		personal.findViewById(R.id.personal_save_btn).performClick();
		settle();
		assertEquals(personal.getString(R.string.personal_save_success_title), ShadowToast.getTextOfLatestToast());
		assertTrue(personal.isFinishing());
		assertEquals("大猎", server.user(MOBILE).getString("name"));
		assertEquals("大猎", text(MainActivity.instance, R.id.left_name_tv));
		Cursor c = JalvaRelApplication.gAppContext.getmDBHelper().querySql("select nick, name from user_info where isLogin='0'");
		assertTrue(c.moveToFirst());
		assertEquals("大猎", c.getString(0));
		assertEquals("张三", c.getString(1));
		c.close();
	}

	@Test
	public void avatar_fromTheAlbumClippedUploadedAndShown() throws Exception {
		PersonalActivity personal = openPersonal();
		personal.findViewById(R.id.personal_head_iv).performClick();
		IntentForResult pick = choose(personal, R.id.head_native_btn);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File photo = picture(new File(personal.getCacheDir(), "album.png"), 300, 200);
		shadowOf(personal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		IntentForResult clip = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(ClipImageActivity.class.getName(), clip.intent.getComponent().getClassName());
		ClipImageActivity clipper = Robolectric.buildActivity(ClipImageActivity.class, clip.intent).setup().get();
		clipper.findViewById(R.id.okBtn).performClick();
		assertTrue(clipper.isFinishing());
		shadowOf(personal).receiveResult(clip.intent, shadowOf(clipper).getResultCode(), shadowOf(clipper).getResultIntent());
		waitForToast(personal.getString(R.string.add_relative_upload_success_title));

		String url = JalvaRelApplication.gAppContext.imgUrl;
		assertEquals(server.baseUrl() + server.user(MOBILE).getString("imgUrl"), url);
		byte[] stored = server.file(url);
		Bitmap square = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		Bitmap shown = ((BitmapDrawable) ((ImageView) personal.findViewById(R.id.personal_head_iv)).getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		Cursor c = JalvaRelApplication.gAppContext.getmDBHelper().querySql("select imgUrl from user_info where isLogin='0'");
		assertTrue(c.moveToFirst());
		assertEquals(url, c.getString(0));
		c.close();
	}

	@Test
	public void documents_photographedUploadedRetriedAndSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.user(MOBILE).put("type", 1); // the real-name check was refused: the documents may be changed
		PersonalActivity personal = openPersonal();

		personal.findViewById(R.id.positive_btn).performClick();
		IntentForResult camera = choose(personal, R.id.head_photo_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), 640, 400);
		shadowOf(personal).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitForToast(personal.getString(R.string.personal_upload_success_title));

		personal.findViewById(R.id.opposite_btn).performClick();
		camera = choose(personal, R.id.head_photo_btn);
		String base = server.baseUrl();
		System.setProperty("liabar.base.url", "http://127.0.0.1:1/app/");
		shadowOf(personal).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitForToast(personal.getString(R.string.personal_upload_failure_title));
		View retry = personal.findViewById(R.id.psersonal_oFailure_btn);
		assertEquals(View.VISIBLE, retry.getVisibility());
		System.setProperty("liabar.base.url", base);
		ShadowToast.reset();
		retry.performClick();
		waitForToast(personal.getString(R.string.personal_upload_success_title));
		assertEquals(View.GONE, retry.getVisibility());

		personal.findViewById(R.id.personal_save_btn).performClick();
		settle();
		assertEquals(personal.getString(R.string.personal_save_success_title), ShadowToast.getTextOfLatestToast());
		String front = server.user(MOBILE).getString("frontPic"), back = server.user(MOBILE).getString("backPic");
		assertTrue(front, front.startsWith("files/pic_"));
		assertTrue(back, back.startsWith("files/pic_") && !back.equals(front));
		assertEquals(640, BitmapFactory.decodeByteArray(server.file(front), 0, server.file(front).length).getWidth());
		assertEquals("documents complete: under review", 2, server.user(MOBILE).getInt("type"));

		// the saved front photo opens full screen, loaded from the server, and a tap closes it
		personal.finish();
		personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		settle();
		personal.findViewById(R.id.personal_positive_iv).performClick();
		Intent preview = shadowOf(personal).getNextStartedActivity();
		ImagePreviewActivity image = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
		settle();
		ImageView photo = image.findViewById(R.id.image);
		assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// zoomed in at one point and back out at another, the photo is shown as it was
		Matrix fit = new Matrix(photo.getImageMatrix());
		pinch(photo, 160, 100, 180, 300);
		assertTrue(!fit.equals(photo.getImageMatrix()));
		pinch(photo, 160, 300, 300, 180);
		pinch(photo, 160, 300, 300, 180);
		assertEquals(fit, photo.getImageMatrix());
		photo.performClick();
		assertTrue(image.isFinishing());
	}
}
