/*
 * Builds a two-page statistics pager with the historical page at position 0 and the accuracy page
 * at position 1. It also keeps a position-indexed map of the fragments the pager currently has
 * attached. instantiateItem adds entries to that map and destroyItem removes them, so getFragment
 * reaches only pages that are currently live.
 */
package se.jalrerex.climendo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import se.jalrerex.climendo.controller.AccuracyFragment;
import se.jalrerex.climendo.controller.HistoricalFragment;
import se.jalrerex.climendo_basic.R;

public class StatisticsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fixed page count. It must match the cases handled in getItem and getPageTitle.
     */
    private final int pageCount = 2;
    private Context context;
    /**
     * Holds only attached pages, keyed by pager position. Entries appear in instantiateItem and
     * vanish in destroyItem.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public StatisticsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return HistoricalFragment.newInstance();
            case 1:
                return AccuracyFragment.newInstance();
        }
        // Any position other than 0 or 1 falls back to a new historical page, so a caller never
        // receives null.
        return HistoricalFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position)
        {
            case 0:
                return context.getString(R.string.historical);
            case 1:
                return context.getString(R.string.accuracy);
        }
        // Same fallback as getItem, so an unexpected position still gets the historical title.
        return context.getString(R.string.historical);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment the state adapter created or restored for this position, so
        // getFragment can find it later.
        fragments.put(position, fragment);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the entry before the superclass detaches the fragment, so the map never points
        // at a destroyed page.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose page has not been instantiated yet or has already been
     * destroyed.
     */
    public Fragment getFragment(int key) {
        return fragments.get(key);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
