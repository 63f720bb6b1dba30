package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * One of the four URL buttons of the footer as the platform sends it: its URL, its 1-based
 * position in the footer and its images.
 */
public class FooterResItem {
	
	private final String mUrl;
	private final int mPosition;
	private final Drawable mImgReleased;
	private final Drawable mImgPressed;
	private final Drawable mImgHighlight;
	
	public FooterResItem(String url, int position, Drawable imgReleased, Drawable imgPressed, Drawable imgHighlight) {
		mUrl = url;
		mPosition = position;
		mImgReleased = imgReleased;
		mImgPressed = imgPressed;
		mImgHighlight = imgHighlight;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public Drawable getImgReleased() {
		return mImgReleased;
	}
	
	public Drawable getImgPressed() {
		return mImgPressed;
	}
	
	public Drawable getImgHighlight() {
		return mImgHighlight;
	}
}
