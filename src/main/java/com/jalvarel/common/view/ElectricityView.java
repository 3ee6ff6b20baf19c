package com.jalvarel.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电量显示：电池外框和按电量比例填充的电芯。
 */
public class ElectricityView extends View {

	/** 电量 0..1 */
	private float value = 0;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ElectricityView(Context context) {
		super(context);
	}

	public ElectricityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElectricityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置电量(0..1) */
	public void setValue(double v) {
		if (v < 0) {
			v = 0;
		} else if (v > 1) {
			v = 1;
		}
		value = (float) v;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		float stroke = Math.max(2, h / 12f);
		float capW = Math.max(3, w / 16f);
		float bodyRight = w - capW;

		// 外框
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.parseColor("#888888"));
		canvas.drawRect(stroke / 2, stroke / 2, bodyRight - stroke / 2, h - stroke / 2, paint);
		// 正极
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bodyRight, h / 3f, w, h * 2 / 3f, paint);

		// 电芯
		float gap = stroke * 2;
		float fillRight = gap + (bodyRight - 2 * gap) * value;
		paint.setColor(value < 0.2f ? Color.parseColor("#ff4444") : Color.parseColor("#44bb44"));
		if (fillRight > gap) {
			canvas.drawRect(gap, gap, fillRight, h - gap, paint);
		}
	}
}
