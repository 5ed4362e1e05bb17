/*
 * Holds one image entry of the media list: its path, thumbnail id, type and two selection flags,
 * plus optional name, title, date and uri. The adapter reads and changes the selection flags to
 * draw each grid cell and decide what a tap does. It can be passed between components as a
 * Parcelable, but only the path, type and the two flags are written. The thumbnail id, name,
 * title, date and uri are therefore absent in the copy rebuilt from a parcel.
 */
package com.alledex.common.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MediaPhoto implements Parcelable 
{
	public static final int TYPE_IMAGE = 0;
	
	private Date createdAt;
	private String pictureName;
	private String pictureURL;
	private String title;
	private long thumbnailId;
	private Uri uri;
	
	private int type;
	private boolean isSelected, isGridSelectable;
	
	/**
	 * New entries start unselected but selectable.
	 */
	public MediaPhoto(String image, long thumbnailId)
	{
		setType(TYPE_IMAGE);
		isSelected = false;
		isGridSelectable = true;
		pictureURL = image;
		this.thumbnailId = thumbnailId;
	}
	
	public long getThumbnailId()
	{
		return thumbnailId;
	}
	
	public String getTitle() {
		return title;
	}
	

	public Date getCreatedAt() {
		return createdAt;
	}
	
	public Uri getUri() 
	{
		return uri;
	}

	public void setUri(Uri uri) 
	{
		this.uri = uri;
	}
	
	public boolean isVideo()
	{
		return false;
	}
	
	public boolean isGridSelectable()
	{
		return this.isGridSelectable;
	}
	
	public String getPictureName() 
	{
		return pictureName;
	}

	public void setPictureName(String pictureName) 
	{
		this.pictureName = pictureName;
	}

	public void setGridSelectable(boolean isGridSelectable)
	{
		this.isGridSelectable = isGridSelectable;
	}
	
	public boolean isSelected()
	{
		return this.isSelected;
	}
	
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


	public String getPictureURL() {
		return pictureURL;
	}
	
	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(pictureURL);
		dest.writeInt(type);
		// Booleans travel as single bytes; the private Parcel constructor must read the four
		// values in exactly this order.
		dest.writeByte((byte) (isSelected ? 1 : 0));
		dest.writeByte((byte) (isGridSelectable ? 1 : 0));
		
	}
	
	public static final Parcelable.Creator<MediaPhoto> CREATOR
	= new Parcelable.Creator<MediaPhoto>() 
	{
		public MediaPhoto createFromParcel(Parcel in) 
		{
			return new MediaPhoto(in);
		}

		public MediaPhoto[] newArray(int size) 
		{
			return new MediaPhoto[size];
		}
	};
	
	
	private MediaPhoto(Parcel in)
	{
		pictureURL = in.readString();
		type = in.readInt();
		isSelected = in.readByte() != 0;    //isSelected == true if byte != 0
		isGridSelectable = in.readByte() != 0;
		
	}
}
