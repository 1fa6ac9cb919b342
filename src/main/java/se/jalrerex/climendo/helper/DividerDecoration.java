/*
 * Draws a divider under each visible list row except header, ad and main comparison rows.
 * onDrawOver walks the attached children and, for each row that shouldDrawDivider accepts, places
 * the drawable below the row's bottom edge at its intrinsic height. The divider spans from the
 * left padding plus leftInset to the right padding.
 */
package se.jalrerex.climendo.helper;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import se.jalrerex.climendo.adapter.ComparisonAdapter;
import se.jalrerex.climendo.adapter.ForecastAdapter;
import se.jalrerex.climendo.adapter.HourlyAdapter;
import se.jalrerex.climendo.adapter.MenuAdapter;
import se.jalrerex.climendo.adapter.SearchAdapter;
import se.jalrerex.climendo.ads.AdMobContainer;

public class DividerDecoration extends RecyclerView.ItemDecoration {

	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	private Drawable divider;
	private int leftInset = 0;

	public DividerDecoration(Drawable divider, int leftInset) {
		this.divider = divider;
		this.leftInset = leftInset;
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// For example, padding 16 and inset 72 put the divider's left edge at 88, indenting it
		// while the right edge stays at the padding.
		int left = parent.getPaddingLeft() + this.leftInset;
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			if (shouldDrawDivider(child, parent)) {
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// Adding the bottom margin and the current vertical translation keeps the divider
				// under the row and lets it follow the row while it is animated.
				int top = child.getBottom() + params.bottomMargin +
						Math.round(ViewCompat.getTranslationY(child));
				int bottom = top + divider.getIntrinsicHeight();

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}

	public boolean shouldDrawDivider(View child, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

		boolean drawDivider = true;

		// The check is by view holder type, so any holder type not listed here gets a divider.
		if (holder instanceof ForecastAdapter.HeaderViewHolder ||
				holder instanceof HourlyAdapter.HeaderViewHolder ||
				holder instanceof MenuAdapter.HeaderViewHolder ||
				holder instanceof SearchAdapter.HeaderHolder ||
				holder instanceof ForecastAdapter.AdHeaderViewHolder ||
				holder instanceof AdMobContainer.AdHeaderRowViewHolder ||
				holder instanceof ComparisonAdapter.MainComparisonHolder
			) {
			drawDivider = false;
		}

		return drawDivider;
	}
}
