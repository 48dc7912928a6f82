package com.belroto.core.multiplepanellib.viewpager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ViewPager: each fragment with its tab title.
 */
public class PagerModelManager {
    final List<Fragment> fragments = new ArrayList<>();
    final List<String> titles = new ArrayList<>();

    /** Adds the fragments and their titles, in order. */
    public void addCommonFragment(List<? extends Fragment> newFragments, List<String> newTitles) {
        fragments.addAll(newFragments);
        titles.addAll(newTitles);
    }
}
