package com.norratro.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A button of the SNS footer or its menu. It holds the URL it opens and its four images, and
 * remembers whether it shows pressed and whether it is highlighted (the selected button). A
 * pressed image keeps the highlight, so a highlighted button returns to it when the touch leaves.
 */
public class FooterButton extends ImageView {
	
	private String mUrl;
	
	private Drawable mImgReleased;
	private Drawable mImgPressed;
	private Drawable mImgHighlight;
	private Drawable mImgOpenedPressed;
	
	private boolean mStatePressed;
	private boolean mStateHighlight;
	
	public FooterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public void setImgReleased(Drawable img) {
		mImgReleased = img;
	}
	
	public void setImgPressed(Drawable img) {
		mImgPressed = img;
	}
	
	public void setImgHighlight(Drawable img) {
		mImgHighlight = img;
	}
	
	public void setImgOpenedPressed(Drawable img) {
		mImgOpenedPressed = img;
	}
	
	public boolean isStatePressed() {
		return mStatePressed;
	}
	
	public boolean isStateHighlight() {
		return mStateHighlight;
	}
	
	public void changeImgReleased() {
		mStatePressed = false;
		mStateHighlight = false;
		setImageDrawable(mImgReleased);
	}
	
	public void changeImgPressed() {
		mStatePressed = true;
		setImageDrawable(mImgPressed);
	}
	
	public void changeImgHighlight() {
		mStatePressed = false;
		mStateHighlight = true;
		setImageDrawable(mImgHighlight);
	}
	
	/** The pressed image of button 05 while its menu is open. */
	public void changeImgOpendPressed() {
		mStatePressed = true;
		setImageDrawable(mImgOpenedPressed);
	}
}
