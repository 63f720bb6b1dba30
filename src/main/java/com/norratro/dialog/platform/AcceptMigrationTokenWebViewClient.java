/*
 * Watches WebView loads during the account migration flow and hands a token found in a redirect
 * URL to the registered listener. When a listener is set, the URL's path is part of the migration
 * dialog URL and its query mentions token, the load is swallowed and the token value goes to
 * onComplete. Other URLs go to the parent client. Errors the parent does not handle show a bundled
 * error page for the current locale.
 */
package com.norratro.dialog.platform;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.GgeeGameWebViewClient;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.UserAgentProvider;

import java.net.URI;

/**
* PF用アカウント引き継ぎの認証コード取得要WebViewClient
*/
public class AcceptMigrationTokenWebViewClient extends GgeeGameWebViewClient
{
	/** 認証コード取得時のイベントを通知するリスナー	*/
	private GgeeAcceptMigrationTokenListener
			acceptMigrationTokenListener = null;
	
	/**
	* コンストラクタ
	* @param context コンテキスト
	*/
	public AcceptMigrationTokenWebViewClient( Context context )
	{
		super( context );
	}
	
	/*
	* WebViewClient#shouldOverrideUrlLoading(WebView, String)のオーバライド
	*/
	@Override
	public boolean shouldOverrideUrlLoading( WebView webview, String  url )
	{
		// 認証コードを取得可能時
		if( null != acceptMigrationTokenListener ){
			try{
				// 認証コント取得用URLを取得
				String acceptMigrationTokenDialogUrl = ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl();
				
				// WebViewに設定されたURLの取得
				URI uri = new URI( url );
				
				// 認証コント取得が終了したか
				if( acceptMigrationTokenDialogUrl.contains( uri.getPath() ) && null != uri.getQuery() && uri.getQuery().contains( "token" ) ){

					// token の取得
					String[] query = uri.getQuery().split( "&" );
					// For a query of a=1&token=abc the pairs are a=1 and token=abc, so onComplete
					// receives abc.
					for( String pair : query ){
						String[] item = pair.split( "=" );
						// A pair whose value is empty or holds another equals sign does not split
						// into exactly two parts, so it is skipped.
						if( 2 == item.length ){
							if( item[ 0 ].equals( "token" ) ){
								acceptMigrationTokenListener.onComplete( item[ 1 ] );
								
								// reload を行わず終了
								return true;
							}
						}
					}
					
					// token が見つからなくても reload を行わず終了
					return true;
				}
			}catch( Exception e ){
				// A malformed URL or a failing service lookup is logged, and the load then falls
				// through to the parent.
				RuntimeLog.e( e );
			}
		}
		
		return super.shouldOverrideUrlLoading( webview, url );
	}
	
	/*
	* WebViewClient#onReceivedError(WebView, int, String ,String)のオーバライド
	*/
	@Override
	public void onReceivedError( WebView webview, int errorCode, String description, String failingUrl )
	{
		// メイン遷移前にエラーが発生 かつ プロトコルが処理可能
		if( !onRecievedErrorProcess( webview, errorCode, description, failingUrl ) ){
			
			// ホストアプリ内のアセットを表示
			loadAssetsErrorPage( webview, UserAgentProvider.replaceLocale( webview.getContext(), "file:///android_asset/ggee/jacket/%locale%/view/error_nobutton.html" ), failingUrl );
		}
	}
	
	
	/**
	* GgeeAcceptMigrationTokenListenerを登録
	* @param listener GgeeAcceptMigrationTokenListener
	*/
	public void setAcceptMigrationTokenListener( GgeeAcceptMigrationTokenListener listener )
	{
		// Passing null turns token capture off, so every URL goes to the parent client.
		acceptMigrationTokenListener = listener;
	}

}
