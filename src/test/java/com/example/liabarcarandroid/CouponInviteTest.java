package com.example.liabarcarandroid;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.umeng.socialize.ShareAction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Coupons (the list, redeeming an invite code) and inviting friends (the invite code, sharing). */
public class CouponInviteTest extends AppTestBase {
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void logIn() {
		startMain();
		login(MOBILE, PASSWORD);
	}

	@Test
	public void couponListGreysExpiredOnes() {
		long end = System.currentTimeMillis() - DAY;
		server.giveCoupon(MOBILE, end - 30 * DAY, end);
		CouponeActivity coupons = Robolectric.buildActivity(CouponeActivity.class).setup().get();
		settle();
		ListView list = (ListView) coupons.findViewById(R.id.couponexList);
		assertEquals(6, list.getAdapter().getCount()); // header, 3 valid + 1 expired, footer
		View valid = list.getAdapter().getView(1, null, list);
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(today, text(valid, R.id.list_time1));
		View expired = list.getAdapter().getView(4, null, list);
		assertEquals("一" + new SimpleDateFormat("yyyy/MM/dd").format(new Date(end)), text(expired, R.id.time2b));
		// scrolling hands back rows of the other kind
		assertEquals(today, text(list.getAdapter().getView(1, expired, list), R.id.list_time1));
		assertEquals(text(expired, R.id.time2b), text(list.getAdapter().getView(4, valid, list), R.id.time2b));
	}

	@Test
	public void redeemAnInviteCode() throws Exception {
		register("13900000001", "654321"); // a friend joins
		JSONObject friend = server.user("13900000001");
		CouponeActivity coupons = Robolectric.buildActivity(CouponeActivity.class).setup().get();
		settle();
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.coupeones_input).getVisibility());

		String[][] answers = {{"", coupons.getString(R.string.coupones_failure_ts)}, {"NOPE", coupons.getString(R.string.coupones_f_ts)},
				{"LB1380", coupons.getString(R.string.coupones_f_ts)}, {friend.getString("inviteCode"), coupons.getString(R.string.coupones_success_ts)}};
		for (String[] a : answers) {
			type(coupons, R.id.coupone_ett, a[0]);
			coupons.findViewById(R.id.coupones_swapping).performClick();
			settle();
			assertEquals(a[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(View.GONE, coupons.findViewById(R.id.coupeones_input).getVisibility());
		assertEquals(View.GONE, coupons.findViewById(R.id.coupones_swapping).getVisibility());
		assertEquals(friend.getString("userId"), server.user(MOBILE).getString("inviterId"));

		login(MOBILE, PASSWORD); // with an inviter now, the code box stays hidden
		coupons = Robolectric.buildActivity(CouponeActivity.class).setup().get();
		assertEquals(View.GONE, coupons.findViewById(R.id.coupeones_input).getVisibility());
	}

	@Test
	public void inviteCodeAndShare() throws Exception {
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		assertEquals("LB1380", text(invite.getWindow().getDecorView(), R.id.Invitation));

		invite.findViewById(R.id.share_wxfriend_btn).performClick();
		settle();
		assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
		assertEquals(server.baseUrl() + "share/invite.html?code=LB1380", ShareAction.lastShare.getTargetUrl());
		assertEquals("一元租车，就这么便宜！", ShareAction.lastShare.getText());
		invite.findViewById(R.id.share_qqzone_btn).performClick();
		settle();
		List<JSONObject> shares = server.shares();
		assertEquals(2, shares.size());
		assertEquals(2, shares.get(0).getInt("type"));
		assertEquals(1, shares.get(1).getInt("type"));
		assertEquals(server.user(MOBILE).getString("userId"), shares.get(0).getString("userId"));
	}
}
