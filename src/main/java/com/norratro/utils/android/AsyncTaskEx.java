package com.norratro.utils.android;

import android.os.AsyncTask;

/**
 * AsyncTask over Object. executeEX hands the very array it gets to doInBackground, so a caller
 * may pass a Void[] or String[] and cast it back there.
 */
public abstract class AsyncTaskEx extends AsyncTask<Object, Object, Object> {

	public final AsyncTask<Object, Object, Object> executeEX(Object... params) {
		return execute(params);
	}
}
