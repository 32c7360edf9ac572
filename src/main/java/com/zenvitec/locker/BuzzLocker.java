package com.zenvitec.locker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** The lock screen's entry point; the host calls init once with its context. */
public class BuzzLocker {
    private static BuzzLocker instance;
    private final Context context;

    private BuzzLocker(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new BuzzLocker(context.getApplicationContext());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(instance.context));
    }

    public static BuzzLocker getInstance() {
        return instance;
    }

    public int getImageResourceOnAdchoice() {
        return R.drawable.buzz_adchoice;
    }

    /** Opens the URL in a browser; a missing URL opens nothing. */
    public void landing(String url) {
        if (url == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
