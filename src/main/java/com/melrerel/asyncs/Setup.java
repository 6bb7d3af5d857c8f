package com.melrerel.asyncs;

import com.melrerel.MelrerelObserver;

/** Keeps what the app gave at the SDK's start for the registration that completes later. */
public class Setup {
	private static final Setup INSTANCE = new Setup();

	private volatile MelrerelObserver mObserver;

	public static Setup getInstance() {
		return INSTANCE;
	}

	public MelrerelObserver getmObserver() {
		return mObserver;
	}

	public void setmObserver(MelrerelObserver observer) {
		mObserver = observer;
	}
}
