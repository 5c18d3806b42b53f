/*
 * Listener interface whose three callbacks each receive a TapEvent. An event holds the tap
 * coordinates and the kind of target hit, and the fuller constructor also stores a URI, an id and
 * a flag.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.util.EventListener;

/**
 * Callback Interface for User's Tap Actions. 
 */
public interface TapListener extends EventListener {
	enum TapTargetType {
		NONE, HIGHLIGHT, IMAGE, VIDEO, INTERNAL_LINK, EXTERNAL_LINK
	}

	
	class TapEvent {
		private final float x;
		private final float y;
		private final TapTargetType targetType;
		private final boolean flagged;
		private final Uri uri;
		private final String id;
		
		/**
		 * Short form for taps with no link or id: the flag is false, and uri and id are null.
		 */
		TapEvent(float x, float y, TapTargetType targetType) {
			this(x, y, targetType, false, null, null);
		}

		TapEvent(float x, float y, TapTargetType targetType, boolean flagged, Uri uri, String id) {
			this.x = x;
			this.y = y;
			this.targetType = targetType;
			this.flagged  = flagged;
			this.uri = uri;
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public TapTargetType getTargetType() {
			return targetType;
		}

		public Uri getUri() {
			return uri;
		}

		public float getX() {
			return x;
		}
		
		public float getY() {
			return y;
		}

		@Override
		public String toString() {
			return "TapEvent(x=" + x + ", " + "y=" + y + ", targetType=" + targetType + ", uri=" + uri + ", " + "id=" + id + ")";
		}
	}

	
	
	void onTap(TapEvent event);
	
	void onTapAlternate(TapEvent event);
	
	void onTapExtra(TapEvent event);

}
