/*
 * Backs a fragment pager with a caller-supplied list of gossip fragments, on top of a state pager
 * base that tracks registered fragments.
 */
package com.fendara.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.ArrayList;

public class ListGossipAdapter extends SmartFragmentStatePagerAdapter {
	private ArrayList<Fragment> listGossip = new ArrayList<>();
	private FragmentManager fragmentManager;
	private View container;

	public ListGossipAdapter(FragmentManager fm, View container, ArrayList<Fragment> listGossip) {
		super(fm);
		this.listGossip = listGossip;
		fragmentManager = fm;
		this.container = container;
	}
	
	// Always recreate pages when the data set changes
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every page makes the pager drop and re-create all pages on
		// each notifyDataSetChanged.
		return POSITION_NONE;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		if (listGossip != null && listGossip.size() > 0) {
			count = listGossip.size();
		}
		return count;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Prefers a fragment already registered for this position, then one the FragmentManager
		// still holds for this container, and only then the list entry.
		Fragment listgossipFragment = getRegisteredFragment(position);
		if (listgossipFragment == null)
		{
			listgossipFragment = getActiveFragment(fragmentManager, container, position);
		}
		if (listgossipFragment == null)
		{
			listgossipFragment = listGossip.get(position);
		}
		return listgossipFragment;
	}
}
