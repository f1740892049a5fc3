// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a loaded interstitial shows as a
// dialog holding a plain grey box; loading, opening and closing call the listener as they go.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
    private final Context mContext;
    private AdListener mListener = new AdListener() { };
    private boolean mLoading, mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mLoaded || mLoading) return;
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoading = false;
            mLoaded = true;
            mListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        View box = new View(mContext);
        box.setBackgroundColor(Color.LTGRAY);
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(box);
        dialog.setOnDismissListener(d -> mListener.onAdClosed());
        dialog.show();
        mListener.onAdOpened();
    }
}
