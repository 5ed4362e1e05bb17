package com.fendara.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only pages instantiated and not yet destroyed; positions never instantiated read as
     * null.
     */
    protected SparseArray<Fragment> registeredFragments = new SparseArray<>();
    protected FragmentManager fragmentManager;

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds a tag such as "android:switcher:2131:0" for view id 2131 and index 0; lookups find
     * only fragments added under exactly this string.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped first, so getRegisteredFragment returns null for this page even if
        // the later steps throw.
        registeredFragments.remove(position);

        Fragment fragment = getActiveFragment(fragmentManager, container, position);
        if (fragment != null) {
            // Removal is committed in its own transaction, separate from the one the base class
            // uses for the page.
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        // An IllegalStateException from the base teardown is printed and swallowed, so paging
        // continues.
        try {
            super.destroyItem(container, position, object);
        }
        catch(IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null when the page is not registered.
        Fragment frag = null;
        try {
            frag = registeredFragments.get(position);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return frag;
    }

    public Fragment getActiveFragment(FragmentManager fragmentManager, View container, int viewPagerIndex) {
        String name = makeFragmentName(container.getId(), viewPagerIndex);
        return fragmentManager.findFragmentByTag(name);
    }

    public void deleteRegisteredFragments(int viewPagerIndex) {
        registeredFragments.remove(viewPagerIndex);
    }

    public void clearRegisteredFragments() {
        registeredFragments.clear();
        // Swaps in a fresh array after clearing, so callers holding the old field value keep an
        // empty map.
        registeredFragments = new SparseArray<>();
    }
}
