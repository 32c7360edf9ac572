/*
 * Implements every M2MWebViewClientListener callback as an empty method, so a caller can subclass
 * it and override only the events it needs, or pass it where web view notifications should be
 * ignored.
 */
package com.nortafen.m2m.internal;

import android.content.Intent;

import com.nortafen.m2m.internal.geofence.utils.M2MError;

public class GenericM2MWebViewClientListener implements M2MWebViewClientListener {

	@Override
	public void loadFinished(M2MWebView webView) {
	}

	@Override
	public void preloadCompleted(M2MWebView webView) {
	}

	@Override
	public void show(M2MWebView webView) {
	}

	@Override
	public void beginUnload(M2MWebView webView) {
	}

	@Override
	public void removeM2MWebViewActivity(M2MWebView webView) {
	}

	@Override
	public void fireIntent(M2MWebView webView, Intent intent) {
	}

	@Override
	public void willSendRequestWithUrl(M2MWebView webView, String url) {
	}

	@Override
	public void showPendingAd(M2MWebView webView) {	  
	}

	@Override
	public void rangeBeacons(M2MWebView webView) {
	}

	/**
	 * Errors are dropped here as well; a subclass must override this to see load or display
	 * failures.
	 */
	@Override
	public void onError(M2MError error, M2MWebView webView) {
	}

	@Override
	public void onPageLoadFinished(M2MWebView webView) {
	}

}
