/*
 * Shows a publication video in a full-size FrameLayout that is handed to a ViewActionListener. The
 * constructor registers the publication with OcfContentProvider to get a URI rewriter, and
 * unregister passes that same rewriter back. play rewrites the URI, builds a VideoView that
 * carries any WebView cookie, stacks an optional overlay view above it and starts playback. The
 * overlay is removed once the player is prepared, completion asks the listener to dismiss, and the
 * release callback stops playback and detaches the views.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import app.reader.view.OverlayCallback;
import app.reader.view.ViewActionListener;
import app.util3.AppLogger;
import epub.EpubPublication;

/* package */ class VideoOverlay implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private final Context context;
	private final OcfContentProvider.UriRewriter uriRewriter;
	private VideoView videoView;
	private FrameLayout container;
	private View overlayView = null;
	private ViewActionListener playbackListener;
	private OverlayViewProvider overlayProvider = null;
	
	/**
	 * Given to the listener together with the container. It stops playback only if it is running,
	 * detaches both views and clears the fields, so a later play builds everything anew.
	 */
	private final OverlayCallback releaseCallback = new OverlayCallback() {
		@Override
		public void onRelease() {
			if (videoView != null) {
				if (videoView.isPlaying()) {
					videoView.stopPlayback();
				}
				container.removeView(videoView);
				videoView = null;
			}
			if (overlayView != null) {
				container.removeView(overlayView);
				overlayView = null;
			}
			container = null;
		}
	};
	
	interface OverlayViewProvider {
		public View createView();
	}
	
	/*package*/ VideoOverlay(Context context, EpubPublication publication) {
		this.context = context;
		uriRewriter = OcfContentProvider.register(context.getPackageName(), publication);
	}
	
	/*package*/ void unregister() {
		OcfContentProvider.unregister(context.getPackageName(), uriRewriter);
	}
	
	/*package*/ URI rewriteUri(String uri) {
		try {
			return uriRewriter.rewrite(new URI(uri));
		} catch (URISyntaxException e) {
			AppLogger.logException(e);
		}
		return null;
	}

	/*package*/ void play(final String uri) {
		// The listener is the only place the container goes, so without one nothing is built.
		if (playbackListener == null) {
			return;
		}
		
		String pageUrlStr = null;
		try {
			// A malformed URI is logged and play stops here, before any view or field changes.
			pageUrlStr = uriRewriter.rewrite(new URI(uri)).toString();
		} catch (URISyntaxException e) {
			AppLogger.logException(e);
			return;
		}
	
		videoView = new VideoView(context);
		if (!videoView.isInEditMode()) {
			// 動画をメディアオーバーレイ面に表示する
			videoView.setZOrderMediaOverlay(true);
		}
		videoView.setWillNotDraw(false);
		MediaController mediaController = new MediaController(context);
		videoView.setMediaController(mediaController);

		// The cookie is looked up for the rewritten URL, and headers stay null when there is none.
		String cookieStr = CookieManager.getInstance().getCookie(pageUrlStr);

		Map<String, String> headers = null;
		if (cookieStr != null) {
			// Cookieがあればリクエストヘッダに付ける
			headers = new HashMap<String, String>();
			headers.put("Cookie", cookieStr);
		}
		videoView.setVideoURI(Uri.parse(pageUrlStr), headers);
		
		container = new FrameLayout(context);
		container.setBackgroundColor(0xffffffff);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);

		container.addView(videoView, lp);
		
		// Because it is added after the video, the overlay draws on top of it in the FrameLayout
		// until onPrepared removes it.
		if (overlayProvider != null) {
			overlayView = overlayProvider.createView();
			
			if (overlayView != null) {
				container.addView(overlayView, lp);
				overlayView.setVisibility(View.VISIBLE);
			}
		}
		videoView.start();
		playbackListener.onItemAction(container, releaseCallback);
	}
	

	/*package*/ void setPlaybackListener(ViewActionListener playbackListener) {
		this.playbackListener = playbackListener;
	}
	
	/*package*/ void setOverlayProvider(OverlayViewProvider provider) {
		overlayProvider = provider;
	}

	// after the video finished normally, dismiss
	public void onCompletion(MediaPlayer mp) {
		this.playbackListener.onDismiss();
	}

	public void onPrepared(MediaPlayer mp) {
		// Only the overlay needs work here. After a release overlayView is already null, and a
		// null container skips the removal.
		if (overlayView == null) {
			return;
		}
		if (container != null) {
			overlayView.setVisibility(View.GONE);
			container.removeView(overlayView);
			overlayView = null;
		}
	}
}
