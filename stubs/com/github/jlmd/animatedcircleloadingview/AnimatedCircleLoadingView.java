package com.github.jlmd.animatedcircleloadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AnimatedCircleLoadingView library, which Maven Central does not serve: draws a
 * ring filled to the last percent given, in green once stopOk() was called.
 */
public class AnimatedCircleLoadingView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int percent;
	private boolean finished;

	public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void startDeterminate() {
		percent = 0;
		finished = false;
		postInvalidate();
	}

	public void setPercent(int percent) {
		this.percent = percent;
		postInvalidate();
	}

	/** Fills the rest of the ring, in green. Like any animation, it starts on the UI thread. */
	public void stopOk() {
		finished = true;
		ValueAnimator fill = ValueAnimator.ofInt(percent, 100);
		fill.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercent((Integer) animation.getAnimatedValue());
			}
		});
		fill.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(bounds, 0, 360, false, paint);
		paint.setColor(finished ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x15, 0x65, 0xC0));
		canvas.drawArc(bounds, -90, 360 * Math.min(percent, 100) / 100f, false, paint);
	}

}
