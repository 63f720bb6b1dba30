package com.norratro.utils.android;

/**
 * Hands one boolean from one thread to another. waitResult blocks until signal is called, and
 * returns at once when signal came first.
 */
public class UtilArgument {
	private boolean mSignaled = false;
	private boolean mResult = false;

	public synchronized void signal(boolean result) {
		mResult = result;
		mSignaled = true;
		notifyAll();
	}

	public synchronized boolean waitResult() {
		while (!mSignaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return mResult;
	}
}
