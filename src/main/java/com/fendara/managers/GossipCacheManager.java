/*
 * Keeps gossip lists and one selected gossip in a shared in-memory instance so different screens
 * can reach the same data; setters replace the lists outright and both lookups search only
 * listGossip.
 */
package com.fendara.managers;

import android.text.TextUtils;

import com.fendara.models.Gossip;

import java.util.ArrayList;

public class GossipCacheManager {
	
	private static GossipCacheManager 		instance;
	private ArrayList<Gossip>				listGossip = new ArrayList<Gossip>();
	private ArrayList<Gossip>				listGossipChannels = new ArrayList<Gossip>();
	/**
	 * A single gossip set and read through setGossipItem and getGossipItem, independent of both
	 * lists.
	 */
	private Gossip 							gossipItem;

	
	
	public static GossipCacheManager getInstance() {
		if (instance == null) {
			instance = new GossipCacheManager();
		}
		return instance;
	}
	
	public  ArrayList<Gossip>	getListGossip()
	{
		return listGossip;
	}
	public void  setListGossip(ArrayList<Gossip> listGossip){
		this.listGossip = listGossip;
	}
	
	public  ArrayList<Gossip>	getListGossipChannels()
	{
		return listGossipChannels;
	}
	public void  setListGossipChannels(ArrayList<Gossip> listGossipCh){
		this.listGossipChannels = listGossipCh;
	}
	
	public Gossip getGossipByPosition(int position)
	{
		// Returns null when the list is null or position is at or past its size; a negative
		// position reaches get and throws IndexOutOfBoundsException.
		return listGossip!=null && listGossip.size()>position?listGossip.get(position):null;
		
	}
	/**
	 * A null or empty id gives null; otherwise a linear scan returns the first gossip with that
	 * object id, or null if none has it.
	 */
	public Gossip getGossipById(String gossipId)
	{
		if(TextUtils.isEmpty(gossipId))
			return null;
		else if(listGossip!=null && listGossip.size()>0)
		{
			for(Gossip item:listGossip)
			{
				if(item.getObjectId().equals(gossipId))
				{
					return item;
				}
			}
		}
		return null;
			
	}

	public Gossip getGossipItem() {
		return gossipItem;
	}

	public void setGossipItem(Gossip gossipItem) {
		this.gossipItem = gossipItem;
	}
	
}
