package com.jalvarel.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：下层为菜单(behind)，上层为内容(above)。
 * 打开菜单时内容右移(宽度 - behindOffset)，露出左侧菜单；点按露出的内容即收起。
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private FrameLayout mBehind;
	private FrameLayout mAbove;

	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable = null;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;

	private boolean mMenuShowing = false;

	// 手势
	private float mDownX, mDownY;
	private boolean mTracking = false;
	private final int mTouchSlop;
	private final int mMarginWidth;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);

		mBehind = new FrameLayout(context);
		// 收起时不可见但仍参与布局(菜单项视图始终存在，如消息图标)
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** 设置菜单视图 */
	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 设置内容视图 */
	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mBehind;
	}

	/** 只有左侧菜单 */
	public void setMode(int mode) {
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** 菜单打开后内容露出的宽度 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = offset;
		mBehind.setLayoutParams(lp);
		if (mMenuShowing) {
			requestLayout();
		}
	}

	/** 菜单不做渐变与视差滚动：以下三项不起作用 */
	public void setFadeDegree(float degree) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setBehindScrollScale(float scale) {
	}

	/** 0 边缘滑动打开, 1 全屏滑动打开, 2 不能滑动打开 */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** 打开菜单 */
	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(getOpenOffset());
		invalidate();
	}

	/** 收起菜单，显示内容 */
	public void showContent() {
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.INVISIBLE);
		invalidate();
	}

	private int getOpenOffset() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mMenuShowing) {
			mAbove.setTranslationX(getOpenOffset());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = false;
			// 菜单打开时，点按右侧露出的内容即收起菜单
			if (mMenuShowing && mDownX >= getOpenOffset()) {
				mTracking = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE
					&& (mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX < mMarginWidth)) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (dx > mTouchSlop * 2 && dx > Math.abs(dy)) {
					showMenu();
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTracking && ev.getAction() == MotionEvent.ACTION_UP) {
			mTracking = false;
			showContent();
			return true;
		}
		// 内容不处理的按下交到这里，之后的移动不再经过拦截：同样判断右滑打开菜单
		if (!mMenuShowing && mTouchModeAbove != TOUCHMODE_NONE
				&& (mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX < mMarginWidth)) {
			onInterceptTouchEvent(ev);
			return true;
		}
		return mTracking;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadowDrawable != null && mShadowWidth > 0) {
			int left = getOpenOffset();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
