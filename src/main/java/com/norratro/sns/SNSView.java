/*
 * Hosts a slide-in panel with a ticket bar, a bottom footer of five buttons and a pop-up grid
 * menu, and reports each user action to an EventListener. init builds the ticket bar at once, but
 * the footer and menu are only built once SNSDataManager reports loaded data. Their sizes are only
 * measured on the first window focus, so touch hit-testing depends on that having happened. Footer
 * open and close requests pass through a queue so that animations never overlap. Footer visibility
 * follows URL prefixes checked by checkFooterVisibleUrlPatterns.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;
import com.norratro.service.RegionManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Touch and click handlers all run on the UI thread, and delayed work is posted through
 * mUIHandler, so the fields below are only changed from that thread.
 */
public class SNSView extends RelativeLayout implements OnClickListener, noProguardInterface {
	
	/**
	 * Receives every user action and every animation start or end, so the host can load URLs or
	 * change its own state in step with the view.
	 */
	public interface EventListener {
		void onTicketStartClick();
		void onUpdateClick();
		void onFooterButtonClick(String url);
		void onFooterMenuItemClick(String url);
		void onSlideInStart(String url);
		void onSlideInEnd();
		void onSlideOutStart(String url);
		void onSlideOutEnd();
		void onFooterMenuOpenEnd();
		void onFooterMenuCloseStart();
		void onFooterMenuCloseEnd();
	}
	
	private EventListener mEventListener;
	
	private Activity mActivity;
	private Handler mUIHandler = new Handler();
	/**
	 * Set by init and cleared on the first window focus, so footer sizes are measured exactly
	 * once, after layout has given the views real sizes.
	 */
	private boolean mIsFirst = false;

	/**
	 * Flips to true after the first slide-out ends, which switches the start button to the restart
	 * drawable only once.
	 */
	private boolean isTicketStarted = false;
	/**
	 * True from an open or close animation's start until its end. footerPeek reads it so that a
	 * request that matches the footer's current visibility is skipped only when no animation is
	 * running.
	 */
	private boolean isFooterAnimation;
	
	private Animation mAnimViewSlideIn;
	private Animation mAnimViewSlideOut;
	private Animation mAnimFooterOpen;
	private Animation mAnimFooterClose;
	private Animation mAnimFooterMenuOpen;
	private Animation mAnimFooterMenuClose;
	
	private Button mTicketStartButton;
	private Button mUpdateButton;
	
	// footer
	private LinearLayout mFooter;
	private LinearLayout mFooterButtonArea;
	/**
	 * Measured width of one footer button, used to turn a touch x into a button index. It stays 0
	 * until getFooterViewSize runs.
	 */
	private int mFooterButtonWidth;
	private int mFooterMenuRowHeight;
	private int mFooterMenuButtonWidth;
	/**
	 * Button under the finger during the current footer gesture, so its image can be restored when
	 * the finger moves to another button or leaves the area.
	 */
	private FooterButton mLastPressedFooterButton;
	private FooterButton mLastPressedFooterMenuButton;
	/**
	 * Button whose page is currently selected. It keeps the highlight image until a different
	 * button or URL takes over.
	 */
	private FooterButton mLastSelectedFooterButton;
	/**
	 * Id of the fifth footer button, which toggles the footer menu instead of acting as a plain
	 * link.
	 */
	private static final int FOOTER_BUTTON05_RES_ID = GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05");
	private static final int FOOTER_MENU_COLUMN_NUM = 4;
	/**
	 * Filled by prepareFooter as buttons 01 to 04 and then button 05, so index 4 is always the
	 * menu toggle; prepareFooterMenu's close handler depends on that index.
	 */
	private List<FooterButton> mFooterButtonList;
	/**
	 * Used in list order to fill buttons 01 to 04, then sorted by URL length. From then on,
	 * lookups go through each item's position rather than its list index.
	 */
	private ArrayList<FooterResItem> mFooterResItemList;
	/**
	 * URL prefixes for which the footer should be shown. It starts with the two defaults and is
	 * extended with the data manager's URLs once data has loaded.
	 */
	private ArrayList<String> mFooterVisibleUrlPatterns;
	
	// footer, footer menu
	private LinearLayout mFooterMenuLayout;
	/**
	 * Menu buttons indexed [row][column]. Cells past the last item in the final row stay null.
	 */
	private FooterButton[][] mFooterMenuButtonArray;
	private View mFooterMenuDimBg;
	
	/**
	 * The two default URL prefixes for which the footer is shown, read once when the class loads.
	 */
	private static final String[] FOOTER_VISIBLE_URL_DEFAULT = {
		RegionManager.getInstance().getJacket(1),
		RegionManager.getInstance().getJacket(2)
	};
	
	// resource id
	private int mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer");
	private int mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu");
	private int mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row");
	private int mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button");
	private int mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button");
	private int mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button");
	private int mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button");
	private int mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg");
	
	/**
	 * URL handed to the slide start callbacks. It is reset to an empty string when each slide
	 * animation ends.
	 */
	private String mWillLoadUrl;
	
	private View mTicketTitle;
	
	public SNSView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean mIsInitialized = false;
	
	/**
	 * Runs only once per instance; later calls only log. The order matters: resource ids must be
	 * chosen by screen width before the layouts are inflated, and the footer and menu are built
	 * only after the data-load callback fires. Until then, footerOpen and footerMenuOpen do
	 * nothing because their animations are still null.
	 */
	public void init(Activity activity, EventListener eventListener, final ProgressBar progressBar, WebView webView) {
		RuntimeLog.d("init() mIsInitialized:" + mIsInitialized);
		
		if (!mIsInitialized) {
			mIsInitialized = true;
			
			mActivity = activity;
			
			mEventListener = eventListener;
			
			mIsFirst = true;
			
			// Must run before inflateLayout, which inflates whichever footer layout ids this step
			// chooses.
			setResourceByResolution();

			inflateLayout();
			
			prepareTicketBar();
			
			// Seeds the visible-URL prefixes with the defaults; onDataLoaded appends the loaded
			// URLs after them.
			mFooterVisibleUrlPatterns = new ArrayList<String>();
			for (int i = 0; i < FOOTER_VISIBLE_URL_DEFAULT.length; i++) {
				mFooterVisibleUrlPatterns.add(FOOTER_VISIBLE_URL_DEFAULT[i]);
				RuntimeLog.d("init() mFooterVisibleUrlPatterns.add() url:" + FOOTER_VISIBLE_URL_DEFAULT[i]);
			}
			
			// The supplied WebView goes at index 0 and fills its container, so it sits beneath any
			// siblings already in that layout.
			RelativeLayout webViewLayout = (RelativeLayout) mActivity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_web_view2"));
			webViewLayout.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			
			mTicketTitle = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
			mTicketTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					mTicketTitle.requestFocus();
				}
			});
			// Gives the title view focus, so no other view in the panel starts out focused.
			mTicketTitle.requestFocus();
			
			// Registered with the data manager, which calls it when its footer data is ready.
			// Building is skipped when the activity is already finishing.
			SNSDataManager.DataLoadListener dataLoadListener = new SNSDataManager.DataLoadListener() {
				
				@Override
				public void onDataLoaded() {
					
					if (!mActivity.isFinishing()) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								mUIHandler.post(new Runnable() {
									
									@Override
									public void run() {
										// Null, empty and null-entry URL lists are all tolerated;
										// only non-empty strings become prefixes.
										ArrayList<String> urls = SNSDataManager.getInstance(mActivity.getApplicationContext()).getFooterVisibleUrls();
										//フッター表示するurlを追加
										if (urls != null) {
											if (0 != urls.size()) {
												for (String url : urls) {
													if (url != null) {
														if (0 != url.length()) {
															mFooterVisibleUrlPatterns.add(url);
														}
													}
												}
											}
										}
										// Builds the footer, then the menu, then queues an open,
										// so the open animation already exists when footerOpen
										// checks for it.
										prepareFooter();
										prepareFooterMenu();
										footerOpen();
									}
								});
							}
						}).start();
					}
				}
			};
			SNSDataManager.getInstance(mActivity.getApplicationContext()).setDataLoadListener(dataLoadListener);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		RuntimeLog.d("onWindowFocusChanged() hasWindowFocus:" + hasWindowFocus);
		
		// Views have real sizes only after layout, so measurement waits for the first focus change
		// rather than running in init.
		if (mIsFirst) {
			mIsFirst = false;
			getFooterViewSize();
		}
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean returnValue = true;

		// Back on release closes an open footer menu and consumes the event; otherwise the event
		// goes through normal dispatch.
		if (KeyEvent.ACTION_UP == event.getAction()) {

			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK:
				if (mFooterMenuLayout.isShown()) {
					footerMenuClose();
					return returnValue;
				}
				break;

			default:
				break;
			}

		}
		returnValue = super.dispatchKeyEvent(event);

		return returnValue;
	}

	@Override
	public void onClick(View v) {
		// Disables the ticket buttons and the dim background for 500 ms so that repeated taps
		// cannot fire twice. The re-enable step is posted to the UI thread through mUIHandler.
		clickableViewsSetEnabled(false);
		if (v == mTicketStartButton) {
			RuntimeLog.d("onClick() mTicketStartButton");
			mEventListener.onTicketStartClick();
		} else if (v == mUpdateButton) {
			RuntimeLog.d("onClick() mUpdateButton");
			mEventListener.onUpdateClick();
		} else if (v == mFooterMenuDimBg) {
			RuntimeLog.d("onClick() mFooterMenuDimBg");
			footerMenuClose();
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mUIHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						clickableViewsSetEnabled(true);
					}
				}, 500);
			}
		}).start();
	}
	
	/**
	 * Does nothing until prepareTicketBar has loaded the animation. The view is made visible first
	 * so that the slide-in can be seen.
	 */
	public void viewSlideIn() {
		if (null != mAnimViewSlideIn) {
			RuntimeLog.d("viewSlideIn()");
			setVisibility(View.VISIBLE);
			this.startAnimation(mAnimViewSlideIn);
		}
	}
	
	public void viewSlideOut() {
		if (null != mAnimViewSlideOut) {
			RuntimeLog.d("viewSlideOut()");
			this.startAnimation(mAnimViewSlideOut);
		}
	}
	
	/**
	 * Same as viewSlideIn(), but stores the URL so the start listener can pass it to
	 * onSlideInStart.
	 */
	public void viewSlideIn(String url) {
		if (null != mAnimViewSlideIn) {
			RuntimeLog.d("viewSlideIn() url:" + url);
			mWillLoadUrl = url;
			setVisibility(View.VISIBLE);
			this.startAnimation(mAnimViewSlideIn);
		}
	}
	
	/**
	 * Stores the URL for onSlideOutStart. Unlike slide-in, the view stays visible until the
	 * animation ends.
	 */
	public void viewSlideOut(String url) {
		if (null != mAnimViewSlideOut) {
			RuntimeLog.d("viewSlideOut() url:" + url);
			mWillLoadUrl = url;
			this.startAnimation(mAnimViewSlideOut);
		}
	}
	
	/**
	 * isShown also needs every ancestor to be visible, so a hidden parent makes this slide in.
	 */
	public void switchView() {
		RuntimeLog.d("switchView()");
		if (isShown()) {
			viewSlideOut();
		} else {
			viewSlideIn();
		}
	}
	
	/** アニメーションの重複対策 */
	private static enum FooterState {
		/**
		 * Pending footer target states. The head entry is the one being animated.
		 */
		open,
		close
	}
	/**
	 * Only footerOffer adds entries, and only the footer animation end listeners remove a finished
	 * entry, so each animation clears its own request.
	 */
	private LinkedList<FooterState> mFooterQueue = new LinkedList<FooterState>();
	/**
	 * The head of the queue is the state whose animation is running or about to run. It stays in
	 * the queue until that animation ends, so an offer only starts work when the queue was empty.
	 * Later offers wait for the end listener to call footerPoll and footerPeek.
	 */
	private void footerOffer(FooterState state) {
		FooterState s = mFooterQueue.peek();
		if (null == s) {
			//空の時は入れて発動
			mFooterQueue.offer(state);
			footerPeek();
		} else {
			//入れるだけ
			mFooterQueue.offer(state);
		}
	}
	private void footerPoll() {
		//取り出し
		mFooterQueue.poll();
	}
	/**
	 * Collapses runs before acting. For example, if [close, open, close] remains after the
	 * finished entry is polled, the head is close and lastIndexOf gives 2, so two entries are
	 * polled and only [close] is left. If [close, open] remains, lastIndexOf is 0 and nothing is
	 * removed.
	 */
	private void footerPeek() {
		FooterState s = mFooterQueue.peek();
		if (null != s) {
			//最後の同じものにそろえる
			int removeNum = mFooterQueue.lastIndexOf(s);
			if (0 != removeNum) {
				for (int i = 0; i < removeNum; i++) {
					mFooterQueue.poll();
				}
			}
			//実行
			switch (s) {
			case open:
				// If the footer is already in the requested state and still, the request is
				// dropped and the next one is examined, so repeated opens do not replay the
				// animation.
				if (!isFooterAnimation && mFooter.isShown()) {
					footerPoll();
					footerPeek();
				} else {
					mFooter.startAnimation(mAnimFooterOpen);
				}
				break;
			case close:
				if (!isFooterAnimation && !mFooter.isShown()) {
					footerPoll();
					footerPeek();
				} else {
					mFooter.startAnimation(mAnimFooterClose);
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Has no effect before prepareFooter has found the footer and loaded its animation.
	 */
	public void footerOpen() {
		if (null != mFooter && null != mAnimFooterOpen) {
			RuntimeLog.d("footerOpen()");
			footerOffer(FooterState.open);
		}
	}
	
	public void footerClose() {
		if (null != mFooter && null != mAnimFooterClose) {
			RuntimeLog.d("footerClose()");
			footerOffer(FooterState.close);
		}
	}
	
	/**
	 * Only starts when the menu is hidden, so a second call during an open is ignored.
	 * footerMenuClose is the same in reverse.
	 */
	public void footerMenuOpen() {
		if (null != mFooterMenuLayout && !mFooterMenuLayout.isShown() && null != mAnimFooterMenuOpen) {
			RuntimeLog.d("footerMenuOpen()");
			mFooterMenuLayout.startAnimation(mAnimFooterMenuOpen);
		}
	}
	
	public void footerMenuClose() {
		if (null != mFooterMenuLayout && mFooterMenuLayout.isShown() && null != mAnimFooterMenuClose) {
			RuntimeLog.d("footerMenuClose()");
			mFooterMenuLayout.startAnimation(mAnimFooterMenuClose);
		}
	}
	
	/**
	 * Skips button 05 because its image follows the menu state instead of page selection.
	 */
	public void changeFooterImgReleasedAll() {
		RuntimeLog.d("changeFooterImgReleasedAll()");
		for (FooterButton fb : mFooterButtonList) {
			if (fb.getId() != FOOTER_BUTTON05_RES_ID) {
				fb.changeImgReleased();
			}
		}
	}
	
	/**
	 * Highlights the button whose item URL equals the given URL and releases the one selected
	 * before. When nothing matches, including for null or empty URLs, the last selected button is
	 * released but still stays recorded as selected.
	 */
	public void changeFooterImgHighlight(String url) {
		RuntimeLog.d("changeFooterImgHighlight() url:" + url);
		boolean isChange = false;
		if (null != url && 0 != url.length()) {
			for (FooterResItem fri : mFooterResItemList) {
				if (url.equals(fri.getUrl())) {
					// The item list has been re-sorted by URL length, so the button comes from the
					// item's position, which is used as 1-based: position 3 gives list index 2.
					FooterButton fb = mFooterButtonList.get(fri.getPosition() - 1);
					fb.changeImgHighlight();
					if (null != mLastSelectedFooterButton) {
						if (mLastSelectedFooterButton != fb) {
							mLastSelectedFooterButton.changeImgReleased();
						}
					}
					mLastSelectedFooterButton = fb;
					isChange = true;
					break;
				}
			}
		}
		if (!isChange) {
			if (null != mLastSelectedFooterButton) {
				mLastSelectedFooterButton.changeImgReleased();
			}
		}
	}
	
	public void checkFooterVisibleUrlPatterns(String url) {
		RuntimeLog.d("checkFooterVisibleUrlPatterns() url:" + url);
		boolean matched = false;
		if (null != url && 0 != url.length()) {
			for (String pattern : mFooterVisibleUrlPatterns) {
				if (url.startsWith(pattern)) {
					matched = true;
					break;
				}
			}
			if (matched) {
				footerOpen();
			} else {
				footerClose();
			}
		}
	}
	
	/**
	 * Hit-tests touches on the footer button area by x alone. It always consumes the event so the
	 * buttons themselves never receive touches.
	 */
	private OnTouchListener mFooterTouchListener = new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			// The finger has left the area, so the last pressed button goes back to its highlight
			// or released image and the gesture stops tracking it.
			if (event.getX() < 0 || event.getX() > mFooterButtonArea.getWidth() || event.getY() < 0 || event.getY() > mFooterButtonArea.getHeight()) {
				if (null != mLastPressedFooterButton) {
					if (mLastPressedFooterButton.isStateHighlight()) {
						mLastPressedFooterButton.changeImgHighlight();
					} else {
						mLastPressedFooterButton.changeImgReleased();
					}
					mLastPressedFooterButton = null;
				}
				return true;
			}
			
			// With buttons 216 px wide, x = 500 gives index 2, the third button. Before sizes are
			// measured the width is 0, the float division gives Infinity, and the cast yields
			// Integer.MAX_VALUE. The get call then throws, and the catch ignores the touch.
			int index = (int) (event.getX() / mFooterButtonWidth);
			try {
				FooterButton fb = mFooterButtonList.get(index);
				// The tap is committed on ACTION_UP. Down and move only change images.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					//以降連打されないように
					mFooterButtonArea.setEnabled(false);
					
					fb.changeImgHighlight();
					
					mEventListener.onFooterButtonClick(fb.getUrl());

					// Button 05 toggles the menu according to whether it is shown. Every other
					// button closes the menu and becomes the selected button.
					if (fb.getId() == FOOTER_BUTTON05_RES_ID) {
						RuntimeLog.d("fb.getId() == FOOTER_BUTTON05_RES_ID " + fb.getId());
						RuntimeLog.d("mFooterMenuArea.isShown():" + mFooterMenuLayout.isShown());
						if (!mFooterMenuLayout.isShown()) {
							footerMenuOpen();
						} else {
							footerMenuClose();
						}
					} else {
						footerMenuClose();
						if (null != mLastSelectedFooterButton) {
							if (mLastSelectedFooterButton != fb) {
								mLastSelectedFooterButton.changeImgReleased();
							}
						}
						mLastSelectedFooterButton = fb;
					}
					
					// Re-enables the button area 500 ms after a tap, matching the delay used in
					// onClick.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							mUIHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mFooterButtonArea.setEnabled(true);
								}
							}, 500);
						}
					}).start();
					
					
				} else {
					
					// Moving within the same button changes nothing.
					if (MotionEvent.ACTION_MOVE == event.getAction()) {
						if (null != mLastPressedFooterButton) {
							 if (mLastPressedFooterButton == fb) {
								 //アクションが続いたら無視
								 return true;
							 }
						}
					}
					
					// A button that is pressed and not highlighted already shows the pressed
					// image, so it is left alone.
					if (fb.isStatePressed() && !fb.isStateHighlight()) {
						
					} else {
						// A highlighted button 05 means the menu is open, so it gets the
						// opened-pressed image.
						if (fb.getId() == FOOTER_BUTTON05_RES_ID && fb.isStateHighlight()) {
							fb.changeImgOpendPressed();
						} else {
							fb.changeImgPressed();
						}
					}
				}
				
				// When the finger moves onto another button, the previous one is restored: to its
				// highlight if it had one, to highlight if it is button 05 with the menu shown,
				// and otherwise to released.
				if (null != mLastPressedFooterButton) {
					if (mLastPressedFooterButton != fb) {
						if (mLastPressedFooterButton.isStatePressed()) {
							if (mLastPressedFooterButton.isStateHighlight()) {
								mLastPressedFooterButton.changeImgHighlight();
							} else if (mLastPressedFooterButton.isStatePressed()) {
								if (mLastPressedFooterButton.getId() == FOOTER_BUTTON05_RES_ID && mFooterMenuLayout.isShown()) {
									mLastPressedFooterButton.changeImgHighlight();
								} else {
									mLastPressedFooterButton.changeImgReleased();
								}
							}
						}
					}
				}
				mLastPressedFooterButton = fb;
				
			} catch (IndexOutOfBoundsException e) {
			}
			return true;
		}
	};
	
	/**
	 * Hit-tests the menu grid by row and column. Like the footer listener, it always consumes the
	 * event.
	 */
	private OnTouchListener mFooterMenuTouchListener = new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			// Leaving the menu releases a still-pressed button and forgets it.
			if (event.getX() < 0 || event.getX() > mFooterMenuLayout.getWidth() || event.getY() < 0 || event.getY() > mFooterMenuLayout.getHeight()) {
				if (null != mLastPressedFooterMenuButton) {
					if (mLastPressedFooterMenuButton.isStatePressed()) {
						mLastPressedFooterMenuButton.changeImgReleased();
						mLastPressedFooterMenuButton = null;
					}
				}
				return true;
			}
			
			// With 270 px cells and 180 px rows, (x=600, y=200) maps to column 2, row 1. An index
			// past the grid throws and is caught, and null cells in a short last row are skipped.
			int indexX = (int) (event.getX() / mFooterMenuButtonWidth);
			int indexY = (int) (event.getY() / mFooterMenuRowHeight);
			try {
				FooterButton fb = mFooterMenuButtonArray[indexY][indexX];
				if (null != fb) {
					if (MotionEvent.ACTION_UP == event.getAction()) {
						//以降連打されないように
						mFooterMenuLayout.setEnabled(false);
						
						fb.changeImgReleased();
						// An item with a null or empty URL only releases its image. The menu stays
						// open and the listener is not called.
						if (null != fb.getUrl() && 0 != fb.getUrl().length()) {
							mEventListener.onFooterMenuItemClick(fb.getUrl());
							footerMenuClose();
						}
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								mUIHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										mFooterMenuLayout.setEnabled(true);
									}
								}, 500);
							}
						}).start();
						
						
					} else {
						if (null != mLastPressedFooterMenuButton) {
							if (mLastPressedFooterMenuButton != fb) {
								fb.changeImgPressed();
							} else {
								fb.changeImgPressed();
							}
						} else {
							fb.changeImgPressed();
						}
					}
					
					// A different, still-pressed previous button is released, so at most one menu
					// button shows as pressed.
					if (null != mLastPressedFooterMenuButton) {
						if (mLastPressedFooterMenuButton != fb) {
							if (mLastPressedFooterMenuButton.isStatePressed()) {
								mLastPressedFooterMenuButton.changeImgReleased();
							}
						}
					}
					mLastPressedFooterMenuButton = fb;
					
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return true;
		}
	};
	
	/**
	 * Places the footer layout inside the activity's footer container. The menu layout goes into
	 * this view, bottom-aligned and centred, at the footer's child index. Failures are only
	 * logged, which leaves the fields null for the null checks elsewhere.
	 */
	private void inflateLayout() {
		RuntimeLog.d("inflateLayout()");
		try {
			mFooter = (LinearLayout) mActivity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer"));
			LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
			final View footerView = inflater.inflate(mResLayoutFooter, null);
			mFooter.addView(footerView);
			
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The menu is inserted at this index, so it comes before any child that was at that
			// position or after it.
			int footerIndex = ((ViewGroup) mFooter.getParent()).indexOfChild(mFooter);
			
			mFooterMenuLayout = (LinearLayout) inflater.inflate(mResLayoutFooterMenu, null);
			this.addView(mFooterMenuLayout, footerIndex, rlParams);
		} catch (Exception e) {
			RuntimeLog.e("inflateLayout() e:" + e.toString());
		}
	}
	
	/**
	 * Reads the real sizes of button 01 and the menu's dummy button, which the touch listeners use
	 * to map coordinates to buttons.
	 */
	private void getFooterViewSize() {
		RuntimeLog.d("getFooterViewSize()");
		try {
			FooterButton fb = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
			mFooterButtonWidth = fb.getWidth();
			RuntimeLog.d("mFooterButtonWidth:" + mFooterButtonWidth);
			FooterButton dummyFb = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dummy_button"));
			mFooterMenuRowHeight = dummyFb.getHeight();
			RuntimeLog.d("mFooterMenuRowHeight:" + mFooterMenuRowHeight);
			mFooterMenuButtonWidth = dummyFb.getWidth();
			RuntimeLog.d("mFooterMenuButtonWidth:" + mFooterMenuButtonWidth);
			// The dummy button exists only to be measured, so it is hidden afterwards.
			dummyFb.setVisibility(View.GONE);
			
			// Both start hidden, so the first footerOpen finds the footer not shown and plays the
			// open animation.
			mFooter.setVisibility(View.GONE);
			mFooterMenuLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			RuntimeLog.e("getFooterViewSize() e:" + e.toString());
		}
	}
	
	/**
	 * Wires the start and update buttons to onClick and loads both 500 ms slide animations. Their
	 * listeners pass mWillLoadUrl out at start and clear it at the end.
	 */
	private void prepareTicketBar() {
		RuntimeLog.d("prepareTicketBar()");
		try {
			View ticketBar = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_bar"));
			ticketBar.setBackgroundResource(mResDrawableTicketBg);
			
			mTicketStartButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_start_button"));
			mTicketStartButton.setBackgroundResource(mResDrawableTicketStartButton);
			mTicketStartButton.setOnClickListener(this);
			mUpdateButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_update_button"));
			mUpdateButton.setBackgroundResource(mResDrawableTicketUpdateButton);
			mUpdateButton.setOnClickListener(this);
	        
	        mAnimViewSlideIn = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_top"));
	        mAnimViewSlideIn.setDuration(500);
	        mAnimViewSlideIn.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mEventListener.onSlideInStart(mWillLoadUrl);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mEventListener.onSlideInEnd();
					mWillLoadUrl = "";
				}
			});
	        mAnimViewSlideOut = AnimationUtils.loadAnimation(mActivity, GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_top"));
	        mAnimViewSlideOut.setDuration(500);
	        mAnimViewSlideOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mEventListener.onSlideOutStart(mWillLoadUrl);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				// Hides the whole view only once the slide has finished, so the animation stays
				// visible until its end.
				@Override
				public void onAnimationEnd(Animation animation) {
					if (null != mTicketStartButton) {
						if (!isTicketStarted) {
							isTicketStarted = true;
							mTicketStartButton.setBackgroundResource(mResDrawableTicketRestartButton);
						}
					}
					setVisibility(View.GONE);
					mEventListener.onSlideOutEnd();
					mWillLoadUrl = "";
				}
			});
		} catch (Exception e) {
			RuntimeLog.e("prepareTicketBar() e:" + e.toString());
		}
	}
	
	/**
	 * Runs after data has loaded. Buttons 01 to 04 take their URL and images from the first four
	 * resource items in list order, so fewer than four items throws, and the catch only logs,
	 * leaving the rest unset. Button 05 is styled separately and appended last.
	 */
	private void prepareFooter() {
		RuntimeLog.d("prepareFooter()");
		
		try {
			mFooterButtonArea = (LinearLayout) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));
			SNSDataManager sdm = SNSDataManager.getInstance(mActivity.getApplicationContext());
			mFooterResItemList = sdm.getFooterResItemList();
			mFooterButtonList = new ArrayList<FooterButton>();
			FooterButton fb01 = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
			mFooterButtonList.add(fb01);
			FooterButton fb02 = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button02"));
			mFooterButtonList.add(fb02);
			FooterButton fb03 = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button03"));
			mFooterButtonList.add(fb03);
			FooterButton fb04 = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button04"));
			mFooterButtonList.add(fb04);
			
			//フッター画像のセット（url）
			for (int i = 0; i < mFooterButtonList.size(); i++) {
				// This relies on the list order before sorting. Sorting first would give buttons
				// the wrong items.
				FooterButton fb = mFooterButtonList.get(i);
				fb.setUrl(mFooterResItemList.get(i).getUrl());
				fb.setImgReleased(mFooterResItemList.get(i).getImgReleased());
				fb.setImgPressed(mFooterResItemList.get(i).getImgPressed());
				fb.setImgHighlight(mFooterResItemList.get(i).getImgHighlight());
				fb.changeImgReleased();
			}
			
			//mFooterResItemListをurlの長い順にソート
			Collections.sort(mFooterResItemList, new Comparator() {
				
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareUrlLength((FooterResItem) lhs, (FooterResItem) rhs);
				}
				
				// Sorts longest URL first: lengths 10 and 25 give -(10-25) = 15, so the
				// 25-character URL comes first.
				public int compareUrlLength(FooterResItem o1, FooterResItem o2) {
					return -(o1.getUrl().length() - o2.getUrl().length());
				}
			});
			
			FooterButtonStyle fbs = sdm.getFooterButtonStyle();
			FooterButton fb = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05"));
			fb.setImgReleased(fbs.getImgReleased());
			fb.setImgPressed(fbs.getImgPressed());
			fb.setImgHighlight(fbs.getImgHighlight());
			fb.setImgOpenedPressed(fbs.getImgOpenedPressed());
			fb.changeImgReleased();
			// Button 05 is appended last, so it is index 4 in mFooterButtonList.
			mFooterButtonList.add(fb);
			
			mFooterButtonArea = (LinearLayout) mFooter.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));
			mFooterButtonArea.setOnTouchListener(mFooterTouchListener);
			
			View footer = mFooter.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_root"));
			footer.setBackgroundDrawable(sdm.getFooterBackgroundDrawable());
			
			mAnimFooterOpen = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_bottom"));
			mAnimFooterOpen.setDuration(500);
			// fillAfter keeps the final animated position once the animation ends.
			mAnimFooterOpen.setFillAfter(true);
			mAnimFooterOpen.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isFooterAnimation = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				// Makes the footer visible, clears the animation flag, drops this request from the
				// queue and starts whichever request is next.
				@Override
				public void onAnimationEnd(Animation animation) {
					mFooter.setVisibility(View.VISIBLE);
					mFooterButtonArea.setVisibility(View.VISIBLE);
					isFooterAnimation = false;
					footerPoll();
					footerPeek();
				}
			});
			mAnimFooterClose = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_bottom"));
			mAnimFooterClose.setDuration(500);
			mAnimFooterClose.setFillAfter(true);
			mAnimFooterClose.setAnimationListener(new Animation.AnimationListener() {
				
				// The footer is set to GONE as the close begins, so isShown is already false while
				// it slides out.
				@Override
				public void onAnimationStart(Animation animation) {
					isFooterAnimation = true;
					mFooter.setVisibility(View.GONE);
					mFooterButtonArea.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isFooterAnimation = false;
					footerPoll();
					footerPeek();
				}
			});
		} catch (Exception e) {
			RuntimeLog.e("prepareFooter() e:" + e.toString());
		}
	}
	
	/**
	 * Lays out menu items in rows of FOOTER_MENU_COLUMN_NUM and loads 200 ms open and close
	 * animations. Like prepareFooter, it runs only after data has loaded.
	 */
	private void prepareFooterMenu() {
		RuntimeLog.d("prepareFooterMenu()");
		try {
			SNSDataManager sdm = SNSDataManager.getInstance(mActivity.getApplicationContext());
			ArrayList<FooterMenuItem> footerMenuItemList = sdm.getFooterMenuItemList();
			View menuHeader = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_header"));
			menuHeader.setBackgroundDrawable(sdm.getFooterMenuHeaderBackgroundDrawable());
			ImageView menuTitle = (ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_title"));
			menuTitle.setImageDrawable(sdm.getFooterMenuTitleDrawable());
			
			
			// Rounds up: 6 items give ceil(6 / 4) = 2 rows, leaving cells [1][2] and [1][3] null.
			// Zero items give zero rows.
			int rowNum = (int) Math.ceil((double) footerMenuItemList.size() / FOOTER_MENU_COLUMN_NUM);
			mFooterMenuButtonArray = new FooterButton[rowNum][FOOTER_MENU_COLUMN_NUM];
			
			int counter = 0;
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			for (int i = 0; i < rowNum; i++) {
				LinearLayout rowView = (LinearLayout) inflater.inflate(mResLayoutFooterMenuRow, null);
				
				for (int j = 0; j < FOOTER_MENU_COLUMN_NUM; j++) {
					// Stops filling once every item is placed, so only the last row can be short.
					if (counter == footerMenuItemList.size()) {
						break;
					}
					FooterMenuItem item = footerMenuItemList.get(counter);
					counter++;
					View menu = inflater.inflate(mResLayoutFooterMenuButton, null);
					FooterButton button = (FooterButton) menu.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_button"));
					button.setImgReleased(item.getImgReleased());
					button.setImgPressed(item.getImgPressed());
					button.setUrl(item.getUrl());
					button.changeImgReleased();
					button.setVisibility(View.VISIBLE);
					
					mFooterMenuButtonArray[i][j] = button;
					rowView.addView(menu);
					
				}
				mFooterMenuLayout.addView(rowView);
			}
			mFooterMenuLayout.setOnTouchListener(mFooterMenuTouchListener);
			mFooterMenuDimBg = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dim_bg"));
			mFooterMenuDimBg.setOnClickListener(this);
			
			mAnimFooterMenuOpen = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_open"));
			mAnimFooterMenuOpen.setDuration(200);
			mAnimFooterMenuOpen.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mFooterMenuLayout.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mFooterMenuDimBg.setVisibility(View.VISIBLE);
					mEventListener.onFooterMenuOpenEnd();
				}
			});
			
			mAnimFooterMenuClose = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_close"));
			mAnimFooterMenuClose.setDuration(200);
			mAnimFooterMenuClose.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mEventListener.onFooterMenuCloseStart();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				// Hides the menu and dim background, then resets button 05 (index 4) and the last
				// pressed menu button to their released images.
				@Override
				public void onAnimationEnd(Animation animation) {
					mFooterMenuLayout.setVisibility(View.GONE);
					mFooterMenuDimBg.setVisibility(View.GONE);
					mEventListener.onFooterMenuCloseEnd();
					mFooterButtonList.get(4).changeImgReleased();
					if (null != mLastPressedFooterMenuButton) {
						mLastPressedFooterMenuButton.changeImgReleased();
					}
				}
			});
		} catch (Exception e) {
			RuntimeLog.e("prepareFooterMenu() e:" + e.toString());
		}
	}
	
	/**
	 * Picks layout and drawable ids by display width in pixels. Widths under 540 keep the defaults
	 * set by the field initialisers. The 1080 branch pairs w1080 layouts with w720 drawables.
	 */
	private void setResourceByResolution() {
		Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		RuntimeLog.v("setResourceByResolution() width:" + width);
        if (1080 <= width) {
			mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w1080");
			mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w1080");
			mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w1080");
			mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w1080");
			mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w720");
			mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w720");
			mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w720");
			mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w720");
        } else if (720 <= width) {
			mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w720");
			mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w720");
			mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w720");
			mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w720");
			mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w720");
			mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w720");
			mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w720");
			mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w720");
        } else if (540 <= width) {
			mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w540");
			mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w540");
			mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w540");
			mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w540");
			mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w540");
			mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w540");
			mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w540");
			mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w540");
		}
	}
	
	/**
	 * Each view is null-checked because onClick can run before the footer menu has been prepared.
	 */
	private void clickableViewsSetEnabled(boolean enabled) {
		RuntimeLog.d("clickableViewsSetEnabled() enabled:" + enabled);
		if (null != mTicketStartButton) {
			mTicketStartButton.setEnabled(enabled);
		}
		if (null != mUpdateButton) {
			mUpdateButton.setEnabled(enabled);
		}
		if (null != mFooterMenuDimBg) {
			mFooterMenuDimBg.setEnabled(enabled);
		}
	}
}
