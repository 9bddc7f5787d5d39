/*
 * Holds one sponsor banner: its drawable image and image URL, the URL to open on tap, a name,
 * display order and time, and view and click counters. The constructor sets only the id, image,
 * image URL, name and navigation URL; the four int fields start at 0 until their setters or the
 * increment methods change them. The increment methods add one with plain int arithmetic, so a
 * counter at Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
 */
package com.zenvevia.amp.lib.sponsor;

import android.graphics.drawable.Drawable;

public class BannerItem {
	private int id;
	private String navigateUrl;
	private Drawable bannerImage;
	private String imageUrl;
	private String name;
	private int displayOrder;
	private int displayTime;
	private int viewCount;
	private int clickCount;
	
	//constructors
	public BannerItem(int id, Drawable bannerImage, String imageUrl, String name, String navigateUrl)
	{
		this.id = id;
		this.bannerImage = bannerImage;
		this.imageUrl = imageUrl;
		this.name = name;
		this.navigateUrl = navigateUrl;
	}
	
	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}
	/**
	 * @return the navigateUrl
	 */
	public String getNavigateUrl()
	{
		return navigateUrl;
	}
	/**
	 * @param navigateUrl the navigateUrl to set
	 */
	public void setNavigateUrl(String navigateUrl)
	{
		this.navigateUrl = navigateUrl;
	}
	/**
	 * @return the bannerImage
	 */
	public Drawable getBannerImage()
	{
		return bannerImage;
	}
	/**
	 * @param bannerImage the bannerImage to set
	 */
	public void setBannerImage(Drawable bannerImage)
	{
		this.bannerImage = bannerImage;
	}
	/**
	 * @return the imageUrl
	 */
	public String getImageUrl()
	{
		return imageUrl;
	}
	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public void setViewCount(int viewCount)
	{
		this.viewCount = viewCount;
	}

	public int getViewCount()
	{
		return viewCount;
	}
	
	public void incrementViewCount()
	{
		// Not synchronized; two threads incrementing at once can lose a count.
		this.viewCount += 1;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public int getClickCount() {
		return clickCount;
	}
	
	
	public void incrementClickCount() {
		this.clickCount += 1;
	}
	
}
