/*
 * A web view that clears the disallow-intercept flag on every touch event it receives, before its
 * normal touch handling runs.
 */
package se.jalrerex.climendo.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Passing false lets ancestor views, such as a pager or scrolling container, intercept
		// later events of the gesture again, even if the flag had been set to block them.
		requestDisallowInterceptTouchEvent(false);

		return super.onTouchEvent(event);
	}
}
