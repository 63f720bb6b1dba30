/*
 * Routes app tracking calls (page views, events, purchases, attributes and activity lifecycle
 * callbacks) to a set of ITracker implementations created by class name, and keeps per-root-tag
 * usage statistics and attributes in local files. The facade turns active in validate() once a
 * context, a root tag and a nonzero lock count are all present. unlock() turns it inactive when
 * the count returns to zero, after dispatching and stopping every tracker session. Statistics
 * builds play time, counts and day/week/month boundaries from UserStat snapshots and fires tracker
 * events through _trackEvent when a boundary passes. Attribute holds a system list filled from
 * those statistics and a user list filled by callers, and mLock guards the shared static state.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.norratro.purchase.PurchaseTracker;
import com.norratro.service.ServiceDirs;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.CRC32;

public final class TrackingUtil {
    /**
     * Serializes access to the static tracker, page, statistics and attribute state. The
     * underscore helpers and the nested Statistics, Attribute and AttrList code take no lock of
     * their own and rely on the caller already holding this one.
     */
    private static final Object mLock = new Object();

    // Traffic counters (baseline taken on first call)
    static boolean mTrafficInitialized = false;
    /**
     * Byte counts for this app's UID, captured by the first getTraffic() call. Later calls log
     * traffic as the difference from these values.
     */
    static long mFirstRxBytes;
    static long mFirstTxBytes;

    // Tag Definition
    static final String TAG_PREFIX_GLOBAL = "global.";
    static final String TAG_PREFIX_VER    = "/v2/";
    static final String ACTION_USER_PREFIX = "user/";
    static final String ACTION_EVENT_LAUNCH = "launch";
    static final String ACTION_EVENT_INITIAL = "initial";
    private static final String ACTION_FIRST   = "first";
    private static final String ACTION_DAILY   = "daily";
    private static final String ACTION_WEEKLY  = "weekly";
    private static final String ACTION_MONTHLY = "monthly";
    private static final String ACTION_STAT    = "stat";
    static final String ACTION_PURCHASE_ITEM = "purchase_item";
    static final String ACTION_PURCHASE_COIN = "purchase_coin";
    private static final String PAGE_GAME_PREFIX = "game/";
    private static final String PAGE_GAME_DEFAULT = "top";
    private static final String NAME_PLAY_TIME     = "PlayTime";
    private static final String NAME_PLAY_COUNT    = "PlayCount";
    private static final String NAME_COIN_CONSUMPTION = "CoinConsumption";
    private static final String NAME_COIN_REVENUE  = "CoinRevenue";
    private static final String NAME_ITEM_COUNT    = "PurchaseItemCount";
    private static final String NAME_COIN_COUNT    = "PurchaseGCoinCount";
    private static final String NAME_PLAY_DAY      = "PlayDay";
    private static final String NAME_INSTALL_DAY   = "InstallDay";
    private static final String NAME_INSTALL_DATE  = "InstallDate";
    private static final String NAME_TERMINAL_INSTALL_COUNT  = "TerminalInstallCount";
    private static final String NAME_DATE          = "Date";
    private static final String NAME_CHECK         = "Check";
    /**
     * Bit that sends an attribute id to the system list instead of the user list. AttrList masks
     * it off, so ID_PLAY_TIME becomes system slot 0 and ID_TERMINAL_INSTALL_COUNT becomes slot 6,
     * which keeps them apart from user ids 0-127.
     */
    private static final int ID_SYSTEM                = 0x8000;
    private static final int ID_PLAY_TIME             = 0x8000;
    private static final int ID_PLAY_COUNT            = 0x8001;
    private static final int ID_COIN_CONSUMPTION      = 0x8002;
    private static final int ID_COIN_REVENUE          = 0x8003;
    private static final int ID_PLAY_DAY              = 0x8004;
    private static final int ID_INSTALL_DAY           = 0x8005;
    private static final int ID_TERMINAL_INSTALL_COUNT  = 0x8006;
    /**
     * Buckets seconds into labels. ConvTable.get returns the first label whose limit is greater
     * than the value, and the -1 row catches everything past 30 days. For example, 45 seconds
     * passes the limits 4, 10 and 30 and stops at 60, giving "30-60 secs", while exactly 4 seconds
     * already falls into "3-10 secs".
     */
    static final ConvTable[] sTimeConv = new ConvTable[] {
        new ConvTable(4,          "0-3 secs"),
        new ConvTable(10,         "3-10 secs"),
        new ConvTable(30,         "10-30 secs"),
        new ConvTable(60,         "30-60 secs"),
        new ConvTable(3*60,       "1-3 mins"),
        new ConvTable(10*60,      "3-10 mins"),
        new ConvTable(30*60,      "10-30 mins"),
        new ConvTable(60*60,      "30-60 mins"),
        new ConvTable(3*60*60,    "1-3 hours"),
        new ConvTable(8*60*60,    "3-8 hours"),
        new ConvTable(12*60*60,   "8-12 hours"),
        new ConvTable(24*60*60,   "12-24 hours"),
        new ConvTable(3*24*60*60, "1-3 days"),
        new ConvTable(7*24*60*60, "3-7 days"),
        new ConvTable(30*24*60*60,"7-30 days"),
        new ConvTable(-1,         "30days-"),
    };
    /**
     * Buckets counts the same way. The value 5 is not below 1, 2, 3 or 4 but is below 10, so it
     * becomes "4-9". Any value below 1, including a negative one, becomes "0".
     */
    static final ConvTable[] sCountConv = new ConvTable[] {
        new ConvTable(1,          "0"),
        new ConvTable(2,          "1"),
        new ConvTable(3,          "2"),
        new ConvTable(4,          "3"),
        new ConvTable(10,         "4-9"),
        new ConvTable(30,         "10-29"),
        new ConvTable(100,        "30-99"),
        new ConvTable(300,        "100-299"),
        new ConvTable(1000,      "300-1000"),
        new ConvTable(10000,     "1-10 K"),
        new ConvTable(100000,    "10-100 K"),
        new ConvTable(1000000,   "100-1000 K"),
        new ConvTable(10000000,  "1-10 M"),
        new ConvTable(100000000, "10-100 M"),
        new ConvTable(1000000000,"100-1000 M"),
        new ConvTable(-1,         "1 G-"),
    };
    /**
     * When these files are opened, "." plus the root tag is appended to the name, so each root tag
     * keeps its own statistics and attribute files in app-private storage.
     */
    private static final String ATTR_FILE = "attr";
    private static final String STAT_FILE = "stat";

    // for Tracker
    private static Context mContext = null;
    /**
     * The current root tag. Once set, setRootTag never clears it back to null, because a null
     * argument returns early.
     */
    private static String mRootTag = null;
    /**
     * Trackers that loaded and accepted the context. They are built in the first validate() call
     * that gets past its preconditions and are kept across invalidate(), so later validations
     * reuse the same instances.
     */
    private static ITracker[] mTrackers = null;
    /**
     * Number of outstanding lock() calls. validate() treats any nonzero value as held, which is
     * why unlock() clamps it at zero.
     */
    private static int mRefCnt = 0;
    /**
     * True between a successful validate() and invalidate(). The tracker event and page calls
     * below are skipped while it is false, although Statistics and Attribute bookkeeping may still
     * run.
     */
    private static boolean mIsValid = false;

    private static String mVersion = null;

    // PageView
    private static String mPageName = null;
    /**
     * Full name of the last game page shown, starting at "game/top". pauseGameView() compares
     * against it, and _trackGameView(null) returns to it. It resets to "game/top" when the root
     * tag changes.
     */
    private static String mLastGamePage = PAGE_GAME_PREFIX + PAGE_GAME_DEFAULT;

    // ActivityHooks
    public static void onCreate(Activity activity) {
        // Forwards the activity callback to each tracker, reading mIsValid before taking the lock.
        // A tracker implementing TrackerActivityHooks receives the callback only if
        // isActivityLifecycle() allows it. For any other tracker, a public onCreate(Activity) is
        // looked up by reflection, and a missing method or an exception from the call is
        // swallowed, so the remaining trackers still get the callback.
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onCreate(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onCreate", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }
    /**
     * Same routing as onCreate, for onResume: hook trackers opt in through isActivityLifecycle(),
     * and other trackers are called by reflection with failures ignored.
     */
    public static void onResume(Activity activity) {
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onResume(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onResume", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }
    /**
     * Same routing as onCreate, for onStart.
     */
    public static void onStart(Activity activity) {
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onStart(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onStart", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }
    /**
     * Same routing as onCreate, for onStop.
     */
    public static void onStop(Activity activity) {
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onStop(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onStop", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }
    /**
     * Same routing as onCreate, for onPause.
     */
    public static void onPause(Activity activity) {
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onPause(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onPause", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }
    /**
     * Same routing as onCreate, for onDestroy.
     */
    public static void onDestroy(Activity activity) {
        if (mIsValid) {
            synchronized (mLock) {
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isActivityLifecycle()) {
                            ((TrackerActivityHooks)tv).onDestroy(activity);
                        }
                        continue;
                    }
                    try {
                        Method m = tv.getClass().getMethod("onDestroy", Activity.class);
                        if (m != null) {
                            m.invoke(tv, activity);
                        }
                    } catch (Exception ex) { /* ignore */ }
                }
            }
        }
    }

    // Track Lifecycle
    public static void setContext(Context ctx) {
        // Keeps the first non-null context and ignores later ones. validate(true) then activates
        // the facade if a root tag and a lock are already present, and passes the overwrite flag
        // to hook trackers when they are first built.
        synchronized (mLock) {
            RuntimeLog.d("setContext()");
            if (mContext == null) mContext = ctx;
            validate(true);
        }
    }
    /**
     * Starts one thread per tracker to call setRootTag and joins them all, so the method returns
     * only after every tracker has the tag. If creating, starting or joining a thread throws, the
     * error is logged and the rest of the loops is abandoned.
     */
    private static void _setRootTag() {
        if (mIsValid) {
            try {
                Thread[] threads = new Thread[ mTrackers.length ];
                for ( int ii=0; ii<mTrackers.length; ++ii ) {
                    threads[ii] = new Thread(new SetRootTagRunnable( mTrackers[ii], mRootTag ));
                    threads[ii].start();
                }
                for ( Thread t : threads ) {
                    t.join();
                }
            }
            catch ( Throwable e ) {
                RuntimeLog.e(e);
            }
        }
    }

    /**
     * Carries one tracker and the tag it should receive, so _setRootTag can apply the tag to
     * trackers in parallel.
     */
    static class SetRootTagRunnable implements Runnable {

        private ITracker   mTracker = null;
        private String     mRootTag = null;

        public SetRootTagRunnable ( ITracker tracker, String root_tag_to_set ) {
            mTracker = tracker;
            mRootTag = root_tag_to_set;
        }

        @Override
        public void run() {
            mTracker.setRootTag( mRootTag );
        }

    }

    /**
     * A tag equal to the current one is not applied again; the matching tag is just passed to
     * Statistics again, which runs its periodic check when it already holds that tag. A null tag
     * against a set tag returns with nothing changed. A new tag resets the page state and then
     * moves Statistics, Attribute and the trackers over in the order below.
     */
    public static void setRootTag(String tag) {
        synchronized (mLock) {
            try {
                RuntimeLog.d("setRootTag(" + tag + ")");
                if (strequals(mRootTag, tag) || tag == null) {
                    if ( strequals(mRootTag, tag) ) {
                        Statistics.setRootTag(mRootTag);
                    }
                    return;
                }

                // new context
                mRootTag = tag;
                mPageName = null;
                mLastGamePage = PAGE_GAME_PREFIX + PAGE_GAME_DEFAULT;
                // Passing null first makes Statistics send its final "stat" and boundary events
                // and save its file, and makes Attribute save, while the trackers still carry the
                // old tag. Switching straight to the new tag would send those closing events after
                // the trackers had already moved.
                Statistics.setRootTag(null);
                Attribute.setRootTag(null);
                if (mIsValid) {
                    _setRootTag();
                } else {
                    // When the facade is inactive, the new tag may complete the preconditions. If
                    // validate succeeds, it pushes the tag to the trackers itself.
                    validate(false);
                }
                // Restoring after the trackers switch means any "first" or boundary event raised
                // while loading the new tag's statistics reaches the trackers under the new tag.
                Statistics.setRootTag(mRootTag);
                Attribute.setRootTag(mRootTag);
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
        }
    }

    /**
     * Each call adds a holder. The first call made after a context and root tag are set activates
     * the trackers. Later calls do not validate again, because mIsValid is already true.
     */
    public static void lock(String subject) {
        synchronized (mLock) {
            RuntimeLog.d("lock(" + subject + ") ref=" + mRefCnt + getTraffic());
            ++mRefCnt;
            validate(false);
        }
    }
    /**
     * When the last holder releases, invalidate() flushes and stops the tracker sessions. Clamping
     * to zero matters because validate() checks only for a nonzero count, so a stray extra unlock
     * that left -1 would let the next validate run with no lock held.
     */
    public static void unlock(String subject) {
        synchronized (mLock) {
            --mRefCnt;
            RuntimeLog.d("unlock(" + subject + ") ref=" + mRefCnt + getTraffic());
            if (mRefCnt <= 0) {
                invalidate();
                mRefCnt = 0;
            }
            RuntimeLog.d(".. unlock(" + subject + ") done" + getTraffic());
        }
    }
    /**
     * Returns without activating unless the facade is inactive and has a context, a root tag and a
     * nonzero lock count. Trackers are built once from the class names. A class that fails to load
     * or instantiate, or whose setContext throws, is skipped; i counts only successes, so the next
     * class reuses a failed slot and the array is compacted to i entries. Missing package info or
     * any exception leaves mIsValid false, so a later lock(), setContext() or setRootTag() tries
     * again.
     */
    private static void validate(boolean overwrite) {
        if (!mIsValid
            && mContext != null
            && mRootTag != null
            && mRefCnt != 0) {
            try {
                if (mTrackers == null) {
                    final String[] providers = new String[] {
                        "com.norratro.utils.service.TrackerLog",
                        "com.norratro.utils.service.TrackerGA",
                        "com.norratro.utils.service.TrackerGgeeApsalar",
                        "com.norratro.utils.service.TrackerAdjust",
                        "com.norratro.utils.service.TrackerApsalarV6",
                        "com.norratro.utils.service.TrackerGameOriginal",
                    };
                    final ITracker[] tv = new ITracker[providers.length];
                    int i = 0;
                    for (final String s : providers) {
                        try {
                            tv[i] = (ITracker)Class.forName(s).newInstance();
                            if (tv[i] == null) continue;
                            if (tv[i] instanceof TrackerActivityHooks) {
                                RuntimeLog.d("Initial Tracker:"+s);
                                ((TrackerActivityHooks)tv[i]).setContext(mContext, overwrite);
                            } else {
                                tv[i].setContext(mContext);
                            }
                            ++i;
                            try {
                                RuntimeLog.d("setContext() +" + s);
                            } catch ( Throwable e ) { /* ignore */ }
                        } catch ( Throwable e ) {
                            // tracker not available: skip it
                        }
                    }
                    mTrackers = new ITracker[i];
                    System.arraycopy( tv, 0, mTrackers, 0, i );
                }
                // The version name is read once. If the package manager or the package info is
                // unavailable, the method returns before mIsValid is set, which keeps the facade
                // inactive.
                if (mVersion == null) {
                    final PackageManager pm = mContext.getPackageManager();
                    if (pm == null) {
                        return;
                    }
                    final PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
                    if (info == null) {
                        return;
                    }
                    mVersion = info.versionName;
                }
            } catch (Throwable e) {
                RuntimeLog.e(e);
                return;
            }
        } else {
            return;
        }

        // validate
        mIsValid = true;
        _setRootTag();
    }
    /**
     * The flag must still be true when _dispatch runs, because _dispatch does nothing once it is
     * false. The tracker sessions are then stopped on parallel threads and joined, so unlock()
     * returns after each stopSession() has finished. mTrackers itself is kept for the next
     * validate().
     */
    private static void invalidate() {
        if (mIsValid) {
            // dispatch, while still valid, so the last events go out
            _dispatch();

            // invalidate
            mIsValid = false;

            try {
                Thread[] threads = new Thread[ mTrackers.length ];
                for ( int ii=0; ii<mTrackers.length; ++ii ) {
                    threads[ii] = new Thread(new StopSessionRunnable( mTrackers[ii] ));
                    threads[ii].start();
                }
                for ( Thread t : threads ) {
                    t.join();
                }
            }
            catch ( Throwable e ) {
                RuntimeLog.e(e);
            }
        }
    }

    /**
     * Runnable wrapper that lets invalidate() run each tracker's stopSession() on its own thread.
     */
    static class StopSessionRunnable implements Runnable {

        private ITracker   mTracker = null;

        public StopSessionRunnable ( ITracker tracker ) {
            mTracker = tracker;
        }

        @Override
        public void run() {
            mTracker.stopSession();
        }

    }
    /**
     * Asks each tracker to dispatch; callers must hold mLock. The traffic figures logged before
     * and after bracket the bytes moved during the dispatch.
     */
    private static void _dispatch() {
        if (mIsValid) {
            RuntimeLog.d("dispatch()" + getTraffic());
            for (final ITracker tv : mTrackers) {
                tv.dispatch();
            }
            RuntimeLog.d(".. dispatch() done" + getTraffic());
        }
    }
    /**
     * Public wrapper that takes mLock around _dispatch.
     */
    public static void dispatch() {
        synchronized (mLock) {
            _dispatch();
        }
    }

    // PageView session
    private static void pause(boolean isGameView) {
        // Statistics marks the start of the pause, runs its periodic check and saves the stat
        // file. The user attributes are then saved and everything is dispatched.
        Statistics.pause(isGameView);
        Attribute.store();
        _dispatch();
    }
    /**
     * Adds the paused span to the sleep total and restarts the play-time clock from now, so the
     * pause itself is never counted as play time.
     */
    private static void resume(boolean isGameView) {
        Statistics.resume(isGameView);
        _dispatch();
    }
    /**
     * Credits elapsed play time, writes the stat and attribute files, then dispatches. It runs
     * before each page change, so the outgoing page's time is saved.
     */
    private static void store() {
        Statistics.update();
        Statistics.store();
        Attribute.store();
        _dispatch();
    }
    /**
     * Reports mPageName to each tracker. Nothing is sent while the facade is inactive or before
     * any page has been shown.
     */
    private static void setPageView() {
        if (mIsValid && mPageName != null) {
            for (final ITracker tv : mTrackers) {
                tv.trackPageView(mPageName);
            }
        }
    }
    /**
     * The new name is recorded before store() so that setPageView reports it. store() still runs
     * with the previous in-game flag, so the time since the last update is credited to the page
     * being left.
     */
    private static void _trackPageView(String screenName) {
        mPageName = screenName;
        store();
        setPageView();
        _dispatch();
    }
    /**
     * Showing the current page again counts as a resume rather than a new view. A different page
     * becomes a new view, and the in-game flag is cleared afterwards. Time from then on is not
     * play time, while time spent on a game page just left is still credited inside store().
     */
    public static void trackPageView(String screenName) {
        synchronized (mLock) {
            RuntimeLog.d("trackPageView(" + screenName + ") src=" + mPageName);
            if (strequals(mPageName, screenName)) {
                resume(false);
            } else {
                _trackPageView(screenName);
                Statistics.mIsInGame = false;
            }
        }
    }
    /**
     * A name other than the current page is ignored. The false flag means the interval up to the
     * pause is not added as play time when the pause is recorded.
     */
    public static void pausePageView(String screenName) {
        // Pauses only when screenName is the current page.
        synchronized (mLock) {
            RuntimeLog.d("pausePageView(" + screenName + ")");
            if (strequals(mPageName, screenName)) {
                pause(false);
            }
        }
    }

    //
    // [Public Instance]
    //
    public static void launchGame() {
        // Counts a play, opens the default page "game/top", and sends the "launch" event to hook
        // trackers whose isLaunchGame() is true. Trackers without the hook interface do not
        // receive it. While the facade is inactive nothing happens, so plays made before
        // validation are not counted.
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("launchGame()");

                // addPlayCount
                Statistics.addPlayCount();

                // push start event
                _trackGameView(PAGE_GAME_DEFAULT);

                // event: isLaunchGame
                for (final ITracker tv : mTrackers) {
                    if (tv instanceof TrackerActivityHooks) {
                        if (((TrackerActivityHooks)tv).isLaunchGame()) {
                            tv.trackEvent(ACTION_EVENT_LAUNCH);
                        }
                    }
                }
            }
        }
    }
    /**
     * Locked entry point for _trackGameView.
     */
    public static void trackGameView(String screenName) {
        synchronized (mLock) {
            _trackGameView(screenName);
        }
    }
    /**
     * Prefixes the name with "game/", so "stage1" becomes "game/stage1". A null name shows the
     * last game page again. Showing the same page resumes it; a different page becomes a new page
     * view whose time counts as play time, and it becomes the last game page.
     */
    static void _trackGameView(String screenName) {
        String gameScreenName = null;
        if ( screenName != null )
            gameScreenName = PAGE_GAME_PREFIX + screenName;
        else
            gameScreenName = mLastGamePage;

        if (screenName != null) {
            RuntimeLog.d("trackGameView(" + gameScreenName + ")");
        } else {
            RuntimeLog.d("trackGameView(recover " + gameScreenName + ")");
        }
        if (strequals(mPageName, gameScreenName)) {
            // resume
            resume(true);
        } else {
            _trackPageView(gameScreenName);
            // Time from here on counts as play time.
            Statistics.mIsInGame = true;
            mLastGamePage = gameScreenName;
        }
    }
    /**
     * The true flag keeps the interval up to the pause counted as play time, because update() in
     * the periodic check runs with the in-game flag set. Comparing against mLastGamePage means the
     * call is ignored while a non-game page is showing.
     */
    public static void pauseGameView() {
        // Pauses only when the last game page is the current page.
        synchronized (mLock) {
            RuntimeLog.d("pauseGameView()");
            if (strequals(mPageName, mLastGamePage)) {
                pause(true);
            }
        }
    }

    /**
     * Statistics.update() runs even while the facade is inactive, so play time keeps accruing. A
     * category of "news" gives the tag "global.news". Each tracker in turn gets that tag, then the
     * event, then the current root tag back.
     */
    public static void trackGlobalEvent(String category, String action, String value) {
        // Temporarily switches each tracker's root tag to the global category.
        synchronized (mLock) {
            RuntimeLog.d("trackGlobalEvent(" + category + "," + action + "," + value + ")");
            Statistics.update();
            if (mIsValid) {
                String tag = TAG_PREFIX_GLOBAL + category;
                for (final ITracker tv : mTrackers) {
                    tv.setRootTag(tag);
                    tv.trackEventWithString(action, value);
                    tv.setRootTag(mRootTag);
                }
            }
        }
    }

    /**
     * Shared by the public trackEvent and by the statistics code for the "first", "daily",
     * "weekly", "monthly" and "stat" events. update() runs first, so play time is credited up to
     * the moment of the event.
     */
    static void _trackEvent(String action) {
        Statistics.update();
        if (mIsValid) {
            for (final ITracker tv : mTrackers) {
                tv.trackEvent(action);
            }
        }
    }
    public static void trackEvent(String action) {

        synchronized (mLock) {
            RuntimeLog.d("trackEvent(" + action + ")");
            _trackEvent(action);
        }
    }

    /**
     * Same as _trackEvent, but passes a label string along to each tracker.
     */
    private static void _trackEventWithString(String action, String label) {
        Statistics.update();
        if (mIsValid) {
            for (final ITracker tv : mTrackers) {
                tv.trackEventWithString(action, label);
            }
        }
    }
    public static void trackEvent(String action, String label) {
        synchronized (mLock) {
            RuntimeLog.d("trackEvent(" + action + "," + label + ")");
            _trackEventWithString(action, label);
        }
    }

    // User Event(Basic: action, value)
    public static void trackUserEventWithValue(String action, String label) {
        // Prefixes the action with "user/", so "clear" is sent as "user/clear" with the label as
        // its value.
        synchronized (mLock) {
            RuntimeLog.d("trackUserEventWithValue(" + action + "," + label + ")");
            _trackEventWithString(ACTION_USER_PREFIX + action, label);
        }
    }

    // Purchase
    public static void trackPurchaseItem(String itemId, String itemName, int amount, int quantity, String currency) {
        // Checks mIsValid both before and after taking the lock, so neither the statistics nor the
        // trackers are touched while the facade is inactive. Only a positive amount adds to coin
        // consumption and the item count, but the purchase is forwarded to each tracker
        // regardless.
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("trackPurchaseItem(" + itemId + "," + itemName + "," + amount + "," + quantity + "," + currency + ")");
                Statistics.addItemCount(amount);
                if (mIsValid) {
                    for (final ITracker tv : mTrackers) {
                        tv.trackPurchaseItem(itemId, itemName, amount, quantity, currency);
                    }
                }
            }
        }
    }
    /**
     * Uses the coin count as the coin id too, so a tracker gets the same number whether it reports
     * by id or by count.
     */
    public static void trackPurchaseCoin(String productId, int coins, String currency) {
        trackPurchaseCoin(productId, coins, coins, currency);
    }
    /**
     * The revenue counter grows by coins whatever the value. Only TrackerActivityHooks trackers
     * are told, and each reports coinId or coins depending on isUseCoinId(). The try surrounds the
     * whole loop, so an exception from one tracker skips the trackers after it.
     */
    public static void trackPurchaseCoin(String productId, int coinId, int coins, String currency) {
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("trackPurchaseCoin(" + productId + "," + coinId + "," + coins + "," + currency + ")");
                Statistics.addCoinCount(coins);
                if (mIsValid) {
                    try {
                        for (final ITracker tv : mTrackers) {
                            if (tv instanceof TrackerActivityHooks) {
                                if (((TrackerActivityHooks)tv).isUseCoinId()) {
                                    tv.trackPurchaseCoin(productId, coinId, currency);
                                } else {
                                    tv.trackPurchaseCoin(productId, coins, currency);
                                }
                            }
                        }
                    } catch (Exception e) {
                        RuntimeLog.e(e);
                    }
                }
            }
        }
    }
    /**
     * Takes no lock and reads mTrackers directly. Returns true as soon as one hook tracker reports
     * full coin tracking. Returns false while the facade is inactive or if any exception is
     * thrown.
     */
    public static boolean isFullTrackPurchaseCoin() {
        if (!mIsValid) {
            return false;
        }
        try {
            for (final ITracker tv : mTrackers) {
                if (tv instanceof TrackerActivityHooks) {
                    RuntimeLog.d("isFullTrackPurchaseCoin: " + ((TrackerActivityHooks)tv).isFullTrackPurchaseCoin() + "t:"
                            + tv);
                    if (((TrackerActivityHooks)tv).isFullTrackPurchaseCoin()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.e(e);
        }
        return false;
    }
    /**
     * For each hook tracker, picks one of three reports. If isFullTrackPurchaseCoin() is true, the
     * tracker gets the full PurchaseTracker after its total is set to coins; otherwise it gets
     * coinId or coins, as in trackPurchaseCoin. The same purchase object is updated and passed to
     * each full tracker. An exception ends the loop early, as in trackPurchaseCoin.
     */
    public static void trackFullPurchaseCoin(String productId, PurchaseTracker purchase, int coinId, int coins, String currency) {
        if (mIsValid) {
            synchronized (mLock) {
                Statistics.addCoinCount(coins);
                if (mIsValid) {
                    RuntimeLog.d("trackFullPurchaseCoin");
                    try {
                        for (final ITracker tv : mTrackers) {
                            if (tv instanceof TrackerActivityHooks) {
                                if (((TrackerActivityHooks)tv).isFullTrackPurchaseCoin()) {
                                    purchase.setTotalCoin(coins);
                                    ((TrackerActivityHooks)tv).trackPurchaseCoin(productId, purchase);
                                } else if (((TrackerActivityHooks)tv).isUseCoinId()) {
                                    tv.trackPurchaseCoin(productId, coinId, currency);
                                } else {
                                    tv.trackPurchaseCoin(productId, coins, currency);
                                }
                            }
                        }
                    } catch (Exception e) {
                        RuntimeLog.e(e);
                    }
                }
            }
        }
    }

    /**
     * Sends the "initial" event to hook trackers whose isInitialStartup() is true. Nothing is
     * counted in Statistics.
     */
    public static void trackInitialStartup() {
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("trackInitialStartup()");
                if (mIsValid) {
                    for (final ITracker tv : mTrackers) {
                        if (tv instanceof TrackerActivityHooks) {
                            if (((TrackerActivityHooks)tv).isInitialStartup()) {
                                tv.trackEvent(ACTION_EVENT_INITIAL);
                            }
                        }
                    }
                }
            }
        }
    }

    // Attributes
    public static void assignAttribute(int attrId, String attrName) {
        // attrId=0-127
        synchronized (mLock) {
            // Routed through Attribute, so an id with the 0x8000 bit set reaches the system list
            // that the statistics use; 0x8001, for instance, would rename the PlayCount slot.
            // Assigning the same name again keeps its value, and a new name clears it.
            RuntimeLog.d("assignAttribute(" + attrId + "," + attrName + ")");
            Attribute.assign(attrId, attrName);
        }
    }
    /**
     * Removing the highest assigned slot also drops any empty slots below it, which shrinks the
     * list.
     */
    public static void removeAttribute(int attrId) {
        // attrId=0-127
        synchronized (mLock) {
            RuntimeLog.d("removeAttribute(" + attrId + ")");
            Attribute.remove(attrId);
        }
    }
    /**
     * The value is stored only if the id was assigned first; otherwise an error is logged and the
     * value is dropped. User values are written to the attribute file when a view pauses or the
     * page changes.
     */
    public static void setAttribute(int attrId, String attrValue) {
        synchronized (mLock) {
            RuntimeLog.d("setAttribute(" + attrId + "," + attrValue + ")");
            Attribute.set(attrId, attrValue);
        }
    }
    /**
     * For hook trackers whose isCrashLog() is true, the message is sent as the event action under
     * the temporary tag "global.crash", and then the root tag is restored.
     */
    public static void sendCrashLog(String msg) {
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("sendCrashLog(" + msg + ")");
                if (mIsValid) {
                    for (final ITracker tv : mTrackers) {
                        if (tv instanceof TrackerActivityHooks) {
                            if (((TrackerActivityHooks)tv).isCrashLog()) {
                                tv.setRootTag("global.crash");
                                tv.trackEvent( msg );
                                tv.setRootTag(mRootTag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the referrer string itself as the event action to hook trackers whose
     * isInstallReferrer() is true.
     */
    public static void setInstallReferer(String referer) {
        if (mIsValid) {
            synchronized (mLock) {
                RuntimeLog.d("setInstallReferer(" + referer + ")");
                if (mIsValid) {
                    // check Install referrer
                    for (final ITracker tv : mTrackers) {
                        if (tv instanceof TrackerActivityHooks) {
                            if (((TrackerActivityHooks)tv).isInstallReferrer()) {
                                tv.trackEvent( referer );
                            }
                        }
                    }
                }
            }
        }
    }

    //
    // Utilities
    //
    static FileInputStream openFileInput(String name) {
        // Returns null when the name or the context is missing, or when the file cannot be opened.
        // A missing file is not logged, because restore() treats that case as a first run; other
        // failures are logged.
        if (name != null) {
            if (mContext != null) {
                try {
                    return mContext.openFileInput(name);
                } catch (FileNotFoundException e) {
                    // ignore
                } catch (Throwable e) {
                    RuntimeLog.e(e);
                }
            }
        }
        return null;
    }
    /**
     * MODE_PRIVATE replaces any existing file, so each store writes a complete snapshot. Returns
     * null if the name or context is missing or on any failure, and the callers then skip writing.
     */
    static FileOutputStream openFileOutput(String name) {
        if (name != null) {
            if (mContext != null) {
                try {
                    return mContext.openFileOutput(name, Context.MODE_PRIVATE);
                } catch (Throwable e) {
                    RuntimeLog.e(e);
                }
            }
        }
        return null;
    }
    /**
     * Null-safe equality: two nulls are equal, and a null is never equal to a string.
     */
    private static final boolean strequals(String str1, String str2) {
        if (str1 == null && str2 == null
            || str1 != null && str2 != null && str1.equals(str2)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns "" before Froyo and on the first call, which only records the baseline. Later calls
     * return the bytes since that baseline, for example " RX=5120 TX=830" after 5120 bytes
     * received and 830 sent. The text is appended straight into log messages.
     */
    static final String getTraffic() {
        String result = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return result;
        }

        final int uid = android.os.Process.myUid();
        final long rxBytes = TrafficStats.getUidRxBytes(uid);
        final long txBytes = TrafficStats.getUidTxBytes(uid);

        if (!mTrafficInitialized) {
            mFirstTxBytes = txBytes;
            mFirstRxBytes = rxBytes;
            mTrafficInitialized = true;
        } else {
            result = " RX=" + (rxBytes - mFirstRxBytes) + " TX=" + (txBytes - mFirstTxBytes);
        }
        return result;
    }

    // Statistics
    static enum IntFormat {
        /**
         * Ways to render an integer attribute, passed to trackers together with the raw value: the
         * plain number, a count bucket from sCountConv, or a time bucket from sTimeConv. Each
         * constant overrides the empty default.
         */
        INT { String getString(int value) { return Integer.toString(value); } },
        COUNT { String getString(int value) { return ConvTable.get(sCountConv, value); } },
        SECOND { String getString(int value) { return ConvTable.get(sTimeConv, value); } };
        String getString(int value) { return ""; }
    }
    /**
     * One row of a bucket table: an exclusive upper limit and its label. A limit of -1 marks the
     * open-ended last row.
     */
    static final class ConvTable {
        private int mLimit;
        private String mValue;
        ConvTable(int limit, String value) {
            mLimit = limit;
            mValue = value;
        }
        /**
         * Scans the rows in order, so a table must be sorted by increasing limit with the -1 row
         * last. "" comes back only for a table without such a row.
         */
        static String get(ConvTable[] table, int value) {
            for (ConvTable entry : table) {
                if (entry.mLimit == -1 || value < entry.mLimit) {
                    return entry.mValue;
                }
            }
            return "";
        }
    }
    /**
     * Snapshot of one root tag's counters. mDate holds the time in milliseconds of the last
     * update, and 0 means it was never set; the periodic code compares these dates across
     * snapshots. Persistence goes through toMap and fromMap rather than serializing the object
     * itself.
     */
    static final class UserStat implements Serializable {
        private static final long serialVersionUID = -205502006553448842L;
        private long mDate;
        private int mPlayTime;
        private int mPlayCount;
        private int mCoinConsumption;
        private int mCoinRevenue;
        private int mItemCount;
        private int mCoinCount;
        private int mPlayDay;
        private int mInstallDay;
        private long mInstallDate;
        private int mTerminalInstallCount;

        UserStat() {
            reset();
        }
        UserStat(UserStat src) {
            set(src);
        }
        void reset() {
            mDate = 0;
            mPlayTime = 0;
            mPlayCount = 0;
            mCoinConsumption = 0;
            mCoinRevenue = 0;
            mItemCount = 0;
            mCoinCount = 0;
            mPlayDay = 0;
            mInstallDay = 0;
            mInstallDate = 0;
            mTerminalInstallCount = 0;
        }
        void set(UserStat src) {
            mDate = src.mDate;
            mPlayTime = src.mPlayTime;
            mPlayCount = src.mPlayCount;
            mCoinConsumption = src.mCoinConsumption;
            mCoinRevenue = src.mCoinRevenue;
            mItemCount = src.mItemCount;
            mCoinCount = src.mCoinCount;
            mPlayDay = src.mPlayDay;
            mInstallDay = src.mInstallDay;
            mInstallDate = src.mInstallDate;
            mTerminalInstallCount = src.mTerminalInstallCount;
        }

        /**
         * Runs CRC32 over the fields in a fixed order, ints as 4 bytes and longs as 8. The result
         * is stored under "Check" so fromMap can tell whether the saved numbers were altered.
         * Changing the field list or order changes the value, so files written before such a
         * change fail the check and reset.
         */
        private long checkDigit1() {
            myCRC32 crc = new myCRC32();
            crc.updateLong(mDate);
            crc.updateInt(mPlayTime);
            crc.updateInt(mPlayCount);
            crc.updateInt(mCoinConsumption);
            crc.updateInt(mCoinRevenue);
            crc.updateInt(mItemCount);
            crc.updateInt(mCoinCount);
            crc.updateInt(mPlayDay);
            crc.updateInt(mInstallDay);
            crc.updateLong(mInstallDate);
            crc.updateInt(mTerminalInstallCount);
            return crc.getValue();
        }
        /**
         * Writes each counter as a decimal string under its name, plus the check value. The stat
         * file holds this map, not the object.
         */
        HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(NAME_DATE, Long.toString(mDate));
            map.put(NAME_PLAY_TIME, Integer.toString(mPlayTime));
            map.put(NAME_PLAY_COUNT, Integer.toString(mPlayCount));
            map.put(NAME_COIN_CONSUMPTION, Integer.toString(mCoinConsumption));
            map.put(NAME_COIN_REVENUE, Integer.toString(mCoinRevenue));
            map.put(NAME_ITEM_COUNT, Integer.toString(mItemCount));
            map.put(NAME_COIN_COUNT, Integer.toString(mCoinCount));
            map.put(NAME_PLAY_DAY, Integer.toString(mPlayDay));
            map.put(NAME_INSTALL_DAY, Integer.toString(mInstallDay));
            map.put(NAME_INSTALL_DATE, Long.toString(mInstallDate));
            map.put(NAME_TERMINAL_INSTALL_COUNT, Integer.toString(mTerminalInstallCount));
            map.put(NAME_CHECK, Long.toString(checkDigit1()));
            return map;
        }
        /**
         * Resets first, so absent keys stay zero and an empty map leaves a zeroed snapshot. A
         * stored check that does not match the parsed values resets everything, while a map
         * without a check is accepted unverified. -1 works as the "absent" marker because CRC32
         * values are never negative. A malformed number throws out to the caller.
         */
        void fromMap(HashMap<String, String> map) {
            reset();
            if (map.isEmpty()) {
                return;
            }
            long check = -1;
            for (String key : map.keySet()) {
                String value = map.get(key);
                RuntimeLog.d("fromMap() key="+key+" value="+value);
                if (key.equals(NAME_DATE)) {
                    mDate = Long.parseLong(value);
                } else if (key.equals(NAME_PLAY_TIME)) {
                    mPlayTime = Integer.parseInt(value);
                } else if (key.equals(NAME_PLAY_COUNT)) {
                    mPlayCount = Integer.parseInt(value);
                } else if (key.equals(NAME_COIN_CONSUMPTION)) {
                    mCoinConsumption = Integer.parseInt(value);
                } else if (key.equals(NAME_COIN_REVENUE)) {
                    mCoinRevenue = Integer.parseInt(value);
                } else if (key.equals(NAME_ITEM_COUNT)) {
                    mItemCount = Integer.parseInt(value);
                } else if (key.equals(NAME_COIN_COUNT)) {
                    mCoinCount = Integer.parseInt(value);
                } else if (key.equals(NAME_PLAY_DAY)) {
                    mPlayDay = Integer.parseInt(value);
                } else if (key.equals(NAME_INSTALL_DAY)) {
                    mInstallDay = Integer.parseInt(value);
                } else if (key.equals(NAME_INSTALL_DATE)) {
                    mInstallDate = Long.parseLong(value);
                } else if (key.equals(NAME_TERMINAL_INSTALL_COUNT)) {
                    mTerminalInstallCount = Integer.parseInt(value);
                } else if (key.equals(NAME_CHECK)) {
                    check = Long.parseLong(value);
                } else {
                    RuntimeLog.d("fromMap() unknown key="+key);
                }
            }
            if (check != -1) {
                if (checkDigit1() != check) {
                    RuntimeLog.d("invalid checkDigit\n");
                    reset();
                }
            }
        }
        /**
         * Sends the action only when the other snapshot was set before, so the first boundary
         * after a reset just records a baseline. Either way, the other snapshot then becomes a
         * copy of this one. The event carries just the action name.
         */
        void track(String action, UserStat other) {
            if (other.mDate != 0) {
                _trackEvent(action);
            }
            other.set(this);
        }
        /**
         * CRC32 fed with fixed-width little-endian values instead of a byte buffer.
         */
        static final class myCRC32 extends CRC32 {
            /**
             * For example, 0x01020304 feeds the bytes 0x04, 0x03, 0x02, 0x01 in that order, each
             * masked to 8 bits, so a negative value hashes by its two's-complement bytes.
             */
            public void updateInt(int val) {
                update((val>>0) & 0xff);
                update((val>>8) & 0xff);
                update((val>>16) & 0xff);
                update((val>>24) & 0xff);
            }
            /**
             * Feeds the low 32 bits and then the high 32 bits, eight little-endian bytes in all.
             */
            public void updateLong(long val) {
                long mask = 0xFFFFFFFFL;
                updateInt((int)(val & mask));
                updateInt((int)((val>>32) & mask));
            }
        }
    }
    /**
     * Keeps the usage statistics of the current root tag. mCurrent holds the live counters and
     * mPrevious the values at the start of the session. The three mLast snapshots hold the values
     * at the last daily, weekly and monthly boundary, and comparing their dates with mCurrent's
     * decides when a boundary has passed.
     */
    static final class Statistics {
        private static String mRootTag = null;
        private final static UserStat mCurrent = new UserStat();
        private final static UserStat mPrevious = new UserStat();
        private final static UserStat mLastDaily = new UserStat();
        private final static UserStat mLastWeekly = new UserStat();
        private final static UserStat mLastMonthly = new UserStat();
        /**
         * Total milliseconds spent paused in this root tag's session; reset on a tag change.
         */
        private static long mSleepingTimeInMillis = 0;
        /**
         * Start of the current pause, or 0 when not paused.
         */
        private static long mBeginSleepTimeInMillis = 0;
        /**
         * Whether elapsed time is credited as play time on the next update(). TrackingUtil also
         * writes this flag after page changes.
         */
        private static boolean mIsInGame = false;

        /**
         * The same tag only runs the periodic check, without forcing a save. A different or null
         * tag first closes the old one: the exit check sends "stat" and saves. Sleep tracking then
         * resets. For a non-null tag, the tag's file is loaded, the session baseline is taken, and
         * the boundary check runs once, firing daily, weekly and monthly events if the saved
         * snapshots belong to earlier periods.
         */
        static void setRootTag(String tag) {
            if (mRootTag != null) {
                if (tag == null || !mRootTag.equals(tag)) {
                    checkPeriodical(true, true);
                } else {
                    checkPeriodical(false, false);
                    return;
                }
            }

            // New context
            mRootTag = tag;

            // reset
            mSleepingTimeInMillis = 0;
            mBeginSleepTimeInMillis = 0;

            if (mRootTag != null) {
                // Restore
                restore();

                // Baseline for the session statistics
                mPrevious.set(mCurrent);

                // New session
                checkPeriodical(false, false);
            }
        }
        /**
         * Moves mCurrent.mDate to now and, while in game, credits the whole seconds since the
         * previous update. With the last update at 10,000 ms and now at 75,500 ms, 65 seconds are
         * added and the remaining 500 ms are lost, because the date still moves to now. No play
         * time is added while the date is 0.
         */
        static void update() {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (mCurrent.mDate != 0 && mIsInGame) {
                addPlayTime((int)((currentTime - mCurrent.mDate) / 1000));
            }
            mCurrent.mDate = currentTime;
        }
        /**
         * The pause starts at the last update time, not at now. The flag is set before
         * checkPeriodical's update() runs, so the interval up to the pause counts as play time
         * only for a game view; the stat file is then saved.
         */
        static void pause(boolean isInGame) {
            mBeginSleepTimeInMillis = mCurrent.mDate;
            mIsInGame = isInGame;
            checkPeriodical(false, true);
        }
        /**
         * A pause that began at 100,000 ms and resumes at 160,000 ms adds 60,000 ms of sleep. The
         * date is set to now before the periodic check, so its update() credits nothing for the
         * paused span.
         */
        static void resume(boolean isInGame) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (mBeginSleepTimeInMillis != 0) {
                mSleepingTimeInMillis += currentTime - mBeginSleepTimeInMillis;
                mBeginSleepTimeInMillis = 0;
            }
            mCurrent.mDate = currentTime;
            mIsInGame = isInGame;
            checkPeriodical(false, true);
        }
        static long getSleepingTime() {
            return mSleepingTimeInMillis;
        }
        /**
         * Each counter change also writes the system attribute. After six plays, for example, it
         * holds 6 with COUNT format, which buckets as "4-9".
         */
        static void addPlayCount() {
            ++mCurrent.mPlayCount;
            Attribute.set(ID_PLAY_COUNT, IntFormat.COUNT, mCurrent.mPlayCount);
        }
        /**
         * Ignores zero or negative amounts, so a clock moving backwards cannot reduce play time.
         */
        static void addPlayTime(int addTime) {
            if (addTime > 0) {
                mCurrent.mPlayTime += addTime;
                Attribute.set(ID_PLAY_TIME, IntFormat.SECOND, mCurrent.mPlayTime);
            }
        }
        /**
         * Zero or negative amounts are ignored entirely, including for the item count. update()
         * then moves the date forward and may credit play time.
         */
        static void addItemCount(int amount) {
            if (amount > 0) {
                mCurrent.mCoinConsumption += amount;
                ++mCurrent.mItemCount;
                Attribute.set(ID_COIN_CONSUMPTION, IntFormat.COUNT, mCurrent.mCoinConsumption);
                update();
            }
        }
        /**
         * Unlike addItemCount, every call counts a purchase and adds coinCounts whatever its sign.
         */
        static void addCoinCount(int coinCounts) {
            ++mCurrent.mCoinCount;
            mCurrent.mCoinRevenue += coinCounts;
            Attribute.set(ID_COIN_REVENUE, IntFormat.COUNT, mCurrent.mCoinRevenue);
            update();
        }
        /**
         * Called on a day change when a previous daily snapshot exists, so the first day after a
         * reset is not counted.
         */
        static void addPlayDay() {
            ++mCurrent.mPlayDay;
            Attribute.set(ID_PLAY_DAY, IntFormat.COUNT, mCurrent.mPlayDay);
        }
        /**
         * The first call records the current date as the install date, with day 0. Later calls
         * store the whole days since then; 3.5 days, for example, gives 3. If the clock now reads
         * earlier than the install date, the date is cleared so the next call records a new one,
         * and the day count is left unchanged.
         */
        static void updateInstallDay() {
            if (mCurrent.mInstallDate == 0) {
                mCurrent.mInstallDate = mCurrent.mDate;
                mCurrent.mInstallDay = 0;
            } else {
                long diff = mCurrent.mDate - mCurrent.mInstallDate;
                if (diff < 0) {
                    mCurrent.mInstallDate = 0;
                } else {
                    mCurrent.mInstallDay = (int)(diff / (24*60*60*1000)); // 1day
                    Attribute.set(ID_INSTALL_DAY, IntFormat.COUNT, mCurrent.mInstallDay);
                }
            }
        }

        /**
         * Writes the current, daily, weekly and monthly maps in that order, and restore() reads
         * them back in the same order. mPrevious is not saved, because it describes a single
         * session.
         */
        static void store() {
            try {
                FileOutputStream fos = openFileOutput(STAT_FILE + "." + mRootTag);
                if (fos != null) {
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(mCurrent.toMap());
                        oos.writeObject(mLastDaily.toMap());
                        oos.writeObject(mLastWeekly.toMap());
                        oos.writeObject(mLastMonthly.toMap());
                        oos.close();
                    } finally {
                        fos.close();
                    }
                }
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
        }
        /**
         * Loads the four snapshots for this tag. If the file is missing or fails to read, the
         * counters reset, the "first" event is sent and the per-tag install count is bumped. A
         * snapshot that fails its check resets on its own without counting as a first run. The
         * date is then set to now so time since the last run is not play time. The system
         * attributes are assigned before their values are set, because AttrList drops values for
         * slots past its size.
         */
        @SuppressWarnings("unchecked")
        private static void restore() {
            boolean restored = false;
            try {
                FileInputStream fis = openFileInput(STAT_FILE + "." + mRootTag);
                if (fis != null) {
                    try {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        mCurrent.fromMap((HashMap<String, String>)ois.readObject());
                        mLastDaily.fromMap((HashMap<String, String>)ois.readObject());
                        mLastWeekly.fromMap((HashMap<String, String>)ois.readObject());
                        mLastMonthly.fromMap((HashMap<String, String>)ois.readObject());
                        ois.close();
                        restored = true;
                    } finally {
                        fis.close();
                    }
                }
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
            try {
                if (!restored) {
                    // reset
                    mCurrent.reset();
                    mLastDaily.reset();
                    mLastWeekly.reset();
                    mLastMonthly.reset();

                    RuntimeLog.d("Track: First time");
                    _trackEvent(ACTION_FIRST);
                    updateTerminalCount();
                }
                mCurrent.mDate = Calendar.getInstance().getTimeInMillis();

                // initialize attributes
                Attribute.assign(ID_PLAY_TIME, NAME_PLAY_TIME);
                Attribute.assign(ID_PLAY_COUNT, NAME_PLAY_COUNT);
                Attribute.assign(ID_COIN_CONSUMPTION, NAME_COIN_CONSUMPTION);
                Attribute.assign(ID_COIN_REVENUE, NAME_COIN_REVENUE);
                Attribute.assign(ID_PLAY_DAY, NAME_PLAY_DAY);
                Attribute.assign(ID_INSTALL_DAY, NAME_INSTALL_DAY);
                Attribute.assign(ID_TERMINAL_INSTALL_COUNT, NAME_TERMINAL_INSTALL_COUNT);
                Attribute.set(ID_PLAY_TIME, IntFormat.SECOND, mCurrent.mPlayTime);
                Attribute.set(ID_PLAY_COUNT, IntFormat.COUNT, mCurrent.mPlayCount);
                Attribute.set(ID_COIN_CONSUMPTION, IntFormat.COUNT, mCurrent.mCoinConsumption);
                Attribute.set(ID_COIN_REVENUE, IntFormat.COUNT, mCurrent.mCoinRevenue);
                Attribute.set(ID_PLAY_DAY, IntFormat.COUNT, mCurrent.mPlayDay);
                Attribute.set(ID_INSTALL_DAY, IntFormat.COUNT, mCurrent.mInstallDay);
                Attribute.set(ID_TERMINAL_INSTALL_COUNT, IntFormat.COUNT, mCurrent.mTerminalInstallCount);
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
        }
        /**
         * Applied to each calendar before the day, week or month is read, so a change here shifts
         * all three boundaries at once.
         */
        private static void adjustCalendar(Calendar cal) {
            // no adjustment: the default calendar settings are used
        }
        /**
         * 366 slots per year keep every day distinct, since DAY_OF_YEAR stops at 366; day 32 of
         * year Y gives Y*366+31. A zero date maps near the epoch and so differs from the present
         * index, which is how a never-set snapshot triggers a boundary.
         */
        private static long getDayIndex(long timeInMillis) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            adjustCalendar(cal);
            return (cal.get(Calendar.YEAR) * 366 + cal.get(Calendar.DAY_OF_YEAR)) - 1;
        }
        private static long getWeekIndex(long timeInMillis) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            adjustCalendar(cal);
            // WEEK_OF_YEAR never exceeds 53, so 54 slots per year keep weeks of different years
            // apart. Days at the turn of the year count in the year their week belongs to.
            int year = cal.get(Calendar.YEAR);
            int week = cal.get(Calendar.WEEK_OF_YEAR);
            if (week == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                ++year;
            } else if (week >= 52 && cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                --year;
            }
            // Week 10 of year Y, for example, gives Y*54+9.
            return (year * 54 + week) - 1;
        }
        /**
         * The month is 0-based, so consecutive months differ by one across a year end: December of
         * Y gives Y*12+11 and the following January gives Y*12+12.
         */
        private static long getMonthIndex(long timeInMillis) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            adjustCalendar(cal);
            return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
        }
        /**
         * update() runs first so that mCurrent.mDate is now. For each period whose index differs
         * from its snapshot, the event is sent if the snapshot was set, and the snapshot is
         * copied. A new day also adds a play day when a previous daily snapshot exists and
         * refreshes the install day, both before the copy. An exit sends "stat" against the
         * session baseline. A passed boundary, an exit or doStore saves the file. Resuming on the
         * day after the daily snapshot, for example, adds a play day, sends "daily" and saves.
         */
        private static void checkPeriodical(boolean isExit, boolean doStore) {
            update();

            if (isExit) {
                doStore = true;
            }

            if (getDayIndex(mLastDaily.mDate) != getDayIndex(mCurrent.mDate)) {
                if (mLastDaily.mDate != 0) {
                    addPlayDay();
                }
                updateInstallDay();
                mCurrent.track(ACTION_DAILY, mLastDaily);
                doStore = true;
            }
            if (getWeekIndex(mLastWeekly.mDate) != getWeekIndex(mCurrent.mDate)) {
                mCurrent.track(ACTION_WEEKLY, mLastWeekly);
                doStore = true;
            }
            if (getMonthIndex(mLastMonthly.mDate) != getMonthIndex(mCurrent.mDate)) {
                mCurrent.track(ACTION_MONTHLY, mLastMonthly);
                doStore = true;
            }
            if (isExit) {
                // trackEvent ACTION_STAT
                mCurrent.track(ACTION_STAT, mPrevious);
            }
            if (doStore) {
                store();
            }
        }
        /**
         * Keeps a per-tag counter as a decimal number in its own file, named after the root tag,
         * under ServiceDirs.rootPath plus "t/". It runs when no statistics file could be restored.
         * An existing count is read, incremented and written back, and with no file the count
         * becomes 1. A read or parse failure skips both the increment and the write, and all
         * exceptions are ignored.
         */
        private static void updateTerminalCount() {
            try {
                String dirname = ServiceDirs.rootPath + "t/";
                File dir = new File(dirname);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                File f = new File(dir, mRootTag);
                if (f.exists()) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                        StringBuffer sb = new StringBuffer();
                        int d = 0;
                        for (;;) {
                            d = br.read();
                            if ( d == -1 )
                                break;
                            sb.append( (char)d );
                        }
                        mCurrent.mTerminalInstallCount = Integer.parseInt(sb.toString());
                    }
                    finally {
                        br.close();
                    }
                }
                ++mCurrent.mTerminalInstallCount;
                {
                    OutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(Integer.toString(mCurrent.mTerminalInstallCount).getBytes("UTF-8"));
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
    /**
     * Attribute table held as two parallel vectors indexed by slot, one for names and one for
     * values. A null name marks a free slot, and a value is an IntAttr, a String or null. Both
     * vectors are kept the same length.
     */
    static final class AttrList {
        private Vector<String> mName = new Vector<String>();
        private Vector<Object> mValue = new Vector<Object>();

        void clear() {
            mName.clear();
            mValue.clear();
        }
        /**
         * On any read failure both vectors are cleared. The value vector is then sized to match
         * the names, so index access in setTracker stays in range even if the saved lengths
         * differ.
         */
        @SuppressWarnings("unchecked")
        void readObject(ObjectInputStream ois) {
            try {
                mName = (Vector<String>)ois.readObject();
                mValue = (Vector<Object>)ois.readObject();
            } catch (Throwable e) {
                RuntimeLog.e(e);
                clear();
            }
            mValue.setSize(mName.size());
        }
        /**
         * Writes the names, then the values, matching readObject's order. IntAttr and its
         * IntFormat are serializable, so integer values survive a save.
         */
        void writeObject(ObjectOutputStream oos) {
            try {
                oos.writeObject(mName);
                oos.writeObject(mValue);
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
        }
        /**
         * Masks off the system bit, so 0x8003 becomes slot 3, and accepts only slots 0-127 with a
         * non-null name. Growing pads both vectors with nulls. The same name at the same slot
         * keeps its value, while a new or changed name starts with no value.
         */
        void assign(int idx, String name) {
            idx &= ~ID_SYSTEM;
            if (0 <= idx && idx < 128 && name != null) {
                if (mName.size() <= idx) {
                    mName.setSize(idx + 1);
                    mValue.setSize(idx + 1);
                } else {
                    // existing
                    final String current = mName.get(idx);
                    if (current != null && current.equals(name)) {
                        // no change
                        return;
                    }
                }
                // renaming or appending
                mName.set(idx, name);
                mValue.set(idx, null);
            }
        }
        /**
         * Clears the slot, then trims trailing free slots. With names [A, null, C], removing slot
         * 2 leaves [A, null, null]; the scan stops at slot 0, steps one past it and shrinks both
         * vectors to [A]. Removing the last assigned name shrinks them to empty. A slot past the
         * size is logged and ignored.
         */
        void remove(int idx) {
            idx &= ~ID_SYSTEM;
            if (0 <= idx && idx < 128) {
                if (mName.size() <= idx) {
                    RuntimeLog.d("Track: remove(" + idx + ") unknown index");
                } else {
                    mName.set(idx, null);
                    mValue.set(idx, null);

                    // shrink past trailing empty entries
                    int target = mName.size() - 1;
                    while (target >= 0 && mName.get(target) == null) {
                        --target;
                    }
                    if (target < 0 || mName.get(target) != null) {
                        target++;
                    }
                    if (target < 0) {
                        target = 0;
                    }
                    if (target < mName.size()) {
                        mName.setSize(target);
                        mValue.setSize(target);
                    }
                }
            }
        }
        /**
         * A slot within the size is written even if its name was removed, but setTracker skips
         * such slots. A slot past the end is logged as an error and the value is dropped.
         */
        void set(int idx, IntFormat format, int value) {
            idx &= ~ID_SYSTEM;
            if (0 <= idx && idx < 128) {
                if (mName.size() <= idx) {
                    RuntimeLog.e("Track: set(" + idx + "," + value + ") unknown index");
                } else {
                    RuntimeLog.d("Track: set(" + idx + ":" + mName.get(idx) + "," + value + ")");
                    mValue.set(idx, new IntAttr(format, value));
                }
            }
        }
        /**
         * String counterpart of the integer set, with the same slot rules.
         */
        void set(int idx, String value) {
            idx &= ~ID_SYSTEM;
            if (0 <= idx && idx < 128) {
                if (mName.size() <= idx) {
                    RuntimeLog.e("Track: set(" + idx + "," + value + ") unknown index");
                } else {
                    RuntimeLog.d("Track: set(" + idx + ":" + mName.get(idx) + "," + value + ")");
                    mValue.set(idx, value);
                }
            }
        }
        /**
         * Sends each slot that has both a name and a value, passing the masked slot index and
         * whether the slot belongs to the system list. A value of any other type is logged and
         * skipped.
         */
        void setTracker(ITracker tv, boolean isSystem) {
            for (int i = 0; i < mName.size(); ++i) {
                final String name = mName.get(i);
                final Object value = mValue.get(i);
                if (name == null || value == null) {
                    continue;
                }
                if (value instanceof IntAttr) {
                    final IntAttr iattr = (IntAttr)value;
                    tv.setAttributeInt(isSystem, i, name, iattr.format(), iattr.value());
                } else if (value instanceof String) {
                    tv.setAttributeString(isSystem, i, name, (String)value);
                } else {
                    RuntimeLog.e("Track: setTracker() unknown attribute " + value.toString());
                }
            }
        }
    }
    /*package*/ static final class IntAttr implements Serializable {
        /**
         * An integer value paired with the format chosen for it. It is serializable because it can
         * sit in the value vector that writeObject saves.
         */
        private static final long serialVersionUID = 2331308237874536021L;
        private IntFormat mFormat;
        private int mValue;
        IntAttr(IntFormat format, int value) {
            mFormat = format;
            mValue = value;
        }
        IntFormat format() {
            return mFormat;
        }
        int value() {
            return mValue;
        }
    }
    /**
     * Owns the system and user attribute lists for the current root tag. Only the user list is
     * saved and restored per tag. The system list lives in memory and is refilled by
     * Statistics.restore() whenever a tag is loaded.
     */
    static final class Attribute {
        private static String mRootTag = null;
        private static AttrList mSystem = new AttrList();
        private static AttrList mUser = new AttrList();
        /**
         * The same tag does nothing. A different or null tag saves the user list under the old tag
         * before switching, and a non-null tag then loads its own list.
         */
        static void setRootTag(String tag) {
            if (mRootTag != null) {
                if (tag == null || !mRootTag.equals(tag)) {
                    store();
                } else {
                    return;
                }
            }
            mRootTag = tag;
            if (mRootTag != null) {
                restore();
            }
        }
        /**
         * Writes only the user list, to "attr." plus the current tag.
         */
        static void store() {
            try {
                FileOutputStream fos = openFileOutput(ATTR_FILE + "." + mRootTag);
                if (fos != null) {
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        mUser.writeObject(oos);
                        oos.close();
                    } finally {
                        fos.close();
                    }
                }
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
        }
        /**
         * A missing or unreadable file leaves the user list empty, so attributes from the previous
         * tag do not carry over.
         */
        private static void restore() {
            boolean restored = false;
            try {
                FileInputStream fis = openFileInput(ATTR_FILE + "." + mRootTag);
                if (fis != null) {
                    try {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        mUser.readObject(ois);
                        ois.close();
                        restored = true;
                    } finally {
                        fis.close();
                    }
                }
            } catch (Throwable e) {
                RuntimeLog.e(e);
            }
            if (!restored) {
                mUser.clear();
            }
        }
        /**
         * The 0x8000 bit selects the system list; without it the id goes to the user list.
         * AttrList then masks the bit off.
         */
        private static AttrList getAttrList(int id) {
            if ((id & ID_SYSTEM) != 0) {
                return mSystem;
            } else {
                return mUser;
            }
        }
        static void assign(int idx, String name) {
            getAttrList(idx).assign(idx, name);
        }
        static void remove(int idx) {
            getAttrList(idx).remove(idx);
        }
        static void set(int idx, IntFormat format, int value) {
            getAttrList(idx).set(idx, format, value);
        }
        static void set(int idx, String value) {
            getAttrList(idx).set(idx, value);
        }
        /**
         * Pushes the system list first, then the user list, to the given tracker.
         */
        static void setTracker(ITracker tv) {
            mSystem.setTracker(tv, true);
            mUser.setTracker(tv, false);
        }
    }
}
