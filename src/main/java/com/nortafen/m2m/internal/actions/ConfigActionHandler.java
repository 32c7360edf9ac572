/*
 * Applies a config message to the stored service config, then commits it. The message can set the
 * server time offset, turn debug logging on or off, and replace the ad URL. When the ad URL
 * changes, handle posts a ReloadWebViewTask to the main thread. reloadWebView prepares the shared
 * web view with a listener that removes itself and resets the view once loading ends or fails.
 * reloadWebView reads the context that handle stores, so handle must run first.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class ConfigActionHandler extends ActionHandler {

  private static String TAG = "inmarket." + ConfigActionHandler.class.getSimpleName();
  private M2MWebView myWebView = null;
  private Context configContext = null;

  public ConfigActionHandler(JSONObject jsonMessage) {
    super(jsonMessage);
  }

  @Override
  protected void handle(ActionHandlerContext actionContext) {
    this.configContext = actionContext.androidContext();
    M2MSvcConfig mConfig = M2MSvcConfig.instance(actionContext.androidContext());
    // A message without "server_offset" sets the offset to 0; it does not keep the stored value.
    mConfig.setServer_time_offset(this.config.optInt("server_offset", 0));
    // check if we should enable debug
    final int flagValue = this.config.optInt("debug_log", -1);

    // -1 means the flag is absent. Any value above 0 enables logging, and 0 or a negative value
    // other than -1 disables it, so 2 enables and 0 disables.
    if (flagValue != -1) {
      mConfig.setEnableDebugLog(flagValue > 0);
    }
    boolean interstitialUrlChanged = false;
    // check if we should load a different URL
    String engagementURL = this.config.optString("interstitial_url", mConfig.getAdUrl());

    // Only a URL sent in the message gets the query; the stored one carries it already. The
    // separator depends on whether a query string already exists, e.g. "x?a=1" becomes
    // "x?a=1&os_type=android&relsno=251".
    if (this.config.has("interstitial_url")) {
      if (engagementURL.contains("?")) {
        engagementURL = engagementURL + "&os_type=android&relsno=" + Constants_BuildGenerated.RELSNO;
      } else {
        engagementURL = engagementURL + "?os_type=android&relsno=" + Constants_BuildGenerated.RELSNO;
      }
    }
    // A resent URL gets the same suffix the stored one already has, so sending the same base URL
    // again does not count as a change.
    if (!engagementURL.equalsIgnoreCase(mConfig.getAdUrl())) {
      Log.d(TAG, "engagement :  " + engagementURL + " != ad url " + mConfig.getAdUrl());
      mConfig.setAdUrl(engagementURL);
      interstitialUrlChanged = true;
    } else {
      Log.d(TAG, "engagement :  " + engagementURL + " = ad url " + mConfig.getAdUrl());
    }

    // Runs on every call, so offset and debug changes persist even when the URL is unchanged.
    mConfig.commit(actionContext.androidContext());
    if (interstitialUrlChanged) {
      // Android WebView calls must happen on the main thread, hence the main-looper Handler.
      Handler uiHandler = new Handler(Looper.getMainLooper());
      uiHandler.post(ReloadWebViewTask.create(this));
    }
  }

  void reloadWebView() {
          // configContext is the context saved by the latest handle call.
          M2MWebView myWebView = M2MWebView.instance(configContext);
                  myWebView.prepare(new GenericM2MWebViewClientListener() {
                    @Override
                    public void loadFinished(M2MWebView element) {
                      // Both callbacks detach the listener and reset the view with a null
                      // callback, so each prepare is handled once.
                      element.getM2MWebViewClient().removeListener(this);
                      element.resetIfNeeded(null);
                    }

                    @Override
                    public void onError(M2MError error, M2MWebView view) {
                      Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
                      view.getM2MWebViewClient().removeListener(this);
                      view.resetIfNeeded(null);
                    }
                  });
  }

}
