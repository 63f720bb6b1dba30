package com.norratro.exception;

/**
* 例外基底クラス
*/
public class GgeeException extends Exception
{
	private static final long serialVersionUID = -204651656077691901L;
	
	/**
	* コンストラクタ
	* @param message メッセージ
	* @param cause 原因
	*/
	public GgeeException( String message, Exception cause )
	{
		// The originating exception is kept as the cause so stack traces chain.
		super( message, cause );
	}
}
