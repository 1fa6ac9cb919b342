/*
 * A recycler view subclass with no behaviour of its own; it only forwards the three standard
 * constructors, and the date header listener smooth-scrolls it to a selected date.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DailyRecyclerView extends RecyclerView {

	public DailyRecyclerView(Context context) {
		super(context);
	}

	public DailyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DailyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
