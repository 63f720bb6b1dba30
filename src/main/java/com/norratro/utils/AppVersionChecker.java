package com.norratro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Checks the installed version against the lowest version the platform server accepts.
 */
public class AppVersionChecker {

    /**
     * Asks the platform server (api/version/&lt;appId&gt;, reply {"stat":"ok","versionCode":n}) for
     * the lowest accepted version code. When the installed version code is lower, the version-up
     * dialog is shown on the activity and false is returned. Must run off the main thread; throws
     * when the server gives no answer.
     */
    public boolean isVersionValid(final Activity activity) throws Exception {
        String url = ServiceManager.getInstance().getServerAddress() + "api/version/" + ServiceManager.getInstance().getAppId();
        HttpUtil httpUtil = new HttpUtil(0);
        httpUtil.setNetworkType(-1);
        httpUtil.setContext(activity);
        httpUtil.setTimeouts(5000, 10000);
        if (httpUtil.init(url, 0, HttpUtil.METHOD_GET, 0) != HttpUtil.INIT_OK) {
            throw new IOException("version check: no connection");
        }
        httpUtil.execute();
        if (httpUtil.getResponseCode() / 100 != 2) {
            throw new IOException("version check: HTTP " + httpUtil.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (httpUtil.available() > 0) {
            body.write(httpUtil.readBlock());
            httpUtil.nextBlock();
        }
        int lowestVersionCode = new JSONObject(new String(body.toByteArray(), "UTF-8")).getInt("versionCode");
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        RuntimeLog.d("version code " + versionCode + ", lowest accepted " + lowestVersionCode);
        if (versionCode >= lowestVersionCode) {
            return true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVersionUpDialog(activity);
            }
        });
        return false;
    }

    /**
     * The only button opens the app's store page and closes the activity.
     */
    private void showVersionUpDialog(final Activity activity) {
        PackageResource res = PackageResource.getInstance();
        new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(activity.getString(res.getIdentifier("string", "ggee_Main_versionup_mandatory_msg")))
            .setPositiveButton(activity.getString(res.getIdentifier("string", "ggee_MainFinish_GoMarket")),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                               Uri.parse("market://details?id=" + activity.getPackageName())));
                                       activity.finish();
                                   }
                               })
            .show();
    }
}
