/*
 * A linear layout manager, horizontal by default, whose smooth scrolls end with the target item
 * centred in the list and move at a fixed time per pixel. Each manager creates one scroller and
 * reuses it for every smoothScrollToPosition call.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class DailyViewLayoutManager extends LinearLayoutManager {

	private RecyclerView.SmoothScroller scroller;

	public DailyViewLayoutManager(Context context) {
		super(context, LinearLayoutManager.HORIZONTAL, false);
		scroller = new CenteringSmoothScroller(context);
	}

	public DailyViewLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		scroller = new CenteringSmoothScroller(context);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recycler, RecyclerView.State state, int position) {
		// The same scroller is re-targeted each time, and starting it again replaces any smooth
		// scroll that is still running.
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}

	private class CenteringSmoothScroller extends LinearSmoothScroller {

		public CenteringSmoothScroller(Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			return DailyViewLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
			// This is milliseconds per pixel: at 400 dpi it is 0.5 ms, so a 1000 px scroll takes
			// about 500 ms.
			return 200f / displayMetrics.densityDpi;
		}

		@Override
		public int calculateDxToMakeVisible(View view, int snapPreference) {
			int listWidth = 0;
			// The width stays 0 when the scroller has no layout manager, which leaves only the
			// half-width correction. For example, with a 1080 px list and a 200 px item the shift
			// is 540 - 100 = 440, so the item's left edge lands 440 px in and its centre at 540.
			RecyclerView.LayoutManager layoutManager = getLayoutManager();

			if (layoutManager != null) {
				listWidth = layoutManager.getWidth();
			}

			// Moves the item's centre, not its left edge, to the list's centre.
			return super.calculateDxToMakeVisible(view, snapPreference) + (listWidth / 2) - (view.getWidth() / 2);
		}

		@Override
		protected int getHorizontalSnapPreference() {
			// Makes the base dx align the item's start edge with the list's start, which the
			// centring shift builds on.
			return LinearSmoothScroller.SNAP_TO_START;
		}
	}
}
