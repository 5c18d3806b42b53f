package com.talbeza.bookreader;

/**
 * The lock on reader features that are to be unlocked before use (DisplaySettings.setTextScale asks it
 * for "TEXT_SCALE"). Nothing in this program unlocks a feature, and no key is made for it here, so a
 * feature that is asked about stays locked.
 */
final class FeatureLock {

	private FeatureLock() {
	}

	static boolean isLocked(String feature) {
		return true;
	}
}
