/*
 * Handles a queue-interstitial message. If the message asks for it, the handler first resets the
 * stored survey settings. It then copies the message into a display-interstitial config. On the
 * main thread it resets the shared web view and, inside the reset callback, prepares it and builds
 * the display handler. In the foreground the display handler runs at once if the view is already
 * set up; otherwise loadFinished runs it later, and a synchronized one-shot flag stops it running
 * twice. In the background the view is only preloaded and the display handler is given to State.
 * The flags below are shared between the posted code and the listener callbacks.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class QueueInterstitialActionHandler extends ActionHandler {

  private static String TAG = "inmarket." + QueueInterstitialActionHandler.class.getSimpleName();
  /**
   * Built inside the reset callback; set to null once it has been handed to State in the
   * background.
   */
  public DisplayInterstitialActionHandler displayHandler;
  /**
   * Set by the foreground listener when loading reaches SETUPCOMPLETE; cleared at the start of
   * each handle call.
   */
  public boolean webViewLoaded = false;
  /**
   * Kept so executeActionHandler can recheck the foreground state later.
   */
  private ActionHandlerContext context;
  /**
   * Held weakly, so each use checks both the reference and its target for null.
   */
  private WeakReference<M2MListenerInterface> adStatusListener = null;
  private M2MWebView myWebView = null;
  /**
   * Set when the display handler is ready before the view is set up; loadFinished then runs it.
   */
  private boolean shouldExecuteActionHandler = false;
  /**
   * Limits executeActionHandler to a single run per instance.
   */
  private boolean didExecuteActionHandler = false;

  public QueueInterstitialActionHandler(JSONObject jsonMessage) {
    super(jsonMessage);
  }

  /**
   * Returns true as soon as any network from getAllNetworkInfo is CONNECTED. It returns false when
   * the service or the list is null, or when none is connected.
   */
  public boolean isNetworkAvailable(final Context context) {
    final ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      final NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
      if (networkInfos != null) {
        for (int i = 0; i < networkInfos.length; i++) {
          if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  protected void handle(ActionHandlerContext actionContext) {
    this.context = actionContext;
    // Cleared here so a load from an earlier call cannot trigger execution.
    this.webViewLoaded = false;
    this.adStatusListener = M2MServiceUtil.getAdStatusListener();
    try {

      // Clears the range count and the survey id and timestamp, then sets the range time (default
      // 1) and saves the config.
      if (config.optBoolean("sniffandtell", false)) {
        State.singleton().clearWildRangeNum();
        Config dConfig = Config.load(this.context.androidContext());
        SniffAndTellConfig sniffAndTellConfig = dConfig.getSniffAndTellConfig();
        sniffAndTellConfig.setSurvey_id(null);
        sniffAndTellConfig.setSurveyTimestamp(0L);
        long rangeScanPeriod = config.optLong("range_time_before_survey", 1);
        sniffAndTellConfig.setRange_for_survey(rangeScanPeriod);
        dConfig.save();
      }
      // Copied through toString, so adding type and timestamp does not change this.config. The
      // timestamp is in seconds: 1700000123456 ms becomes 1700000123.
      JSONObject displayHandlerConfig = new JSONObject(config.toString());
      displayHandlerConfig.put("type", ActionHandler.Type.DISPLAY_INTERSTITIAL.jsonName);
      displayHandlerConfig.put("timestamp", System.currentTimeMillis() / 1000L);
      final Context myContext = actionContext.androidContext();
      Handler uiHandler = new Handler(Looper.getMainLooper());
      uiHandler.post(() -> {
          myWebView = M2MWebView.instance(myContext);
          // All the following work runs in the reset callback, after the view has been reset.
          myWebView.resetIfNeeded(() -> {
              Log.v(TAG, "Queue interstital Webview State " + myWebView.getState().name());
              Log.PUB_INFO.i("inmarket.M2M", "Webview State " + myWebView.getState().name());
              if (State.singleton().isForeground(myContext)) {
                // Unlike the background listener, this one stays attached after a load and
                // forwards dismissals to the ad status listener.
                myWebView.prepare(new GenericM2MWebViewClientListener() {

                  @Override
                  public void loadFinished(M2MWebView element) {
                    Log.v(TAG, "Call loadFinished from Queue Interstitial");
                    Log.PUB_INFO.i("inmarket.M2M",
                        "loadFinished:Queue " + myWebView.getState()
                            .name());
                    // Only SETUPCOMPLETE counts as loaded. A display handler that is waiting runs
                    // from here.
                    if (element.getState() == M2MWebView.State.SETUPCOMPLETE) {
                      element.preload();
                      webViewLoaded = true;

                      if (shouldExecuteActionHandler) {
                        Log.v(TAG, "Execute display handler on load finished");
                        executeActionHandler();
                      }
                    }
                  }

                  @Override
                  public void removeM2MWebViewActivity(M2MWebView m2mWebView) {
                    Log.v(TAG, "removeM2MWebViewActivity called ");
                    if (adStatusListener != null && adStatusListener.get() != null) {
                      adStatusListener.get().engagementDismissed();
                    }
                  }

                  @Override
                  public void onError(M2MError error, M2MWebView view) {
                    Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
                    view.getM2MWebViewClient().removeListener(this);
                    if (adStatusListener != null && adStatusListener.get() != null) {
                      adStatusListener.get().onError(error.toJson());
                    }
                  }
                });
              } else {
                // One-shot listener that only preloads the view; errors still reach the ad status
                // listener.
                myWebView.prepare(new GenericM2MWebViewClientListener() {
                  @Override
                  public void loadFinished(M2MWebView element) {
                    element.getM2MWebViewClient().removeListener(this);
                    if (element.getState() == M2MWebView.State.SETUPCOMPLETE) {
                      element.preload();
                    }
                  }

                  @Override
                  public void onError(M2MError error, M2MWebView view) {
                    Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
                    view.getM2MWebViewClient().removeListener(this);
                    if (adStatusListener != null && adStatusListener.get() != null) {
                      adStatusListener.get().onError(error.toJson());
                    }

                  }
                });
              }
          try {
            // The copied config's type is DISPLAY_INTERSTITIAL, hence the cast. If the factory
            // fails, the exception is printed and displayHandler is left unchanged.
            displayHandler = (DisplayInterstitialActionHandler) Type
                .factoryObject(displayHandlerConfig);

            if (State.singleton().isForeground(myContext)) {
              Log.v(TAG, "Executing display handler, webViewLoaded:" + webViewLoaded);
              displayHandler.setContext(actionContext);

              Log.PUB_INFO.i("inmarket.M2M", "webViewLoaded State " + webViewLoaded);
              // The view is already set up either way, so the handler runs now; otherwise it is
              // flagged so loadFinished runs it.
              if (webViewLoaded || (myWebView.getState() == M2MWebView.State.SETUPCOMPLETE)) {
                executeActionHandler();
              } else {
                shouldExecuteActionHandler = true;
              }
            } else {
              Log.v(TAG, "Queueing display handler");
              // State keeps the handler so it can run later; the field is cleared.
              State.singleton().setInterstitialActionHandler(displayHandler);
              displayHandler = null;
            }
          } catch (ActionHandlerFactoryException e) {
            e.printStackTrace();
          }

        });
      });

    } catch (Exception ex) {
      // Errors from the survey config or JSON building are logged, and nothing is posted to the
      // main thread.
      Log.e(TAG, "Exception", ex);
    }
  }

  /**
   * Synchronized together with didExecuteActionHandler, so only one of the two paths runs the
   * handler. If the app has left the foreground by now, the handler is logged as not executed and
   * is not queued again.
   */
  private synchronized void executeActionHandler() {
    boolean inForeGround = State.singleton().isForeground(context.androidContext());
    Log.e(TAG, "ExecutiionHandler " + inForeGround);
    if (!didExecuteActionHandler && State.singleton().isForeground(context.androidContext())) {
      ExecutorUtil.executeTask(displayHandler);
      didExecuteActionHandler = true;
    } else {
      Log.e(TAG, "Display Interstitial not executed");
    }
  }

}
