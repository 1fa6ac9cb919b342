/*
 * A linear layout manager whose smooth scrolls snap the target item to the start and, while the
 * offset is enabled, stop it offset - 4 pixels below the top. The inner scroller reads the offset
 * fields at scroll time, so setOffset and setOffsetEnabled take effect on the next scroll.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

public class PeriodViewLayoutManager extends LinearLayoutManager {

	private RecyclerView.SmoothScroller scroller;
	private Context context;
	private int offset;
	private boolean offsetEnabled = true;

	public PeriodViewLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		this.context = context;
		this.scroller = new PeriodSmoothScroller(this.context, this);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setOffsetEnabled(boolean offsetEnabled) {
		this.offsetEnabled = offsetEnabled;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recycler, RecyclerView.State state, int position) {
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}

	private class PeriodSmoothScroller extends LinearSmoothScroller {

		private PointF vector = new PointF(0, 0);

		private LinearLayoutManager layoutManager;

		public PeriodSmoothScroller(Context context, LinearLayoutManager layoutManager) {
			super(context);
			this.layoutManager = layoutManager;
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			// Only the direction is set: -1 if the target is before the first completely visible
			// item, otherwise 1. When no item is completely visible, first is -1 and every target
			// counts as ahead. The same PointF is reused on each call.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			float value;
			if (targetPosition < first) {
				value = -1;
			} else {
				value = 1;
			}

			if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
				vector.set(value, 0f);
			} else {
				vector.set(0f, value);
			}

			return vector;
		}

		@Override
		protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
			// At 400 dpi this is 0.125 ms per pixel.
			return 50f / displayMetrics.densityDpi;
		}

		@Override
		public int calculateDyToMakeVisible(View view, int snapPreference) {
			if (offsetEnabled) {
				// For example, with offset 100 the item's top ends 96 px below the list's top
				// instead of at it.
				return super.calculateDyToMakeVisible(view, snapPreference) + offset - 4;
			} else {
				return super.calculateDyToMakeVisible(view, snapPreference);
			}
		}

		@Override
		protected int getVerticalSnapPreference() {
			return LinearSmoothScroller.SNAP_TO_START;
		}
	}
}
