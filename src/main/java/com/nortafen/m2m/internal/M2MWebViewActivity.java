package com.nortafen.m2m.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Shows the prepared interstitial (M2MWebView.instance) full screen, sliding it up on open and
 * down on close. Closing it tells the web view's listeners removeM2MWebViewActivity.
 */
public class M2MWebViewActivity extends Activity {

	public static int slideUpId;
	public static int slideDownId;
	private M2MWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(slideUpId, 0);
		webView = M2MWebView.instance(this);
		detach();
		webView.setState(M2MWebView.State.DISPLAYED);
		setContentView(webView);
	}

	/**
	 * Back closes the interstitial, also when it is the root of its task.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		detach();
		webView.getM2MWebViewClient().removeM2MWebViewActivity(webView);
		super.finish();
		overridePendingTransition(0, slideDownId);
	}

	private void detach() {
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
	}
}
