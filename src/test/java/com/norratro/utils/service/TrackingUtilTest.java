package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.apsalar.sdk.Apsalar;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.norratro.GgeeTrackBase;
import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.service.TrackingUtil.AttrList;
import com.norratro.utils.service.TrackingUtil.IntFormat;
import com.norratro.utils.service.TrackingUtil.UserStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {

    /** A screen of the app with its own page path. */
    public static class Screen extends GgeeTrackBase {
        @Override
        public String getPagePath() {
            return "tracktest";
        }
    }

    @Before
    public void setUp() {
        // Screens of earlier tests may still hold the lock: release them so this test starts
        // with tracking stopped (a valid TrackingUtil always reports full coin tracking here).
        while (TrackingUtil.isFullTrackPurchaseCoin()) {
            TrackingUtil.unlock("reset");
        }
        Tracker.hits.clear();
        Apsalar.calls.clear();
        Adjust.calls.clear();
    }

    /** The first GA hit sent with all the given field, value pairs. */
    private static Map<String, String> hit(String... fieldValues) {
        next: for (Map<String, String> h : Tracker.hits) {
            for (int i = 0; i < fieldValues.length; i += 2) {
                if (!fieldValues[i + 1].equals(h.get(fieldValues[i]))) {
                    continue next;
                }
            }
            return h;
        }
        return null;
    }

    private static boolean called(List<String> calls, String prefix) {
        for (String c : calls) {
            if (c.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** What an attribute list reports to a tracker, one "method[args]" line per call. */
    private static List<String> report(Consumer<ITracker> feed) {
        final List<String> out = new ArrayList<String>();
        feed.accept((ITracker) Proxy.newProxyInstance(ITracker.class.getClassLoader(),
                new Class<?>[] { ITracker.class }, (proxy, method, args) -> {
                    out.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        return out;
    }

    @Test
    public void screenPageViewAndEventReachTheTrackers() {
        // MyApplication gave TrackingUtil its context and root tag "12"; the screen's lock makes
        // tracking valid and its resume tracks the page.
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        TrackingUtil.trackEvent("tracktest_event");

        Map<String, String> view = hit("screenName", "/v2/12/tracktest");
        assertNotNull(Tracker.hits.toString(), view);
        assertEquals("appview", view.get("hitType"));
        assertEquals("YOUR_GA_TRACKING_ID", view.get("trackingId"));
        assertTrue(view.get("customDimension1").startsWith("PlayTime:"));
        assertTrue(view.get("customDimension2").startsWith("PlayCount:"));
        Map<String, String> event = hit("eventAction", "tracktest_event");
        assertEquals("/v2/12", event.get("eventCategory"));

        assertTrue(Apsalar.calls.toString(), called(Apsalar.calls, "event page/tracktest {\"PlayTime\""));
        assertTrue(called(Apsalar.calls, "event tracktest_event "));
        assertTrue(Adjust.calls.contains("onResume"));

        screen.pause().stop().destroy();
        assertTrue(Adjust.calls.contains("onPause"));
        assertTrue(Apsalar.calls.contains("endSession YOUR_APSALAR_API_KEY"));
        // The last unlock stops the sessions: Apsalar quits its page and nothing more is sent.
        assertTrue(called(Apsalar.calls, "event page/quit "));
        int sent = Tracker.hits.size();
        TrackingUtil.trackEvent("after_unlock");
        assertEquals(sent, Tracker.hits.size());
    }

    @Test
    public void convTableBands() {
        assertEquals("0-3 secs", IntFormat.SECOND.getString(3));
        assertEquals("3-10 secs", IntFormat.SECOND.getString(4));
        assertEquals("30-60 secs", IntFormat.SECOND.getString(45));
        assertEquals("0-3 secs", IntFormat.SECOND.getString(-5));
        assertEquals("30days-", IntFormat.SECOND.getString(30 * 24 * 60 * 60));
        assertEquals("0", IntFormat.COUNT.getString(0));
        assertEquals("4-9", IntFormat.COUNT.getString(5));
        assertEquals("300-1000", IntFormat.COUNT.getString(999));
        assertEquals("1-10 K", IntFormat.COUNT.getString(1000));
        assertEquals("1 G-", IntFormat.COUNT.getString(Integer.MAX_VALUE));
        assertEquals("7", IntFormat.INT.getString(7));
    }

    @Test
    public void checkDigitResetsATamperedRecord() {
        UserStat stat = new UserStat();
        HashMap<String, String> map = stat.toMap();
        map.put("PlayCount", "5");
        map.remove("Check");
        stat.fromMap(map); // no check digit: taken as it is
        HashMap<String, String> signed = stat.toMap();
        assertEquals("5", signed.get("PlayCount"));

        UserStat restored = new UserStat();
        restored.fromMap(signed);
        assertEquals("5", restored.toMap().get("PlayCount"));

        signed.put("PlayTime", "99");
        restored.fromMap(signed);
        assertEquals("0", restored.toMap().get("PlayCount"));
        assertEquals("0", restored.toMap().get("PlayTime"));
    }

    private static int storedSize(AttrList list) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        list.writeObject(oos);
        oos.close();
        return ((Vector<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).size();
    }

    @Test
    public void attributeSlots() throws Exception {
        final AttrList list = new AttrList();
        list.assign(3, "lv");
        list.set(3, "5");
        list.assign(3, "lv"); // same name keeps the value
        list.set(5, "x"); // never assigned: dropped
        list.assign(0x8001, "sys"); // the system flag is cleared: slot 1
        list.set(1, IntFormat.COUNT, 5);
        assertEquals(Arrays.asList("setAttributeInt[false, 1, sys, COUNT, 5]", "setAttributeString[false, 3, lv, 5]"),
                report(t -> list.setTracker(t, false)));
        list.assign(3, "rank"); // a new name clears the value
        assertEquals(Arrays.asList("setAttributeInt[true, 1, sys, COUNT, 5]"), report(t -> list.setTracker(t, true)));

        list.remove(7); // unknown: nothing changes
        assertEquals(4, storedSize(list));
        list.remove(3); // trailing empty slots go: [null, sys]
        assertEquals(2, storedSize(list));
        list.remove(1);
        assertEquals(0, storedSize(list));

        // Through the API, ids with 0x8000 go to the system list, the others to the user list.
        TrackingUtil.assignAttribute(0x8007, "sysX");
        TrackingUtil.setAttribute(0x8007, "a");
        TrackingUtil.assignAttribute(7, "userX");
        TrackingUtil.setAttribute(7, "b");
        List<String> calls = report(TrackingUtil.Attribute::setTracker);
        TrackingUtil.removeAttribute(0x8007);
        TrackingUtil.removeAttribute(7);
        assertTrue(calls.toString(), calls.contains("setAttributeString[true, 7, sysX, a]"));
        assertTrue(calls.contains("setAttributeString[false, 7, userX, b]"));
    }

    /** Holds tracking as a screen of the app does: the lock, then the app's root tag. */
    private static void hold() {
        TrackingUtil.lock("test");
        TrackingUtil.setRootTag("12");
    }

    @Test
    public void gaCustomDimensionSlots() {
        hold();
        TrackingUtil.assignAttribute(3, "lv");
        TrackingUtil.setAttribute(3, "5");
        TrackingUtil.assignAttribute(12, "far"); // user slots from 10 have no dimension
        TrackingUtil.setAttribute(12, "x");
        TrackingUtil.assignAttribute(0x800A, "sys10"); // system slots from 10 neither
        TrackingUtil.setAttribute(0x800A, "y");
        TrackingUtil.trackPageView("dimtest");
        TrackingUtil.removeAttribute(3);
        TrackingUtil.removeAttribute(12);
        TrackingUtil.removeAttribute(0x800A);
        TrackingUtil.trackEvent("dimtest_after");
        // The last unlock dispatches the event before the sessions stop.
        int dispatched = GAServiceManager.dispatched;
        TrackingUtil.unlock("test");
        assertTrue(GAServiceManager.dispatched > dispatched);

        Map<String, String> view = hit("screenName", "/v2/12/dimtest");
        assertEquals("lv:5", view.get("customDimension14"));
        // A removed attribute goes with no later hit.
        assertNull(hit("eventAction", "dimtest_after").get("customDimension14"));
        assertTrue(view.get("customDimension1").startsWith("PlayTime:"));
        for (String v : view.values()) {
            assertFalse(v, v.startsWith("far:") || v.startsWith("sys10:"));
        }
    }

    @Test
    public void playTimeCountsOnGamePagesOnly() throws Exception {
        TrackingUtil.lock("test");
        TrackingUtil.setRootTag("playtime");
        TrackingUtil.trackPageView("menu");
        TrackingUtil.trackGameView("field");
        Thread.sleep(1300);
        TrackingUtil.trackPageView("shop"); // the field's second is play time
        Thread.sleep(1100);
        TrackingUtil.trackEvent("shopped"); // the shop's is not
        List<String> calls = report(TrackingUtil.Attribute::setTracker);
        TrackingUtil.unlock("test");
        assertTrue(calls.toString(), calls.contains("setAttributeInt[true, 0, PlayTime, SECOND, 1]"));
    }

    @Test
    public void apsalarShortRootTag() {
        assertEquals("castl", TrackerApsalarV6.createShortRootTag("a.b.castle."));
        assertEquals("12", TrackerApsalarV6.createShortRootTag("12"));
        assertEquals("unknown", TrackerApsalarV6.createShortRootTag("..."));
        assertNull(TrackerApsalarV6.createShortRootTag(null));
        assertEquals("", TrackerApsalarV6.removeTailDot("."));
    }

    @Test
    public void purchasesFollowEachTrackersRules() {
        hold();
        Adjust.calls.clear();
        // Service 12 is social: Adjust takes coin purchases and no item purchases.
        TrackingUtil.trackPurchaseItem("item1", "Sword", 100, 1, "JPY");
        assertTrue(Adjust.calls.isEmpty());
        assertTrue(Apsalar.calls.toString(), Apsalar.calls.contains(
                "event __iap__ {\"ps\":\"YOUR_APSALAR_API_KEY\",\"pk\":\"Sword\",\"pn\":\"item1\",\"pcc\":\"JPY\",\"pq\":1,\"pp\":\"100\",\"r\":\"100\"}"));

        TrackingUtil.trackPurchaseCoin("coin500", 500, "JPY");
        assertEquals("trackEvent YOUR_ADJUST_REVENUE_TOKEN 500.0 JPY", Adjust.calls.get(0));

        // The full purchase: revenue from the store's micros, unless a price is given.
        TrackingUtil.trackFullPurchaseCoin("coin1200", storePurchase("coin1200", 0), 1200, 1200, "JPY");
        TrackingUtil.trackFullPurchaseCoin("coin980", storePurchase("coin980", 980), 980, 980, "JPY");
        TrackingUtil.unlock("test");
        assertEquals("trackEvent YOUR_ADJUST_REVENUE_TOKEN 1200.0 JPY", Adjust.calls.get(1));
        assertEquals("trackEvent YOUR_ADJUST_REVENUE_TOKEN 980.0 JPY", Adjust.calls.get(2));
        assertTrue(Apsalar.calls.toString(), called(Apsalar.calls,
                "event __iap__ {\"ps\":\"YOUR_APSALAR_API_KEY\",\"pk\":\"coin980\",\"pn\":\"coin980\",\"pcc\":\"JPY\",\"pq\":1,\"pp\":980"));
    }

    /** A purchase whose store price is 1200 in micros. */
    private static PurchaseTracker storePurchase(String productKey, int price) {
        return new PurchaseTracker(productKey, price, "JPY") {
            @Override
            public String getPriceMicros() {
                return "1200000000";
            }
        };
    }

    @Test
    public void newRootTagFlushesTheOldOne() {
        TrackingUtil.lock("test");
        TrackingUtil.setRootTag("flushA");
        TrackingUtil.launchGame();
        TrackingUtil.assignAttribute(4, "keep");
        TrackingUtil.setAttribute(4, "v");
        TrackingUtil.setRootTag("flushB");
        // The old tag's stat event goes out under the old tag, the new tag starts fresh.
        assertNotNull(hit("screenName", "/v2/flushA/game/top"));
        assertNotNull(Tracker.hits.toString(), hit("eventCategory", "/v2/flushA", "eventAction", "stat"));
        assertNotNull(hit("eventCategory", "/v2/flushB", "eventAction", "first"));
        assertFalse(report(TrackingUtil.Attribute::setTracker).contains("setAttributeString[false, 4, keep, v]"));

        // Back on the first tag its statistics and user attributes are restored.
        TrackingUtil.setRootTag("flushA");
        List<String> calls = report(TrackingUtil.Attribute::setTracker);
        TrackingUtil.unlock("test");
        assertTrue(calls.toString(), calls.contains("setAttributeString[false, 4, keep, v]"));
        assertTrue(calls.contains("setAttributeInt[true, 1, PlayCount, COUNT, 1]"));
    }
}
