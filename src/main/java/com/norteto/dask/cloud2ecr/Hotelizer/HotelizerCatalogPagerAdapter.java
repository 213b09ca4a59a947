/*
 * Supplies a ViewPager2 with exactly three pages, each a SimpleListFragment created from its
 * position index.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class HotelizerCatalogPagerAdapter extends FragmentStateAdapter {

    public HotelizerCatalogPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return SimpleListFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // The count is fixed, so createFragment only receives positions 0 to 2.
        return 3;
    }
}
