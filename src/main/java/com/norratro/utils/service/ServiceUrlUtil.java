package com.norratro.utils.service;

import android.content.Context;
import android.net.Uri;

import com.norratro.service.ServiceManager;

/**
 * Builds platform page URLs that carry the app's ids and the user's locale as query parameters.
 * init keeps the ids of the SDK settings.
 */
public final class ServiceUrlUtil {

    private static String appId;
    private static int serviceId;

    private ServiceUrlUtil() {
    }

    public static void init(Context context) {
        appId = ServiceManager.getInstance().getAppId();
        serviceId = ServiceManager.getInstance().getServiceId();
    }

    /**
     * withAppInfo adds appId and serviceId, withLocale the locale of the context.
     */
    public static String buildUrl(Context context, String url, boolean withAppInfo, boolean withLocale) {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        if (withAppInfo) {
            builder.appendQueryParameter("appId", appId);
            builder.appendQueryParameter("serviceId", String.valueOf(serviceId));
        }
        if (withLocale) {
            builder.appendQueryParameter("locale",
                    context.getResources().getConfiguration().locale.toString());
        }
        return builder.build().toString();
    }
}
