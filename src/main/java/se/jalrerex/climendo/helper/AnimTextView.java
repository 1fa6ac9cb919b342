package se.jalrerex.climendo.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import b.a.a.a_2;
import b.a.a.b_2;

/**
 * Shows an integer progress as a percentage label. Progress is measured against max, which
 * defaults to 100.
 */
public class AnimTextView extends TextView implements a_2 {

	private int max = 100;
	private int progress;
	private b_2 smoothHandler;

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

		// The handler only hears about the change if a smooth call already created it. It receives
		// progress/max, so progress 50 with max 200 passes 0.25. With max 0 the float division
		// gives Infinity or NaN rather than throwing.
		if (smoothHandler != null) {
			smoothHandler.a((float) progress / getMax());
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
		// ceil rounds any fraction up, so 0.501 with max 100 becomes 51, not 50.
		setProgress((int) Math.ceil(percent * getMax()));
	}

	public void setSmoothPercent(float percent) {
		getSmoothHandler().b(percent);
	}

	private b_2 getSmoothHandler() {

		// Created lazily on the first smooth call. It holds this view only through a
		// WeakReference.
		if (smoothHandler == null) {
			smoothHandler = new b_2(new WeakReference<a_2>(this));
		}

		return smoothHandler;
	}
}
