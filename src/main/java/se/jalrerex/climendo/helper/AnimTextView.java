/*
 * Shows an integer progress as a percentage label and can animate toward a target percentage.
 * setSmoothPercent passes the target to a SmoothHandler, which is created on first use and holds
 * this view only through a weak reference. As that handler's ISmoothTarget, the view is read and
 * written through getPercent and setPercent, which convert between a fraction and progress out of
 * max.
 */
package se.jalrerex.climendo.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import cn.dreamtobe.percentsmoothhandler.ISmoothTarget;
import cn.dreamtobe.percentsmoothhandler.SmoothHandler;

public class AnimTextView extends TextView implements ISmoothTarget {

	private int max = 100;
	private int progress;
	private SmoothHandler smoothHandler;

	public AnimTextView(Context context) {
		super(context);
	}

	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi (value = Build.VERSION_CODES.LOLLIPOP)
	public AnimTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setProgress(int progress) {

		if (smoothHandler != null) {
			// Once a handler exists, direct progress changes are also reported to it as a fraction
			// of max; for example, 30 of 100 becomes 0.3.
			smoothHandler.commitPercent((float) progress / getMax());
		}

		this.progress = progress;
		setText(String.valueOf(progress) + "%");
	}

	public int getProgress() {
		return progress;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public float getPercent() {
		return ((float) getProgress() / getMax());
	}

	@Override
	public void setPercent(float percent) {
		// Rounds up, so 0.423 with max 100 gives ceil(42.3) = 43, shown as 43%.
		setProgress((int) Math.ceil(percent * getMax()));
	}

	public void setSmoothPercent(float percent) {
		getSmoothHandler().loopSmooth(percent);
	}

	private SmoothHandler getSmoothHandler() {

		if (smoothHandler == null) {
			smoothHandler = new SmoothHandler(new WeakReference<ISmoothTarget>(this));
		}

		return smoothHandler;
	}
}
