/*
 * Stands in for the Facebook API by showing a plain alert for each social call and blocking the
 * calling thread until that alert is dealt with. The alert's title is the call's name and its body
 * is the given text. Every call replaces mArg with a fresh wait handle, posts dialog creation to
 * the UI thread and waits on that handle. The OK button, regained window focus, stop() or a failed
 * dialog build releases the wait. Every call returns 0, and no Facebook request is sent.
 */
package com.norratro.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.UserAgentProvider;

public class FacebookApiError implements FacebookApiInterface , noProguardInterface {

	/**
	 * Wait handle of the call in progress; the blocked caller and the UI-thread callbacks share
	 * it, and each new call replaces it.
	 */
	private UtilArgument mArg = null;
	
	/**
	 * Dialog of the latest call, written on the UI thread once built and cleared by stop().
	 */
	private Dialog mDialog = null;
	
	/**
	 * コンストラクタ
	 */
	public FacebookApiError() {
		RuntimeLog.v( "FacebookApiError create" );
	}

	/**
	 * フォーカス時のイベントハンドラ
	 */
	@Override
	public void focusChange(boolean focus) {
		RuntimeLog.v( "FacebookApiError focusChange focus: " + focus );

		// Regaining focus releases a pending wait with false, so the caller does not stay blocked
		// when the window comes back without OK being pressed.
		if( focus && mArg != null ){
			mArg.signal( false );
		}
	}

	/**
	 * 終了時
	 */
	@Override
	public void stop() {
		RuntimeLog.v( "FacebookApiError stop" );

		// The alert is dismissed and the pending wait released, so shutting down leaves no caller
		// blocked on the current handle.
		if( mDialog != null ){
			mDialog.dismiss();
			mDialog = null;
		}
		if( mArg != null ){
			mArg.signal( false );
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		RuntimeLog.v( "FacebookApiError onActivityResult requestCode: " + requestCode );
	}
	
	@Override
	public String getAppId() {
		RuntimeLog.v( "FacebookApiError getAppId" );
		
		return "";
	}
	
	@Override
	public int socialFacebookActivity( final Activity activity, final String json, final int flg ) {
		RuntimeLog.v( "FacebookApiTicket socialFacebookActivity json: " + json + " flg: " + flg );
		
		// ダイアログを用意
		// The dialog is built on the UI thread. This method must not itself run on the UI thread,
		// because the wait below blocks.
		// The wait handle is made before the dialog is posted, so a signal from the UI thread
		// always reaches it.
		mArg = new UtilArgument();
		activity.runOnUiThread( new Runnable() {
			public void run() {
				mDialog = createDialogActivity( activity, json );
			}
		});
		
		// ダイアログが動くまで待つ
		// This returns once OK, a focus regain, stop() or a dialog creation failure signals. The
		// signalled value is ignored and 0 is returned.
		mArg.waitResult();
		
		return 0;
	}
	
	@Override
	public int socialFacebookInvite( final Activity activity, final String json, final int flg ) {
		RuntimeLog.v( "FacebookApiTicket socialFacebookInvite json: " + json + " flg: " + flg );
		
		// ダイアログを用意
		mArg = new UtilArgument();
		// This is the same handshake as socialFacebookActivity: build on the UI thread, block here
		// until signalled, and ignore the signalled value.
		activity.runOnUiThread( new Runnable() {
			public void run() {
				mDialog = createDialogInvite( activity, json );
			}
		});
		
		// ダイアログが動くまで待つ
		mArg.waitResult();
		
		return 0;
	}
	
	@Override
	public int facebookFeedMe( final Activity activity, final String json, final int isDialog ) {
		RuntimeLog.v( "FacebookApiTicket facebookFeedMe json: " + json + " isDaialog: " + isDialog );
		
		// ダイアログを用意
		mArg = new UtilArgument();
		activity.runOnUiThread( new Runnable() {
			public void run() {
				mDialog = createDialogFeedMe( activity, json );
			}
		});
		
		// ダイアログが動くまで待つ
		mArg.waitResult();
		
		return 0;
	}
	
	@Override
	public int facebookFeedFriend( final Activity activity, final String json, final String to ) {
		RuntimeLog.v( "FacebookApiTicket facebookFeedFriend json: " + json + " to: " + to );
		
		// ダイアログを用意
		mArg = new UtilArgument();
		activity.runOnUiThread( new Runnable() {
			public void run() {
				mDialog = createDialogFeedFriend( activity, json );
			}
		});
		
		// ダイアログが動くまで待つ
		mArg.waitResult();
		
		return 0;
	}
	
	@Override
	public int facebookApplicationRequest( final Activity activity, final String message, final String to, final int isInstall ) {
		RuntimeLog.v( "FacebookApiTicket facebookApplicationRequest message: " + message + " to: " + to + " isInstall: " + isInstall );
		// ダイアログを用意
		mArg = new UtilArgument();
		activity.runOnUiThread( new Runnable() {
			public void run() {
				// Only the message text is shown; the recipient and install flag are logged but
				// not used.
				mDialog = createDialogRequest( activity, message );
			}
		});
		
		// ダイアログが動くまで待つ
		mArg.waitResult();
		
		return 0;
	}
	
	private Dialog createDialogActivity( final Activity activity, final String message ) {
		return createDialog( activity, message, "socialFacebookActivity" );
	}
	
	private Dialog createDialogInvite( final Activity activity, final String message ) {
		return createDialog( activity, message, "socialFacebookInvite" );
	}
	
	private Dialog createDialogFeedMe( final Activity activity, final String message ) {
		return createDialog( activity, message, "facebookFeedMe" );
	}
	
	private Dialog createDialogFeedFriend( final Activity activity, final String message ) {
		return createDialog( activity, message, "facebookFeedFriend" );
	}
	
	private Dialog createDialogRequest( final Activity activity, final String message ) {
		return createDialog( activity, message, "facebookApplicationRequest" );
	}
	
	/**
	 * Builds and shows the alert, then returns it, or returns null if building or showing throws.
	 */
	private Dialog createDialog( final Activity activity, final String message, final String title ) {
		Dialog d = null;
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity );
			alertDialogBuilder.setTitle( title );
			
			// メッセージ
			if( UserAgentProvider.isNotSupported() ){
				// When the user agent is reported as unsupported, a fixed resource message
				// replaces the passed text.
				alertDialogBuilder.setMessage( GgeeSdk.getInstance().getResourceId( "R.string.ggee_not_support_msg" ) );
			}
			else{
				alertDialogBuilder.setMessage( message );
			}
			
			DialogUtil.setInvalidSearchButton( alertDialogBuilder );
			// Back presses cannot close the alert, so the caller waits for OK or one of the other
			// signals.
			alertDialogBuilder.setCancelable( false );
			alertDialogBuilder.setPositiveButton(
					activity.getString( GgeeSdk.getInstance().getResourceId( "R.string.ggee_button_ok" ) ),
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int whichButton ) {
							// OK signals true, but the blocked call still returns 0.
							if( mArg != null ){
								mArg.signal( true );
							}
						}
					}
			);
			d = alertDialogBuilder.create();
			d.show();
		}catch( Exception e ){
			// Signalling on failure keeps the caller from waiting for a dialog that never
			// appeared.
			d = null;
			if( mArg != null ){
				mArg.signal( false );
			}
		}
		return d;
	}
}
