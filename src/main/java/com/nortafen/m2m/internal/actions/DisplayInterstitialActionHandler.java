/*
 * Chooses between starting M2MWebViewActivity now and parking itself in State, going by the
 * foreground flag State holds.
 */
package com.nortafen.m2m.internal.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * Shows the interstitial that QueueInterstitialActionHandler prepared in M2MWebView. In
 * background it waits in State until M2MServiceUtil.onForeground runs it.
 */
public class DisplayInterstitialActionHandler extends ActionHandler {

  private static String TAG = "inmarket." + DisplayInterstitialActionHandler.class.getSimpleName();

  public DisplayInterstitialActionHandler(JSONObject jsonMessage) {
    super(jsonMessage);
  }

  @Override
  protected void handle(ActionHandlerContext actionContext) {
    Context context = actionContext.androidContext();
    if (!State.singleton().isForeground(context)) {
      Log.v(TAG, "In background, display waits for foreground");
      // Replaces any handler parked earlier, so only the latest display waits for foreground.
      State.singleton().setInterstitialActionHandler(this);
      return;
    }
    Activity activity = State.singleton().getCurrentActivity();
    Intent intent = new Intent(context, M2MWebViewActivity.class);
    if (activity != null) {
      // Starting from the current activity keeps the interstitial in that activity's task.
      activity.startActivity(intent);
    } else {
      // With no activity, the start goes through a plain context, and Android requires
      // FLAG_ACTIVITY_NEW_TASK for that.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

}
