package com.nortafen.m2m.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

/**
 * The one web view that loads the interstitial ad (the ad URL of M2MSvcConfig) ahead of time, so
 * that M2MWebViewActivity shows it ready. Call it on the UI thread.
 */
@SuppressLint("ViewConstructor")
public class M2MWebView extends WebView {

	public enum State {
		INIT, LOADING, SETUPCOMPLETE, DISPLAYED, ERROR
	}

	private static M2MWebView instance;
	private final M2MWebViewClient client = new M2MWebViewClient();
	private State state = State.INIT;

	@SuppressLint("SetJavaScriptEnabled")
	private M2MWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(client);
	}

	public static synchronized M2MWebView instance(Context context) {
		if (instance == null) {
			instance = new M2MWebView(context.getApplicationContext());
		}
		return instance;
	}

	public M2MWebViewClient getM2MWebViewClient() {
		return client;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	/**
	 * Loads the ad URL; the listener hears how the load ends.
	 */
	public void prepare(M2MWebViewClientListener listener) {
		client.addListener(listener);
		state = State.LOADING;
		loadUrl(M2MSvcConfig.instance(getContext()).getAdUrl());
	}

	/**
	 * A view that was shown or failed goes back to a blank page without listeners; the callback
	 * (may be null) runs after.
	 */
	public void resetIfNeeded(Runnable callback) {
		if (state == State.DISPLAYED || state == State.ERROR) {
			stopLoading();
			client.clearListeners();
			state = State.INIT;
			loadUrl("about:blank");
		}
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Lays the loaded page out at screen size, so it is rendered before it is shown.
	 */
	public void preload() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY));
		layout(0, 0, metrics.widthPixels, metrics.heightPixels);
	}
}
