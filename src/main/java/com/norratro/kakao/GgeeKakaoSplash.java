/*
 * Splash activity that ends in either the login screen or the game. With stored Kakao tokens it
 * fetches the local user, then the friend list, then logs in to the server and starts the game.
 * Without tokens it opens the activity whose manifest meta-data marks it as the Kakao login
 * screen. The splash animation steps and both launches run as messages on mHandler, while the
 * version check and server login run on worker threads that report back through the same handler.
 * startLogin and startGame re-post themselves every 500 ms until both the splash timer and the
 * version check have finished.
 */
package com.norratro.kakao;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norratro.GgeeTrackBase;
import com.norratro.c2dm.PushRegistrar;
import com.norratro.kakao.auth.KakaoAccountApi;
import com.norratro.kakao.auth.KakaoFactory;
import com.norratro.kakao.auth.KakaoUserStore;
import com.norratro.purchase.googlev3.ResultCallback;
import com.norratro.purchase.googlev3.PurchaseInitializer;
import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.AppVersionChecker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.UserAgentProvider;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import org.json.JSONObject;

/**
 * 作品ごとに用意するsplashクラス
 *
 */
public class GgeeKakaoSplash extends GgeeTrackBase implements noSdkProguardInterface {
    private static final int TIME_SPLASH_LOGIN = 1000; //スプラッシュ描画時間(ログイン前)
    private static final int TIME_SPLASH_GAME = 2000; //スプラッシュ描画時間(ログイン後)

    /**
     * Message codes for mHandler. startLogin and startGame re-post their own codes while they
     * wait, and worker threads post the two dialog codes with the message text in obj.
     */
    private static final int HANDLER_START_LOGIN = 0; //ログイン画面起動
    private static final int HANDLER_START_GAME = 1; //ゲーム起動
    private static final int HANDLER_INVISIBLE_KAKAO_SPLASH = 2; //kakaoのスプラッシュを消す
    private static final int HANDLER_VISIBLE_GGEE_SPLASH = 3; //Ggeeのスプラッシュ出現
    private static final int HANDLER_VISIBLE_PROGRESS = 4; //プログレスバーを出現
    private static final int HANDLER_FINISH_SPLASH = 5; //スプラッシュの時間が終了
    private static final int HANDLER_GGEE_LOGIN = 6; //Ggeeにログイン
    private static final int HANDLER_ERROR_DIALOG = 7; //やり直し
    private static final int HANDLER_CONTACT_DIALOG = 8; //問い合わせ画面

    private Kakao mKakao;
    /**
     * Every splash step lasts this long. Kakao fade at T, Ggee symbol at T+300, splash done at
     * 2T+300, progress at 3T+300. With T=1000 that is 1000, 1300, 2300 and 3300 ms after the first
     * resume.
     */
    private int mSplashTime = TIME_SPLASH_LOGIN;
    /**
     * Set only by HANDLER_FINISH_SPLASH; together with mIsVersionChecked it gates startLogin and
     * startGame.
     */
    private boolean mIsFinishSplash = false;
    /**
     * volatile because the version-check thread writes these flags while the main thread reads
     * them in the gates and the handler.
     */
    private volatile boolean mIsVersionChecked = false;
    private volatile boolean mIsShowVersionUPDialog = false;
    /**
     * While true, any handler message dismisses an open dialog and finishes the activity instead
     * of running its step.
     */
    private boolean mIsPause = false;
    /**
     * Keeps the splash timers from being posted again on later resumes.
     */
    private boolean mIsSplashStart  = false;
    private AlertDialog mErrorDialog = null;
    /**
     * Server error code from a failed login. "R7" triggers a game unregister, and the code goes
     * into the support mail's subject and body.
     */
    private String mContactErrorCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initIntent may finish or relaunch this activity; returning here keeps setup from running
        // on an instance that is going away.
        if (!initIntent()) {
            return;
        }

        TrackingUtil.trackPageView("kakao_splash");

        mIsFinishSplash = false;
        mIsVersionChecked = false;
        mIsShowVersionUPDialog = false;
        mIsSplashStart = false;

        PurchaseInitializer.init(getApplicationContext(), ServiceManager.getInstance().getAppId(), new ResultCallback() {
            @Override
            public void onResult(String jsonString) { }
        });

        setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_kakao_splash"));
        mKakao = KakaoFactory.create(getApplicationContext());

        // With tokens the splash steps stretch to 2000 ms while localUser, then friends, then
        // ggeeLogin run. Without tokens startLogin is called now but only re-posts itself until
        // the gates open.
        if (mKakao.hasTokens()) {
            mSplashTime = TIME_SPLASH_GAME;
            localUser();
        } else {
            startLogin();
        }

        // Both branches above wait on the flag this check sets before they launch anything.
        checkAppVersion();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
        RuntimeLog.d("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        RuntimeLog.d("onResume");

        // Only the first resume posts the Kakao fade at mSplashTime and the Ggee symbol 300 ms
        // later.
        if (!mIsSplashStart) {
            mIsSplashStart = true;
            mHandler.sendEmptyMessageDelayed(HANDLER_INVISIBLE_KAKAO_SPLASH, mSplashTime);
            mHandler.sendEmptyMessageDelayed(HANDLER_VISIBLE_GGEE_SPLASH, mSplashTime + 300);
        }
    }

    private boolean initIntent() {
        boolean shouldContinue = false;

        RuntimeLog.d("" + getIntent());
        // A splash started with FLAG_ACTIVITY_NEW_TASK that is not the task root is simply
        // finished, leaving the screen beneath it in front.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            RuntimeLog.d("intent finish");
            finish();
        } else if (!isTaskRoot() && (getIntent().getFlags() == 0)
                   && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // A flagless VIEW intent on a non-root splash is treated as a return from the browser.
            // This instance finishes and the same intent is relaunched with NEW_TASK and
            // REORDER_TO_FRONT.
            RuntimeLog.d("get back from browser");
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
        } else {
            // Only this branch lets onCreate continue.
            shouldContinue = true;
        }

        return shouldContinue;
    }

    private synchronized void startLogin() {
        RuntimeLog.d("startLogin start");
        // Until both the splash timer and the version check are done, this retries in 500 ms. Each
        // retry passes the handler's pause and version checks, so the chain stops if the activity
        // pauses or the version is invalid.
        if (!mIsFinishSplash || !mIsVersionChecked) {
            mHandler.sendEmptyMessageDelayed(HANDLER_START_LOGIN, 500);
            return;
        }

        try {
            TrackingUtil.trackPageView("kakao_login");

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            String activityName = "";
            // Takes the first activity flagged kakao_login_activity. If none is flagged, the name
            // stays empty and starting it throws; that exception, like a null activities array, is
            // only logged.
            for (ActivityInfo info : packageInfo.activities) {
                if (info.metaData != null && info.metaData.getBoolean("kakao_login_activity", false)) {
                    activityName = info.name;
                    break;
                }
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), activityName));
            startActivity(intent);
        } catch (Exception e) {
            RuntimeLog.e("startLogin error", e);
        }
        RuntimeLog.d("startLogin activity");
        // The splash finishes even when the login launch failed.
        finish();
    }

    private synchronized void startGame() {
        RuntimeLog.d("startGame start");
        if (!mIsFinishSplash || !mIsVersionChecked) {
            mHandler.sendEmptyMessageDelayed(HANDLER_START_GAME, 500);
            return;
        }

        TrackingUtil.trackPageView("kakao_game");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(getPackageName(), getGameLaunchName()));

        try {
            startActivity(intent);
        } catch (Exception e) {
            RuntimeLog.e("start Game error", e);
        }
        finish();
        // The fade transition is applied right after finish, so the splash fades into the game.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void ggeeLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker thread, so results reach the UI only through mHandler. An
                    // empty result gives the retry dialog. A "stat" of "ok" starts the game and
                    // registers for push. Any other stat stores the code and shows the contact
                    // dialog.
                    String result = KakaoAccountApi.login(GgeeKakaoSplash.this);
                    if (result.length() == 0) {
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG,
                                             getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser"))));
                    } else {
                        JSONObject json = new JSONObject(result);
                        if (json.getString("stat").equals("ok")) {
                            mHandler.sendEmptyMessage(HANDLER_START_GAME);
                            try {
                                // Push-registration failures are swallowed here; otherwise the
                                // outer catch would turn a successful login into the retry dialog.
                                PushRegistrar.getInstance().getPushService().register(GgeeKakaoSplash.this, 1);
                            } catch (Exception e) { }
                        } else {
                            // Written before the message is sent, so errorContactDialog, reached
                            // through the handler, sees the new code.
                            mContactErrorCode = json.getString("code");
                            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_CONTACT_DIALOG,
                                                 getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_register_error"))));
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including bad JSON or a missing "stat" or "code" key, leads
                    // to the same retry dialog as an empty result.
                    RuntimeLog.e("login error", e);
                    mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG,
                                         getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser"))));
                }
            }
        }).start();
    }

    private void checkAppVersion() {
        // mIsVersionChecked ends up true whether the check passes, fails or throws, so the start
        // gates never wait on it forever.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AppVersionChecker appVersionChecker = new AppVersionChecker();
                    if (!appVersionChecker.isVersionValid(GgeeKakaoSplash.this)) {
                        // Once this is set, mHandler drops every message, so no further splash
                        // step, retry or launch runs.
                        mIsShowVersionUPDialog = true;
                    }
                } catch (Exception e) {
                    RuntimeLog.d("AppVersionCheckDalvik error");
                    mIsVersionChecked = true;
                }

                mIsVersionChecked = true;
                RuntimeLog.d("Version check ok");
            }
        }).start();
    }

    /*
     * local userの取得
     */
    private void localUser() {
        RuntimeLog.d("localUser");
        // On success the user_id is saved (a missing key is only logged) and friends() follows
        // even if saving failed. On error, errorDialog decides between the login screen and a
        // retry from localUser.
        KakaoResponseHandler handler = new KakaoResponseHandler(getApplicationContext()) {
            public void onError(int id, int code, JSONObject json) {
                errorDialog(code, getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser")));
            }

            public void onComplete(int id, int code, JSONObject json) {
                if (json != null) {
                    RuntimeLog.d("result:" + json.toString());
                    try {
                        KakaoUserStore.getInstance().saveUserId(json.getString("user_id"));
                    } catch (Exception e) {
                        RuntimeLog.e("user json error", e);
                    }
                }

                friends();
            }
        };
        mKakao.localUser(handler);
    }

    /*
     * friend一覧の取得
     */
    private void friends() {
        // Any completion moves on to ggeeLogin whatever its payload; an error shows the
        // friends-list retry dialog.
        KakaoResponseHandler handler = new KakaoResponseHandler(getApplicationContext()) {
            public void onError(int id, int code, JSONObject json) {
                errorDialog(code, getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_friendsList")));
            }

            public void onComplete(int id, int code, JSONObject json) {
                ggeeLogin();
            }
        };
        mKakao.friends(handler);
    }

    /**
     * kakaoスプラッシュは消す
     */
    private void invisibleKakaoSplash() {
        RuntimeLog.d("invisibleKakaoSplash start");
        // If the layout lacks this id, the null view throws; the exception is caught and logged in
        // handleMessage.
        View kakaoSymbol = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_kakao_symbol"));

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_out"));
        kakaoSymbol.startAnimation(fadeOutAnimation);
    }

    /**
     * ggeeスプラッシュを表示
     */
    private void visibleGgeeSplash() {
        RuntimeLog.d("visibleGgeeSplash start");
        View ggeeSymbol = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_ggee_symbol"));
        // The symbol is made visible before the fade-in starts, so the animation is shown.
        ggeeSymbol.setVisibility(View.VISIBLE);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_in"));
        ggeeSymbol.startAnimation(fadeInAnimation);
    }

    /**
     * プログレスバーを表示
     */
    private void visibleProgress() {
        RuntimeLog.d("visibleProgress start");
        View progressView = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_progress"));
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * エラーダイアログの表示
     *
     * @param errorCode
     *            エラーコード
     * @param message
     *            エラーメッセージ
     */
    private void errorDialog(final int errorCode, final String message) {
        // Kakao code -400 sends the user to the login screen instead of a dialog. Every other
        // code, including the 0 passed by the handler, shows a dialog whose button restarts the
        // chain from localUser.
        if (errorCode == -400) {
            startLogin();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread keeps dialog creation on the UI thread whichever thread calls.
                    // The dialog cannot be cancelled, so retrying is the only way out.
                    mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cleared so that a later pause check does not try to dismiss
                                    // a dialog that is already closed.
                                    mErrorDialog = null;
                                    localUser();
                                }
                            }).create();
                    mErrorDialog.show();
                }
            });
        }
    }

    /**
     * 問い合わせを促すダイアログ
     *
     * @param message
     *            メッセージ
     */
    private void errorContactDialog(final String message) {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // エラーコードR7の場合はゲーム登録を解除
                    if (mContactErrorCode.equals("R7")) {
                        GgeeKakaoApi.gameUnregister(GgeeKakaoSplash.this, null);
                    }
                    // Both buttons finish the splash; the support button first opens a mail draft.
                    mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this).setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_support_button")),
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   mErrorDialog = null;
                                                   contact();
                                                   finish();
                                               }
                                           })
                        .setNegativeButton(getString(PackageResource.getInstance().getIdentifier("string", "ggee_MainFinish_OKButton")),
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   mErrorDialog = null;
                                                   finish();
                                               }
                                           })
                        .create();
                    mErrorDialog.show();
                }
            });
    }

    /**
     * メール問い合わせ.
     */
    private void contact() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (Exception e) {
        }
        String messageBody;
        // Three blank lines leave room for the user's own text above the fixed section with the
        // error code and user agent.
        messageBody = "\n\n\n";
        messageBody += getString(PackageResource.getInstance().getIdentifier("string", "ggee_support_mail_do_not_delete_this_section")) + "\n";
        messageBody += "ErrorCode: " + mContactErrorCode + "\n";
        messageBody += "User Agent: " + UserAgentProvider.getUserAgent() + "\n";

        Uri uri = Uri.parse("mailto:" + RegionManager.getInstance().getSupportEmailAddress());
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);

        // The subject is serviceId.appId.errorCode; with code R7 it ends in ".R7".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ServiceManager.getInstance().getServiceId() + "." + ServiceManager.getInstance().getAppId() + "." + mContactErrorCode);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // With no mail app, startActivity throws. The exception is ignored and the caller
            // still finishes the activity.
            startActivity(emailIntent);
        }catch(Exception e){
        }
    }


    /**
     * Handler
     */
    private final Handler mHandler = new Handler(){
        // Each message first passes three checks. A finishing activity ignores it, a paused one
        // dismisses any dialog and finishes, and an invalid version drops it. This is what stops
        // splash steps and launch retries once the app leaves the foreground.
        @Override
        public void handleMessage(Message msg) {
            try {
                if ( isFinishing() ) {
                    return;
                }

                if (mIsPause) {
                    RuntimeLog.d("mIsPause finish");
                    if (mErrorDialog != null && mErrorDialog.isShowing()) {
                        mErrorDialog.dismiss();
                    }
                    finish();
                    return;
                } else if (mIsShowVersionUPDialog) {
                    RuntimeLog.d("VersionUP dialog handle return");
                    return;
                }

                RuntimeLog.d("handler what:" + msg.what);
                switch (msg.what) {
                case HANDLER_START_LOGIN: //ログイン画面起動
                    startLogin();
                    break;
                case HANDLER_START_GAME: //ゲーム起動
                    startGame();
                    break;
                case HANDLER_INVISIBLE_KAKAO_SPLASH: //Kakaoのスプラッシュを消す
                    invisibleKakaoSplash();
                    break;
                case HANDLER_VISIBLE_GGEE_SPLASH: //Ggeeのスプラッシュ出現
                    visibleGgeeSplash();
                    // The Ggee symbol is held for another mSplashTime before the splash counts as
                    // finished.
                    mHandler.sendEmptyMessageDelayed(HANDLER_FINISH_SPLASH, mSplashTime);
                    break;
                case HANDLER_VISIBLE_PROGRESS: //プログレスバーを現わす
                    visibleProgress();
                    break;
                case HANDLER_FINISH_SPLASH: //スプラッシュの時間が終了
                    mIsFinishSplash = true;
                    // The progress bar appears only if no launch has finished the activity within
                    // a further mSplashTime; with T=2000 it shows 6300 ms after resume.
                    mHandler.sendEmptyMessageDelayed(HANDLER_VISIBLE_PROGRESS, mSplashTime);
                    break;
                case HANDLER_GGEE_LOGIN: //Ggeeにログイン
                    ggeeLogin();
                    break;
                case HANDLER_ERROR_DIALOG: //やり直し
                    // Code 0 is never -400, so server-login failures always get the retry dialog
                    // rather than the login screen.
                    errorDialog(0, (String)msg.obj);
                    break;
                case HANDLER_CONTACT_DIALOG: // 問い合わせ
                    errorContactDialog(((String)msg.obj));
                    break;
                }
            } catch (Exception e) {
                // An exception from any step, such as a missing layout view, is logged and that
                // message is dropped.
                RuntimeLog.e("handleMessage Error", e);
            }
        }
    };
}
