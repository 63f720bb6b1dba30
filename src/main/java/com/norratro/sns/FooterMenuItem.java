package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * One button of the footer menu: the URL it opens (may be empty) and its images.
 */
public class FooterMenuItem {
	
	private final String mUrl;
	private final Drawable mImgReleased;
	private final Drawable mImgPressed;
	
	public FooterMenuItem(String url, Drawable imgReleased, Drawable imgPressed) {
		mUrl = url;
		mImgReleased = imgReleased;
		mImgPressed = imgPressed;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Drawable getImgReleased() {
		return mImgReleased;
	}
	
	public Drawable getImgPressed() {
		return mImgPressed;
	}
}
