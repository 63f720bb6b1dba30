/*
 * Exercises the SNS view's footer, footer menu, ticket buttons and slide animations under
 * Robolectric, against the local platform server that supplies the footer data. Before each test,
 * open inflates the layout into a bare activity and initializes the view with a proxy listener
 * that records every callback in mEvents. It then gives the view window focus, waits until the
 * footer buttons carry URLs, and clears the events, so each test sees only its own calls. Taps are
 * sent as raw down and up touch events at computed coordinates. Two looper helpers split the
 * waiting: until covers work posted from background threads, and idle covers animations that only
 * need the clock run.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.platform.PlatformServer;
import com.norratro.service.ServiceConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SNSViewTest {

	/** Every listener call as "method" or "method:argument". */
	private final List<String> mEvents = new ArrayList<String>();
	private Activity mActivity;
	private SNSView mSns;
	/**
	 * Prefix every footer and menu link is expected to carry: the server URL plus the jacket path
	 * for 12.
	 */
	private String mJacket;

	@BeforeClass
	public static void startServer() {
		// Started once for the class; each open loads the footer data from it.
		PlatformServer.start();
	}

	@Before
	public void openSnsView() throws Exception {
		mJacket = ServiceConfig.getServerUrl() + "jacket/12/";
		open();
	}

	/** An activity holding ggee_sns, inited, focused and with its footer data loaded. */
	private void open() throws Exception {
		// A bare Activity is enough because the test sets the layout itself.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		mActivity = controller.get();
		mActivity.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_sns"));
		mSns = view("ggee_sns_view");
		// One dynamic proxy implements every listener method. A call with no arguments records
		// just the method name, and any other call adds the first argument, e.g.
		// onSlideOutStart:a.
		SNSView.EventListener listener = (SNSView.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SNSView.EventListener.class }, (proxy, method, args) -> {
					mEvents.add(method.getName() + (args == null ? "" : ":" + args[0]));
					return null;
				});
		// The new WebView ends up as the first child of the web view host, with the progress bar
		// after it, as the first test checks.
		mSns.init(mActivity, listener, view("ggee_game_menu_progressbar"), new WebView(mActivity));
		// Focus comes before the data: the view measures the footer and hides it, then the data
		// builds the footer and opens it.
		controller.windowFocusChanged(true);
		// The footer data arrives through background work, so until keeps stepping the looper. The
		// first button gets a URL only once the footer is built.
		until(() -> null != button("ggee_footer_button01").getUrl());
		// Lets the footer's open animation run to its end, and the clear drops the events it
		// caused.
		idle();
		mEvents.clear();
	}

	@Test
	public void initLoadsTheFooterAndATapReachesTheListener() throws Exception {
		ViewGroup host = view("ggee_game_menu_web_view2");
		assertTrue(host.getChildAt(0) instanceof WebView);
		assertSame(view("ggee_game_menu_progressbar"), host.getChildAt(1));
		assertEquals(View.VISIBLE, view("ggee_footer").getVisibility());
		assertEquals(mJacket + "home", button("ggee_footer_button01").getUrl());

		// Index 1 is the second of five equal columns. The listener receives that button's URL,
		// and the button becomes highlighted.
		tapFooter(1);
		assertEquals(List.of("onFooterButtonClick:" + mJacket + "friends"), mEvents);
		assertTrue(button("ggee_footer_button02").isStateHighlight());
	}

	@Test
	public void footerAndMenuFollowTheScreenWidth() throws Exception {
		// Under the default qualifiers the button area is 48 high and a menu cell 80 wide.
		assertEquals(48, view("ggee_footer_button_area").getLayoutParams().height);
		assertEquals(80, view("ggee_footer_menu_dummy_button").getLayoutParams().width);
		// Each row gives the screen width in dp, the expected footer height and the expected menu
		// cell width. In these rows the cell is a quarter of the width, e.g. 720 gives 180.
		int[][] widths = { { 540, 80, 135 }, { 720, 108, 180 }, { 1080, 162, 270 } };
		for (int[] w : widths) {
			RuntimeEnvironment.setQualifiers("w" + w[0] + "dp-h1920dp-mdpi");
			// open is called again so the layout is inflated and measured under the new width; it
			// also clears the events left from the previous round.
			open();
			assertEquals(w[1], view("ggee_footer_button_area").getLayoutParams().height);
			assertEquals(w[2], view("ggee_footer_menu_dummy_button").getLayoutParams().width);
			tapFooter(4);
			idle();
			// The menu ignores taps while its open animation runs and only becomes enabled
			// afterwards.
			until(() -> view("ggee_footer_menu_root").isEnabled());
			tapMenu(0, 0);
			// The first cell of the first row must reach the profile link at every width, which
			// shows the tap coordinates scale with the layout.
			assertTrue(mEvents.toString(), mEvents.contains("onFooterMenuItemClick:" + mJacket + "profile"));
		}
	}

	@Test
	public void ticketButtonsCallTheListenerAndPauseForHalfASecond() throws Exception {
		View start = view("ggee_ticket_start_button");
		View update = view("ggee_ticket_update_button");
		long clicked = SystemClock.uptimeMillis();
		// Clicking start disables both ticket buttons. They come back only after at least 500 ms
		// of clock time, which until advances 50 ms per round.
		start.performClick();
		assertFalse(start.isEnabled());
		assertFalse(update.isEnabled());
		until(() -> start.isEnabled() && update.isEnabled());
		assertTrue(SystemClock.uptimeMillis() - clicked >= 500);
		update.performClick();
		// Both clicks reach the listener in order, with no arguments.
		assertEquals(List.of("onTicketStartClick", "onUpdateClick"), mEvents);

		// Before any slide, the start button shows the start drawable. Sliding out swaps it for
		// the restart drawable, and later slides keep it.
		assertEquals(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button"),
				shadowOf(start.getBackground()).getCreatedFromResId());
		int restart = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button");
		mSns.viewSlideOut("a");
		idle();
		// After sliding out, the whole view is GONE.
		assertEquals(View.GONE, mSns.getVisibility());
		assertEquals(restart, shadowOf(start.getBackground()).getCreatedFromResId());
		mSns.viewSlideIn("b");
		idle();
		mSns.viewSlideOut();
		idle();
		// subList skips the two ticket events recorded above. The no-argument slide out reports an
		// empty string, hence "onSlideOutStart:" and not "null".
		assertEquals(List.of("onSlideOutStart:a", "onSlideOutEnd", "onSlideInStart:b", "onSlideInEnd",
				"onSlideOutStart:", "onSlideOutEnd"), mEvents.subList(2, mEvents.size()));
		assertEquals(restart, shadowOf(start.getBackground()).getCreatedFromResId());
	}

	@Test
	public void footerShowsOnlyForItsUrlPatterns() throws Exception {
		View footer = view("ggee_footer");
		// A URL matching none of the patterns hides the footer.
		mSns.checkFooterVisibleUrlPatterns("https://elsewhere.invalid/page");
		idle();
		assertEquals(View.GONE, footer.getVisibility());
		// null and "" leave the footer as it is
		mSns.checkFooterVisibleUrlPatterns("");
		mSns.checkFooterVisibleUrlPatterns(null);
		idle();
		assertEquals(View.GONE, footer.getVisibility());
		// a pattern the server sent
		mSns.checkFooterVisibleUrlPatterns("file:///android_asset/ggee/jacket/en/view/error_nobutton.html");
		idle();
		assertEquals(View.VISIBLE, footer.getVisibility());
		// the jacket host, asked while the close is queued: opens once the close has ended
		mSns.checkFooterVisibleUrlPatterns("https://elsewhere.invalid/");
		mSns.checkFooterVisibleUrlPatterns(mJacket + "anything");
		idle();
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	@Test
	public void highlightFollowsTheExactUrl() {
		FooterButton b01 = button("ggee_footer_button01");
		FooterButton b03 = button("ggee_footer_button03");
		// Matching uses the whole URL: only one button is highlighted at a time, and a longer URL
		// under home highlights none.
		mSns.changeFooterImgHighlight(mJacket + "ranking");
		assertTrue(b03.isStateHighlight());
		mSns.changeFooterImgHighlight(mJacket + "home");
		assertTrue(b01.isStateHighlight());
		assertFalse(b03.isStateHighlight());
		mSns.changeFooterImgHighlight(mJacket + "home/more");
		assertFalse(b01.isStateHighlight());

		mSns.changeFooterImgHighlight(mJacket + "news");
		// After the news page is highlighted, releasing all leaves the fourth button plain.
		mSns.changeFooterImgReleasedAll();
		assertFalse(button("ggee_footer_button04").isStateHighlight());
	}

	@Test
	public void menuOpensFromButton05AndClosesOnItemAndBack() throws Exception {
		View menu = view("ggee_footer_menu_root");
		FooterButton b05 = button("ggee_footer_button05");
		// Index 4 is button05, which opens the menu instead of following a link. The listener gets
		// a null URL, and the dim background appears with the menu.
		tapFooter(4);
		idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, view("ggee_footer_menu_dim_bg").getVisibility());
		assertTrue(b05.isStateHighlight());
		// The menu and the footer area stay disabled until the open animation ends.
		until(() -> menu.isEnabled() && view("ggee_footer_button_area").isEnabled());

		// second row: the item with no URL keeps the menu open, the empty cell does nothing
		tapMenu(1, 1);
		until(menu::isEnabled);
		tapMenu(1, 3);
		idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
		until(menu::isEnabled);
		tapMenu(0, 2);
		idle();
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(b05.isStateHighlight());
		// The item with no URL and the empty cell add no events. Only the invite item closes the
		// menu, reporting close start and then close end.
		assertEquals(List.of("onFooterButtonClick:null", "onFooterMenuOpenEnd", "onFooterMenuItemClick:" + mJacket + "invite",
				"onFooterMenuCloseStart", "onFooterMenuCloseEnd"), mEvents);

		// back closes an open menu and is consumed; with the menu closed it is not
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// With no menu open, back is not consumed, so it is left to the host.
		assertFalse(mSns.dispatchKeyEvent(back));
		tapFooter(4);
		idle();
		assertTrue(mSns.dispatchKeyEvent(back));
		idle();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.GONE, view("ggee_footer_menu_dim_bg").getVisibility());
	}

	private void tapFooter(int index) {
		View area = view("ggee_footer_button_area");
		// Centre of one fifth of the area; on a 500-pixel area, index 4 gives x = 4.5 * 100 = 450.
		float x = (index + 0.5f) * area.getWidth() / 5;
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
	}

	/** Taps a menu cell near its bottom edge, where its row is drawn (after the header and the dummy). */
	private void tapMenu(int row, int column) {
		ViewGroup menu = view("ggee_footer_menu_root");
		// Children 0 and 1 are the header and the dummy cell, so row r is child 2 + r.
		View rowView = menu.getChildAt(2 + row);
		// One dummy cell's width is one column, so column 2 with 80-pixel cells gives x = 2.5 * 80
		// = 200.
		float x = (column + 0.5f) * view("ggee_footer_menu_dummy_button").getWidth();
		// Two pixels above the row's bottom still falls inside the row as drawn.
		float y = rowView.getBottom() - 2;
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The generic return lets callers assign the view to any type; a wrong type fails with a cast
	 * error where it is assigned.
	 */
	private <T extends View> T view(String name) {
		return mActivity.findViewById(GgeeSdk.getInstance().getResourceId("R.id." + name));
	}

	private FooterButton button(String name) {
		// The name must belong to a FooterButton, or the cast fails.
		return view(name);
	}

	/** Runs the main looper; the animations run to their end, advancing the clock frame by frame. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, 50 ms at a time, while the background threads post to it. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Checks the condition before each round, with up to 1000 rounds of a 10 ms sleep plus 50
		// ms of looper clock: about 10 s of real time and 50 s of clock at most.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Fails the test if the condition never held within those rounds.
		assertTrue(done.getAsBoolean());
	}
}
