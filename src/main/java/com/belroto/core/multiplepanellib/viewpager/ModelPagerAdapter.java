/*
 * Adapts a PagerModelManager's parallel fragment and title lists for a ViewPager: the page count
 * and each page come from the fragment list, and each title comes from the same index in the title
 * list.
 */
package com.belroto.core.multiplepanellib.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Shows the pages of a PagerModelManager, with their titles for a tab strip.
 */
public class ModelPagerAdapter extends FragmentPagerAdapter {
    private final PagerModelManager manager;

    public ModelPagerAdapter(FragmentManager fragmentManager, PagerModelManager manager) {
        super(fragmentManager);
        this.manager = manager;
    }

    @Override
    public Fragment getItem(int position) {
        return manager.fragments.get(position);
    }

    @Override
    public int getCount() {
        return manager.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There may be fewer titles than fragments; a page without one gets an empty title instead
        // of an index error.
        return position < manager.titles.size() ? manager.titles.get(position) : "";
    }
}
