/*
 * Keeps a date selection in step with a list as the user scrolls it. dateIndices gives, for each
 * item position, the index of its date. When the first visible item moves into a different date,
 * selectDate marks that date in the adapter and smooth-scrolls the date view to it. A tap in the
 * adapter sets dateTapped, which mutes this tracking until the user next starts a drag.
 */
package se.jalrerex.climendo.helper;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import se.jalrerex.climendo.adapter.QuickGlimpseAdapter;

public class DateHeaderScrollListener extends RecyclerView.OnScrollListener {

	/**
	 * This holds the last first-visible position acted on, so many scroll events within one item
	 * lead to at most one check.
	 */
	private int lastFirstPosition = -1;
	private int lastDateIndex = -1;

	private QuickGlimpseAdapter adapter;
	private List<Integer> dateIndices;
	private LinearLayoutManager layoutManager;
	private DailyRecyclerView recyclerView;

	private boolean dateTapped = false;
	private boolean dateChanges = false;

	public DateHeaderScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public DateHeaderScrollListener(LinearLayoutManager layoutManager, QuickGlimpseAdapter adapter, DailyRecyclerView recyclerView) {
		this(layoutManager);
		this.adapter = adapter;
		this.adapter.setSelectionObserver(new QuickGlimpseAdapter.SelectionObserver() {
			@Override
			public void onSelectionChanged(View view, int position) {
				dateTapped = true;
			}
		});

		this.recyclerView = recyclerView;
	}

	public void setDateIndices(List<Integer> dateIndices) {
		this.dateIndices = dateIndices;

		if (this.dateIndices != null && this.dateIndices.size() > 0) {

			// dateChanges is true when the first two items belong to different dates; the
			// down-scroll case at position 1 uses it.
			if (this.dateIndices.get(0).intValue() == this.dateIndices.get(1).intValue()) {
				this.dateChanges = false;
			} else {
				this.dateChanges = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);

		if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {  // user started dragging the list
			dateTapped = false;
		}

	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		if (dateTapped) {
			return;
		}

		int totalItemCount = layoutManager.getItemCount();
		int lastPosition = layoutManager.findLastVisibleItemPosition();
		int firstPosition = layoutManager.findFirstVisibleItemPosition();

		if (firstPosition != lastFirstPosition && firstPosition != -1) {
			lastFirstPosition = firstPosition;

			if (dateIndices.size() <= firstPosition) {
				return;
			}

			// When scrolling down, the item after the first visible one decides. For example, with
			// [0,0,0,1,1] and first position 2, next is 3, whose date 1 differs from 0, so date 1
			// is selected. At the list's end, next is clamped to the last item.
			if (dy > 0) { //check for scroll down
				int dateIndex = dateIndices.get(firstPosition);
				int next = firstPosition + 1;

				if (next >= dateIndices.size()) {
					next = dateIndices.size() - 1;
				}

				dateIndex = dateIndices.get(next);

				if (dateIndex != dateIndices.get(firstPosition)) {
					selectDate(dateIndex);
				} else if (firstPosition == 1 && this.dateChanges) {
					selectDate(dateIndex);
				}
			}

			// When scrolling up, a date is selected where the first visible item starts it, that
			// is, where its index differs from the previous item's; at position 0, index 0 is
			// selected.
			if (dy < 0) {
				int dateIndex = dateIndices.get(firstPosition);

				if (firstPosition != 0) {
					int previousDateIndex = dateIndices.get(firstPosition - 1);

					if (dateIndex != previousDateIndex) {
						selectDate(dateIndex);
					}
				} else {
					selectDate(firstPosition);
				}
			}
		}
	}

	private void selectDate(final int index) {
		// Runs the adapter update and the scroll in a later main-thread message instead of inside
		// the scroll callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				adapter.setSelectedIndex(index);
				adapter.refresh();
				recyclerView.smoothScrollToPosition(index);
			}
		});
	}
}
