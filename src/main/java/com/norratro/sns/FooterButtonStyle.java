/*
 * Holds the four images of footer button 05 as one unchanging value, which SNSDataManager builds
 * from the button05 object of the footer data.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * The images of footer button 05, which opens and closes the footer menu.
 */
public class FooterButtonStyle {
	
	private final Drawable mImgReleased;
	private final Drawable mImgPressed;
	private final Drawable mImgHighlight;
	/**
	 * Shown in place of the pressed image while the footer menu is open.
	 */
	private final Drawable mImgOpenedPressed;
	
	public FooterButtonStyle(Drawable imgReleased, Drawable imgPressed, Drawable imgHighlight, Drawable imgOpenedPressed) {
		mImgReleased = imgReleased;
		mImgPressed = imgPressed;
		mImgHighlight = imgHighlight;
		mImgOpenedPressed = imgOpenedPressed;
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
	
	public Drawable getImgOpenedPressed() {
		return mImgOpenedPressed;
	}
}
