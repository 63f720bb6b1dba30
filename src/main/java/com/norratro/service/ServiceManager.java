package com.norratro.service;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.norratro.utils.android.RuntimeLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK settings of res/xml/ggee_config.xml, read once by GgeeSdk.createInstance. Each child
 * element of the root is one setting: its tag is the name, its text the value.
 */
public class ServiceManager {
	private static ServiceManager sInstance = new ServiceManager(new HashMap<String, String>());

	private final Map<String, String> mValues;
	private final ServiceConfig mConfig;

	private ServiceManager(Map<String, String> values) {
		mValues = values;
		mConfig = new ServiceConfig(this);
	}

	public static ServiceManager getInstance() {
		return sInstance;
	}

	/**
	 * Parses the config XML and makes it the current settings.
	 */
	public static void load(Context context, int configXmlId) {
		Map<String, String> values = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(configXmlId);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					String name = parser.getName();
					values.put(name, parser.nextText().trim());
				}
				event = parser.next();
			}
		} catch (Exception e) {
			RuntimeLog.e("ggee_config parse error", e);
		} finally {
			parser.close();
		}
		sInstance = new ServiceManager(values);
	}

	String value(String name) {
		String value = mValues.get(name);
		return value == null ? "" : value;
	}

	private int intValue(String name) {
		try {
			return Integer.parseInt(value(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public ServiceConfig get() {
		return mConfig;
	}

	public String getAppId() {
		return value("appId");
	}

	public int getServiceId() {
		return intValue("serviceId");
	}

	public int getServerId() {
		return intValue("serverId");
	}

	public String getConsumerKey() {
		return value("consumerKey");
	}

	/**
	 * The account server; ends with "/".
	 */
	public String getServerAddress() {
		return value("accountServer");
	}

	public String getLoginUrl() {
		return value("loginUrl");
	}
}
