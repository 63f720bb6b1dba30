/*
 * Downloads the footer JSON from the game server for the configured appId, then every image it
 * names, all on the thread that setDataLoadListener starts. The getters return the parsed fields
 * as they are, so they are null until a load succeeds, and a later load replaces them. The lists
 * and the button 05 style are stored only after every part has parsed and every image has been
 * fetched, and only then is the listener told.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norratro.service.ServiceConfig;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the SNS footer data from the platform server: the URL patterns that show the footer, the
 * four URL buttons, the images of button 05, the menu items and the backgrounds. The images are
 * fetched from the URLs the data names.
 */
public class SNSDataManager {
	
	public interface DataLoadListener {
		void onDataLoaded();
	}
	
	private static final String FOOTER_PATH = "sns/footer?appId=";
	
	/**
	 * Made by the first getInstance call; a context passed to later calls is not kept.
	 */
	private static SNSDataManager sInstance;
	
	private final Context mContext;
	private DataLoadListener mDataLoadListener;
	
	private ArrayList<String> mFooterVisibleUrls;
	private ArrayList<FooterResItem> mFooterResItemList;
	private FooterButtonStyle mFooterButtonStyle;
	private ArrayList<FooterMenuItem> mFooterMenuItemList;
	private Drawable mFooterBackgroundDrawable;
	private Drawable mFooterMenuHeaderBackgroundDrawable;
	private Drawable mFooterMenuTitleDrawable;
	
	private SNSDataManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Synchronized so two threads calling it first at the same time still share one instance.
	 */
	public static synchronized SNSDataManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new SNSDataManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Keeps the listener and loads the footer data on a background thread. The listener is told
	 * on that thread once all data and images are in; a failed load is logged and not told.
	 */
	public void setDataLoadListener(DataLoadListener listener) {
		// Each call starts another load, and the listener set last is the one told when any of
		// them ends.
		mDataLoadListener = listener;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				load();
			}
		}).start();
	}
	
	private void load() {
		// serverUrl ends with "/", so with appId 42 the request goes to
		// <serverUrl>sns/footer?appId=42.
		String url = ServiceConfig.getServerUrl() + FOOTER_PATH + ServiceManager.getInstance().getAppId();
		RuntimeLog.d("load() url:" + url);
		try {
			JSONObject json = new JSONObject(new String(get(url), "UTF-8"));
			
			ArrayList<String> visibleUrls = new ArrayList<String>();
			JSONArray patterns = json.getJSONArray("visibleUrls");
			for (int i = 0; i < patterns.length(); i++) {
				visibleUrls.add(patterns.getString(i));
			}
			
			ArrayList<FooterResItem> resItems = new ArrayList<FooterResItem>();
			JSONArray buttons = json.getJSONArray("buttons");
			// Each button costs three image requests made one after another, so four buttons mean
			// twelve downloads before button 05 is read.
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject button = buttons.getJSONObject(i);
				resItems.add(new FooterResItem(button.getString("url"), button.getInt("position"),
						image(button, "released"), image(button, "pressed"), image(button, "highlight")));
			}
			
			// button05 must hold all four image keys; a missing key throws and the whole load is
			// dropped.
			JSONObject b05 = json.getJSONObject("button05");
			FooterButtonStyle style = new FooterButtonStyle(image(b05, "released"), image(b05, "pressed"),
					image(b05, "highlight"), image(b05, "openedPressed"));
			
			ArrayList<FooterMenuItem> menuItems = new ArrayList<FooterMenuItem>();
			JSONArray menu = json.getJSONArray("menu");
			for (int i = 0; i < menu.length(); i++) {
				JSONObject menuItem = menu.getJSONObject(i);
				menuItems.add(new FooterMenuItem(menuItem.getString("url"), image(menuItem, "released"), image(menuItem, "pressed")));
			}
			
			JSONObject backgrounds = json.getJSONObject("backgrounds");
			// The three backgrounds are stored as each one downloads, ahead of the lists.
			mFooterBackgroundDrawable = image(backgrounds, "footer");
			mFooterMenuHeaderBackgroundDrawable = image(backgrounds, "menuHeader");
			mFooterMenuTitleDrawable = image(backgrounds, "menuTitle");
			mFooterVisibleUrls = visibleUrls;
			mFooterResItemList = resItems;
			mFooterButtonStyle = style;
			mFooterMenuItemList = menuItems;
		} catch (Exception e) {
			// Any IO, JSON or decode exception ends the load here: it is logged and the listener
			// is not called.
			RuntimeLog.e("load() failed", e);
			return;
		}
		mDataLoadListener.onDataLoaded();
	}
	
	/**
	 * owner.getString throws when the key is missing; decodeByteArray returns null, not an
	 * exception, for bytes it cannot decode.
	 */
	private Drawable image(JSONObject owner, String name) throws Exception {
		byte[] png = get(owner.getString(name));
		return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeByteArray(png, 0, png.length));
	}
	
	/** GET of a URL; an HTTP error status throws from getInputStream. */
	private static byte[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read blocks until it has at least one byte or returns -1 at the end, so the loop
			// stops only at the end of the stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
	
	/**
	 * Getters return the stored lists themselves, not copies, and null before the first successful
	 * load.
	 */
	public ArrayList<String> getFooterVisibleUrls() {
		return mFooterVisibleUrls;
	}
	
	public ArrayList<FooterResItem> getFooterResItemList() {
		return mFooterResItemList;
	}
	
	public FooterButtonStyle getFooterButtonStyle() {
		return mFooterButtonStyle;
	}
	
	public ArrayList<FooterMenuItem> getFooterMenuItemList() {
		return mFooterMenuItemList;
	}
	
	public Drawable getFooterBackgroundDrawable() {
		return mFooterBackgroundDrawable;
	}
	
	public Drawable getFooterMenuHeaderBackgroundDrawable() {
		return mFooterMenuHeaderBackgroundDrawable;
	}
	
	public Drawable getFooterMenuTitleDrawable() {
		return mFooterMenuTitleDrawable;
	}
}
