package com.melrerel;

/** Implemented by the app and given to Melrerel.initAsync. */
public interface MelrerelObserver {
	void onRegistrationCompleted();
}
