package com.nortafen.m2m.internal;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.geofence.utils.M2MError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client of the M2MWebView: ends the load that prepare() started and tells the listeners.
 * Listeners may remove themselves while they are told.
 */
public class M2MWebViewClient extends WebViewClient {

	private final List<M2MWebViewClientListener> listeners = new CopyOnWriteArrayList<>();

	void addListener(M2MWebViewClientListener listener) {
		listeners.add(listener);
	}

	public void removeListener(M2MWebViewClientListener listener) {
		listeners.remove(listener);
	}

	void clearListeners() {
		listeners.clear();
	}

	/**
	 * Only the load started by prepare() counts: the page finishing after an error, and the blank
	 * page that resetIfNeeded loads just before prepare(), leave the state as it is.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		M2MWebView webView = (M2MWebView) view;
		if (webView.getState() == M2MWebView.State.LOADING && !"about:blank".equals(url)) {
			webView.setState(M2MWebView.State.SETUPCOMPLETE);
			for (M2MWebViewClientListener listener : listeners) {
				listener.loadFinished(webView);
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		M2MWebView webView = (M2MWebView) view;
		webView.setState(M2MWebView.State.ERROR);
		for (M2MWebViewClientListener listener : listeners) {
			listener.onError(new M2MError(errorCode, description), webView);
		}
	}

	void removeM2MWebViewActivity(M2MWebView webView) {
		for (M2MWebViewClientListener listener : listeners) {
			listener.removeM2MWebViewActivity(webView);
		}
	}
}
