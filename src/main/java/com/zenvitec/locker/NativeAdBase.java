/*
 * Defines the contract of one native ad. Subclasses expose its texts, image URLs, colours, cover
 * size and ad-choice view, and implement loading, clicking, view registration and finishing. They
 * report how a load ended through the two protected callbacks.
 */
package com.zenvitec.locker;

import android.view.View;
import android.view.ViewGroup;

/**
 * One native ad of the lock screen's mediation. The mediation creates the ad, sets its listener and
 * calls load; the adapter reports the result through onLoadSuccess or onLoadError.
 */
public abstract class NativeAdBase {
    /**
     * Only onLoadSuccess sets this to true, and nothing here clears it; an error leaves it as it
     * was.
     */
    protected boolean loaded = false;
    private Listener listener;

    public interface Listener {
        void onLoadSuccess(NativeAdBase ad, String advertiser, String content);

        void onLoadError(NativeAdBase ad);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets loaded before notifying, so the listener already sees the ad as loaded; with no
     * listener set, the result is dropped.
     */
    protected void onLoadSuccess(String advertiser, String content) {
        loaded = true;
        if (listener != null)
            listener.onLoadSuccess(this, advertiser, content);
    }

    /**
     * Leaves loaded unchanged and, as with success, reports nothing when no listener is set.
     */
    protected void onLoadError() {
        if (listener != null)
            listener.onLoadError(this);
    }

    public abstract String getTitle();

    public abstract String getCallToAction();

    public abstract String getDescription();

    public abstract String getIconUrl();

    public abstract String getCoverUrl();

    public abstract String getBackgroundColor();

    public abstract String getCallToActionTextColor();

    public abstract int getSponsoredIconResourceId();

    public abstract View getAdchoiceView();

    public abstract int getCoverWidth();

    public abstract int getCoverHeight();

    public abstract void load(NativeAdAuth auth);

    public abstract void click();

    public abstract boolean registerView(ViewGroup adContainer);

    public abstract void unregisterView();

    public abstract void onFinish();
}
