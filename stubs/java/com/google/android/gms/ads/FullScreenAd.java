// Stand-in for Google Mobile Ads: the shared show step of InterstitialAd and RewardedAd; runs the callbacks on the main
// looper in the real order (showed, paid, [reward], dismissed); a second show fails.
package com.google.android.gms.ads;

public abstract class FullScreenAd {
    private OnPaidEventListener onPaidEventListener;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    protected void showWith(final Runnable reward) {
        if (shown) {
            MobileAds.post(new Runnable() {
                @Override public void run() {
                    if (fullScreenContentCallback != null) fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown."));
                }
            });
            return;
        }
        shown = true;
        MobileAds.post(new Runnable() {
            @Override public void run() {
                if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
            }
        });
        MobileAds.post(new Runnable() {
            @Override public void run() {
                // made-up value: 1,500 micros, precision ESTIMATED (1)
                if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(1500, 1));
            }
        });
        if (reward != null) MobileAds.post(reward);
        // Dismissal is posted right after the show, with no user action, unlike a real ad, which
        // stays up until the user closes it.
        MobileAds.post(new Runnable() {
            @Override public void run() {
                if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
